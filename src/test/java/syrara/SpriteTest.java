/*
 * Tests Sprite on real data files: refusing bad headers, choosing a sequence, stepping through
 * frames, and the collision styles. Every sprite loads its data with /GAME/unit.png as its
 * picture, which needs the emulated device, so the class boots the emulator first. The load helper
 * sets the sequence only when loading succeeded.
 */
package syrara;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static syrara.Host.*;

public class SpriteTest {
    @BeforeClass
    public static void device() throws Exception {
        start(); // pictures need the emulated device
    }

    private static Sprite load(String path, int sequence) throws Exception {
        Sprite sprite = new Sprite();
        // Every sprite here uses the same picture; only the data file differs.
        sprite.load(path, Image.createImage("/GAME/unit.png"));
        // A refused file stays unloaded and gets no sequence.
        if ((Boolean) get(sprite, "isLoaded")) {
            sprite.setSequence(sequence);
        }
        return sprite;
    }

    @Test
    public void loadRefusesWrongMarkerVersionOrByteOrder() throws Exception {
        for (String bad : new String[] {"/bad_marker.sprite", "/bad_version.sprite", "/bad_order.sprite"}) {
            Sprite sprite = load(bad, 0);
            assertFalse(bad, (Boolean) get(sprite, "isLoaded"));
            // Painting an unloaded sprite must not throw.
            sprite.paint(Image.createImage(8, 8).getGraphics(), 0, 0);
        }
        assertTrue((Boolean) get(load("/GAME/unit.sprite", 0), "isLoaded"));
    }

    @Test
    public void setSequenceRefusesAnIndexOutOfRange() throws Exception {
        Sprite runner = load("/GAME/unit.sprite", 17);
        // Valid sequences in unit.sprite run from 0 to 17; an index outside that throws and leaves
        // sequence 17, with its 2 frames, in place.
        assertThrows(IndexOutOfBoundsException.class, () -> runner.setSequence(-1));
        assertThrows(IndexOutOfBoundsException.class, () -> runner.setSequence(18));
        assertEquals("sequence 17 kept", 2, runner.getFrameCount());
    }

    @Test
    public void nextFrameWrapsAndNextFrameAndHoldStopsOnTheLast() throws Exception {
        Sprite wraps = load("/GAME/unit.sprite", 4);
        Sprite holds = load("/GAME/unit.sprite", 4);
        // Each round calls each stepper twice with 70 ms between the calls, six calls in all;
        // under nextFrame sequence 4 wraps back to frame 0, while nextFrameAndHold stops on the
        // last frame, index 2.
        for (int step = 0; step < 3; step++) {
            wraps.nextFrame();
            holds.nextFrameAndHold();
            Thread.sleep(70);
            wraps.nextFrame();
            holds.nextFrameAndHold();
        }
        assertEquals(0, wraps.frameIndex);
        assertEquals(2, holds.frameIndex);
    }

    @Test
    public void collidesWithCountsEdgesTakesContainmentAndRefusesOtherStyles() throws Exception {
        Sprite runner = load("/GAME/unit.sprite", 0);
        Sprite obstacle = load("/GAME/stage_0_sprite/balk_ark.sprite", 0);
        obstacle.offsetX = 200; // hint rect 0 spans x 90..180, y -40..0
        runner.offsetX = 82;    // body spans x 74..90
        // Style 1 counts touching edges: at offsetX 82 the body's right edge 90 meets the rect's
        // left edge 90, and at 81 the body spans 73..89 and misses.
        assertTrue("a shared edge overlaps", runner.collidesWith(obstacle, 0, 0, 1));
        runner.offsetX = 81;
        assertFalse(runner.collidesWith(obstacle, 0, 0, 1));
        runner.offsetX = 130;
        // Style 2 needs the other sprite wholly inside: at offsetX 130 the body spans 122..138,
        // within 90..180, while at 175 it spans 167..183 and sticks out.
        assertTrue("inside", obstacle.collidesWith(runner, 0, 0, 2));
        runner.offsetX = 175;
        assertFalse("half out", obstacle.collidesWith(runner, 0, 0, 2));
        // Style 3 is refused with an ArithmeticException.
        assertThrows(ArithmeticException.class, () -> runner.collidesWith(obstacle, 0, 0, 3));
        Sprite scenery = load("/GAME/stage_0_sprite/balk_tower_leftup.sprite", 0);
        // A frame without collision rects never collides.
        assertFalse("a frame with no rects", scenery.collidesWith(runner, 0, 0, 1));
    }
}
