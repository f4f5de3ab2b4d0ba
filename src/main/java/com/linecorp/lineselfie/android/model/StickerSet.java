/*
 * Models one sticker set (identity, download metadata, styling and its per-sticker list) and
 * carries it between components as a Parcel or via Java serialization. Download events come in
 * through the DownloadMonitor callbacks, which first update downloadState or downloadProgress and
 * then forward the event to up to two registered listeners. The sticker list is filled on demand,
 * either from a serialized set file or raw resource (lazyDeserializeStickerList) or from a sticker
 * JSON (parsingMyStickerJson), and both paths copy the set-level styling into every sticker.
 * Clearing the new mark is written to the database.
 */
package com.linecorp.lineselfie.android.model;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gsonex.annotations.SerializedName;
import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.db.common.DBContainer;
import com.linecorp.lineselfie.android.db.dao.StickerSetDao;
import com.linecorp.lineselfie.android.helper.FileHelper;
import com.linecorp.lineselfie.android.helper.SelfieJsonSerializer;
import com.linecorp.lineselfie.android.helper.utils.GraphicUtils;
import com.linecorp.lineselfie.android.line.SelfieServerApi;
import com.linecorp.lineselfie.android.resource.JsonResourceParser;
import com.linecorp.lineselfie.android.resource.downloader.DownloadMonitor;
import com.linecorp.lineselfie.android.resource.helper.ResourceHelper;
import com.linecorp.lineselfie.android.resource.helper.ResourcePath;
import com.linecorp.lineselfie.android.resource.model.JsonModel;
import com.linecorp.lineselfie.android.resource.model.attribute.AbleToClone;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.quatenex.android.commons.lang.StringUtils;

public class StickerSet implements Parcelable, AbleToClone, DownloadMonitor<StickerSet>, Serializable {

    private static final long serialVersionUID = -7087173048439319491L;

    public String stickerSetId;
    public String stickerSetName;
    public String stickerSetCopyright;
    public String link;

    public String mustSeeUrl;

    public String masterImageUrl;
    public boolean isMasterImageDownloaded;

    public DownloadType downloadType;
    public String zipKey;
    public int zipSize;
    public String zipUrl;

    /**
     * Starts true and is read only through isShowNewMark, which also checks newMarkDate; it can
     * only be turned off, by setShowNewMark.
     */
    private boolean showNewMark = true;
    public Date newMarkDate;

    public boolean hideOnList;

    // download
    public enum DownloadType {
        AUTOMATIC,
        MANUAL,
        BUNDLE
    };

    public enum StickerSetType {
        @SerializedName("normal")
        NORMAL,
        @SerializedName("head_shot")
        HEAD_SHOT
    }

    /**
     * Defaults to NORMAL until a lazy load or JSON parse overwrites it with the loaded value.
     */
    public StickerSetType stickerSetType = StickerSetType.NORMAL;

    public int outlineColor = 0;

    public float borderThickness;

    public List<JsonInfo> stickerList = new ArrayList<>();


    /**
     * Each state pairs a localized button label, an English fallback label and an icon;
     * DOWNLOAD_DONE reuses DOWNLOAD_READY's label and icon.
     */
    public enum DownloadState {
        DOWNLOAD_READY(R.string.btn_download, "Download", R.drawable.home_server_down),
        DOWNLOAD_WAITING(R.string.cancel, "Cancel", R.drawable.home_server_x),
        DOWNLOADING(R.string.cancel, "Cancel", R.drawable.home_server_x),
        DOWNLOAD_FAILED(R.string.retry, "Retry", R.drawable.home_server_retry),
        DOWNLOAD_DONE(R.string.btn_download, "Download", R.drawable.home_server_down)
        ;

        private final int textId;
        private final String defaultText;
        public final int resId;
        /**
         * 157 dips converted to pixels once, when the enum class initializes; this is the widest
         * label getText will accept.
         */
        private static final int DOWNLOAD_TEXT_MAX_WIDTH = GraphicUtils.dipsToPixels(157);

        DownloadState(int textId, String defaultText, int resId) {
            this.textId = textId;
            this.defaultText = defaultText;
            this.resId = resId;
        }

