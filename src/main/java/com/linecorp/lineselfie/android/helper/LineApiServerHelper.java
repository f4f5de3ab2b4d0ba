/*
 * Keeps one process-wide server choice, starting at RELEASE, and hands out its API base URL and
 * storage URL. setServerType switches the choice for every later getServer and getObsServer call.
 */
package com.linecorp.lineselfie.android.helper;

/**
 * LineSelfie Api Server Helper
 */
public class LineApiServerHelper {

    public enum ServerType {

        ALPHA("https://service.example/", "http://storage-one.example"),
        BETA("https://service.example/", "http://storage-one.example"),
        STAGE("https://service.example/", "http://storage-two.example"),
        RELEASE("https://service.example/", "http://storage.example");

        public String server;
        public String obsServer;

        ServerType(String server, String obsServer) {
            this.server = server;
            this.obsServer = obsServer;
        }

        /**
         * Changes the shared enum constant itself, so the new URL holds for every user of that
         * constant for the rest of the process.
         */
        public void setServer(String server) {
            this.server = server;
        }

        public String getServer() {
            return this.server;
        }
    }

    protected static ServerType serverType;

    static {
        // Until setServerType is called, the getters return the RELEASE URLs.
        serverType = ServerType.RELEASE;
    }

    public static void setServerType(final ServerType serverType) {
        LineApiServerHelper.serverType = serverType;
    }
    
    public static String getServer() {
        return serverType.server;
    }
    
    public static String getObsServer() {
        return serverType.obsServer;
    }
    
}
