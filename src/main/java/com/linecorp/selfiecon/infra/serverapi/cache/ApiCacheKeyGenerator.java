/*
 * Builds cache key strings by appending the arguments directly to a fixed path prefix, with no
 * separator between the parts.
 */
package com.linecorp.selfiecon.infra.serverapi.cache;

public class ApiCacheKeyGenerator {

	private static final String SEED_CATEGORI_STICKER_LIST = "/v2/sticker/category/";

	private static final String SEED_STICKER_DETAIL = "/v2/sticker/detail/";

	private static final String SEED_STICKER_SET_LIST = "/v2/sticker/stickerset_list/";

	private static final String SEED_STICKER_SET_DETAIL = "/v2/sticker/stickerset_detail/";

	private static final String SEED_FIXED_SHAPE_LIST = "/v2/sticker/fixedShapes/";
	
	public static String generateCategoryStickerList(String categoryId, String mode, String occasion) {
		return SEED_CATEGORI_STICKER_LIST + categoryId + mode + occasion;
	}

	public static String generateStickerDetail(String sticker_id, String mode, String occasion) {
		return SEED_STICKER_DETAIL + sticker_id + mode  + occasion;
	}

	/**
	 * For example, mode "a" and occasion "b" give "/v2/sticker/stickerset_list/ab"; because
	 * nothing separates the parts, different splits of the same characters produce the same key.
	 */
	public static String generateStickerSetList(String mode, String occasion) {
		return SEED_STICKER_SET_LIST + mode + occasion;
	}

	public static String generateStickerSetDetail(String set_id, String mode, String occasion) {
		return SEED_STICKER_SET_DETAIL + set_id + mode + occasion;
	}
	
	public static String generateFixedShapeList(String occasion) {
		return SEED_FIXED_SHAPE_LIST + occasion;
	}
}
