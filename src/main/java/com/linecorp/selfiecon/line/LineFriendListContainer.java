/*
 * Holds the data behind a grouped share list: a profile entry, recently sent chats, favorites,
 * groups, friends, and two filtered search lists, each stored in listMap under an integer index.
 * The current ModelState decides which of those lists appear as groups and in what order, so
 * callers ask by group position and the state turns that into a list index for headers, counts and
 * rows. A per-mid SendState map sits alongside and defaults to NORMAL. setLineInfo has to fill the
 * friend and group lists first, because search, recent and state updates all match entries by mid
 * against them.
 */
package com.linecorp.selfiecon.line;

import android.content.res.Resources;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.detail.line.LineFriendListAdapter;
import com.linecorp.selfiecon.line.model.LineInfo;
import com.linecorp.selfiecon.line.model.LineProfile;
import com.linecorp.selfiecon.line.model.LineUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.quatenex.common.android.notice.commons.LogObject;

public class LineFriendListContainer {

    private LogObject LOG = new LogObject("ycon");

    /**
     * These seven indices are both positions in headerList and keys in listMap, so they must stay
     * distinct and cover 0..6; init inserts headers in this ascending order.
     */
    public static final int PROFILE_INDEX = 0;
    public static final int RECENT_INDEX = 1;
    public static final int FAVORITE_INDEX = 2;
    public static final int GROUP_INDEX = 3;
    public static final int USER_INDEX = 4;
    public static final int SEARCH_GROUP_INDEX = 5;
    public static final int SEARCH_USER_INDEX = 6;

    public static final int GROUP_COUNT_WITHOUT_RECENT = 4;

    /**
     * Cap on recentUserList; each add trims from index 10 onward, so at most 10 entries remain.
     */
    private static final int RECENT_USER_NUMBER = 10;

    /**
     * Maps each visible group position to a list index; -1 marks an unused position.
     */
    public enum ModelState {
        //@formatter:off
        NORMAL(5, 0, RECENT_INDEX, FAVORITE_INDEX, GROUP_INDEX, USER_INDEX,false),
        /**
         * Without the recent group the later groups shift left, so position 1 is favorites and
         * position 3 is friends; setModelState uses this in place of NORMAL while recentUserList
         * is empty.
         */
        NORMAL_INIT(4, 0, FAVORITE_INDEX, GROUP_INDEX, USER_INDEX,-1,false),
        /**
         * NOTHING has zero groups; setModelState uses it in place of SEARCH when both search lists
         * are empty.
         */
        SEARCH(2, SEARCH_GROUP_INDEX, SEARCH_USER_INDEX,-1,-1,-1,true),
        NOTHING(0, -1, -1,-1,-1,-1,true),
        EDIT_RECENT(1, RECENT_INDEX, -1,-1,-1,-1,false),
        ;
        //@formatter:on
        public final int groupCount;
        /**
         * For every constant, groupCount equals the number of rows that are not -1, so any
         * position below groupCount maps to a real list.
         */
        private final int row_0, row_1, row_2, row_3, row_4;
        public final boolean searchMode;

        ModelState(int groupCount, int row_0, int row_1, int row_2, int row_3,
                int row_4, boolean searchMode) {
            this.groupCount = groupCount;
            this.row_0 = row_0;
            this.row_1 = row_1;
            this.row_2 = row_2;
            this.row_3 = row_3;
            this.row_4 = row_4;
            this.searchMode = searchMode;
        }

        /**
         * Positions outside 0..4 give -1, the same marker as an unused row. Example:
         * NORMAL_INIT.getIndex(1) returns FAVORITE_INDEX, which is 2.
         */
        public int getIndex(int groupPosition) {
            int ret;
            switch (groupPosition) {
                case 0:
                    ret = row_0;
                    break;
                case 1:
                    ret = row_1;
                    break;
                case 2:
                    ret = row_2;
                    break;
                case 3:
                    ret = row_3;
                    break;
                case 4:
                    ret = row_4;
                    break;
                default:
                    ret = -1;
            }
            return ret;
        }

        public ModelState getState() {
            return this;
        }
    }

