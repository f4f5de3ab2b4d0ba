/*
 * Holds the friend, group, profile, recent and search lists behind an expandable share list, and
 * maps each visible group position to one of them through the current ModelState. setLineInfo
 * fills the profile, friend and group lists and re-registers them in listMap. setRecentIdList and
 * the addToRecent and removeFromRecent methods keep a recent list of at most ten unique entries.
 * onTextChanged rebuilds the search lists and switches to a search state. A per-mid SendState map
 * records each row's send progress and is shared by every list that shows the same mid.
 */
package com.linecorp.lineselfie.android.model;

import android.content.res.Resources;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.adapter.LineFriendListAdapter;
import com.linecorp.lineselfie.android.line.model.LineInfo;
import com.linecorp.lineselfie.android.line.model.LineProfile;
import com.linecorp.lineselfie.android.line.model.LineUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quatenex.common.android.notice.commons.LogObject;

public class LineFriendListContainer {

  /**
   * Cap on recentUserList; trimming repeatedly removes index 10, so everything past the tenth
   * entry is dropped.
   */
  private static final int RECENT_USER_NUMBER = 10;
  /**
   * These index constants key both headerList and listMap, and the row values in ModelState refer
   * to the same numbers.
   */
  public static final int USER_INDEX = 3;
  public static final int GROUP_INDEX = 2;
  public static final int RECENT_INDEX = 1;
  public static final int PROFILE_INDEX = 0;
  public static final int SEARCH_USER_INDEX = 5;
  public static final int SEARCH_GROUP_INDEX = 4;
  public static final int GROUP_COUNT_WITHOUT_RECENT = 3;

  /**
   * Last search text, null until onTextChanged runs; makeColoredName reads it, and it is only
   * called for search lists, which onTextChanged alone fills.
   */
  private String editTextString;
  private LineProfile profile;
  private LogObject LOG = new LogObject("line-selfie");
  private List<LineUser> profileList = new ArrayList<LineUser>();
  private List<LineUser> recentUserList = new ArrayList<LineUser>();
  private List<LineUser> userList = new ArrayList<LineUser>();
  private List<LineUser> groupList = new ArrayList<LineUser>();
  private List<LineUser> searchGroupList = new ArrayList<LineUser>();
  private List<LineUser> searchUserList = new ArrayList<LineUser>();
  /**
   * Holds references to the list fields, so it must be re-put whenever a list field is reassigned,
   * as setLineInfo does through setListMap.
   */
  private Map<Integer, List<LineUser>> listMap = new HashMap<Integer, List<LineUser>>();
  private List<String> headerList = new ArrayList<String>();
  /**
   * Keyed by mid, so a friend shown both in recent and in friends has one shared state.
   */
  private Map<String, SendState> stateMap = new HashMap<String, SendState>();
  public ModelState state = ModelState.NORMAL_INIT;
  private boolean isEditRecentMode = false;

  /**
   * Each state gives a group count and up to four rows; row N is the listMap index for group
   * position N, and -1 marks an unused row. For example, NORMAL shows profile, recent, group and
   * user (0, 1, 2, 3); NORMAL_INIT drops recent (0, 2, 3); SEARCH shows search groups then search
   * users (4, 5); NOTHING shows no groups; EDIT_RECENT shows only recent.
   */
  public enum ModelState {
    NORMAL(4, 0, 1, 2, 3, false),
    NORMAL_INIT(3, 0, 2, 3, -1, false),
    SEARCH(2, 4, 5, -1, -1, true),
    NOTHING(0, -1, -1, -1, -1, true),
    EDIT_RECENT(1, 1, -1, -1, -1, false);

    public final int groupCount;
    private final int row_0;
    private final int row_1;
    private final int row_2;
    private final int row_3;
    public final boolean searchMode;

    private ModelState(int groupCount, int row_0, int row_1, int row_2, int row_3, boolean searchMode) {
      this.groupCount = groupCount;
      this.row_0 = row_0;
      this.row_1 = row_1;
      this.row_2 = row_2;
      this.row_3 = row_3;
      this.searchMode = searchMode;
    }

