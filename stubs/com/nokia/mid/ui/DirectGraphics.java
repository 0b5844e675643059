package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the phone's Nokia UI DirectGraphics: only the members the game calls. The
 * manipulation is a counter-clockwise rotation in degrees (0, 90, 180, 270), optionally OR-ed
 * with FLIP_HORIZONTAL.
 */
public interface DirectGraphics
{
    int FLIP_HORIZONTAL = 8192;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