    private List<String> headerList;
    private LineProfile profile;
    private List<LineUser> profileList = new ArrayList<LineUser>();
    private List<LineUser> recentUserList = new ArrayList<LineUser>();
    private List<LineUser> userList = new ArrayList<LineUser>();
    private List<LineUser> groupList = new ArrayList<LineUser>();
    private List<LineUser> favoriteList = new ArrayList<LineUser>();
    private List<LineUser> searchGroupList = new ArrayList<LineUser>();
    private List<LineUser> searchUserList = new ArrayList<LineUser>();
    /**
     * The map holds references to the list fields, so setListMap must run again whenever a field
     * is pointed at a new list object.
     */
    private Map<Integer, List<LineUser>> listMap = new HashMap<Integer, List<LineUser>>();
    /**
     * The latest search text from onTextChanged; makeColoredName reads it, so names from the
     * search lists rely on onTextChanged having run first.
     */
    private String editTextString;

    /**
     * Survives setLineInfo calls and can be replaced wholesale by setStateMap.
     */
    private Map<String, SendState> stateMap = new HashMap<String, SendState>();

    /**
     * Written directly by onTextChanged as well as through setModelState.
     */
    public ModelState state = ModelState.NORMAL_INIT;
    private boolean isEditRecentMode = false;

    public LineFriendListContainer(Resources resources) {
        headerList = new ArrayList<String>();
        init(resources);
    }

    /**
     * Each header goes in with add(index, value) in ascending index order, so it lands at its
     * constant's position; the two search headers reuse the group and friend strings.
     * setModelState(NORMAL) resolves to NORMAL_INIT here, because recentUserList is still empty.
     */
    private void init(Resources resources) {
        headerList
                .add(PROFILE_INDEX,
                        resources.getString(R.string.share_line_profile));
        headerList
                .add(RECENT_INDEX, resources
                        .getString(R.string.share_line_recently_sent_chats));
        headerList.add(FAVORITE_INDEX, resources.getString(R.string.Favorite));
        headerList.add(GROUP_INDEX, resources.getString(R.string.share_line_group));
        headerList.add(USER_INDEX, resources.getString(R.string.share_line_friends));
        headerList
                .add(SEARCH_GROUP_INDEX, resources.getString(R.string.share_line_group));
        headerList
                .add(SEARCH_USER_INDEX, resources.getString(R.string.share_line_friends));

        setModelState(ModelState.NORMAL);
        setListMap();
    }

    /**
     * Replaces the friend, group and favorite lists with those from result and flags groups and
     * favorites on the user objects themselves. It then sets every friend, every group and the
     * profile to NORMAL in stateMap, overwriting any earlier state for those mids. Favorites get
     * no entry here; getState falls back to NORMAL for them.
     */
    public void setLineInfo(LineInfo result) {
        profile = result.getProfile();
        profileList.clear();
        profileList.add(PROFILE_INDEX, new LineUser(profile.mid, profile.name,
                profile.getThumbImgUrl()));

        userList = result.getFriends().items;
        groupList = result.getGroups().items;
        for (LineUser lineUser : groupList) {
            lineUser.isGroup = true;
        }
        favoriteList = result.getFavorites().items;
        for (LineUser lineUser : favoriteList) {
            lineUser.isFavorite = true;
        }
        // Needed after the three assignments above; without it listMap would keep serving the
        // previous list objects.
        setListMap();
        for (LineUser lineUser : userList) {
            stateMap.put(lineUser.mid, SendState.NORMAL);
        }
        for (LineUser lineUser : groupList) {
            stateMap.put(lineUser.mid, SendState.NORMAL);
        }
        stateMap.put(profile.mid, SendState.NORMAL);
    }

    private void setListMap() {
        listMap.put(PROFILE_INDEX, profileList);
        listMap.put(RECENT_INDEX, recentUserList);
        listMap.put(FAVORITE_INDEX, favoriteList);
        listMap.put(GROUP_INDEX, groupList);
        listMap.put(USER_INDEX, userList);
        listMap.put(SEARCH_GROUP_INDEX, searchGroupList);
        listMap.put(SEARCH_USER_INDEX, searchUserList);
    }

    /**
     * The position goes through state.getIndex, then headerList. For example, in SEARCH, position
     * 1 becomes SEARCH_USER_INDEX (6) and gives the friends header. Use only positions below
     * getGroupCount.
     */
    public String getHeaderText(int groupPosition) {
        return headerList.get(state.getIndex(groupPosition));
    }

