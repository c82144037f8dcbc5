// Stand-in for the KSY player SDK: meta of the prepared source. The stand-in fetches and decodes
// nothing, so only the prepare time is measured; network times are 0 and the codec is unknown ("").
package com.ksyun.media.player;

import android.os.Bundle;

public class KSYMediaMeta {
    static final String PREPARE_COST = "prepare_cost";
    private long prepareCost;

    public static KSYMediaMeta parse(Object meta) {
        if (!(meta instanceof Bundle)) {
            return null;
        }
        KSYMediaMeta m = new KSYMediaMeta();
        m.prepareCost = ((Bundle) meta).getLong(PREPARE_COST);
        return m;
    }

    public long getAnalyzeDnsTime() {
        return 0;
    }

    public long getConnectTime() {
        return 0;
    }

    public long getFirstDataTime() {
        return 0;
    }

    public long getPrepareCostTime() {
        return prepareCost;
    }

    public String getVideoCodec() {
        return "";
    }
}
