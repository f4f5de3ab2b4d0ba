/*
 * Narrows the generic overview API to StickerSet items.
 */
package com.linecorp.lineselfie.android.resource.api;

import com.linecorp.lineselfie.android.model.StickerSet;

public interface StickerSetOverviewApi extends GenericOverviewApi<StickerSet> {

}
