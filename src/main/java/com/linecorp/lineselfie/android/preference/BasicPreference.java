/*
 * Declares the app's general settings as setter and getter pairs: a first-launch flag, the
 * background music switch, the latest version string and code, an initial sticker position that
 * can be reset, an edit-screen counter that can only be incremented, push notifications, the view
 * pager type and a migration flag.
 */
package com.linecorp.lineselfie.android.preference;

public interface BasicPreference {

	void setSelfieInstancedFirst( boolean selfieInstancedFirst );

	boolean isSelfieInstancedFirst();

	void setBgmEnabled( boolean enabled );

	boolean isBgmEnabled();

	void setLatestVersion( String version );

	String getLatestVersion();

	void setLatestAppVersionCode( int versionCode );

	int getLatestAppVersionCode();

	void setInitialStickerPosition( int position );

	int getInitialStickerPosition();

	void resetInitialStickerPosition();

	int getEditScreenCount();

	void incrementEditScreenCount();

	void setPushNotification( boolean enabled );

	boolean getPushNotification();

	void setViewPagerType( boolean singleView );

	boolean getViewPagerType();

	void setNeedMigration( boolean needMigration );

	boolean needMigration();
}
