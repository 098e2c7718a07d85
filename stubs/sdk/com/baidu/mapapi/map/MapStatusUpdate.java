// Stand-in for the Baidu map SDK: a renderer and map servers that can't be had here.
// A change of the map status, applied by BaiduMap.animateMapStatus.
package com.baidu.mapapi.map;

public class MapStatusUpdate {

    final MapStatus status;

    MapStatusUpdate(MapStatus status) {
        this.status = status;
    }
}
