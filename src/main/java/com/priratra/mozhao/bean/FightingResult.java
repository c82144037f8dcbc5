/*
 * Serializable result for one player: identity, total score and an array of individual scores.
 */
package com.priratra.mozhao.bean;

import java.io.Serializable;

public class FightingResult implements Serializable {

    public int user_id;
    public String avatar;
    public String nickname;
    public int total_score;
    public int[] scoreList;

}
