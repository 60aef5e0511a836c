/*
 * Scores intent targets by usage history, then sorts them. onResultsLoaded indexes the targets by
 * package name with weight 0, then walks the history from the last entry back. Each matching
 * record's weight is added multiplied by a damping factor that shrinks by 0.95 after each match.
 * The targets list is then sorted in place by its natural order.
 */
package com.dratefen.app.azulao;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class WeightedSorter
    implements ResultCallback
{
    final IntentTargetModel source;
    private final Map<String, WeightedResolveInfo> scores;

    private WeightedSorter(IntentTargetModel model)
    {
        source = model;
        scores = new HashMap<>();
    }

    /**
     * The byte argument is unused; this constructor only forwards the model to the private one.
     */
    WeightedSorter(IntentTargetModel model, byte ignored)
    {
        this(model);
    }

    @Override
    public final void onResultsLoaded(List<WeightedResolveInfo> targets, List<ComponentWeight> history)
    {
        Map<String, WeightedResolveInfo> map = scores;
        // The map is cleared on every call, so entries from an earlier result set cannot be
        // scored.
        map.clear();
        int count = targets.size();
        for (int j = 0; j < count; j++)
        {
            WeightedResolveInfo info = targets.get(j);
            info.weight = 0.0F;
            // The map is keyed by package name, so of two targets from one package only the later
            // is scored, and the other keeps weight 0.
            map.put(info.resolveInfo.activityInfo.packageName, info);
        }

        // Newer history entries count more; each older one is damped by 0.95
        float damping = 1.0F;
        for (int k = -1 + history.size(); k >= 0; k--)
        {
            ComponentWeight record = history.get(k);
            WeightedResolveInfo info = map.get(record.activity.getPackageName());
            if (info != null)
            {
                info.weight = info.weight + damping * record.weight;
                // Damping falls only on a match. For example, three matching records at the end
                // with weight 10 each add 10, 9.5 and 9.025.
                damping *= 0.95F;
            }
        }

        // The map values are the same objects as the list elements, so the sort compares the
        // weights set above.
        Collections.sort(targets);
    }
}
