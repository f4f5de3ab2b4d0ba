/*
 * Loads head-shot shapes from a raw JSON resource with Gson when run, then serves them. run fills
 * two fields: the parsed container and a map from item name to item. Both getters only read those
 * fields, so they return null until run has completed. The time spent in run is measured by a
 * profiler and logged in a finally block, so it is logged even when parsing throws.
 */
package com.linecorp.lineselfie.android.camera.resource;

import android.content.Context;

import com.google.gson.Gson;
import com.linecorp.selfiecon.camera.model.headshot.HeadShotItem;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;

public class HeadShotResourceParserImpl implements HeadShotResourceParser {
    static final LogObject LOG = new LogObject("line-selfie");

    /**
     * Keyed by item name. If two items share a name, the later one in shapeList replaces the
     * earlier one here, while both stay in the container.
     */
    HashMap<String, HeadShotItem> shapeItemMap = new HashMap<String, HeadShotItem>();

    private final Context context;
    private final int rawResourceId;

    HeadShotItemContainer container;

    public HeadShotResourceParserImpl(Context context, int rawResourceId) {
        this.context = context;
        this.rawResourceId = rawResourceId;
    }

    @Override
    public void run() {
        HandyProfiler profiler = new HandyProfiler(LOG);
        try {
            Gson gson = new Gson();
            Reader reader = new InputStreamReader(context.getResources().openRawResource(this.rawResourceId));
            // Exceptions from opening the resource or parsing it propagate out of run, leaving the
            // map and container as they were.
            container = gson.fromJson(reader, HeadShotItemContainer.class);
            for (HeadShotItem item : container.shapeList) {
                shapeItemMap.put(item.name, item);
            }
        } finally {
            profiler.tockWithDebug("ShapeResourceParser.run");
        }
    }

    /**
     * Retrieve ShapeItem with given shape name.
     *
     * If parse not done yet, return null.
     */
    @Override
    public HeadShotItem getShapeItemByName(String name) {
        return shapeItemMap.get(name);
    }

    @Override
    public HeadShotItemContainer getShapeItemContainer() {
        return container;
    }

}
