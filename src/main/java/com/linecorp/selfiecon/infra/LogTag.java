/*
 * Six static loggers, created once when the class loads, are picked by area; FileUtils, for
 * example, logs its warnings and debug traces through LOG_INFRA, whose tag is "infra".
 */
package com.linecorp.selfiecon.infra;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * The loggers the program's parts share, one tag each.
 */
public class LogTag {
    public static final LogObject LOG_CAMERA = new LogObject("camera");
    public static final LogObject LOG_CORE = new LogObject("core");
    public static final LogObject LOG_INFRA = new LogObject("infra");
    public static final LogObject LOG_MAIN = new LogObject("main");
    public static final LogObject LOG_MIGRATION = new LogObject("migration");
    public static final LogObject LOG_SHARE_LINE = new LogObject("shareLine");
}
