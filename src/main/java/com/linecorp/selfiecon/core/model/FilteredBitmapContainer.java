/*
 * Keeps, as a process-wide singleton, the filtered face bitmaps for the sticker being edited. For
 * each of two face positions it stores face, masked-face, skin and upper-skin bitmaps in thumbnail
 * and original sizes, plus a separate list of face bitmaps without outline.
 * prepareBitmapInContainer loads saved face images, crops head shots, registers them through
 * setFaceBitmap and then has FilterAdapter build the skin bitmaps. initFacesIfNecessary puts a
 * placeholder into empty masked-face thumbnails, and clear resets every slot to null.
 */
package com.linecorp.selfiecon.core.model;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Pair;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.SelfieApplication;
import com.linecorp.selfiecon.camera.controller.HeadShotHelper;
import com.linecorp.selfiecon.camera.model.headshot.HeadShotItem;
import com.linecorp.selfiecon.core.controller.FilterAdapter;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.infra.serverapi.FixedShapeListApi;
import com.linecorp.selfiecon.utils.imageloader.ImageLoaderType;
import com.linecorp.selfiecon.utils.imageloader.SelficonImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;

import junit.framework.Assert;

/**
 * 필터 적용한 얼굴 Bitmap 들을 갖고 있는 객체
 */
public class FilteredBitmapContainer {

	private static final LogObject LOG = LogTag.LOG_CAMERA;

	private static FilteredBitmapContainer			instance;
	/**
	 * Indexed by face position; a position can only be added when it equals the current size.
	 */
	private List<Bitmap>							noLineBitmaps;
	private BitmapContainer bitmaps;
	private final BitmapDrawable headshotEmptyBitmap;
	private boolean changed;
	
	/**
	 * Constructor
	 */
	private FilteredBitmapContainer() {
		noLineBitmaps = new ArrayList<Bitmap>();
		bitmaps = new BitmapContainer();
		// Loaded once here and reused as the source of every masked-face thumbnail placeholder.
		headshotEmptyBitmap = (BitmapDrawable) SelfieApplication.getContext().getResources()
				.getDrawable(R.drawable.headshot_empty);
	}

	/**
	 * Instance를 얻는다.
	 * 
	 * @return Instance
	 */
	public static FilteredBitmapContainer getInstance() {
		if (instance == null) {
			synchronized (FilteredBitmapContainer.class) {
				if (instance == null) {
					instance = new FilteredBitmapContainer();
				}
			}
		}
		return instance;
	}

	/**
	 * stickerType is not used; the slot is chosen only by position and size, and a position other
	 * than 0 or 1 fails in the backing list.
	 */
	public Bitmap getFaceBitmap(StickerType stickerType, boolean isThumb, int position) {
		return bitmaps.get(BitmapType.FACE, position, isThumb ? SizeType.THUMB : SizeType.ORG);
	}

	/**
	 * @see FilterAdapter
	 */
	public Bitmap getMaskedFaceBitmap(StickerType stickerType, boolean isThumb, int position) {
		return bitmaps.get(BitmapType.MASKED_FACE, position, isThumb ? SizeType.THUMB : SizeType.ORG);
	}

	/**
	 * 얼굴 Bitmap 과 마스크 적용된 얼굴 Bitmap 을 등록한다.
	 * 
	 * @see FilterAdapter
	 */
	public void setFaceBitmap(StickerType stickerType, boolean hasFaceMask, Bitmap bitmap, boolean isThumb, boolean hasSketchAlphaBitmap,
			int position) {
		LOG.verbose(String.format("%s.setFaceBitmap(): type=%s, faceMask=%s, bitmap=%s, thumb=%s, index=%d",
				FilteredBitmapContainer.class.getSimpleName(), stickerType.toString(), hasFaceMask, bitmap, isThumb,
				position));

		// Head-shot and fixed head-shot bitmaps are also stored unchanged as the masked face;
		// other types get a mask from FilterAdapter only when hasFaceMask is set.
		Bitmap maskedFaceBitmap = bitmap;	
		if (stickerType == StickerType.HEAD_SHOT || stickerType == StickerType.FIXED_HEAD_SHOT) {
			// nop
		} else {
			if (hasFaceMask) {
				maskedFaceBitmap = FilterAdapter.makeMaskedFaceBitmap(bitmap, stickerType, isThumb, false, hasSketchAlphaBitmap);
			}
		}
		
		// Fills empty masked-face thumbnails with the placeholder before the new bitmaps are
		// stored, so a slot this call does not overwrite is not left null.
		initFacesIfNecessary();
		bitmaps.put(BitmapType.FACE, position, isThumb ? SizeType.THUMB : SizeType.ORG, bitmap);	
		bitmaps.put(BitmapType.MASKED_FACE, position, isThumb ? SizeType.THUMB : SizeType.ORG, maskedFaceBitmap);
	}

	/**
	 * 필터 적용된 얼굴색을 등록한다.
	 */
	public void setSkinBitmap(Bitmap bitmap, int position, boolean isThumb) {
		bitmaps.put(BitmapType.SKIN, position, isThumb ? SizeType.THUMB : SizeType.ORG, bitmap);
	}

