/*
 * Turns the saved stickers in the database into the rows of the gallery list: day headers, each
 * followed by rows of up to four stickers, plus a separate list of favorite rows. populate does
 * all the building in one pass and also records whether any sticker still lacks a square
 * thumbnail. The getters then answer by row position, returning null past the end. A row for the
 * favorites layout is put at the top of the list only when at least one favorite exists.
 */
package com.linecorp.lineselfie.android.gallery.model;

import com.linecorp.lineselfie.android.db.common.DBContainer;
import com.linecorp.lineselfie.android.edit.model.StickerInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.quatenex.android.commons.lang.StringUtils;

public class GalleryListContainer {
    public enum GalleryRowType {
        FIRST_HEADER,
        HEADER,
        STICKERS,
        FAVORITE_LAYOUT
    }

    /**
     * Header rows hold every sticker of their day in itemList. STICKERS rows hold at most four
     * stickers each. A FAVORITE_LAYOUT row leaves dateString and itemList null.
     */
    public class GalleryRow {
        public GalleryRowType rowType;
        public String dateString;
        public List<StickerInfo> itemList;

        GalleryRow(final String dateString, boolean isFirst) {
            this.rowType = isFirst ? GalleryRowType.FIRST_HEADER : GalleryRowType.HEADER;
            this.dateString = dateString;
            this.itemList = new ArrayList<StickerInfo>();
        }

        GalleryRow(final List<StickerInfo> itemList) {
            this.rowType = GalleryRowType.STICKERS;
            this.dateString = "";
            this.itemList = itemList;
        }

        GalleryRow(final GalleryRowType galleryRowType) {
            this.rowType = galleryRowType;
        }
    }

    private GalleryRow currentHeaderRow;
    private List<GalleryRow> galleryRowList = new ArrayList<GalleryRow>();
    private List<GalleryRow> galleryFavoriteList = new ArrayList<GalleryRow>();
    private boolean needToGalleryThumbMigration = false;
    /**
     * Used for trimming times and also for formatting headers: the header text is read from the
     * state that getTrimmedTime leaves behind.
     */
    private Calendar calendar = Calendar.getInstance();

    /**
     * Walks the stickers in the order the DAO gives them and starts a new header whenever the day
     * differs from the previous sticker's day. For example, five stickers from one day and then
     * two from the next give FIRST_HEADER, STICKERS(4), STICKERS(1), HEADER, STICKERS(2), with
     * positions 0 to 6. The lists are only added to, never cleared, so the rows from each call go
     * after those already built.
     */
    public void populate() {
        DBContainer dbContainer = null;
        List<StickerInfo> list = null;
        try {
            dbContainer = new DBContainer();
            list = dbContainer.stickerDao.getList();
            if (!list.isEmpty()) {
                long currentDate = 0;
                int position = 0;
                final SimpleDateFormat simpleDateFormat =
                        new SimpleDateFormat("MM.dd", Locale.ENGLISH);
                List<StickerInfo> itemList = new ArrayList<StickerInfo>();
                for (StickerInfo item : list) {
                    // Only ever sets the flag to true; a later sticker that has a square URI does
                    // not reset it.
                    if (StringUtils.isEmpty(item.getSaveInfo().thumbSquaredPngURI)) {
                        setNeedToGalleryThumbMigration(true);
                    }
                    long date = getTrimmedTime(item.getSaveInfo().date);
                    if (currentDate != date) {
                        // HEADER
                        if (!itemList.isEmpty()) {
                            addStickerRow(itemList);
                            itemList = new ArrayList<StickerInfo>();
                        }
                        currentDate = date;
                        // The calendar still holds this item's trimmed date from getTrimmedTime,
                        // so the header shows that day in MM.dd form, for example 03.05.
                        String dateString = simpleDateFormat.format(calendar.getTime());
                        // Only the first header added to an empty list gets FIRST_HEADER.
                        currentHeaderRow = new GalleryRow(dateString, galleryRowList.isEmpty());
                        galleryRowList.add(currentHeaderRow);
                    }
                    // STICKER ROW
                    item.setPosition(position);
                    itemList.add(item);

                    if (itemList.size() == 4) {
                        addStickerRow(itemList);
                        itemList = new ArrayList<StickerInfo>();
                    }
                    position++;

                }
                if (!itemList.isEmpty()) {
                    addStickerRow(itemList);
                }
                // Favorite List
                int pagerPosition = 0;
                List<StickerInfo> favoriteList = new ArrayList<StickerInfo>();
                // The list is sorted by StickerInfo's natural order and then reversed before the
                // favorites are picked. Each favorite gets a pager position that counts up from 0
                // across all favorite rows, so nine favorites give rows of 4, 4 and 1 with
                // positions 0 to 8.
                Collections.sort(list);
                Collections.reverse(list);
                for (StickerInfo item : list) {
                    if (item.getSaveInfo().isFavorite) {
                        item.setPagerPosition(pagerPosition);
                        favoriteList.add(item);
                        if (favoriteList.size() == 4) {
                            addFavoriteRow(favoriteList);
                            favoriteList = new ArrayList<StickerInfo>();
                        }
                        pagerPosition++;
                    }
                }
                if (!favoriteList.isEmpty()) {
                    addFavoriteRow(favoriteList);
                }

                if (!galleryFavoriteList.isEmpty()) {
                    GalleryRow choiceLayoutRow = new GalleryRow(GalleryRowType.FAVORITE_LAYOUT);
                    // Put at index 0, so when favorites exist every other row, including
                    // FIRST_HEADER, moves down by one position.
                    galleryRowList.add(0, choiceLayoutRow);
                }
            }
        } finally {
            if (dbContainer != null) {
                dbContainer.close();
            }
        }
    }

