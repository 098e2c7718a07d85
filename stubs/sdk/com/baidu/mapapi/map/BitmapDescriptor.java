// Stand-in for the Baidu map SDK: a renderer and map servers that can't be had here.
// A marker icon; the stand-in keeps the view it was made from.
package com.baidu.mapapi.map;

import android.view.View;

public class BitmapDescriptor {

    final View view;

    BitmapDescriptor(View view) {
        this.view = view;
    }
}
