// Stand-in for the Baidu map SDK: a renderer and map servers that can't be had here.
package com.baidu.mapapi.map;

import android.view.View;

public class BitmapDescriptorFactory {

    /**
     * Draws no bitmap from the view, unlike the Baidu SDK.
     */
    public static BitmapDescriptor fromView(View view) {
        return new BitmapDescriptor(view);
    }
}
