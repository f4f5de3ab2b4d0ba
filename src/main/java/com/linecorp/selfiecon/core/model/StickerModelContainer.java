/*
 * Keeps one lazily created, process-wide cache of sticker data and builds StickerModel objects by
 * pairing a sticker's core data with its database item row of the same id. Creating the instance
 * starts background work. A quick preload of the first rows runs first, then a full reload
 * replaces it, and each posts "event-db-loaded" on EventBus. The per-category sets of valid ids
 * and the stored history core data load at the same time. Core data is merged in from callers
 * through getSyncedCoreDataList. The valid-id sets are kept in memory and also saved as JSON in
 * preferences so they survive restarts.
 */
package com.linecorp.selfiecon.core.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.infra.annotation.NotMainThread;
import com.linecorp.selfiecon.infra.listener.OnLoadCompleteListener;
import com.linecorp.selfiecon.main.MainModel;
import com.linecorp.selfiecon.storage.db.common.DBContainer;
import com.linecorp.selfiecon.storage.preference.CategoryStickerIdPreference;
import com.linecorp.selfiecon.utils.HandyProfiler;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncCommandEx;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncTaskEx;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.util.CollectionUtils;

public class StickerModelContainer {
	private static StickerModelContainer instance = null;

	protected static final LogObject LOG = LogTag.LOG_CORE;
	
	// for preload 
	private static final int ITEM_DATA_PRELOAD_AMOUNT = 30;
	/**
	 * Stays false until the full reload's callback runs; getItemDataCount switches from the stored
	 * count to the real list size at that point.
	 */
	private boolean itemDataFullyLoaded = false;
	/**
	 * Total row count read during the preload, so the reported count is complete while
	 * itemDataList still holds only the first rows.
	 */
	private int itemDataCount;
	
	// sticker items (ItemList DB)
	public volatile List<StickerItemData> itemDataList = new ArrayList<StickerItemData>();
	/**
	 * Keyed by sticker id; when the list holds the same id more than once, the first row in list
	 * order is kept.
	 */
	private volatile Map<String, StickerItemData> itemDataMap = new HashMap<String, StickerItemData>();

	// sticker category
	private volatile Map<String, StickerCoreData> coreDataMap = new ConcurrentHashMap<String, StickerCoreData>();
	/**
	 * Category id to the ordered sticker ids from that category's last addCategoryList call; this
	 * drives the order of getCategoryStickerModelList.
	 */
	private volatile Map<String, List<String>> categoryStickerIdListMap = new HashMap<String, List<String>>();
	/**
	 * Category id to the set of sticker ids accepted by isValidStickerModel; it is rebuilt from
	 * preferences at startup and rewritten by updateValidMap.
	 */
	private volatile Map<String, Set<String>> categoryStickerIdValidMap = new HashMap<String, Set<String>>();
	
	/**
	 * Listener of a caller that asked for a load while one was already running; only the most
	 * recent such caller is kept.
	 */
	private OnLoadCompleteListener loadingValidMapListener;
	
	private boolean loadingValidMap = false;
	
	private StickerModelContainer() {
	}

	/**
	 * Creation and the call to init happen inside the class lock, so the background loads are
	 * started by the one caller that creates the instance.
	 */
	public static StickerModelContainer getInstance() {
		if (instance == null) {
			synchronized (StickerModelContainer.class) {
				if (instance == null) {
					instance = new StickerModelContainer();
					instance.init();
				}
			}
		}
		return instance;
	}

