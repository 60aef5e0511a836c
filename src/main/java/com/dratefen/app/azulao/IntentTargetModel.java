/*
 * Keeps one shared model per history file name of the activities that can handle an intent,
 * ordered using a history of chosen components and their weights. setIntent queries the package
 * manager and sorts the results through the sorter. chooseTarget and setDefaultTarget add a
 * weighted history record, which trims the history, schedules a background persist and re-sorts.
 * Observers registered on this DataSetObservable learn of changes through notifyChanged. Instances
 * live in a static map guarded by INSTANCE_LOCK, and most list access runs under lock.
 */
package com.dratefen.app.azulao;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class IntentTargetModel extends DataSetObservable
{

    /**
     * Only the application context is kept. A non-empty name lacking ".xml" gets it appended, so
     * "history" becomes "history.xml". A null or empty name is kept as given, and then no
     * background read or persist is scheduled for it.
     */
    private IntentTargetModel(Context context, String fileName)
    {
        appContext = context.getApplicationContext();
        if (!TextUtils.isEmpty(fileName) && !fileName.endsWith(".xml"))
        {
            historyFileName = fileName + ".xml";
        } else
        {
            historyFileName = fileName;
        }
    }

    /**
     * Returns the shared model for the file name, creating it on first use. A call that finds both
     * pending flags set schedules one background read of the history.
     */
    public static IntentTargetModel getInstance(Context context, String fileName)
    {
        IntentTargetModel model;
        synchronized (INSTANCE_LOCK)
        {
            // The map key is the name as passed, not the normalised one, so "history" and
            // "history.xml" give two separate models.
            model = INSTANCES.get(fileName);
            if (model == null)
            {
                model = new IntentTargetModel(context, fileName);
                INSTANCES.put(fileName, model);
            }
            synchronized (model.lock)
            {
                // Both flags start true, so the first call schedules the read. Clearing
                // readPending stops later calls from reading again until a persist in
                // addHistoryRecord raises it and persistPending is set again.
                if (model.readPending && model.persistPending)
                {
                    model.readPending = false;
                    // historyLoaded is set here, before the read task runs. This is the only place
                    // in the class that raises it.
                    model.historyLoaded = true;
                    if (!TextUtils.isEmpty(model.historyFileName))
                    {
                        EXECUTOR.execute(new ReadHistoryTask(model, (byte) 0));
                    }
                }
            }
        }
        return model;
    }

    /**
     * Adds the record under lock. If it is added, the history is marked changed and trimmed, one
     * persist is scheduled and the targets are re-sorted. Throws IllegalStateException when
     * historyLoaded is still false, which is the case until getInstance has scheduled a read.
     */
    private boolean addHistoryRecord(ComponentWeight record)
    {
        boolean added;
        synchronized (lock)
        {
            added = history.add(record);
            if (added)
            {
                persistPending = true;
                pruneHistory();
                synchronized (lock)
                {
                    if (!historyLoaded)
                    {
                        throw new IllegalStateException("No preceding call to #readHistoricalData");
                    }
                    if (persistPending)
                    {
                        // Clearing persistPending and raising readPending ties each persist to a
                        // later read in getInstance.
                        persistPending = false;
                        readPending = true;
                        if (!TextUtils.isEmpty(historyFileName))
                        {
                            // Reads and persists share a single-thread executor, so they run one
                            // at a time in submission order.
                            EXECUTOR.execute(new PersistHistoryTask(this, (byte) 0));
                        }
                    }
                }
                sortTargets();
            }
        }
        return added;
    }

    final void sortTargets()
    {
        synchronized (lock)
        {
            // Sorting runs only with a sorter and at least one target. The history is passed as an
            // unmodifiable view, so the sorter cannot alter it.
            if (sorter != null && !targets.isEmpty())
            {
                sorter.onResultsLoaded(targets, Collections.unmodifiableList(history));
                notifyChanged();
            }
        }
    }

    /**
     * Removes the oldest entries from the front until at most maxHistorySize remain. For example,
     * 53 records with the limit 50 removes three. It is called from addHistoryRecord while lock is
     * held.
     */
    final void pruneHistory()
    {
        List<ComponentWeight> history = this.history;
        int excess = history.size() - maxHistorySize;
        if (excess > 0)
        {
            persistPending = true;
            for (int i = 0; i < excess; i++)
            {
                history.remove(0);
            }
        }
    }

    /**
     * Sets persistPending and always returns true.
     */
    static boolean markHistoryChanged(IntentTargetModel model)
    {
        model.persistPending = true;
        return true;
    }

    public final int getTargetCount()
    {
        int size;
        synchronized (lock)
        {
            size = targets.size();
        }
        return size;
    }

    public final int getTargetIndex(ResolveInfo info)
    {
        // Targets are matched by reference, not equals, and -1 means the info is not among them.
        // This loop runs without taking lock.
        List<WeightedResolveInfo> targets = this.targets;
        int size = targets.size();
        int i;
        for (i = 0; i < size; i++)
        {
            if (targets.get(i).resolveInfo == info)
            {
                return i;
            }
        }
        return -1;
    }

    public final ResolveInfo getTarget(int index)
    {
        ResolveInfo resolveinfo;
        synchronized (lock)
        {
            // An index out of range throws IndexOutOfBoundsException from the list.
            resolveinfo = targets.get(index).resolveInfo;
        }
        return resolveinfo;
    }

    public final void setIntent(Intent newIntent)
    {
        synchronized (lock)
        {
            // Passing the same intent reference again does nothing and runs no new query. A null
            // intent clears the targets and notifies observers.
            if (intent != newIntent)
            {
                intent = newIntent;
                targets.clear();
                if (intent != null)
                {
                    List<ResolveInfo> list = appContext.getPackageManager().queryIntentActivities(intent, 0);
                    int size = list.size();
                    for (int i = 0; i < size; i++)
                    {
                        targets.add(new WeightedResolveInfo(this, list.get(i)));
                    }
                    sortTargets();
                    // sortTargets notifies only when there are targets, so an empty query result
                    // needs its own notifyChanged.
                    if (targets.isEmpty())
                    {
                        notifyChanged();
                    }
                } else
                {
                    notifyChanged();
                }
            }
        }
    }

    public final void setChooseListener(ChooseListener listener)
    {
        this.chooseListener = listener;
    }

    public final Intent chooseTarget(int index)
    {
        WeightedResolveInfo target = targets.get(index);
        ComponentName name = new ComponentName(target.resolveInfo.activityInfo.packageName, target.resolveInfo.activityInfo.name);
        // The returned intent is a copy of the current one, made explicit by setting the chosen
        // component.
        Intent result = new Intent(intent);
        result.setComponent(name);
        if (chooseListener != null)
        {
            // When the listener returns true, the choice counts as handled: null is returned and
            // no history record is added.
            if (chooseListener.onChoose())
            {
                return null;
            }
        }
        // An ordinary choice is recorded with weight 1.
        addHistoryRecord(new ComponentWeight(name, System.currentTimeMillis(), 1.0F));
        return result;
    }

    public final ResolveInfo getDefaultTarget()
    {
        ResolveInfo resolveinfo;
        synchronized (lock)
        {
            if (!targets.isEmpty())
            {
                resolveinfo = targets.get(0).resolveInfo;
            } else
            {
                resolveinfo = null;
            }
        }
        return resolveinfo;
    }

    public final void setDefaultTarget(int index)
    {
        WeightedResolveInfo target = targets.get(index);
        WeightedResolveInfo first = targets.get(0);
        // Weight the chosen target just above the current first one.
        float weight = first != null ? first.weight - target.weight + 5.0F : 1.0F;
        ComponentName name = new ComponentName(target.resolveInfo.activityInfo.packageName, target.resolveInfo.activityInfo.name);
        addHistoryRecord(new ComponentWeight(name, System.currentTimeMillis(), weight));
    }

    static final String TAG = IntentTargetModel.class.getSimpleName();
    private static final Object INSTANCE_LOCK = new Object();
    private static final Map<String, IntentTargetModel> INSTANCES = new HashMap<>();
    /**
     * One executor thread is shared by every model instance.
     */
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();
    private Intent intent;
    private ChooseListener chooseListener;
    final Object lock = new Object();
    private final List<WeightedResolveInfo> targets = new ArrayList<>();
    final List<ComponentWeight> history = new ArrayList<>();
    private ResultCallback sorter = new WeightedSorter(this, (byte) 0);
    /**
     * The history is capped at 50 records by pruneHistory.
     */
    private int maxHistorySize = 50;
    private boolean readPending = true;
    private boolean historyLoaded = false;
    boolean persistPending = true;
    /**
     * Created on the thread that constructs the model, so it uses that thread's looper.
     */
    final Handler handler = new Handler();
    final Context appContext;
    final String historyFileName;
}
