/*
 * Stand-in for the ad library's banner view: an ad service, not rebuilt here. It inflates from the
 * layout as a plain View; loadAd and resume show nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }

    public void resume() {
    }
}
