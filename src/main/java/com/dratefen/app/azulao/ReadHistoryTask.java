/*
 * Reads the choice records saved in the model's history file on the model's executor and merges
 * them into model.history. The file is parsed outside the lock. The merge then runs under
 * model.lock and places the file's records before those already held. When the merge grows the
 * history, pruning and re-sorting are posted to the model's handler.
 */
package com.dratefen.app.azulao;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads the model's history file (written by PersistHistoryTask) on the model's executor and puts
 * its records before the ones chosen since, then prunes and re-sorts on the main thread.
 */
final class ReadHistoryTask implements Runnable
{
    final IntentTargetModel model;

    private ReadHistoryTask(final IntentTargetModel intentTargetModel)
    {
        model = intentTargetModel;
    }

    /**
     * The byte argument is not read; it only selects this constructor, which delegates to the
     * private one.
     */
    ReadHistoryTask(final IntentTargetModel intentTargetModel, final byte unused)
    {
        this(intentTargetModel);
    }

    @Override
    public final void run()
    {
        final List<ComponentWeight> read = new ArrayList<>();
        // When no history file exists yet, openFileInput throws FileNotFoundException, and the
        // task returns without touching the history.
        try (FileInputStream in = model.appContext.openFileInput(model.historyFileName))
        {
            final XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next())
            {
                // Only RECORD start tags are taken; their ACTIVITY, TIME and WEIGHT attributes
                // become one ComponentWeight each.
                if (type == XmlPullParser.START_TAG && PersistHistoryTask.RECORD.equals(parser.getName()))
                {
                    read.add(new ComponentWeight(parser.getAttributeValue(null, PersistHistoryTask.ACTIVITY),
                            Long.parseLong(parser.getAttributeValue(null, PersistHistoryTask.TIME)),
                            Float.parseFloat(parser.getAttributeValue(null, PersistHistoryTask.WEIGHT))));
                }
            }
        }
        catch (FileNotFoundException e)
        {
            // nothing chosen yet
            return;
        }
        catch (IOException | XmlPullParserException e)
        {
            Log.e(IntentTargetModel.TAG, "Error reading history file: " + model.historyFileName, e);
            return;
        }
        synchronized (model.lock)
        {
            // the file's records are older than those chosen since; a record already held stays once
            final Set<ComponentWeight> merged = new LinkedHashSet<>(read);
            merged.addAll(model.history);
            // When the merged set is no larger than the current history, the file added nothing,
            // so the task returns without marking a change or pruning.
            if (merged.size() == model.history.size())
            {
                return;
            }
            model.history.clear();
            model.history.addAll(merged);
            IntentTargetModel.markHistoryChanged(model);
        }
        // Pruning takes the lock again because the executor also writes history; sorting runs
        // after it, outside the lock.
        model.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (model.lock)
                {
                    model.pruneHistory();
                }
                model.sortTargets();
            }
        });
    }
}
