// Stand-in for the Google Mobile Ads SDK class of this name (ad service not available here).
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public abstract class RewardedAd {
    /** Always answers "no fill" on the main looper. */
    public static void load(Context c, String id, AdRequest r, RewardedAdLoadCallback cb) {
        LoadAdError.post(() -> cb.onAdFailedToLoad(LoadAdError.noFill()));
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback cb);
    public abstract void show(Activity activity, OnUserEarnedRewardListener l);
}
