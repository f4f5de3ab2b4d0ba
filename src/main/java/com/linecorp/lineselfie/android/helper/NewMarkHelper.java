/*
 * Keeps, in one shared instance, the set of sticker-set ids that should show a new mark, stored as
 * a JSON list under a single key of the key-value table. load reads the stored list once in a
 * background task and marks the helper loaded; deleteNewmark removes one id in memory and writes a
 * snapshot of the rest back in another task. Until load has succeeded, needToShowNewmark answers
 * false for every id and deleteNewmark only logs a warning.
 */
package com.linecorp.lineselfie.android.helper;

import com.google.gsonex.Gson;
import com.linecorp.lineselfie.android.common.listener.OnLoadCompleteListener;
import com.linecorp.lineselfie.android.db.common.DBContainer;
import com.linecorp.lineselfie.android.db.dao.KeyValueDao;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;

public class NewMarkHelper {
    
    private final static LogObject LOG = new LogObject("line-selfie");
    
    public static final String KEY_NEW_MARK = "new_mark";
    
    /**
     * Created eagerly when the class loads; instance() always returns this object.
     */
    private static NewMarkHelper instance = new NewMarkHelper();
    
    private HashSet<String> newMarkIds = new HashSet<String>();
    private boolean loaded = false;

    private NewMarkHelper () {
        
    }
    public static NewMarkHelper instance() {
        return instance;
    }
    
    public boolean needToShowNewmark(String stickerSetId) {
        return newMarkIds.contains(stickerSetId);
    }
    
    public String toString() {
        return newMarkIds.toString();
    }
    
    public void deleteNewmark(String stickerSetId) {
        
        if(loaded==false) {
            LOG.warn("newMark is not loaded yet");
            return ;
        }
        
        // remove returns false when the id is absent, so nothing is written in that case.
        if(newMarkIds.remove(stickerSetId)==false) {
            return ;
        }
        
        HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            
            // Copied when the command is built, on the caller's thread, so the background write
            // serializes a snapshot rather than the live set that later calls can change.
            HashSet<String> newMarkIds = new HashSet<String>(NewMarkHelper.this.newMarkIds);
            
            @Override
            public boolean executeExceptionSafely() throws Exception {
                DBContainer db = new DBContainer();
                KeyValueDao dao = db.keyValueDao;
                try{
                    // Gson writes the set as a JSON array, replacing the whole stored value.
                    dao.put(NewMarkHelper.KEY_NEW_MARK, new Gson().toJson(newMarkIds));
                }finally{
                    db.close();
                }
                return true;
            }
            @Override
            public void onResult(boolean result, Exception exception) {
                
            }
        });
        task.execute();
    }

    
    public void load(final OnLoadCompleteListener listener) {
        
        // When already loaded, the listener is called at once on the calling thread with true and
        // no task runs.
        if(loaded) {
            listener.onLoadComplete(true);
            return ;
        }
        
        HandyAsyncTaskEx task = new HandyAsyncTaskEx( new HandyAsyncCommandEx(){

            // Stays empty when no value is stored, so a missing key loads as an empty set.
            List<String> newMarkIds = new ArrayList<String>();
            @Override
            public boolean executeExceptionSafely() throws Exception {
                DBContainer db = new DBContainer();
                KeyValueDao dao = db.keyValueDao;
                
                try{
                    String newMarkJson = dao.get(KEY_NEW_MARK);
                    if(newMarkJson == null) {
                        return true;
                    }
                    // Parsed as a raw List; JSON strings come back as String elements.
                    newMarkIds = new Gson().fromJson(newMarkJson, List.class);
                }
                finally{
                    db.close();
                }
                
                
                return true;
            }
            
            @Override
            public void onResult(boolean result, Exception exception) {
            
                // Only a true result replaces the set and sets loaded; otherwise the listener is
                // not called and loaded stays false, so the next load queries again.
                if(result) {
                    NewMarkHelper.this.loaded = true;
                    NewMarkHelper.this.newMarkIds = new HashSet<String>(newMarkIds);
                    listener.onLoadComplete(result);
                }
            }
        } );
        task.execute();
    }
}
