/*
 * Drives the level screen's overlays with key presses and frame steps, then checks the overlay
 * number from state(), private game fields read through get, and the record bytes. Each test
 * starts its own game with newGame or slotMap. The @After method clears XConnection.paid.
 * pauseMenu and choose are the shared way in: the left soft key opens the menu, and choose moves
 * the cursor right until the wanted item id sits under it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The level screen's overlays: pause menu, pause, death and exit prompts, SMS dialogs. */
public class OverlayTest extends GameHarness {

    @After
    public void unpaid() {
        // Without this reset, the paid flag set by aPaidSmsUnlocksTheSlotAndTravelsThere would let
        // later SMS dialogs succeed.
        XConnection.paid = false;
    }

    private static MenuScreen pauseMenu() throws Exception {
        press(SOFT_LEFT);
        assertEquals(1, state());
        return (MenuScreen) get(game(), "mMenu");
    }

    /** Moves the pause menu's cursor onto the item and selects it. */
    private static void choose(MenuScreen menu, int id) throws Exception {
        // Row 1 of menuItems holds the item ids, indexed by the menu's column; the id must be in
        // that row, since the loop stops only when it is under the cursor.
        byte[] row = ((byte[][]) get(menu, "menuItems"))[1];
        while (row[menu.column] != id) {
            press(RIGHT);
        }
        press(FIRE);
    }

    private static void dieByFalling() throws Exception {
        // From area 4, the walk into 38 leads on to area 5, as areaBWithKeys shows; the fall is
        // then taken from there, and 40 frames let it end in prompt 2.
        if (world().getVariable(0, 0) == 4) {
            walkInto(38);
        }
        walkInto(18);
        frames(40);
        assertEquals("continue prompt", 2, state());
    }

    @Test
    public void thePauseMenuResumesRestartsAndQuits() throws Exception {
        newGame();
        MenuScreen menu = pauseMenu();
        // The row's first item is 18, the charge offer, so choosing 18 needs no RIGHT presses.
        assertEquals(18, ((byte[][]) get(menu, "menuItems"))[1][0]);
        press(SOFT_RIGHT);
        assertEquals("right soft key resumes", 0, state());
        choose(pauseMenu(), 14);
        assertEquals(0, state());
        assertNull(get(game(), "mMenu"));
        // The x is taken before walking right, so item 16 (restart) is checked by the player's
        // returning to it.
        int start = player().x;
        hold(RIGHT, 20);
        choose(pauseMenu(), 16);
        frames(15);
        assertEquals("restart puts the player back", start, player().x);
        press(FIRE);
        frames(15);
        walkInto(38);
        assertEquals(5, world().getVariable(0, 0));
        // Item 17, used from area 5, ends in mode 6, the slot map.
        choose(pauseMenu(), 17);
        frames(3);
        assertEquals("restart from the script's start: the slot map", 6, mode());
        // Cleared so that the instanceof check below can pass only if quitting through item 15
        // sets a new MenuScreen.
        Input.current = null;
        newGame();
        choose(pauseMenu(), 15);
        frames(1);
        assertTrue(Input.current instanceof MenuScreen);
    }

    @Test
    public void theMapOfAFreshRecordTravelsToSlotZeroAndAsksToBuyTheNext() throws Exception {
        newGame();
        choose(pauseMenu(), 17);
        frames(3);
        assertEquals("slot map", 6, mode());
        press(FIRE);
        frames(3);
        assertEquals("slot 0's first area", 4, world().getVariable(0, 0));
        assertNotNull(player());
        frames(15);
        press(FIRE);
        frames(15);
        // STAR ends free look, as PlayerTest shows, so the walks that follow move the player.
        press(STAR);
        walkInto(38);
        walkInto(28);
        walkInto(38);
        press(FIRE);
        frames(3);
        assertEquals("cleared: the map again, on slot 1", 6, mode());
        press(FIRE);
        assertEquals("slot 1 asks for the purchase", 5, state());
        assertEquals(1, Input.getRecordByte(4));
        // The right soft key closes the purchase prompt; RIGHT and FIRE then pick a slot, and 3
        // frames later area 4, slot 0's first area, is loaded.
        press(SOFT_RIGHT);
        press(RIGHT);
        press(FIRE);
        frames(3);
        assertEquals("slot 0 again", 4, world().getVariable(0, 0));
    }

