/*
 * Holds a process-wide set of sticker set ids, persisted as a JSON array under one key of a
 * key-value table. load reads that array on a background task and, on success, fills the set and
 * marks it loaded. updateNewmark refuses changes until then and writes a snapshot of the whole set
 * back after each real change. The two query methods answer from the in-memory set, the tab check
 * combining it with the newMark flags of sticker sets from StickerSetListApi.
 */
package com.linecorp.selfiecon.utils;

import com.google.gson.Gson;
import com.linecorp.selfiecon.core.model.StickerSetModel;
import com.linecorp.selfiecon.infra.listener.OnLoadCompleteListener;
import com.linecorp.selfiecon.infra.serverapi.StickerSetListApi;
import com.linecorp.selfiecon.storage.db.common.DBContainer;
import com.linecorp.selfiecon.storage.db.dao.HYKeyValueDao;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncCommandEx;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncTaskEx;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;

public class NewMarkHelper {
    private static final LogObject LOG = new LogObject("ycon");
    public static final String KEY_NEW_MARK = "new_mark";
    private static NewMarkHelper instance = new NewMarkHelper();

    private HashSet<String> newMarkIds = new HashSet<String>();
    private boolean loaded = false;

    private NewMarkHelper() {
    }

    public static NewMarkHelper instance() {
        return instance;
    }

    /**
     * Returns false only when the id is in the set, so every id answers true while the set is
     * empty, including before load completes.
     */
    public boolean needToShowNewmark(String stickerSetId) {
        boolean need = true;

        if (newMarkIds.contains(stickerSetId)) {
            need = false;
        }

        return need;
    }

    @Override
    public String toString() {
        return newMarkIds.toString();
    }

    /**
     * need=true adds the id and need=false removes it; when the set does not change, for example
     * when adding an id already present, nothing is written.
     */
    public void updateNewmark(String stickerSetId, boolean need) {

        if (!loaded) {
            LOG.warn("newMark is not loaded yet");
            return;
        }

        boolean changed;

        if (need) {
            changed = newMarkIds.add(stickerSetId);
        } else {
            changed = newMarkIds.remove(stickerSetId);
        }

        if (!changed) {
            // nothing to update!
            return;
        }

        // db update!
        HandyAsyncCommandEx saveCommand = new HandyAsyncCommandEx() {
            HashSet<String> newMarkIds;

            {
                // Copies the set at the moment of the call, so the background write stores this
                // state even if the live set changes before it runs.
                newMarkIds = new HashSet<String>(NewMarkHelper.this.newMarkIds);
            };

            @Override
            public boolean executeExceptionSafely() throws Exception {
                boolean succeed = true;

                DBContainer db = new DBContainer();
                HYKeyValueDao hyKeyValuedao = db.hyKeyValueDao;

                try {
                    hyKeyValuedao.delete();

                    String newmarks = new Gson().toJson(newMarkIds);
                    hyKeyValuedao.put(KEY_NEW_MARK, newmarks);
                } finally {
                    // Closes the database even when delete or put throws.
                    db.close();
                }

                return succeed;
            }

            @Override
            public void onResult(boolean result, Exception exception) {
            }
        };
        HandyAsyncTaskEx saveTask = new HandyAsyncTaskEx(saveCommand);
        saveTask.execute();
    }

    /**
     * True when loaded and some sticker set in the fetched list has its newMark flag set and an id
     * absent from the set; before load, or with no list, it is false.
     */
    public boolean needToShowNewMarkOnTab() {
        boolean newMark = false;

        StickerSetListApi stickerSetListAPi = StickerSetListApi.getInstance();
        List<StickerSetModel> stickersetList = stickerSetListAPi.getContainer().stickersetList;

        if (loaded && stickersetList != null) {
            for (StickerSetModel stickerset : stickersetList) {
                if (stickerset.newMark
                        && newMarkIds.contains(stickerset.stickersetId) == false) {
                    newMark = true;
                    break;
                }
            }
        }
        return newMark;
    }

    /**
     * When already loaded, success is reported at once on the calling thread. Otherwise, if the
     * read fails, loaded stays false and the listener is not called, so a later load tries again.
     */
    public void load(final OnLoadCompleteListener listener) {
        if (loaded) {
            if (listener != null) {
                listener.onLoadComplete(true);
            }
            return;
        }

        HandyAsyncCommandEx command = new HandyAsyncCommandEx() {
            List<String> newMarkIds = new ArrayList<String>();

            @Override
            public boolean executeExceptionSafely() throws Exception {
                DBContainer db = new DBContainer();
                HYKeyValueDao hyKeyValuedao = db.hyKeyValueDao;

                try {
                    String newMarksJson = hyKeyValuedao.get(KEY_NEW_MARK);
                    // With no stored value the list stays empty, and the load still succeeds with
                    // an empty set.
                    if (newMarksJson == null)
                        return true;

                    // Deserialized as a raw List; a stored JSON array of strings yields String
                    // elements.
                    newMarkIds = new Gson().fromJson(newMarksJson, List.class);
                } finally {
                    db.close();
                }
                return true;
            }

            @Override
            public void onResult(boolean result, Exception exception) {
                if (result) {
                    NewMarkHelper.this.loaded = true;
                    NewMarkHelper.this.newMarkIds = new HashSet<String>(newMarkIds);
                    if (listener != null) {
                        listener.onLoadComplete(result);
                    }
                }
            }
        };

        HandyAsyncTaskEx task = new HandyAsyncTaskEx(command);
        task.execute();

    }
}
