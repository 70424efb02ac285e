/*
 * Runs a whole game on one canvas. A background thread started by the constructor loops at a fixed
 * rate; each frame it turns the pending key into a menu or gameplay action, advances the current
 * screen's logic, paints the screen and sleeps out the rest of a 52 ms frame. The int field screen
 * picks the active screen, and pageMode picks a sub-phase inside stage play. switchScreen is the
 * one full path between screens: releaseScreen frees the old screen's images and enterScreen loads
 * the new one's. Stage play reads map sizes and actor tables from binary resources, tests each
 * obstacle's rectangle pairs against the player, and moves parallax layers and a clamped camera.
 * Progress and a ten-entry rank list are kept in RecordStores.
 */
package syrara;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * The input callbacks (keyPressed, keyReleased, pointerPressed, showNotify, hideNotify) run on the
 * platform's event thread and mostly just record state, which the game thread in run consumes once
 * per frame. pointerPressed is the exception: it writes screen, prevScreen and the pause fields
 * directly, so a tap can change the screen between the input and logic phases of a frame.
 */
public final class GameCanvasScreen extends GameCanvas implements Runnable {
    private Random random = new Random();
    /**
     * Created with this canvas as its Runnable and started as the constructor's last statement,
     * after every field it reads has been set.
     */
    private Thread thread = new Thread(this);
    /**
     * Two player slots: slot 0 holds the title music and slot 1 the in-game music, matching the
     * ids later passed to playSound.
     */
    private MidiPlayer sound;
    /**
     * Taken once in the constructor from GameCanvas.getGraphics and reused for all drawing;
     * repaintCanvas then flushes what was drawn.
     */
    private Graphics graphics;
    private Font font;
    private Image loadedImage;
    private RecordStore saveStore;
    /**
     * Two-press confirm for the pause menu's first item. Opening the pause menu sets it to 0, the
     * first confirm on item 0 sets it to 1, and only a confirm while it is already 1 returns to
     * prevScreen.
     */
    private byte subState;
    /**
     * Set to 1 when screen 103 is opened from the stage. The handler for 103 runs later in the
     * same frame, so this keeps it from treating the opening key as a close; that handler then
     * clears the flag, and the next qualifying key closes the screen.
     */
    private int pendingFlag;
    private int charWidth;
    private int lineHeight;
    private int linesPerPage;
    private int textYOffset;
    private ImageBank resources;
    private Sprite[] sprites = new Sprite[25];
    /**
     * Active screen code. 0 to 7 are menu pages, 100 is the pause menu, 101 the rank list with a
     * new entry, 103 the pause picture, 500 the congratulations picture and 1000 stage play.
     * 10000, 20000, 30000 and 40000 are the logo splash, company splash, title and main menu. run
     * dispatches input, logic and painting on this value.
     */
    private int screen;
    /**
     * Screen to return to from the pause screens 100 and 103; set each time one of them opens.
     */
    private int prevScreen;
    private boolean keyHeld;
    /**
     * Last pressed key waiting to be processed, or -500 when none is pending. run clears it only
     * when no newer key arrived while the frame was handling it.
     */
    private int keyCode;
    /**
     * Key of the latest press or release; run resets it to -500 once no key is pending and none is
     * held.
     */
    private int lastKey;
    /**
     * Loop flag for run. The main menu's last item sets it to 0, which ends the loop after the
     * current frame and tears the application down.
     */
    private byte running = 1;
    /**
     * Frames spent in the current screen or stage mode. switchScreen and setStageMode reset it, it
     * stands still while the pause menu is up, and it is the blink clock on the rank screen.
     */
    private int stateTicks;
    /**
     * Cell 0 to 13 of the loading bar drawn by drawLoading; reset when stage play is entered.
     */
    private int loadingStep;
    private boolean hasSave;
    private int mainMenuIndex;
    private int menuCursor;
    private int subMenu;
    private int subSelect;
    /**
     * Counter that screen 12 bumps at index (timers[0] - 1000) / 100, which is index 0 for the
     * value 1000 set by initGame.
     */
    private int[] clearCounts = new int[2];
    private int[] delays = new int[2];
    /**
     * timers[0] holds the screen that screen 12 switches to; initGame sets it to 1000.
     */
    private int[] timers = new int[2];
    /**
     * Sub-phase of stage play: 1 sets up the intro, 12 plays the intro movie, 2 sets up play, 3 is
     * play, 13 respawns after a lost life, 10 is game over and 11 is stage clear. switchScreen and
     * enterScreen reset it to 0, and enterScreen(1000) then sets it to 1.
     */
    private int pageMode;
    private Image logoImage = null;
    private Image companyImage = null;
    private Image borderImage = null;
    private boolean paused = false;
    /**
     * Frames since start, wrapped to 0 before it can overflow. It drives the hand-hint animation
     * and the 19-frame tick in updatePlayerMovement.
     */
    private int frameTick;
    private int animTick;
    private int blinkPhase;
    private Image loadingBackground;
    private Image loadingIcon;
    private Image loadingImage;
    /**
     * Palette and background set 0 to 3, picked at random the first time the main menu loads
     * backgrounds; drawPlatforms paints the menu backdrop with it.
     */
    private int bgIndex;
    private int helpIndex;
    private int optionIndex;
    /**
     * Single entry shown on the manual's first page through drawWrappedText; a '|' inside it would
     * force a line break.
     */
    private String[] introText = {"\u8fd9\u662f\u4e00\u6b3e\u6a2a\u7248\u8fc7\u5173\u57ce\u5e02\u9003\u751f\u7c7b\u7684\u52a8\u4f5c\u6e38\u620f\uff0c\u7b80\u7b14\u98ce\u683c\u7684\u753b\u9762\u4f1a\u7ed9\u4eba\u4e00\u79cd\u6e05\u65b0\u7684\u611f\u89c9\u3002\u6e38\u620f\u4e2d\u73a9\u5bb6\u9700\u8981\u5728\u4e0d\u540c\u7684\u969c\u788d\u7269\u524d\u505a\u51fa\u6b63\u786e\u7684\u6309\u952e\u54cd\u5e94\u624d\u53ef\u4ee5\u8ba9\u4e3b\u89d2\u5b8c\u6210\u4e00\u7cfb\u5217\u6d41\u7545\u7684\u52a8\u4f5c\uff0c\u7ffb\u6eda\u3001\u8df3\u8dc3\u3001\u6500\u722c\u4e00\u6c14\u5475\u6210\u3002"};
    /**
     * Help page lines, drawn one per row centered at x 120 by the manual screen and by the pause
     * menu's manual.
     */
    private String[] helpLines = {"\u4e0a/\u4e0b/\u5de6/\u53f3\u952e\uff1a", "\u9009\u62e9\u4e0d\u540c\u52a8\u4f5c",
            "OK\u952e\uff1a\u786e\u8ba4\u83dc\u5355\u9009\u9879", "\u5de6\u8f6f\u952e\uff1a\u8c03\u51fa\u83dc\u5355",
            "\u53f3\u8f6f\u952e\uff1a\u6682\u505c"};
    /**
     * State of the manual pages, shared by screen 3 and the pause menu's manual: -1 shows the
     * two-item list, 0 the intro text page and 1 the help page.
     */
    private int submenuState;
    /**
     * Selected item, 0 or 1, in that manual list.
     */
    private int subIndex;
    /**
     * Lines of the contact screen, drawn in the same centered layout as the help page.
     */
    private String[] contactLines = {"Example Studio", "\u5ba2\u670d\u7535\u8bdd", "010-00000000", "\u5ba2\u670dEmail",
            "service@studio.example"};
    /**
     * Frame counter for the two splash screens; reset to 0 when each one ends.
     */
    private int waitCounter = 0;
    /**
     * Mode of screen 0: -1 shows its four-item list, and 1 shows the not-saved notice until any
     * confirm or back key returns to the list.
     */
    private int phase;
    private RecordStore rankStore;
    private RecordStore dataStore;
    /**
     * Ten rank entries, shown top to bottom. A negative entry marks a free slot where
     * enterScreen(101) inserts a new 0 score, and the first zero entry is the row drawRankScreen
     * highlights.
     */
    private int[] rankScores = new int[10];
    /**
     * Store holding one decimal-text record per rank entry; saveRankToStore rewrites it in full.
     */
    private String rankStoreName = "rank";
    /**
     * Store holding all ten rank entries as one binary record of ints.
     */
    private String dataStoreName = "data";
    /**
     * Current stage, 0 to 4. It selects the data files, sprite paths, palette and levelTable row;
     * reaching 5 after a clear returns to the main menu.
     */
    private int stageIndex;
    private int gameTimer;
    /**
     * Stage recorded by saveProgress and read back by loadGame; restoreStage copies it into
     * stageIndex.
     */
    private int savedStage;
    /**
     * Rest {x, y} of background layers 0, 1 and 2. Layers return here in resetCamera and on
     * main-menu entry, and raisePlatforms and lowerPlatforms keep each posY between y and y + 10.
     */
    private int[][] initialPositions = {{0, 147}, {0, 120}, {0, 202}};
    private int[][] moveSteps;
    private int[][] startPositions;
    /**
     * Layer positions during the intro movie. They start at startPositions and rise toward
     * initialPositions while the movie plays.
     */
    private int[] startX;
    private int[] startY;
    /**
     * Screen-space y of each layer during the movie, recomputed on every paint.
     */
    private int[] tmpY;
    /**
     * Layer positions during menus and play. Only posX[1] moves sideways (shiftLeft/shiftRight),
     * and posY moves within the parallax bounds.
     */
    private int[] posX;
    private int[] posY;
    /**
     * Screen-space layer coordinates, recomputed from posX/posY minus scrollOffset on each stage
     * paint.
     */
    private int[] screenX;
    private int[] screenY;
    private int[] speedDiv;
    /**
     * Direction code 0 to 7 that scrollParallax derives from the player's scrollDir, or -1 for no
     * layer movement.
     */
    private int parallaxDir;
    /**
     * Copy of player.lives taken at the start of updatePlayerMovement; the HUD draws this copy.
     */
    private int livesShown;
    private int[][] levelTable;
    /**
     * Stage limits read from levelTable; play switches to game over when both are 0.
     */
    private short maxSteps;
    private short timeLimit;
    /**
     * Guard for loadStageActors. startStage sets loadedCount to 0 and loadTotal to 1, so each
     * stage start loads the actor file once.
     */
    private int loadedCount;
    private int loadTotal;
    /**
     * Running direction for actions 1 and 18: 4 moves left and 6 moves right; startStage sets 6.
     */
    private int facingDir;
    private int mapCols;
    /**
     * Map size in 16-pixel tiles, read from the stage's mapsize file; the pixel sizes below are
     * these shifted left by 4.
     */
    private int mapRows;
    /**
     * Intro movie played in stage mode 12 before each stage.
     */
    private Sprite movieSprite;
    private Sprite gameOverSprite;
    /**
     * Frames spent in stage mode 11; the stage advances on its first frame.
     */
    private int waitFrames;
    /**
     * Frames the game-over animation has sat on its last frame; at 20 the game saves and returns
     * to the main menu.
     */
    private int idleFrames;
    /**
     * Tutorial-only lock. It is 1 while the player must press the shown direction key, which stops
     * movement and shows the hand and arrow hint.
     */
    private byte moveLock;
    /**
     * Number of actor records in the stage file; sprites[0..actorCount) are the live actors.
     */
    private int actorCount;
    /**
     * The actor whose record has type 0; set while each stage loads.
     */
    private Sprite player;
    /**
     * Camera point. The view centers on it horizontally and places it 260 px from the top
     * vertically.
     */
    private static int[] cameraPos = {0, 0};
    private static int[] prevCameraPos = {0, 0};
    /**
     * scrollOffset as it was before the latest updateCamera.
     */
    private static int[] lastScroll = {0, 0};
    /**
     * Top-left of the visible 240x320 window in map pixels; everything in the stage is drawn at
     * its map position minus this.
     */
    private static int[] scrollOffset = {0, 0};
    /**
     * Map width and height in pixels, copied from mapWidthPx/mapHeightPx by startStage and used to
     * clamp horizontal scroll.
     */
    private static int[] mapPixelSize = {0, 0};
    /**
     * 0 follows the player, 1 moves between cameraFrom and cameraTo over cameraDuration frames,
     * and 2 holds at cameraTo; startStage sets 0.
     */
    private static int cameraMode = 0;
    private static int[] cameraFrom = new int[2];
    private static int[] cameraTo = new int[2];
    private static int cameraDuration;
    private static int cameraElapsed;
    /**
     * Frames of random camera jitter left; each updateCamera spends one.
     */
    private static int shakeFrames = 0;
    private int mapWidthPx;
    private int mapHeightPx;
    /**
     * Row labels for the rank screens.
     */
    private String[] levelNumbers;
    private int[][] skyColors;
    private int[] lowSkyColors;
    private int[][] groundColors;
    /**
     * Set by setHit when a keyed step is reached. The next stage paint draws the arrow for
     * hitValue and clears it, so the hint stays up only while setHit keeps being called.
     */
    private byte hitFlag;
    private int hitValue;
    /**
     * Last music request. It is kept even while sound is off, so turning sound back on in the
     * option screen replays it.
     */
    private int soundId;
    private String soundPath;
    private int soundLoop;
    /**
     * Option-screen switch; while it is false, playSound only records the request.
     */
    private boolean soundEnabled;

