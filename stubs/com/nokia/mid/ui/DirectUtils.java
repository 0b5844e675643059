package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the phone's Nokia UI DirectUtils: the DirectGraphics it hands out draws with
 * MIDP 2.0's Graphics.drawRegion and the matching Sprite transform. The horizontal flip is
 * applied before the rotation.
 */
public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(final Graphics g)
    {
        return new DirectGraphics()
        {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation)
            {
                boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
                int transform;
                switch ((manipulation & ~FLIP_HORIZONTAL) % 360)
                {
                case 90:
                    transform = flip ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT270;
                    break;
                case 180:
                    transform = flip ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
                    break;
                case 270:
                    transform = flip ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT90;
                    break;
                default:
                    transform = flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