	/**
	 * 필터 적용된 얼굴색 Bitmap 을 가져온다.
	 * 
	 * @return SkinBitmap
	 */
	public Bitmap getSkinBitmap(int position, boolean isThumb) {
		return bitmaps.get(BitmapType.SKIN, position, isThumb ? SizeType.THUMB : SizeType.ORG);
	}
	
	public void setUpperSkinBitmap(Bitmap bitmap, int position, boolean isThumb) {
		bitmaps.put(BitmapType.UPPER_SKIN, position, isThumb ? SizeType.THUMB : SizeType.ORG, bitmap);
	}
	
	public Bitmap getUpperSkinBitmap(int position, boolean isThumb) {
		return bitmaps.get(BitmapType.UPPER_SKIN, position, isThumb ? SizeType.THUMB : SizeType.ORG);
	}

	public boolean isContainSkinBitmap(int position, boolean isThumb) {
		return bitmaps.get(BitmapType.SKIN, position, isThumb ? SizeType.THUMB : SizeType.ORG) != null;
	}

	/**
	 * Nulls the thumbnail of position 1 in every bitmap type, then puts the placeholder
	 * masked-face thumbnail back there.
	 */
	public void clearSecondThumb() {
		bitmaps.clearSecondThumb();
		initFacesIfNecessary();
	}
	
	/**
	 * Resets every slot to null without restoring the placeholder, so masked-face thumbnails stay
	 * null until initFacesIfNecessary runs again; the no-line list is emptied too.
	 */
	public void clear() {
		bitmaps.clear();
		noLineBitmaps.clear();
	}

	/**
	 * Whether the filtered faces were made anew for the sticker preview since the last swipe.
	 */
	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	/**
	 * Replaces an existing entry or appends one; for position 1 on an empty list, add throws
	 * IndexOutOfBoundsException, so position 0 must be set first.
	 */
	public void setFaceNoLineBitmap(Bitmap bitmap, int position) {
		if (position < noLineBitmaps.size()) {
			noLineBitmaps.set(position, bitmap);
		} else {
			noLineBitmaps.add(position, bitmap);
		}
	}

	public Bitmap getFaceNoLineBitmap(int position) {
		return noLineBitmaps.get(position);
	}

	/**
	 * Does nothing unless the model has saved item data. Otherwise each face with a non-blank JPG
	 * URI is loaded synchronously, cropped if needed, stored as the original-size face and given
	 * its saved skin colour, and then skin bitmaps are built for all faces. A failed load raises
	 * an assertion Error, which is why the method declares Error.
	 */
	public void prepareBitmapInContainer(StickerModel stickerModel) throws Exception, Error {

		StickerCoreData jsonInfo = stickerModel.getCoreData();
		
		StickerItemData saveInfo = stickerModel.getItemData();
		if (saveInfo != null) {
			stickerModel.deserializeStickerJsonIfNeccesary(false);
			StickerItemFaceData saveInfoFace;
			for (int faceIndex = 0; faceIndex < stickerModel.getFaceCount(); ++faceIndex) {
				saveInfoFace = saveInfo.getItemFaceData(faceIndex);
				final String faceUri = saveInfoFace.getFaceJpgURI();
				
				LOG.verbose(String.format("%s.prepareBitmapInContainer(): index=%d, uri=%s, hair=%s, face=%s",
						FilteredBitmapContainer.class.getSimpleName(), faceIndex, faceUri, 
						saveInfoFace.headShotHairItemName, saveInfoFace.headShotFaceItemName));

				if (StringUtils.isNotBlank(faceUri)) {
					Bitmap faceBitmap = null;
					// Loads are serialised on this container; a null bitmap fails the assertion
					// and aborts the whole preparation.
					synchronized (this) {
						faceBitmap = SelficonImageLoader.loadImageSync(ImageLoaderType.JPG_RESOURCE, faceUri);
						Assert.assertNotNull(faceBitmap);
					}

					if (jsonInfo.isHeadShot()) {
						// A head-shot template is cropped and stored only when the saved data is
						// also a head shot; otherwise no bitmap is stored for that face.
						if (saveInfo.isHeadShot()) {
							HeadShotItem hairItem = HeadShotHelper.findHeadShotHairItem(saveInfoFace.headShotHairItemName);
							HeadShotItem faceItem = HeadShotHelper.findHeadShotFaceItem(saveInfoFace.headShotFaceItemName);
							faceBitmap = HeadShotHelper.cropHeadShot(faceBitmap, hairItem, faceItem,
									jsonInfo.getBoarderThickness(faceIndex), jsonInfo.getOutlineColor(faceIndex), faceIndex, true);
							setFaceBitmap(jsonInfo.getStickerType(), jsonInfo.hasFaceMask(), faceBitmap, false, false, faceIndex);
						}
					} else if (jsonInfo.isFixedHeadShot()) {
						String fixedShapeId = stickerModel.getFixedShapeName(faceIndex);
						HeadShotItem fixedShapeItem = FixedShapeListApi.getInstance().getContainer().getFixedShapeItem(fixedShapeId);
						// A fixed shape supplies both outlines, so the same item is passed as both
						// the hair and the face item.
						faceBitmap = HeadShotHelper.cropHeadShot(faceBitmap, fixedShapeItem, fixedShapeItem,
								jsonInfo.getBoarderThickness(faceIndex), jsonInfo.getOutlineColor(faceIndex), faceIndex, true);
						setFaceBitmap(jsonInfo.getStickerType(), jsonInfo.hasFaceMask(), faceBitmap, false, false, faceIndex);
					} else {
						setFaceBitmap(jsonInfo.getStickerType(), jsonInfo.hasFaceMask(), faceBitmap, false, false, faceIndex);
					}					
					
					jsonInfo.setSkinColor(saveInfoFace.skinColor, faceIndex);				
				}			
			}

			// 얼굴색을 적용한다.
			FilterAdapter.makeFilteredSkinBitmap(this, jsonInfo.getStickerJson(false));
		}
	}
	
