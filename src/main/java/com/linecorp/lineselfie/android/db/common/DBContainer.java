/*
 * Owns one SQLite connection and the five DAOs that share it. Each DAO gets this container as its
 * lazy loader, so a DAO call first runs doLazyLoad, which opens the database through DBOpenHelper
 * only if it is not already open, and then fetches it with getDB. setContext must run before any
 * instance is created, because the helper field is built from the static context during
 * construction. close releases the connection and the helper and clears db, so the next DAO call
 * reopens it.
 */
package com.linecorp.lineselfie.android.db.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.SystemClock;

import com.linecorp.lineselfie.android.db.dao.KeyValueDao;
import com.linecorp.lineselfie.android.db.dao.KeyValueDaoImpl;
import com.linecorp.lineselfie.android.db.dao.LineInviteDao;
import com.linecorp.lineselfie.android.db.dao.StickerDao;
import com.linecorp.lineselfie.android.db.dao.StickerSetDao;
import com.linecorp.lineselfie.android.db.dao.StickerTempDao;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.commons.lang.LogObject;

public class DBContainer implements DBLazyLoadable {

    private static final LogObject LOG = new LogObject("database");

    /**
     * A failed open is retried after an SQLiteException. retryCnt starts at 0 and the exception is
     * rethrown only once the count exceeds 5, so up to seven attempts are made before it
     * propagates.
     */
    private static final int MAX_RETRY = 5;
    /**
     * Milliseconds passed to SystemClock.sleep between open attempts.
     */
    private static final int SLEEP = 300;

    static Context context;

    SQLiteDatabase db;

    /**
     * Built from the static context at construction time, so DBContainer.setContext must already
     * have run.
     */
    DBOpenHelper dbHelper = new DBOpenHelper(context);

    public StickerDao stickerDao;

    public StickerTempDao stickerTempDao;

    public LineInviteDao lineInviteDao;

    public KeyValueDao keyValueDao;

    public StickerSetDao stickerSetDao;

    public static void setContext(Context context) {
        DBContainer.context = context;
    }

    public DBContainer() {
        this.stickerDao = new StickerDao(this);
        this.stickerTempDao = new StickerTempDao(this);
        this.lineInviteDao = new LineInviteDao(this);
        this.keyValueDao = new KeyValueDaoImpl(this);
        this.stickerSetDao = new StickerSetDao(this);
    }

    /**
     * Empties each DAO's data one after another with no enclosing transaction, so a failure
     * partway leaves the earlier tables already cleared.
     */
    public void delete() {
        this.stickerDao.deleteAll();
        this.stickerTempDao.deleteAll();
        this.lineInviteDao.deleteAll();
        this.keyValueDao.delete();
        this.stickerSetDao.deleteAll();
    }

    /**
     * Synchronized so concurrent DAO calls cannot open the database twice. getDB is not
     * synchronized and asserts that db is non-null, so callers must run this first.
     */
    @Override
    public synchronized void doLazyLoad() {
        open();
    }

    @Override
    public SQLiteDatabase getDB() {
        AssertException.assertNotNull(db);
        return db;
    }

    boolean isOpened() {
        return (db != null && db.isOpen());
    }

    void open() {
        if (!isOpened()) {
            LOG.debug("DBContainer.open");
            this.getWritableDatabase(0);
        }
    }

    /**
     * Retries by recursion: each SQLiteException sleeps SLEEP ms and calls itself with a larger
     * count. A null helper leaves db unchanged.
     */
    private void getWritableDatabase(int retryCnt) {
        if (dbHelper != null) {
            try {
                db = this.dbHelper.getWritableDatabase();
            } catch (SQLiteException e) {
                if (retryCnt > MAX_RETRY) {
                    throw e;
                }
                SystemClock.sleep(SLEEP);
                getWritableDatabase(++retryCnt);
            }
        }
    }

    public void close() {
        if (db != null && db.isOpen()) {

            LOG.debug("DBContainer.close");

            try {
                // The database is closed before the helper, and any exception is only logged. db
                // is nulled on every path, so isOpened reports false and open will reopen it.
                db.close();

                if (dbHelper != null) {
                    this.dbHelper.close();
                }
            } catch (Exception e) {
                LOG.warn(e);
            }
            db = null;
        }
    }
}
