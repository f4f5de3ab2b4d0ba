/*
 * Stand-in for the maker's notice library (not served by any registry): the latest app version
 * announced by the notice data, and where the market offers it.
 */
package jp.quatenex.common.android.notice.appinfo.dto;

public class AppInfoData {
    public String version;
    public String versionCode;
    public String marketAppLink;
}