        // falls back to the default text when the localized one is too wide
        public String getText() {
            String text = ResourceHelper.getStringById(textId);

            // For example, if the localized label measures wider than the limit, the English
            // defaultText ("Retry", "Cancel" or "Download") is returned instead.
            if( getTextWidth(text) > DOWNLOAD_TEXT_MAX_WIDTH ) {
                text = defaultText;
            }
            return text;
        }

        /**
         * Measures with a fresh Paint set to the download button text size and returns the pixel
         * width of the text's bounding box; text must be non-null because its length is read.
         */
        public int getTextWidth(String text) {
            Paint paint = new Paint();
            paint.setTextSize(ResourceHelper.getDimension(R.dimen.sticker_selection_item_download_button_text_size));
            Rect bounds = new Rect();
            paint.getTextBounds(text, 0, text.length(), bounds);
            return bounds.width();
        }
    };


    /**
     * A set counts as must-see when mustSeeUrl is neither null nor empty.
     */
    public boolean isMustSeeType() {
        return StringUtils.isNotEmpty(mustSeeUrl);
    }


    /**
     * For example, stickerSetId "abc" gives "abc_master".
     */
    public String getMasterImageResourceName() {
        return stickerSetId + "_master";
    }

    public String getMasterImageDownloadedFileUri() {
        String masterFileName = ResourcePath.getFileName(masterImageUrl);
        String path = "file://" + ResourcePath.getMasterImageDir() + "/" + masterFileName;
        return path;
    }

    public boolean isHeadShotType() {
        return stickerSetType == StickerSetType.HEAD_SHOT;
    }

    /**
     * Writes the same name into every sticker currently in stickerList; if the list has not been
     * loaded yet, nothing changes.
     */
    public void setHeadShotItemName(String headShotItemName) {
        for(JsonInfo jsonInfo : stickerList) {
            jsonInfo.headShotItemName = headShotItemName;
        }
    }

