// Stand-in for the Baidu map SDK: a renderer and map servers that can't be had here.
// A named place on the map that a user can tap.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapPoi {

    private final LatLng position;

    public MapPoi(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }
}
