package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for AMap's location client (shared/DESIGN.md): no positioning. startLocation reports,
 * on the main thread, the city named by the setting AMapLocationClient.city, else a location error
 * (code 12, no location source).
 */
public class AMapLocationClient {
    private AMapLocationListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public AMapLocationClient(Context context) {
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
    }

    public void startLocation() {
        final String city = System.getProperty("AMapLocationClient.city", "");
        final AMapLocation location = city.isEmpty()
                ? new AMapLocation(12, "no location source", "")
                : new AMapLocation(0, "success", city);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLocationChanged(location);
                }
            }
        });
    }

    public void stopLocation() {
        handler.removeCallbacksAndMessages(null);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }
}
