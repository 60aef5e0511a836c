/*
 * Callback receiving loaded lists of WeightedResolveInfo targets and ComponentWeight history
 * entries together.
 */
package com.dratefen.app.azulao;

import java.util.List;

public interface ResultCallback {
    void onResultsLoaded(List<WeightedResolveInfo> targets, List<ComponentWeight> history);
}
