/*
 * Keeps the sticker set list the app shows: it fetches the list through StickerSetOverviewApi,
 * then populate() builds a new StickerSetContainer from the API's copy. The build overlays bundled
 * sets, local file and database state, and state from the previous container, then moves hidden
 * sets into their own list. The container is built fully and then assigned once to a volatile
 * field, so getContainer returns either the old or the new complete container. The synchronous
 * load populates right after api.load, while the async paths populate inside
 * StickerSetOnLoadListener before the caller hears of it.
 */
package com.linecorp.lineselfie.android.resource.bo;

import com.linecorp.lineselfie.android.db.common.DBContainer;
import com.linecorp.lineselfie.android.db.dao.StickerSetDao;
import com.linecorp.lineselfie.android.helper.FileHelper;
import com.linecorp.lineselfie.android.model.StickerSet;
import com.linecorp.lineselfie.android.model.StickerSetLoader;
import com.linecorp.lineselfie.android.resource.api.StickerSetOverviewApi;
import com.linecorp.lineselfie.android.resource.api.StickerSetOverviewApiImpl;
import com.linecorp.lineselfie.android.resource.downloader.MasterImageFileDownloader;
import com.linecorp.lineselfie.android.resource.helper.ResourcePath;
import com.linecorp.lineselfie.android.resource.model.StickerSetContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;

public class StickerSetOverviewBoImpl implements StickerSetOverviewBo {

    static final LogObject LOG = new LogObject("line-selfie");

    private StickerSetOverviewApi api = new StickerSetOverviewApiImpl();
    /**
     * Starts as an empty container and is only ever replaced as a whole by populateContainer,
     * never changed in place here.
     */
    private volatile StickerSetContainer container = new StickerSetContainer();

    public StickerSetOverviewBoImpl() {
    }

    @Override
    public boolean load() {
        HandyProfiler profiler = new HandyProfiler(LOG);
        try {
            api.load();
        } catch (Exception e) {
            LOG.warn(e);
        }
        populate();

        if (AppConfig.isDebug()) {
            profiler.tockWithDebug("StickerSetOverviewBoImpl.load");
        }
        return true;
    }

    /**
     * Wraps the caller's listener so the container is rebuilt before the caller's onDataLoaded
     * runs.
     */
    @Override
    public boolean loadASync(OnLoadListener listener) {
        OnLoadListener stickerSetOnLoadListener = new StickerSetOnLoadListener(listener);
        HandyProfiler profiler = new HandyProfiler(LOG);
        api.loadASync(stickerSetOnLoadListener);
        if (AppConfig.isDebug()) {
            profiler.tockWithDebug("StickerSetOverviewBoImpl.loadAysnc");
        }
        return true;
    }

    @Override
    public boolean loadFromCacheASync(OnLoadListener listener) {
        OnLoadListener stickerSetOnLoadListener = new StickerSetOnLoadListener(listener);
        HandyProfiler profiler = new HandyProfiler(LOG);
        api.loadFromCacheAsync(stickerSetOnLoadListener);
        if (AppConfig.isDebug()) {
            profiler.tockWithDebug("StickerSetOverviewBoImpl.loadFromCacheASync");
        }
        return true;
    }

    @Override
    public StickerSetContainer getContainer() {
        return container;
    }

    /**
     * Calls populate before passing on success, so a caller reading getContainer inside
     * onDataLoaded already sees the new data; errors pass through without a rebuild.
     */
    class StickerSetOnLoadListener implements OnLoadListener {
        private OnLoadListener listener;

        public StickerSetOnLoadListener(OnLoadListener listener) {
            this.listener = listener;
        }

        @Override
        public void onDataLoaded() {
            populate();
            listener.onDataLoaded();
        }

        @Override
        public void onException(Exception e) {
            listener.onException(e);
        }

    }

    /**
     * Swaps in a fresh API instance with an empty list and null etag; the container keeps its
     * contents until the next populate.
     */
    @Override
    public void refresh(OnLoadListener listener) {
        api = new StickerSetOverviewApiImpl();
    }