	private void init() {
		// The full reload is chained inside the preload's callback, so the two loads never write
		// itemDataList at the same time.
		updateDBListAsync(true, new OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(boolean result) {
				EventBus.getDefault().post("event-db-loaded");
				// 최초 로딩이 end 된 다음에 전체를 모두 로딩해서 교체함
				updateDBListAsync(false, new OnLoadCompleteListener() {
					@Override
					public void onLoadComplete(boolean result) {
						itemDataFullyLoaded = true;
						EventBus.getDefault().post("event-db-loaded");
					}
				});
			}
		});
		loadStickerValidMapAsync();
		loadHistoryCoreDataAsync();
	}
	
	//Utility
	public int getItemDataCount() {
		// Example: the preload reads 30 of 120 rows, so this returns 120 until the full load
		// finishes, then the list size.
		return itemDataFullyLoaded ? itemDataList.size() : itemDataCount;
	}

	//=========================================
	//comon Operation
	//=========================================
	
	public void addHistoryCategoryList(final List<StickerCoreData> coreDataList) {
		getSyncedCoreDataList(coreDataList);
	}
	
	/**
	 * Merges the incoming data first so the stored ids point at canonical entries, then replaces
	 * both the ordered list and the valid set for the category (flush is true, so older valid ids
	 * are dropped).
	 */
	public void addCategoryList(final String categoryId, final List<StickerCoreData> coreDataList) {
		final List<StickerCoreData> tmpList = getSyncedCoreDataList(coreDataList);

		final List<String> idList = new ArrayList<String>();
		for (StickerCoreData scd : tmpList) {
			idList.add(scd.stickerId);
		}
		LOG.debug(String.format("addCategoryList : %s (%d)", categoryId, idList.size()));
		categoryStickerIdListMap.put(categoryId, idList);
		updateValidMap(categoryId, new HashSet<String>(idList), true);
	}

	/**
	 * HISTORY gives every item row and FAVORITE only favorite rows. Other categories follow the
	 * stored id list, and a category never added gives an empty list.
	 */
	@NotMainThread
	public List<StickerModel> getCategoryStickerModelList(final String category) {
		List<StickerModel> stickerModels =  null;
		if (category.equals(MainModel.MainPageType.HISTORY.name())) {
			stickerModels = getItemDataList(false);
		} else if (category.equals(MainModel.MainPageType.FAVORITE.name())) {
			stickerModels = getItemDataList(true);
		} 
		else {
			stickerModels = new ArrayList<StickerModel>();
			final List<String> idList = categoryStickerIdListMap.get(category);
			if (idList != null) {
				for (String stickerId : idList) {
					// Either part may be null: core data when the id was never merged, and the
					// item when the sticker has no database row.
					StickerModel sm = new StickerModel(getStickerCoreData(stickerId), itemDataMap.get(stickerId));
					stickerModels.add(sm);
				}
			}
		}
		return  stickerModels;
	}

	public List<StickerModel> fromCoreToModelList(List<StickerCoreData> coreList) {
		coreList = getSyncedCoreDataList(coreList);
		List<StickerModel> stickerModelList = new ArrayList<StickerModel>();
		for (StickerCoreData scd : coreList) {
			StickerModel sm = new StickerModel(scd, itemDataMap.get(scd.stickerId));
			stickerModelList.add(sm);
		}
		return stickerModelList;
	}
	
	public StickerModel getSticker(String stickerId) {
		StickerCoreData cd = getStickerCoreData(stickerId);
		return new StickerModel(cd, itemDataMap.get(stickerId));
	}

	/**
	 * The index selects a row in itemDataList while the id only selects core data, so the caller
	 * must keep the two matched; an index past the end gives null.
	 */
	public StickerModel getSticker(String stickerId, int index) {
		return (index >= itemDataList.size()) ? null :
				new StickerModel(getStickerCoreData(stickerId), itemDataList.get(index));
	}

	/**
	 * Returns null when the id is not cached, after logging every cached key to help trace the
	 * mismatch.
	 */
	public StickerCoreData getStickerCoreData(String stickerId) {
		StickerCoreData stickerCoreData = coreDataMap.get(stickerId);
		if(stickerCoreData == null) {
			LOG.error("getStickerCoreData is null!!. stickerId: "+stickerId);
			for(String key : coreDataMap.keySet()){
				LOG.verbose("cachedCoreDataMap key:"+key);				
			}
		}
		return stickerCoreData;
	}
	
	/**
	 * Builds models in itemDataList order. Favorites are then sorted by StickerModel's natural
	 * order and reversed, so they come out in descending order.
	 */
	private List<StickerModel> getItemDataList(final boolean isFavor) {
		List<StickerModel> result;
		if (itemDataList == null) {
			result = new ArrayList<StickerModel>();
		} else {
			result = new ArrayList<StickerModel>();
			for (final StickerItemData item : itemDataList) {
				if (isFavor && !item.isFavorite) {
					continue;
				}
				final String stickerId = item.stickerId;
				final StickerCoreData coreData = getStickerCoreData(stickerId);
				final StickerModel sm = new StickerModel(coreData, item);
				result.add(sm);
			}
			if (isFavor) {
				Collections.sort(result);
				Collections.reverse(result);
			}
		}
		return result;
	}
	
	/**
	 * Runs updateDBList on a background task; an exception from the load reaches the listener as
	 * false.
	 */
	public synchronized void updateDBListAsync(final boolean preLoad, final OnLoadCompleteListener listener){
		final HandyAsyncTaskEx dbTask = new HandyAsyncTaskEx(new HandyAsyncCommandEx(){
			@Override
			public boolean executeExceptionSafely() throws Exception {
				updateDBList(preLoad);
				return true;
			}
			
			@Override
			public void onResult(boolean result, Exception exception) {
				if(listener != null) {
					if(exception != null) {
						listener.onLoadComplete(false);	
					}
					else {
						listener.onLoadComplete(result);	
					}
				}
				
			}
		});
		dbTask.execute();
	}
	
	
	@NotMainThread
	private synchronized void updateDBList(boolean preLoad) {
		final DBContainer dbContainer = new DBContainer();
		final HandyProfiler profiler = new HandyProfiler(LOG);
		profiler.tick();
		if (preLoad) {
			itemDataList = dbContainer.hyStickerDao.getItemList(ITEM_DATA_PRELOAD_AMOUNT);
			itemDataCount = (int) dbContainer.hyStickerDao.getItemCount();
		} else {
			itemDataList = dbContainer.hyStickerDao.getItemList();
		}
		profiler.tockWithDebug("Database GET ITEM LIST: " + itemDataList.size());
		
		// The map is built separately and swapped in at the end, so readers never see a
		// half-filled map.
		final Map<String, StickerItemData> newItemDataMap = new HashMap<String, StickerItemData>();
		for (StickerItemData item : itemDataList) {
			if (!newItemDataMap.containsKey(item.stickerId)) {
				newItemDataMap.put(item.stickerId, item);
			}
		}
		itemDataMap = newItemDataMap;
		
		dbContainer.close();
	}
	
	public void syncItemDataIndex() {
		syncItemDataIndex(false);
	}
	
	/**
	 * Renumbers each row's index to match its list position. With reorder, the list is first
	 * sorted newest first: dates 1, 3, 2 become 3, 2, 1 with indexes 0, 1, 2. The id map is
	 * rebuilt and history core data saved. An empty or null list only clears the map and saves
	 * nothing.
	 */
	public void syncItemDataIndex(final boolean reorder) {
		if (CollectionUtils.isEmpty(itemDataList)) {
			itemDataMap.clear();
			return;
		}
		if (reorder) {
			// newest first
			Collections.sort(itemDataList, new Comparator<StickerItemData>() {
				@Override
				public int compare(StickerItemData lhs, StickerItemData rhs) {
					return Long.compare(rhs.date.getTime(), lhs.date.getTime());
				}
			});
		}
		for (int i = 0; i < itemDataList.size(); i++) {
			itemDataList.get(i).index = i;
		}

		final Map<String, StickerItemData> newItemDataMap = new HashMap<String, StickerItemData>();
		for (final StickerItemData item : itemDataList) {
			if (!newItemDataMap.containsKey(item.stickerId)) {
				newItemDataMap.put(item.stickerId, item);
			}
		}
		itemDataMap = newItemDataMap;
		saveCoreDataInHistoryTab(); 
	}
	
	private void saveCoreDataInHistoryTab() {
		final StickerCoreDataHistoryStorage storage = new StickerCoreDataHistoryStorage();
		storage.saveHistoryCoredata();
	}
	

	/**
	 * Ids not yet cached are stored as given. For known ids, fields are copied onto the cached
	 * object, and fixedShapes is copied only when non-null, so a null keeps the old shapes. The
	 * result holds the cached instances in input order, duplicates included.
	 */
	public List<StickerCoreData> getSyncedCoreDataList(final List<StickerCoreData> coreDataList) {
        List<StickerCoreData> resultList = new ArrayList<StickerCoreData>();
        for (final StickerCoreData coreData : coreDataList) {
    		if (!coreDataMap.containsKey(coreData.stickerId)) {
    			coreDataMap.put(coreData.stickerId, coreData);	
            }
    		else {
	            //update core data
	            final StickerCoreData matchedData = getStickerCoreData(coreData.stickerId);
	            
	            matchedData.categoryId = coreData.categoryId;	            
	            matchedData.packageUpdated = coreData.packageUpdated;
	            
	            //cache urls
				matchedData.zip = coreData.zip;
				matchedData.zipKey = coreData.zipKey; 
	            
	            matchedData.faceCount = coreData.faceCount;
	            if(coreData.fixedShapes != null) {
	            	matchedData.fixedShapes = new ArrayList<>(coreData.fixedShapes);
	            }
	            matchedData.stickerType = coreData.stickerType;
	            matchedData.smallZipDownloaded = coreData.smallZipDownloaded;
	            matchedData.bigZipDownloaded = coreData.bigZipDownloaded;
    		}

    		final StickerCoreData syncedData = getStickerCoreData(coreData.stickerId);
    		resultList.add(syncedData);
        }
        
        return resultList;
    } 
	
	
	//=========================================
	//Sticker Valid Map Operation
	//=========================================

	public String getCategoryIdFromStickerId(String stickerId) {
		
		for(MainModel.MainPageType categoryId : MainModel.MainPageType.values()) {
			if(categoryId != MainModel.MainPageType.HISTORY
			&& categoryId != MainModel.MainPageType.FAVORITE
			&& categoryId != MainModel.MainPageType.STICKER_SETS 
			&& categoryId != MainModel.MainPageType.SETTINGS){
				String prefCategoryKey = categoryId.toString();
				
				Set<String> stickerIdList = categoryStickerIdValidMap.get(prefCategoryKey);
				if(stickerIdList != null && stickerIdList.contains(stickerId)){
					return prefCategoryKey;
				}
			}
		}	
		
		return null;
	}

	/**
	 * Ids containing this text are always rejected. Otherwise the category comes from the core
	 * data, or from a valid-set lookup when that is null. With no category the sticker is invalid,
	 * and a category with no stored set accepts every sticker.
	 */
	public boolean isValidStickerModel(StickerModel stickerModel) {
		boolean isValid = false;
		
		if(stickerModel.stickerId.contains("psyhangover")) {
			return isValid;
		}
		
		final String categoryId;
		
		if(stickerModel.getCoreData().categoryId == null) {
			categoryId = getCategoryIdFromStickerId(stickerModel.stickerId);
		} 
		else {
			categoryId = stickerModel.getCoreData().categoryId;
		}
		
		if(categoryId != null){
			final String stickerId = stickerModel.stickerId;
			Set<String> stickerIdList = categoryStickerIdValidMap.get(categoryId);
			if(stickerIdList == null){
				//TODO: add guard for invalid category
				isValid = true;
			} 
			else if(stickerIdList.contains(stickerId)){
				isValid = true;
			}
		}
		
		return isValid;
	}
	
	/**
	 * Non-content pages are ignored. The new set replaces the stored one in memory at once and is
	 * saved to preferences on a background task.
	 */
	public void updateValidMap(String categoryId, Set<String> categoryStickerIdList, boolean flush) {
		
		if(categoryId.equals(MainModel.MainPageType.HISTORY.name())
		|| categoryId.equals(MainModel.MainPageType.FAVORITE.name())
		|| categoryId.equals(MainModel.MainPageType.STICKER_SETS.name())
		|| categoryId.equals(MainModel.MainPageType.SETTINGS.name())) {
			return;
		}
		
		if(!flush && categoryStickerIdValidMap.get(categoryId) != null){
			// Without flush, the old ids are added into the caller's own set, which then becomes
			// the stored set.
			categoryStickerIdList.addAll(categoryStickerIdValidMap.get(categoryId));
		}
		
		categoryStickerIdValidMap.put(categoryId, categoryStickerIdList);
		
		final HandyAsyncTaskEx updateTask = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
			@Override
			public boolean executeExceptionSafely() throws Exception {
				Gson gson = new Gson();
				CategoryStickerIdPreference.instance().setCategoryStickerIdList(categoryId, gson.toJson(categoryStickerIdList));
				return true;
			}
			
			@Override
			public void onResult(boolean result, Exception exception) {
			}
		});
		
		updateTask.execute();
	}
	
	private void loadStickerValidMapAsync(){
		loadStickerValidMapAsync(null);
	} 
	
	/**
	 * While a load is running, a new call only records its listener, which is notified when the
	 * running load finishes instead of a second load starting.
	 */
	public void loadStickerValidMapAsync(final OnLoadCompleteListener listener){
		if(loadingValidMap){
			loadingValidMapListener = listener; 
		} 
		else {
			loadingValidMap = true;
			final HandyAsyncTaskEx loadTask = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
				@Override
				public boolean executeExceptionSafely() throws Exception {
					Gson gson = new Gson();
					for(MainModel.MainPageType categoryId : MainModel.MainPageType.values()) {
						if(categoryId != MainModel.MainPageType.HISTORY
						&& categoryId != MainModel.MainPageType.FAVORITE
						&& categoryId != MainModel.MainPageType.STICKER_SETS 
						&& categoryId != MainModel.MainPageType.SETTINGS){
							String prefCategoryKey = categoryId.toString();
							String stickerIdStr = CategoryStickerIdPreference.instance().getCategoryStickerIdList(prefCategoryKey); 
							// A null result from Gson is stored as is, and isValidStickerModel
							// treats a null set as accepting every sticker.
							Set<String> stickerIdArray = gson.fromJson(stickerIdStr, new TypeToken<Set<String>>(){}.getType());
							categoryStickerIdValidMap.put(prefCategoryKey, stickerIdArray);
						}
					}
					return true;
				}
				
				@Override
				public void onResult(boolean result, Exception exception) {
					if(listener != null) {
						listener.onLoadComplete(result);
					}
					if(loadingValidMapListener != null) {
						loadingValidMapListener.onLoadComplete(result);
					}
					// Cleared only after both listeners are called, so calls made during the
					// callbacks are still treated as waiting.
					loadingValidMap = false;
				}
			});
			loadTask.execute();
		}
	}
	
	/**
	 * Restores the saved history core data in the background; the result is ignored.
	 */
	private void loadHistoryCoreDataAsync() {
		final HandyAsyncTaskEx loadTask = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
			@Override
			public boolean executeExceptionSafely() throws Exception {
				final StickerCoreDataHistoryStorage storage = new StickerCoreDataHistoryStorage();
				storage.loadHistoryCoredata();
				return true;
			}
			
			@Override
			public void onResult(boolean result, Exception exception) {
			}
		});
		loadTask.execute();
	}
	
}
