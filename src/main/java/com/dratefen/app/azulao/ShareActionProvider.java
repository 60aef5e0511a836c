package com.dratefen.app.azulao;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.SubMenu;

/**
 * The share item's provider: its submenu lists the activities that can take the share intent, the
 * most chosen first (the choices are kept in the history file), and starts the one chosen.
 */
public class ShareActionProvider extends ActionProvider {
    final Context context;
    /** The history file's name. */
    String historyFile;
    VisibilityCondition visibilityCondition;

    public ShareActionProvider(final Context context) {
        super(context);
        this.context = context;
    }

    /** Sets the history file's name. */
    public final void a(final String historyFile) {
        this.historyFile = historyFile;
    }

    /** Sets the intent to share. */
    public final void a(final Intent shareIntent) {
        final IntentTargetModel model = IntentTargetModel.getInstance(context, historyFile);
        model.setChooseListener(new ShareProviderVisibility(this, (byte) 0));
        model.setIntent(shareIntent);
    }

    /** No view of its own: the item shows its title and icon and opens the submenu. */
    @Override
    public final View onCreateActionView() {
        return null;
    }

    @Override
    public final boolean hasSubMenu() {
        return true;
    }

    /** One item per target, its id being the target's index. */
    @Override
    public final void onPrepareSubMenu(final SubMenu subMenu) {
        subMenu.clear();
        final IntentTargetModel model = IntentTargetModel.getInstance(context, historyFile);
        final PackageManager packageManager = context.getPackageManager();
        final int count = model.getTargetCount();
        for (int i = 0; i < count; i++) {
            final ResolveInfo target = model.getTarget(i);
            subMenu.add(0, i, i, target.loadLabel(packageManager)).setIcon(target.loadIcon(packageManager))
                    .setOnMenuItemClickListener(new ShareMenuItemClickHandler(this, (byte) 0));
        }
    }
}
