/*
 * Keeps a set-like list of sticker set ids in the "mustSee" SharedPreferences file, stored as a
 * "listSize" count plus one key per index. The list is loaded lazily by initList before every put
 * or lookup. A put adds only ids that are not already present and then queues a rewrite of the
 * whole list on HandyExecutor. Nothing in this class removes entries.
 */
package com.linecorp.lineselfie.android.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.linecorp.selfiecon.utils.concurrent.HandyExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * stickerSetId 리스트를 관리하는 프리퍼런스.
 * 
 */

public class MustSeePreference {
    /**
     * Index keys are built as this prefix plus the position, for example "stickerSetId_0" and
     * "stickerSetId_1" for a list of two ids.
     */
    private static final String PREF_KEY_PRE_FIX = "stickerSetId_";
    private static final String PREF_KEY_LIST_SIZE = "listSize";
    public static final String PREFERENCE_FILE_NAME = "mustSee";
    private static Context context;
    private static MustSeePreference instance;

    public static void setContext( Context context ) {
        MustSeePreference.context = context;
    }

    public static MustSeePreference instance() {
        if ( instance == null )
            instance = new MustSeePreference();
        return instance;
    }

    /**
     * 저장된 stickerSetId 리스트
     */
    private List< String > stickerSetIdList;

    private MustSeePreference() {
        // Make it to singleton
    }

    /**
     * Sticker Set을 넣어주는 함수
     */
    public void putStickerSetId( final String stickerSetId ) {
        initList();

        // A duplicate id changes nothing and queues no write.
        if ( !stickerSetIdList.contains( stickerSetId ) ) {
            stickerSetIdList.add( stickerSetId );

            HandyExecutor.execute( new Runnable() {

                @Override
                public void run() {
                    SharedPreferences prefs = context.getSharedPreferences( PREFERENCE_FILE_NAME, Context.MODE_PRIVATE );
                    Editor editor = prefs.edit();
                    // The size is read when the task runs, so ids added after this call was queued
                    // are included in the same write. Example: a list of [a, b] writes listSize 2,
                    // stickerSetId_0 = a and stickerSetId_1 = b.
                    int size = stickerSetIdList.size();
                    editor.putInt( PREF_KEY_LIST_SIZE, size );
                    for ( int i = 0; i < size; i++ ) {
                        String stickerSetId = stickerSetIdList.get( i );
                        editor.putString( PREF_KEY_PRE_FIX + i, stickerSetId );
                    }
                    editor.commit();
                }
            } );
        }
    }

    /**
     * Preference에 해당 Id가 들어 있는지 검색
     * 
     * @param stickerSetId
     *            검색할 stickerSetId pk
     * @return 리스트안에 있으면 true, 없으면 false
     */
    public boolean isContains( String stickerSetId ) {
        initList();
        return stickerSetIdList.contains( stickerSetId );
    }

    /**
     * 프리퍼런스 안에 있는 리스트를 받아 stickerSet을 제어하는 리스트 형성
     */
    private void initList() {
        // Runs only once per process; later calls see a non-null list and return without reading
        // the file.
        if ( stickerSetIdList == null ) {
            SharedPreferences prefs = context.getSharedPreferences( PREFERENCE_FILE_NAME, Context.MODE_PRIVATE );
            // A missing count yields 0, which gives an empty list on first use.
            int size = prefs.getInt( PREF_KEY_LIST_SIZE, 0 );

            stickerSetIdList = Collections.synchronizedList( new ArrayList< String >() );
            for ( int i = 0; i < size; i++ ) {
                // An index key missing from the file is loaded as an empty string rather than
                // skipped, so the list length always matches the stored count.
                String stickerSetId = prefs.getString( PREF_KEY_PRE_FIX + i, "" );
                stickerSetIdList.add( stickerSetId );
            }
        }
    }
}
