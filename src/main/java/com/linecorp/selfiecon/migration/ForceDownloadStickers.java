package com.linecorp.selfiecon.migration;

/**
 * The stickers whose old resource files are not moved into the new resource folder, so that they
 * are downloaded again. Both migrations move the same old folder, so the set is the one of 4.0.0.
 */
public class ForceDownloadStickers extends ForceDownloadStickers400 {
}
