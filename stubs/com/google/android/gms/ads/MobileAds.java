// Stand-in for the AdMob SDK's MobileAds (not served by the reachable registries): no ad service
// is started and no network is called.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /**
     * Starts no SDK.
     */
    public static void initialize(Context context) {
    }
}
