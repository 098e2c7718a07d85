// Stand-in for the Baidu map SDK: a renderer and map servers that can't be had here.
// The geocoding server: a reverse geocode answers, on the main thread, with the place in the
// setting store.address (province,city,district,street address), or a not-found result when it is unset.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.StandInPlace;
import com.baidu.mapapi.search.core.SearchResult;

public class GeoCoder {

    private OnGetGeoCoderResultListener listener;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    /**
     * The option's point is never read, so every point gets the same address, unlike the Baidu
     * SDK, which asks its server about that point.
     */
    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        final ReverseGeoCodeResult result = new ReverseGeoCodeResult();
        String[] address = StandInPlace.address();
        if (address == null) {
            result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        } else {
            ReverseGeoCodeResult.AddressComponent detail = new ReverseGeoCodeResult.AddressComponent();
            detail.province = address[0];
            detail.city = address[1];
            detail.district = address[2];
            result.setAddress(StandInPlace.fullAddress(address), detail);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetReverseGeoCodeResult(result);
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
