package com.dratefen.app.azulao;

/**
 * The interstitial helper that an InterstitialSlot creates.
 */
abstract class InterstitialHelperBase {
}
