// Stand-in for the Audience Network banner view (com.facebook.ads): there is no ad server here,
// so every load reports its failure to the listener, after the caller has set it.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {
    private AdListener adListener;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null) {
                adListener.onError(this, new AdError("No fill"));
            }
        });
    }

    public void destroy() {
        adListener = null;
    }
}
