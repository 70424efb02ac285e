/*
 * Plays later stages from saves to check the timed key rule, lives, game over and stage clearing,
 * and checks the save record directly. Each test continues from a save through Host, then watches
 * the runner sprite and the game's fields while the loop runs. loadGame is called by reflection to
 * read back what the game saved.
 */
package syrara;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static syrara.Host.*;

public class StageTest {
    /** Job 5: the runner does not stop; the right key in time clears, a wrong key or none fails. */
    @Test
    public void rightKeyInTimeClearsWrongOrNoKeyFails() throws Exception {
        // In stage index 2 the runner keeps running while it waits for the key.
        Sprite runner = continueAt(2);
        int lives = runner.lives;
        await("arrow at an obstacle", () -> runner.awaitingKey == 1);
        // Waits 20 ms after the arrow appears before reading hitValue.
        Thread.sleep(20);
        int shown = i("hitValue");
        assertTrue(shown >= 1 && shown <= 4);
        press(KEYS[shown]);
        await("move", () -> runner.action == 4 || runner.action == 10);
        // moveLock stays 0 here, unlike in the tutorial.
        assertEquals("the runner never waits", 0, i("moveLock"));
        await("running again", () -> runner.action == 1);
        await("arrow at the next obstacle", () -> runner.awaitingKey == 1);
        Thread.sleep(20);
        assertTrue("another key", i("hitValue") != shown);
        // hitValue % 4 + 1 is always another arrow and costs one life; then pressing nothing at
        // the next obstacle costs a second one.
        press(KEYS[i("hitValue") % 4 + 1]);
        await("life lost to a wrong key", () -> runner.lives == lives - 1);
        await("life lost to no key", () -> runner.lives == lives - 2);
        noErrors();
    }

    /** Job 6: the HUD shows the lives; a pickup gives one; with none left game over saves and opens the menu. */
    @Test
    public void livesPickupAndGameOver() throws Exception {
        Sprite runner = continueAt(1);
        // Continuing from stage index 1 gives the runner 5 lives, and the HUD shows the same.
        await("HUD lives", () -> i("livesShown") == 5 && runner.lives == 5);
        await("arrow at an obstacle", () -> runner.awaitingKey == 1);
        Thread.sleep(20);
        press(KEYS[i("hitValue")]);
        // A pickup on this stage raises lives to 6, and the 30 s deadline covers running up to it.
        await("pickup", () -> i("livesShown") == 6 && runner.lives == 6, 30000);
        await("life lost", () -> i("livesShown") == 5);
        // With no further keys pressed, the lives run out; game over is pageMode 10, and the main
        // menu follows.
        await("game over", () -> i("pageMode") == 10, 60000);
        await("main menu", () -> i("screen") == 40000);
        call(game, "loadGame");
        // Game over saved stage index 1, the stage being played.
        assertEquals(1, i("savedStage"));
        noErrors();
    }

    /** Job 7: a cleared stage saves and starts the next with its intro; after the fifth the main menu returns. */
    @Test
    public void clearedStageSavesAndStartsTheNext() throws Exception {
        continueAt(3);
        clearStage();
        // Clearing stage index 3 leads into the next stage's intro, and the save now holds 4.
        await("next intro", () -> i("stageIndex") == 4 && i("pageMode") == 12);
        call(game, "loadGame");
        assertEquals(4, i("savedStage"));
        clearStage();
        // Clearing index 4 returns to the main menu instead of starting another stage.
        await("main menu", () -> i("screen") == 40000);
        noErrors();
    }

    /** The save keeps one record in "knock", and loading it gives back the stage. */
    @Test
    public void saveThenLoadGivesBackTheStage() throws Exception {
        mainMenu();
        save(3);
        save(1);
        RecordStore store = RecordStore.openRecordStore("knock", false);
        // Two saves leave a single record, so each save replaces the one before.
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        set("savedStage", 0);
        set("stageIndex", 0);
        // Both fields were zeroed just before, so the values checked afterwards can only come from
        // the stored record.
        call(game, "loadGame");
        assertEquals(1, i("savedStage"));
        assertEquals(1, i("stageIndex"));
        assertTrue((Boolean) get("hasSave"));
    }
}
