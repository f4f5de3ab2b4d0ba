/*
 * Stand-in for the maker's notice library (not served by any registry): one notice of the notice
 * data (a popup or a banner), with an optional app link.
 */
package jp.quatenex.common.android.notice.notification.model;

public class NotificationData {
    public String id;
    public String type;
    public String title;
    public String body;
    public String link;
}
