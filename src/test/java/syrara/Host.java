/*
 * Drives the game from tests through one shared emulator. start boots MicroEmulator's Headless
 * mode once and keeps the shown canvas in game, which every other helper reads and writes through
 * reflection on private fields. The navigation helpers build on each other: pick goes through
 * mainMenu, continueAt saves and then picks Continue, and every step ends in press. press hands a
 * key to the canvas and waits until the game loop has taken it. Standard error is copied into
 * ERRORS so noErrors can fail a test on any exception the game printed, and every wait polls every
 * 2 ms until a deadline.
 */
package syrara;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.microemu.app.Headless;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

/** Starts the MIDlet in MicroEmulator's Headless mode once per test JVM and plays it as a player would. */
final class Host {
    /**
     * Key codes the tests hand straight to the canvas's keyPressed and keyReleased, all negative.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * Maps the game's key numbers 1..4 to arrow codes, so KEYS[hintKey] or KEYS[hitValue] presses
     * the key the game shows, and index 0 holds 0, which is no arrow; a wrong key is made as
     * KEYS[k % 4 + 1], for example k = 4 gives KEYS[1], which is UP.
     */
    static final int[] KEYS = {0, UP, DOWN, LEFT, RIGHT};
    /**
     * Holds everything written to System.err since the last noErrors, guarded by its own lock
     * because the emulator's threads write to it while the test thread reads it.
     */
    static final ByteArrayOutputStream ERRORS = new ByteArrayOutputStream();
    /**
     * Set once by start and shared by all tests in the JVM, so each test meets whatever screen the
     * test before it left.
     */
    static GameCanvasScreen game;

    static GameCanvasScreen start() throws Exception {
        // Only the first call boots the emulator; later calls return the same canvas.
        if (game == null) {
            final PrintStream err = System.err;
            // Sends every byte to the real stderr and also to ERRORS, with autoflush on.
            System.setErr(new PrintStream(new OutputStream() {
                public void write(int b) {
                    err.write(b);
                    synchronized (ERRORS) {
                        ERRORS.write(b);
                    }
                }
            }, true));
            // Starts the MIDlet on a 240 x 320 device, the size that PauseTest's corner touches
            // and MenuTest's wrap width assume.
            Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system", "syrara.Line"});
            // The canvas only becomes current once startApp has run, so the test polls until the
            // display has it.
            await("canvas shown", () -> Display.getDisplay(Line.midlet).getCurrent() != null);
            game = (GameCanvasScreen) Display.getDisplay(Line.midlet).getCurrent();
        }
        return game;
    }

    /** Fails on any exception the game printed since the last call. */
    static void noErrors() {
        synchronized (ERRORS) {
            // Reads and clears the buffer under one lock so no byte falls between toString and
            // reset; the printed text becomes the failure message.
            String printed = ERRORS.toString();
            ERRORS.reset();
            assertFalse(printed, printed.contains("Exception"));
        }
    }

    /** The main menu: from the title with a key, from play through the in-game menu's Quit. */
    static void mainMenu() throws Exception {
        start();
        // From play (screen 1000) the left soft key opens the in-game menu (screen 100), and Quit
        // there is subSelect 2.
        if (i("screen") == 1000) {
            press(LEFT_SOFT);
        }
        if (i("screen") == 100) {
            while (i("subSelect") != 2) {
                press(DOWN);
            }
            press(OK);
        } else if (i("screen") != 40000) {
            await("title", () -> i("screen") == 30000);
            press(RIGHT);
        }
        await("main menu", () -> i("screen") == 40000);
        // Fails if reaching the menu printed an exception, and clears the old output so later
        // checks start fresh.
        noErrors();
    }

    /** Picks a main menu entry (0 New game .. 5 Exit) with down and OK. */
    static void pick(int entry) throws Exception {
        mainMenu();
        // Only moves down, relying on the menu wrapping round to reach entries above the cursor.
        while (i("mainMenuIndex") != entry) {
            press(DOWN);
        }
        press(OK);
    }

