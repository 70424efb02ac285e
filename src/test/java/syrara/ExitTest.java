/*
 * Picks the sixth main-menu entry, then waits until the MIDlet reference is cleared and the loop
 * thread has ended, and checks that no tune plays and running is 0.
 */
package syrara;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static syrara.Host.*;

public class ExitTest {
    /** Job 12: the sixth entry ends the loop, stops the music and destroys the MIDlet. */
    @Test
    public void exitEndsLoopStopsMusicAndDestroysMidlet() throws Exception {
        pick(5);
        await("MIDlet destroyed", () -> Line.midlet == null);
        await("loop ended", () -> !((Thread) get("thread")).isAlive());
        assertEquals(-1, tune());
        assertEquals(0, i("running"));
    }
}