    @Override
    public boolean checkExpired(OnLoadListener listener) {
        // TODO:更新チェック、再取得
        return true;
    }

    @Override
    public boolean isContainerEmpty() {
        return container.isEmpty();
    }

    /**
     * 引数のアイテムのmasterImageだけダウンロードする
     * 利用側のスレッドからcallされる
     *
     * @param stickerSetList
     */
    @Override
    public void preDownloadMasterImage(List<StickerSet> stickerSetList) {

        HandyProfiler profiler = new HandyProfiler(LOG);

        String dstPath = ResourcePath.getMasterImageDir();
        FileHelper.checkAndmkdirs(dstPath);

        MasterImageFileDownloader fileDownloader = new MasterImageFileDownloader();

        for (StickerSet stickerSet : stickerSetList) {
            // Sets already marked downloaded are skipped, and the flag is set only when
            // downloadFile reports success, so a failed item is tried again on the next call.
            if (stickerSet.isMasterImageDownloaded) {
                continue;
            }

            try {
                boolean success = fileDownloader.downloadFile(stickerSet.masterImageUrl, dstPath);
                if (success) {
                    stickerSet.isMasterImageDownloaded = true;
                }
            } catch (Exception e) {
                // One failing download does not stop the loop; the remaining sets are still tried.
                e.printStackTrace();
            }
        }

        if (AppConfig.isDebug()) {
            profiler.tockWithDebug("StickerSetOverviewBoImpl.downloadMasterImage");
        }
    }

    private void populate() {
        LOG.debug("populate");
        // Copies into a new mutable list, because the merge steps below can append bundled sets
        // and splitHideOnList removes hidden ones; this list becomes the new container's visible
        // list.
        List<StickerSet> list = new CopyOnWriteArrayList<StickerSet>(api.getList());

        // 個別初期化
        List<StickerSet> hideOnList = new ArrayList<StickerSet>();

        LOG.debug("api.getList() size is :" + list.size());

        // バンドルのStickerSetがあれば反映
        mergeWithBundleStickerSet(list);

        // OverviewAPIではわからない情報をマージ
        mergeWithMetaData(list);

        // StickerSetの一覧分割(表示 / 非表示)
        splitHideOnList(list, hideOnList);

        populateContainer(list, hideOnList);
    }

	/**
	 * Reads container before populateContainer swaps it, so prevList is the list built by the
	 * previous populate. The database is read once and closed before the loop, so each set is a
	 * map lookup rather than a query.
	 */
	private void mergeWithMetaData(List<StickerSet> list) {
		List<StickerSet> prevList = container.stickerSetList;

        String dstPath = ResourcePath.getMasterImageDir();

        DBContainer dbContainer = new DBContainer();
        StickerSetDao dao = dbContainer.stickerSetDao;
		Map<String,Integer> showNewMarkMap = dao.getShowNewMarkMap();
        dbContainer.close();

        for (StickerSet stickerSet : list) {
            // MasterImageダウンロード済み判定(直接ローカルにアクセスして)
            String fileName = ResourcePath.getFileName(stickerSet.masterImageUrl);
            String masterImageFilePath = dstPath + "/" + fileName;
            // Bundled sets count as having their master image; the others count only if the file
            // name taken from masterImageUrl exists in the master image directory.
            if (stickerSet.isBundleType()) {
                stickerSet.isMasterImageDownloaded = true;
            } else if (FileHelper.isExist(masterImageFilePath)) {
                stickerSet.isMasterImageDownloaded = true;
            }

            // StickerSet所持判定
            String serializeFile = ResourcePath.getSerializeFile(stickerSet.stickerSetId);
            if (stickerSet.isBundleType() || FileHelper.isExist(serializeFile)) {
            	// 所有判定
            	stickerSet.downloadState = StickerSet.DownloadState.DOWNLOAD_DONE;
            }

            // A matching id in the previous list overrides the state just derived from files. For
            // example, if set "a" was DOWNLOAD_READY in the previous container, it stays
            // DOWNLOAD_READY even when its serialize file now exists. Listeners are carried over
            // so they sit on the new object for that id.
            StickerSet prevStickerSet = getStickerSetById(prevList, stickerSet.stickerSetId);
            if (prevStickerSet != null) {
            	// 所有判定
            	stickerSet.downloadState = prevStickerSet.downloadState;

                // 設定しているイベントリスナがあれば、引継ぐ
                stickerSet.listener = prevStickerSet.listener;
                stickerSet.multiViewListener = prevStickerSet.multiViewListener;
            }

        	// A set that is missing from the database map keeps its current flag; a stored 0 turns
        	// the new mark off, and any other value turns it on.
        	Integer showNewMark = showNewMarkMap.get(stickerSet.stickerSetId);
        	if (showNewMark != null) {
				stickerSet.setShowNewMark(showNewMark != 0)	;
        	}

        }
	}

