package com.dratefen.app.azulao;

import android.view.View;

/**
 * Finds the view that a network shows its ad in.
 */
final class ViewFinder {
    private ViewFinder() {
    }

    /**
     * The parent itself or its descendant with the id, or null when there is none.
     */
    static View findView(final View parent, final int id) {
        return parent.findViewById(id);
    }
}
