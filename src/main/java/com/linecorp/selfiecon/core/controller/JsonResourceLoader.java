package com.linecorp.selfiecon.core.controller;

import android.content.Context;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.camera.model.headshot.HeadShotItem;
import com.linecorp.selfiecon.core.model.BalloonItem;
import com.linecorp.selfiecon.core.model.GabalHairType;
import com.linecorp.selfiecon.core.model.JsonModel;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.infra.listener.OnLoadCompleteListener;
import com.linecorp.selfiecon.utils.HandyProfiler;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncCommandEx;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncTaskEx;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * Process-wide holder for the data bundled as raw JSON: the text balloons, the default face mask
 * and the head shot hair and face shapes (with the shapes of the first version, which old stickers
 * still name). The getters parse synchronously on first use if load has not finished.
 */
public class JsonResourceLoader {

    private static final LogObject LOG = LogTag.LOG_CORE;

    private static volatile JsonResourceLoader instance = new JsonResourceLoader();

    /**
     * setContext must be called before any load or getter, because every parse reads its resources
     * through this context.
     */
    private static Context context;

    private LoadedJson loadedJson = new LoadedJson();

    /**
     * Volatile so the flag written by one thread is seen by others. It is written after the
     * lists, so a reader that sees true also sees them.
     */
    private volatile boolean loaded = false;

    public static JsonResourceLoader getInstance() {
        return instance;
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public List<BalloonItem> getBalloonSetList() {
        return getLoadedJson().balloonSetList;
    }

    /**
     * The first entry is the default mask of the camera.
     */
    public List<HeadShotItem> getFaceMaskList() {
        return getLoadedJson().faceMaskList;
    }

    public List<HeadShotItem> getHeadShotHairList() {
        return getLoadedJson().headShotHairList;
    }

    public List<HeadShotItem> getHeadShotFaceList() {
        return getLoadedJson().headShotFaceList;
    }

    public List<HeadShotItem> getHeadShotOldList() {
        return getLoadedJson().headShotOldList;
    }

    /**
     * Finds the balloon that an item saved by an older version names: its id was kept as text, for
     * example "07" for balloon 7. Returns null when no balloon has that id.
     */
    public BalloonItem getBalloonItem(String oldBalloonId) {
        int balloonId = Integer.parseInt(oldBalloonId);
        for (BalloonItem item : getBalloonSetList()) {
            if (item.balloonId == balloonId) {
                return item;
            }
        }
        return null;
    }

    /**
     * If already loaded, the listener is called at once on the caller's thread. Otherwise the files
     * are parsed in the background and replace the shared lists in onResult, where the listener
     * then gets whether the parse succeeded.
     */
    public void load(final OnLoadCompleteListener listener) {
        if (loaded) {
            LOG.info("JsonResourceLoader is already loaded");
            listener.onLoadComplete(true);
            return;
        }

        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            LoadedJson parsed;

            @Override
            public boolean executeExceptionSafely() throws Exception {
                HandyProfiler profiler = new HandyProfiler(LOG);
                parsed = parse();
                profiler.tockWithDebug("JsonResourceLoader.load completed");
                return true;
            }

            @Override
            public void onResult(boolean success, Exception e) {
                // On failure loaded stays false, so the next getter parses again synchronously.
                if (success) {
                    loadedJson = parsed;
                    loaded = true;
                } else {
                    LOG.error(e);
                }
                listener.onLoadComplete(success);
            }
        }).execute();
    }

    private LoadedJson getLoadedJson() {
        if (!loaded) {
            loadedJson = parse();
            loaded = true;
        }
        return loadedJson;
    }

    /**
     * The lists are built apart and swapped in whole, so readers never see a half-filled list.
     */
    private static LoadedJson parse() {
        LoadedJson parsed = new LoadedJson();

        JsonModel.JsonTextBalloonList balloonList = parseRaw(R.raw.text_balloon_info, JsonModel.JsonTextBalloonList.class);
        parsed.balloonSetList.addAll(balloonList.balloonSetList);

        JsonModel.JsonFaceMaskList faceMaskList = parseRaw(R.raw.take_mask_default_ver2, JsonModel.JsonFaceMaskList.class);
        parsed.faceMaskList.addAll(faceMaskList.shapeList);

        JsonModel.JsonHeadShotList hairList = parseRaw(R.raw.headshot_hair_ver2, JsonModel.JsonHeadShotList.class);
        parsed.headShotHairList.addAll(hairList.shapeList);
        // The hair styles drawn from a bitmap have no path in the json. They go in at their fixed
        // positions, in order, so each lands where its position says.
        for (GabalHairType gabalHairType : GabalHairType.values()) {
            parsed.headShotHairList.add(gabalHairType.getPosition(), GabalHairType.getHeadShotItem(gabalHairType));
        }

        JsonModel.JsonHeadShotList faceList = parseRaw(R.raw.headshot_face_ver2, JsonModel.JsonHeadShotList.class);
        parsed.headShotFaceList.addAll(faceList.shapeList);

        JsonModel.JsonHeadShotList oldList = parseRaw(R.raw.headshot_json_ver1, JsonModel.JsonHeadShotList.class);
        parsed.headShotOldList.addAll(oldList.shapeList);

        return parsed;
    }

    private static <T> T parseRaw(int rawResourceId, Class<T> containerClass) {
        JsonResourceParser<T> parser = new JsonResourceParser<T>(containerClass);
        parser.runWithRawResourceId(context, rawResourceId);
        return parser.getJsonListContainer();
    }

    private static class LoadedJson {
        final List<BalloonItem> balloonSetList = new ArrayList<BalloonItem>();
        final List<HeadShotItem> faceMaskList = new ArrayList<HeadShotItem>();
        final List<HeadShotItem> headShotHairList = new ArrayList<HeadShotItem>();
        final List<HeadShotItem> headShotFaceList = new ArrayList<HeadShotItem>();
        final List<HeadShotItem> headShotOldList = new ArrayList<HeadShotItem>();
    }
}
