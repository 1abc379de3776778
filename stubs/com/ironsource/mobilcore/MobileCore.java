/*
 * Stand-in for the ad library: an ad service, not rebuilt here. Once init has run, the stickee and
 * the interstitial count as ready; showStickee shows nothing, and showInterstitial, with no ad to
 * show, answers its callback at once.
 */
package com.ironsource.mobilcore;

import android.app.Activity;

public class MobileCore {

    public enum LOG_TYPE {
        PRODUCTION
    }

    public enum AD_UNITS {
        ALL_UNITS
    }

    private static boolean initialized;

    public static void init(Activity activity, String devHash, LOG_TYPE logType, AD_UNITS adUnits) {
        initialized = true;
    }

    public static boolean isStickeeReady() {
        return initialized;
    }

    public static void showStickee(Activity activity) {
    }

    public static boolean isInterstitialReady() {
        return initialized;
    }

    public static void showInterstitial(Activity activity, CallbackResponse callback) {
        callback.onConfirmation(CallbackResponse.TYPE.NO_AD_SHOWN);
    }
}
