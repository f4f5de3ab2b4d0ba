/*
 * Works out which sticker sets need migrating: those referenced by stickers saved in the local
 * database, checked against the sticker set container held by StickerSetOverviewBo. Both public
 * methods read the container first, and if it holds no sets they return an empty list without
 * touching the database. Otherwise they load every saved sticker, reduce the stickers to distinct
 * set ids and check each id against the container.
 */
package com.linecorp.lineselfie.android.controller;

import com.linecorp.lineselfie.android.db.common.DBContainer;
import com.linecorp.lineselfie.android.edit.model.StickerInfo;
import com.linecorp.lineselfie.android.model.StickerSet;
import com.linecorp.lineselfie.android.model.save.SaveInfo;
import com.linecorp.lineselfie.android.resource.bo.StickerSetOverviewBo;
import com.linecorp.lineselfie.android.resource.model.StickerSetContainer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.LogObject;

public class MigrationController {

	static final LogObject LOG = new LogObject("line-selfie");

	public MigrationController() {
	}
	
	// 스티커셋 ID 목록을 반환함
	public List<String> getMigrationStickerSetIdList() {
		// Keeps only ids the container does not know, so saved ids {a, b} with only a in the
		// container give [b]. The order follows the HashSet and is not fixed.
		List<String> needMigrationList = new ArrayList<String>();
		
		StickerSetOverviewBo overviewBo = BeanContainerImpl.instance().getBean(StickerSetOverviewBo.class);
		StickerSetContainer container = overviewBo.getContainer();
		
		if (container.stickerSetList.size() == 0) {
			LOG.warn("overviewBo container is empty!!");
			return needMigrationList;
		}
		
		List<StickerInfo> galleryItemList = getGalleryItemList();
		Set<String> usedStickerSetIdList = getStickerSetIdList(galleryItemList);
		
		for (String stickerSetId : usedStickerSetIdList) {
			boolean exist = container.existStickerSet(stickerSetId);

			if (!exist) {
				needMigrationList.add(stickerSetId);
			}
		}
		
		return needMigrationList;
	}

	// url 이 아닌 오브젝트를 반환함
	public List<StickerSet> getMigrationStickerSetList() {
		List<StickerSet> miguationList = new ArrayList<StickerSet>();
		
		StickerSetOverviewBo overviewBo = BeanContainerImpl.instance().getBean(StickerSetOverviewBo.class);
		StickerSetContainer container = overviewBo.getContainer();
		
		if (container.stickerSetList.size() == 0) {
			LOG.warn("overviewBo container is empty!!");
			return miguationList;
		}
		
		List<StickerInfo> galleryItemList = getGalleryItemList();
		Set<String> migrationStickerSetIds = getStickerSetIdList(galleryItemList);
		
		for (String stickerSetId : migrationStickerSetIds) {
			StickerSet stickerSet = container.getMigrationStickerSetById(stickerSetId);
			// A known set is listed only while its download state is anything other than
			// DOWNLOAD_DONE.
			if (null != stickerSet) {
				if (stickerSet.downloadState != StickerSet.DownloadState.DOWNLOAD_DONE) {
					miguationList.add(stickerSet);
					LOG.info("migration stickerSetId:" + stickerSet.stickerSetId);
				}
			}
			
			// An id the container cannot resolve is still listed, as a bare StickerSet carrying
			// only that id, so callers see every unresolved set too.
			if (null == stickerSet) {
				StickerSet nullStickerSet = new StickerSet();
				nullStickerSet.stickerSetId = stickerSetId;
				miguationList.add(nullStickerSet);
				LOG.info("migration stickerSet is null :" + nullStickerSet.stickerSetId);
			}
		}
		
		return miguationList;
	}
	
	private Set<String> getStickerSetIdList(List<StickerInfo> galleryItemList) {
		// A HashSet, so several saved stickers from the same set yield the id once.
		Set<String> stickerSetIds = new HashSet<String>();

		for (StickerInfo item : galleryItemList) {
			SaveInfo saveInfo = item.getSaveInfo();
			stickerSetIds.add(saveInfo.stickerSetId);
		}
		
		return stickerSetIds;
	}
	
	private List<StickerInfo> getGalleryItemList() {
		DBContainer dbContainer = null;

		// A DBContainer is opened on each call and closed in finally, so it is released even when
		// getList throws.
		try {
			dbContainer = new DBContainer();
			
			List<StickerInfo> list = dbContainer.stickerDao.getList();
			return list;
		} finally {
			dbContainer.close();
		}
	}
}