    /**
     * The profile group, found by reference comparison, gets no count; every other group gets two
     * spaces and its size, for example "  12" for twelve friends.
     */
    public String getHeaderCountText(int groupPosition) {
        List<LineUser> list = getList(groupPosition);
        return list == profileList ? "" :
                "  " + getList(groupPosition).size();
    }

    public Map<String, SendState> getStateMap() {
        return stateMap;
    }

    /**
     * Taking the state as an argument lets callers resolve a row against the state a view was
     * bound with rather than the current one.
     */
    public List<LineUser> getList(int groupPosition, ModelState state) {
        return listMap.get(state.getIndex(groupPosition));
    }

    public List<LineUser> getList(int groupPosition) {
        return getList(groupPosition, state);
    }

    /**
     * Only names from the two search lists get highlighted; the check compares list references.
     */
    public CharSequence getName(int groupPosition, int childPosition) {
        List<LineUser> list = getList(groupPosition);
        CharSequence cs = list.get(childPosition).name;
        if (list == searchUserList || list == searchGroupList) {
            cs = makeColoredName(cs);
        }
        return cs;
    }

    public LineUser getLineUser(int groupPosition, int childPosition, ModelState state) {
        List<LineUser> list = getList(groupPosition, state);
        return list.get(childPosition);
    }

    public int getGroupCount() {
        return state.groupCount;
    }

    public int getChildrenCount(int groupPosition) {
        return getList(groupPosition).size();
    }

    /**
     * The state is stored under the user's mid, so it shows wherever that mid appears, whichever
     * list the row came from.
     */
    public void updateItemState(int groupPosition, int childPosition, SendState state,
            ModelState listState) {
        LineUser user = getList(groupPosition, listState).get(childPosition);
        stateMap.put(user.mid, state);
    }

    public void updateItemState(String mid, SendState state) {
        stateMap.put(mid, state);
    }

    /**
     * A mid with no entry reads as NORMAL, and no entry is added for it.
     */
    public SendState getState(LineUser user) {
        SendState state = stateMap.get(user.mid);
        if (state == null) {
            state = SendState.NORMAL;
        }
        return state;
    }

    public boolean isRecentEmpty() {
        return recentUserList.isEmpty();
    }

    public boolean isProfileGroup(int groupPosition) {
        return getList(groupPosition) == profileList;
    }

    /**
     * Entries with a null mid are skipped, so a null argument never matches.
     */
    public boolean isProfileGroup(String mid) {
        for (LineUser user : profileList) {
            if (user.mid != null && user.mid.equals(mid)) {
                return true;
            }
        }
        return false;
    }

    public boolean isRecentGroup(int groupPosition) {
        return getList(groupPosition) == recentUserList;
    }

    /**
     * Builds a new list of mids in the current recent order, which can be fed back to
     * setRecentIdList.
     */
    public List<String> getRecentIdList() {
        List<String> idList = new ArrayList<String>();
        for (LineUser user : recentUserList) {
            idList.add(user.mid);
        }
        return idList;
    }

    /**
     * Each mid is looked up in friends, then in groups. A match not already in the recent list is
     * appended after the existing entries, and a mid found in neither list is removed from it.
     * Example: with an empty recent list and ids [a, x, b], where x is unknown, the result is [a,
     * b]. The list is then trimmed to 10 and duplicate mids are dropped.
     */
    public void setRecentIdList(List<String> recentMidList) {
        if (recentMidList != null && !recentMidList.isEmpty()) {
            for (String recentMid : recentMidList) {
                if (recentMid != null) {
                    boolean isRecentUserExist = false;
                    for (LineUser user : userList) {
                        if (user.mid.equals(recentMid)) {
                            if (!recentUserList.contains(user)) {
                                recentUserList.add(user);
                            }
                            isRecentUserExist = true;
                            break;
                        }
                    }
                    // The group search runs even after a friend matched, so a mid present in both
                    // lists is added twice; removeDuplicateItems later keeps the first copy.
                    for (LineUser user : groupList) {
                        if (user.mid.equals(recentMid)) {
                            if (!recentUserList.contains(user)) {
                                recentUserList.add(user);
                            }
                            isRecentUserExist = true;
                            break;
                        }
                    }
                    if (!isRecentUserExist) {
                        for (LineUser user : recentUserList) {
                            if (user.mid.equals(recentMid)) {
                                recentUserList.remove(user);
                                break;
                            }
                        }
                    }
                }
            }
            // Removes from the tail, so the earliest appended entries survive.
            while (recentUserList.size() > RECENT_USER_NUMBER) {
                recentUserList.remove(RECENT_USER_NUMBER);
            }
            removeDuplicateItems();
        }
        // Any non-empty input also moves the state to NORMAL, which becomes NORMAL_INIT if no mid
        // matched; a null or empty input leaves the state unchanged.
        if (recentMidList != null && recentMidList.size() > 0) {
            setModelState(ModelState.NORMAL);
        }
    }

