// Stand-in for the Tencent IM SDK: group settings, a plain holder.
package com.tencent.imsdk;

public class TIMGroupSettings {
    private Options groupInfoOptions;

    public void setGroupInfoOptions(Options options) {
        groupInfoOptions = options;
    }

    public static class Options {
    }
}
