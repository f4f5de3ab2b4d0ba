/*
 * Log codes with message templates, grouped by number range: file and folder IO, migration, and
 * DB. A "W" prefix marks a warning and an "E" prefix marks an error. Each %s in formatMsg is a
 * slot for String.format, so W1002 needs two arguments.
 */
package com.linecorp.selfiecon.infra.line;

public enum NeloWarning {
    // 1000 - 2999 : file , folder IO
    W1000("W1000", "%s is not exist"),
    W1001("W1001", "cannot find stickerSet : %s"),
    W1002("W1002", "stickerId is not valid : %s-%s"),
    W1003("W1003", "stickerSet Container is empty :%s"),
    E1000("E1000", "create file failed:%s"),
    E1001("E1001", "create file failed:%s"),

    // migration
    E2000("E2000", "migration420 failed at %s"),

    // 3000 - : DB
    E3000("E3000", "%s populate failed."),
    E3001("E3001", "insert failed (%s)"),
    E3002("E3002", "insert list failed"),

    EDN_TAG("E9999", "end_tag");

    public String code;
    public String formatMsg;

    NeloWarning(String code, String formatMsg) {
        this.code = code;
        this.formatMsg = formatMsg;
    }
}
