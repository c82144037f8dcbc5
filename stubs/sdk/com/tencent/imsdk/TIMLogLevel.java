// Stand-in for the Tencent IM SDK: log levels.
package com.tencent.imsdk;

public enum TIMLogLevel {
    DEBUG
}