    /** Waits until the runner runs in a stage (page mode 3). */
    static void playing(int stage) throws Exception {
        // Uses a longer 30 s deadline, because a stage may first go through a loading bar and an
        // intro.
        await("stage " + stage, () -> i("screen") == 1000 && i("pageMode") == 3 && i("stageIndex") == stage, 30000);
    }

    /** Saves the given stage through the game's own save, as a cleared stage does. */
    static void save(int stage) throws Exception {
        set("stageIndex", stage);
        // stageIndex is set first, so the private saveProgress, called here by reflection, stores
        // that stage.
        call(game, "saveProgress");
    }

    /** Continues from a save of the given stage, as a player would after clearing the one before. */
    static Sprite continueAt(int stage) throws Exception {
        // Saves from the main menu, then Continue (entry 1) loads that stage, and the runner
        // sprite of the running stage is returned.
        mainMenu();
        save(stage);
        pick(1);
        playing(stage);
        return player();
    }

    /** Plays the current stage with the right keys until it is cleared. */
    static void clearStage() throws Exception {
        int stage = i("stageIndex");
        playing(stage);
        // Gives up after 60 s without failing, leaving the caller's next await to report a stage
        // that did not clear.
        long end = System.currentTimeMillis() + 60000;
        // Stops as soon as the stage index moves on or the screen leaves play.
        while (i("stageIndex") == stage && i("screen") == 1000 && System.currentTimeMillis() < end) {
            Sprite runner = player();
            // Presses only while the runner awaits a key it has not yet got, so each obstacle gets
            // at most one press.
            if (i("pageMode") == 3 && runner.awaitingKey == 1 && runner.pressedKey == 0) {
                Thread.sleep(20);
                // Stage 0 is the tutorial, where the key shown is the runner's hintKey; later
                // stages show it in hitValue. For example, hitValue 3 presses KEYS[3], which is
                // LEFT.
                press(KEYS[stage == 0 ? runner.hintKey : i("hitValue")]);
            }
            Thread.sleep(2);
        }
    }

    /** A key pressed and released once the game loop has taken it. */
    static void press(int key) throws Exception {
        game.keyPressed(key);
        // Releases only after keyCode reads -500, so the release never comes before the loop has
        // taken the press.
        await("key " + key + " taken", () -> i("keyCode") == -500);
        game.keyReleased(key);
    }

    static void await(String what, Callable<Boolean> done) throws Exception {
        // Uses the default deadline of 20 s.
        await(what, done, 20000);
    }

    static void await(String what, Callable<Boolean> done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Checks the condition before the deadline, so a condition that is already true passes at
        // once.
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail("no " + what + " within " + millis + " ms");
            }
            Thread.sleep(2);
        }
    }

    /** The tune playing now (0 title, 1 game), or -1. */
    static int tune() throws Exception {
        Object sound = get("sound");
        int id = ((Integer) get(sound, "nowPlayerID")).intValue();
        Player[] players = (Player[]) get(sound, "players");
        // A tune counts only when an id is chosen and its Player is STARTED, so a chosen tune that
        // has been stopped or turned off also gives -1.
        return id != -1 && players[id].getState() == Player.STARTED ? id : -1;
    }

    static Object get(Object owner, String name) throws Exception {
        // getDeclaredField searches only the owner's own runtime class, so inherited fields are
        // not found.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static Object get(String name) throws Exception {
        return get(game, name);
    }

    static void set(String name, int value) throws Exception {
        // Looks the field up on GameCanvasScreen itself rather than on game's runtime class.
        Field f = GameCanvasScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(game, value);
    }

    static int i(String name) throws Exception {
        // Reads any numeric field through Number, so byte, short, int or long fields all work; a
        // long is cut down to int.
        return ((Number) get(name)).intValue();
    }

    static Sprite player() throws Exception {
        return (Sprite) get("player");
    }

    static Object call(Object owner, String name, Object... args) throws Exception {
        // Takes the first declared method whose name and argument count match, without comparing
        // parameter types, so overloads of the same arity are not told apart and inherited methods
        // are never searched.
        for (Method m : owner.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(owner, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
