import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The player's actions on the shipped level, through the level screen and its keys. */
public class PlayerTest extends GameHarness {

    /** Stands the player at the cell of the current area and lets it settle. */
    private static Sprite standAt(int col, int row) throws Exception {
        Sprite p = player();
        p.setPosition(col * 16 + 8 << 8, row * 16 + 15 << 8);
        p.vx = 0;
        p.vy = 0;
        p.nextAction = 27;
        frames(12);
        return p;
    }

    private static int permissions() throws Exception {
        return ((Integer) get(game(), "permissionMask")).intValue();
    }

    @Test
    public void walkTurnRunAndDoubleTap() throws Exception {
        newGame();
        Sprite p = standAt(9, 10);
        assertEquals(1, p.action);
        hold(RIGHT, 5);
        assertEquals("walk", 3, p.action);
        hold(RIGHT, 10);
        assertEquals("a held direction runs", 21, p.action);
        frames(5);
        press(LEFT);
        assertEquals("turned", -1, p.direction);
        frames(5);
        press(RIGHT);
        frames(1);
        press(RIGHT);
        frames(1);
        assertEquals("double tap runs", 21, p.action);
    }

    @Test
    public void jumpStraightAndDiagonalThenLandAndFallOffAnEdge() throws Exception {
        newGame();
        Sprite p = standAt(2, 10);
        int y = p.y;
        press(UP);
        frames(1);
        assertEquals(2, p.action);
        frames(3);
        assertTrue(p.y < y);
        frames(40);
        assertEquals("landed", 1, p.action);
        assertEquals(y, p.y);
        int x = p.x;
        press(digit(3));
        frames(3);
        assertTrue("diagonal jump carries speed", p.x > x + 6);
        frames(40);
        assertEquals(y, p.y);
        p = standAt(13, 5);
        assertTrue("on the platform " + p.y + " " + p.action + " " + p.nextAction + " mode " + mode() + " state " + state() + " x " + p.x, p.y > 6 * 16 - 3 && p.y <= 6 * 16 && p.action == 1);
        hold(RIGHT, 14);
        frames(4);
        assertTrue("walked off the edge: falling", p.y > 6 * 16 + 8);
    }

    @Test
    public void crouchCrawlAndDropThroughAPlatform() throws Exception {
        newGame();
        Sprite p = standAt(2, 10);
        press(DOWN);
        frames(1);
        assertEquals(4, p.action);
        int x = p.x;
        hold(RIGHT, 14);
        assertEquals("crawl", 13, p.action);
        assertTrue(p.x > x);
        frames(2);
        press(UP);
        frames(2);
        assertEquals(1, p.action);
        p = standAt(11, 5);
        assertEquals(6 * 16, p.y);
        press(DOWN);
        press(DOWN);
        frames(20);
        assertTrue("dropped through the platform", p.y > 6 * 16 + 16);
    }

    @Test
    public void keysOpenTheHookWallClimbLedgeGrabAndDash() throws Exception {
        newGame();
        assertFalse(GraphicsHelper.hasBits(permissions(), 4 | 8 | 128 | 32768));
        hold(RIGHT, 20);
        assertTrue(GraphicsHelper.hasBits(permissions(), 4 | 8 | 128 | 32768));
    }
}