    /**
     * Positions other than 0 to 3 return -1, as do unused rows, and listMap has no entry for -1.
     */
    public int getIndex(int groupPosition) {
      switch (groupPosition) {
        case 0:
          return row_0;
        case 1:
          return row_1;
        case 2:
          return row_2;
        case 3:
          return row_3;
      }
      return -1;
    }

    public ModelState getState() {
      return this;
    }
  }

  public LineFriendListContainer(Resources resources) {
    init(resources);
  }

  private void init(Resources resources) {
    // Each add uses an index equal to the current size, so these calls must stay in ascending
    // index order.
    headerList.add(PROFILE_INDEX, resources.getString(R.string.share_line_profile));
    headerList.add(RECENT_INDEX, resources.getString(R.string.share_line_recently_sent_chats));
    headerList.add(GROUP_INDEX, resources.getString(R.string.share_line_group));
    headerList.add(USER_INDEX, resources.getString(R.string.share_line_friends));
    headerList.add(SEARCH_GROUP_INDEX, resources.getString(R.string.share_line_group));
    headerList.add(SEARCH_USER_INDEX, resources.getString(R.string.share_line_friends));
    // The recent list is still empty here, so setModelState turns NORMAL into NORMAL_INIT.
    setModelState(ModelState.NORMAL);
    setListMap();
  }

  public void setLineInfo(LineInfo lineInfo) {
    profile = lineInfo.getProfile();
    profileList.clear();
    profileList.add(PROFILE_INDEX, new LineUser(profile.mid, profile.name, profile.getThumbImgUrl()));
    // These assignments replace the list objects, which is why setListMap is called again below.
    userList = lineInfo.getFriends().items;
    groupList = lineInfo.getGroups().items;
    for (LineUser user : groupList) user.isGroup = true;
    setListMap();

    for (LineUser user : userList) {
      // Every friend, every group and the profile start in NORMAL, overwriting any earlier state
      // for those mids.
      stateMap.put(user.mid, SendState.NORMAL);
    }

    for (LineUser user : groupList) {
      stateMap.put(user.mid, SendState.NORMAL);
    }
    stateMap.put(profile.mid, SendState.NORMAL);
  }

  private void setListMap() {
    listMap.put(PROFILE_INDEX, profileList);
    listMap.put(RECENT_INDEX, recentUserList);
    listMap.put(GROUP_INDEX, groupList);
    listMap.put(USER_INDEX, userList);
    listMap.put(SEARCH_GROUP_INDEX, searchGroupList);
    listMap.put(SEARCH_USER_INDEX, searchUserList);
  }

  public String getHeaderText(int groupPosition) {
    return headerList.get(state.getIndex(groupPosition));
  }

  public String getHeaderCountText(int groupPosition) {
    List<LineUser> list = getList(groupPosition);
    // The profile group gets no count; any other group gets two spaces and its size, for example "
    // 12".
    return list == profileList ? "" : "  " + getList(groupPosition).size();
  }

  public Map<String, SendState> getStateMap() {
    return stateMap;
  }

  public List<LineUser> getList(int groupPosition, ModelState modelState) {
    return listMap.get(modelState.getIndex(groupPosition));
  }

  public List<LineUser> getList(int groupPosition) {
    return getList(groupPosition, state);
  }

  public CharSequence getName(int groupPosition, int childPosition) {
    List<LineUser> list = getList(groupPosition);
    CharSequence name = list.get(childPosition).name;
    // Only rows in the search lists get the matched text highlighted.
    if (list == searchUserList || list == searchGroupList) name = makeColoredName(name);
    return name;
  }

  public LineUser getLineUser(int groupPosition, int childPosition, ModelState modelState) {
    List<LineUser> list = getList(groupPosition, modelState);
    return list.get(childPosition);
  }

  public int getGroupCount() {
    return state.groupCount;
  }

  public int getChildrenCount(int groupPosition) {
    return getList(groupPosition).size();
  }

  public void updateItemState(int groupPosition, int childPosition, SendState state, ModelState modelState) {
    // The state is stored under the item's mid, so every other row with that mid shows it too.
    stateMap.put(getList(groupPosition, modelState).get(childPosition).mid, state);
  }

