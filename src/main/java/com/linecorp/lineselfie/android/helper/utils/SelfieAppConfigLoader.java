/*
 * Reads key=value settings from a properties file at the root of external storage and exposes them
 * through typed getters with fallbacks. The constructor calls load, which replaces config with a
 * fresh Properties; if the file is absent or unreadable, config stays empty and every getter
 * returns its default. Each getter reads, trims and parses its key on every call and swallows
 * parse errors, so an invalid value behaves like a missing one. toString gathers all of them into
 * one diagnostic text.
 */
package com.linecorp.lineselfie.android.helper.utils;

import android.os.Environment;

import com.linecorp.lineselfie.android.helper.MemoryStrategy;
import com.linecorp.lineselfie.android.resource.model.ServerType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Properties;
import java.util.logging.Level;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.Phase;
import jp.quatenex.common.android.image.HandyProfiler;

public class SelfieAppConfigLoader {
    public static final String RELEASE_SERVER = "RELEASE";

    public static final String KEY_DEBUG = "debug";
    public static final String KEY_LAN_SERVER = "lan_server";
    public static final String KEY_CAMERA_SERVER = "line_api_server";
    public static final String KEY_STRICT_MODE = "strict_mode";
    public static final String KEY_IMAGE_LOGGER_LEVEL = "image_logger_level";
    public static final String KEY_PHASE = "phase";
    public static final String KEY_FORCE_LANDSCAPE_FLAG = "force_landscape_flag";
    public static final String KEY_INVITE_MSG_AVAILABLE = "invite_msg_available_minute";

    /**
     * Kept as a string so it can serve as the getProperty default; the literal fallback in
     * getInviateMsgAvailable has the same value.
     */
    public static final String DEFAULT_INVITE_MSG_AVAILABLE = "10080";

    /**
     * Computed once, when the class loads.
     */
    public static final String DEFAULT_CONFIG_FILE_NAME = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/selfie-app-config.properties";

    protected static final LogObject LOG = new LogObject("line-selfie");

    /**
     * Replaced on every load call, so calling load again rereads the file from scratch.
     */
    Properties config;

    public SelfieAppConfigLoader() {
        this.load();
    }

    public void load() {
        HandyProfiler profiler = new HandyProfiler(LOG);

        this.config = new Properties();
        FileInputStream fis = null;
        try {
            // A missing file throws here and is swallowed, leaving config empty.
            fis = new FileInputStream(new File(DEFAULT_CONFIG_FILE_NAME));
            this.config.load(fis);
        } catch (Exception e) {
            // SKIP
        } finally {
            // Runs in finally, so the load time is logged whether or not reading succeeded.
            profiler.tockWithInfo("load config");
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // SKIP
                }
            }
        }
    }

    public String toString() {
        // "#,###" groups thousands, so a maxMemory of 268435456 prints as "268,435,456".
        DecimalFormat df = new DecimalFormat("#,###");
        return String.format(
                "MemoryStrategy = %s\n"
                        + "MaxMemory = %s\n"
                        + "DebugMode = %s\n"
                        + "StrictMode = %s\n"
                        + "ImageLoggerLevel = %s\n"
                        + "phase = %s\n"
                        + "getLANServerPhaseType = %s\n"
                        + "getLineApiServerType = %s\n"
                        + "ForceLandscapeFlag = %s\n"
                        + "InviteMsgAvailable = %s\n",
                MemoryStrategy.strategy,
                df.format(Runtime.getRuntime().maxMemory()),
                this.getDebug(),
                this.getStrictMode(),
                this.getImageLoggerLevel(),
                this.getPhase(),
                this.getLANServerPhaseType(),
                this.getLineApiServerType(),
                this.getForceLandscapeFlag(),
                this.getInviateMsgAvailable());
    }

    public boolean getDebug() {
        // Only "true" in any case, with surrounding whitespace trimmed, enables the flag: " TRUE "
        // gives true, while "yes" or "1" gives false.
        return this.config.getProperty(KEY_DEBUG, "false").trim().equalsIgnoreCase("true");
    }

    public boolean getStrictMode() {
        return this.config.getProperty(KEY_STRICT_MODE, "false").trim().equalsIgnoreCase("true");
    }

    public Level getImageLoggerLevel() {
        Level logLevel = Level.OFF;
        try {
            // Uppercasing lets "info" parse as INFO; any name or number that Level.parse rejects
            // leaves OFF.
            logLevel = Level.parse(
                    this.config.getProperty(KEY_IMAGE_LOGGER_LEVEL, "OFF").toUpperCase().trim());
        } catch (Exception e) {
            // SKIP
        }
        return logLevel;
    }

    public LANHelper.ServerPhase getLANServerPhaseType() {
        LANHelper.ServerPhase result = LANHelper.ServerPhase.RELEASE;
        try {
            // valueOf needs an exact constant name after uppercasing and trimming; anything else
            // keeps RELEASE. getLineApiServerType and getPhase behave the same way.
            result = LANHelper.ServerPhase.valueOf(
                    this.config.getProperty(KEY_LAN_SERVER, "RELEASE").toUpperCase().trim());
        } catch (Exception e) {
            // SKIP
        }
        return result;
    }

    public ServerType getLineApiServerType() {
        ServerType result = ServerType.RELEASE;
        try {
            result = ServerType.valueOf(
                    this.config.getProperty(KEY_CAMERA_SERVER, "RELEASE").toUpperCase().trim());
        } catch (Exception e) {
            // SKIP
        }
        return result;
    }

    public Phase getPhase() {
        Phase result = Phase.RELEASE;
        try {
            result = Phase.valueOf(this.config
                    .getProperty(KEY_PHASE, "RELEASE")
                    .toUpperCase()
                    .trim());
        } catch (Exception e) {
            // SKIP
        }
        return result;
    }

    public boolean getForceLandscapeFlag() {
        boolean result = false;
        try {
            result = this.config.getProperty(KEY_FORCE_LANDSCAPE_FLAG, "false")
                    .trim()
                    .equalsIgnoreCase("true");
        } catch (Exception e) {
            // do nothing
        }
        return result;
    }

    public int getInviateMsgAvailable() {
        // Because the fallback equals the default string, a missing key and an unparsable value
        // both give 10080, while " 60 " is trimmed and gives 60.
        int result = 10080;
        try {
            result = Integer.parseInt(
                    this.config.getProperty(KEY_INVITE_MSG_AVAILABLE, DEFAULT_INVITE_MSG_AVAILABLE).trim());
        } catch (Exception e) {
            // do nothing
        }
        return result;
    }
}
