// Stand-in for the KSY player SDK: media info of the prepared source.
package com.ksyun.media.player;

public class MediaInfo {
    public KSYMediaMeta mMeta;
}
