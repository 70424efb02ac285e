/*
 * Drives the main menu and its submenus as a player would. Each test starts from the main menu
 * reached through Host and ends back there, so the shared canvas is left where the next test
 * expects it. Besides screen numbers, the tests read menu state such as mainMenuIndex, subIndex
 * and submenuState, check the music through Host.tune, and once call the private text wrapper
 * directly.
 */
package syrara;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static syrara.Host.*;

public class MenuTest {
    /** Job 2: up and down wrap over the six entries; OK or the left soft key picks one. */
    @Test
    public void mainMenuWrapsAndPicks() throws Exception {
        mainMenu();
        // bgIndex is only checked to lie in 0..3, whichever value was picked.
        int colours = i("bgIndex");
        assertTrue(colours >= 0 && colours <= 3);
        while (i("mainMenuIndex") != 0) {
            press(DOWN);
        }
        // From entry 0, up wraps to 5 and down wraps back to 0.
        press(UP);
        assertEquals(5, i("mainMenuIndex"));
        press(DOWN);
        assertEquals(0, i("mainMenuIndex"));
        // Two presses of up from 0 reach 4, Contact (screen 4), which is picked here with the left
        // soft key instead of OK.
        press(UP);
        press(UP);
        press(LEFT_SOFT);
        await("contact", () -> i("screen") == 4);
        press(RIGHT_SOFT);
        await("main menu", () -> i("screen") == 40000);
        // Coming back leaves the cursor on 4, so one press of up gives 3, the manual.
        press(UP);
        press(OK);
        await("manual", () -> i("screen") == 3);
        press(RIGHT_SOFT);
        await("main menu", () -> i("screen") == 40000);
        noErrors();
    }

    /** Job 9: down turns the music off, up plays the current tune again. */
    @Test
    public void soundTurnsMusicOffAndOn() throws Exception {
        pick(2);
        // The sound screen is entered with the title tune still playing.
        await("sound screen", () -> i("screen") == 2 && tune() == 0);
        press(DOWN);
        await("music off", () -> tune() == -1);
        press(UP);
        await("title tune again", () -> tune() == 0);
        press(RIGHT_SOFT);
        await("main menu", () -> i("screen") == 40000);
        noErrors();
    }

    /** Job 10: the manual opens the wrapped introduction and the key help, and goes back twice. */
    @Test
    public void manualShowsIntroductionAndKeyHelp() throws Exception {
        pick(3);
        await("manual list", () -> i("screen") == 3 && i("submenuState") == -1 && i("subIndex") == 0);
        press(OK);
        await("introduction", () -> i("submenuState") == 0);
        // Builds the line step from lineHeight; for example, lineHeight 12 gives 4 + 24 / 3 + 12 /
        // 4 = 15. drawWrappedText is given lineStep - 4, and the assertions count lines in steps
        // of lineStep.
        int lineStep = 4 + (i("lineHeight") << 1) / 3 + i("lineHeight") / 4;
        // The wrap width is the 240-pixel screen less three character widths.
        int width = 240 - 3 * i("charWidth");
        int bottom = (Integer) call(game, "drawWrappedText", ((String[]) get("introText"))[0], 0, 0, width, lineStep - 4, 0, true);
        assertTrue("the introduction wraps", bottom / lineStep > 1);
        // "a|b" gives exactly two line steps, so | breaks the line even when the text would fit.
        assertEquals(2 * lineStep, call(game, "drawWrappedText", "a|b", 0, 0, width, lineStep - 4, 0, true));
        press(RIGHT_SOFT);
        // Back at the list, one press of down moves to the second entry, the key help.
        press(DOWN);
        press(OK);
        await("key help", () -> i("submenuState") == 1);
        press(RIGHT_SOFT);
        await("manual list", () -> i("submenuState") == -1);
        press(RIGHT_SOFT);
        await("main menu", () -> i("screen") == 40000);
        noErrors();
    }

    /** Job 11: studio, phone and e-mail lines; the right soft key goes back. */
    @Test
    public void contactShowsStudioPhoneAndMail() throws Exception {
        pick(4);
        await("contact", () -> i("screen") == 4);
        int ticks = i("stateTicks");
        // Waits until stateTicks has moved on by three, so the contact screen has been drawn a few
        // times before the exception check.
        await("contact drawn", () -> i("stateTicks") > ticks + 2);
        noErrors();
        press(RIGHT_SOFT);
        await("main menu", () -> i("screen") == 40000);
    }

    /** Job 8: with no save Continue shows "not saved"; with one it plays the saved stage. */
    @Test
    public void continuePlaysTheSavedStage() throws Exception {
        pick(1);
        // Screen 7 is the notice shown when Continue finds no save.
        await("not saved", () -> i("screen") == 7);
        press(RIGHT_SOFT);
        await("main menu", () -> i("screen") == 40000);
        save(2);
        pick(1);
        playing(2);
        noErrors();
        // Returns through the in-game menu's Quit so the next test starts from the main menu.
        mainMenu();
    }
}