    // *** implementation of AbleToClone
    public Object clone() {
        // Object.clone makes a shallow copy, so the clone shares stickerList, its JsonInfo objects
        // and the registered listeners; returns null if CloneNotSupportedException is thrown.
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * Two sets are equal when their stickerSetId values match, whatever their other fields; the
     * receiver's stickerSetId must be non-null.
     */
    public boolean equals(Object obj) {
        boolean isEqual = true;

        if( !(obj instanceof StickerSet)) {
            isEqual = false;
        } else {
            StickerSet set = (StickerSet)obj;
            isEqual = stickerSetId.equals(set.stickerSetId);
        }

        return isEqual;
    }


    // *** implementation of DownloadMonitor
    public DownloadState downloadState = DownloadState.DOWNLOAD_READY;
    /**
     * Both listener slots are transient, so Java serialization skips them, and neither is written
     * to the Parcel; each register call replaces the previous listener, and passing null clears
     * it.
     */
    transient public DownloadMonitor<StickerSet> listener;

    transient public DownloadMonitor<StickerSet> multiViewListener;


    public void registerListener(DownloadMonitor<StickerSet> listener) {
        this.listener = listener;
    }

    public void registerMultiViewListener(DownloadMonitor<StickerSet> listener) {
        this.multiViewListener = listener;
    }


    @Override
    public void onWaiting() {
        // The state is set before the listeners run, so a listener that reads downloadState sees
        // the new value.
        downloadState = DownloadState.DOWNLOAD_WAITING;
        if( listener!= null) {
            listener.onWaiting();
        }

        if( multiViewListener != null) {
            multiViewListener.onWaiting();
        }
    }

    @Override
    public void onResult(StickerSet set, ResultType resultType, Exception e) {
        // SUCCESS maps to DONE and FAILED to FAILED, while CANCELLED returns to READY so the
        // button offers Download again; any other result type leaves the state as it was but is
        // still forwarded.
        switch( resultType ) {
            case SUCCESS:
                downloadState = DownloadState.DOWNLOAD_DONE;
                break;

            case FAILED:
                downloadState = DownloadState.DOWNLOAD_FAILED;
                break;

            case CANCELLED:
                downloadState = DownloadState.DOWNLOAD_READY;
                break;

            default:
                break;
        }

        if( listener != null ) {
            listener.onResult(set, resultType, e);
        }

        if( multiViewListener != null ) {
            multiViewListener.onResult(set, resultType, e);
        }
    }

    /**
     * Transient and not written to the Parcel, so a copy made either way starts again at 0.
     */
    transient int downloadProgress = 0;
    @Override
    public void onProgress(StickerSet item, int progress) {
        downloadProgress = progress;

        if( listener != null) {
            listener.onProgress(item, progress);
        }

        if( multiViewListener != null) {
            multiViewListener.onProgress(item, progress);
        }
    }

    public boolean isManualType() {
        return downloadType == DownloadType.MANUAL;
    }

    public boolean isBundleType() {
        return downloadType == DownloadType.BUNDLE;
    }

    public boolean isAutoType() {
        return downloadType == DownloadType.AUTOMATIC;
    }

    public boolean isTempSaved = false;
    /**
     * Becomes true once a lazy load has been attempted; it travels through the Parcel, so a copy
     * keeps that status.
     */
    private boolean isLazyParsingStickerList = false;

    /**
     * Linear search that returns the first sticker whose id matches, or null when none does.
     */
    public JsonInfo getStickerJsonInfoById(String id) {
        for (JsonInfo JsonInfo : stickerList) {
            if (JsonInfo.stickerId.equals(id)) {
                return JsonInfo;
            }
        }

        return null;
    }

    /**
     * Returns the list index of the first matching sticker, or -1 when no sticker matches or the
     * list is empty.
     */
    public int getStickerLocationById(String id) {
        int locationIndex = -1;

        int length = stickerList.size();
        for( int i=0;i<length;i++) {
            JsonInfo sticker = stickerList.get(i);
            if( sticker.stickerId.equals(id) ) {
                locationIndex = i;
                break;
            }
        }

        return locationIndex;
    }


    public boolean lazyDeserializeStickerList(Context context) {

        // Skips the work only when a load was already attempted and produced stickers.
        if( isLazyParsingStickerList && stickerList.size() > 0) {
            return true;
        }

        // Set before loading; because the early return above also needs a non-empty list, a failed
        // or empty load is tried again on the next call.
        isLazyParsingStickerList = true;

        StickerSet obj = null;
        try {
            if (DownloadType.BUNDLE == downloadType) {
                // Bundled sets are looked up as a raw resource whose name equals stickerSetId.
                int id = context.getResources().getIdentifier(stickerSetId, "raw", context.getPackageName());
                obj = (StickerSet) SelfieJsonSerializer.deserialize(context, id);
            } else {
                String filePath = ResourcePath.getSerializeFile(stickerSetId);
                // For downloaded sets, a missing serialized file returns false before anything is
                // touched.
                if (!FileHelper.isExist(filePath)) return false;
                obj = (StickerSet) SelfieJsonSerializer.deserialize(filePath);
            }
        } catch (Exception e) {
            // Any exception during deserialization is only logged and leaves obj null, so it is
            // treated as a failure below.
            Log.w("selfie", e);
        }

        // On failure, the set's existing fields and list stay unchanged.
        if (obj == null) {
            return false;
        }

        stickerSetType = obj.stickerSetType;
        outlineColor = obj.outlineColor;
        borderThickness = obj.borderThickness;
        stickerList = obj.stickerList;
        // Each sticker receives the set's downloadType, border thickness and outline color, so
        // stickers can be drawn without a reference back to their set.
        for (JsonInfo sticker : stickerList) {
            sticker.downloadType = downloadType;
            sticker.borderThickness = borderThickness;
            sticker.outlineColor = outlineColor;
        }

        return stickerList != null && !stickerList.isEmpty();
    }

    /**
     * Same result as lazyDeserializeStickerList, but it reads sticker JSON through
     * JsonResourceParser (from the raw resource for bundled sets, otherwise from the my-sticker
     * JSON file); it catches no exceptions and does not touch isLazyParsingStickerList.
     */
    public boolean parsingMyStickerJson(Context context) {
        JsonResourceParser<JsonModel.JsonStickerList> parser = new JsonResourceParser<JsonModel.JsonStickerList>(JsonModel.JsonStickerList.class);
        if (DownloadType.BUNDLE == downloadType) {
            int id = context.getResources().getIdentifier(stickerSetId, "raw", context.getPackageName());
            parser.runWithRawResourceId(context, id);
        } else {
            String filePath = ResourcePath.getMyStickerJsonFile(stickerSetId);
            parser.runWithFilePath(filePath);
        }

        JsonModel.JsonStickerList json = parser.getJsonListContainer();

        stickerSetType = json.stickerSetType;
        outlineColor = json.outlineColor;
        borderThickness = json.borderThickness;
        stickerList = json.stickerList;
        for (JsonInfo sticker : stickerList) {
            sticker.downloadType = downloadType;
            sticker.borderThickness = borderThickness;
            sticker.outlineColor = outlineColor;
        }

        return stickerList != null && !stickerList.isEmpty();
    }

    // parcelable
    public static final Parcelable.Creator<StickerSet> CREATOR
            = new Parcelable.Creator<StickerSet>() {
        public StickerSet createFromParcel(Parcel in) {
            return new StickerSet(in);
        }

        public StickerSet[] newArray(int size) {
            return new StickerSet[size];
        }
    };

    public StickerSet() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so any field added to one must
     * be added to the other in the same place; booleans travel as 1 or 0.
     */
    private StickerSet(Parcel in) {
        stickerSetId = in.readString();
        stickerSetName = in.readString();
        stickerSetCopyright = in.readString();

        downloadType = (DownloadType)in.readSerializable();
        zipKey = in.readString();
        zipSize = in.readInt();
        zipUrl = in.readString();

        mustSeeUrl = in.readString();

        link = in.readString();

        masterImageUrl = in.readString();
        newMarkDate = (Date)in.readSerializable();
        isMasterImageDownloaded = in.readInt() == 1;

        // downloadState survives the Parcel, while the listeners and downloadProgress start empty
        // on the copy.
        downloadState = (DownloadState)in.readSerializable();

        showNewMark = in.readInt() == 1 ? true : false;

        stickerSetType = (StickerSetType)in.readSerializable();
        outlineColor = in.readInt();
        borderThickness = in.readFloat();
        isLazyParsingStickerList = in.readInt() == 1 ? true : false;
        // Appends into the empty list created by the field initializer.
        in.readTypedList(stickerList, JsonInfo.CREATOR);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Write order must stay in step with the Parcel constructor above.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(stickerSetId);
        dest.writeString(stickerSetName);
        dest.writeString(stickerSetCopyright);

        dest.writeSerializable(downloadType);
        dest.writeString(zipKey);
        dest.writeInt(zipSize);
        dest.writeString(zipUrl);

        dest.writeString(mustSeeUrl);

        dest.writeString(link);

        dest.writeString(masterImageUrl);
        dest.writeSerializable(newMarkDate);
        dest.writeInt(isMasterImageDownloaded ? 1 : 0);

        dest.writeSerializable(downloadState);
        dest.writeInt(showNewMark ? 1 : 0);

        dest.writeSerializable(stickerSetType);
        dest.writeInt(outlineColor);
        dest.writeFloat(borderThickness);
        dest.writeInt(isLazyParsingStickerList ? 1 : 0 );
        dest.writeTypedList(stickerList);
    }

    /**
     * Once the flag has been cleared this always returns false; while it is still set,
     * SelfieServerApi decides from newMarkDate.
     */
    public boolean isShowNewMark() {
        if( showNewMark == false) {
            return showNewMark;
        }

        return SelfieServerApi.checkNeedToShowNewMark(newMarkDate);
    }

    /**
     * Acts only on a true-to-false change: it records false for this stickerSetId through the DAO
     * and closes the container. Passing true never turns the mark back on, and clearing it again
     * causes no further database write.
     */
    public void setShowNewMark(boolean showNewMark) {
        if( this.showNewMark == true && showNewMark == false ) {
            this.showNewMark = showNewMark;

            DBContainer container = new DBContainer();
            StickerSetDao stickerSetDao = container.stickerSetDao;
            stickerSetDao.insertOrUpdate(stickerSetId, false);
            container.close();
        }
    }
}
