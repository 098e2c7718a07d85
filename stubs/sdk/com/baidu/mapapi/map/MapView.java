// Stand-in for the Baidu map SDK: a renderer and map servers that can't be had here.
// The map view: a plain area (no tiles are drawn) that owns its BaiduMap.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final BaiduMap map = new BaiduMap();

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFDDE8D0);
    }

    public BaiduMap getMap() {
        return map;
    }

    /**
     * Empty, unlike the Baidu SDK, where this resumes map rendering.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.clear();
    }
}
