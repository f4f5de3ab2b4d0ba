/*
 * Persists the history category of stickers as a list of StickerCoreData in one secure json file
 * and restores it at load. When that file is absent, loading instead fills every main page
 * category from cached API responses. saveHistoryCoredata writes the file that the first branch of
 * loadHistoryCoredata reads, using the same path from getJsonFileName.
 */
package com.linecorp.selfiecon.core.model;

import com.google.gson.reflect.TypeToken;
import com.google.gson.Gson;
import com.linecorp.selfiecon.core.controller.StickerResourceName;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.infra.model.CustomLocale;
import com.linecorp.selfiecon.infra.net.GsonDateFormat;
import com.linecorp.selfiecon.infra.serverapi.StickerListContainer;
import com.linecorp.selfiecon.infra.serverapi.cache.ApiCacheData;
import com.linecorp.selfiecon.infra.serverapi.cache.ApiCacheKeyGenerator;
import com.linecorp.selfiecon.infra.serverapi.cache.ApiCacheManager;
import com.linecorp.selfiecon.main.MainModel;
import com.linecorp.selfiecon.utils.FileUtils;
import com.linecorp.selfiecon.utils.HandyProfiler;
import com.linecorp.selfiecon.utils.SelfieSecureJson;
import com.linecorp.selfiecon.utils.device.SimInfo;

import java.io.Reader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.commons.io.IOUtils;
import jp.quatenex.android.commons.lang.LogObject;

public class StickerCoreDataHistoryStorage {
    protected static final LogObject LOG = LogTag.LOG_CORE;

    private static final String HISTORY_COREDATA_JSON_FILE = "historyCoredata.han";

    public void loadHistoryCoredata() {

        HandyProfiler handyProfiler = new HandyProfiler(LOG);

        String jsonFileName = this.getJsonFileName();
        if (FileUtils.isExist(jsonFileName)) {
            // The TypeToken carries the generic List<StickerCoreData> type, which a plain class
            // literal cannot express, so the elements decode as StickerCoreData.
            Type type = new TypeToken<List<StickerCoreData>>() {
            }.getType();
            List<StickerCoreData> loadedList = (List<StickerCoreData>) SelfieSecureJson.deserialize(jsonFileName, type);
            // Only the history category is restored on this branch; other categories are not
            // filled.
            StickerModelContainer.getInstance().addHistoryCategoryList(loadedList);
            handyProfiler.tockWithDebug("loadHistoryCoredata from json");
        } else {
            // 안드로이드 api 캐시에서 히스토리를 로딩한다.
            for (MainModel.MainPageType mainPageType : MainModel.MainPageType.values()) {
                String mainCategoryStr = mainPageType.toString();
                String locale = CustomLocale.getDefaultLocale().toString();
                CustomLocale.getDefaultLocale();
                String occ = SimInfo.getSimCountryIso();
                // The key is built from the page type name, the default locale string and the SIM
                // country iso.
                String cacheKey = ApiCacheKeyGenerator.generateCategoryStickerList(mainCategoryStr, locale, occ);

                StickerListContainer cacheContainer = this.readFromCache(cacheKey);
                // Pages with no cache entry, a failed parse or no sticker list are skipped, which
                // leaves those categories unfilled.
                if (cacheContainer == null || cacheContainer.stickerList == null)
                    continue;
                StickerModelContainer.getInstance().addCategoryList(mainCategoryStr, cacheContainer.stickerList);
            }
            handyProfiler.tockWithDebug("loadHistoryCoredata from api cache");
        }
    }

    public void saveHistoryCoredata() {
        String historyCategoryStr = MainModel.MainPageType.HISTORY.toString();
        List<StickerModel> stickerModelList = StickerModelContainer.getInstance().getCategoryStickerModelList(historyCategoryStr);
        List<StickerCoreData> coreDataList = new ArrayList<StickerCoreData>();
        // Only core data is saved, in the order of the history category's models.
        for (StickerModel stickerModel : stickerModelList) {
            coreDataList.add(stickerModel.getCoreData());
        }
        String jsonFileName = this.getJsonFileName();
        SelfieSecureJson.serialize(coreDataList, jsonFileName);
    }

    private String getJsonFileName() {
        return StickerResourceName.getFileResourceDir() + "/" + HISTORY_COREDATA_JSON_FILE;
    }


    /**
     * Returns null when there is no cache entry or when Gson fails to parse. The reader is closed
     * in the finally block on both the success and failure paths.
     */
    private StickerListContainer readFromCache(String cacheKey) {
        ApiCacheData cacheData = ApiCacheManager.getInstance().getCache(cacheKey);
        if (cacheData == null) {
            return null;
        }
        Reader reader = cacheData.reader;

        StickerListContainer result = null;

        try {
            Gson gson = GsonDateFormat.build();
            return gson.fromJson(reader, StickerListContainer.class);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.close(reader);
        }

        return result;
    }

}
