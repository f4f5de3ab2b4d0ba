/*
 * Stores StickerItemData420 records split across two SQLite tables. A basic table holds one row
 * per sticker with its listing fields. Rows in a detail table point back to it through basicDbid
 * and hold the face data list and the whole object as Gson JSON. Inserts, updates and deletes
 * write both tables in one transaction and commit only when the detail-table step reports success.
 * Reads fetch the basic row, then its detail row, and merge them with populateItemBasicData and
 * populateItemDetailData, the basic columns taking precedence. A basic row with no detail row
 * makes getItemList, getStickerDetailSingle and getByStickerDbId return null.
 */
package com.linecorp.selfiecon.storage.db.dao.old;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.linecorp.selfiecon.core.model.StickerItemData420;
import com.linecorp.selfiecon.core.model.StickerItemFaceData;
import com.linecorp.selfiecon.infra.helper.SelfieCipher;
import com.linecorp.selfiecon.infra.line.NeloWarning;
import com.linecorp.selfiecon.storage.db.common.DBLazyLoadable;
import com.linecorp.selfiecon.storage.db.dao.BaseDao;
import com.nhncorp.nelo2.android.NeloLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class HYStickerDao420 extends BaseDao {
    /**
     * Insert, update and delete touch both tables; rows of SINGLE_TABLE_NAME refer to rows of
     * BASIC_TABLE_NAME through basicDbid.
     */
    private static final String BASIC_TABLE_NAME = "hy_sticker_basic_table";
    private static final String SINGLE_TABLE_NAME = "hy_sticker_detail_static_table";
    
    public HYStickerDao420(DBLazyLoadable dbLazyLoadable)
    {
        super(dbLazyLoadable);
    }

	/*
     * insert
     */
    public long insert(StickerItemData420 saveInfo)
    {
    	doLazyLoad();
    	long basicId = -1;
        SQLiteDatabase db = getDB();
        try
        {
            //트랜잭션시작
            db.beginTransaction();

            Gson gson = new Gson();
            
            ContentValues basicValues = getBasicContentValues(gson, saveInfo);
            // The basic row must be inserted first, because its new _id is stored in the detail
            // row as basicDbid. If this insert fails, -1 is passed on.
            basicId = db.insert(BASIC_TABLE_NAME, null, basicValues);
            LOG.debug("insert to basic ok: "+basicId);
            
            ContentValues detailSingleValeus = getDetailStaticContentValues(gson, saveInfo, basicId);
            long detailId = db.insert(SINGLE_TABLE_NAME, null, detailSingleValeus);
            LOG.debug("insert to detail : "+detailId);
            
            // The transaction commits, and saveInfo.id is set, only when the detail insert
            // returned a positive id. Otherwise endTransaction rolls back the basic row as well,
            // and saveInfo.id is left unchanged.
            if (detailId>0)
            {
	            db.setTransactionSuccessful();
	            saveInfo.id = basicId;
            }
        }
        catch (Exception e)
        {
        	// Exceptions are logged, not rethrown; without setTransactionSuccessful,
        	// endTransaction rolls the work back.
        	NeloLog.error(e, NeloWarning.E3001.code, String.format(NeloWarning.E3001.formatMsg, saveInfo.stickerId));
            LOG.error(e);
        }
        finally
        {
            db.endTransaction();
        }
        return basicId;
    }


    /**
     * Inserts each item as a basic row plus a detail row, all inside one transaction.
     */
    public void insert(List<StickerItemData420> saveInfoList)
    {
        doLazyLoad();
        SQLiteDatabase db = getDB();
        try
        {
            //트랜잭션 시작
            db.beginTransaction();
            
            Gson gson = new Gson();
            // Reverses the caller's list in place, so the last element is inserted first and gets
            // the lowest _id. With [A, B, C], the order is C, B, A.
            Collections.reverse(saveInfoList);
            
            boolean detailsuccess = true;
            
            for (StickerItemData420 saveInfo : saveInfoList)
            {
            	ContentValues basicValues = getBasicContentValues(gson, saveInfo);
            	long basicId = db.insert(BASIC_TABLE_NAME, null, basicValues);
            	LOG.debug("insert to basic ok: "+basicId);
            	
            	ContentValues detailSingleValeus = getDetailStaticContentValues(gson, saveInfo, basicId);
                long detailId = db.insert(SINGLE_TABLE_NAME, null, detailSingleValeus);
                LOG.debug("insert to detail ok: "+detailId);

                // The first failed detail insert stops the loop and leaves the transaction
                // uncommitted. The whole batch, including pairs inserted earlier, is then rolled
                // back.
                if (detailId == -1)
                {
                	detailsuccess = false;
                	break;
                }
            }
            if (detailsuccess)
            {
            	db.setTransactionSuccessful();
            }
        }
        catch (Exception e)
        {
        	NeloLog.error(e, NeloWarning.E3002.code, String.format(NeloWarning.E3002.formatMsg));
            LOG.error(e);
        }
        finally
        {
            db.endTransaction();
        }
    }
    
    /*
     * update
     */
    public int update(long stickerItemDbId, StickerItemData420 saveInfo)
    {
    	// Updates the basic row, then the detail row keyed by basicDbid, in one transaction, and
    	// commits only if both matched a row. The return value is the detail update count when the
    	// basic update matched, and otherwise the basic count of 0, so 0 means nothing was
    	// committed. Exceptions propagate after the rollback.
    	doLazyLoad();
    	int updateResult;
        SQLiteDatabase db = getDB();
        try
        {
        	db.beginTransaction();

        	Gson gson = new Gson();            
            ContentValues basicValues = getBasicContentValues(gson, saveInfo);
            // _id is set to the same value as the WHERE key, so the row keeps its id.
            basicValues.put(BaseColumns._ID, stickerItemDbId);
            
            updateResult = db.update(BASIC_TABLE_NAME, basicValues, BaseColumns._ID + "= ?", new String[] { String.valueOf(stickerItemDbId) });
            
            if (updateResult > 0)
            {
            	ContentValues detailSingleValues = getDetailStaticContentValues(gson, saveInfo, stickerItemDbId);
            	updateResult = db.update(SINGLE_TABLE_NAME, detailSingleValues, "basicDbid= ?", new String[] { String.valueOf(stickerItemDbId) });
            	
            	if (updateResult >0)
            	{
            		db.setTransactionSuccessful();
            	}
            }
        }
        finally
        {
        	db.endTransaction();
        }
        return updateResult;
    }
    
    /**
     * Falls back to insert when update returns 0, for example when the basic row exists but its
     * detail row does not. insert assigns a fresh _id instead of stickerItemDbId and, when it
     * commits, stores that id in saveInfo.id. Returns true whenever the insert path is taken,
     * whether or not it committed.
     */
    public boolean insertOrUpdate(long stickerItemDbId, StickerItemData420 saveInfo)
    {
        boolean isInserted = false;
        
        doLazyLoad();

        int result = update(stickerItemDbId, saveInfo);

        if (result <= 0)
        {
        	insert(saveInfo);
            isInserted = true;
        }
        return isInserted;
    }
    
    /*
     * delete
     */
    public void delete(List<Long> deleteKeyList)
    {
        // For each key, deletes the detail row and then the basic row in one transaction. The
        // first key that matches nothing in either table stops the loop.
        doLazyLoad();
        SQLiteDatabase db = getDB();
        try
        {
        	int detailDeletedResult = 0;
        	int basicDeletedResult = 0;
        	
        	db.beginTransaction();
            for (long key : deleteKeyList)
            {
            	//detail table delete
            	detailDeletedResult = db.delete(SINGLE_TABLE_NAME, "basicDbid= ?", new String[] { String.valueOf(key) });
            	if (detailDeletedResult==0)
            	{
            		LOG.debug("delete basic fail:"+key);
            		break;
            	}
            	//basic table delete
            	basicDeletedResult = db.delete(BASIC_TABLE_NAME, BaseColumns._ID + "= ?", new String[] { String.valueOf(key) });
            	if (basicDeletedResult==0)
            	{
            		LOG.debug("delete detail fail:"+key);
            		break;
            	}
            }
            // Only the counts left from the last step decide the commit. With keys [5, 9], where 9
            // has no detail row, the loop breaks with detailDeletedResult 0, so the deletion for 5
            // is rolled back too. An empty key list leaves both counts at 0, so nothing is
            // committed.
            if (detailDeletedResult >0 && basicDeletedResult >0)
            {
            	db.setTransactionSuccessful();
            }
            else
            {
            	LOG.info("delete deleteKeyList rollback!!");
            }
        }
        finally
        {
        	db.endTransaction();
        }
    }
    
    /*
     * delete
     */
    public void deleteAll()
    {
        // Clears the detail table, then the basic table, as two separate statements outside any
        // transaction.
        doLazyLoad();
        getDB().delete(SINGLE_TABLE_NAME, null, null);
        getDB().delete(BASIC_TABLE_NAME, null, null);
    }

    /*
     * query
     */
    public long getItemCount()
    {
        doLazyLoad();
        long count;
        // Counts stickers by their basic rows.
        String countQuery = String.format("select count(*) from %s", BASIC_TABLE_NAME);
        SQLiteStatement statement = getDB().compileStatement(countQuery);
        count = statement.simpleQueryForLong();
        LOG.debug("hyStickerDao.getItemCount:" + count);
        return count;
    }

    public long getFavoriteItemCount()
    {
        doLazyLoad();
    	long count;
        // Counts basic rows whose isFavorite column equals 1.
        String countQuery = String.format("select count(*) from %s where %s = '1'", BASIC_TABLE_NAME, "isFavorite");
        SQLiteStatement statement = getDB().compileStatement(countQuery);
        count = statement.simpleQueryForLong();
        LOG.debug("hyStickerDao.getFavoriteItemCount:" + count);
        return count;
    }
    
    public List<StickerItemData420> getItemList()
    {
        return getItemList(Integer.MAX_VALUE);
    }
    /**
     * Walks basic rows newest-first by date, queries and merges each one's detail row, and stops
     * after maxCount items. At least one item is added whenever the table has a row. Returns an
     * empty list for an empty table, and null when any step throws.
     */
    public List<StickerItemData420> getItemList(int maxCount)
    {
        doLazyLoad();
        List<StickerItemData420> list = new ArrayList<StickerItemData420>();
        Cursor basicCursor = null;
        String orderBy = "date desc";

        try
        {
        	basicCursor = getDB().query(BASIC_TABLE_NAME, null, null, null, null, null, orderBy);

            if (!basicCursor.moveToFirst())
            {
                return list;
            }

            int count = 0;
            do
            {
            	StickerItemData420 stickerItemData = populateItemBasicData(basicCursor, null); //basic은 항상해준다. 
            	
            	// The basic row's _id is the basicDbid that its detail row carries.
            	final long staticDbId = basicCursor.getLong(basicCursor.getColumnIndex(BaseColumns._ID));
            	//detail 정보 가져오기  
            	Cursor detailCursor = null;

            	try
            	{
            		detailCursor = getDB().query(SINGLE_TABLE_NAME, null, "basicDbid= ?", new String[] { String.valueOf(staticDbId) }, null, null, null);
            			
            		if (!detailCursor.moveToFirst())
            		{
            			// A single basic row without a detail row makes the whole result null,
            			// dropping items already gathered; the finally blocks still close both
            			// cursors.
            			list = null;
            			return list;
            		}
            		stickerItemData = populateItemDetailData(detailCursor, stickerItemData);
            	}
            	finally
            	{
            		closeCursorSafely(detailCursor);
            	}
            	
            	stickerItemData.index = count;
                list.add(stickerItemData);
                
                count++;
            }
            while (basicCursor.moveToNext() && count < maxCount);
            return list;
        }
        catch (Exception e)
        {
            LOG.warn(e);
        }
        finally
        {
            closeCursorSafely(basicCursor);
        }
        return null;
    }
    
    /**
     * Returns the basic row with this _id merged with its detail row. Returns null when either row
     * is missing or a read throws, and closes both cursors in the outer finally.
     */
    public StickerItemData420 getStickerDetailSingle(long stickerDbId)
    {
    	doLazyLoad();
    	Cursor basicCursor = null;
    	Cursor detailCursor = null;
    	
    	StickerItemData420 stickerItemData;
    	
    	try
    	{
    		basicCursor = getDB().query(BASIC_TABLE_NAME, null, BaseColumns._ID + "= ?", new String[] { String.valueOf(stickerDbId) }, null, null, null);
    		
    		if (!basicCursor.moveToFirst())
    		{
    			return null;
    		}
    		stickerItemData = populateItemBasicData(basicCursor, null);

    		detailCursor = getDB().query(SINGLE_TABLE_NAME, null, "basicDbid= ?", new String[] { String.valueOf(stickerDbId) }, null, null, null);
    		
    		if (!detailCursor.moveToFirst())
    		{
    			return null;
    		}
    		
    		return populateItemDetailData(detailCursor, stickerItemData);
    	}
    	catch (Exception e)
        {
            LOG.warn(e);
        }
        finally
        {
            closeCursorSafely(basicCursor);
            closeCursorSafely(detailCursor);
        }
    	return null;
    }
    
    //basic data
    private static StickerItemData420 populateItemBasicData(Cursor cursor, StickerItemData420 inputData)
    {
    	// Fills inputData when one is given, and otherwise a new object, from the basic-table
    	// columns. Here the thumbURI column maps to thumbSquaredPngURI, while HYStickerDao maps a
    	// column of the same name to thumbRoundedPngURI. obs ids are read back through
    	// SelfieCipher.decrypt.
    	final long itemDbId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
        
        StickerItemData420 stickerItemData = null;
        if(inputData == null){
        	stickerItemData =  new StickerItemData420();
        }else{
        	stickerItemData = inputData;
        }
        
        stickerItemData.id = itemDbId;
        stickerItemData.stickerId = cursor.getString(cursor.getColumnIndex("stickerId"));
        stickerItemData.date = new Date(cursor.getLong(cursor.getColumnIndex("date"))); 
        stickerItemData.thumbSquaredPngURI = cursor.getString(cursor.getColumnIndex("thumbURI"));
        stickerItemData.endJpgURI = cursor.getString(cursor.getColumnIndex("endJpgURI"));

        stickerItemData.obsIdForLine = SelfieCipher.decrypt(cursor.getString(cursor.getColumnIndex("obsIdForLine")));
        stickerItemData.obsIdForTimeline = SelfieCipher.decrypt(cursor.getString(cursor.getColumnIndex("obsIdForTimeine")));

        stickerItemData.favoriteDate = new Date(cursor.getLong(cursor.getColumnIndex("favoriteDate")));
        stickerItemData.isFavorite = cursor.getInt(cursor.getColumnIndex("isFavorite")) == 1 ? true : false;
        
        return stickerItemData;
    }
    
    //detail data
    private static StickerItemData420 populateItemDetailData(Cursor cursor, StickerItemData420 inputData)
    {
        // Builds a new object from the detail row's json and attaches the face list parsed from
        // faceDataListJson. It then copies the basic fields from inputData over the result, so the
        // basic table's values win over the JSON. inputData itself is neither returned nor
        // changed. Returns null when json is null or Gson throws.
        final long itemDbId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
        
        StickerItemData420 stickerItemData = null;
        String jsonString = cursor.getString(cursor.getColumnIndex("json"));
        String faceDataListJsonString = cursor.getString(cursor.getColumnIndex("faceDataListJson"));
        
        if (jsonString != null)
        {
            try
            {
                Gson gson = new Gson();
                stickerItemData = gson.fromJson(jsonString, StickerItemData420.class); 
                
                //faceDatalist
                List<StickerItemFaceData> faceDataList = gson.fromJson(faceDataListJsonString, new TypeToken<List<StickerItemFaceData>>() {}.getType());
                stickerItemData.faceDataList = faceDataList;
                
                if (inputData != null)
                {
                	stickerItemData.id = inputData.id;
                	stickerItemData.stickerId = inputData.stickerId;
                    stickerItemData.date = inputData.date;
                    stickerItemData.thumbSquaredPngURI = inputData.thumbSquaredPngURI;
                    stickerItemData.endJpgURI = inputData.endJpgURI;
                    stickerItemData.obsIdForLine = inputData.obsIdForLine;
                    stickerItemData.obsIdForTimeline = inputData.obsIdForTimeline;
                    stickerItemData.favoriteDate = inputData.favoriteDate;
                    stickerItemData.isFavorite = inputData.isFavorite;
                }
            }
            catch (Exception e)
            {
                LOG.warn(e);
            }
        }
        return stickerItemData;
    }
    
    /**
     * date and favoriteDate must be non-null, because getTime is called on them directly. _id is
     * omitted, so insert lets the database assign it and update adds it explicitly.
     */
    private static ContentValues getBasicContentValues(Gson gson, StickerItemData420 stickerItemData)
    {
        ContentValues values = new ContentValues();
        values.put("stickerId", stickerItemData.stickerId);
        values.put("date", stickerItemData.date.getTime());
        
        values.put("thumbURI", stickerItemData.thumbSquaredPngURI);
        values.put("endJpgURI", stickerItemData.endJpgURI);
        
        values.put("obsIdForLine", SelfieCipher.encrypt(stickerItemData.obsIdForLine));
        values.put("obsIdForTimeine", SelfieCipher.encrypt(stickerItemData.obsIdForTimeline));
        
        values.put("favoriteDate", stickerItemData.favoriteDate.getTime());
        values.put("isFavorite", stickerItemData.isFavorite ? 1 : 0);
        
        return values;
    }
    
    private static ContentValues getDetailStaticContentValues(Gson gson, StickerItemData420 stickerItemData, long basicDbid)
    {
    	ContentValues values = new ContentValues();
    	// basicDbid is the basic row's _id, the key every detail lookup, update and delete matches
    	// on.
    	values.put("basicDbid", basicDbid);
    	
    	values.put("stickerId", stickerItemData.stickerId);
    	// The face list is stored here and again inside the full-object JSON; on read, the copy
    	// from faceDataListJson replaces the one parsed from json.
    	values.put("faceDataListJson", gson.toJson(stickerItemData.faceDataList));
    	LOG.debug("insert faceUriString:"+gson.toJson(stickerItemData.faceDataList));
    	
    	values.put("json", gson.toJson(stickerItemData));
    	LOG.debug("insert jsonString:"+gson.toJson(stickerItemData));
        return values;
    }

    /**
     * Returns the merged basic and detail data, or null when either row is missing or a read
     * throws. The inner finally closes the detail cursor and the outer finally closes the basic
     * cursor on every path, including the early returns.
     */
    public StickerItemData420 getByStickerDbId(Long stickerDbId)
    {
        doLazyLoad();
        StickerItemData420 stickerItemData = null;
        Cursor basicCursor = null;
        String selection = "_id= ?";
        String[] selectionArgs = { String.valueOf(stickerDbId) };
        String orderBy = null;

        try
        {
            basicCursor = getDB().query(BASIC_TABLE_NAME, null, selection, selectionArgs, null, null, orderBy);

            if (!basicCursor.moveToFirst())
            {
                return null;
            }
            stickerItemData = populateItemBasicData(basicCursor, null);
            
            Cursor detailCursor = null;
            
           
            try
            {
                	detailCursor = getDB().query(SINGLE_TABLE_NAME, null, "basicDbid= ?", new String[] { String.valueOf(stickerDbId) }, null, null, null);
            			
            		if (!detailCursor.moveToFirst())
            		{
            			return null;
            		}
            		return populateItemDetailData(detailCursor, stickerItemData);
            }
            finally
            {
            	closeCursorSafely(detailCursor);
            }
        }
        catch (Exception e)
        {
            LOG.warn(e);
        }
        finally
        {
        	if (basicCursor != null)
        	{
        		basicCursor.close();
        	}
        }
		return null;
    }
    
    public void deleteAllObsId()
    {
        LOG.debug("HYStickerDao.deleteAllObsId");
        
        doLazyLoad();
        // Blanks the obs id columns on every basic row. The JSON copies in the detail table keep
        // their old values, but populateItemDetailData overwrites them with these basic columns on
        // every read.
        String queryString = String.format("UPDATE %s SET %s='', %s='';", BASIC_TABLE_NAME, "obsIdForLine", "obsIdForTimeine");
        SQLiteStatement statement = getDB().compileStatement(queryString);
        statement.executeUpdateDelete();
    }
}
