/*
 * Follows the level script from the menu: the opening message and dialogue, the three areas and
 * their exits, the results that save progress, the slot map with its purchase prompt, the shop,
 * the last slot's ending and a revisited area. Mode and state are read by reflection; going by the
 * messages, mode 3 is a message, 2 dialogue, 0 play, 5 results, 6 the slot map and 7 the shop.
 * Progress lives in Input's record, whose bytes, shorts and ints the tests set and read; slotMap
 * writes cleared and bought slot masks and money there before opening the map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The script-driven flow of levels, results, slot map and shop, started as the menu does. */
public class LevelTest extends GameHarness {

    @Test
    public void newGameShowsTheMessageThenTheFirstSlotWithPlayerHudAndADialogueLine() throws Exception {
        freshMenu();
        // The first FIRE opens row 1 and the second picks its first item, New game; the message
        // text is world string (0, 2).
        press(FIRE);
        press(FIRE);
        frames(2);
        assertEquals("message", 3, mode());
        assertEquals("Reach the far side of each area.", world().getString(0, 2));
        press(FIRE);
        frames(15);
        assertEquals("dialogue", 2, mode());
        // Variable (0, 0) is 4 in the first area.
        assertEquals(4, world().getVariable(0, 0));
        assertNotNull(player());
        assertNotNull(get(game(), "hudSprite"));
        assertEquals("portrait", 0, ((Byte) get(game(), "currentPortrait")).intValue());
        assertEquals("Nobody may see me cross.", world().getString(0, 1));
        press(FIRE);
        frames(15);
        assertEquals(0, mode());
        // Star ends the free look; holding RIGHT ten frames must then move the player more than 10
        // px.
        press(STAR);
        frames(2);
        int x = player().x;
        hold(RIGHT, 10);
        assertTrue("the player walks", player().x > x + 10);
    }

    @Test
    public void aDoublePressOnTheOpeningMessageOpensTheFirstArea() throws Exception {
        freshMenu();
        press(FIRE);
        press(FIRE);
        frames(2);
        // Two FIREs on the message must still lead to the dialogue, mode 2, in area 4.
        press(FIRE);
        press(FIRE);
        frames(15);
        assertEquals("dialogue", 2, mode());
        assertEquals(4, world().getVariable(0, 0));
    }

    @Test
    public void theExitOpensTheResultsWhoseFireSavesProgressAndOpensTheSlotMap() throws Exception {
        newGame();
        // Exits at columns 38, 28 and 38 lead through areas 5 and 6 to the results.
        walkInto(38);
        assertEquals("area B", 5, world().getVariable(0, 0));
        walkInto(28);
        assertEquals("area C", 6, world().getVariable(0, 0));
        walkInto(38);
        assertEquals("results", 5, mode());
        // FIRE on the results sets record bytes 2 and 0 to 1, and the stored record agrees, before
        // three frames open the slot map.
        press(FIRE);
        assertEquals(1, Input.getRecordByte(2));
        assertEquals(1, Input.getRecordByte(0));
        assertEquals(1, GraphicsHelper.loadRecord()[2]);
        frames(3);
        assertEquals("slot map", 6, mode());
    }

    @Test
    public void theSlotMapMovesItsCursorAndTravelsToABoughtSlot() throws Exception {
        // Cleared mask 3, slots 0 and 1, and bought mask 4, slot 2, give three reachable slots
        // with one marker each; record short 1 is slot 1's best score.
        slotMap(3, 4, 0);
        Input.setRecordShort(1, 100);
        assertEquals(6, mode());
        assertEquals("a marker per reachable slot", 3, world().m_spriteLayers[5].length);
        Sprite cursor = world().m_spriteLayers[4][0];
        // The cursor's action is the slot index: RIGHT from 0 gives 1, and two LEFTs wrap from 0
        // to 2, the last reachable slot.
        press(RIGHT);
        assertEquals(1, cursor.action);
        press(LEFT);
        press(LEFT);
        assertEquals("wraps", 2, cursor.action);
        press(LEFT);
        assertEquals(1, cursor.action);
        frames(1);
        assertEquals("best score of a cleared slot", 100, ((Integer) get(game(), "score")).intValue());
        // A best of 100 gives rating 2.
        assertEquals(2, ((Byte) get(game(), "rating")).intValue());
        // Slot 1 is cleared but not bought, so FIRE asks for a purchase, state 5, and SOFT_RIGHT
        // backs out to state 3.
        press(FIRE);
        assertEquals("a slot not bought asks for a purchase", 5, state());
        press(SOFT_RIGHT);
        assertEquals(3, state());
        press(RIGHT);
        press(FIRE);
        frames(3);
        assertEquals("slot 2 is bought", 4, world().getVariable(0, 0));
        // Bits 12 to 15 of variable (0, 1) hold the slot travelled to.
        assertEquals(2, world().getVariable(0, 1) >> 12 & 15);
    }

