// Stand-in for the Baidu map SDK: a renderer and map servers that can't be had here.
// Nothing to set up: the stand-in has no native renderer or key check.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    public static void initialize(Context context) {
    }
}