    /**
     * currentHeaderRow is always set here, because a header is created before the first sticker is
     * added.
     */
    private void addStickerRow(List<StickerInfo> itemList) {
        GalleryRow stickerRow = new GalleryRow(itemList);
        galleryRowList.add(stickerRow);
        currentHeaderRow.itemList.addAll(itemList);
    }

    private void addFavoriteRow(List<StickerInfo> itemList) {
        GalleryRow favoriteLayout = new GalleryRow(itemList);
        galleryFavoriteList.add(favoriteLayout);
    }

    /**
     * Sets the hour, minute, second and millisecond to zero in the default time zone, so two
     * stickers saved on the same local day get equal values.
     */
    private long getTrimmedTime(Date date) {
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public boolean isEmpty() {
        return galleryRowList.isEmpty();
    }

    public int getCount() {
        return galleryRowList.size();
    }

    public int getFavoriteCount() {
        return galleryFavoriteList.size();
    }

    public int getFavoriteItemCount() {
        int size = 0;
        for (int position = 0; position < getFavoriteCount(); ++position) {
            final List<StickerInfo> favoriteList = getFavorite(position).itemList;
            size += favoriteList.size();
        }
        return size;
    }

    public boolean isFavoriteEmpty() {
        return galleryFavoriteList.isEmpty();
    }

    /**
     * Returns null for any position at or past the end; a negative position is passed on to
     * ArrayList.get.
     */
    public GalleryRow get(int position) {
        return position >= galleryRowList.size() ? null : galleryRowList.get(position);
    }

    public GalleryRow getFavorite(int position) {
        return position >= galleryFavoriteList.size() ? null : galleryFavoriteList.get(position);
    }

    /**
     * Counts only the URIs that are already keys in the map; any other face URI is ignored. For
     * example, {"a":0} with two stickers using "a" ends as {"a":2}. Only STICKERS rows are read,
     * because header rows hold the same stickers again.
     */
    public void buildFaceUriCountMap(HashMap<String, Integer> map) {
        for (GalleryRow row : galleryRowList) {
            if (GalleryRowType.STICKERS.equals(row.rowType)) {
                for (StickerInfo item : row.itemList) {
                    Integer cnt = map.get(item.getSaveInfo().faceJpgURI);
                    if (cnt != null) {
                        map.put(item.getSaveInfo().faceJpgURI, cnt+1);
                    }
                }
            }
        }
    }

    public boolean isNeedToGalleryThumbMigration() {
        return this.needToGalleryThumbMigration;
    }

    public void setNeedToGalleryThumbMigration(boolean needToGalleryThumbMigration) {
        this.needToGalleryThumbMigration = needToGalleryThumbMigration;
    }

}
