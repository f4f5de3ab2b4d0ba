/*
 * Debug screen whose button handlers call the sticker and sticker-set DAOs directly. Each handler
 * opens its own DBContainer, runs one DAO operation and closes the container, so no database state
 * is held between clicks. The insert handler builds a SaveInfo from the first bundled sticker JSON
 * with placeholder URIs. The get and update handlers act on the first row returned by getList. The
 * new-mark handlers write and read the show-new-mark flag for the fixed set id in stickerSetId.
 */
package com.linecorp.lineselfie.android.activity.test;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.db.common.DBContainer;
import com.linecorp.lineselfie.android.db.dao.StickerDao;
import com.linecorp.lineselfie.android.db.dao.StickerSetDao;
import com.linecorp.lineselfie.android.edit.model.StickerInfo;
import com.linecorp.lineselfie.android.helper.CustomToastHelper;
import com.linecorp.lineselfie.android.model.JsonInfo;
import com.linecorp.lineselfie.android.model.StickerSet;
import com.linecorp.lineselfie.android.model.StickerSetLoader;
import com.linecorp.lineselfie.android.model.save.SaveInfo;

import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;

public class TestDaoActivity extends Activity {
	static final LogObject LOG = new LogObject("line-selfie");
	
    /**
     * Set id used by all three new-mark handlers, so changing it retargets them together.
     */
    String stickerSetId = "fresh_man";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_dao_layout);
    }
    
    public void onClickStickerDaoClear(View v) {
		DBContainer dbContainer = new DBContainer();
		StickerDao dao = dbContainer.stickerDao;
		dao.deleteAll();
		dbContainer.close();
    }
    public void onClickStickerDaoInsert(View v) {
		DBContainer dbContainer = new DBContainer();
		StickerDao dao = dbContainer.stickerDao;

		JsonInfo jsonInfo = getDummyJsonInfo();
		// Passes the literal string "stickerSetId", not the stickerSetId field. The URI and obsId
		// strings set below are placeholders, giving each value a recognisable text.
		SaveInfo saveInfo = SaveInfo.obtain("stickerSetId", jsonInfo);
		saveInfo.faceJpgURI = "faceJpgURI";
		saveInfo.thumbRoundedPngURI = "thumbPngURI";
		saveInfo.thumbSquaredPngURI = "thumbSquaredURI";
		saveInfo.endJpgURI = "endJpgUri";
		saveInfo.obsId = "obsId";

		// Passes id 0L here, whereas the update handler passes the id of an existing row.
		dao.insertOrUpdate(0L, saveInfo);

		dbContainer.close();
		
		String msg = String.format("insert stickerSetId=%s, stickerId=%s, obsId=%s",
				saveInfo.stickerSetId, saveInfo.stickerId, saveInfo.obsId);
		
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		LOG.debug("insert:" + saveInfo.toString());
    }
    
	/**
	 * Returns the first JsonInfo of the first bundled sticker set that has any stickers, skipping
	 * empty sets, and returns null when no bundled set holds a sticker.
	 */
	private JsonInfo getDummyJsonInfo() {
		StickerSetLoader container = StickerSetLoader.getInstance();
		for(StickerSet stickerSet : container.getBundleStickerSetList()) {
			for(JsonInfo jsonInfo: stickerSet.stickerList) {
				return jsonInfo;
			}
		}
		return null;
	}
    
	public void onClickStickerDaoGet(View v){
		DBContainer dbContainer = new DBContainer();
		StickerDao dao = dbContainer.stickerDao;
		List<StickerInfo> list = dao.getList();
    	// Expects at least one stored sticker; with an empty table get(0) throws
    	// IndexOutOfBoundsException.
    	StickerInfo stickerInfo = list.get(0);
    	SaveInfo saveInfo = stickerInfo.getSaveInfo();
    	
		String msg = String.format("get stickerSetId=%s, stickerId=%s, obsId=%s",
				saveInfo.stickerSetId, saveInfo.stickerId, saveInfo.obsId);
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		
    	dbContainer.close();
		LOG.debug("get:" + saveInfo.toString());
	}
	
	public void onClickStickerDaoUpdate(View v){
		DBContainer dbContainer = new DBContainer();
		StickerDao dao = dbContainer.stickerDao;
		List<StickerInfo> list = dao.getList();
    	StickerInfo stickerInfo = list.get(0);
    	SaveInfo saveInfo = stickerInfo.getSaveInfo();
    	// Writes the row back under its own id with obsId nulled, so the get handler can show the
    	// change afterwards.
    	saveInfo.obsId = null;
		dao.insertOrUpdate(stickerInfo.getId(), saveInfo);
		
		String msg = String.format("update stickerSetId=%s, stickerId=%s, obsId=%s",
				saveInfo.stickerSetId, saveInfo.stickerId, saveInfo.obsId);
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

		dbContainer.close();
		LOG.debug("update:" + saveInfo.toString());
	}
    
	public void onClickStickerDaoDelete(View v) {
		DBContainer dbContainer = new DBContainer();
		StickerDao dao = dbContainer.stickerDao;
		dao.deleteAll();
		dbContainer.close();
	}
	
	public void onClickStickerSetNewMarkSet1(View v)
	{
		DBContainer dbContainer = new DBContainer();
		StickerSetDao dao = dbContainer.stickerSetDao;
		dao.insertOrUpdate(stickerSetId, true);
		dbContainer.close();
	}
	
	public void onClickStickerSetNewMarkSet2(View v)
	{
		DBContainer dbContainer = new DBContainer();
		StickerSetDao dao = dbContainer.stickerSetDao;
		dao.insertOrUpdate(stickerSetId, false);
		dbContainer.close();
	}
	
	public void onClickStickerSetNewMarkGet(View v)
	{
		DBContainer dbContainer = new DBContainer();
		StickerSetDao dao = dbContainer.stickerSetDao;
		// Reads the flag written by the two handlers above, where set1 passes true and set2 passes
		// false to insertOrUpdate.
		boolean needNewMark = dao.getShowNewMark(stickerSetId);
		dbContainer.close();
		
		CustomToastHelper.showNotifyToast("needNewMark:" + needNewMark);
	}
}
