/*
 * Process-wide singleton that loads bundled catalog data from three raw JSON resources: text
 * balloons, the bundled sticker sets (with an index by stickerSetId) and head-shot shapes. load()
 * runs the parsing through HandyAsyncTaskEx and reports to a listener, while every getter falls
 * back to loadSync on the calling thread if loading has not finished. Both paths fill fresh
 * collections and then swap them into the fields. setContext must be called before any load,
 * because each parse reads the static context.
 */
package com.linecorp.lineselfie.android.model;

import android.content.Context;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.camera.resource.HeadShotItem;
import com.linecorp.lineselfie.android.common.listener.OnLoadCompleteListener;
import com.linecorp.lineselfie.android.helper.HandyAsyncCommandEx;
import com.linecorp.lineselfie.android.helper.HandyAsyncTaskEx;
import com.linecorp.lineselfie.android.resource.JsonResourceParser;
import com.linecorp.lineselfie.android.resource.model.JsonModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;

public class StickerSetLoader {

    static final LogObject LOG = new LogObject("line-selfie");

    private static volatile StickerSetLoader instance = new StickerSetLoader();

    private List<StickerSet> bundleStickerSetList = new ArrayList<StickerSet>();
    private List<BalloonItem> balloonSetList = new ArrayList<BalloonItem>();
    private List<HeadShotItem> headShotSetList = new ArrayList<HeadShotItem>();
    private HashMap<String, StickerSet> stickerSetMap = new HashMap<String, StickerSet>();

    /**
     * loadSync sets this last, so with volatile semantics a thread that sees true also sees the
     * collections assigned before it.
     */
    private volatile boolean loaded = false;

    /**
     * Shared by all parsing methods; it stays null until setContext runs.
     */
    private static Context context;

    public static StickerSetLoader getInstance() {
        return instance;
    }

    /**
     * Each getter returns the live collection, not a copy, so changes made by callers show up for
     * everyone until the next load replaces it.
     */
    public List<StickerSet> getBundleStickerSetList() {
        if( !loaded ) {
            loadSync();
        }

        return bundleStickerSetList;
    }

    public List<BalloonItem> getBalloonSetList() {
        if( !loaded ) {
            loadSync();
        }

        return balloonSetList;
    }

    public List<HeadShotItem> getHeadShotList() {
        if ( !loaded ) {
            loadSync();
        }

        return headShotSetList;
    }

    /**
     * Returns null when no bundled set has that id.
     */
    public StickerSet getBundleStickerSetById(String id) {
        if( !loaded ) {
            loadSync();
        }

        return stickerSetMap.get(id);
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public void load(final OnLoadCompleteListener listener) {
        // When data is already loaded, the listener is called right away on the calling thread
        // with true.
        if( loaded ) {
            LOG.info("StickerSetContainer is already loaded");
            listener.onLoadComplete(true);
            return;
        }

        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            // The task has its own collections, so the loader's fields are replaced only in
            // onResult, after all parsing is done.
            List<StickerSet> stickerSetList = new ArrayList<StickerSet>();
            List<BalloonItem> balloonSetList = new ArrayList<BalloonItem>();
            List<HeadShotItem> headShotList = new ArrayList<HeadShotItem>();
            HashMap<String, StickerSet> stickerSetMap = new HashMap<String, StickerSet>();

            @Override
            public boolean executeExceptionSafely() throws Exception {
                HandyProfiler profiler = new HandyProfiler(LOG);

                initTextBalloonData(balloonSetList);
                initStickerSetData(stickerSetList, stickerSetMap);
                initHeadShotData(headShotList);

                profiler.tockWithInfo("StickerSetContainer.load completed");
                return true;
            }

            @Override
            public void onResult(boolean success, Exception e) {
                // If success is false, the collections are still swapped in, but getters will run
                // loadSync again because loaded stays false.
                loaded = success;
                bundleStickerSetList = stickerSetList;
                StickerSetLoader.this.balloonSetList = balloonSetList;
                headShotSetList = headShotList;
                StickerSetLoader.this.stickerSetMap = stickerSetMap;

                listener.onLoadComplete(success);
            }
        }).execute();
    }

    /**
     * Parses balloons, then sticker sets, then head shots into locals, so the fields change only
     * after all three parses finish.
     */
    private void loadSync() {
        List<BalloonItem> balloonSetList = new ArrayList<BalloonItem>();
        initTextBalloonData(balloonSetList);

        List<StickerSet> stickerSetList = new ArrayList<StickerSet>();
        List<HeadShotItem> headShotList = new ArrayList<HeadShotItem>();
        HashMap<String, StickerSet> stickerSetMap = new HashMap<String, StickerSet>();
        initStickerSetData(stickerSetList, stickerSetMap);
        initHeadShotData(headShotList);

        this.balloonSetList = balloonSetList;
        bundleStickerSetList = stickerSetList;
        headShotSetList = headShotList;
        StickerSetLoader.this.stickerSetMap = stickerSetMap;
        loaded = true;
    }

    /**
     * Clears the list and then adds every shape from the head-shot raw resource.
     */
    private void initHeadShotData(List<HeadShotItem> headShotList)  {
        headShotList.clear();

        JsonResourceParser<JsonModel.JsonHeadShotList> parserHeadshot = new JsonResourceParser<JsonModel.JsonHeadShotList>(JsonModel.JsonHeadShotList.class);
        parserHeadshot.runWithRawResourceId(StickerSetLoader.context, R.raw.headshot_json_ver3);
        JsonModel.JsonHeadShotList jsonHeadShotList = parserHeadshot.getJsonListContainer();
        headShotList.addAll(jsonHeadShotList.shapeList);
    }

    private void initTextBalloonData(List<BalloonItem> balloonSetList)  {
        balloonSetList.clear();

        JsonResourceParser<JsonModel.JsonTextBalloonList> balloonParser = new JsonResourceParser<JsonModel.JsonTextBalloonList>(JsonModel.JsonTextBalloonList.class);

        balloonParser.runWithRawResourceId(StickerSetLoader.context, R.raw.text_balloon_info);
        JsonModel.JsonTextBalloonList balloonList = balloonParser.getJsonListContainer();
        balloonSetList.addAll(balloonList.balloonSetList);
    }

    /**
     * The map is keyed by stickerSetId; if two sets share an id, the list keeps both while the map
     * keeps the later one.
     */
    private void initStickerSetData(List<StickerSet> stickerSetList , HashMap<String, StickerSet> stickerSetMap) {
        stickerSetList.clear();
        stickerSetMap.clear();

        JsonResourceParser<JsonModel.JsonStickerSetList> jspn = new JsonResourceParser<JsonModel.JsonStickerSetList>(JsonModel.JsonStickerSetList.class);
        jspn.runWithRawResourceId(StickerSetLoader.context, R.raw.sticker_set_info_bundle);

        JsonModel.JsonStickerSetList bundleStickerSetList = jspn.getJsonListContainer();

        stickerSetList.addAll(bundleStickerSetList.stickerSetList);

        for(StickerSet set : stickerSetList) {
            stickerSetMap.put(set.stickerSetId, set);
        }
    }

}
