package com.dratefen.app.azulao;

/**
 * ShareProviderVisibility calls this on every onChoose call; returning true shows the item.
 */
public interface VisibilityCondition {

    boolean check();
}
