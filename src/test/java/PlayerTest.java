/*
 * Exercises the player's moves on the shipped level by placing the player sprite, pressing or
 * holding keys for a number of frames, and checking action codes, pixel coordinates and game
 * fields read through get. standAt is the common setup: it turns the sprite to face right, puts it
 * at a cell's centre-bottom, clears its speed, sets nextAction to 27 and lets 12 frames settle it.
 * Tests that need the hook, wall climb, ledge grab or dash run areaBWithKeys first, because
 * newGame starts with those permission bits clear.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The player's actions on the shipped level, through the level screen and its keys. */
public class PlayerTest extends GameHarness {

    /** Stands the player facing right at the cell of the current area and lets it settle. */
    private static Sprite standAt(int col, int row) throws Exception {
        Sprite p = player();
        // A direction of -1 is facing left (see the "turned" check), so transform(2) is applied
        // only then, leaving every caller facing right.
        if (p.direction < 0) {
            p.transform(2);
        }
        // Since + binds tighter than <<, the whole sum is shifted by 8. For cell (9, 10) that is x
        // 152 and y 175 before the shift, while p.x and p.y read back in plain pixels. Standing on
        // row r settles at y = (r + 1) * 16; for example, standAt(11, 5) gives 96.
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
        // Action 1 is standing, 3 walking, and 21 running once the direction has been held for 15
        // frames in all.
        assertEquals("walk", 3, p.action);
        hold(RIGHT, 10);
        assertEquals("a held direction runs", 21, p.action);
        frames(5);
        press(LEFT);
        assertEquals("turned", -1, p.direction);
        frames(5);
        press(RIGHT);
        frames(1);
        // Two RIGHT presses one frame apart count as a double tap and start the run at once.
        press(RIGHT);
        frames(1);
        assertEquals("double tap runs", 21, p.action);
    }

    @Test
    public void areaAOpensInFreeLookUntilStar() throws Exception {
        lookAtAreaA();
        Sprite p = player();
        assertEquals(19, p.action);
        MapLayer view = world().m_layers[0];
        int x = view.viewX;
        hold(RIGHT, 5);
        // In free look (action 19), RIGHT moves the view 20 pixels in 5 frames, and the player
        // stays in place.
        assertEquals("the view scrolls and stays", x + 20, view.viewX);
        assertEquals(19, p.action);
        press(STAR);
        frames(2);
        assertEquals(1, p.action);
        assertEquals("back on the player", x, view.viewX);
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
        // The 3 key jumps diagonally: more than 6 pixels right within 3 frames.
        press(digit(3));
        frames(3);
        assertTrue("diagonal jump carries speed", p.x > x + 6);
        frames(40);
        assertEquals(y, p.y);
        assertEquals("a diagonal jump lands", 1, p.action);
        x = p.x;
        frames(5);
        assertEquals("and stands still", x, p.x);
        p = standAt(13, 5);
        // The platform top is 6 * 16 = 96, and the player must stand within 3 pixels above it.
        assertTrue("on the platform " + p.y + " " + p.action + " " + p.nextAction + " mode " + mode() + " state " + state() + " x " + p.x, p.y > 6 * 16 - 3 && p.y <= 6 * 16 && p.action == 1);
        hold(RIGHT, 14);
        frames(4);
        // 14 frames of walking carry the player past the platform's edge, so y grows past 96 + 8.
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
        // Two DOWN presses on the platform at y 96 make the player fall through, below 112.
        press(DOWN);
        frames(20);
        assertTrue("dropped through the platform", p.y > 6 * 16 + 16);
    }

    @Test
    public void aJumpCatchesTheBarToHangMoveAlongPullUpOrDrop() throws Exception {
        newGame();
        Sprite p = standAt(8, 10);
        press(UP);
        frames(8);
        assertEquals("hangs under the bar", 5, p.action);
        // Hanging puts y at 7 * 16 + 28 = 140, under the bar on row 7; a drop lands on the floor
        // at 176, and a pull-up stands on the bar at 112.
        assertEquals(7 * 16 + 28, p.y);
        press(DOWN);
        frames(12);
        assertEquals("dropped", 1, p.action);
        assertEquals(11 * 16, p.y);
        press(UP);
        frames(8);
        int x = p.x;
        hold(RIGHT, 8);
        assertEquals("hand over hand", 6, p.action);
        assertTrue(p.x > x);
        frames(2);
        // Two frames after RIGHT is released, hand-over-hand (6) falls back to hanging (5).
        assertEquals(5, p.action);
        press(UP);
        frames(10);
        assertEquals("pulled up onto the bar", 1, p.action);
        assertEquals(7 * 16, p.y);
    }

    @Test
    public void climbingTheTallWallSlipsOff() throws Exception {
        newGame();
        // The 40 frames held right walk through area A's keys, as keysOpen... shows, before the
        // climb is tried.
        hold(RIGHT, 40);
        Sprite p = standAt(1, 10);
        press(LEFT);
        // keyPressed without keyReleased keeps UP down across the frames, so the climb (9) is seen
        // before the slip (10) within 30 frames.
        canvas.keyPressed(UP);
        boolean climbed = false;
        for (int i = 0; i < 30 && p.action != 10; i++) {
            frames(1);
            climbed |= p.action == 9;
        }
        canvas.keyReleased(UP);
        assertTrue(climbed);
        assertEquals("slips off after 10 frames", 10, p.action);
    }

