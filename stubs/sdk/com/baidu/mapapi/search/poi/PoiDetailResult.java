// Stand-in for the Baidu map SDK: a renderer and map servers that can't be had here.
// The answer to a place-detail search; the app starts none.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {
}