    public void setSearchMode(boolean isSearchMode) {
        if (isSearchMode) {
            setModelState(ModelState.SEARCH);
        } else {
            setModelState(ModelState.NORMAL);
        }
    }

    public boolean isEditRecentMode() {
        return state == ModelState.EDIT_RECENT;
    }

    public void setEditRecentMode(boolean isEditRecentMode) {
        setModelState(isEditRecentMode ? ModelState.EDIT_RECENT : ModelState.NORMAL);
    }

    /**
     * A requested state is adjusted to the data: NORMAL becomes NORMAL_INIT with no recent
     * entries, and SEARCH becomes NOTHING with no results. Callers should read state back rather
     * than assume the value they passed.
     */
    public void setModelState(ModelState modelState) {
        if (modelState == ModelState.NORMAL && recentUserList.isEmpty()) {
            modelState = ModelState.NORMAL_INIT;
        } else if (modelState == ModelState.SEARCH && searchUserList.isEmpty() && searchGroupList.isEmpty()) {
            modelState = ModelState.NOTHING;
        }
        state = modelState;
    }

    /**
     * Empty text matches every friend and group, so clearing the field shows the full lists under
     * the search headers. Matching lowercases both sides and tests for a substring, so "an"
     * matches "Dan" and "ANNA". The return value is true exactly when the final state is SEARCH
     * rather than NOTHING.
     */
    public boolean onTextChanged(CharSequence cs) {
        editTextString = cs.toString();
        boolean isAllSearch = false;
        if (cs.length() == 0) {
            isAllSearch = true;
        }
        // The state is provisional; setSearchMode(true) below settles on SEARCH or NOTHING from
        // the results.
        state = ModelState.SEARCH;
        searchUserList.clear();
        for (int i = 0; i < userList.size(); i++) {
            if (isAllSearch
                    || userList.get(i).name.toLowerCase().contains(cs.toString().toLowerCase())) {
                searchUserList.add(userList.get(i));
            }
        }
        searchGroupList.clear();
        for (int i = 0; i < groupList.size(); i++) {
            if (isAllSearch
                    || groupList.get(i).name.toLowerCase().contains(cs.toString().toLowerCase())) {
                searchGroupList.add(groupList.get(i));
            }
        }
        setSearchMode(true);
        return !searchUserList.isEmpty() || !searchGroupList.isEmpty();
    }

