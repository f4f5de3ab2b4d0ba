/*
 * Stand-in for the messenger SDK's page of friends (the SDK is bundled with the app and served by
 * no registry): the paging values of the answer and the friends' profiles on the page.
 */
package jp.elvivan.android.sdk.model;

import java.util.List;

public final class Users {
    public final int count;
    public final int start;
    public final int display;
    public final int total;
    public final List<Profile> users;

    public Users(int count, int start, int display, int total, List<Profile> users) {
        this.count = count;
        this.start = start;
        this.display = display;
        this.total = total;
        this.users = users;
    }
}