    @Test
    public void theShopSellsItsNineItemsForMoney() throws Exception {
        // Money is record short 8, here 50.
        slotMap(1, 0, 50);
        press(SOFT_LEFT);
        frames(3);
        assertEquals("shop", 7, mode());
        Sprite cursor = world().m_spriteLayers[4][0];
        press(LEFT);
        press(LEFT);
        press(LEFT);
        // On item 3, FIRE takes 20, from 50 to 30, and sets bit 28 of record int 40.
        assertEquals(3, cursor.action);
        press(FIRE);
        assertEquals(30, Input.getRecordShort(8));
        assertTrue(GraphicsHelper.hasBits(Input.getRecordInt(40), 1 << 28));
        // A second FIRE on an owned item charges nothing.
        press(FIRE);
        assertEquals("bought once", 30, Input.getRecordShort(8));
        press(LEFT);
        press(FIRE);
        assertEquals("the last 30 buy item 4", 0, Input.getRecordShort(8));
        press(LEFT);
        // With nothing left to pay, the purchase is refused and bit 25 stays clear.
        press(FIRE);
        assertEquals("nothing left to pay with", 0, Input.getRecordShort(8));
        assertFalse(GraphicsHelper.hasBits(Input.getRecordInt(40), 1 << 25));
        press(SOFT_LEFT);
        frames(3);
        assertEquals("back to the map", 6, mode());
    }

    @Test
    public void clearingTheLastSlotEndsWithAMessageAndReturnsToTheMenu() throws Exception {
        // Mask 127 marks slots 0 to 6 cleared and 128 buys slot 7; seven RIGHTs move the cursor
        // there.
        slotMap(127, 128, 0);
        for (int i = 0; i < 7; i++) {
            press(RIGHT);
        }
        press(FIRE);
        frames(15);
        press(FIRE);
        frames(15);
        walkInto(38);
        walkInto(28);
        walkInto(38);
        assertEquals(5, mode());
        press(FIRE);
        frames(3);
        // Clearing the last slot shows the end message, mode 3, and FIRE returns to a MenuScreen.
        assertEquals("the end", 3, mode());
        press(FIRE);
        frames(2);
        assertTrue(Input.current instanceof MenuScreen);
    }

    @Test
    public void aRevisitedAreaKeepsItsEnemiesAsTheyWereLeft() throws Exception {
        newGame();
        Sprite enemy = world().m_spriteLayers[1][0];
        // dropped near the left edge, it patrols from an origin left of the map
        enemy.setPosition(30 << 8, 150 << 8);
        frames(20);
        // shortVars[0] holds the patrol's origin, negative here.
        int origin = enemy.shortVars[0];
        assertTrue(origin < 0);
        // nextAction 5 puts the enemy down, and 30 frames let it reach action 10.
        enemy.nextAction = 5;
        frames(30);
        int x = enemy.x;
        walkInto(38);
        assertEquals(5, world().getVariable(0, 0));
        // Column 0 of area B leads back to area A, whose enemy must keep its action, x and origin.
        walkInto(0);
        assertEquals(4, world().getVariable(0, 0));
        enemy = world().m_spriteLayers[1][0];
        assertEquals("still dead", 10, enemy.action);
        assertEquals(x, enemy.x);
        assertEquals(origin, enemy.shortVars[0]);
    }
}
