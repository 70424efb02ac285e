/*
 * Tests MidiPlayer on a fresh two-player instance in each test, reading its private players and
 * volume through reflection and stopping it after each test so no tune keeps playing.
 */
package syrara;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static syrara.Host.get;

public class MidiPlayerTest {
    /**
     * Holds two players, so only indices 0 and 1 are valid.
     */
    private final MidiPlayer sound = new MidiPlayer(2);

    private int state(int index) throws Exception {
        return ((Player[]) get(sound, "players"))[index].getState();
    }

    @After
    public void stop() throws Exception {
        sound.stop();
    }

    @Test
    public void indexOutsideZeroToOneIsRefused() throws Exception {
        // Both out-of-range indices end in ArrayIndexOutOfBoundsException, both when loading and
        // when playing.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> sound.loadPlayer(2, "/sound/bg_title.mid"));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> sound.play(-1, 1));
    }

    @Test
    public void setVolumeClampsToZeroToHundred() throws Exception {
        sound.setVolume(150);
        assertEquals(100, ((Integer) get(sound, "volumeData")).intValue());
        sound.setVolume(-5);
        assertEquals(0, ((Integer) get(sound, "volumeData")).intValue());
    }

    @Test
    public void repeatZeroPlaysNothingAndAnotherPlayerStopsTheCurrent() throws Exception {
        sound.loadPlayer(0, "/sound/bg_title.mid");
        sound.loadPlayer(1, "/sound/bg_game.mid");
        // A repeat of 0 leaves the player unstarted while -1 starts it, and starting player 1
        // stops player 0.
        sound.play(0, 0);
        assertNotEquals(Player.STARTED, state(0));
        sound.play(0, -1);
        assertEquals(Player.STARTED, state(0));
        sound.play(1, -1);
        assertNotEquals(Player.STARTED, state(0));
        assertEquals(Player.STARTED, state(1));
    }
}
