/*
 * Base for interstitial slots: holds a fixed id and name, and each subclass supplies its helper
 * through createHelper.
 */
package com.dratefen.app.azulao;

abstract class InterstitialSlot {
    final int slotId;
    final String slotName;

    public InterstitialSlot(final int id, final String name) {
        this.slotId = id;
        this.slotName = name;
    }

    abstract InterstitialHelperBase createHelper();
}
