package syrara;

import javax.microedition.lcdui.Image;

/**
 * This class only holds image references. Nothing here loads them, and every slot stays null until
 * assigned.
 */
public final class ImageBank
{
    Image[] tiles = new Image[20];

    Image bgTop;
    Image bgBottom;
    Image bgLeft;
    Image bgRight;

    Image cornerTopLeft;
    Image cornerTopRight;
    Image cornerBottomLeft;
    Image cornerBottomRight;

    Image edgeTop;
    Image edgeBottom;
    Image edgeLeft;
    Image edgeRight;

    Image iconA;
    Image iconB;
    Image []digits = new Image[3]; // there is 3 images in total
    Image cursor;
    Image arrow;
    Image titleImage;
    Image logo;
    Image button;
}
