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

    private WeightedSorter(IntentTargetModel intenttargetmodel)
    {
        source = intenttargetmodel;
        scores = new HashMap<>();
    }

    WeightedSorter(IntentTargetModel intenttargetmodel, byte ignored)
    {
        this(intenttargetmodel);
    }

    /**
     * Scores targets by recent use, then sorts the list by its elements' own ordering.
     */
    @Override
    public final void onResultsLoaded(List<WeightedResolveInfo> list, List<ComponentWeight> list1)
    {
        Map<String, WeightedResolveInfo> map = scores;
        // Weights are reset to 0 on each call, so repeated loads do not pile up.
        map.clear();
        int i = list.size();
        for (int j = 0; j < i; j++)
        {
            WeightedResolveInfo info = list.get(j);
            info.weight = 0.0F;
            // Entries are keyed by package name. A later entry with the same package replaces an
            // earlier one, and the earlier one keeps weight 0.
            map.put(info.resolveInfo.activityInfo.packageName, info);
        }

        // Newer history entries count more; each older one is damped by 0.95
        float f = 1.0F;
        for (int k = -1 + list1.size(); k >= 0; k--)
        {
            ComponentWeight componentweight = list1.get(k);
            WeightedResolveInfo info = map.get(componentweight.activity.getPackageName());
            if (info != null)
            {
                float weight = info.weight;
                info.weight = weight + f * componentweight.weight;
                // Only matched entries advance the damping. Example: matches of weight 2, 2 and 2
                // add 2 + 1.9 + 1.805 = 5.705.
                f *= 0.95F;
            }
        }

        Collections.sort(list);
    }
}
