/*
 * Stand-in for the messenger SDK's group model (the SDK is bundled with the app and served by no
 * registry): one group's mid, name and picture.
 */
package jp.elvivan.android.sdk.model;

public final class Group {
    public final String mid;
    public final String name;
    public final String pictureUrl;

    public Group(String mid, String name, String pictureUrl) {
        this.mid = mid;
        this.name = name;
        this.pictureUrl = pictureUrl;
    }
}
