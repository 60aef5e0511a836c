package com.dratefen.app.azulao;

/**
 * ShareProviderVisibility calls this on every isVisible call; returning true shows the item.
 */
public interface VisibilityCondition {

    boolean check();
}
