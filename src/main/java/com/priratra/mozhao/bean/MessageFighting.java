/*
 * Serializable match message holding a type, score and answer fields, a level and a group field.
 * The MSG_TYPE_ constants are eleven distinct codes from 1 to 11, covering join, exit, start,
 * dissolve, questions, answers, results, level switching and rejoining.
 */
package com.priratra.mozhao.bean;

import java.io.Serializable;

public class MessageFighting implements Serializable {

    public int type;
    public int score;
    public int index;
    public int totalScore;
    public int answerSelected;
    public int resultId;
    public int level;

    /**
     * Static constants are not part of the serialized form; only the instance fields are written.
     */
    public final static int MSG_TYPE_JOIN = 1;
    public final static int MSG_TYPE_EXIT = 2;
    public final static int MSG_TYPE_START = 3;
    public final static int MSG_TYPE_DISSOLVE = 4;
    public final static int MSG_TYPE_START_QUESTION = 5;
    public final static int MSG_TYPE_ANSWER = 6;
    public final static int MSG_TYPE_RESULT = 7;
    public final static int MSG_TYPE_GET_QUESTION = 8;
    public final static int MSG_TYPE_RESULT_ID = 9;
    public final static int MSG_TYPE_SWITCH_COMPLEXITYLEVEL = 10;
    public final static int MSG_TYPE_JOIN_AGAIN = 11;

    public String TIMGroup;
}
