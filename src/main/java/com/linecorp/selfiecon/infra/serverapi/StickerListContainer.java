/*
 * Gson target for a sticker set detail reply: its sticker list.
 */
package com.linecorp.selfiecon.infra.serverapi;

import com.linecorp.selfiecon.core.model.StickerCoreData;

import java.util.List;

public class StickerListContainer {
    public List<StickerCoreData> stickerList;
}
