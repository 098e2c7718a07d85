// Stand-in for the Baidu location SDK: a location device that can't be had here.
// A fix: the point, and the address when the client asked for one.
package com.baidu.location;

/**
 * There is no getLocType here, which the Baidu class offers to tell a failed fix.
 */
public class BDLocation {

    double latitude;
    double longitude;
    String province;
    String city;
    String district;
    String addrStr;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getAddrStr() {
        return addrStr;
    }
}
