/*
 * Stand-in for the messenger SDK's page of group members (the SDK is bundled with the app and
 * served by no registry): the paging values of the answer and the members on the page.
 */
package jp.elvivan.android.sdk.model;

import java.util.List;

public final class GroupMembers {
    public final int count;
    public final int start;
    public final int display;
    public final int total;
    public final List<GroupMember> members;

    public GroupMembers(int count, int start, int display, int total, List<GroupMember> members) {
        this.count = count;
        this.start = start;
        this.display = display;
        this.total = total;
        this.members = members;
    }
}
