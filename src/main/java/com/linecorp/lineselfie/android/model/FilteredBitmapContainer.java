/*
 * Caches face bitmaps for each sticker style, each with a masked variant, plus skin bitmaps keyed
 * by string. Each setter stores a bitmap and derives its masked version through
 * FilteredBitmapMaker at once, so the pair is always set together. The getters choose a field by
 * StickerType. clear recycles bitmaps and nulls fields.
 */
package com.linecorp.lineselfie.android.model;

import android.graphics.Bitmap;

import com.linecorp.lineselfie.android.controller.FilteredBitmapMaker;
import com.linecorp.lineselfie.android.helper.BitmapRecycler;
import com.linecorp.lineselfie.android.model.JsonInfo.StickerType;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FilteredBitmapContainer {

    private Bitmap caricatureFaceBitmap;
    private Bitmap caricatureLowFaceBitmap;
    private Bitmap headShotBitmap;
    private Bitmap mangaFaceBitmap;
    private Bitmap realFaceBitmap;

    private Bitmap maskedCaricatureFaceBitmap;
    private Bitmap maskedCaricatureLowFaceBitmap;
    private Bitmap maskedHeadShotBitmap;
    private Bitmap maskedMangaFaceBitmap;
    private Bitmap maskedRealFaceBitmap;

    /**
     * ConcurrentHashMap, so a null key throws NullPointerException in put, get and containsKey.
     */
    private ConcurrentHashMap<String, Bitmap> skinBitmapHash = new ConcurrentHashMap<String, Bitmap>();

    /**
     * SKETCH, REAL_WS, HEAD_SHOT and CARICATURE_LOW select their own fields; CARICATURE, any other
     * value and null fall through to the caricature bitmap.
     */
    public Bitmap getFaceBitmap(StickerType skinType) {
        if (skinType == StickerType.SKETCH) {
            return mangaFaceBitmap;
        } else if (skinType == StickerType.REAL_WS) {
            return realFaceBitmap;
        } else if (skinType == StickerType.HEAD_SHOT) {
            return headShotBitmap;
        } else if (skinType == StickerType.CARICATURE_LOW) {
            return caricatureLowFaceBitmap;
        } else {
            return caricatureFaceBitmap;
        }
    }

    /**
     * Same selection as getFaceBitmap, returning the masked counterpart.
     */
    public Bitmap getMaskedFaceBitmap(StickerType skinType) {
        if (skinType == StickerType.SKETCH) {
            return maskedMangaFaceBitmap;
        } else if (skinType == StickerType.REAL_WS) {
            return maskedRealFaceBitmap;
        } else if (skinType == StickerType.HEAD_SHOT) {
            return maskedHeadShotBitmap;
        } else if (skinType == StickerType.CARICATURE_LOW) {
            return maskedCaricatureLowFaceBitmap;
        } else {
            return maskedCaricatureFaceBitmap;
        }
    }

    /**
     * Unlike the other setters, forwards hasAlphaBitmap to the four-argument maker.
     */
    public void setMangaBitmap(final Bitmap bitmap, final boolean hasAlphaBitmap) {
        mangaFaceBitmap = bitmap;
        maskedMangaFaceBitmap = FilteredBitmapMaker.makeMaskedFaceBitmap(mangaFaceBitmap, StickerType.SKETCH, false, hasAlphaBitmap);
    }

    public void setCaricatureBitmap(final Bitmap bitmap) {
        caricatureFaceBitmap = bitmap;
        maskedCaricatureFaceBitmap = FilteredBitmapMaker.makeMaskedFaceBitmap(caricatureFaceBitmap , StickerType.CARICATURE, false);
    }

    public void setCaricatureLowBitmap(final Bitmap bitmap) {
        caricatureLowFaceBitmap = bitmap;
        maskedCaricatureLowFaceBitmap = FilteredBitmapMaker.makeMaskedFaceBitmap(caricatureLowFaceBitmap , StickerType.CARICATURE_LOW, false);
    }

    public void setRealBitmap(final Bitmap bitmap) {
        realFaceBitmap = bitmap;
        maskedRealFaceBitmap = FilteredBitmapMaker.makeMaskedFaceBitmap(realFaceBitmap, StickerType.REAL_WS, false);
    }

    /**
     * No masking step: the masked field points to the same Bitmap object as headShotBitmap.
     */
    public void setHeadShotBitmap(final Bitmap bitmap) {
        headShotBitmap = bitmap;
        maskedHeadShotBitmap = headShotBitmap;
    }

    /**
     * A null bitmap is skipped, leaving any existing entry; a repeated key replaces the old bitmap
     * without recycling it.
     */
    public void putSkinBitmap(final String skinInfo, final Bitmap bitmap){
        if(bitmap != null ){
            skinBitmapHash.put(skinInfo , bitmap);
        }
    }

    public Bitmap getSkinBitmap(final String key) {
        return skinBitmapHash.get(key);
    }

    /**
     * Returns the map's live key view, so later puts or clear are visible through it.
     */
    public Set<String> getSkinBitmapHashKeySet() { return skinBitmapHash.keySet(); }

    public boolean isContainSkinBitmapKey(final String key) {
        return skinBitmapHash.containsKey(key);
    }

    /**
     * Recycles and nulls only the masked manga, caricature and real bitmaps, then every skin
     * bitmap. The unmasked bitmaps, masked caricature-low and masked head shot references are left
     * as they are.
     */
    public void clear() {
        BitmapRecycler.recycleSafely(maskedMangaFaceBitmap);
        maskedMangaFaceBitmap = null;

        BitmapRecycler.recycleSafely(maskedCaricatureFaceBitmap);
        maskedCaricatureFaceBitmap = null;

        BitmapRecycler.recycleSafely(maskedRealFaceBitmap);
        maskedRealFaceBitmap = null;

        // Values are recycled first, while still in the map, and the map is emptied afterward.
        Collection<Bitmap> bitmapSet = skinBitmapHash.values();
        for (Bitmap temp : bitmapSet) {
            BitmapRecycler.recycleSafely(temp);
        }

        skinBitmapHash.clear();
    }
}
