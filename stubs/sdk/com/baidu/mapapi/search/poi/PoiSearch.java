// Stand-in for the Baidu map SDK: a renderer and map servers that can't be had here.
// The place-search server; the app only registers its listener and starts no search.
package com.baidu.mapapi.search.poi;

public class PoiSearch {

    private OnGetPoiSearchResultListener listener;

    private PoiSearch() {
    }

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    /** Drops the listener, so that an answer still on its way reaches no closed screen. */
    public void destroy() {
        listener = null;
    }
}
