/*
 * Holds the game's shared Image references in package-private fields, with fixed slot arrays for
 * actor images and backgrounds; it only stores references and loads or draws nothing itself.
 */
package syrara;

import javax.microedition.lcdui.Image;

public final class ImageBank
{
    Image[] actorImages = new Image[20];

    Image pressAnyKey;
    Image menuList;
    Image notSavedImage;
    Image optionMenu;

    Image manualMenu;
    Image submenuList;
    Image pauseImage;
    Image rankTitle;

    Image congratsBackground;
    Image congratsGuy;
    Image gameOverImage;
    Image numberDigits;

    Image forkIcon;
    Image portraitIcon;
    Image []backgrounds = new Image[3]; // there is 3 images in total
    Image cursor;
    Image arrowImage;
    Image titleBackground;
    Image handImage;
    Image moviesImage;
}