    /**
     * Builds the lookup tables, switches to full-screen mode, loads the splash and loading-bar
     * images, and starts the game thread on the logo splash (screen 10000). Heavier setup waits
     * for initGame, which runs on the game thread.
     */
    public GameCanvasScreen() {
        // false keeps key events flowing to keyPressed and keyReleased instead of suppressing them
        // in favor of getKeyStates.
        super(false);
        // Per-layer unit steps. raisePlatforms adds every entry of a row in one call and
        // lowerPlatforms subtracts them, checking the bound before each unit. The rows hold one,
        // three and seven ones, so per call layer 0 moves at most 1 px, layer 1 at most 3 px and
        // layer 2 at most 7 px.
        moveSteps = new int[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1},
                {0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1}};
        // Intro-movie start y of each layer, exactly 320 below its rest y (467 - 147 = 320). Each
        // layer starts off-screen below and, rising 4 px a frame during the movie, needs 80 frames
        // to settle.
        this.startPositions = new int[][]{{0, 467}, {0, 440}, {0, 522}};
        this.startX = new int[3];
        this.startY = new int[3];
        this.tmpY = new int[3];
        this.posX = new int[3];
        this.posY = new int[3];
        this.screenX = new int[3];
        this.screenY = new int[3];
        // Divisors for layer movement. shiftLeft and shiftRight use index 1, so a player speed of
        // 8 moves layer 1 by 8 / 4 = 2 px per frame.
        this.speedDiv = new int[]{8, 4, 1};
        // Rows of {maxSteps, timeLimit}. enterScreen(1000) reads the row at stageIndex, so with
        // stages 0 to 4 only the first five rows apply; for example, stage 1 gets maxSteps 13 and
        // timeLimit 12.
        this.levelTable = new int[][]{{22, 30}, {13, 12}, {19, 0}, {11, 9}, {9, 45}, {13, 20}, {4, 12}, {5, 30}, {10, 30}, {3, 14},
                {11, 9}, {2, 48}, {7, 30}, {6, 0}, {18, 40}, {14, 32}, {1, 30}, {8, 34}, {4, 38}, {4, 10}, {10, 45},
                {1, 55}};
        this.movieSprite = new Sprite();
        this.gameOverSprite = new Sprite();
        this.levelNumbers = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
        // Four palettes of five sky-band colors, painted top to bottom. Stage paint picks the row
        // by stage (stage 4 reuses row 0), and menus pick it by bgIndex.
        this.skyColors = new int[][]{{7535359, 8639732, 8696543, 10854601, 14461390},
                {1589492, 3296248, 5265662, 7426302, 11039736}, {15499330, 15375458, 16168308, 16564855, 16569719},
                {6268901, 7650548, 8048116, 8775416, 12055807}};
        // Color of the sixth, lowest sky band in each palette.
        this.lowSkyColors = new int[]{7233402, 3751020, 5710855, 5791603};
        // Three ground-band colors per palette, painted top to bottom below layer 2.
        this.groundColors = new int[][]{{8207473, 9325701, 12419512}, {1381653, 4868251, 7758513}, {3681835, 7355462, 9655151},
                {2629172, 4992835, 8408955}};
        // All later layout uses fixed 240x320 coordinates, drawn through the single Graphics
        // fetched next.
        this.setFullScreenMode(true);
        this.graphics = this.getGraphics();
        // A failed image load is only printed; the field stays null, and drawImageAt skips null
        // images.
        try {
            this.logoImage = Image.createImage("/logo.png");
            this.loadingImage = Image.createImage("/Loding.png");
            this.loadingBackground = Image.createImage("/LodingBg.png");
            this.loadingIcon = Image.createImage("/LodingIcon.png");
            this.borderImage = Image.createImage("/6.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Start on the logo splash; run counts frames there before it calls initGame.
        this.screen = 10000;
        this.thread.start();
    }

    /**
     * One-time setup, run on the game thread when the logo splash ends: font metrics for text
     * layout, the image bank, the music players, the 25-slot actor pool and the random seed.
     */
    private void initGame() {
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.resources = new ImageBank();
        this.sound = new MidiPlayer(2);
        // Fixed pool of 25 actors reused by every stage; findFreeActor hands the slots out and
        // resetActors frees them.
        for (int i = 0; i < 25; ++i) {
            this.sprites[i] = new Sprite();
        }
        this.random.setSeed(System.currentTimeMillis());
        // Width of one glyph, used to leave three character widths of right margin in the manual's
        // wrapped text.
        this.charWidth = this.font.stringWidth("\u55ef");
        this.lineHeight = this.font.getHeight();
        // Counts the whole text lines that fit in 320 px and builds textYOffset from the leftover
        // space doubled plus 6. With a line height of 14: 320 / 14 = 22 lines, 320 - 308 = 12 px
        // left over, and (12 << 1) + 6 = 30.
        this.linesPerPage = 320 / this.lineHeight;
        this.textYOffset = (320 - this.linesPerPage * this.lineHeight << 1) + 6;
        this.stateTicks = 0;
        this.mainMenuIndex = 0;
        // timers[0] = 1000 is the screen that screen 12 jumps to.
        this.delays[0] = 1000;
        this.timers[0] = 1000;
        try {
            // Slot 0 is the title music and slot 1 the game music; playSound later starts them by
            // slot id.
            this.sound.loadPlayer(0, "/sound/bg_title.mid");
            this.sound.loadPlayer(1, "/sound/bg_game.mid");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.soundEnabled = true;
    }

    /**
     * Game loop on the dedicated thread. Each frame handles at most one pending key for the
     * current screen, advances that screen's logic, draws it into the canvas buffer, flushes it
     * and sleeps to fill 52 ms, about 19 frames a second. While paused it only yields. After the
     * loop ends it stops sound, drops images and destroys the application.
     */
    public final void run() {
        while (this.running == 1) {
            // hideNotify sets paused, and the loop yields without advancing until showNotify
            // clears it.
            if (this.paused) {
                Thread.yield();
                continue;
            }
            try {
                long frameStart = System.currentTimeMillis();
                this.frameTick++;
                // An int cannot exceed Integer.MAX_VALUE, so this fires exactly when the counter
                // reaches it, and the counter restarts at 0 instead of wrapping to a negative
                // value.
                if (this.frameTick >= Integer.MAX_VALUE) {
                    this.frameTick = 0;
                }
                // the in-game pause shortcut leaves the key pending so the pause menu sees it next frame
                handleKey: {
                    // -500 is the no-key value; keyPressed stores real codes here.
                    if (this.keyCode != -500) {
                        if (this.screen == 1000) {
                            // During stage play these keys open the pause menu with item 0
                            // selected and the two-press confirm reset. Next frame the same key
                            // counts as the first of the two confirms on item 0, so one more press
                            // resumes play.
                            if (this.keyCode == -6 || this.keyCode == 101) {
                                this.prevScreen = this.screen;
                                this.subState = 0;
                                this.screen = 100;
                                this.subSelect = 0;
                                this.subMenu = 0;
                                break handleKey;
                            }
                            // These keys show the pause picture (screen 103). Handling goes on in
                            // this same frame: the 103 handler sees pendingFlag 1, so it clears
                            // the flag and consumes the key without closing.
                            if (this.keyCode == -7 || this.keyCode == 117) {
                                this.prevScreen = this.screen;
                                this.screen = 103;
                                this.pendingFlag = 1;
                            }
                        }
                        // Snapshot of the key, because keyPressed may overwrite keyCode from the
                        // event thread while this frame is handling it.
                        int currentKey = this.keyCode;
                        switch (this.screen) {
                            case 0:
                                switch (this.phase) {
                                    // Four-item list. Down adds 1 and up adds 3 modulo 4, so
                                    // moving up from item 0 lands on item 3.
                                    case -1:
                                        switch (currentKey) {
                                            case -7:
                                            case 117:
                                                this.switchScreen(40000);
                                                break;
                                            case -6:
                                            case -5:
                                            case 103:
                                                // Item 0 enters stage play, where enterScreen starts
                                                // at savedStage or stage 0 depending on hasSave.
                                                // Item 1 first loads the save and, when there is
                                                // none, shows the not-saved notice instead.
                                                switch (this.menuCursor) {
                                                    case 0:
                                                        this.switchScreen(1000);
                                                        this.playSound(1, "/sound/bg_game.mid", -1);
                                                        break;
                                                    case 1:
                                                        this.loadGame();
                                                        if (this.hasSave) {
                                                            this.switchScreen(1000);
                                                        } else {
                                                            this.phase = 1;
                                                        }
                                                        this.playSound(1, "/sound/bg_game.mid", -1);
                                                        break;
                                                    case 3:
                                                        this.playSound(1, "/sound/bg_game.mid", -1);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            case -2:
                                            case 118:
                                                this.menuCursor = (this.menuCursor + 1) % 4;
                                                break;
                                            case -1:
                                            case 116:
                                                this.menuCursor = (this.menuCursor + 3) % 4;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    // Any confirm or back key dismisses the notice and returns to
                                    // the list.
                                    case 1:
                                        switch (currentKey) {
                                            case -7:
                                            case -6:
                                            case -5:
                                            case 101:
                                            case 103:
                                            case 117:
                                                this.phase = -1;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            // Two-choice page. Left and right keys move the cursor between 0 and
                            // 1. Confirming 0 copies savedStage into stageIndex and enters play;
                            // confirming 1 returns to the main menu.
                            case 1:
                                switch (currentKey) {
                                    case -7:
                                    case 117:
                                        this.switchScreen(40000);
                                        break;
                                    case -6:
                                    case -5:
                                    case 103:
                                        if (this.menuCursor == 0) {
                                            this.restoreStage();
                                            this.switchScreen(1000);
                                            break;
                                        }
                                        this.switchScreen(40000);
                                        break;
                                    case -4:
                                    case 106:
                                        this.menuCursor = 1;
                                        break;
                                    case -3:
                                    case 100:
                                        this.menuCursor = 0;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            // Sound option. Moving down selects off and stops the music; moving up
                            // selects on and replays the last requested track from soundId,
                            // soundPath and soundLoop.
                            case 2:
                                switch (currentKey) {
                                    case -7:
                                    case 117:
                                        this.switchScreen(40000);
                                        break;
                                    case -2:
                                    case 118:
                                        this.optionIndex = 1;
                                        this.soundEnabled = false;
                                        this.stopSound();
                                        break;
                                    case -1:
                                    case 116:
                                        this.optionIndex = 0;
                                        this.soundEnabled = true;
                                        this.playSound(this.soundId, this.soundPath, this.soundLoop);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 3:
                                // Manual. From the list, confirm opens page 0 or 1 according to
                                // subIndex. Back on either page returns to the list, and back on
                                // the list returns to the main menu.
                                switch (this.submenuState) {
                                    case -1:
                                        switch (currentKey) {
                                            case -7:
                                            case 117:
                                                this.switchScreen(40000);
                                                break;
                                            case -6:
                                            case -5:
                                            case 103:
                                                switch (this.subIndex) {
                                                    case 0:
                                                        this.submenuState = 0;
                                                        break;
                                                    case 1:
                                                        this.submenuState = 1;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            case -2:
                                            case 118:
                                                // With two items, adding 1 modulo 2 toggles the
                                                // selection, so both directions flip it.
                                                this.subIndex = (this.subIndex + 1) % 2;
                                                break;
                                            case -1:
                                            case 116:
                                                this.subIndex = (this.subIndex + 1) % 2;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 0:
                                        switch (currentKey) {
                                            case -7:
                                            case 117:
                                                this.submenuState = -1;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 1:
                                        switch (currentKey) {
                                            case -7:
                                            case 117:
                                                this.submenuState = -1;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            // Screens 4, 5 and 7 react only to the back key, which returns to the
                            // main menu.
                            case 4:
                                switch (currentKey) {
                                    case -7:
                                    case 117:
                                        this.switchScreen(40000);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 5:
                                switch (currentKey) {
                                    case -7:
                                    case 117:
                                        this.switchScreen(40000);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 7:
                                switch (currentKey) {
                                    case -7:
                                    case 117:
                                        this.switchScreen(40000);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 100:
                                // Pause menu: subMenu 0 is the three-item list, and subMenu 2 is
                                // the manual opened from it.
                                switch (this.subMenu) {
                                    case 0:
                                        switch (currentKey) {
                                            case -7:
                                            case 117:
                                                // Back resumes directly by restoring prevScreen.
                                                // switchScreen is not used, so stage state and
                                                // images stay as they were.
                                                this.screen = this.prevScreen;
                                                break;
                                            case -6:
                                            case -5:
                                            case 103:
                                                switch (this.subSelect) {
                                                    case 0:
                                                        if (this.subState == 1) {
                                                            this.screen = this.prevScreen;
                                                        }
                                                        this.subState = 1;
                                                        break;
                                                    // Item 1 opens the manual inside the pause screen,
                                                    // with its list at item 0.
                                                    case 1:
                                                        this.subMenu = 2;
                                                        this.submenuState = -1;
                                                        this.subIndex = 0;
                                                        break;
                                                    case 2:
                                                        // Setting screen back to 1000 first makes
                                                        // switchScreen release the stage's images through
                                                        // releaseScreen(1000), rather than treating the
                                                        // pause screen as the one being left.
                                                        this.screen = this.prevScreen;
                                                        this.switchScreen(40000);
                                                        this.playSound(0, "/sound/bg_title.mid", -1);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            case -2:
                                            case 118:
                                                // Three items. Down adds 1 and up adds 2 modulo 3,
                                                // so up from item 0 gives item 2.
                                                this.subSelect = (this.subSelect + 1) % 3;
                                                break;
                                            case -1:
                                            case 116:
                                                this.subSelect = (this.subSelect + 2) % 3;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    // Same handling as the manual on screen 3, except that back on
                                    // the list returns to the pause list instead of the main menu.
                                    case 2:
                                        switch (this.submenuState) {
                                            case -1:
                                                switch (currentKey) {
                                                    case -7:
                                                    case 117:
                                                        this.subMenu = 0;
                                                        break;
                                                    case -6:
                                                    case -5:
                                                    case 103:
                                                        switch (this.subIndex) {
                                                            case 0:
                                                                this.submenuState = 0;
                                                                break;
                                                            case 1:
                                                                this.submenuState = 1;
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        break;
                                                    case -2:
                                                    case 118:
                                                        this.subIndex = (this.subIndex + 1) % 2;
                                                        break;
                                                    case -1:
                                                    case 116:
                                                        this.subIndex = (this.subIndex + 1) % 2;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            case 0:
                                                switch (currentKey) {
                                                    case -7:
                                                    case 117:
                                                        this.submenuState = -1;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            case 1:
                                                switch (currentKey) {
                                                    case -7:
                                                    case 117:
                                                        this.submenuState = -1;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            // Any key leaves the rank list for the main menu.
                            case 101:
                                this.switchScreen(40000);
                                break;
                            case 103:
                                // pendingFlag is 1 only in the frame that opened this screen, so
                                // that frame's key is ignored. From the next frame, any confirm or
                                // back key resumes play.
                                if (this.pendingFlag == 0) {
                                    switch (currentKey) {
                                        case -7:
                                        case -6:
                                        case -5:
                                        case 101:
                                        case 103:
                                        case 117:
                                            // Resumes by restoring prevScreen without
                                            // switchScreen, so the stage continues where it
                                            // stopped.
                                            this.releaseScreen(this.screen);
                                            this.screen = this.prevScreen;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                this.pendingFlag = 0;
                                break;
                            // Any key moves from the congratulations picture to the title.
                            case 500:
                                this.switchScreen(30000);
                                break;
                            case 1000:
                                switch (this.pageMode) {
                                    case 3:
                                        // Direction keys count only while the player is waiting
                                        // for a key. They become pressedKey 1 to 4, which the
                                        // obstacle checks compare with stepKey; other keys leave
                                        // pressedKey unchanged.
                                        if (this.player.awaitingKey == 1) {
                                            switch (currentKey) {
                                                case -4:
                                                case 106:
                                                    this.player.pressedKey = 4;
                                                    break;
                                                case -3:
                                                case 100:
                                                    this.player.pressedKey = 3;
                                                    break;
                                                case -2:
                                                case 118:
                                                    this.player.pressedKey = 2;
                                                    break;
                                                case -1:
                                                case 116:
                                                    this.player.pressedKey = 1;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // In the tutorial the hint arrow switches to the
                                            // pressed key and the movement lock lifts. The player
                                            // moves on, and the step is resolved when the player
                                            // reaches the obstacle's second rectangle.
                                            if (this.stageIndex == 0) {
                                                this.player.hintKey = this.player.pressedKey;
                                                this.moveLock = 0;
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            // Any key on the title opens the main menu.
                            case 30000:
                                this.switchScreen(40000);
                                break;
                            case 40000:
                                switch (currentKey) {
                                    case -6:
                                    case -5:
                                    case 103:
                                        // Main menu items: 0 new game, 1 continue, 2 options, 3
                                        // manual, 4 contact, 5 exit.
                                        switch (this.mainMenuIndex) {
                                            case 0:
                                                // Clearing hasSave makes enterScreen(1000) start
                                                // from stage 0 instead of savedStage.
                                                this.stageIndex = 0;
                                                this.gameTimer = 0;
                                                this.hasSave = false;
                                                this.switchScreen(1000);
                                                this.playSound(1, "/sound/bg_game.mid", -1);
                                                break;
                                            case 1:
                                                // Without a save, the not-saved screen 7 is shown
                                                // instead.
                                                this.loadGame();
                                                if (this.hasSave) {
                                                    this.switchScreen(1000);
                                                    this.playSound(1, "/sound/bg_game.mid", -1);
                                                    break;
                                                }
                                                this.switchScreen(7);
                                                break;
                                            case 2:
                                                this.switchScreen(2);
                                                break;
                                            case 3:
                                                this.switchScreen(3);
                                                break;
                                            case 4:
                                                this.switchScreen(4);
                                                break;
                                            case 5:
                                                // Ends the loop after this frame; teardown runs
                                                // after the loop.
                                                this.running = 0;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case -2:
                                    case 118:
                                        // Six items. Down adds 1 and up adds 5 modulo 6, so up
                                        // from item 0 selects exit.
                                        this.mainMenuIndex = (this.mainMenuIndex + 1) % 6;
                                        break;
                                    case -1:
                                    case 116:
                                        this.mainMenuIndex = (this.mainMenuIndex + 5) % 6;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        // Consumes the key only if the event thread did not store a newer one
                        // meanwhile; a newer key stays pending for the next frame.
                        if (this.keyCode == currentKey) {
                            this.keyCode = -500;
                        }
                    } else if (!this.keyHeld && this.lastKey != -500) {
                        this.lastKey = -500;
                    }
                }
                // Per-frame logic for screens that animate without input.
                switch (this.screen) {
                    // Screen 12 counts an entry in clearCounts and switches to the screen in
                    // timers[0]. With the value 1000 from initGame, the index is (1000 - 1000) /
                    // 100 = 0 and the target is stage play.
                    case 12: {
                        this.pageMode = 0;
                        int target = this.timers[0];
                        this.clearCounts[(target - 1000) / 100]++;
                        this.switchScreen(target);
                        break;
                    }
                    case 1000:
                        switch (this.pageMode) {
                            // Intro setup: actors go back to spawn, layers to rest, and the movie
                            // to its first frame; mode 12 then plays it.
                            case 1:
                                this.resetActorPositions();
                                this.resetCamera();
                                this.movieSprite.setSequence(0);
                                this.pageMode = 12;
                                break;
                            // Reached once mode 12 has walked the player past x 240 after the
                            // movie; resets positions again and starts play.
                            case 2:
                                this.resetActorPositions();
                                this.resetCamera();
                                this.pageMode = 3;
                                break;
                            case 3: {
                                // Game over when both stage limits are 0 or lives have dropped to
                                // -1. Lives start at 5 and each loseLife takes one, so the sixth
                                // lost life leads here on the frame after the respawn.
                                if ((this.maxSteps == 0 && this.timeLimit == 0) || this.player.lives == -1) {
                                    this.setStageMode(10);
                                    this.idleFrames = 0;
                                    break;
                                }
                                boolean finished;
                                // Horizontal progress past the map width clears the stage.
                                // finishCounter is reset to 0 on the frame it reaches 1, ready for
                                // the next stage.
                                if (this.player.progress[0] > this.mapWidthPx) {
                                    this.player.finishCounter++;
                                    if (this.player.finishCounter == 1) {
                                        this.player.finishCounter = 0;
                                        finished = true;
                                    } else {
                                        finished = false;
                                    }
                                } else {
                                    finished = false;
                                }
                                if (finished) {
                                    this.setStageMode(11);
                                    this.waitFrames = 0;
                                    break;
                                }
                                // Obstacle checks. Each obstacle's collision rectangles come in
                                // pairs: the even index step holds the key to press (0 for none),
                                // and the odd index nextStep holds the actions for a correct and a
                                // wrong response. stepIndex moves to the next pair by 2 and wraps
                                // to 0 at collisionRectCount.
                                switch (this.stageIndex) {
                                    case 0:
                                        // tutorial stage: obstacles wait for the shown direction key
                                        for (int idx = 0; idx < this.actorCount; idx++) {
                                            Sprite actor = this.sprites[idx];
                                            // Type 0 is the player, and types 100 to 102 are left
                                            // out of these checks.
                                            switch (actor.type) {
                                                case 0:
                                                case 100:
                                                case 101:
                                                case 102:
                                                    break;
                                                default: {
                                                    int step = actor.stepIndex;
                                                    int nextStep = step + 1;
                                                    int triggerFrame;
                                                    // Picks the frame on which this obstacle is tested.
                                                    // Actions 1, 3 and 14 are tested on every frame, 8
                                                    // and 11 never, and the rest only on the last frame
                                                    // of their animation.
                                                    switch (this.player.action) {
                                                        case 1:
                                                        case 3:
                                                        case 14:
                                                            triggerFrame = this.player.frameIndex;
                                                            break;
                                                        case 8:
                                                        case 11:
                                                            triggerFrame = -1;
                                                            break;
                                                        default:
                                                            triggerFrame = this.player.getFrameCount() - 1;
                                                            break;
                                                    }
                                                    if (this.player.frameIndex == triggerFrame) {
                                                        // The first rectangle of the pair is reached while
                                                        // no key is awaited and movement is unlocked.
                                                        if (this.player.awaitingKey == 0 && this.moveLock == 0
                                                                && this.player.collidesWith(actor, step, 0, 1)) {
                                                            // A keyed step locks movement and shows the needed
                                                            // key. In action 6 the lock is skipped; the branch
                                                            // below plays the wrong-response action at once and
                                                            // moves past the pair.
                                                            if (actor.stepKey[step] != 0) {
                                                                if (this.player.action != 6) {
                                                                    this.player.awaitingKey = 1;
                                                                    this.player.hintKey = actor.stepKey[step];
                                                                    this.moveLock = 1;
                                                                }
                                                                if (this.player.action == 6 && this.player.action != actor.passAction[nextStep]
                                                                        && this.player.action != actor.failAction[nextStep]) {
                                                                    this.setPlayerAction(this.player, actor.failAction[nextStep]);
                                                                    actor.stepIndex += 2;
                                                                    if (actor.stepIndex == actor.collisionRectCount) {
                                                                        actor.stepIndex = 0;
                                                                    }
                                                                    // A type 22 obstacle that is passed grants one life
                                                                    // and is disabled, so it is no longer drawn and
                                                                    // cannot grant a life again.
                                                                    if (actor.type == 22) {
                                                                        this.player.lives++;
                                                                        actor.enabled = false;
                                                                    }
                                                                }
                                                                break;
                                                            }
                                                            // A step that needs no key passes on contact. The
                                                            // action test keeps the pass action from restarting
                                                            // on every frame the rectangles overlap.
                                                            if (this.player.action != actor.passAction[nextStep]
                                                                    && this.player.action != actor.failAction[nextStep]) {
                                                                this.setPlayerAction(this.player, actor.passAction[nextStep]);
                                                                actor.stepIndex += 2;
                                                                if (actor.stepIndex == actor.collisionRectCount) {
                                                                    actor.stepIndex = 0;
                                                                }
                                                                if (actor.type == 22) {
                                                                    this.player.lives++;
                                                                    actor.enabled = false;
                                                                }
                                                            }
                                                            break;
                                                        }
                                                        // Second rectangle of the pair. Once movement is
                                                        // unlocked, the response is judged by comparing the
                                                        // pressed key with the key of the first rectangle.
                                                        // setPlayerAction then clears pressedKey and
                                                        // awaitingKey for the next step.
                                                        if (this.moveLock == 0 && this.player.collidesWith(actor, nextStep, 0, 1)) {
                                                            if (this.player.pressedKey == actor.stepKey[step]) {
                                                                this.setPlayerAction(this.player, actor.passAction[nextStep]);
                                                            } else {
                                                                this.setPlayerAction(this.player, actor.failAction[nextStep]);
                                                            }
                                                            actor.stepIndex += 2;
                                                            if (actor.stepIndex == actor.collisionRectCount) {
                                                                actor.stepIndex = 0;
                                                            }
                                                        }
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                        // The tutorial freezes the player and the layers while it
                                        // waits for the key.
                                        if (this.moveLock == 0) {
                                            this.updatePlayerMovement();
                                            this.scrollParallax();
                                        }
                                        break;
                                    default: {
                                        // misses and threshold are declared outside the actor
                                        // loop, so a threshold set while testing one obstacle also
                                        // applies to the obstacles after it in the same frame.
                                        int misses = 0;
                                        // Number of wrong checks tolerated before the
                                        // wrong-response action plays; -1 means the first wrong
                                        // check fails.
                                        int threshold = -1;
                                        for (int idx = 0; idx < this.actorCount; idx++) {
                                            Sprite actor = this.sprites[idx];
                                            switch (actor.type) {
                                                case 0:
                                                case 100:
                                                case 101:
                                                case 102:
                                                    break;
                                                default: {
                                                    int step = actor.stepIndex;
                                                    int nextStep = step + 1;
                                                    int triggerFrame;
                                                    // Besides the test frame, the player's action sets
                                                    // the tolerance. Actions 8, 11 and 17 (and 6 against
                                                    // a type 18 obstacle) are never tested. Actions 9
                                                    // and 16 are tested on their last frame and allow 6
                                                    // wrong checks. Action 14 is tested on every frame
                                                    // and allows 3.
                                                    switch (this.player.action) {
                                                        case 1:
                                                        case 3:
                                                            triggerFrame = this.player.frameIndex;
                                                            break;
                                                        case 6:
                                                            if (actor.type == 18) {
                                                                triggerFrame = 10000;
                                                                threshold = 1000;
                                                                break;
                                                            }
                                                            triggerFrame = this.player.getFrameCount() - 1;
                                                            break;
                                                        case 8:
                                                        case 11:
                                                        case 17:
                                                            triggerFrame = 10000;
                                                            threshold = 1000;
                                                            break;
                                                        case 9:
                                                        case 16:
                                                            triggerFrame = this.player.getFrameCount() - 1;
                                                            threshold = 6;
                                                            break;
                                                        case 14:
                                                            triggerFrame = this.player.frameIndex;
                                                            threshold = 3;
                                                            break;
                                                        default:
                                                            triggerFrame = this.player.getFrameCount() - 1;
                                                            break;
                                                    }
                                                    if (this.player.frameIndex == triggerFrame) {
                                                        // The first rectangle of the pair is reached.
                                                        if (this.player.collidesWith(actor, step, 0, 1)) {
                                                            // Resolves a key that is already awaited. A frame
                                                            // with no key pressed also counts as wrong, because
                                                            // pressedKey is then 0. In action 14, with threshold
                                                            // 3, the fourth such check in a row plays the
                                                            // wrong-response action.
                                                            if (actor.collidesWith(actor, step, nextStep, 2)
                                                                    && this.player.awaitingKey == 1) {
                                                                if (this.player.action != 6) {
                                                                    this.setHit(actor.stepKey[step]);
                                                                }
                                                                if (this.player.pressedKey == actor.stepKey[step]) {
                                                                    // Type 21 reverses the outcome: the correct key
                                                                    // plays its wrong-response action, and wrong keys
                                                                    // trigger it only when step is 3.
                                                                    if (actor.type != 21) {
                                                                        this.setPlayerAction(this.player, actor.passAction[nextStep]);
                                                                        // Setting threshold to -1 makes the check below
                                                                        // advance the pair after a correct key.
                                                                        threshold = -1;
                                                                    } else {
                                                                        this.setPlayerAction(this.player, actor.failAction[nextStep]);
                                                                    }
                                                                } else {
                                                                    this.player.wrongCount++;
                                                                    misses = this.player.wrongCount;
                                                                    if (misses > threshold
                                                                            && (actor.type != 21 || step == 3)) {
                                                                        this.setPlayerAction(this.player, actor.failAction[nextStep]);
                                                                    }
                                                                }
                                                                // The pair advances only once the response is
                                                                // settled. Below the tolerance it stays, so later
                                                                // frames can still accept the right key.
                                                                if (misses > threshold) {
                                                                    actor.stepIndex += 2;
                                                                    if (actor.stepIndex == actor.collisionRectCount) {
                                                                        actor.stepIndex = 0;
                                                                    }
                                                                }
                                                                break;
                                                            }
                                                            // First contact with a keyed step starts waiting for
                                                            // the key and shows the arrow; the branch above
                                                            // settles it on later frames.
                                                            if (actor.stepKey[step] != 0) {
                                                                this.player.awaitingKey = 1;
                                                                if (this.player.action != 6) {
                                                                    this.setHit(actor.stepKey[step]);
                                                                }
                                                                break;
                                                            }
                                                            // A keyless step passes on contact, as in the
                                                            // tutorial.
                                                            if (this.player.action != actor.passAction[nextStep]
                                                                    && this.player.action != actor.failAction[nextStep]) {
                                                                this.setPlayerAction(this.player, actor.passAction[nextStep]);
                                                                actor.stepIndex += 2;
                                                                if (actor.stepIndex == actor.collisionRectCount) {
                                                                    actor.stepIndex = 0;
                                                                }
                                                                if (actor.type == 22) {
                                                                    this.player.lives++;
                                                                    actor.enabled = false;
                                                                }
                                                            }
                                                            break;
                                                        }
                                                        // The second rectangle is reached before the key was
                                                        // settled. The pressed key decides at once, under
                                                        // the same tolerance rules.
                                                        if (this.player.action != actor.passAction[nextStep]
                                                                && this.player.action != actor.failAction[nextStep]
                                                                && this.player.collidesWith(actor, nextStep, 0, 1)) {
                                                            if (this.player.pressedKey == actor.stepKey[step]) {
                                                                this.setPlayerAction(this.player, actor.passAction[nextStep]);
                                                                threshold = -1;
                                                            } else {
                                                                this.player.wrongCount++;
                                                                misses = this.player.wrongCount;
                                                                if (misses > threshold) {
                                                                    this.setPlayerAction(this.player, actor.failAction[nextStep]);
                                                                }
                                                            }
                                                            if (misses > threshold) {
                                                                actor.stepIndex += 2;
                                                                if (actor.stepIndex == actor.collisionRectCount) {
                                                                    actor.stepIndex = 0;
                                                                }
                                                            }
                                                        }
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                        // Outside the tutorial the player keeps moving on every
                                        // play frame.
                                        this.updatePlayerMovement();
                                        this.scrollParallax();
                                        break;
                                    }
                                }
                                break;
                            }
                            // Game over. Once the animation has sat on its last frame for 20
                            // frames, about one second at 52 ms a frame, progress is saved and the
                            // main menu opens. saveProgress stores the current stage, so continue
                            // resumes it.
                            case 10:
                                this.gameOverSprite.nextFrameAndHold();
                                if (this.gameOverSprite.frameIndex == this.gameOverSprite.getFrameCount() - 1) {
                                    this.idleFrames++;
                                    if (this.idleFrames == 20) {
                                        this.saveProgress();
                                        this.switchScreen(40000);
                                    }
                                }
                                break;
                            case 11:
                                this.waitFrames++;
                                // Runs once, on the first frame of stage clear. After stage 4 the
                                // count reaches 5 and the main menu opens. Otherwise the new stage
                                // is saved first and then loaded, and mode 1 replays the intro
                                // movie for it.
                                if (this.waitFrames == 1) {
                                    this.pageMode = 1;
                                    this.stageIndex++;
                                    if (this.stageIndex == 5) {
                                        this.switchScreen(40000);
                                        break;
                                    }
                                    this.saveProgress();
                                    this.startStage();
                                }
                                break;
                            case 12:
                                this.movieSprite.nextFrameAndHold();
                                // After movie frame 17, each layer rises 4 px a frame until it is
                                // no longer below its rest y.
                                if (this.movieSprite.frameIndex > 17) {
                                    for (int i = 0; i < 3; i++) {
                                        if (this.startY[i] > this.initialPositions[i][1]) {
                                            this.startY[i] -= 4;
                                        }
                                    }
                                }
                                // Two frames before the movie ends, the player is placed at (174,
                                // 275) in sequence 1. On the last frame it runs right 8 px a
                                // frame, and play setup starts once x passes 240, which takes 9
                                // frames from 174 (174 + 9 * 8 = 246).
                                if (this.movieSprite.frameIndex == this.movieSprite.getFrameCount() - 2) {
                                    this.player.offsetX = 174;
                                    this.player.offsetY = 275;
                                    this.player.setSequence(1);
                                }
                                if (this.movieSprite.frameIndex == this.movieSprite.getFrameCount() - 1) {
                                    this.player.nextFrame();
                                    this.player.speed = 8;
                                    this.player.moveX = this.player.speed;
                                    this.player.moveY = 0;
                                    moveActor(this.player, this.player.moveX, this.player.moveY, this.player.holdTime, this.player.loopStart);
                                    if (this.player.offsetX > 240) {
                                        this.pageMode = 2;
                                    }
                                }
                                break;
                            // Respawn after loseLife: progress goes back to the start, actors to
                            // spawn and layers to rest, then play resumes. A life count of -1 is
                            // caught on the next play frame.
                            case 13:
                                this.player.progress[0] = 0;
                                this.player.progress[1] = 0;
                                this.resetActorPositions();
                                this.resetCamera();
                                this.pageMode = 3;
                                break;
                            default:
                                break;
                        }
                        // The camera updates in every stage mode, including the movie and game
                        // over.
                        this.updateCamera();
                        break;
                    case 10000:
                        // The logo shows for ten frames: the counter reaches 9 after nine
                        // increments, and on the next frame it exceeds 8. initGame then runs, and
                        // the company splash is entered through enterScreen alone, without
                        // releaseScreen or resetActors.
                        if (this.waitCounter > 8) {
                            this.initGame();
                            this.screen = 20000;
                            this.enterScreen(this.screen);
                            this.waitCounter = 0;
                            break;
                        }
                        this.waitCounter++;
                        break;
                    case 20000:
                        // The logo image is dropped and a garbage collection runs on each frame of
                        // this splash.
                        this.logoImage = null;
                        System.gc();
                        // After 17 frames here, the title opens and the title music starts.
                        if (this.waitCounter > 15) {
                            this.switchScreen(30000);
                            this.playSound(0, "/sound/bg_title.mid", -1);
                            this.waitCounter = 0;
                            break;
                        }
                        this.waitCounter++;
                        break;
                    default:
                        break;
                }
                // Painting phase: draws the current screen into the canvas buffer.
                switch (this.screen) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 7:
                        // Menu pages draw the palette backdrop from drawPlatforms first, then the
                        // page content, then the soft-key label.
                        this.drawPlatforms();
                        switch (this.screen) {
                            case 0:
                                this.drawNoSaveMenu();
                                break;
                            case 2:
                                this.drawOptionMenu();
                                break;
                            case 3:
                                this.drawManualMenu();
                                break;
                            case 4:
                                this.drawContact();
                                break;
                            case 5:
                                this.drawRankPlain();
                                break;
                            case 7:
                                this.drawImageCenter(this.resources.notSavedImage, 120, 160);
                                break;
                            default:
                                break;
                        }
                        this.drawSoftKey();
                        break;
                    case 100:
                        this.drawPauseMenu();
                        this.drawSoftKey();
                        break;
                    case 101:
                        this.drawRankScreen();
                        break;
                    case 103:
                        // The pause picture is centered on a cleared screen.
                        this.fillScreen(0);
                        this.drawImageCenter(this.resources.pauseImage, 120, 160);
                        break;
                    case 500: {
                        this.drawImageAt(this.resources.congratsBackground, 0, 0);
                        int guyHeight = imageHeight(this.resources.congratsGuy);
                        // y = 320 - height / 2 puts the image's bottom edge on the bottom of the
                        // screen.
                        this.drawImageCenter(this.resources.congratsGuy, 120, 320 - guyHeight / 2);
                        break;
                    }
                    case 1000:
                        switch (this.pageMode) {
                            case 3:
                            case 13: {
                                int palette;
                                // Stage 4 reuses palette 0, matching the stage 0 art that
                                // startStage loads for it.
                                switch (this.stageIndex) {
                                    case 4:
                                        palette = 0;
                                        break;
                                    default:
                                        palette = this.stageIndex;
                                        break;
                                }
                                // Six sky bands of 64, 38, 27, 17, 44 and 40 px (230 px in all)
                                // start 117 px above layer 0, so they follow the layer as it
                                // moves; fillScreen covers everything else with the top color. At
                                // rest, with scrollOffset[1] at 0, the bands run from y 30 to 260.
                                this.screenY[0] = this.posY[0] - scrollOffset[1];
                                int startY1 = this.screenY[0] - 117;
                                int color = this.skyColors[palette][0];
                                this.fillScreen(color);
                                this.fillRect(0, startY1, 240, 64, color);
                                startY1 += 64;
                                this.fillRect(0, startY1, 240, 38, this.skyColors[palette][1]);
                                startY1 += 38;
                                this.fillRect(0, startY1, 240, 27, this.skyColors[palette][2]);
                                startY1 += 27;
                                this.fillRect(0, startY1, 240, 17, this.skyColors[palette][3]);
                                startY1 += 17;
                                this.fillRect(0, startY1, 240, 44, this.skyColors[palette][4]);
                                startY1 += 44;
                                this.fillRect(0, startY1, 240, 40, this.lowSkyColors[palette]);
                                // The ground fill spans from 135 px below layer 1 to 53 px below
                                // layer 2, and three bands follow. At rest (layer 1 at 120, layer
                                // 2 at 202) both edges are at 255, so the fill has zero height.
                                this.screenY[2] = this.posY[2] - scrollOffset[1];
                                int startY2 = this.screenY[2] + 53;
                                int color1 = this.groundColors[palette][0];
                                this.screenY[1] = this.posY[1] - scrollOffset[1];
                                int startY3 = this.screenY[1] + 135;
                                this.fillRect(0, startY3, 240, startY2 - startY3, color1);
                                this.fillRect(0, startY2, 240, 16, this.groundColors[palette][0]);
                                startY2 += 16;
                                this.fillRect(0, startY2, 240, 12, this.groundColors[palette][1]);
                                startY2 += 12;
                                this.fillRect(0, startY2, 240, 320, this.groundColors[palette][2]);
                                int leftSkyX = 0;
                                int midSkyX = 0;
                                // / binds tighter than <<, so each layer is tiled (mapWidthPx /
                                // 240) * 2 times, 240 px apart; a 2400 px map gives 20 tiles.
                                // Layers 0 and 1 are drawn together per tile, then layer 2 is
                                // drawn over both.
                                for (int leftIdx = 0; leftIdx < this.mapWidthPx / 240 << 1; leftIdx++) {
                                    for (int fileIdx = 0; fileIdx < 2; fileIdx++) {
                                        this.screenX[fileIdx] = this.posX[fileIdx] - scrollOffset[0];
                                        this.screenY[fileIdx] = this.posY[fileIdx] - scrollOffset[1];
                                        this.drawImageAt(this.resources.backgrounds[fileIdx], this.screenX[fileIdx] + leftSkyX, this.screenY[fileIdx]);
                                    }
                                    leftSkyX += 240;
                                }
                                for (int skyIdx = 0; skyIdx < this.mapWidthPx / 240 << 1; skyIdx++) {
                                    this.screenX[2] = this.posX[2] - scrollOffset[0];
                                    this.screenY[2] = this.posY[2] - scrollOffset[1];
                                    this.drawImageAt(this.resources.backgrounds[2], this.screenX[2] + midSkyX, this.screenY[2]);
                                    midSkyX += 240;
                                }
                                // Actors paint in pool order, so later records in the stage file
                                // draw over earlier ones; disabled actors are skipped.
                                for (int spriteIdx = 0; spriteIdx < this.actorCount; spriteIdx++) {
                                    if (this.sprites[spriteIdx].enabled) {
                                        int drawX = this.sprites[spriteIdx].offsetX - scrollOffset[0];
                                        int drawY = this.sprites[spriteIdx].offsetY - scrollOffset[1];
                                        this.sprites[spriteIdx].paint(this.graphics, drawX, drawY);
                                    }
                                }
                                // numberDigits is a strip of ten equal glyphs, and glyph n is cut
                                // from x n * digitWidth. Only the last decimal digit of the life
                                // count is drawn; for example, 5 lives use the glyph at 5 *
                                // digitWidth.
                                int digitWidth = imageWidth(this.resources.numberDigits) / 10;
                                int digitHeight = imageHeight(this.resources.numberDigits);
                                String digitText = "" + (this.livesShown % 10);
                                for (int i2 = 0; i2 < digitText.length(); i2++) {
                                    char digit = digitText.charAt(i2);
                                    this.drawClippedImage(this.resources.numberDigits, digitWidth * Integer.parseInt(String.valueOf(digit)), 0,
                                            digitWidth, digitHeight, 51 + i2 * (digitWidth + 1), 16);
                                }
                                // The icon's right edge meets the digit at x 51.
                                int forkWidth = imageWidth(this.resources.forkIcon);
                                this.drawImageAt(this.resources.forkIcon, 51 - forkWidth, 20);
                                this.drawImageAt(this.resources.portraitIcon, 0, 0);
                                // Tutorial hint while movement is locked. The hand strip has two
                                // frames: the first shows when frameTick is a multiple of 3, the
                                // second otherwise, centered above the player. The arrow strip has
                                // five frames, and hintKey 1 to 4 selects frame hintKey - 1. The
                                // arrow sits 3 px lower over the first hand frame.
                                if (this.stageIndex == 0) {
                                    if (this.moveLock == 1) {
                                        int portraitWidth = imageWidth(this.resources.handImage) / 2;
                                        int portraitHeight = imageHeight(this.resources.handImage);
                                        int portraitX = this.frameTick % 3 == 0 ? 0 : portraitWidth;
                                        int portraitFlip = this.player.getCenterX() - portraitWidth / 2 - scrollOffset[0];
                                        int portraitY = this.player.getAnchorY() - portraitHeight - scrollOffset[1];
                                        this.drawClippedImage(this.resources.handImage, portraitX, 0, portraitWidth, portraitHeight, portraitFlip, portraitY);
                                        int arrowWidth = imageWidth(this.resources.arrowImage) / 5;
                                        int arrowHeight = imageHeight(this.resources.arrowImage);
                                        int arrowX = portraitFlip;
                                        int arrowY = 0;
                                        if (portraitX == 0) {
                                            arrowY = portraitY + 3;
                                        } else if (portraitX == portraitWidth) {
                                            arrowY = portraitY;
                                        }
                                        switch (this.player.hintKey) {
                                            case 1:
                                                this.drawClippedImage(this.resources.arrowImage, 0, 0, arrowWidth, arrowHeight, arrowX + arrowWidth - 1, arrowY + arrowHeight / 4);
                                                break;
                                            case 2:
                                                this.drawClippedImage(this.resources.arrowImage, arrowWidth, 0, arrowWidth, arrowHeight, arrowX + arrowWidth - 1, arrowY + arrowHeight / 4);
                                                break;
                                            case 3:
                                                this.drawClippedImage(this.resources.arrowImage, arrowWidth << 1, 0, arrowWidth, arrowHeight, arrowX + arrowWidth - 1, arrowY + arrowHeight / 4);
                                                break;
                                            case 4:
                                                this.drawClippedImage(this.resources.arrowImage, arrowWidth * 3, 0, arrowWidth, arrowHeight, arrowX + arrowWidth - 1, arrowY + arrowHeight / 4);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                                // The same hand and arrow hint for stages after the tutorial,
                                // showing the key passed to setHit. It is cleared after one draw,
                                // so it stays visible only while the obstacle checks keep calling
                                // setHit every frame.
                                if (this.hitFlag == 1) {
                                    int portraitWidth = imageWidth(this.resources.handImage) / 2;
                                    int portraitHeight = imageHeight(this.resources.handImage);
                                    int portraitX = this.frameTick % 3 == 0 ? 0 : portraitWidth;
                                    int portraitFlip = this.player.getCenterX() - portraitWidth / 2 - scrollOffset[0];
                                    int portraitY = this.player.getAnchorY() - portraitHeight - scrollOffset[1];
                                    this.drawClippedImage(this.resources.handImage, portraitX, 0, portraitWidth, portraitHeight, portraitFlip, portraitY);
                                    int arrowWidth = imageWidth(this.resources.arrowImage) / 5;
                                    int arrowHeight = imageHeight(this.resources.arrowImage);
                                    int arrowX = portraitFlip;
                                    int arrowY = 0;
                                    if (portraitX == 0) {
                                        arrowY = portraitY + 3;
                                    } else if (portraitX == portraitWidth) {
                                        arrowY = portraitY;
                                    }
                                    switch (this.hitValue) {
                                        case 1:
                                            this.drawClippedImage(this.resources.arrowImage, 0, 0, arrowWidth, arrowHeight, arrowX + arrowWidth - 1, arrowY + arrowHeight / 4);
                                            break;
                                        case 2:
                                            this.drawClippedImage(this.resources.arrowImage, arrowWidth, 0, arrowWidth, arrowHeight, arrowX + arrowWidth - 1, arrowY + arrowHeight / 4);
                                            break;
                                        case 3:
                                            this.drawClippedImage(this.resources.arrowImage, arrowWidth << 1, 0, arrowWidth, arrowHeight, arrowX + arrowWidth - 1, arrowY + arrowHeight / 4);
                                            break;
                                        case 4:
                                            this.drawClippedImage(this.resources.arrowImage, arrowWidth * 3, 0, arrowWidth, arrowHeight, arrowX + arrowWidth - 1, arrowY + arrowHeight / 4);
                                            break;
                                        default:
                                            break;
                                    }
                                    this.hitFlag = 0;
                                }
                                break;
                            }
                            // Game over draws only its animation on a cleared screen.
                            case 10:
                                this.fillScreen(0);
                                this.gameOverSprite.paint(this.graphics);
                                break;
                            // Movie paint. The same sky and ground bands are computed from the
                            // layers' movie positions in startY, the layers are drawn at startX,
                            // then the movie sprite, with the player on top only on the movie's
                            // last frame.
                            case 12: {
                                int palette;
                                switch (this.stageIndex) {
                                    case 4:
                                        palette = 0;
                                        break;
                                    default:
                                        palette = this.stageIndex;
                                        break;
                                }
                                this.tmpY[0] = this.startY[0] - scrollOffset[1];
                                int startY1 = this.tmpY[0] - 117;
                                int color = this.skyColors[palette][0];
                                this.fillScreen(color);
                                this.fillRect(0, startY1, 240, 64, color);
                                startY1 += 64;
                                this.fillRect(0, startY1, 240, 38, this.skyColors[palette][1]);
                                startY1 += 38;
                                this.fillRect(0, startY1, 240, 27, this.skyColors[palette][2]);
                                startY1 += 27;
                                this.fillRect(0, startY1, 240, 17, this.skyColors[palette][3]);
                                startY1 += 17;
                                this.fillRect(0, startY1, 240, 44, this.skyColors[palette][4]);
                                startY1 += 44;
                                this.fillRect(0, startY1, 240, 40, this.lowSkyColors[palette]);
                                this.tmpY[2] = this.startY[2] - scrollOffset[1];
                                int startY2 = this.tmpY[2] + 53;
                                int color1 = this.groundColors[palette][0];
                                this.tmpY[1] = this.startY[1] - scrollOffset[1];
                                int startY3 = this.tmpY[1] + 135;
                                this.fillRect(0, startY3, 240, startY2 - startY3, color1);
                                this.fillRect(0, startY2, 240, 16, this.groundColors[palette][0]);
                                startY2 += 16;
                                this.fillRect(0, startY2, 240, 12, this.groundColors[palette][1]);
                                startY2 += 12;
                                this.fillRect(0, startY2, 240, 320, this.groundColors[palette][2]);
                                for (int skyIdx = 0; skyIdx < 3; ++skyIdx) {
                                    this.tmpY[skyIdx] = this.startY[skyIdx] - scrollOffset[1];
                                    this.drawImageAt(this.resources.backgrounds[skyIdx], this.startX[skyIdx], this.tmpY[skyIdx]);
                                }
                                this.movieSprite.paint(this.graphics);
                                if (this.movieSprite.frameIndex == this.movieSprite.getFrameCount() - 1) {
                                    this.player.paint(this.graphics, this.player.offsetX, this.player.offsetY);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        // borderImage is a column of 30x17 cells. During stage play the cell at y
                        // 17 goes in the bottom-left corner and the cell at y 0 in the
                        // bottom-right; drawSoftKey uses the cell at y 34.
                        this.drawClippedImage(this.borderImage, 0, 17, 30, 17, 0, 303);
                        this.drawClippedImage(this.borderImage, 0, 0, 30, 17, 210, 303);
                        break;
                    case 10000:
                        this.fillScreen(16777215);
                        this.drawImageCenter(this.logoImage, 120, 160);
                        break;
                    case 20000:
                        this.fillScreen(16777215);
                        this.drawImageCenter(this.companyImage, 120, 160);
                        break;
                    case 30000:
                        this.drawImageAt(this.resources.titleBackground, 0, 0);
                        // + binds tighter than >>, so x = (252 - width) / 2, the centered position
                        // moved 6 px right; a 100 px image lands at x 76.
                        this.drawImageAt(this.resources.pressAnyKey, 240 - imageWidth(this.resources.pressAnyKey) + 12 >> 1, 279);
                        break;
                    case 40000:
                        this.drawPlatforms();
                        this.drawMainMenu();
                        break;
                    default:
                        break;
                }
                // stateTicks stands still while the pause menu is up.
                if (this.screen != 100) {
                    ++this.stateTicks;
                }
                this.repaintCanvas();
                long timeEnd;
                // Sleeps out the rest of a 52 ms frame: a frame that took 30 ms sleeps 22 ms, and
                // a frame longer than 52 ms does not sleep.
                if ((timeEnd = System.currentTimeMillis()) - frameStart < 52L) {
                    Thread.sleep(52L - (timeEnd - frameStart));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Teardown once running is 0: music stops, images are dropped, and the MIDlet held in
        // Line.midlet is destroyed and notified.
        this.stopSound();
        this.loadingBackground = null;
        this.loadingIcon = null;
        this.loadingImage = null;
        this.borderImage = null;
        this.resources.cursor = null;
        Line.midlet.destroyApp(true);
        Line.midlet.notifyDestroyed();
        Line.midlet = null;
    }

    /**
     * Touch input on two corner zones, each about 40x30, at the bottom of the screen. The left
     * zone opens the pause menu during stage play, except on game over. The right zone acts as
     * back: menu pages go to the main menu, the pause screens resume play directly, and stage play
     * shows the pause picture with pendingFlag set. It runs on the event thread and changes screen
     * at once.
     */
    public final void pointerPressed(int x, int y) {
        if (x > 0 && x < 40 && y > 290 && y < 320) {
            switch (this.screen) {
                case 1000:
                    switch (this.pageMode) {
                        case 10:
                            break;
                        default:
                            this.prevScreen = this.screen;
                            this.subState = 0;
                            this.screen = 100;
                            this.subSelect = 0;
                            this.subMenu = 0;
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        if (x > 200 && x < 240 && y > 290 && y < 320) {
            switch (this.screen) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 7:
                    this.switchScreen(40000);
                    break;
                case 100:
                case 103:
                    // Resuming sets screen without switchScreen, so stage state survives.
                    this.screen = 1000;
                    return;
                case 1000:
                    this.prevScreen = this.screen;
                    this.screen = 103;
                    this.pendingFlag = 1;
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Stores the key for the game thread. Only the latest press is kept, so two presses within one
     * frame leave just the second.
     */
    public final void keyPressed(int keyCode) {
        this.keyHeld = true;
        this.keyCode = keyCode;
        this.lastKey = keyCode;
    }

    /**
     * Clears keyHeld but leaves keyCode pending, so a short tap released before the next frame is
     * still handled.
     */
    public final void keyReleased(int keyCode) {
        this.keyHeld = false;
        this.lastKey = keyCode;
    }

    /**
     * Draws the soft-key cell at y 34 of borderImage in the bottom-right corner.
     */
    private void drawSoftKey() {
        this.drawClippedImage(this.borderImage, 0, 34, 30, 17, 210, 303);
    }

    /**
     * Draws text as lines no wider than maxLineLen, starting at (startLineX, startLineY), and
     * returns the y below the last line. It grows a candidate line one character at a time and
     * breaks when the line gets too wide, at a '|', or at the end of the text. Each line moves y
     * down by 4 + lineSpace.
     */
    private int drawWrappedText(String text, int startLineX, int startLineY, int maxLineLen, int lineSpace,
                                int color, boolean enabledBorder) {
        int lineFeed = 3;
        int startIndex = 0;
        int len = text.length();
        int endIndex = 0;
        while (true) {
            // nStop 2 means the line overflowed, so the last character is given back; 1 means the
            // end of the text; 3 (lineFeed) means a '|' break.
            int nStop = 0;
            if (font.substringWidth(text, startIndex, endIndex - startIndex) > maxLineLen) {
                nStop = 2;
                --endIndex;
            } else if (endIndex >= len) {
                nStop = 1;
            } else if (text.charAt(endIndex) == '|') {
                nStop = lineFeed;
            }
            if (nStop != 0) {
                if (endIndex > 0) {
                    graphics.drawSubstring(text, startIndex, endIndex - startIndex, startLineX, startLineY, Graphics.TOP | Graphics.LEFT);
                    // hyphenate when the break falls inside a latin word
                    final char lastChar = text.charAt(endIndex - 1);
                    if (((lastChar >= 'a' && lastChar <= 'z') || (lastChar >= 'A' && lastChar <= 'Z')) && endIndex < text.length()) {
                        final char firstChar = text.charAt(endIndex);
                        if ((firstChar >= 'a' && firstChar <= 'z') || (firstChar >= 'A' && firstChar <= 'Z')) {
                            graphics.drawString("-", startLineX + font.stringWidth(text.substring(startIndex, endIndex)), startLineY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                // The line advance does not use the font height; callers pass a lineSpace derived
                // from it.
                startLineY += 4 + lineSpace;
                startIndex = endIndex;
                if (nStop == 1) {
                    break;
                }
                // Spaces and '|' at the start of the next line are skipped, moving both indexes so
                // the next line starts at its first visible character.
                while (startIndex < len && (text.charAt(startIndex) == ' ' || text.charAt(startIndex) == '|')) {
                    ++startIndex;
                    ++endIndex;
                }
            }
            ++endIndex;
        }
        return startLineY;
    }

    /**
     * Paints one step of the loading bar and flushes it at once. It is called from the image and
     * actor loaders while they run on the game thread, when the main loop is not painting. It does
     * nothing on the pause menu.
     */
    private void drawLoading() {
        if (this.screen == 100) {
            return;
        }
        // The bar has 14 cells, 6 px apart from x 78. The current cell uses the icon cell at x 6
        // and the previous one the cell at x 0. At step 0 the previous index is 13, and the step
        // stays at 13 once the bar is full.
        int previousStep = this.loadingStep == 0 ? 13 : this.loadingStep - 1;
        this.fillScreen(0);
        this.drawImageAt(this.loadingImage, 95, 140);
        this.drawImageAt(this.loadingBackground, 73, 170);
        this.drawClippedImage(this.loadingIcon, 6, 0, 5, 5, 78 + 6 * this.loadingStep, 172);
        this.drawClippedImage(this.loadingIcon, 0, 0, 5, 5, 78 + 6 * previousStep, 172);
        this.stateTicks++;
        this.loadingStep++;
        if (this.loadingStep == 14) {
            this.loadingStep = 13;
        }
        this.animTick++;
        if (this.animTick % 2 == 0) {
            this.blinkPhase ^= 1;
        }
        this.repaintCanvas();
    }

    /**
     * Menu backdrop: the sky and ground bands of the bgIndex palette, with the three layers at
     * posX/posY and no scrolling. The sky starts 147 px above layer 0, so with layer 0 at its rest
     * y of 147 the bands run from 0 to 230, and the ground bands start at 255 below layer 2 at
     * rest.
     */
    private void drawPlatforms() {
        int startY1 = this.posY[0] - 117 - 30;
        this.fillRect(0, startY1, 240, 64, this.skyColors[this.bgIndex][0]);
        startY1 += 64;
        this.fillRect(0, startY1, 240, 38, this.skyColors[this.bgIndex][1]);
        startY1 += 38;
        this.fillRect(0, startY1, 240, 27, this.skyColors[this.bgIndex][2]);
        startY1 += 27;
        this.fillRect(0, startY1, 240, 17, this.skyColors[this.bgIndex][3]);
        startY1 += 17;
        this.fillRect(0, startY1, 240, 44, this.skyColors[this.bgIndex][4]);
        startY1 += 44;
        this.fillRect(0, startY1, 240, 40, this.lowSkyColors[this.bgIndex]);
        int startY2 = this.posY[2] + 53;
        this.fillRect(0, startY2, 240, 16, this.groundColors[this.bgIndex][0]);
        startY2 += 16;
        this.fillRect(0, startY2, 240, 12, this.groundColors[this.bgIndex][1]);
        startY2 += 12;
        this.fillRect(0, startY2, 240, 67, this.groundColors[this.bgIndex][2]);
        for (int i = 0; i < 3; ++i) {
            this.drawImageAt(this.resources.backgrounds[i], this.posX[i], this.posY[i]);
            this.drawImageAt(this.resources.backgrounds[i], this.posX[i], this.posY[i]);
            this.drawImageAt(this.resources.backgrounds[i], this.posX[i], this.posY[i]);
        }
    }

    /**
     * Option list drawn from one sheet: the right half holds the plain rows and the left half the
     * highlighted rows, one row per item. Plain rows are stacked 3 px apart, then the highlighted
     * row for optionIndex is drawn over its plain row. listX centers a half-width column, rounding
     * up: a 101 px column gives (240 - 101 + 1) >> 1 = 70.
     */
    private void drawOptionMenu() {
        int fullWidth = imageWidth(this.resources.optionMenu);
        int fullHeight = imageHeight(this.resources.optionMenu);
        int partWidth = fullWidth / 2;
        int partHeight = fullHeight / 2;
        int listX = (240 - partWidth + 1) >> 1;
        int listY = (320 - fullHeight) / 2;
        for (int drawIdx = 0; drawIdx < 2; drawIdx++) {
            this.drawClippedImage(this.resources.optionMenu,
                    0 + partWidth,
                    drawIdx * partHeight,
                    partWidth,
                    partHeight,
                    listX,
                    listY + ((partHeight + 3) * drawIdx));
        }
        this.drawClippedImage(this.resources.optionMenu,
                0,
                this.optionIndex * partHeight,
                partWidth,
                partHeight,
                listX,
                listY + ((partHeight + 3) * this.optionIndex));
    }

    private void drawNoSaveMenu() {
        // Page of screen 0 chosen by phase: -1 is the four-item list with a marker beside the row
        // at menuCursor, and 1 is the not-saved notice, drawn only while hasSave is false.
        switch (this.phase) {
            case -1: {
                int fullWidth = imageWidth(null);
                int fullHeight = imageHeight(null);
                int partWidth = fullWidth;
                int partHeight = fullHeight / 4;
                int listX = (240 - fullWidth + 1) >> 1;
                int listY = (320 - fullHeight - 10) / 2;
                for (int drawIdx = 0; drawIdx < 4; drawIdx++) {
                    this.drawClippedImage(null,
                            0,
                            drawIdx * partHeight,
                            partWidth,
                            partHeight,
                            listX,
                            listY + ((partHeight + 3) * drawIdx));
                }
                this.drawImageAt(null,
                        listX + fullWidth + 3,
                        listY - imageHeight(null) / 4 + (partHeight + 3) * this.menuCursor - 6);
                return;
            }
            case 1:
                if (!this.hasSave) {
                    this.drawImageCenter(this.resources.notSavedImage, 120, 160);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Manual pages of screen 3, chosen by submenuState: -1 is the two-item list laid out like the
     * option list, 0 is the intro text wrapped with a three-glyph right margin, and 1 is the help
     * lines.
     */
    private void drawManualMenu() {
        switch (this.submenuState) {
            case -1: {
                final int fullWidth = imageWidth(this.resources.manualMenu);
                final int fullHeight = imageHeight(this.resources.manualMenu);
                final int partWidth = fullWidth / 2;
                final int partHeight = fullHeight / 2;
                final int listX = (240 - partWidth + 1) >> 1;
                final int listY = (320 - fullHeight) / 2;
                for (int i = 0; i < 2; ++i) {
                    this.drawClippedImage(this.resources.manualMenu, 0 + partWidth, i * partHeight, partWidth,
                            partHeight, listX, listY + (partHeight + 3) * i);
                }
                this.drawClippedImage(this.resources.manualMenu, 0, this.subIndex * partHeight, partWidth,
                        partHeight, listX, listY + (partHeight + 3) * this.subIndex);
                return;
            }
            case 0:
                this.fillScreen(0);
                this.graphics.setColor(16777215);
                for (int i = 0; i < this.introText.length; ++i) {
                    // Line spacing is 2h/3 + h/4 of the line height h, and drawWrappedText adds 4
                    // more; with h = 14 that is 9 + 3 + 4 = 16 px per line.
                    this.drawWrappedText(this.introText[i], 0, 0 + i * this.lineHeight,
                            240 - this.charWidth * 3, (this.lineHeight << 1) / 3 + this.lineHeight / 4, 0, true);
                }
                break;
            case 1: {
                this.fillScreen(0);
                this.graphics.setColor(16777215);
                // Help lines start four line heights below textYOffset and are spaced h + h/4
                // apart. With h = 14 the first line is at 30 + 56 = 86, and lines are 17 px apart.
                int startY2 = this.textYOffset + (this.lineHeight << 2);
                for (int i = 0; i < this.helpLines.length; ++i) {
                    this.graphics.drawString(this.helpLines[i], 120, startY2 + i * (this.lineHeight + this.lineHeight / 4), Graphics.TOP | Graphics.HCENTER);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Contact lines in the help page layout, centered at x 120 on a cleared screen.
     */
    private void drawContact() {
        this.fillScreen(0);
        this.graphics.setColor(16777215);
        final int startY = this.textYOffset + (this.lineHeight << 2);
        for (int i = 0; i < this.contactLines.length; ++i) {
            this.graphics.drawString(this.contactLines[i], 120,
                    startY + i * (this.lineHeight + this.lineHeight / 4), Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Six-item main menu, drawn from a two-column sheet like the option list. listY = (320 -
     * height + 10) / 3 places the list above the middle (a 180 px sheet starts at y 50), and each
     * row sits 3 px below the previous one.
     */
    private void drawMainMenu() {
        int fullWidth = imageWidth(this.resources.menuList);
        int fullHeight = imageHeight(this.resources.menuList);
        int partWidth = fullWidth / 2;
        int partHeight = fullHeight / 6;
        int listX = (240 - partWidth + 1) >> 1;
        int listY = (320 - fullHeight + 10) / 3;
        for (int drawIdx = 0; drawIdx < 6; drawIdx++) {
            this.drawClippedImage(this.resources.menuList, 0 + partWidth, drawIdx * partHeight, partWidth, partHeight,
                    listX, listY + drawIdx * (partHeight + 3));
        }
        this.drawClippedImage(this.resources.menuList, 0, this.mainMenuIndex * partHeight, partWidth, partHeight,
                listX, listY + this.mainMenuIndex * (partHeight + 3));
    }

    /**
     * Fills the full 240x320 layout with one color.
     */
    private void fillScreen(int color) {
        this.graphics.setColor(color);
        this.graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Every caller passes x 0 and width 240, so each call paints one full-width band of the given
     * height at y; any part below 320 falls outside the clip.
     */
    private void fillRect(int x, int y, int width, int height, int color) {
        this.graphics.setColor(color);
        this.graphics.fillRect(0, y, 240, height);
    }

    /**
     * Frees every pool slot. A disabled slot with type 0 is exactly what findFreeActor looks for.
     * Runs on each screen switch and before each stage's actors load.
     */
    private void resetActors() {
        for (int i = 0; i < 25; ++i) {
            this.sprites[i].enabled = false;
            this.sprites[i].type = 0;
        }
    }

    /**
     * Per-screen setup when a screen is entered. It resets cursors for menu pages, loads the
     * images the screen draws, and for stage play loads the shared images, picks the stage and
     * calls startStage. Callers pass the current screen, so the parameter and this.screen agree.
     */
    private void enterScreen(int screen) {
        this.pageMode = 0;
        switch (screen) {
            case 0:
            case 1:
            case 2:
            case 3:
            // Screen 4 is not listed, so the contact page has no setup.
            case 5:
            case 7:
                switch (this.screen) {
                    case 0:
                        this.phase = -1;
                        this.menuCursor = 0;
                        return;
                    case 1:
                        this.menuCursor = 0;
                        return;
                    case 2:
                        this.helpIndex = 0;
                        return;
                    case 3:
                        this.subIndex = 0;
                        this.submenuState = -1;
                        return;
                    case 5:
                        this.loadRankFromStore();
                        // The binary data store is read after the text store, so when it holds a
                        // record, its values win.
                        this.loadRank();
                        break;
                    default:
                        break;
                }
                return;
            case 12:
                this.stateTicks = 0;
                return;
            // Rank entry. Finds the first negative slot, shifts the later entries down by one and
            // writes 0 there, then saves both stores. With {5, 3, -1, ...} the slot is 2, entries
            // 2 to 8 move to 3 to 9, and slot 2 becomes 0. With no negative entry nothing is
            // inserted, but both stores are still rewritten.
            case 101: {
                this.resources.rankTitle = this.loadImage("MENU/menu_rank");
                int slot;
                // Empty loop body: the loop only advances slot to the first negative entry, or to
                // the array length if there is none.
                for (slot = 0; slot < this.rankScores.length && 0 <= this.rankScores[slot]; slot++) {
                }
                if (slot < this.rankScores.length) {
                    for (int j = this.rankScores.length - 1; j > slot; --j) {
                        this.rankScores[j] = this.rankScores[j - 1];
                    }
                    this.rankScores[slot] = 0;
                }
                this.saveRank();
                this.saveRankToStore();
                return;
            }
            case 500:
                this.resources.congratsBackground = this.loadAndCache("CONGR/congr_bg");
                this.resources.congratsGuy = this.loadAndCache("CONGR/congr_guy");
                break;
            case 1000:
                this.loadingStep = 0;
                // Shared stage images load only while gameOverImage is null. releaseScreen(1000)
                // clears them, so the next entry to stage play reloads them; each load also
                // advances the loading bar.
                if (this.resources.gameOverImage == null) {
                    this.resources.gameOverImage = this.loadAndCache("GAME/gameover");
                    this.resources.numberDigits = this.loadAndCache("UI/number");
                    this.loadAndCache("UI/ui_colon");
                    this.resources.forkIcon = this.loadAndCache("UI/ui_fork");
                    this.resources.portraitIcon = this.loadAndCache("UI/ui_portrait");
                    this.loadAndCache("UI/ui_spandpower");
                    this.resources.actorImages[0] = this.loadAndCache("GAME/unit");
                    this.resources.actorImages[1] = this.loadAndCache("GAME/balkanditem");
                    this.resources.arrowImage = this.loadAndCache("GAME/arrow_edu");
                    this.resources.handImage = this.loadAndCache("GAME/hand");
                    this.resources.moviesImage = this.loadAndCache("GAME/movies");
                }
                this.pageMode = 1;
                // Continue starts at the saved stage; a new game starts at stage 0.
                if (this.hasSave) {
                    this.stageIndex = this.savedStage;
                } else {
                    this.stageIndex = 0;
                }
                // Stage limits come from the levelTable row for this stage.
                this.timeLimit = (short) this.levelTable[this.stageIndex][1];
                this.maxSteps = (short) this.levelTable[this.stageIndex][0];
                this.movieSprite.load("/GAME/movies.sprite", this.resources.moviesImage);
                this.movieSprite.offsetX = 150;
                this.movieSprite.offsetY = 160;
                this.movieSprite.setSequence(0);
                this.gameOverSprite.load("/GAME/gameover.sprite", this.resources.gameOverImage);
                this.gameOverSprite.offsetX = 120;
                this.gameOverSprite.offsetY = 160;
                this.gameOverSprite.setSequence(0);
                this.startStage();
                return;
            case 20000:
                this.companyImage = this.loadImage("company");
                return;
            case 30000:
                this.resources.titleBackground = this.loadImage("TITLE/title_bg");
                this.resources.pressAnyKey = this.loadImage("TITLE/title_pressanykey");
                return;
            case 40000:
                // Backgrounds load only when none are held, which is on first entry and after
                // stage play released them. A random set 0 to 3 supplies layers 0 and 1, layer 2
                // is shared, and the menu images load once and are kept.
                if (this.resources.backgrounds[0] == null) {
                    String strPath1 = "";
                    String strPath2 = "";
                    this.bgIndex = this.randomRange(0, 3);
                    switch (this.bgIndex) {
                        case 0:
                            strPath1 = "BG/bg_0_00";
                            strPath2 = "BG/bg_0_01";
                            break;
                        case 1:
                            strPath1 = "BG/bg_1_00";
                            strPath2 = "BG/bg_1_01";
                            break;
                        case 2:
                            strPath1 = "BG/bg_2_00";
                            strPath2 = "BG/bg_2_01";
                            break;
                        case 3:
                            strPath1 = "BG/bg_3_00";
                            strPath2 = "BG/bg_3_01";
                            break;
                        default:
                            break;
                    }
                    String strPath3 = "BG/bg_0_02";
                    this.resources.backgrounds[0] = this.loadAndCache(strPath1);
                    this.resources.backgrounds[1] = this.loadAndCache(strPath2);
                    this.resources.backgrounds[2] = this.loadAndCache(strPath3);
                    if (this.resources.menuList == null) {
                        this.resources.menuList = this.loadImage("MENU/menu_list");
                        this.resources.notSavedImage = this.loadImage("MENU/menu_notsave");
                        this.resources.optionMenu = this.loadImage("MENU/menu_option");
                        this.resources.manualMenu = this.loadImage("MENU/menu_manual");
                        this.resources.submenuList = this.loadImage("SUBMENU/submenu_list");
                        this.resources.pauseImage = this.loadImage("SUBMENU/pause");
                    }
                }
                // Menu layers always start at rest.
                for (int i = 0; i < 3; ++i) {
                    this.posX[i] = this.initialPositions[i][0];
                    this.posY[i] = this.initialPositions[i][1];
                }
                return;
            default:
                break;
        }
    }

    /**
     * Prepares the current stage: layer state, the stage's background images, the map size, the
     * actor records, and finally the camera target at the player's spawn. Called from
     * enterScreen(1000) and after each stage clear.
     */
    private void startStage() {
        this.loadedCount = 0;
        this.loadTotal = 1;
        this.facingDir = 6;
        this.moveLock = 0;
        for (int i = 0; i < 3; ++i) {
            // Layers start at their movie start positions, 320 px below rest.
            this.startX[i] = this.startPositions[i][0];
            this.startY[i] = this.startPositions[i][1];
        }
        this.resetCamera();
        // The old backgrounds are dropped and collected before the new ones load, so both sets are
        // not held at the same time.
        for (int i = 0; i < this.resources.backgrounds.length; ++i) {
            this.resources.backgrounds[i] = null;
        }
        System.gc();
        if (this.resources.backgrounds[0] == null) {
            String strPath1 = "";
            String strPath2 = "";
            // Stage 4 reuses the stage 0 backgrounds, and layer 2 is shared by all stages.
            switch (this.stageIndex) {
                case 0:
                case 4:
                    strPath1 = "BG/bg_0_00";
                    strPath2 = "BG/bg_0_01";
                    break;
                case 1:
                    strPath1 = "BG/bg_1_00";
                    strPath2 = "BG/bg_1_01";
                    break;
                case 2:
                    strPath1 = "BG/bg_2_00";
                    strPath2 = "BG/bg_2_01";
                    break;
                case 3:
                    strPath1 = "BG/bg_3_00";
                    strPath2 = "BG/bg_3_01";
                    break;
                default:
                    break;
            }
            String strPath3 = "BG/bg_0_02";
            this.resources.backgrounds[0] = this.loadAndCache(strPath1);
            this.resources.backgrounds[1] = this.loadAndCache(strPath2);
            this.resources.backgrounds[2] = this.loadAndCache(strPath3);
        }
        String strMapSizePath = "";
        try {
            switch (this.stageIndex) {
                case 0:
                    strMapSizePath = "/Data/mapsize_demo.bin";
                    break;
                case 1:
                    strMapSizePath = "/Data/mapsize_demo2.bin";
                    break;
                case 2:
                    strMapSizePath = "/Data/mapsize_demo3.bin";
                    break;
                case 3:
                    strMapSizePath = "/Data/mapsize_demo4.bin";
                    break;
                case 4:
                    strMapSizePath = "/Data/mapsize_demo5.bin";
                    break;
                default:
                    break;
            }
            // The file starts with two shorts, columns then rows, in 16 px tiles: 150 columns give
            // 150 << 4 = 2400 px.
            final DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(strMapSizePath));
            this.mapCols = dis.readShort();
            this.mapRows = dis.readShort();
            dis.close();
            this.mapWidthPx = this.mapCols << 4;
            this.mapHeightPx = this.mapRows << 4;
            this.drawLoading();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // Actors are freed before loading, so findFreeActor hands out slots from 0 in file order.
        this.resetActors();
        this.loadStageActors();
        int playerX = this.player.offsetX;
        int playerY = this.player.offsetY;
        // A size of -1 leaves the previous camera bound in place. The camera then follows the
        // player from its spawn position, and updateCamera sets the scroll before the first frame
        // is drawn.
        if (this.mapWidthPx != -1) {
            mapPixelSize[0] = this.mapWidthPx;
        }
        if (this.mapHeightPx != -1) {
            mapPixelSize[1] = this.mapHeightPx;
        }
        cameraMode = 0;
        cameraElapsed = 0;
        if (playerX != -1) {
            cameraTo[0] = playerX;
        }
        if (playerY != -1) {
            cameraTo[1] = playerY;
        }
        this.updateCamera();
    }

    /**
     * Reads the stage's actor file into pool slots. Each record holds a skipped short, then type,
     * spawn action, spawn x and spawn y, then a fixed block of four rectangle-pair slots. The
     * sprite file for record i comes from a per-stage list, so the record order in the data file
     * must match those lists.
     */
    private void loadStageActors() {
        if (this.loadedCount < this.loadTotal) {
            String strSpritePath = "";
            String strPath = "";
            DataInputStream dis = null;
            try {
                switch (this.stageIndex) {
                    case 0:
                        strPath = "/Data/character_demo.bin";
                        break;
                    case 1:
                        strPath = "/Data/character_demo2.bin";
                        break;
                    case 2:
                        strPath = "/Data/character_demo3.bin";
                        break;
                    case 3:
                        strPath = "/Data/character_demo4.bin";
                        break;
                    case 4:
                        strPath = "/Data/character_demo5.bin";
                        break;
                    default:
                        break;
                }
                dis = new DataInputStream(this.getClass().getResourceAsStream(strPath));
                // The actor count comes first in the file.
                this.actorCount = dis.readShort();
                for (int i = 0; i < this.actorCount; ++i) {
                    final Sprite actor = this.findFreeActor();
                    dis.readShort();
                    actor.type = dis.readShort();
                    actor.spawnAction = dis.readShort();
                    actor.spawnX = dis.readShort();
                    actor.spawnY = dis.readShort();
                    // Sprite definition chosen by stage and by the record's position in the file.
                    switch (this.stageIndex) {
                        case 0:
                            switch (i) {
                                case 0:
                                    strSpritePath = "/GAME/stage_0_sprite/balk_hathpace_left.sprite";
                                    break;
                                case 1:
                                    strSpritePath = "/GAME/stage_0_sprite/balk_hathpace_center_1.sprite";
                                    break;
                                case 2:
                                    strSpritePath = "/GAME/stage_0_sprite/balk_hathpace_center_2.sprite";
                                    break;
                                case 3:
                                    strSpritePath = "/GAME/stage_0_sprite/balk_hathpace_right.sprite";
                                    break;
                                case 4:
                                    strSpritePath = "/GAME/stage_0_sprite/balk_ark.sprite";
                                    break;
                                case 5:
                                    strSpritePath = "/GAME/stage_0_sprite/balk_fossa.sprite";
                                    break;
                                case 6:
                                    strSpritePath = "/GAME/stage_0_sprite/balk_tower_leftdown.sprite";
                                    break;
                                case 7:
                                    strSpritePath = "/GAME/stage_0_sprite/balk_tower_leftup.sprite";
                                    break;
                                case 8:
                                    strSpritePath = "/GAME/stage_0_sprite/balk_tower_rightdown.sprite";
                                    break;
                                case 9:
                                    strSpritePath = "/GAME/stage_0_sprite/balk_tower_rightup.sprite";
                                    break;
                                case 10:
                                    strSpritePath = "/GAME/unit.sprite";
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1:
                            switch (i) {
                                case 0:
                                    strSpritePath = "/GAME/stage_1_sprite/balk_fossa.sprite";
                                    break;
                                case 1:
                                    strSpritePath = "/GAME/stage_1_sprite/balk_doorhole_back_1.sprite";
                                    break;
                                case 2:
                                    strSpritePath = "/GAME/stage_1_sprite/balk_doorhole_back_2.sprite";
                                    break;
                                case 3:
                                    strSpritePath = "/GAME/stage_1_sprite/balk_tower_leftdown_1.sprite";
                                    break;
                                case 4:
                                    strSpritePath = "/GAME/stage_1_sprite/balk_tower_leftup_1.sprite";
                                    break;
                                case 5:
                                    strSpritePath = "/GAME/stage_1_sprite/balk_tower_rightdown_1.sprite";
                                    break;
                                case 6:
                                    strSpritePath = "/GAME/stage_1_sprite/balk_tower_rightup_1.sprite";
                                    break;
                                case 7:
                                    strSpritePath = "/GAME/stage_1_sprite/balk_doorhole_back_3.sprite";
                                    break;
                                case 8:
                                    strSpritePath = "/GAME/stage_1_sprite/balk_doorhole_back_4.sprite";
                                    break;
                                case 9:
                                    strSpritePath = "/GAME/stage_1_sprite/balk_tower_leftdown_2.sprite";
                                    break;
                                case 10:
                                    strSpritePath = "/GAME/stage_1_sprite/balk_tower_leftup_2.sprite";
                                    break;
                                case 11:
                                    strSpritePath = "/GAME/stage_1_sprite/balk_tower_rightdown_2.sprite";
                                    break;
                                case 12:
                                    strSpritePath = "/GAME/stage_1_sprite/balk_tower_rightup_2.sprite";
                                    break;
                                case 13:
                                    strSpritePath = "/GAME/stage_1_sprite/balk_ark.sprite";
                                    break;
                                case 14:
                                    strSpritePath = "/GAME/unit.sprite";
                                    break;
                                case 15:
                                    strSpritePath = "/GAME/stage_1_sprite/balk_doorhole_front_1.sprite";
                                    break;
                                case 16:
                                    strSpritePath = "/GAME/stage_1_sprite/balk_doorhole_front_2.sprite";
                                    break;
                                case 17:
                                    strSpritePath = "/GAME/stage_1_sprite/balk_doorhole_front_3.sprite";
                                    break;
                                case 18:
                                    strSpritePath = "/GAME/stage_1_sprite/balk_doorhole_front_4.sprite";
                                    break;
                                case 19:
                                    strSpritePath = "/GAME/stage_1_sprite/balk_tall_ark.sprite";
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            switch (i) {
                                case 0:
                                    strSpritePath = "/GAME/stage_2_sprite/balk_hathpace_left_1.sprite";
                                    break;
                                case 1:
                                    strSpritePath = "/GAME/stage_2_sprite/balk_hathpace_center_1_1.sprite";
                                    break;
                                case 2:
                                    strSpritePath = "/GAME/stage_2_sprite/balk_hathpace_center_1_2.sprite";
                                    break;
                                case 3:
                                    strSpritePath = "/GAME/stage_2_sprite/balk_hathpace_right_1.sprite";
                                    break;
                                case 4:
                                    strSpritePath = "/GAME/stage_2_sprite/balk_ark.sprite";
                                    break;
                                case 5:
                                    strSpritePath = "/GAME/stage_2_sprite/balk_fossa.sprite";
                                    break;
                                case 6:
                                    strSpritePath = "/GAME/stage_2_sprite/balk_tower_leftdown_1.sprite";
                                    break;
                                case 7:
                                    strSpritePath = "/GAME/stage_2_sprite/balk_tower_leftup_1.sprite";
                                    break;
                                case 8:
                                    strSpritePath = "/GAME/stage_2_sprite/balk_tower_rightdown_1.sprite";
                                    break;
                                case 9:
                                    strSpritePath = "/GAME/stage_2_sprite/balk_tower_rightup_1.sprite";
                                    break;
                                case 10:
                                    strSpritePath = "/GAME/stage_2_sprite/balk_tower_leftdown_2.sprite";
                                    break;
                                case 11:
                                    strSpritePath = "/GAME/stage_2_sprite/balk_tower_leftup_2.sprite";
                                    break;
                                case 12:
                                    strSpritePath = "/GAME/stage_2_sprite/balk_tower_rightdown_2.sprite";
                                    break;
                                case 13:
                                    strSpritePath = "/GAME/stage_2_sprite/balk_tower_rightup_2.sprite";
                                    break;
                                case 14:
                                    strSpritePath = "/GAME/unit.sprite";
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 3:
                            switch (i) {
                                case 0:
                                    strSpritePath = "/GAME/stage_3_sprite/balk_fossa_1.sprite";
                                    break;
                                case 1:
                                    strSpritePath = "/GAME/stage_3_sprite/balk_doorhole_back_1.sprite";
                                    break;
                                case 2:
                                    strSpritePath = "/GAME/stage_3_sprite/balk_doorhole_back_2.sprite";
                                    break;
                                case 3:
                                    strSpritePath = "/GAME/stage_3_sprite/balk_tower_leftdown_1.sprite";
                                    break;
                                case 4:
                                    strSpritePath = "/GAME/stage_3_sprite/balk_tower_leftup_1.sprite";
                                    break;
                                case 5:
                                    strSpritePath = "/GAME/stage_3_sprite/balk_tower_rightdown_1.sprite";
                                    break;
                                case 6:
                                    strSpritePath = "/GAME/stage_3_sprite/balk_tower_rightup_1.sprite";
                                    break;
                                case 7:
                                    strSpritePath = "/GAME/stage_3_sprite/balk_doorhole_back_3.sprite";
                                    break;
                                case 8:
                                    strSpritePath = "/GAME/stage_3_sprite/balk_doorhole_back_4.sprite";
                                    break;
                                case 9:
                                    strSpritePath = "/GAME/stage_3_sprite/balk_tower_leftdown_2.sprite";
                                    break;
                                case 10:
                                    strSpritePath = "/GAME/stage_3_sprite/balk_tower_leftup_2.sprite";
                                    break;
                                case 11:
                                    strSpritePath = "/GAME/stage_3_sprite/balk_tower_rightdown_2.sprite";
                                    break;
                                case 12:
                                    strSpritePath = "/GAME/stage_3_sprite/balk_tower_rightup_2.sprite";
                                    break;
                                case 13:
                                    strSpritePath = "/GAME/stage_3_sprite/balk_ark.sprite";
                                    break;
                                case 14:
                                    strSpritePath = "/GAME/stage_3_sprite/balk_fossa_2.sprite";
                                    break;
                                case 15:
                                    strSpritePath = "/GAME/unit.sprite";
                                    break;
                                case 16:
                                    strSpritePath = "/GAME/stage_3_sprite/balk_doorhole_front_1.sprite";
                                    break;
                                case 17:
                                    strSpritePath = "/GAME/stage_3_sprite/balk_doorhole_front_2.sprite";
                                    break;
                                case 18:
                                    strSpritePath = "/GAME/stage_3_sprite/balk_doorhole_front_3.sprite";
                                    break;
                                case 19:
                                    strSpritePath = "/GAME/stage_3_sprite/balk_doorhole_front_4.sprite";
                                    break;
                                case 20:
                                    strSpritePath = "/GAME/stage_3_sprite/balk_tall_ark.sprite";
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 4:
                            switch (i) {
                                case 0:
                                    strSpritePath = "/GAME/stage_4_sprite/balk_doorhole_back_1.sprite";
                                    break;
                                case 1:
                                    strSpritePath = "/GAME/stage_4_sprite/balk_doorhole_back_2.sprite";
                                    break;
                                case 2:
                                    strSpritePath = "/GAME/stage_4_sprite/balk_tower_leftdown_1.sprite";
                                    break;
                                case 3:
                                    strSpritePath = "/GAME/stage_4_sprite/balk_tower_leftup_1.sprite";
                                    break;
                                case 4:
                                    strSpritePath = "/GAME/stage_4_sprite/balk_tower_rightdown_1.sprite";
                                    break;
                                case 5:
                                    strSpritePath = "/GAME/stage_4_sprite/balk_tower_rightup_1.sprite";
                                    break;
                                case 6:
                                    strSpritePath = "/GAME/stage_4_sprite/balk_doorhole_back_3.sprite";
                                    break;
                                case 7:
                                    strSpritePath = "/GAME/stage_4_sprite/balk_doorhole_back_4.sprite";
                                    break;
                                case 8:
                                    strSpritePath = "/GAME/stage_4_sprite/balk_tower_leftdown_2.sprite";
                                    break;
                                case 9:
                                    strSpritePath = "/GAME/stage_4_sprite/balk_tower_leftup_2.sprite";
                                    break;
                                case 10:
                                    strSpritePath = "/GAME/stage_4_sprite/balk_tower_rightdown_2.sprite";
                                    break;
                                case 11:
                                    strSpritePath = "/GAME/stage_4_sprite/balk_tower_rightup_2.sprite";
                                    break;
                                case 12:
                                    strSpritePath = "/GAME/stage_4_sprite/balk_ark_1.sprite";
                                    break;
                                case 13:
                                    strSpritePath = "/GAME/stage_4_sprite/balk_hathpace_left.sprite";
                                    break;
                                case 14:
                                    strSpritePath = "/GAME/stage_4_sprite/balk_hathpace_center_1.sprite";
                                    break;
                                case 15:
                                    strSpritePath = "/GAME/stage_4_sprite/balk_hathpace_center_2.sprite";
                                    break;
                                case 16:
                                    strSpritePath = "/GAME/stage_4_sprite/balk_hathpace_right.sprite";
                                    break;
                                case 17:
                                    strSpritePath = "/GAME/stage_4_sprite/balk_ark_2.sprite";
                                    break;
                                case 18:
                                    strSpritePath = "/GAME/unit.sprite";
                                    break;
                                case 19:
                                    strSpritePath = "/GAME/stage_4_sprite/balk_doorhole_front_1.sprite";
                                    break;
                                case 20:
                                    strSpritePath = "/GAME/stage_4_sprite/balk_doorhole_front_2.sprite";
                                    break;
                                case 21:
                                    strSpritePath = "/GAME/stage_4_sprite/balk_doorhole_front_3.sprite";
                                    break;
                                case 22:
                                    strSpritePath = "/GAME/stage_4_sprite/balk_doorhole_front_4.sprite";
                                    break;
                                case 23:
                                    strSpritePath = "/GAME/stage_4_sprite/balk_tall_ark.sprite";
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    int nIndex;
                    // Type 0 also gets the first actor image, five lives, progress at 0 and
                    // scrollDir 6; every other type gets the second actor image and scrollDir 0.
                    switch (actor.type) {
                        case 0:
                            // type 0 is the player character
                            nIndex = 0;
                            actor.lives = 5;
                            actor.lastFrame = 108;
                            actor.climbFrames = 0;
                            actor.progress[0] = 0;
                            actor.progress[1] = 0;
                            actor.scrollDir = 6;
                            actor.savedScrollDir = actor.scrollDir;
                            this.player = actor;
                            break;
                        default:
                            nIndex = 1;
                            actor.scrollDir = 0;
                            break;
                    }
                    actor.load(strSpritePath, this.resources.actorImages[nIndex]);
                    // Position and starting animation come from the record's spawn fields.
                    actor.offsetX = actor.spawnX;
                    actor.offsetY = actor.spawnY;
                    actor.setSequence(actor.spawnAction);
                    // Every record reserves four rectangle-pair slots.
                    actor.stepSlots = 4;
                    int rectCount = actor.collisionRectCount;
                    if (actor.collisionRectCount < 2) {
                        rectCount = 0;
                    }
                    // A pair is 7 shorts: the even rectangle reads partsD, partsE and stepKey, and
                    // the odd one reads partsF, partsG, passAction and failAction. With fewer than
                    // 2 rectangles nothing is read here.
                    for (int j = 0; j < rectCount; ++j) {
                        if (j % 2 == 0) {
                            actor.partsD[j] = dis.readShort();
                            actor.partsE[j] = dis.readShort();
                            actor.stepKey[j] = dis.readShort();
                        } else {
                            actor.partsF[j] = dis.readShort();
                            actor.partsG[j] = dis.readShort();
                            actor.passAction[j] = dis.readShort();
                            actor.failAction[j] = dis.readShort();
                        }
                    }
                    // Unused slots are skipped so the next record starts on its boundary. Two
                    // rectangles use one pair and skip (4 - 1) * 7 * 2 = 42 bytes, which gives a
                    // fixed record of 5 + 28 shorts.
                    int usedSteps = actor.collisionRectCount / 2;
                    // skip the unused step slots (7 shorts each)
                    dis.skip(2 * ((actor.stepSlots - usedSteps) * 7));
                    // Each actor starts at its first pair, in its spawn action and enabled, and
                    // the loading bar steps once per actor.
                    actor.stepIndex = 0;
                    actor.action = actor.spawnAction;
                    actor.enabled = true;
                    this.drawLoading();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    dis.close();
                } catch (Exception e) {
                }
            }
            ++this.loadedCount;
        }
    }

    /**
     * Puts every loaded actor back in its spawn action and position, at its first rectangle pair.
     * setPlayerAction runs first because, for the player, it moves offsetX/offsetY to the
     * animation anchor; the spawn coordinates assigned after it win.
     */
    private void resetActorPositions() {
        for (int i = 0; i < this.actorCount; ++i) {
            this.setPlayerAction(this.sprites[i], this.sprites[i].spawnAction);
            this.sprites[i].offsetX = this.sprites[i].spawnX;
            this.sprites[i].offsetY = this.sprites[i].spawnY;
            this.sprites[i].stepIndex = 0;
        }
    }

    /**
     * Returns the background layers to their rest positions and stops parallax movement; the
     * camera fields are left to updateCamera.
     */
    private void resetCamera() {
        for (int i = 0; i < 3; ++i) {
            this.posX[i] = this.initialPositions[i][0];
            this.posY[i] = this.initialPositions[i][1];
        }
        this.parallaxDir = -1;
    }

    /**
     * Advances the player's animation and position for its current action and tracks progress.
     * progress[0] grows with forward movement and with the fixed jumps of actions 4 and 10, and it
     * is what the stage-clear test compares with the map width; progress[1] follows the anchor y.
     */
    private void updatePlayerMovement() {
        this.livesShown = this.player.lives;
        switch (this.player.action) {
            case 0:
                this.player.nextFrame();
                break;
            case 1:
                this.player.nextFrame();
                // Runs 8 px a frame in facingDir. lastFrame increases whenever frameTick is a
                // multiple of 19, about once a second at 52 ms a frame.
                this.player.speed = 8;
                switch (this.facingDir) {
                    case 4:
                        this.player.moveX = -this.player.speed;
                        break;
                    case 6:
                        this.player.moveX = this.player.speed;
                        break;
                    default:
                        break;
                }
                this.player.moveY = 0;
                moveActor(this.player, this.player.moveX, this.player.moveY, this.player.holdTime, this.player.loopStart);
                this.player.savedScrollDir = this.player.scrollDir;
                if (this.frameTick % 19 == 0) {
                    this.player.lastFrame++;
                }
                this.player.progress[0] += 8;
                break;
            // Moves right 4 px a frame, adding the same to progress[0].
            case 2:
                this.player.nextFrameAndHold();
                this.player.speed = 4;
                this.player.moveX = this.player.speed;
                this.player.moveY = 0;
                moveActor(this.player, this.player.moveX, this.player.moveY, this.player.holdTime, this.player.loopStart);
                this.player.scrollDir = 6;
                this.player.progress[0] += 4;
                break;
            // Climbs 10 px a frame; scrollDir 2 makes scrollParallax increase the layers' y.
            case 3:
                this.player.nextFrame();
                this.player.speed = 10;
                this.player.moveX = 0;
                this.player.moveY = -this.player.speed;
                moveActor(this.player, this.player.moveX, this.player.moveY, this.player.holdTime, this.player.loopStart);
                this.player.scrollDir = 2;
                this.player.climbFrames++;
                break;
            // No movement. On each frame the animation is on its last frame, progress[0] grows by
            // 78.
            case 4:
                this.player.nextFrameAndHold();
                this.player.speed = 0;
                this.player.scrollDir = 2;
                if (this.player.frameIndex == this.player.getFrameCount() - 1) {
                    this.player.progress[0] += 78;
                }
                break;
            // Drops 8 px a frame; scrollDir 8 makes scrollParallax bring the layers back toward
            // rest.
            case 6:
                this.player.nextFrameAndHold();
                this.player.speed = 8;
                this.player.moveX = 0;
                this.player.moveY = this.player.speed;
                moveActor(this.player, this.player.moveX, this.player.moveY, this.player.holdTime, this.player.loopStart);
                this.player.scrollDir = 8;
                break;
            case 7:
                this.player.nextFrameAndHold();
                this.player.speed = 0;
                this.player.scrollDir = 2;
                break;
            // Slides left 4 px a frame until the last animation frame, then counts frames there;
            // the tenth costs a life. setPlayerAction(8) resets the count.
            case 8:
                this.player.nextFrameAndHold();
                if (this.player.frameIndex != this.player.getFrameCount() - 1) {
                    this.player.speed = 4;
                } else {
                    this.player.speed = 0;
                }
                this.player.moveX = -this.player.speed;
                this.player.moveY = 0;
                moveActor(this.player, this.player.moveX, this.player.moveY, this.player.holdTime, this.player.loopStart);
                this.player.scrollDir = 0;
                if (this.player.frameIndex == this.player.getFrameCount() - 1) {
                    this.player.slideCount++;
                    if (this.player.slideCount == 10) {
                        this.loseLife();
                    }
                }
                break;
            case 9:
                this.player.nextFrameAndHold();
                this.player.speed = 0;
                this.player.scrollDir = 0;
                break;
            // On each frame at its last animation frame, progress[0] grows by 153.
            case 10:
                this.player.nextFrameAndHold();
                this.player.speed = 0;
                this.player.scrollDir = 0;
                if (this.player.frameIndex == this.player.getFrameCount() - 1) {
                    this.player.progress[0] += 153;
                }
                break;
            // Wrong-response actions. The ninth frame spent on the last animation frame costs a
            // life; setPlayerAction resets failHoldFrames for both actions.
            case 11:
            case 17:
                this.player.nextFrameAndHold();
                this.player.speed = 0;
                this.player.scrollDir = 0;
                if (this.player.frameIndex == this.player.getFrameCount() - 1) {
                    ++this.player.failHoldFrames;
                    if (this.player.failHoldFrames == 9) {
                        this.loseLife();
                    }
                }
                break;
            case 12:
                this.player.nextFrameAndHold();
                this.player.speed = 0;
                this.player.scrollDir = 2;
                break;
            case 13:
                this.player.nextFrameAndHold();
                this.player.speed = 0;
                this.player.scrollDir = 0;
                break;
            case 14:
                this.player.nextFrameAndHold();
                this.player.speed = 0;
                this.player.scrollDir = 0;
                break;
            case 15:
                this.player.nextFrameAndHold();
                this.player.speed = 4;
                this.player.moveX = this.player.speed;
                this.player.moveY = 0;
                moveActor(this.player, this.player.moveX, this.player.moveY, this.player.holdTime, this.player.loopStart);
                this.player.scrollDir = 6;
                this.player.progress[0] += 4;
                break;
            case 16:
                this.player.nextFrameAndHold();
                this.player.speed = 0;
                this.player.scrollDir = 0;
                break;
            // Same as action 1, without the lastFrame tick.
            case 18:
                this.player.nextFrame();
                this.player.speed = 8;
                switch (this.facingDir) {
                    case 4:
                        this.player.moveX = -this.player.speed;
                        break;
                    case 6:
                        this.player.moveX = this.player.speed;
                        break;
                    default:
                        break;
                }
                this.player.moveY = 0;
                moveActor(this.player, this.player.moveX, this.player.moveY, this.player.holdTime, this.player.loopStart);
                this.player.savedScrollDir = this.player.scrollDir;
                this.player.progress[0] += 8;
                break;
            default:
                break;
        }
        // progress[1] tracks the anchor y; setPlayerAction(18) places the player at progress[0] +
        // 120 and this y.
        this.player.progress[1] = this.player.getAnchorY();
    }

    /**
     * Costs a life and switches to respawn mode 13, which resets the stage positions on the next
     * frame.
     */
    private void loseLife() {
        this.player.lives--;
        this.pageMode = 13;
    }

    /**
     * Moves the camera point according to cameraMode, adds jitter while shakeFrames lasts, and
     * derives scrollOffset so the point sits 120 px from the left (half of 240) and 260 px from
     * the top.
     */
    private void updateCamera() {
        lastScroll[0] = scrollOffset[0];
        lastScroll[1] = scrollOffset[1];
        switch (cameraMode) {
            case 0:
                prevCameraPos[0] = cameraPos[0];
                prevCameraPos[1] = cameraPos[1];
                cameraPos[0] = this.player.getCenterX();
                cameraPos[1] = this.player.getAnchorY();
                break;
            case 1:
                ++cameraElapsed;
                cameraPos[0] = cameraFrom[0] + Math.abs(cameraTo[0] - cameraFrom[0]) * cameraElapsed / cameraDuration;
                cameraPos[1] = cameraFrom[1] + Math.abs(cameraTo[1] - cameraFrom[1]) * cameraElapsed / cameraDuration;
                break;
            case 2:
                cameraPos[0] = cameraTo[0];
                cameraPos[1] = cameraTo[1];
                break;
            default:
                break;
        }
        // randomRange(0, 7) - 3 adds between -3 and 4 px on each axis.
        if (shakeFrames > 0) {
            cameraPos[0] += this.randomRange(0, 7) - 3;
            cameraPos[1] += this.randomRange(0, 7) - 3;
            --shakeFrames;
        }
        scrollOffset[0] = cameraPos[0] - 120;
        // Horizontal scroll is clamped to 0 .. mapWidth - 241. On a 2400 px map, a player at x 100
        // gives -20, raised to 0, and one at x 2350 gives 2230, lowered to 2159. Vertical scroll
        // is not clamped.
        if (scrollOffset[0] < 0) {
            scrollOffset[0] = 0;
        } else if (scrollOffset[0] >= mapPixelSize[0] - 240) {
            scrollOffset[0] = mapPixelSize[0] - 240 - 1;
        }
        scrollOffset[1] = cameraPos[1] - 260;
    }

    /**
     * Records the action on any actor. For the player it also re-anchors offsetX/offsetY to
     * getCenterX/getAnchorY, clears the pressed key, the wait flag and the wrong count so the next
     * obstacle starts fresh, and switches to the sequence with the same number.
     */
    private void setPlayerAction(Sprite actor, int action) {
        actor.action = action;
        if (actor == this.player) {
            this.player.offsetX = this.player.getCenterX();
            this.player.offsetY = this.player.getAnchorY();
            this.player.pressedKey = 0;
            this.player.awaitingKey = 0;
            this.player.wrongCount = 0;
            switch (action) {
                case 0:
                    this.player.setSequence(0);
                    return;
                case 1:
                    this.player.setSequence(1);
                    // Running restores the scroll direction saved during earlier running.
                    this.player.scrollDir = this.player.savedScrollDir;
                    return;
                case 2:
                    this.player.setSequence(2);
                    return;
                case 3:
                    this.player.setSequence(3);
                    return;
                case 4:
                    this.player.setSequence(4);
                    return;
                case 5:
                    this.player.setSequence(5);
                    return;
                case 6:
                    this.player.setSequence(6);
                    return;
                case 7:
                    this.player.setSequence(7);
                    return;
                case 8:
                    this.player.setSequence(8);
                    this.player.slideCount = 0;
                    return;
                case 9:
                    this.player.setSequence(9);
                    return;
                case 10:
                    this.player.setSequence(10);
                    return;
                case 11:
                    this.player.setSequence(11);
                    this.player.failHoldFrames = 0;
                    return;
                case 12:
                    this.player.setSequence(12);
                    return;
                case 13:
                    this.player.setSequence(13);
                    return;
                case 14:
                    this.player.setSequence(14);
                    return;
                case 15:
                    this.player.setSequence(15);
                    return;
                case 16:
                    this.player.setSequence(16);
                    return;
                case 17:
                    this.player.setSequence(17);
                    this.player.failHoldFrames = 0;
                    return;
                case 18:
                    // Action 18 keeps the current sequence and places the player 120 px past
                    // progress[0], at progress[1].
                    this.player.offsetX = this.player.progress[0] + 120;
                    this.player.offsetY = this.player.progress[1];
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Changes the stage sub-phase and restarts stateTicks.
     */
    private void setStageMode(int pageMode) {
        this.pageMode = pageMode;
        this.stateTicks = 0;
    }

    /**
     * The one full screen change. releaseScreen sees the old screen because it runs before the
     * assignment; then mode, ticks and the actor pool reset, and enterScreen sets up the new
     * screen. enterScreen(1000) sets pageMode to 1 after this reset.
     */
    private void switchScreen(int screen) {
        this.releaseScreen(this.screen);
        this.screen = screen;
        this.pageMode = 0;
        this.stateTicks = 0;
        this.resetActors();
        this.enterScreen(this.screen);
        this.keyHeld = false;
    }

    /**
     * Marks a save and writes it to the "knock" store as one 5-byte record: a boolean, then the
     * stage int. An empty store receives it through addRecord, which gives id 1 in a new store;
     * later saves overwrite record 1.
     */
    private void saveProgress() {
        this.savedStage = this.stageIndex;
        this.hasSave = true;
        try {
            this.saveStore = RecordStore.openRecordStore("knock", true);
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(this.hasSave);
            dos.writeInt(this.savedStage);
            final byte[] buffer = baos.toByteArray();
            if (this.saveStore.getNumRecords() == 0) {
                this.saveStore.addRecord(buffer, 0, buffer.length);
            } else {
                this.saveStore.setRecord(1, buffer, 0, buffer.length);
            }
            baos.close();
            this.saveStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rank list with the new entry blinking. Numbers are drawn at x 68 and scores at x 171, in
     * rows 16 px apart, with the first baseline at 104 and the tenth at 248. The highlighted row
     * is the first whose score is 0, which is the entry enterScreen(101) just inserted.
     */
    private void drawRankScreen() {
        this.fillScreen(0);
        // - binds tighter than >>, so the title is centered at x = (240 - width) / 2.
        this.drawImageAt(this.resources.rankTitle, 240 - this.resources.rankTitle.getWidth() >> 1, 1);
        this.graphics.setColor(16777215);
        this.graphics.setFont(this.font);
        for (int i = 0; i < this.levelNumbers.length; ++i) {
            this.graphics.drawString(this.levelNumbers[i], 68, 104 + (i << 4), Graphics.BOTTOM | Graphics.HCENTER);
        }
        for (int i = 0; i < this.rankScores.length; ++i) {
            this.graphics.drawString(Integer.toString(this.rankScores[i]), 171, 104 + (i << 4), Graphics.BOTTOM | Graphics.HCENTER);
        }
        int nIndex = 0;
        while (nIndex < this.rankScores.length && 0 != this.rankScores[nIndex]) {
            ++nIndex;
        }
        // blink the newly inserted entry
        if (this.stateTicks % 3 == 0) {
            // The highlighted row is drawn every third tick in a second color, over the plain row.
            this.graphics.setColor(16711680);
            this.graphics.drawString(this.levelNumbers[nIndex], 68, 104 + (nIndex << 4), Graphics.BOTTOM | Graphics.HCENTER);
            this.graphics.drawString(Integer.toString(0), 171, 104 + (nIndex << 4), Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Rank list without a highlighted row, in the same layout as drawRankScreen.
     */
    private void drawRankPlain() {
        this.fillScreen(0);
        this.drawImageAt(this.resources.rankTitle, 240 - this.resources.rankTitle.getWidth() >> 1, 1);
        this.graphics.setColor(16777215);
        this.graphics.setFont(this.font);
        for (int i = 0; i < this.levelNumbers.length; ++i) {
            this.graphics.drawString(this.levelNumbers[i], 68, 104 + (i << 4), Graphics.BOTTOM | Graphics.HCENTER);
        }
        for (int i = 0; i < this.rankScores.length; ++i) {
            this.graphics.drawString(Integer.toString(this.rankScores[i]), 171, 104 + (i << 4), Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Reads ten ints from record 1 of the data store; with no record, the array keeps its current
     * values.
     */
    private void loadRank() {
        try {
            this.dataStore = RecordStore.openRecordStore(this.dataStoreName, true);
            if (this.dataStore.getNumRecords() != 0) {
                final byte[] bIndex = this.dataStore.getRecord(1);
                final ByteArrayInputStream bais = new ByteArrayInputStream(bIndex);
                final DataInputStream dis = new DataInputStream(bais);
                for (int i = 0; i < this.rankScores.length; ++i) {
                    this.rankScores[i] = dis.readInt();
                }
                bais.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the ten ints, 40 bytes, as record 1 of the data store, adding the record on the first
     * save and overwriting it afterwards.
     */
    private void saveRank() {
        try {
            this.dataStore = RecordStore.openRecordStore(this.dataStoreName, true);
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < this.rankScores.length; ++i) {
                dos.writeInt(this.rankScores[i]);
            }
            final byte[] bIndex = baos.toByteArray();
            if (this.dataStore.getNumRecords() == 0) {
                this.dataStore.addRecord(bIndex, 0, bIndex.length);
            } else {
                this.dataStore.setRecord(1, bIndex, 0, bIndex.length);
            }
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads scores from the text store, where record id i holds entry i - 1 as decimal text. If
     * the store cannot be opened, every entry is set to 0.
     */
    private void loadRankFromStore() {
        try {
            this.rankStore = RecordStore.openRecordStore(this.rankStoreName, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (this.rankStore != null) {
            try {
                for (int i = 1; i < this.rankStore.getNumRecords() - 1; ++i) {
                    final byte[] b = new byte[this.rankStore.getRecordSize(i)];
                    final int bsize = this.rankStore.getRecord(i, b, 0);
                    if (i > this.rankScores.length - 1) {
                        return;
                    }
                    this.rankScores[i - 1] = Integer.parseInt(new String(b, 0, bsize));
                }
                this.rankStore.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        for (int i = 0; i < this.rankScores.length; ++i) {
            this.rankScores[i] = 0;
        }
    }

    /**
     * Deletes the text store and recreates it with one record per entry, in order, so record ids 1
     * to 10 line up with entries 0 to 9; a score of 12 is stored as the text 12.
     */
    private void saveRankToStore() {
        if (this.rankStore != null) {
            try {
                RecordStore.deleteRecordStore(this.rankStoreName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            this.rankStore = RecordStore.openRecordStore(this.rankStoreName, true);
            for (int i = 0; i < this.rankScores.length; ++i) {
                final byte[] b = Integer.toString(this.rankScores[i]).getBytes();
                this.rankStore.addRecord(b, 0, b.length);
            }
            this.rankStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shifts an actor by (dx, dy) and keeps the old position in prevX/prevY. Callers pass the
     * actor's own holdTime and loopStart, so those are written back unchanged.
     */
    private static void moveActor(Sprite actor, int dx, int dy, int holdTime, int loopStart) {
        actor.prevX = actor.offsetX;
        actor.prevY = actor.offsetY;
        actor.holdTime = holdTime;
        actor.loopStart = loopStart;
        actor.offsetX += dx;
        actor.offsetY += dy;
    }

    /**
     * Takes the saved stage as the current one.
     */
    private void restoreStage() {
        this.stageIndex = this.savedStage;
    }

    /**
     * Reads the save record from the "knock" store, if there is one, then applies savedStage. With
     * no record, hasSave and savedStage keep their values.
     */
    private void loadGame() {
        try {
            this.saveStore = RecordStore.openRecordStore("knock", true);
            if (this.saveStore.getNumRecords() != 0) {
                final byte[] b = this.saveStore.getRecord(1);
                final ByteArrayInputStream bais = new ByteArrayInputStream(b);
                final DataInputStream dis = new DataInputStream(bais);
                this.hasSave = dis.readBoolean();
                this.savedStage = dis.readInt();
                bais.close();
            }
            this.saveStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.restoreStage();
    }

    /**
     * Math.abs of a random int, reduced modulo 65536 and then modulo max + 1, gives a value from 0
     * to max. Integer.MIN_VALUE stays negative under Math.abs, but it is a multiple of 65536, so
     * it also yields 0.
     */
    private int randomRange(int min, int max) {
        return Math.abs(this.random.nextInt()) % 65536 % (max + 1);
    }

    /**
     * Returns the first pool slot that is disabled with type 0, or null when all 25 are taken.
     * Loading enables each slot it fills, so slots are handed out in order.
     */
    private Sprite findFreeActor() {
        for (int i = 0; i < 25; ++i) {
            if (!this.sprites[i].enabled && this.sprites[i].type == 0) {
                return this.sprites[i];
            }
        }
        return null;
    }

    /**
     * Drops the images owned by the screen being left and runs a garbage collection. The menu,
     * pause and main-menu screens keep theirs, and the rank, congratulations, company and title
     * screens drop their own. Any other screen drops the actor images, and stage play also drops
     * its backgrounds and its HUD, movie and game-over images, so they reload on the next entry.
     */
    private void releaseScreen(int screen) {
        switch (screen) {
            case 0:
            case 2:
            case 3:
            case 100:
            case 103:
            case 40000:
                break;
            case 101:
                this.resources.rankTitle = null;
                break;
            case 500:
                this.resources.congratsBackground = null;
                this.resources.congratsGuy = null;
                break;
            case 20000:
                this.companyImage = null;
                break;
            case 30000:
                this.resources.titleBackground = null;
                this.resources.pressAnyKey = null;
                break;
            default:
                for (int i = 0; i < this.resources.actorImages.length; ++i) {
                    this.resources.actorImages[i] = null;
                }
                switch (screen) {
                    case 1000:
                        for (int i = 0; i < this.resources.backgrounds.length; ++i) {
                            this.resources.backgrounds[i] = null;
                        }
                        this.resources.moviesImage = null;
                        this.resources.gameOverImage = null;
                        this.resources.arrowImage = null;
                        this.resources.handImage = null;
                        this.resources.numberDigits = null;
                        this.resources.forkIcon = null;
                        this.resources.portraitIcon = null;
                        System.gc();
                        return;
                    default:
                        System.gc();
                        return;
                }
        }
        System.gc();
    }

    /**
     * Pause screen on a cleared background. subMenu 0 draws the three-item list from the submenu
     * sheet, placed at y = (320 - height) / 3 + 20; subMenu 2 repeats the manual pages of screen
     * 3.
     */
    private void drawPauseMenu() {
        this.fillScreen(0);
        switch (this.subMenu) {
            case 0: {
                final int fullWidth = imageWidth(this.resources.submenuList);
                final int fullHeight = imageHeight(this.resources.submenuList);
                final int partWidth = fullWidth / 2;
                final int partHeight = fullHeight / 3;
                final int listX = (240 - partWidth + 1) >> 1;
                final int listY = (320 - fullHeight) / 3 + 20;
                for (int i = 0; i < 3; ++i) {
                    this.drawClippedImage(this.resources.submenuList, 0 + partWidth, i * partHeight, partWidth,
                            partHeight, listX, listY + (partHeight + 3) * i);
                }
                this.drawClippedImage(this.resources.submenuList, 0, this.subSelect * partHeight, partWidth,
                        partHeight, listX, listY + (partHeight + 3) * this.subSelect);
                return;
            }
            case 2:
                switch (this.submenuState) {
                    case -1: {
                        final int fullWidth2 = imageWidth(this.resources.manualMenu);
                        final int fullHeight2 = imageHeight(this.resources.manualMenu);
                        final int partWidth2 = fullWidth2 / 2;
                        final int partHeight2 = fullHeight2 / 2;
                        final int listX2 = (240 - partWidth2 + 1) >> 1;
                        final int listY2 = (320 - fullHeight2) / 2;
                        for (int i = 0; i < 2; ++i) {
                            this.drawClippedImage(this.resources.manualMenu, 0 + partWidth2, i * partHeight2, partWidth2,
                                    partHeight2, listX2, listY2 + (partHeight2 + 3) * i);
                        }
                        this.drawClippedImage(this.resources.manualMenu, 0, this.subIndex * partHeight2, partWidth2,
                                partHeight2, listX2, listY2 + (partHeight2 + 3) * this.subIndex);
                        return;
                    }
                    case 0:
                        this.fillScreen(0);
                        this.graphics.setColor(16777215);
                        for (int i = 0; i < this.introText.length; ++i) {
                            this.drawWrappedText(this.introText[i], 0, 0 + i * this.lineHeight,
                                    240 - this.charWidth * 3, (this.lineHeight << 1) / 3 + this.lineHeight / 4,
                                    0, true);
                        }
                        return;
                    case 1: {
                        this.fillScreen(0);
                        this.graphics.setColor(16777215);
                        final int startY2 = this.textYOffset + (this.lineHeight << 2);
                        for (int i = 0; i < this.helpLines.length; ++i) {
                            this.graphics.drawString(this.helpLines[i], 120, startY2 + i * (this.lineHeight + this.lineHeight / 4), Graphics.TOP | Graphics.HCENTER);
                        }
                        return;
                    }
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Turns the player's scrollDir into a layer movement and applies it only while the horizontal
     * scroll is strictly inside its clamp range, so the layers stop drifting when the view stops
     * at either end. Action 18 always cancels the movement.
     */
    private void scrollParallax() {
        switch (this.player.scrollDir) {
            case 0:
                this.parallaxDir = -1;
                break;
            case 1:
                this.parallaxDir = 6;
                break;
            case 2:
                this.parallaxDir = 1;
                break;
            case 3:
                this.parallaxDir = 7;
                break;
            case 4:
                this.parallaxDir = 3;
                break;
            // scrollDir 6 maps to 2, which shifts layer 1 left; scrollDir 2 maps to 1 and
            // scrollDir 8 maps to 0.
            case 6:
                this.parallaxDir = 2;
                break;
            case 7:
                this.parallaxDir = 5;
                break;
            case 8:
                this.parallaxDir = 0;
                break;
            case 9:
                this.parallaxDir = 4;
                break;
            default:
                break;
        }
        switch (this.player.action) {
            case 18:
                this.parallaxDir = -1;
                break;
            default:
                break;
        }
        // Codes: 0 brings the layers' y down toward rest, 1 increases it, 2 and 3 shift layer 1
        // left or right, and 4 to 7 combine one vertical and one horizontal move.
        if (scrollOffset[0] > 0 && scrollOffset[0] < mapPixelSize[0] - 240 - 1) {
            switch (this.parallaxDir) {
                case 0:
                    this.lowerPlatforms();
                    return;
                case 1:
                    this.raisePlatforms();
                    return;
                case 2:
                    this.shiftLeft();
                    return;
                case 3:
                    this.shiftRight();
                    return;
                case 4:
                    this.lowerPlatforms();
                    this.shiftRight();
                    return;
                case 5:
                    this.lowerPlatforms();
                    this.shiftLeft();
                    return;
                case 6:
                    this.raisePlatforms();
                    this.shiftRight();
                    return;
                case 7:
                    this.raisePlatforms();
                    this.shiftLeft();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Moves layer 1 left by speed / speedDiv[1]: 2 px at speed 8, 1 px at speed 4.
     */
    private void shiftLeft() {
        for (int i = 1; i < 2; ++i) {
            this.posX[1] -= this.player.speed / this.speedDiv[1];
        }
    }

    /**
     * Moves layer 1 right by the same amount as shiftLeft.
     */
    private void shiftRight() {
        for (int i = 1; i < 2; ++i) {
            this.posX[1] += this.player.speed / this.speedDiv[1];
        }
    }

    /**
     * Increases each layer's y by its moveSteps row, checking the bound before every unit, so a
     * layer stops exactly at rest + 10. Layer 2 at 202 gains 7 to reach 209, then 3 more on the
     * next call to reach 212.
     */
    private void raisePlatforms() {
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < this.moveSteps[i].length; ++j) {
                if (this.posY[i] < this.initialPositions[i][1] + 10) {
                    this.posY[i] += this.moveSteps[i][j];
                }
            }
        }
    }

    /**
     * Decreases each layer's y unit by unit while it is above rest, so it stops exactly at rest.
     * Index 0 is left out of the loop, and it holds 0 in every row.
     */
    private void lowerPlatforms() {
        for (int i = 0; i < 3; ++i) {
            for (int j = this.moveSteps[i].length - 1; j > 0; --j) {
                if (this.posY[i] > this.initialPositions[i][1]) {
                    this.posY[i] -= this.moveSteps[i][j];
                }
            }
        }
    }

    /**
     * Requests the arrow hint for the given key on the next stage paint.
     */
    private void setHit(int value) {
        this.hitFlag = 1;
        this.hitValue = value;
    }

    /**
     * Loads an image through loadImage and advances the loading bar one step.
     */
    private Image loadAndCache(final String path) {
        final Image img = this.loadImage(path);
        this.drawLoading();
        return img;
    }

    /**
     * Builds a resource path from a name without extension: BG/bg_0_02 becomes /BG/bg_0_02.png.
     */
    private Image loadImage(final String path) {
        try {
            this.loadedImage = Image.createImage("/" + path + ".png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this.loadedImage;
    }

    /**
     * Width, or 0 for a null image, so layout arithmetic still runs.
     */
    private static int imageWidth(final Image img) {
        return (img == null) ? 0 : img.getWidth();
    }

    /**
     * Height, or 0 for a null image.
     */
    private static int imageHeight(final Image img) {
        return (img == null) ? 0 : img.getHeight();
    }

    /**
     * Draws one cell of an image sheet. The clip is set to the target rectangle and the whole
     * image is drawn shifted by the cell's source offset, so only that cell shows; then the clip
     * goes back to the full 240x320. For digit 5 of 8 px glyphs drawn at (51, 16), the clip is
     * (51, 16, 8, h) and the image is drawn at x 11.
     */
    private void drawClippedImage(Image img, int srcX, int srcY, int width, int height, int x, int y) {
        this.graphics.setClip(x, y, width, height);
        this.graphics.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        this.graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draws at a top-left point; does nothing for a null image or before graphics exists.
     */
    private void drawImageAt(Image img, int x, int y) {
        if (img == null || this.graphics == null) {
            return;
        }
        this.graphics.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Centers the image on the layout's middle column at x 120 and vertically on centerY; null
     * images are skipped.
     */
    private void drawImageCenter(Image img, int centerX, int centerY) {
        if (img == null || this.graphics == null) {
            return;
        }
        this.graphics.drawImage(img, 120, centerY, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Requests a full-layout repaint and waits for it, so the buffer drawn this frame reaches the
     * screen before the next frame begins.
     */
    private void repaintCanvas() {
        this.repaint(0, 0, 240, 320);
        this.serviceRepaints();
    }

    /**
     * Stops the music; a failure is only printed.
     */
    private void stopSound() {
        try {
            this.sound.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the request first, so it can be replayed when sound is turned back on, then plays it
     * only while sound is on.
     */
    private void playSound(int id, String path, int loop) {
        this.soundId = id;
        this.soundPath = path;
        this.soundLoop = loop;
        if (!this.soundEnabled) {
            return;
        }
        try {
            this.sound.play(id, loop);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the canvas is hidden, the game loop pauses and the volume drops to 0.
     */
    public final void hideNotify() {
        this.paused = true;
        try {
            this.sound.setVolume(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On return the loop resumes, and during stage play a simulated key -6 takes the in-game pause
     * shortcut, so play comes back in the pause menu. sound can still be null if the canvas is
     * shown before initGame has run.
     */
    public final void showNotify() {
        this.paused = false;
        if (this.screen == 1000) {
            this.keyPressed(-6);
        }
        if (this.sound != null) {
            try {
                this.sound.setVolume(50);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
