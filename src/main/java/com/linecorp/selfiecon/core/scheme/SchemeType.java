/*
 * Maps URIs to launch intents: each constant holds a scheme, host and path to match and overrides
 * buildIntent to pick the splash or main screen. findSchemeType walks the constants in declaration
 * order, comparing the three parts case-insensitively and then calling checkNecessaryParameters,
 * which accepts any URI by default and demands certain query names for the LINE entries. Unmatched
 * URIs fall back to NEED_TO_UPGRADE. The LINE entries read mid and groupid into a LaunchParam and
 * route it through the splash screen while SelfieconMigrator400 reports that migration is needed.
 */
package com.linecorp.selfiecon.core.scheme;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.linecorp.lineselfie.android.activity.SplashActivity;
import com.linecorp.selfiecon.activity.MainActivity;
import com.linecorp.selfiecon.activity.param.LaunchParam;
import com.linecorp.selfiecon.migration.SelfieconMigrator400;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public enum SchemeType {

    // lineselfie 스킴
    LINESELFIE_DEFAULT("lineselfie", "", "") {
        @Override
        Intent buildIntent(Context context, Uri uri) {
            return SplashActivity.buildIntent(context);
        }
    },

    // ycon 스킴
    YCON_LAUNCH_FROM_PUSH("ycon", "launch", "") {
        @Override
        Intent buildIntent(Context context, Uri uri) {
            return SplashActivity.buildIntent(context, true);
        }
    },

    YCON_DEFAULT("ycon", "", "") {
        @Override
        Intent buildIntent(Context context, Uri uri) {
            return SplashActivity.buildIntent(context);
        }
    },

    YCON_HOME_DIRECT("ycon", "home", "/direct") {
        @Override
        Intent buildIntent(Context context, Uri uri) {
            return MainActivity.buildIntent(LaunchParam.buildFromYcon(), context);
        }
    },

    // LINE에서 실행한 경우
    YCON_HOME_LINESEND("ycon", "home", "/linesend") {
        @Override
        Intent buildIntent(Context context, Uri uri) {
            // Either value may be null, since the parameter check only requires one of the two
            // names to be present.
            String mid = uri.getQueryParameter("mid");
            String groupId = uri.getQueryParameter("groupid");

            LaunchParam launchParam = LaunchParam.buildFromLine(mid, groupId);

            // While migration is needed, the splash intent carries the LaunchParam instead of
            // MainActivity receiving it directly.
            if (SelfieconMigrator400.needMigration()) {
                return SplashActivity.buildIntentForLine(launchParam, context);
            }

            return MainActivity.buildIntentForLineSend(launchParam, context);
        }

        @Override
        public boolean checkNecessaryParameters(Uri uri) {
            Set<String> parameters = getQueryParameterNames(uri);

            return (parameters.contains("mid") ||
                    parameters.contains("groupid"));
        }
    },

    // LINE Sticker
    YCON_HOME_LINESTICKER("ycon", "home", "/linesticker") {
        @Override
        Intent buildIntent(Context context, Uri uri) {
            String mid = uri.getQueryParameter("mid");
            String groupId = uri.getQueryParameter("groupid");
            String stickerId = uri.getQueryParameter("stickerid");

            LaunchParam launchParam = LaunchParam.buildFromLine(mid, groupId);
            if (SelfieconMigrator400.needMigration()) {
                return SplashActivity.buildIntentForLine(launchParam, context);
            } else {
                // Keeps only the part after the first dot, so "pack.123" becomes "123"; a value
                // with no dot, or with its first dot at index 0, is passed on unchanged.
                int index = stickerId.indexOf(".");
                if (index > 0) {
                    stickerId = stickerId.substring(index+1);
                }

                return MainActivity.buildIntentForLineSticker(launchParam, context, stickerId);
            }
        }

        @Override
        public boolean checkNecessaryParameters(Uri uri) {
            Set<String> parameters = getQueryParameterNames(uri);

            // Needs stickerid plus at least one of mid or groupid; if stickerid is missing, this
            // entry fails its check and the URI can end at NEED_TO_UPGRADE.
            return ((parameters.contains("mid") || parameters.contains("groupid")) &&
                    parameters.contains("stickerid"));
        }
    },

    // LINE my sticker
    YCON_HOME_LINEMYSTICKER("ycon", "home", "/linemysticker") {
        @Override
        Intent buildIntent(Context context, Uri uri) {
            String mid = uri.getQueryParameter("mid");
            String groupId = uri.getQueryParameter("groupid");

            LaunchParam launchParam = LaunchParam.buildFromLine(mid, groupId);
            if (SelfieconMigrator400.needMigration()) {
                return SplashActivity.buildIntentForLine(launchParam, context);
            }

            return MainActivity.buildIntentForLineMySticker(launchParam, context);
        }

        @Override
        public boolean checkNecessaryParameters(Uri uri) {
            Set<String> parameters = getQueryParameterNames(uri);

            return (parameters.contains("mid") || parameters.contains("groupid"));
        }
    },

    // 서버 스킴
    HTTP_SELFIE_LINE_ME_GO("http", "alpha.example", "/go") {
        @Override
        Intent buildIntent(Context context, Uri uri) {
            return SplashActivity.buildIntent(context);
        }
    },

    HTTP_SELFIE_LINE_ME_BETA_GO("http", "alpha-staging.example", "/go") {
        @Override
        Intent buildIntent(Context context, Uri uri) {
            return SplashActivity.buildIntent(context);
        }
    },

    HTTP_YCON_LINE_ME_GO("http", "omega.example", "/go") {
        @Override
        Intent buildIntent(Context context, Uri uri) {
            return SplashActivity.buildIntent(context);
        }
    },

    HTTP_YCON_LINE_ME_BETA_GO("http", "omega-staging.example", "/go") {
        @Override
        Intent buildIntent(Context context, Uri uri) {
            return SplashActivity.buildIntent(context);
        }
    },

    // else
    NEED_TO_UPGRADE("ycon", "upgrade", "") {
        @Override
        Intent buildIntent(Context context, Uri uri) {
            // Builds a launcher-style main intent on SplashActivity, so any URI with no matching
            // entry starts the app the way its icon does.
            Intent intent = new Intent(context, SplashActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            return intent;
        }
    };

    /**
     * Compared with equalsIgnoreCase against the URI's getScheme, getHost and getPath; an empty
     * value matches only an empty URI part.
     */
    final String scheme;
    final String host;
    final String path;

    SchemeType(String scheme, String host, String path) {
        this.scheme = scheme;
        this.host = host;
        this.path = path;
    }

    /**
     * Default accepts any URI; only the three LINE entries override it to require query names.
     */
    public boolean checkNecessaryParameters(Uri uri) {
        return true;
    }

    public static SchemeType findSchemeType(Uri uri) {
        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();

        SchemeType result = null;

        // The loop stops at the first constant whose three parts match and whose parameter check
        // passes; a failed check lets later constants be tried.
        for (SchemeType type : SchemeType.values()) {
            if (type.scheme.equalsIgnoreCase(scheme) &&
                    type.host.equalsIgnoreCase(host) &&
                    type.path.equalsIgnoreCase(path) &&
                    type.checkNecessaryParameters(uri)) {
                result = type;
                break;
            }
        }

        if (result == null) {
            result = NEED_TO_UPGRADE;
        }

        return result;
    }

    /**
     * Collects decoded query parameter names by splitting the encoded query on '&' and taking each
     * piece up to its first '='; names without a value still count. For example,
     * "mid=a&groupid&x=1" gives mid, groupid and x.
     */
    public Set<String> getQueryParameterNames(Uri uri) {
        // Only hierarchical URIs have a query to split here.
        if (uri.isOpaque()) {
            throw new UnsupportedOperationException("This isn't a hierarchical URI.");
        }

        String query = uri.getEncodedQuery();
        if (query == null) {
            return Collections.emptySet();
        }

        Set<String> names = new LinkedHashSet<>();
        int start = 0;
        do {
            int next = query.indexOf('&', start);
            int end = (next == -1) ? query.length() : next;

            int separator = query.indexOf('=', start);
            // An '=' beyond the current '&' belongs to a later parameter, so the name ends at end
            // instead; in the example, the '=' found from "groupid" lies in "x=1", so the name is
            // "groupid".
            if (separator > end || separator == -1) {
                separator = end;
            }

            String name = query.substring(start, separator);
            names.add(Uri.decode(name));

            // Move start to the next parameter.
            start = end + 1;
        } while (start < query.length());

        // LinkedHashSet keeps first-seen order and collapses repeated names to one entry; callers
        // get a set they cannot modify.
        return Collections.unmodifiableSet(names);
    }

    /**
     * Each constant returns the intent to start; SchemeDispatcher then adds task and result flags
     * to it.
     */
    abstract Intent buildIntent(Context context, Uri uri);
}
