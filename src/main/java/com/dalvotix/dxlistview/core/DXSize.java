package com.dalvotix.dxlistview.core;

/**
 * A width and height in pixels.
 */
public class DXSize {
    public int width;
    public int height;

    public DXSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
