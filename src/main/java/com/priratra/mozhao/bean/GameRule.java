/*
 * Holds one game rule as a title and its lines of text, and offers getters only.
 */
package com.priratra.mozhao.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class GameRule implements Serializable {

    private String title;
    private ArrayList<String> content;

    public String getTitle() {
        return title;
    }

    public ArrayList<String> getContent() {
        return content;
    }
}
