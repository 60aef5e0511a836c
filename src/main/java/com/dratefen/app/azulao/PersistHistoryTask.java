/*
 * Serialises the model's history list to an XML file in the app's private storage, one record
 * element per entry with its component, time and weight, in list order. The list is copied under
 * the model's lock and written outside it, so the lock is not held during file I/O. Write failures
 * are logged and dropped.
 */
package com.dratefen.app.azulao;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the model's history of choices to its history file on the model's executor, one record
 * per choice, oldest first, for ReadHistoryTask to read back.
 */
final class PersistHistoryTask implements Runnable
{
    /**
     * These names make up the file's format; a change here must match whatever reads the file
     * back.
     */
    static final String RECORDS = "historical-records";
    static final String RECORD = "historical-record";
    static final String ACTIVITY = "activity";
    static final String TIME = "time";
    static final String WEIGHT = "weight";

    final IntentTargetModel model;

    private PersistHistoryTask(final IntentTargetModel intentTargetModel)
    {
        model = intentTargetModel;
    }

    PersistHistoryTask(final IntentTargetModel intentTargetModel, final byte unused)
    {
        this(intentTargetModel);
    }

    @Override
    public final void run()
    {
        final List<ComponentWeight> records;
        synchronized (model.lock)
        {
            records = new ArrayList<>(model.history);
        }
        // MODE_PRIVATE truncates rather than appends, so each run rewrites the file from the
        // snapshot.
        try (FileOutputStream out = model.appContext.openFileOutput(model.historyFileName, Context.MODE_PRIVATE))
        {
            final XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "UTF-8");
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, RECORDS);
            for (ComponentWeight record : records)
            {
                serializer.startTag(null, RECORD);
                // The component is flattened to its "package/class" string form.
                serializer.attribute(null, ACTIVITY, record.activity.flattenToString());
                serializer.attribute(null, TIME, String.valueOf(record.time));
                serializer.attribute(null, WEIGHT, String.valueOf(record.weight));
                serializer.endTag(null, RECORD);
            }
            serializer.endTag(null, RECORDS);
            serializer.endDocument();
        }
        catch (IOException e)
        {
            Log.e(IntentTargetModel.TAG, "Error writing history file: " + model.historyFileName, e);
        }
    }
}