	/**
	 * For positions 0 and 1, an empty masked-face thumbnail is filled with a filter-ready copy of
	 * the empty head-shot image; an exception is printed and ends the loop, so a later position
	 * stays unfilled.
	 */
	public void initFacesIfNecessary() {
		for (int position = 0; position < 2; position++) {
			try {
				if(null == bitmaps.get(BitmapType.FACE, position, SizeType.THUMB) ) 
					bitmaps.put(BitmapType.FACE, position, SizeType.THUMB,null);
				
				if(null == bitmaps.get(BitmapType.FACE, position, SizeType.ORG) ) 
					bitmaps.put(BitmapType.FACE, position, SizeType.ORG, null);
				
				if(null == bitmaps.get(BitmapType.MASKED_FACE, position, SizeType.THUMB) ) 
					bitmaps.put(BitmapType.MASKED_FACE, position, SizeType.THUMB, 
							HeadShotHelper.makeBitmapForFilter(headshotEmptyBitmap.getBitmap(), false));
				
				if(null == bitmaps.get(BitmapType.MASKED_FACE, position, SizeType.ORG) ) 
					bitmaps.put(BitmapType.MASKED_FACE, position, SizeType.ORG, null);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
	}
	
	/**
	 * Maps each BitmapType name to a two-element list, one entry per face position, of (thumbnail,
	 * original) pairs; init creates every key up front, so get and put never meet a missing type.
	 */
	private static class BitmapContainer {
		
		// bitmap type -> position별 <thumb, org>
		ConcurrentMap<String, List<Pair<Bitmap, Bitmap>>> bitmaps;
		
		BitmapContainer() {
			this.bitmaps = new ConcurrentHashMap<String, List<Pair<Bitmap, Bitmap>>>();
			init();
		}
		
		/**
		 * first is the thumbnail and second is the original.
		 */
		public Bitmap get(BitmapType bitmapType, int position, SizeType sizeType) {
			final Pair<Bitmap, Bitmap> pair = bitmaps.get(bitmapType.name()).get(position);
			return sizeType == SizeType.THUMB ? pair.first : pair.second;
		}
		

		/**
		 * Pair is immutable, so the slot is replaced with a new pair that keeps the other size's
		 * bitmap.
		 */
		public void put(BitmapType bitmapType, int position, SizeType sizeType, Bitmap bitmap) {
			final List<Pair<Bitmap, Bitmap>> bitmapPair = bitmaps.get(bitmapType.name());
			final Pair<Bitmap, Bitmap> pair = bitmapPair.get(position);
			if (sizeType == SizeType.THUMB) {
				bitmapPair.set(position, new Pair<Bitmap, Bitmap>(bitmap, pair.second));
			} else {
				bitmapPair.set(position, new Pair<Bitmap, Bitmap>(pair.first, bitmap));
			}
		}
		
		public void clear() {
			bitmaps.clear();
			init();
		}
		
		public void clearSecondThumb() {
			for(List<Pair<Bitmap, Bitmap>> bitmapPair : bitmaps.values()) {
				Pair<Bitmap, Bitmap> pair = bitmapPair.get(1);
				bitmapPair.set(1, new Pair<Bitmap, Bitmap>(null, pair.second));
			}
		}
		
		private void init() {
			for(BitmapType bitmapType : BitmapType.values()) {
				List<Pair<Bitmap, Bitmap>> bitmapPairList = new ArrayList<Pair<Bitmap, Bitmap>>();
				for(int i = 0; i < 2; ++i) {
					bitmapPairList.add(new Pair<Bitmap, Bitmap>(null, null));
				}
				bitmaps.put(bitmapType.name(), bitmapPairList);
			}
		}
	}
	
	private static enum BitmapType {
		FACE,
		MASKED_FACE,
		SKIN,
		UPPER_SKIN
	}
	
	private static enum SizeType {
		THUMB,
		ORG
	}

}
