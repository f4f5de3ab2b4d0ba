/*
 * Maps each build phase to the API ServerPhase, the LineNotice phase and the nstat Phase it uses.
 * ALPHA and BETA use beta values for all three. STAGE uses the release server and REAL notices but
 * the beta nstat phase, and REAL uses release values throughout. toString returns a multi-line
 * diagnostic instead of the bare name.
 */
package com.linecorp.selfiecon.infra.model;

import com.linecorp.selfiecon.core.MemoryStrategy;

import java.text.DecimalFormat;

import jp.quatenex.android.commons.lang.Phase;
import jp.quatenex.common.android.notice.model.LineNoticePhase;

public enum BuildPhase {
    ALPHA(ServerPhase.BETA, LineNoticePhase.BETA, Phase.BETA),
    BETA(ServerPhase.BETA, LineNoticePhase.BETA, Phase.BETA),
    STAGE(ServerPhase.RELEASE, LineNoticePhase.REAL, Phase.BETA),
    REAL(ServerPhase.RELEASE, LineNoticePhase.REAL, Phase.RELEASE);

    public ServerPhase serverPhase;
    public LineNoticePhase lineNoticePhase;
    public Phase nStatePhase;

    BuildPhase(ServerPhase serverPhase, LineNoticePhase lineNoticePhase, Phase nStatePhase) {
        this.serverPhase = serverPhase;
        this.lineNoticePhase = lineNoticePhase;
        this.nStatePhase = nStatePhase;
    }

    @Override
    public String toString() {
        DecimalFormat df = new DecimalFormat("#,###");

        // super.toString gives the constant's name, and the heap size uses thousands separators,
        // e.g. 268435456 is shown as "268,435,456".
        return new StringBuilder()
                .append("\nMemoryStrategy = ").append(MemoryStrategy.strategy)
                .append("\nMaxMemory = ").append(df.format(Runtime.getRuntime().maxMemory()))
                .append("\nBuildPhase = ").append(super.toString())
                .append("\nServerPhase = ").append(serverPhase)
                .append("\nLAN = ").append(lineNoticePhase)
                .append("\nnState = ").append(nStatePhase)
                .toString();
    }
}
