/*
 * Creates and migrates the selfie.db schema through SQLiteOpenHelper. Both onCreate and onUpgrade
 * lead into createOrUpgradeTables, which runs every step whose threshold lies above the old
 * version. Each step hands its table objects to populateTables in array order. A fresh install
 * passes -1, so every step except the 1..4 migration runs. onUpgrade also sets the stored app
 * version code when coming from below 2.
 */
package com.linecorp.selfiecon.storage.db.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.linecorp.selfiecon.storage.db.table.HYFixedShapeMetaTable;
import com.linecorp.selfiecon.storage.db.table.HYKeyValueTable;
import com.linecorp.selfiecon.storage.db.table.HYLineInviteTable;
import com.linecorp.selfiecon.storage.db.table.HYStickerBasicTable;
import com.linecorp.selfiecon.storage.db.table.HYStickerDetailStaticTable;
import com.linecorp.selfiecon.storage.db.table.HYStickerMetaTable;
import com.linecorp.selfiecon.storage.db.table.old.HYStickerTable;
import com.linecorp.selfiecon.storage.db.table.old.StickerTable;
import com.linecorp.selfiecon.storage.preference.BasicPreference;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class DBOpenHelper extends SQLiteOpenHelper {

	private static final LogObject LOG = new LogObject("database");
	static final String DB_NAME = "selfie.db";
	/**
	 * Must equal the highest threshold in createOrUpgradeTables; raising it needs a new oldVersion
	 * < N step, or upgraded databases get no new tables.
	 */
	static final int DB_VERSION = 430;

	static final int OLD_DB_VERSION_FROM_CREATE = -1;
	static final int INITIAL_APP_VERSION_CODE = 2;

	public DBOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		if(AppConfig.isDebug())  LOG.info("DBOpenHelper.onCreate");
		createOrUpgradeTables(db, OLD_DB_VERSION_FROM_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion >= newVersion) {
			return;
		}
		if(AppConfig.isDebug()) LOG.info("DBOpenHelper.onUpgrade oldVersion = " + oldVersion + ", newVersion = " + newVersion);
		createOrUpgradeTables(db, oldVersion);
		upgradePreference(oldVersion);
	}
	

	/*
	 * StickerTable等、version毎にDB内に持っていたPreferenceをここに書いてください。 自分のなかにデータを保存している系のDB(HYStickerTable等)はダメです
	 */
	private void upgradePreference(int oldVersion) {
		// Runs only from onUpgrade, so a freshly created database never writes the version code
		// here.
		if (oldVersion < INITIAL_APP_VERSION_CODE) {
			BasicPreference pref = BasicPreference.instance();
			pref.setLatestAppVersionCode(INITIAL_APP_VERSION_CODE);
		}
	}

	private void createOrUpgradeTables(SQLiteDatabase db, int oldVersion) {

		// 0 -> 1
		if (oldVersion < 1) {
			PopulatableTable[] populatableTables = { new StickerTable() };
			populateTables(db, populatableTables);
		}

		// 1..4 -> 5
		if (oldVersion < 5 && oldVersion >= 1) {
			StickerTable.upgradeForFavoriteDate(db);
			StickerTable.upgradeForIsFavorite(db);
			StickerTable.upgradeForThumbSquaredUri(db);
		}

		// < 6
		if (oldVersion < 6) {
			PopulatableTable[] populatableTables = { 
					new HYStickerMetaTable(),
					new HYStickerTable(),
					new HYKeyValueTable(),
					new HYLineInviteTable() };
			populateTables(db, populatableTables);
		}
		
		// < 420
		if (oldVersion < 420)
		{
			PopulatableTable[] populatableTables = { 
					new HYStickerBasicTable(),
					new HYStickerDetailStaticTable() };
			populateTables(db, populatableTables);
		}
		
		// < 430
		if (oldVersion < 430)
		{
			PopulatableTable[] populatableTables = { 
					new HYFixedShapeMetaTable()};
			populateTables(db, populatableTables);
		}

	}

	private void populateTables(SQLiteDatabase db, PopulatableTable[] array) {
		for (PopulatableTable table : array) {
			if(AppConfig.isDebug()) LOG.debug("DBOpenHelper.populateTable " + table);
			// No transaction is opened here, because SQLiteOpenHelper already wraps onCreate and
			// onUpgrade in one, so an exception from populate rolls the whole migration back.
			table.populate(db);
		}
	}
}