    /**
     * Linear scan that returns the first set whose id equals stickerSetId, or null when none does.
     */
    private StickerSet getStickerSetById(List<StickerSet> list, String stickerSetId) {

        for (StickerSet stickerSet : list ) {
            if (stickerSet.stickerSetId.equals(stickerSetId)) {
                return stickerSet;
            }
        }

        return null;
    }

    /**
     * 一覧が空ならバンドルのStickerSetを使い、
     * そうでなければバンドルにも存在するものの情報を反映する
     * @param list
     */
    private void mergeWithBundleStickerSet(List<StickerSet> list) {

        StickerSetLoader stickerSetLoader = StickerSetLoader.getInstance();
        // An empty list (for example, before any load has succeeded) is filled with the loader's
        // bundled sets, each marked BUNDLE. Those objects are changed in place rather than copied.
        if (list.isEmpty()) {
            List<StickerSet> bundleStickerSetList = stickerSetLoader.getBundleStickerSetList();
        	for (StickerSet bundeStickerSet : bundleStickerSetList) {
        		bundeStickerSet.downloadType = StickerSet.DownloadType.BUNDLE;
        		list.add(bundeStickerSet);
        	}
        } else {
	        // バンドルにも存在するやつを引き連れてくる
	        for (StickerSet stickerSet : list) {
	            // Only server sets that also exist in the bundle are changed. Bundled sets the
	            // server does not list are not added, and stickerList becomes the same list object
	            // the bundled set holds.
	            StickerSet bundleStickerSet = stickerSetLoader.getBundleStickerSetById(stickerSet.stickerSetId);
	            if (bundleStickerSet != null) {
	            	stickerSet.downloadType = StickerSet.DownloadType.BUNDLE;
	                stickerSet.stickerSetType = bundleStickerSet.stickerSetType;

	                stickerSet.outlineColor = bundleStickerSet.outlineColor;
	                stickerSet.borderThickness = bundleStickerSet.borderThickness;
	                stickerSet.stickerList = bundleStickerSet.stickerList;
	            }
	        }
        }
    }

    /**
     * Gathers the hidden sets first and removes them in one removeAll afterwards, instead of
     * removing while iterating. originalList is left holding only the visible sets.
     */
    private void splitHideOnList(List<StickerSet> originalList, List<StickerSet> hideOnList) {
        for (StickerSet stickerSet : originalList ) {
            if (stickerSet.hideOnList) {
                hideOnList.add(stickerSet);
            }
        }

        originalList.removeAll(hideOnList);
    }


	/**
	 * The new container is filled before it is assigned, so a reader of the volatile field never
	 * sees one with only part of its lists set.
	 */
	private void populateContainer(List<StickerSet> list, List<StickerSet> hideOnList) {
        // 新規containerをつくり、最後にそれをswapする方針
        StickerSetContainer container = new StickerSetContainer();
        container.stickerSetList = list;
        container.hideList = hideOnList;
        this.container = container;
	}

}
