// Stand-in for the Google Mobile Ads SDK class of this name (ad service not available here).
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();
}
