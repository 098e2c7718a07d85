// Stand-in for the Baidu map SDK: a renderer and map servers that can't be had here.
// What every map-server answer carries: whether it found something.
package com.baidu.mapapi.search.core;

public class SearchResult {

    public enum ERRORNO {
        NO_ERROR,
        RESULT_NOT_FOUND
    }

    public ERRORNO error = ERRORNO.NO_ERROR;
}