    @Test
    public void thePauseMenuShowsThePagesTheVolumeAndTheChargeOffer() throws Exception {
        newGame();
        MenuScreen menu = pauseMenu();
        choose(menu, 3);
        // Item 3 switches the menu to its page state 1, and the right soft key only returns the
        // menu to state 0 without leaving the pause.
        assertEquals(1, menu.state);
        press(SOFT_RIGHT);
        assertEquals(0, menu.state);
        assertEquals("still paused", 1, state());
        choose(menu, 5);
        press(FIRE);
        assertEquals(1, Input.getRecordByte(6));
        press(SOFT_RIGHT);
        // The volume byte must also read back as 1 from the record that GraphicsHelper loads.
        assertEquals(1, GraphicsHelper.loadRecord()[6]);
        choose(menu, 18);
        assertEquals("charge offer", 6, state());
    }

    @Test
    public void theRightSoftKeyPausesAndResumesPlay() throws Exception {
        newGame();
        // During play, the right soft key sets GraphicsHelper.paused instead of opening the menu
        // (state stays away from 1).
        press(SOFT_RIGHT);
        assertTrue(GraphicsHelper.paused);
        int x = player().x;
        hold(RIGHT, 10);
        assertEquals("nothing moves while paused", x, player().x);
        press(SOFT_RIGHT);
        assertFalse(GraphicsHelper.paused);
        hold(RIGHT, 10);
        assertTrue(player().x > x);
    }

    @Test
    public void deathOffersAContinueThatRestoresTheAreaOrAQuit() throws Exception {
        newGame();
        dieByFalling();
        frames(12);
        press(SOFT_LEFT);
        frames(4);
        assertEquals(0, state());
        assertEquals("one continue counted", 1, ((byte[]) get(game(), "stats"))[3]);
        assertEquals(5, ((Byte) get(game(), "ammo")).intValue());
        // 3 * 16 + 8 = 56, the centre of column 3.
        assertEquals("back at the area's entry", 3 * 16 + 8, player().x);
        dieByFalling();
        frames(12);
        press(SOFT_RIGHT);
        frames(1);
        assertTrue(Input.current instanceof MenuScreen);
    }

    @Test
    public void emptyAmmoEndsInTheContinuePrompt() throws Exception {
        newGame();
        // Up to five walks into 14, stopping as soon as any overlay opens; ammo starts at 5, as
        // the continue test shows.
        for (int i = 0; i < 5 && state() == 0; i++) {
            walkInto(14);
            frames(20);
        }
        frames(20);
        assertEquals(2, state());
    }

    @Test
    public void theExitPromptsQuitOnTheRightSoftKey() throws Exception {
        slotMap(1, 0, 0);
        assertEquals(3, state());
        press(SOFT_LEFT);
        frames(3);
        assertEquals("shop prompt", 4, state());
        press(SOFT_RIGHT);
        frames(1);
        assertTrue(Input.current instanceof MenuScreen);
    }

    @Test
    public void theSmsDialogsAnswerUnpaidAndCancel() throws Exception {
        slotMap(1, 0, 0);
        press(FIRE);
        assertEquals(5, state());
        assertNotNull(get(game(), "dialog"));
        // Without payment, the left soft key returns to exit prompt 3 and leaves record byte 4 at
        // 0.
        press(SOFT_LEFT);
        assertEquals("unpaid: the exit prompt", 3, state());
        assertEquals(0, Input.getRecordByte(4));
        press(FIRE);
        press(SOFT_RIGHT);
        assertEquals("cancelled", 3, state());
        Input.current = null;
        newGame();
        Input.setRecordByte(3, 1);
        choose(pauseMenu(), 18);
        press(SOFT_LEFT);
        assertEquals(0, state());
        assertEquals("the charge count stays", 1, Input.getRecordByte(3));
        choose(pauseMenu(), 18);
        press(SOFT_RIGHT);
        assertEquals(0, state());
    }

    @Test
    public void aPaidSmsUnlocksTheSlotAndTravelsThere() throws Exception {
        slotMap(1, 0, 0);
        XConnection.paid = true;
        press(FIRE);
        press(SOFT_LEFT);
        assertEquals(0, state());
        assertEquals(1, Input.getRecordByte(4));
        frames(3);
        assertEquals(4, world().getVariable(0, 0));
    }
}
