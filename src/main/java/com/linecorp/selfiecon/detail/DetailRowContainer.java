/*
 * Flattens the related-sticker sections returned for a detail screen into adapter rows. The rows
 * are the main row first, then for each section a header followed by sticker rows of at most
 * subItemCount models, or a single network-error row when there is no data. Each sticker row keeps
 * the index of its section, so the adapter can recover every sticker id of that section when one
 * is tapped. populate replaces all rows at once and is driven by DetailListAdapter.setStickerList.
 */
package com.linecorp.selfiecon.detail;

import com.linecorp.selfiecon.core.model.StickerCoreData;
import com.linecorp.selfiecon.core.model.StickerDetailContainer;
import com.linecorp.selfiecon.core.model.StickerModel;
import com.linecorp.selfiecon.core.model.StickerModelContainer;

import java.util.ArrayList;
import java.util.List;

public class DetailRowContainer {
    public enum DetailRowType {DETAIL_MAIN, DETAIL_HEADER, DETAIL_STICKER, NETWORK_ERROR}

    /**
     * title is set only on header rows; stickerList and detailListInfoIndex are set only on
     * sticker rows.
     */
    public class DetailRow {
        public final DetailRowType rowType;
        public String title;
        public List<StickerModel> stickerList;
        public int detailListInfoIndex;

        public DetailRow(final DetailRowType rowType) {
            this.rowType = rowType;
        }
    }

    /**
     * No per-section cap: the count check can never be reached before the list ends in practice.
     */
    private static final int CATEGORY_MAX_COUNT = Integer.MAX_VALUE;
    private final int subItemCount;
    private List<StickerDetailContainer.DetailListInfo> detailListInfoList;

    private List<DetailRow> detailRowList;

    public DetailRowContainer(final int subItemCount) {
        this.detailRowList = new ArrayList<>();
        this.subItemCount = subItemCount;
    }

    public int size() {
        return detailRowList.size();
    }

    public DetailRow get(final int position) {
        // Positions at or past the end return null instead of throwing.
        return position < detailRowList.size() ? detailRowList.get(position): null;
    }

    public StickerModel getStickerModel(final int position, final int index) {
        DetailRow row = get(position);

        // A null result marks an empty cell, for example index 1 or 2 in a last row that holds one
        // sticker. Callers must pass a sticker-row position, since other rows have no list.
        return (row != null && index < row.stickerList.size()) ? row.stickerList.get(index) : null;
    }

    public ArrayList<String> getDetailListInfoStickerIdList(final int position) {
        ArrayList<String> stickerIdList = new ArrayList<>();

        DetailRow row = get(position);

        if(row != null) {
            // Ids come from the whole section's core data, not just this row's few models.
            StickerDetailContainer.DetailListInfo detailListInfo = detailListInfoList.get(row.detailListInfoIndex);
            for(StickerCoreData coreData : detailListInfo.stickerList) {
                stickerIdList.add(coreData.stickerId);
            }
        }

        return stickerIdList;
    }

    public void populate(final List<StickerDetailContainer.DetailListInfo> listInfo, final boolean checkCache) {

        detailListInfoList = listInfo;
        // A new list replaces the old one rather than clearing it, and the main row is added first
        // whatever data arrives.
        detailRowList = new ArrayList<>();
        detailRowList.add(new DetailRow(DetailRowType.DETAIL_MAIN));

        if(listInfo == null || listInfo.isEmpty() || !checkCache) {
            detailRowList.add(new DetailRow(DetailRowType.NETWORK_ERROR));
            return;
        }

        int detainInfoIndex = 0;
        for (StickerDetailContainer.DetailListInfo info : listInfo) {
            // Each section index counts sections in list order, matching the positions in
            // detailListInfoList used by getDetailListInfoStickerIdList.
            detailRowList.add(getHeaderRow(info.title));
            populateStickerList(StickerModelContainer.getInstance().fromCoreToModelList(info.stickerList),
                    detainInfoIndex);

            detainInfoIndex++;
        }
    }

    private DetailRow getHeaderRow(final String title) {
        DetailRow headerRow = new DetailRow(DetailRowType.DETAIL_HEADER);
        headerRow.title = title;

        return headerRow;
    }

    private void populateStickerList(final List<StickerModel> stickerList, final int maxCount,
            final int detailListInfoIndex) {

        int totalCount = 0;
        int count = 0;
        List<StickerModel> rowModelList = new ArrayList<>();
        for (StickerModel stickerModel : stickerList) {
            count++;
            totalCount++;
            rowModelList.add(stickerModel);

            // A row is emitted each time subItemCount models collect. Example: 7 stickers with
            // subItemCount 3 give rows of 3, 3 and 1.
            if (count == subItemCount) {
                DetailRow row = new DetailRow(DetailRowType.DETAIL_STICKER);
                row.stickerList = rowModelList;
                row.detailListInfoIndex = detailListInfoIndex;
                detailRowList.add(row);

                rowModelList = new ArrayList<>();
                count = 0;
            }

            // The limit is checked after the chunking step, so a full row is flushed before
            // stopping and any partial row is added below.
            if (totalCount == maxCount) {
                break;
            }
        }

        // Leftover models that did not fill a row become a final short row.
        if (count != 0) {
            DetailRow row = new DetailRow(DetailRowType.DETAIL_STICKER);
            row.stickerList = rowModelList;
            row.detailListInfoIndex = detailListInfoIndex;
            detailRowList.add(row);
        }
    }

    private void populateStickerList(final List<StickerModel> stickerList, final int detailListInfoIndex) {
        populateStickerList(stickerList, CATEGORY_MAX_COUNT, detailListInfoIndex);
    }
}
