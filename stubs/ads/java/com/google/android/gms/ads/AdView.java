// Stand-in for the Google Mobile Ads SDK class of this name (ad service not available here).
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private AdListener listener;

    public AdView(Context context) { super(context); }

    public void setAdSize(AdSize size) {}
    public void setAdUnitId(String id) {}
    public void setAdListener(AdListener l) { listener = l; }

    /** The listener is read when the posted task runs, so it may be set after this call. */
    public void loadAd(AdRequest request) {
        LoadAdError.post(() -> {
            if (listener != null) listener.onAdFailedToLoad(LoadAdError.noFill());
        });
    }

    public void pause() {}
    public void resume() {}
    public void destroy() {}
}
