/*
 * Checks the objects of area C, which every test reaches through areaC: a new game, then the exits
 * at columns 38 and 28. Objects are found by type with first rather than by index, and the player
 * is moved with walkInto, which sets it on the ground row at a column and steps three frames.
 * World variables read through getVariable hold the current area at (0, 0) and script results such
 * as the gate's message and the last orb.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The items of area C: collectibles and the gate, orbs, the spawner, the shooter and markers. */
public class ItemTest extends GameHarness {

    private static void areaC() throws Exception {
        newGame();
        walkInto(38);
        walkInto(28);
        // Variable (0, 0) reads 6 in area C; two more frames let its objects start.
        assertEquals(6, world().getVariable(0, 0));
        frames(2);
    }

    /**
     * Returns the first sprite of that type in the layer, or null when none is left, which lets
     * the orb test see the orb gone.
     */
    private static Sprite first(int group, int type) throws Exception {
        Sprite[] sprites = world().m_spriteLayers[group];
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i].type == type) {
                return sprites[i];
            }
        }
        return null;
    }

    @Test
    public void theGateWantsAllSixCollectiblesThenRises() throws Exception {
        areaC();
        Sprite gate = first(0, 44);
        // With no collectibles taken the gate shows a message, mode 3, and variable (2, 1) stays
        // 0.
        walkInto(11);
        assertEquals("the gate reports the missing items", 3, mode());
        assertEquals(0, world().getVariable(2, 1));
        press(FIRE);
        frames(2);
        assertEquals(0, mode());
        // Columns 4 to 9 hold the six collectibles; all six taken sets the low six bits of
        // collectFlags, 63.
        for (int col = 4; col < 10; col++) {
            walkInto(col);
        }
        assertEquals(63, ((Byte) get(game(), "collectFlags")).intValue() & 63);
        int y = gate.y;
        walkInto(11);
        frames(14);
        // After 14 frames the gate has risen 48 px.
        assertEquals("open: the gate rose", y - 48, gate.y);
        Sprite p = player();
        assertEquals("held while the view shows the way on", 28, p.action);
        // The view is centred on the midpoint of the player and the first sprite of layer 3: (p.x
        // + target.x) / 2 minus 88, half the 176 px screen.
        assertEquals((p.x + world().m_spriteLayers[3][0].x >> 1) - 88, world().m_layers[0].viewX);
        frames(30);
        assertEquals("then plays on", 1, p.action);
    }

    @Test
    public void orbsCircleThenHomeInAndTheLastOneIsReported() throws Exception {
        areaC();
        // Layer 5 holds six sprites besides the orb and its four marks.
        assertEquals("one orb and its four marks", 5, world().m_spriteLayers[5].length - 6);
        Sprite orb = first(5, 47);
        int x = orb.x;
        int y = orb.y;
        frames(4);
        assertTrue("circles", orb.x != x || orb.y != y);
        Sprite p = player();
        // Standing 20 px below the orb lets it home in within 40 frames; bit 1 of variable (2, 0)
        // then reports the last orb.
        p.setPosition(orb.x << 8, orb.y + 20 << 8);
        frames(40);
        assertEquals(null, first(5, 47));
        assertEquals(1, world().getVariable(2, 0) & 1);
    }

    @Test
    public void theSpawnerAndTheShooterFireAndShotsWalkAndTurn() throws Exception {
        areaC();
        int fired = 0;
        walkInto(26);
        Sprite spawner = first(3, 46);
        assertTrue("the spawner stands", spawner != null);
        // Over 60 frames, effect sprites of animation 18 or 19 exactly 20 px right of the spawner
        // count as its shots.
        for (int i = 0; i < 60; i++) {
            frames(1);
            Sprite[] effects = world().m_spriteLayers[7];
            for (int e = 0; e < effects.length; e++) {
                if ((effects[e].animId == 18 || effects[e].animId == 19) && effects[e].x == spawner.x + 20) {
                    fired++;
                }
            }
        }
        assertTrue("the spawner fires", fired > 0);
        Sprite shot = null;
        // a new shot: one fired before may be on its way back into the shooter, which removes it
        for (int i = 0; i < 200 && (shot == null || shot.timer > 1); i++) {
            frames(1);
            Sprite[] group = world().m_spriteLayers[5];
            // Only a type 24 sprite at the end of layer 5, the newest added, counts as a shot.
            shot = group[group.length - 1].type == 24 ? group[group.length - 1] : null;
        }
        assertTrue("the shooter fires", shot != null);
        int x = shot.x;
        frames(5);
        assertTrue("the shot walks", shot.x != x);
        int direction = shot.direction;
        Sprite p = player();
        if (p.direction == direction) {
            p.transform(2);
        }
        // The player, turned to face the shot, stands 12 px ahead of it at its height; the shot
        // must reverse within three frames.
        p.setPosition(shot.x + direction * 12 << 8, shot.fixedY);
        boolean turned = false;
        for (int i = 0; i < 3 && !turned; i++) {
            frames(1);
            turned = shot.direction != direction;
        }
        assertTrue("turns on meeting the player", turned);
    }

    @Test
    public void markersShowTheFrameOfTheirParam() throws Exception {
        areaC();
        walkInto(30);
        frames(2);
        Sprite[] group = world().m_spriteLayers[4];
        int found = 0;
        for (int i = 0; i < group.length; i++) {
            // Type 10 sprites of layer 4 are the markers; each must show the frame equal to its
            // param, and two must be found.
            if (group[i].type == 10) {
                assertEquals(group[i].param, group[i].frame);
                found++;
            }
        }
        assertEquals(2, found);
    }
}
