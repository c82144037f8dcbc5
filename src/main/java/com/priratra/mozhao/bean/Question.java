/*
 * Holds a quiz question with its answer choices, the right choice, a remote video address and,
 * once the video is downloaded, its local copy.
 */
package com.priratra.mozhao.bean;

import java.io.Serializable;
import java.util.List;

/**
 * video_local_uri is set on the client once the video is downloaded; the server does not send it.
 */
public class Question implements Serializable {

    private int id;
    private String question;
    private List<String> choose;
    private int true_choose;
    private String video_url;
    private String video_local_uri;

    public int getId() {
        return id;
    }

    public String getQuestion() {
        return question;
    }

    public List<String> getChoose() {
        return choose;
    }

    public int getTrue_choose() {
        return true_choose;
    }

    public String getVideo_url() {
        return video_url;
    }

    public String getVideo_local_uri() {
        return video_local_uri;
    }

    /**
     * This is the only setter, so every other field is read-only on the client.
     */
    public void setVideo_local_uri(String video_local_uri) {
        this.video_local_uri = video_local_uri;
    }
}
