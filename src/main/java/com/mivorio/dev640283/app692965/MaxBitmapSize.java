package com.mivorio.dev640283.app692965;

/** The largest bitmap the hardware canvas can draw, as MaxTextureSizeLinearLayout measured it. */
final class MaxBitmapSize {
    static int width = 2048;
    static int height = 2048;

    private MaxBitmapSize() {
    }
}
