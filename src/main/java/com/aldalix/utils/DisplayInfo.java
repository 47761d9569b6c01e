package com.aldalix.utils;

/**
 * Screen size in pixels, its area and its width / height ratio.
 */
public class DisplayInfo {
    public final int width;
    public final int height;
    public final double area;
    public final double aspectRatio;

    public DisplayInfo(int width, int height, double area, double aspectRatio) {
        this.width = width;
        this.height = height;
        this.area = area;
        this.aspectRatio = aspectRatio;
    }
}
