/*
 * Stand-in for the messenger SDK's profile model (the SDK is bundled with the app and served by no
 * registry): one account's mid, name, picture and status message.
 */
package jp.elvivan.android.sdk.model;

public final class Profile {
    public final String mid;
    public final String displayName;
    public final String pictureUrl;
    public final String statusMessage;

    public Profile(String mid, String displayName, String pictureUrl, String statusMessage) {
        this.mid = mid;
        this.displayName = displayName;
        this.pictureUrl = pictureUrl;
        this.statusMessage = statusMessage;
    }
}
