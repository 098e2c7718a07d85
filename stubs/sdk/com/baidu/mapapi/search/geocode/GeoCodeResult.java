// Stand-in for the Baidu map SDK: a renderer and map servers that can't be had here.
// The answer to an address-to-point search; the app asks for none.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
