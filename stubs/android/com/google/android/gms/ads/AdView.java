/*
 * Stand-in for Google Mobile Ads' banner view (not served): an empty view that layouts can
 * inflate. There is no ad server, so a load request is logged and nothing is shown.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ignores the request, and no listener callback ever fires.
     */
    public void loadAd(AdRequest request) {
        Log.i("AdView", "banner requested; no ad server, nothing loads");
    }
}
