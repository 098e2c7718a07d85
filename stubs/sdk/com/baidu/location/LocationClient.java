// Stand-in for the Baidu location SDK: a location device that can't be had here.
// After start() it reports one fix to the registered listeners on the main thread: the point in
// the setting store.location ("latitude,longitude"), with the address in store.address
// ("province,city,district,street address") when the option asks for an address. When
// store.location is unset the device has no fix and nothing is reported. stop() drops a fix not yet
// reported.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.StandInPlace;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final List<BDLocationListener> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocationClientOption option = new LocationClientOption();

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        // Only isNeedAddress is read from the option; the Baidu SDK also applies its other
        // settings, such as a scan span that repeats fixes.
        this.option = option;
    }

    public void start() {
        LatLng point = StandInPlace.point();
        if (point == null) {
            return;
        }
        final BDLocation location = new BDLocation();
        location.latitude = point.latitude;
        location.longitude = point.longitude;
        String[] address = StandInPlace.address();
        if (option.isNeedAddress && address != null) {
            location.province = address[0];
            location.city = address[1];
            location.district = address[2];
            location.addrStr = StandInPlace.fullAddress(address);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BDLocationListener listener : new ArrayList<>(listeners)) {
                    listener.onReceiveLocation(location);
                }
            }
        });
    }

    public void stop() {
        mainHandler.removeCallbacksAndMessages(null);
    }
}
