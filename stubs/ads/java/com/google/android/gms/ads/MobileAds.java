// Stand-in for the Google Mobile Ads SDK class of this name (ad service not available here).
package com.google.android.gms.ads;

import android.content.Context;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    public static void initialize(Context context) {}

    /** Completes at once. */
    public static void initialize(Context context, OnInitializationCompleteListener l) {
        if (l != null) l.onInitializationComplete(new InitializationStatus() {});
    }
}
