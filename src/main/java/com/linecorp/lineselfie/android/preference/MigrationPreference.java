package com.linecorp.lineselfie.android.preference;

public interface MigrationPreference {


    /**
     * 번들 마이그레이션 필요 여부를 설정한다.
     * 
    */
	void setNeedBundleMigration( boolean evaluation );

	/**
	 * Reports true when nothing has been stored yet, as MigrationPreferenceImpl does.
	 */
	boolean needBundleMigration();

}
