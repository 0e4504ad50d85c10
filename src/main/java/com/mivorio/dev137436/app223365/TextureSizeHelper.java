package com.mivorio.dev137436.app223365;

/**
 * The largest bitmap that a canvas can draw, in pixels; 0 while unknown. Set by MaxTextureSizeView,
 * or fixed by the dashboard before ICS, and read by ImageLoader.
 */
public class TextureSizeHelper {

    public static int maxWidth = 0;
    public static int maxHeight = 0;
}
