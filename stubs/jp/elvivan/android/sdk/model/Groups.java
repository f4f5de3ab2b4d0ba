/*
 * Stand-in for the messenger SDK's page of groups (the SDK is bundled with the app and served by no
 * registry): the paging values of the answer and the groups on the page.
 */
package jp.elvivan.android.sdk.model;

import java.util.List;

public final class Groups {
    public final int count;
    public final int start;
    public final int display;
    public final int total;
    public final List<Group> groups;

    public Groups(int count, int start, int display, int total, List<Group> groups) {
        this.count = count;
        this.start = start;
        this.display = display;
        this.total = total;
        this.groups = groups;
    }
}
