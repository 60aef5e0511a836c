package com.dratefen.app.azulao;

/**
 * Stand-in for the AdMob interstitial: the ad service is not part of this build, so it keeps its ad
 * unit id and shows nothing.
 */
final class AdMobInterstitialHelper extends InterstitialHelperBase {
    final String adUnitId;

    AdMobInterstitialHelper(final String adUnitId) {
        this.adUnitId = adUnitId;
    }
}
