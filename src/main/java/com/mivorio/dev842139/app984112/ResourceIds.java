package com.mivorio.dev842139.app984112;

/** Resource ids that the code reads under its own names. */
final class ResourceIds {
    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
