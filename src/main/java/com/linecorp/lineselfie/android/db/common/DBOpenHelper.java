/*
 * Creates and migrates the SQLite schema at version 5. A fresh install runs onCreate, which feeds
 * the sentinel version -1 into the same stepwise migration that onUpgrade uses, so every table is
 * created by the populate steps. An upgrade runs only the steps above the stored version and adds
 * missing columns to tables that already exist. Upgrades from a version below 2 also record an
 * initial app version code in preferences.
 */
package com.linecorp.lineselfie.android.db.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.linecorp.lineselfie.android.db.table.KeyValueTable;
import com.linecorp.lineselfie.android.db.table.LineInviteTable;
import com.linecorp.lineselfie.android.db.table.StickerSetTable;
import com.linecorp.lineselfie.android.db.table.StickerTable;
import com.linecorp.lineselfie.android.db.table.StickerTempTable;
import com.linecorp.lineselfie.android.preference.BasicPreference;
import com.linecorp.lineselfie.android.preference.BasicPreferenceImpl;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class DBOpenHelper extends SQLiteOpenHelper {

    private static final LogObject LOG = new LogObject("database");

    // for create DB file
    static final String DB_NAME = "selfie.db";
    static final int DB_VERSION = 5;

    // for initialize app version code
    static final int INITIAL_APP_VERSION_CODE = 2;

    /**
     * Below every step threshold, so passing it to createOrUpgradeTables runs every creation step
     * and skips every column alteration, since those require oldVersion of at least 1 or 4.
     */
    static final int OLD_DB_VERSION_FROM_CREATE = -1;

    /**
     * Create the database helper with the default database schema.
     *
     * @param context Operating context.
     */
    public DBOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (AppConfig.isDebug()) {
            LOG.info("DBOpenHelper.onCreate");
        }
        createOrUpgradeTables(db, OLD_DB_VERSION_FROM_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade, or an equal version, falls through with no change to tables or preferences.
        if (oldVersion < newVersion) {
            if (AppConfig.isDebug()) {
                LOG.info("DBOpenHelper.onUpgrade oldVersion = " + oldVersion + ", newVersion = "
                        + newVersion);
            }
            createOrUpgradeTables(db, oldVersion);
            upgradePreference(oldVersion);
        }
    }

    private void upgradePreference(int oldVersion) {
        // Example: upgrading from version 1 stores app version code 2, while upgrading from 2 or
        // later leaves the preference untouched. onCreate never reaches this method.
        if (oldVersion < INITIAL_APP_VERSION_CODE) {
            BasicPreference pref = BasicPreferenceImpl.instance();
            pref.setLatestAppVersionCode(INITIAL_APP_VERSION_CODE);
        }
    }

    private void createOrUpgradeTables(SQLiteDatabase db, int oldVersion) {

        // Each block runs when the stored version predates it, and the blocks run in order.
        // Example: an upgrade from 2 runs the blocks for 3, 4 and 5.
        if (oldVersion < 1) {
            // create sticker related tables
            PopulatableTable[] populatableTables = { new StickerTable(), new LineInviteTable(),

            };
            populateTables(db, populatableTables);
        }

        if (oldVersion < 2) {
            // Only an existing invite table from version 1 is altered. On a fresh install the
            // previous block has just populated it.
            if (oldVersion >= 1) {
                // alter table for addition of new column
                LineInviteTable.upgradeForDate(db);
            }
            populateTables(db, new PopulatableTable[] { new KeyValueTable() });
        }

        if (oldVersion < 3) {
            populateTables(db, new PopulatableTable[] { new StickerSetTable() });
        }

        if (oldVersion < 4) {
            populateTables(db, new PopulatableTable[] { new StickerTempTable() });
        }

        if (oldVersion < 5) {

            // The sticker table exists from version 1, so its three columns are added for any
            // upgrade from versions 1 through 4.
            if (oldVersion >= 1) {
                // alter table for addition of new column
                StickerTable.upgradeForFavoriteDate(db);
                StickerTable.upgradeForIsFavorite(db);

                StickerTable.upgradeForThumbSquaredUri(db);
            }

            // The temp table exists only from version 4, so only an upgrade from exactly 4 alters
            // it. Older databases got the table from the version-4 block above.
            if (oldVersion >= 4) {
                // alter table for addition of new column
                StickerTempTable.upgradeForFavoriteDate(db);
                StickerTempTable.upgradeForIsFavorite(db);

                StickerTempTable.upgradeForThumbSquaredUri(db);
            }
        }
    }

    /**
     * Calls populate on each table in array order, logging each one only in debug builds.
     */
    private void populateTables(SQLiteDatabase db, PopulatableTable[] populatableTables) {
        for (PopulatableTable populatableTable : populatableTables) {
            if (AppConfig.isDebug()) {
                LOG.debug("DBOpenHelper.populateTable " + populatableTable);
            }
            populatableTable.populate(db);
        }
    }
}
