package com.priratra.mozhao;

/**
 * The attribute arrays that the custom widgets read by index, in that index order
 * (res/values/attrs.xml declares the attributes).
 */
public final class AppStyleables {

    public static final class Styleable {
        public static final int[] PercentageRing = R.styleable.PercentageRing;
        public static final int[] FightingScoreIndicatorView = R.styleable.FightingScoreIndicatorView;
    }
}
