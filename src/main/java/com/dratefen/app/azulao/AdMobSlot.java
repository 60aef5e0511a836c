/*
 * Interstitial slot whose createHelper builds a new AdMob interstitial helper on every call,
 * always bound to the same fixed ad unit id.
 */
package com.dratefen.app.azulao;

final class AdMobSlot extends InterstitialSlot {

    AdMobSlot(final int id, final String name) {
        super(id, name);
    }

    @Override
    final InterstitialHelperBase createHelper() {
        return new AdMobInterstitialHelper("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
    }
}
