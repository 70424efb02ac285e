package syrara;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    boolean enabled;
    int type, action;
    int prevX;
    int prevY;
    int climbFrames, spawnX, stepSlots, spawnAction;
    int spawnY, pressedKey, hintKey;
    byte awaitingKey;
    int stepIndex, lastFrame, lives, finishCounter, wrongCount, speed, moveX;
    int[] progress = new int[2];
    int collisionRectCount; // collision rectangle count of the last frame read by load()
    int moveY, holdTime, loopStart, scrollDir, savedScrollDir, slideCount;

    int[] stepKey = new int[20];
    int[] passAction = new int[20];
    int[] failAction = new int[20];
    int[] partsD = new int[20];
    int[] partsE = new int[20];
    int[] partsF = new int[20];
    int[] partsG = new int[20];
    int failHoldFrames = -1;

    /**
     * 构造函数
     */
    public Sprite() {
    }

    // Flip block mapping for 8-directional transforms (0-7)
    private static int[][] MIRROR_MAP = {
        {0, 1, 2, 3, 4, 5, 6, 7},
        {1, 0, 3, 2, 5, 4, 7, 6},
        {2, 3, 0, 1, 6, 7, 4, 5},
        {3, 2, 1, 0, 7, 6, 5, 4},
        {4, 6, 5, 7, 0, 2, 1, 3},
        {5, 7, 4, 6, 1, 3, 0, 2},
        {6, 4, 7, 5, 2, 0, 3, 1},
        {7, 5, 6, 4, 3, 1, 2, 0}
    };

    /**
     * 载入动画
     * @param fileName
     * @param image Image: 动画用到的图片
     */
    public final void load(String fileName, Image image) {
        // read from resource file
        DataInputStream espData = null;
        try {
            espData = new DataInputStream(getClass().getResourceAsStream(fileName));
            int i;

            // 判断format有没有对
            // there is 4 bytes for here
            i = espData.readInt();
            // The format marker, version byte 0x21 and byte-order byte 1 must all match exactly,
            // or loading stops here and the sprite stays unloaded.
            if (i != 1397772888) {
                throw (new Exception("invalid SpriteX format\n"));
            }
            // 判断version有没有对
            // there is 1 byte for here
            i = espData.readByte();
            if (i != (byte) 0x21) {
                throw (new Exception("version no matching\n"));
            }
            // 判断顺序有没有对
            // there is 1 byte for here
            i = espData.readByte();
            if (i != 1) {
                throw (new Exception("byte sequence error\n"));
            }

            // source part
            // read in the source array
            // there is 16 * count + 4 bytes for here
            // 4 bytes is readInt count bytes
            sourceRectCount = espData.readInt();
            sources = new int[sourceRectCount][4];
            for (int e = 0; e < sourceRectCount; e++) {
                sources[e][0] = espData.readInt(); // source: there is 4 bytes
                sources[e][1] = espData.readInt(); // source: there is 4 bytes
                sources[e][2] = espData.readInt(); // source: there is 4 bytes
                sources[e][3] = espData.readInt(); // source: there is 4 bytes
            }

            // frame part
            // there is 4 bytes for here
            frameArrayCount = espData.readInt();

            // create a 2-dim array
            frames = new int[frameArrayCount][];
            for (int e = 0; e < frameArrayCount; e++) {
                // read in a frame-array
                // there is (28 + 16 * partCount + 16 * rectCount + 8 * pointCount) bytes for here
                int partCount = espData.readInt();
                int rectCount = espData.readInt();
                collisionRectCount = rectCount;
                int pointCount = espData.readInt();

                int length;
                // Frame layout in ints is 4 counts, 4 header values, 4 per part, 4 per collision
                // rect and 2 per point. For example, 2 parts, 1 rect and 0 points gives 8 + 8 + 4
                // = 20.
                length = 8
                        + 4 * partCount
                        + 4 * rectCount
                        + 2 * pointCount;

                frames[e] = new int[length];
                int r = 0;
                // Slot 0 holds the array's own length, and slots 1 to 3 hold the part, rect and
                // point counts that the getters use to find each section.
                frames[e][r] = length;
                r++;
                frames[e][r] = partCount;
                r++;
                frames[e][r] = rectCount;
                r++;
                frames[e][r] = pointCount;
                r++;

                // Slots 4 to 7 are copied straight from the file. getAnchorY reads slot 5,
                // getAnchorX reads slot 6 and getCenterX reads slot 7.
                frames[e][r] = espData.readInt(); // there is 4 bytes for here
                r++;
                frames[e][r] = espData.readInt(); // there is 4 bytes for here
                r++;
                frames[e][r] = espData.readInt(); // there is 4 bytes for here
                r++;
                frames[e][r] = espData.readInt(); // there is 4 bytes for here
                r++;

                // Each part is four ints: source index, x offset, y offset and drawRegion
                // transform, in the order paint() reads them.
                for (int t = 0; t < partCount; t++) { // there is (16 * partCount)
                    // bytes for here
                    frames[e][r] = espData.readInt();
                    r++;
                    frames[e][r] = espData.readInt();
                    r++;
                    frames[e][r] = espData.readInt();
                    r++;
                    frames[e][r] = espData.readInt();
                    r++;
                }
                for (int t = 0; t < rectCount; t++) { // there is (16 * rectCount)
                    // bytes for here
                    frames[e][r] = espData.readInt();
                    r++;
                    frames[e][r] = espData.readInt();
                    r++;
                    frames[e][r] = espData.readInt();
                    r++;
                    frames[e][r] = espData.readInt();
                    r++;
                }
                for (int t = 0; t < pointCount; t++) { // there is (8 * pointCount)
                    // bytes for here
                    frames[e][r] = espData.readInt();
                    r++;
                    frames[e][r] = espData.readInt();
                    r++;
                }
            }

            // motion part
            sequenceCount = espData.readInt();
            sequences = new int[sequenceCount][];
            for (int e = 0; e < sequenceCount; e++) {
                int frameCount = espData.readInt();

                // there is 1 byte for here
                int timed = espData.readByte();

                // create a new motion array
                int len;
                // Timed sequences store a frame index and a duration per entry. For example, 3
                // entries gives 4 + 6 = 10 ints, and untimed gives 4 + 3 = 7.
                if (timed == 1) {
                    len = 4 + 2 * frameCount;
                } else {
                    len = 4 + 1 * frameCount;
                }
                sequences[e] = new int[len];
                int r = 0;

                // sequence
                sequences[e][r] = len;
                r++;
                sequences[e][r] = frameCount;
                r++;
                sequences[e][r] = timed;
                r++;
                sequences[e][r] = espData.readInt(); // there is 4 bytes for here
                r++;

                if (timed == 1) {
                    for (int t = 0; t < frameCount; t++) {
                        sequences[e][r] = espData.readInt();
                        r++;
                        sequences[e][r] = espData.readInt();
                        r++;
                    }
                } else {
                    for (int t = 0; t < frameCount; t++) {
                        sequences[e][r] = espData.readInt();
                        r++;
                    }
                }
            }
            // The image is checked only after parsing, so isLoaded becomes true only when both the
            // data and the image are present.
            if (image == null) {
                throw new NullPointerException();
            }
            esImage = image;
            isLoaded = true;

            // close data input stream
            espData.close();

        } // end of try
        catch (Exception e) {
            e.printStackTrace();
            // close data input stream
            try {
                espData.close();
            } catch (Exception ce) {
            }
            return;
        }
    } // end of load

    // 设置当前des为seq[n]
    // 动画重新开始播放
    public final void setSequence(int n) {
        // Only indices read by load() are accepted. Switching always restarts from entry 0 with
        // the frame timer cleared.
        if ((n < 0) || (n >= sequenceCount)) {
            throw new IndexOutOfBoundsException();
        } else {
            sequenceIndex = n;
            frameIndex = 0;           // 当前帧设置为第零帧
            timerStarted = false;  // 设置当前帧播放的计时器为false
        }
    }

    /**
     * 将des切换到下一帧
     */
    public final void nextFrame() {
        long currentTime = System.currentTimeMillis(); // get the current time

        // Untimed sequences never advance here. The frame changes only through frameIndex being
        // set directly.
        if (isTimed()) {
            // this motion is a time driven motion
            if (!timerStarted) {
                // now is the first time to access this frame, so, we should start the timer.
                timerStarted = true;  // change date of timer
                frameStartTime = currentTime;
            }

            // 如果播完了当前帧的持续时间，则切换到下一帧
            int duration = getFrameDuration();
            // Elapsed time is counted in 52 ms steps against the stored duration divided by 100.
            // For example, a stored 500 gives 5 steps, which is 260 ms.
            if ((currentTime - frameStartTime) / 52L >= duration) {
                // switch to next frame
                frameIndex = (frameIndex + 1) % getFrameCount();
                timerStarted = false;   // change date of timer
                frameStartTime = currentTime;
            }
        } // end if (isTimed())
    }

    /**
     * nextFrameAndHold(), 将des切换到下一帧，播到最后一帧后停住，警告：
     *      1：如果des没有在定时播放帧，所有这个函数无效
     *      2：切换帧时会重置timer
     */
    public final void nextFrameAndHold() {

        int f;
        long currentTime;

        currentTime = System.currentTimeMillis(); // get the current time

        if (isTimed()) // this motion is a time driven motion
        {
            if (timerStarted == false) // now is the first time to access this frame, so, we should start the timer.
            {
                timerStarted = true;  // change date of timer
                frameStartTime = currentTime;
            }
            f = getFrameDuration();
            // Same timing rule as nextFrame, but the index advances only up to the last entry and
            // then holds there instead of wrapping.
            if (((currentTime - frameStartTime) / 52) >= f) {
                // switch to next frame, stay on the last one
                if (frameIndex < (getFrameCount() - 1)) {
                    frameIndex++;
                }
                timerStarted = false;   // change date of timer
                frameStartTime = currentTime;
            }
        } // end if (isTimed())
    }

    private int getFrameIndex() {
        if (isTimed()) {
            // Timed entries are pairs, so entry k sits at 4 + 2k. Untimed entries sit at 4 + k.
            return (sequences[sequenceIndex][4 + (frameIndex << 1)]);
        } else {
            return (sequences[sequenceIndex][4 + frameIndex]);
        }
    }

    public final int getFrameCount() {
        return (sequences[sequenceIndex][1]);
    }

    private boolean isTimed() {
        if (sequences[sequenceIndex][2] == 1) {
            return (true);
        } else {
            return (false);
        }
    }

    private int getFrameDuration() {
        // Only meaningful for timed sequences. Callers reach it only after isTimed() returns true.
        return (sequences[sequenceIndex][4 + ((frameIndex << 1)) + 1] / 100);
    }

    private int getPartX(int n) {
        int i = getFrameIndex();
        // Valid n is 0 to rectCount - 1 of the current frame. Anything else throws instead of
        // reading into the point section.
        if ((n < 0) || (n >= frames[i][2])) {
            throw new ArrayIndexOutOfBoundsException();
        } else {
            // Collision rect n starts after the 8 header ints and 4 ints per part. For example, 2
            // parts and rect 1 gives 8 + 8 + 4 = 20. Both position getters add offsetX or offsetY,
            // but the size getters do not.
            return (frames[i][8 + (frames[i][1] << 2) + (n << 2) + 0]
                    + offsetX);
        }
    }

    private int getPartY(int n) {
        int i = getFrameIndex();
        if ((n < 0) || (n >= frames[i][2])) {
            throw new ArrayIndexOutOfBoundsException();
        } else {
            return (frames[i][8 + (frames[i][1] << 2) + (n << 2) + 1]
                    + offsetY);
        }
    }

    private int getPartWidth(int n) {
        int i = getFrameIndex();
        if ((n < 0) || (n >= frames[i][2])) {
            throw new ArrayIndexOutOfBoundsException();
        } else {
            return (frames[i][8 + (frames[i][1] << 2) + (n << 2) + 2]);
        }
    }

    private int getPartHeight(int n) {
        int i = getFrameIndex();
        if ((n < 0) || (n >= frames[i][2])) {
            throw new ArrayIndexOutOfBoundsException();
        } else {
            return (frames[i][8 + (frames[i][1] << 2) + (n << 2) + 3]);
        }
    }

    /**
     * 判断两个精灵是否发生碰撞。精灵为长方形，并且横竖都平行于屏幕
     * @param other     与之发生碰撞的物体（平行于屏幕的多个长方形的并集）
     * @param n         精灵other的第n个长方形
     * @param n2        本精灵（this对象）的第n2个长方形
     * @param colStyle  碰撞方式：包相交、包含
     *                  冲突模式值  = 1,  包相交
     *                  冲突模式值  = 2,  本精灵包含other
     * @return  true：发生碰撞   false：没有发生碰撞
     */
    public final boolean collidesWith(Sprite other, int n, int n2, int colStyle) {
        // The other sprite's rectangle n is fetched first, so an out-of-range n throws even when
        // this sprite has no collision rects.
        if (other.isLoaded && isLoaded) {
            int otherX = other.getPartX(n);
            int otherY = other.getPartY(n);
            int otherW = other.getPartWidth(n);
            int otherH = other.getPartHeight(n);

            // 判断碰撞是否发生
            if (!isLoaded) {
                // 精灵自己没有成功载入
                return false;
            } else {
                // A current frame with no collision rects never collides. Returning here avoids
                // the range exception from getPartX.
                if (frames[getFrameIndex()][2] == 0) {
                    return false;
                }
            }

            int myX = getPartX(n2);
            int myY = getPartY(n2);
            int myW = getPartWidth(n2);
            int myH = getPartHeight(n2);

            if (colStyle == 1) {
                // 两个精灵的矩形相交则为发生碰撞
                return rectsOverlap(myX, myY, myW, myH, otherX, otherY, otherW, otherH);
            }

            if (colStyle == 2) {
                // 本精灵包含other精灵，即other的矩形全部在本精灵范围之内
                return containsRect(myX, myY, myW, myH, otherX, otherY, otherW, otherH);
            }

            // Any colStyle other than 1 or 2 is rejected with an exception rather than returning
            // false.
            throw new ArithmeticException();
        }

        return false;
    }

    /**
     *
     * @param x1    first rectangle x
     * @param y1    first rectangle y
     * @param w1    first rectangle width
     * @param h1    first rectangle height
     * @param x2    second rectangle x
     * @param y2    second rectangle y
     * @param w2    second rectangle width
     * @param h2    second rectangle height
     * @return  true or false
     */
    private static boolean rectsOverlap(int x1, int y1, int w1, int h1,
            int x2, int y2, int w2, int h2) {
        // The comparisons are inclusive, so rectangles that only share an edge count as
        // overlapping. paint() relies on this for clip culling too.
        if ((y2 + h2 >= y1) && (y2 <= y1 + h1)
                && (x2 + w2 >= x1) && (x2 <= x1 + w1)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     *
     * @param rect1_x
     * @param rect1_y
     * @param rect1_width
     * @param rect1_height
     * @param rect2_x
     * @param rect2_y
     * @param rect2_width
     * @param rect2_height
     * @return  rect1包含rect2。
     */
    private static boolean containsRect(int rect1_x, int rect1_y,
            int rect1_width, int rect1_height,
            int rect2_x, int rect2_y,
            int rect2_width,
            int rect2_height) {
        // Inclusive as well, so a rectangle equal to rect1 counts as contained.
        if (rect1_x <= rect2_x
                && rect1_y <= rect2_y
                && rect1_x + rect1_width >= rect2_x + rect2_width
                && rect1_y + rect1_height >= rect2_y + rect2_height) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获得锚点的y坐标
     * @return anchor y
     */
    public final int getAnchorY() {
        int i = getFrameIndex();
        return (frames[i][5] + offsetY);
    }

    /**
     *
     * @return anchor x point
     */
    private int getAnchorX() {
        int i = getFrameIndex();
        return (frames[i][6] + offsetX);
    }

    public final int getCenterX() {
        int i = getFrameIndex();
        // Gives the midpoint between slots 6 and 7 with offsetX applied, truncated by integer
        // division. For example, 10 and 30 with offset 0 gives 20.
        return (
                getAnchorX()
                + (frames[i][7] + offsetX - getAnchorX()) / 2
                );
    }

    /**
     * 在g中绘图的时候,用(x0,y0)的点为对应(anchor_x,anchor_y)的点
     * @param g     the graphics which playmake it
     * @param x0    x0
     * @param y0    y0
     */
    public final void paint(Graphics g, int x0, int y0) {

        // 本函数的g变量不能为null，否则NullPointerException
        if (g == null) {
            throw new NullPointerException();
        }
        // An unloaded sprite paints nothing, but a null Graphics still throws.
        if (!isLoaded) {
            return;
        }

        int timesOfPart;        // how many parts in this frame of animation

        int currentFrame;
        int transform;          // transform of the whole sequence
        int clipx, clipy, clipw, cliph;
        int t, t_x, t_y, p_x, p_y, p_w, p_h, p_transform;

        // store original clip region of graphics object
        clipx = g.getClipX();
        clipy = g.getClipY();
        clipw = g.getClipWidth();
        cliph = g.getClipHeight();

        // Sequence transform 0 draws parts exactly as stored. Any other value mirrors or rotates
        // each part around (x0, y0).
        if ((transform = sequences[sequenceIndex][3]) == 0) {
            // handle each part of the frame
            currentFrame = getFrameIndex();
            timesOfPart = frames[currentFrame][1];

            for (int part = 0, index_to_t2 = 8; part < timesOfPart; part++) {
                t = frames[currentFrame][index_to_t2 + 0];
                t_x = frames[currentFrame][index_to_t2 + 1] + x0;
                t_y = frames[currentFrame][index_to_t2 + 2] + y0;
                // t must be a valid index into sources, or this throws.
                p_x = sources[t][0];
                p_y = sources[t][1];
                p_w = sources[t][2];
                p_h = sources[t][3];
                p_transform = frames[currentFrame][index_to_t2 + 3];
                // only display when in clip region
                if (rectsOverlap(t_x, t_y, p_w, p_h, clipx, clipy, clipw, cliph)) {
                    drawPart(g, esImage, p_x, p_y, p_w, p_h, p_transform, t_x, t_y,Graphics.TOP|Graphics.LEFT);
                }

                index_to_t2 += 4;
            }

        } else {
            // combine each part's transform with the sequence transform
            int cur_x;
            int cur_y;

            // handle each part of the frame
            currentFrame = getFrameIndex();
            timesOfPart = frames[currentFrame][1];
            for (int part = 0, index_to_t2 = 8; part < timesOfPart; part++) {
                t = frames[currentFrame][index_to_t2 + 0];
                t_x = frames[currentFrame][index_to_t2 + 1] + x0;
                t_y = frames[currentFrame][index_to_t2 + 2] + y0;
                p_x = sources[t][0];    // x of rectangle in picture container
                p_y = sources[t][1];    // y of rectangle in picture container
                p_w = sources[t][2];    // width of rectangle in picture container
                p_h = sources[t][3];    // height of rectangle in picture container

                p_transform = frames[currentFrame][index_to_t2 + 3];

                // These hold the negated part offsets relative to the origin. They are used to
                // reflect or rotate the part's placement.
                cur_x = x0 - t_x;
                cur_y = y0 - t_y;

                // Row is the part's own transform and column is the sequence's. Order matters
                // because the table is not symmetric: [1][4] is 5 but [4][1] is 6.
                p_transform = MIRROR_MAP[p_transform][transform];

                switch (transform) {
                    case 0:
                        // no transform
                        break;

                    case 1:
                        t_y = y0 - (p_h - cur_y);
                        break;
                    case 2:
                        // Mirrors horizontally around x0. For example, with x0 = 100, a part at
                        // offset 5 and width 10 moves from 105..115 to 85..95.
                        t_x = x0 - (p_w - cur_x);
                        break;

                    case 3:
                        // rotate 180 degrees
                        t_x = x0 - (p_w - cur_x);
                        t_y = y0 - (p_h - cur_y);
                        break;

                    case 4:
                        // For the transforms that rotate by a quarter turn, the x and y offsets
                        // swap, and the part's height becomes its on-screen width.
                        t_x = x0 - cur_y;
                        t_y = y0 - cur_x;
                        break;

                    case 5: // rotate 90 degrees clockwise
                        t_x = x0 - (p_h - cur_y);
                        t_y = y0 - cur_x;
                        break;

                    case 6: // rotate 270 degrees clockwise
                        t_x = x0 - cur_y;
                        t_y = y0 - (p_w - cur_x);
                        break;

                    case 7:
                        t_x = x0 - (p_h - cur_y);
                        t_y = y0 - (p_w - cur_x);
                        break;
                    default:
                        break;
                }
                // only display when in clip region; a quarter turn swaps the on-screen width and height
                if (rectsOverlap(t_x, t_y, p_transform < 4 ? p_w : p_h, p_transform < 4 ? p_h : p_w, clipx, clipy, clipw, cliph)) {
                    drawPart(g, esImage, p_x, p_y, p_w, p_h, p_transform, t_x, t_y,Graphics.TOP|Graphics.LEFT);
                }

                index_to_t2 += 4;
            }

        } // end if

    } // end of paint(Graphics g)

    /**
     * 在des中g区域
     * @param g
     */
    public final void paint(Graphics g) {
        // Uses the sprite's own offsets as the anchor position on screen.
        paint(g, offsetX, offsetY);
    }


    /**
     * 画精灵的某一个方框
     * @param g             the graphics which playmake it
     * @param image         the image contains rectangle
     * @param x             the x of rectangle
     * @param y             the y of rectangle
     * @param width         the width of rectangle
     * @param height        the height of rectangle
     * @param p_transform   in transform way
     * @param t_x           x of called position
     * @param t_y           y of called position
     */
    private static void drawPart(Graphics g, Image image,
            int x, int y, int width, int height,
            int p_transform, int t_x, int t_y,int anchor) {
        // Transforms 0 to 7 follow the MIDP Sprite transform constants that drawRegion accepts.
        g.drawRegion(image, x, y, width, height,
                p_transform, t_x, t_y,
                anchor);
    }

    /*
     * private data part
     */
    private int[][] sequences;
    private int sequenceCount;
    private int[][] frames;
    private int frameArrayCount;
    private int[][] sources;
    private int sourceRectCount;
    private int sequenceIndex;  // record current sequence
    int frameIndex; // record frames[current_sequence] index
    private Image esImage;
    int offsetX;
    int offsetY;
    private boolean isLoaded;   // loading initial successfully, it is true, vice versa.
    private long frameStartTime;  // record starting time of current frame
    private boolean timerStarted; // record status of timer 
}
// end of Sprite
