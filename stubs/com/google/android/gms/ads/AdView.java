/*
 * loadAd does nothing here, whereas the SDK's loadAd requests and displays an ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the Google Mobile Ads SDK's banner: an empty view that layouts inflate and that
 * shows no ad.
 */
public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
    }
}
