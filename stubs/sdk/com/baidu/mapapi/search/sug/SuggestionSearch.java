// Stand-in for the Baidu map SDK: a renderer and map servers that can't be had here.
// The suggestion server: it knows one place, the one in the settings store.address
// (province,city,district,street address) and store.location (latitude,longitude). A keyword that
// occurs in that address gets the place (street as key, its city, district and point); any other
// keyword gets an empty not-found result. The answer comes on the main thread.
package com.baidu.mapapi.search.sug;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.StandInPlace;
import com.baidu.mapapi.search.core.SearchResult;

public class SuggestionSearch {

    private OnGetSuggestionResultListener listener;

    private SuggestionSearch() {
    }

    public static SuggestionSearch newInstance() {
        return new SuggestionSearch();
    }

    public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener) {
        this.listener = listener;
    }

    /**
     * The option's city is never read, unlike the Baidu SDK, which sends it to its server with the
     * keyword.
     */
    public boolean requestSuggestion(SuggestionSearchOption option) {
        final SuggestionResult result = new SuggestionResult();
        String[] address = StandInPlace.address();
        String keyword = option.keyword == null ? "" : option.keyword.trim();
        if (address != null && !keyword.isEmpty() && StandInPlace.fullAddress(address).contains(keyword)) {
            SuggestionResult.SuggestionInfo info = new SuggestionResult.SuggestionInfo();
            info.key = address[3];
            info.city = address[1];
            info.district = address[2];
            info.pt = StandInPlace.point();
            result.suggestions.add(info);
        } else {
            result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetSuggestionResult(result);
                }
            }
        });
        return true;
    }

    /** Drops the listener, so that an answer still on its way reaches no closed screen. */
    public void destroy() {
        listener = null;
    }
}
