/*
 * Menu click listener for a ShareActionProvider: the clicked item's id picks a target intent from
 * the IntentTargetModel tied to the provider's context and history file, and that intent is
 * started when one comes back.
 */
package com.dratefen.app.azulao;

import android.content.Intent;

import com.actionbarsherlock.view.MenuItem;

final class ShareMenuItemClickHandler implements MenuItem.OnMenuItemClickListener {
    final ShareActionProvider provider;

    private ShareMenuItemClickHandler(final ShareActionProvider shareActionProvider) {
        this.provider = shareActionProvider;
    }

    ShareMenuItemClickHandler(final ShareActionProvider shareActionProvider, final byte unused) {
        this(shareActionProvider);
    }

    @Override
    public final boolean onMenuItemClick(final MenuItem menuItem) {
        Intent intent = IntentTargetModel.getInstance(this.provider.context, this.provider.historyFile)
                .chooseTarget(menuItem.getItemId());
        if (null != intent) {
            this.provider.context.startActivity(intent);
        }
        // Returns true even when no intent was chosen, so every click is reported as handled.
        return true;
    }
}
