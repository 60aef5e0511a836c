/*
 * ChooseListener whose onChoose answer comes from the provider's visibilityCondition. The
 * condition is read again on every call, so one set on the provider later takes effect, while the
 * provider itself is fixed at construction.
 */
package com.dratefen.app.azulao;

final class ShareProviderVisibility implements ChooseListener {
    final ShareActionProvider provider;

    private ShareProviderVisibility(final ShareActionProvider shareActionProvider) {
        this.provider = shareActionProvider;
    }

    ShareProviderVisibility(final ShareActionProvider shareActionProvider, final byte unused) {
        this(shareActionProvider);
    }

    @Override
    public final boolean onChoose() {
        // not visible when no condition is set
        boolean visible = false;
        if (this.provider.visibilityCondition != null) {
            visible = this.provider.visibilityCondition.check();
        }
        return visible;
    }
}
