// Stand-in for the Baidu map SDK: a renderer and map servers that can't be had here.
// Reads the place the stand-in's location device and map servers answer with, from two settings:
//   store.location = "latitude,longitude"                      (the device's fix and the place's point)
//   store.address  = "province,city,district,street address"   (the place's address)
package com.baidu.mapapi;

import com.baidu.mapapi.model.LatLng;

public class StandInPlace {

    /** The point in store.location, or null when it is unset. */
    public static LatLng point() {
        String value = System.getProperty("store.location");
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        String[] parts = value.split(",");
        return new LatLng(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
    }

    /** province, city, district and street from store.address, or null when it is unset. */
    public static String[] address() {
        String value = System.getProperty("store.address");
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        String[] parts = value.split(",", 4);
        String[] address = {"", "", "", ""};
        for (int i = 0; i < parts.length; i++) {
            address[i] = parts[i].trim();
        }
        return address;
    }

    /** The whole address text: province, city, district and street joined. */
    public static String fullAddress(String[] address) {
        return address[0] + address[1] + address[2] + address[3];
    }
}
