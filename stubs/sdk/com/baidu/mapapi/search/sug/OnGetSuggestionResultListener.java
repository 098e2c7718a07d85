// Stand-in for the Baidu map SDK: a renderer and map servers that can't be had here.
package com.baidu.mapapi.search.sug;

public interface OnGetSuggestionResultListener {

    void onGetSuggestionResult(SuggestionResult result);
}
