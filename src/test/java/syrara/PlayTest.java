/*
 * Follows a new game from the menu through loading and the intro into the first stage, then checks
 * the tutorial's wait-for-key rule on two obstacles. The tutorial test reuses a play already
 * running on the shared canvas, and otherwise starts a new game.
 */
package syrara;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static syrara.Host.*;

public class PlayTest {
    /** Job 3: loading bar, intro (backdrop rises, runner enters), then stage 1 with the game tune. */
    @Test
    public void newGameLoadsPlaysIntroThenFirstStage() throws Exception {
        pick(0);
        await("loading bar", () -> i("screen") == 1000 && i("loadingStep") > 0);
        await("intro", () -> i("pageMode") == 12);
        // startY[0] dropping below 467 is taken as the backdrop rising.
        await("backdrop rising", () -> ((int[]) get("startY"))[0] < 467);
        // offsetX passing 174 while pageMode is still 12 shows the runner entering during the
        // intro.
        await("runner entering", () -> player().offsetX > 174 && i("pageMode") == 12);
        playing(0);
        // The runner starts the first stage in action 1, the action it returns to after each move.
        assertEquals(1, player().action);
        await("game tune", () -> tune() == 1);
        noErrors();
    }

    /** Job 4: in the tutorial the runner waits at each obstacle for a key; the key shown clears it, another fails. */
    @Test
    public void tutorialWaitsForTheKeyShown() throws Exception {
        if (start() != null && i("screen") != 1000) {
            pick(0);
        }
        playing(0);
        Sprite runner = player();
        int lives = runner.lives;
        // moveLock reading 1 marks the runner held at an obstacle.
        await("runner stopped at an obstacle", () -> i("moveLock") == 1);
        int x = runner.offsetX, shown = runner.hintKey;
        assertTrue(shown >= 1 && shown <= 4);
        Thread.sleep(200);
        assertEquals("the runner waits", x, runner.offsetX);
        press(KEYS[shown]);
        await("move", () -> runner.action != 1);
        assertTrue("cleared with the key shown", runner.action == 4 || runner.action == 10);
        await("running again", () -> runner.action == 1);
        await("next obstacle", () -> i("moveLock") == 1);
        // hintKey % 4 + 1 always names a different arrow (for example 4 gives 1), so this press is
        // wrong.
        press(KEYS[runner.hintKey % 4 + 1]);
        await("life lost", () -> runner.lives == lives - 1);
        // progress[0] below 100 in page mode 3 shows the stage has begun again.
        await("stage restarted", () -> i("pageMode") == 3 && runner.progress[0] < 100);
        noErrors();
    }
}