  public void updateItemState(String mid, SendState state) {
    stateMap.put(mid, state);
  }

  public SendState getState(LineUser user) {
    SendState state = stateMap.get(user.mid);
    // A mid with no entry reads as NORMAL.
    if (state == null) state = SendState.NORMAL;
    return state;
  }

  public boolean isRecentEmpty() {
    return recentUserList.isEmpty();
  }

  public boolean isProfileGroup(int groupPosition) {
    return getList(groupPosition) == profileList;
  }

  public boolean isRecentGroup(int groupPosition) {
    return getList(groupPosition) == recentUserList;
  }

  public List<String> getRecentIdList() {
    List<String> recentIdList = new ArrayList<String>();
    for (LineUser user : recentUserList) {
      recentIdList.add(user.mid);
    }
    return recentIdList;
  }

  /**
   * Each id is looked up first among friends and then among groups and is appended in the given
   * order. The list is trimmed to ten before duplicates are removed, so fewer than ten may remain.
   * For example, twelve matching ids keep the first ten.
   */
  public void setRecentIdList(List<String> recentIdList) {
    if (recentIdList != null && !recentIdList.isEmpty()) {
      for (String recentId : recentIdList) {
        for (LineUser user : userList) {
          if (user.mid.equals(recentId)) {
            recentUserList.add(user);
            break;
          }
        }
        for (LineUser user : groupList) {
          if (user.mid.equals(recentId)) {
            recentUserList.add(user);
            break;
          }
        }
      }
      while (recentUserList.size() > RECENT_USER_NUMBER) {
        recentUserList.remove(RECENT_USER_NUMBER);
      }
      removeDuplicateItems();
    }
    // Moves back to a normal state, which becomes NORMAL_INIT if no ids matched.
    if (recentIdList != null && recentIdList.size() > 0) setModelState(ModelState.NORMAL);
  }

  public void setSearchMode(boolean searchMode) {
    if (searchMode) setModelState(ModelState.SEARCH);
    else setModelState(ModelState.NORMAL);
  }

  public boolean isEditRecentMode() {
    return state == ModelState.EDIT_RECENT;
  }

  public void setEditRecentMode(boolean editRecentMode) {
    setModelState(editRecentMode ? ModelState.EDIT_RECENT : ModelState.NORMAL);
  }

  public void setModelState(ModelState state) {
    // NORMAL with no recent entries becomes NORMAL_INIT, and SEARCH with both search lists empty
    // becomes NOTHING, so the group count matches what there is to show.
    if (state == ModelState.NORMAL && recentUserList.isEmpty()) state = ModelState.NORMAL_INIT;
    else if (state == ModelState.SEARCH && searchUserList.isEmpty() && searchGroupList.isEmpty())
      state = ModelState.NOTHING;
    this.state = state;
  }

  /**
   * Empty text matches everything; otherwise a row matches when its lower-cased name contains the
   * lower-cased text. setSearchMode then picks SEARCH or NOTHING. Returns whether anything
   * matched.
   */
  public boolean onTextChanged(CharSequence s) {
    editTextString = s.toString();
    boolean showAll = s.length() == 0;
    state = ModelState.SEARCH;
    searchUserList.clear();
    for (int i = 0; i < userList.size(); i++) {
      if (showAll || userList.get(i).name.toLowerCase().contains(s.toString().toLowerCase())) {
        searchUserList.add(userList.get(i));
      }
    }
    searchGroupList.clear();
    for (int i = 0; i < groupList.size(); i++) {
      if (showAll || groupList.get(i).name.toLowerCase().contains(s.toString().toLowerCase())) {
        searchGroupList.add(groupList.get(i));
      }
    }
    setSearchMode(true);
    return !(searchUserList.isEmpty() && searchGroupList.isEmpty());
  }

