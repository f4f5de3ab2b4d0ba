/*
 * Holds the process-wide ServerPhase in static state; it stays RELEASE until setServerPhase
 * replaces it.
 */
package com.linecorp.selfiecon.infra.model;

public class ServerPhaseHolder {
    private ServerPhaseHolder() {
    }

    private static ServerPhase serverPhase = ServerPhase.RELEASE;

    public static void setServerPhase(ServerPhase lineApiServerPhase) {
        serverPhase = lineApiServerPhase;
    }

    public static ServerPhase getServerPhase() {
        return serverPhase;
    }
}
