/*
 * Covers leaving play and coming back: the in-game menu, the quick pause, the touch corners, and
 * the canvas being hidden by another displayable. Each test starts from a running stage, reusing
 * one if the shared canvas is already in play and otherwise continuing from a save of stage index
 * 2. Several tests check that the stage stands still while paused. A test may end either in play
 * or in the main menu, and play() accepts both.
 */
package syrara;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static syrara.Host.*;

public class PauseTest {
    /** Plays stage 3, where the runner keeps running, from a save. */
    private static Sprite play() throws Exception {
        // Reuses a stage already running; otherwise it continues from stage index 2, the third
        // stage when counted from one.
        return start() != null && i("screen") == 1000 && i("pageMode") == 3 ? player() : continueAt(2);
    }

    private static void frozen(Sprite runner) throws Exception {
        // The runner's offsetX must not change over 200 ms while the game is paused.
        int x = runner.offsetX;
        Thread.sleep(200);
        assertEquals("the stage stands still", x, runner.offsetX);
    }

    /** Job 13: the left soft key opens the in-game menu: Resume, Manual, Quit with the title tune. */
    @Test
    public void inGameMenuResumesShowsManualAndQuits() throws Exception {
        Sprite runner = play();
        press(LEFT_SOFT);
        // Waits for subState 1 as well as screen 100 before pressing the next key.
        await("in-game menu", () -> i("screen") == 100 && i("subState") == 1);
        frozen(runner);
        // Down from Resume reaches Manual, which is subMenu 2.
        press(DOWN);
        press(OK);
        await("manual", () -> i("subMenu") == 2);
        press(OK);
        await("introduction", () -> i("submenuState") == 0);
        press(RIGHT_SOFT);
        press(DOWN);
        press(OK);
        await("key help", () -> i("submenuState") == 1);
        press(RIGHT_SOFT);
        // Two backs: from the key help to the manual list, then from the list to the in-game menu.
        press(RIGHT_SOFT);
        await("in-game menu", () -> i("subMenu") == 0);
        press(UP);
        press(OK);
        await("resumed", () -> i("screen") == 1000);
        press(LEFT_SOFT);
        await("in-game menu", () -> i("screen") == 100 && i("subState") == 1);
        // One press of up reaches Quit here, which returns to the main menu and its title tune.
        press(UP);
        press(OK);
        await("main menu", () -> i("screen") == 40000);
        await("title tune", () -> tune() == 0);
        noErrors();
    }

    /** Job 14: the right soft key shows the pause picture; the next OK resumes. */
    @Test
    public void quickPauseHoldsUntilOk() throws Exception {
        Sprite runner = play();
        press(RIGHT_SOFT);
        await("pause", () -> i("screen") == 103);
        frozen(runner);
        press(OK);
        await("resumed", () -> i("screen") == 1000);
        noErrors();
    }

    /** Job 15: the bottom-left corner opens the in-game menu; the bottom-right goes back, resumes and pauses. */
    @Test
    public void touchCornersMenuBackResumeAndPause() throws Exception {
        play();
        // (20, 300) is the bottom-left and (220, 300) the bottom-right of the 240 x 320 screen
        // Host starts.
        game.pointerPressed(20, 300);
        await("in-game menu", () -> i("screen") == 100);
        // The bottom-right corner goes back to play from the in-game menu, pauses from play, and
        // resumes from the pause.
        game.pointerPressed(220, 300);
        await("resumed", () -> i("screen") == 1000);
        game.pointerPressed(220, 300);
        await("pause", () -> i("screen") == 103);
        game.pointerPressed(220, 300);
        await("resumed", () -> i("screen") == 1000);
        mainMenu();
        pick(4);
        await("contact", () -> i("screen") == 4);
        // On the contact screen the same corner leads back to the main menu.
        game.pointerPressed(220, 300);
        await("main menu", () -> i("screen") == 40000);
        noErrors();
    }

    /** Job 16: hidden, the loop waits and the music is muted; shown again, the volume returns, play opens the menu and the main menu stays. */
    @Test
    public void hiddenCanvasWaitsAndMutes() throws Exception {
        play();
        Display display = Display.getDisplay(Line.midlet);
        // Making a Form current hides the canvas.
        display.setCurrent(new Form("call"));
        await("loop waiting", () -> (Boolean) get("paused"));
        // frameTick must not move while the loop waits.
        int ticks = i("frameTick");
        Thread.sleep(200);
        assertEquals(ticks, i("frameTick"));
        // The volume is 0 while the canvas is hidden and 50 once it is shown again.
        assertEquals(0, ((Integer) get(get("sound"), "volumeData")).intValue());
        display.setCurrent(game);
        // When shown again during play, the game comes back in the in-game menu rather than in
        // play.
        await("in-game menu", () -> i("screen") == 100 && !(Boolean) get("paused"));
        assertEquals(50, ((Integer) get(get("sound"), "volumeData")).intValue());
        mainMenu();
        // When hidden again from the main menu, the screen must still be 40000 200 ms after the
        // loop runs again.
        display.setCurrent(new Form("call"));
        await("loop waiting", () -> (Boolean) get("paused"));
        display.setCurrent(game);
        await("loop running", () -> !(Boolean) get("paused"));
        Thread.sleep(200);
        assertEquals("no menu entry is picked for the player", 40000, i("screen"));
        noErrors();
    }
}
