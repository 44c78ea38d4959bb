package com.belvebex.onlinemusicnike;

/** SKELETON. */
public final class AttrResources {
    public static final class Styleable {
        public static final int[] AspectRatioImageView = new int[0];
    }
}
