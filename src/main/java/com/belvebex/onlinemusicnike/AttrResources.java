package com.belvebex.onlinemusicnike;

/** The attribute sets that the app's custom views read, by the index order of their attributes. */
public final class AttrResources {

    private AttrResources() {
    }

    public static final class Styleable {

        /** aspect (flags: width=1, height=2), heightRatio, parentId, widthRatio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
