// Stand-in for the ad SDK's MobileAds: no ad network can be reached here, so nothing is
// contacted; initialize only keeps the app id that it is given.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    static String applicationCode;

    public static void initialize(Context context, String applicationCode) {
        MobileAds.applicationCode = applicationCode;
    }
}