    /**
     * Colors each non-overlapping, case-insensitive occurrence of the search text. startOffset
     * jumps past each match: "an" in "Anna Hanna" is found at 0, then at 6, and each span covers
     * two characters. Empty text returns early, since indexOf of an empty string would keep
     * returning startOffset and never end the loop.
     */
    private CharSequence makeColoredName(CharSequence cs) {
        if (editTextString.length() == 0) {
            return cs;
        }
        SpannableString spannable = new SpannableString(cs);
        int startOffset = 0;
        while (true) {
            int startIndex = cs.toString().toLowerCase()
                    .indexOf(editTextString.toLowerCase(), startOffset);
            if (startIndex == -1) {
                break;
            }
            spannable.setSpan(new ForegroundColorSpan(
                    Color.parseColor("#33b440")), startIndex, startIndex
                    + editTextString.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            startOffset = startIndex + editTextString.length();
        }
        return spannable;
    }

    /**
     * Unlike setLineInfo, this leaves stateMap and the other lists untouched.
     */
    public void updateProfile(LineProfile lineProfile) {
        profile = lineProfile;
        profileList.clear();
        profileList.add(new LineUser(profile.mid, profile.name, profile.getThumbImgUrl()));
    }

    /**
     * Resolves the clicked row with the current state, not the holder's, then removes the recent
     * entry with the same mid; if several match, the last one found is removed. Because the return
     * sits in finally, the method reports whether the recent list is now empty even after a logged
     * exception.
     */
    public boolean removeFromRecent(LineFriendListAdapter.ChildViewHolder childViewHolder) {
        try {
            List<LineUser> list = getList(childViewHolder.groupPosition, state);
            LineUser removeUser = null;
            for (LineUser user : recentUserList) {
                if (user.mid.equals(list.get(childViewHolder.childPosition).mid)) {
                    removeUser = user;
                }
            }
            recentUserList.remove(removeUser);
        } catch (Exception e) {
            LOG.warn(e);
        } finally {
            return recentUserList.isEmpty();
        }
    }

    /**
     * Friends are searched first, then groups, so a group with the same mid replaces a friend
     * match; an unknown id changes nothing. The entry goes to the front, and removeDuplicateItems
     * keeps the earliest copy, so an older copy of the same mid is dropped.
     */
    public void addToRecent(String clickedItemId) {
        try {
            LineUser addUser = null;
            for (LineUser user : userList) {
                if (user.mid.equals(clickedItemId)) {
                    addUser = user;
                    break;
                }
            }
            for (LineUser group : groupList) {
                if (group.mid.equals(clickedItemId)) {
                    addUser = group;
                    break;
                }
            }
            if (addUser == null) {
                return;
            }
            recentUserList.add(0, addUser);
            while (recentUserList.size() > RECENT_USER_NUMBER) {
                recentUserList.remove(RECENT_USER_NUMBER);
            }
            removeDuplicateItems();
        } catch (Exception e) {
            LOG.warn(e);
        }
    }

    /**
     * The holder's own modelState resolves the row, so it matches the list the row was drawn from
     * even if the state has changed since. If the mid is already recent, that object moves to the
     * front. Otherwise remove(null) returns false and the clicked row's user is inserted.
     */
    public void addToRecent(LineFriendListAdapter.ChildViewHolder childViewHolder) {
        try {
            List<LineUser> list = getList(childViewHolder.groupPosition,
                    childViewHolder.modelState);
            LineUser removeUser = null;
            for (LineUser user : recentUserList) {
                if (user.mid.equals(list.get(childViewHolder.childPosition).mid)) {
                    removeUser = user;
                }
            }
            LineUser addUser = recentUserList.remove(removeUser) ?
                    removeUser : list.get(childViewHolder.childPosition);
            recentUserList.add(0, addUser);
            while (recentUserList.size() > RECENT_USER_NUMBER) {
                recentUserList.remove(RECENT_USER_NUMBER);
            }
            removeDuplicateItems();
        } catch (Exception e) {
            LOG.warn(e);
        }
    }

    /**
     * For each entry it records the first later entry with the same mid, then removes each
     * recorded one at its lastIndexOf, so the earliest occurrence stays. Example: in [a, b, a'],
     * where a' shares a's mid, a' is removed, leaving [a, b].
     */
    private void removeDuplicateItems() {
        List<LineUser> removeUser = new ArrayList<LineUser>();
        for (int i = 0; i < recentUserList.size(); i++) {
            for (int j = i + 1; j < recentUserList.size(); j++) {
                if (recentUserList.get(i).mid.equals(recentUserList.get(j).mid)) {
                    removeUser.add(recentUserList.get(j));
                    break;
                }
            }
        }
        for (LineUser rUser : removeUser) {
            recentUserList.remove(recentUserList.lastIndexOf(rUser));
        }
    }

    /**
     * The passed map becomes the live map and is changed in place below; a null argument keeps the
     * current map.
     */
    public void setStateMap(Map<String, SendState> savedStateMap) {
        if (savedStateMap != null) {
            stateMap = savedStateMap;
            removeInvalidStates();
        }
    }

    /**
     * Any state whose enabled flag is false is reset to NORMAL. Only values change and keys stay,
     * so the put inside the key loop does not alter the map's structure.
     */
    private void removeInvalidStates() {
        Set<String> keys = stateMap.keySet();
        for (String key : keys) {
            SendState state = stateMap.get(key);
            if (!state.enabled) {
                stateMap.put(key, SendState.NORMAL);
            }
        }
    }

}
