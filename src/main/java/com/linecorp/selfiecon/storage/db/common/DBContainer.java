/*
 * Holds the app's one SQLite connection and the five DAOs that share it. The static context must
 * be set before construction, because the constructor passes it to the open helper. DAOs call
 * doLazyLoad before getDB, so the database opens on first use. After close clears the handle, the
 * next doLazyLoad reopens it. delete empties each DAO's table in turn.
 */
package com.linecorp.selfiecon.storage.db.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.SystemClock;

import com.linecorp.selfiecon.storage.db.dao.HYFixedShapeMetaDao;
import com.linecorp.selfiecon.storage.db.dao.HYKeyValueDao;
import com.linecorp.selfiecon.storage.db.dao.HYLineInviteDao;
import com.linecorp.selfiecon.storage.db.dao.HYStickerDao430;
import com.linecorp.selfiecon.storage.db.dao.HYStickerMetaDao;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.commons.lang.LogObject;

public class DBContainer implements DBLazyLoadable {

	private static final LogObject LOG = new LogObject(DBLogTag.TAG);

	/**
	 * Opening is tried up to seven times: a failure with retryCnt 0 through 5 sleeps and recurses,
	 * and the failure at retryCnt 6 is rethrown, so at most six 300 ms sleeps (1.8 s) come before
	 * the error.
	 */
	private static final int MAX_RETRY = 5;
	private static final int SLEEP = 300;


	/**
	 * Null until open succeeds and again after close, which is what makes isOpened false and lets
	 * the next doLazyLoad reopen.
	 */
	SQLiteDatabase db = null;
	DBOpenHelper dbHelper;
	public HYStickerDao430 hyStickerDao;
	public HYLineInviteDao hyLineInviteDao;
	public HYKeyValueDao hyKeyValueDao;
	public HYStickerMetaDao hyStickerMetaDao;
	public HYFixedShapeMetaDao hyFixedShapeMetaDao;

	static Context context;

	public static void setContext(Context context) {
		DBContainer.context = context;
	}

	public DBContainer() {
		dbHelper = new DBOpenHelper(context);

		hyStickerDao = new HYStickerDao430(this);
		hyLineInviteDao = new HYLineInviteDao(this);
		hyKeyValueDao = new HYKeyValueDao(this);
		hyStickerMetaDao = new HYStickerMetaDao(this);
		hyFixedShapeMetaDao = new HYFixedShapeMetaDao(this);
	}

	public void delete() {
		hyStickerDao.deleteAll();
		hyLineInviteDao.deleteAll();
		hyKeyValueDao.delete();
		hyStickerMetaDao.deleteAll();
		hyFixedShapeMetaDao.deleteAll();
	}


	/**
	 * 최초 Database Open 및 Lazy Loading을 담당한다
	 */
	@Override
	synchronized public void doLazyLoad() {
		open();
	}

	@Override
	public SQLiteDatabase getDB() {
		// Throws when called before doLazyLoad has opened the database or after close.
		AssertException.assertNotNull(db);
		return db;
	}

	boolean isOpened() {
		return db != null && db.isOpen();
	}

	void open() {
		if (!isOpened()) {
			LOG.debug("DBContainer.open");
			getWritableDatabase(0);
		}
	}

	private void getWritableDatabase(int retryCnt) {
		if (dbHelper != null) {
			try {
				db = dbHelper.getWritableDatabase();
			} catch (SQLiteException ex) {
				if (retryCnt > MAX_RETRY) {
					throw ex;
				} else {
					SystemClock.sleep(SLEEP);
					getWritableDatabase(retryCnt + 1);
				}
			}

		}
	}

	public void close() {
		if (db != null && db.isOpen()) {
			LOG.debug("DBContainer.close");
			try {
				db.close();
				if (dbHelper != null) {
					dbHelper.close();
				}
			} catch (Exception e) {
				LOG.warn(e);
			}
			db = null;
		}

	}

}