    @Test
    public void keysOpenTheHookWallClimbLedgeGrabAndDash() throws Exception {
        newGame();
        assertEquals(0, permissions() & (4 | 8 | 128 | 32768));
        hold(RIGHT, 40);
        // Bits 4, 8, 128 and 32768 are the four permissions that area A's keys set.
        assertEquals(4 | 8 | 128 | 32768, permissions() & (4 | 8 | 128 | 32768));
    }

    /** A new game with the four keys of area A picked up, then area B. */
    private static void areaBWithKeys() throws Exception {
        newGame();
        hold(RIGHT, 40);
        walkInto(38);
        assertEquals(5, world().getVariable(0, 0));
    }

    @Test
    public void attackHazardAndRefill() throws Exception {
        newGame();
        Sprite p = standAt(2, 10);
        press(FIRE);
        frames(1);
        assertTrue("a strike", p.action == 16 || p.action == 18);
        int effects = world().m_spriteLayers[7].length;
        frames(4);
        assertTrue("its effect", world().m_spriteLayers[7].length > effects);
        frames(20);
        p = standAt(13, 10);
        hold(RIGHT, 6);
        assertEquals("knocked back by the hazard", 20, p.action);
        assertEquals(4, ((Byte) get(game(), "ammo")).intValue());
        frames(30);
        byte[] stats = (byte[]) get(game(), "stats");
        assertEquals(1, stats[7]);
        standAt(9, 10);
        // 35 is the MIDP key code for '#'; the refill clears the stock count in stats[7] that the
        // hazard hit raised to 1.
        press(35);
        assertEquals("# refills from the stock", 5, ((Byte) get(game(), "ammo")).intValue());
        assertEquals(0, stats[7]);
    }

    @Test
    public void theHookFliesToAnAnchorSwingsReelsInAndLetsGo() throws Exception {
        areaBWithKeys();
        Sprite p = standAt(16, 10);
        // The hook is template sprite 22; intVars[0] holds the rope length, which UP shortens and
        // DOWN lengthens, and intVars[1] is non-zero while it swings.
        Sprite hook = TileMap.s_spriteTemplates[22];
        press(digit(0));
        frames(4);
        assertEquals("swinging", 8, p.action);
        assertEquals(2, hook.action);
        int length = hook.intVars[0];
        hold(UP, 6);
        assertTrue("shortened", hook.intVars[0] < length);
        length = hook.intVars[0];
        hold(DOWN, 4);
        assertTrue("lengthened", hook.intVars[0] > length);
        hold(RIGHT, 6);
        assertTrue("swings", hook.intVars[1] != 0);
        press(digit(0));
        frames(3);
        assertFalse("let go", hook.visible);
        p = standAt(3, 10);
        press(digit(0));
        frames(6);
        // Thrown at column 3, where nothing catches it, the hook falls back to action 0 and hides.
        assertEquals("no anchor: the hook drops", 0, hook.action);
        assertFalse(hook.visible);
        p = standAt(16, 10);
        press(digit(0));
        frames(4);
        // FIRE while swinging reels the player up toward the anchor, above 8 * 16.
        press(FIRE);
        frames(6);
        assertTrue("reeled in under the anchor", p.y < 8 * 16);
    }

    @Test
    public void wallJumpClimbLedgeGrabAndClimbUp() throws Exception {
        areaBWithKeys();
        Sprite p = standAt(25, 10);
        hold(UP, 12);
        assertEquals("climbing the wall", 9, p.action);
        p = standAt(25, 10);
        press(UP);
        frames(4);
        // A second UP 4 frames into the climb turns it into a wall jump (11).
        press(UP);
        frames(3);
        assertEquals("wall jump", 11, p.action);
        p = standAt(24, 10);
        // A manual placement at x 438 and y 64 in pixels; transform(2) flips it from the
        // right-facing pose standAt left, and nextAction 27 repeats standAt's settling before the
        // ledge hang (7).
        p.setPosition(27 * 16 + 6 << 8, 4 * 16 << 8);
        p.transform(2);
        p.nextAction = 27;
        frames(10);
        assertEquals("hangs on the ledge", 7, p.action);
        press(UP);
        frames(10);
        assertTrue("climbed up on the wall", p.y <= 6 * 16 && p.x >= 26 * 16);
    }

    @Test
    public void hidingPlaceSpringAndDashTrail() throws Exception {
        areaBWithKeys();
        Sprite p = standAt(6, 10);
        press(UP);
        frames(2);
        assertEquals("hidden", 24, p.action);
        // Hiding (24) drops the sprite's priority to 0; DOWN leaves the hiding place.
        assertEquals(0, p.priority);
        press(DOWN);
        frames(1);
        assertEquals(1, p.action);
        p = standAt(10, 9);
        frames(4);
        // The spring is the first sprite of layer 0, and it takes action 1 when the player stands
        // on it.
        Sprite spring = world().m_spriteLayers[0][0];
        assertEquals("the spring bounces under the player", 1, spring.action);
        p = standAt(2, 10);
        press(RIGHT);
        frames(1);
        press(RIGHT);
        frames(2);
        assertEquals("dash", 12, p.action);
        assertTrue(((Boolean) get(game(), "afterImageEnabled")).booleanValue());
        frames(1);
        // The dash (12) turns on after-images, and one frame later the first one has been made.
        assertNotNull(((Sprite[]) get(game(), "afterImages"))[0]);
    }
}
