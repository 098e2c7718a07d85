// Stand-in for the Baidu map SDK: a renderer and map servers that can't be had here.
// The address found at a point; no address detail when nothing was found.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {

    public static class AddressComponent {
        public String province;
        public String city;
        public String district;
    }

    private String address;
    private AddressComponent addressDetail;

    public String getAddress() {
        return address;
    }

    public AddressComponent getAddressDetail() {
        return addressDetail;
    }

    void setAddress(String address, AddressComponent addressDetail) {
        this.address = address;
        this.addressDetail = addressDetail;
    }
}