  private CharSequence makeColoredName(CharSequence name) {
    if (editTextString.length() != 0) {
      SpannableString coloredName = new SpannableString(name);
      // Finds each case-insensitive occurrence and colors it. The search resumes one query length
      // past the last match, so matches do not overlap: for "anna" and "an", only index 0 is
      // colored.
      for (int i = 0; ; i += editTextString.length()) {
        i = name.toString().toLowerCase().indexOf(editTextString.toLowerCase(), i);
        if (i == -1) {
          name = coloredName;
          break;
        }

        coloredName.setSpan(new ForegroundColorSpan(Color.parseColor("#33b440")), i, i + editTextString.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
    }
    return name;
  }

  /**
   * Replaces only the profile row; stateMap is left as it is.
   */
  public void updateProfile(LineProfile profile) {
    this.profile = profile;
    profileList.clear();
    profileList.add(new LineUser(profile.mid, profile.name, profile.getThumbImgUrl()));
  }

  /**
   * Finds the recent entry whose mid matches the row at the holder's position in the current
   * state's lists and removes it. Exceptions are logged, and the result always reports whether the
   * recent list is now empty.
   */
  public boolean removeFromRecent(LineFriendListAdapter.ChildViewHolder viewHolder) {
    try {
      List<LineUser> list = getList(viewHolder.groupPosition, state);
      LineUser deleteUser = null;
      for (LineUser user : recentUserList) {
        if (user.mid.equals(list.get(viewHolder.childPosition).mid)) deleteUser = user;
      }
      recentUserList.remove(deleteUser);
    } catch (Exception e) {
      LOG.warn(e);
    } finally {
      return recentUserList.isEmpty();
    }
  }

  public void addToRecent(String mid) {
    try {
      LineUser addUser = null;
      for (LineUser user : userList) {
        if (user.mid.equals(mid)) {
          addUser = user;
          break;
        }
      }
      // This loop runs even after a friend matched, so a group with the same mid replaces the
      // friend match.
      for (LineUser user : groupList) {
        if (user.mid.equals(mid)) {
          addUser = user;
          break;
        }
      }
      // A mid found in neither list leaves the recent list unchanged.
      if (addUser == null) return;

      recentUserList.add(0, addUser);
      while (recentUserList.size() > RECENT_USER_NUMBER) {
        recentUserList.remove(RECENT_USER_NUMBER);
      }
      removeDuplicateItems();
    } catch (Exception e) {
      LOG.warn(e);
    }
  }

  public void addToRecent(LineFriendListAdapter.ChildViewHolder viewHolder) {
    try {
      // Uses the state stored in the holder rather than the current one to resolve the row.
      List<LineUser> list = getList(viewHolder.groupPosition, viewHolder.modelState);

      LineUser deleteUser = null;
      for (LineUser user : recentUserList) {
        if (user.mid.equals(list.get(viewHolder.childPosition).mid)) deleteUser = user;
      }
      // If the row is already in recent, that instance is taken out and moved to the front;
      // otherwise the list item itself is inserted.
      LineUser addUser = recentUserList.remove(deleteUser) ?
          deleteUser : list.get(viewHolder.childPosition);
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
   * Keeps the first occurrence of each mid and removes later ones, scanning from the end so
   * removals do not shift unchecked indexes. For example, [B, A, B, C] becomes [B, A, C], which is
   * how an entry added at the front wins.
   */
  private void removeDuplicateItems() {
    List<LineUser> deleteList = new ArrayList<>();
    for (int i = 0; i < recentUserList.size(); i++) {
      for (int j = recentUserList.size() - 1; j > i; j--) {
        if (recentUserList.get(i).mid.equals(recentUserList.get(j).mid)) {
          recentUserList.remove(j);
        }
      }
    }
    for (LineUser user : deleteList) {
      recentUserList.remove(user);
    }
  }

  /**
   * Adopts the given map itself rather than a copy; a null map keeps the current one.
   */
  public void setStateMap(Map<String, SendState> savedStateMap) {
    if (savedStateMap != null) {
      stateMap = savedStateMap;
      removeInvalidStates();
    }
  }

  /**
   * Resets every state whose enabled flag is false, such as the in-progress ones, to NORMAL; only
   * values are replaced, so the key set does not change during iteration.
   */
  private void removeInvalidStates() {
    for (String key : stateMap.keySet()) {
      if (!stateMap.get(key).enabled) stateMap.put(key, SendState.NORMAL);
    }
  }
}
