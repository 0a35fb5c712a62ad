package com.dalvotix.dxlistview.layouts;

/**
 * What layoutSubviews returns.
 */
public class LayoutResult {
}
