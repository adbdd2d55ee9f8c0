/*
 * Finds the banner ad view inside the given view and starts loading an ad into it. The emulator
 * and every device ID in the device_ids string array are marked as test devices.
 */
package com.weltedor.android.screenon.helpers;

import android.util.Log;
import android.view.View;

import com.weltedor.android.screenon.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdUtils {
    public static AdView loadAdView(View view, int adViewId) {
        AdView adView = (AdView)view.findViewById(R.id.adView);
        // When the layout has no such view, no request is made and null is returned.
        if (adView != null) {
            try {
                String[] deviceList = view.getContext().getResources().getStringArray(R.array.device_ids);
                // Create an ad request with the emulator and the listed devices as test devices.
                AdRequest.Builder adBuilder = new AdRequest.Builder();
                adBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
                for (String deviceIdString : deviceList) {
                    adBuilder.addTestDevice(deviceIdString);
                }
                AdRequest adRequest = adBuilder.build();

                // Start loading the ad.
                adView.loadAd(adRequest);
            } catch (Throwable ex) {
                // Any failure while reading the device list or starting the load is logged and
                // swallowed, so the caller still gets the view back.
                Log.e("Example.KeepScreenOn", "Exception while display AD, error=" + ex.getMessage(), ex);
            }
        }
        return adView;
    }
}
