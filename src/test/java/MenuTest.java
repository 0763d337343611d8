/*
 * Exercises the main menu that freshMenu opens: its timed intro, moving between rows and items,
 * New game, Continue, the text pages, the volume row, the address item and leaving. menuItems
 * holds a byte array of item ids per row; menu.row picks the row and menu.column the item, which
 * column and item read by reflection. select opens row 1 when needed, presses RIGHT until the
 * wanted id is under the cursor, at most ten times, and confirms it with FIRE.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu's jobs, from the start the MIDlet makes. */
public class MenuTest extends GameHarness {

    private static byte[] column(MenuScreen menu) throws Exception {
        return ((byte[][]) get(menu, "menuItems"))[menu.row];
    }

    private static int item(MenuScreen menu) throws Exception {
        return column(menu)[menu.column];
    }

    /** Moves the cursor of row 1 onto the item. */
    private static void select(MenuScreen menu, int id) throws Exception {
        // Row 0 shows only the first item; a press opens row 1.
        if (menu.row == 0) {
            press(FIRE);
        }
        for (int i = 0; i < 10 && item(menu) != id; i++) {
            press(RIGHT);
        }
        assertEquals(id, item(menu));
        press(FIRE);
    }

    @Test
    public void introScrollsTurnsStreaksIntoBirdsShrinksTheBarsThenBlinksTheFirstItem() throws Exception {
        freshMenu();
        // A new MenuScreen restarts the intro; FIRE at frame 41 is ignored, since input is read
        // only past frame 60.
        MenuScreen menu = new MenuScreen();
        Input.current = menu;
        frames(40);
        press(FIRE);
        assertEquals("input is read only past frame 60", 0, menu.row);
        frames(11);
        // At frame 52 the top bar still covers the point 2 px below offsetY, so it reads black.
        assertEquals("top bar is black at frame 52", 0, pixel(10, GraphicsHelper.offsetY + 2));
        frames(4);
        assertTrue(((int[]) get(menu, "birdX")).length > 0);
        frames(10);
        assertNotEquals("sky shows once the bars are gone", 0, pixel(10, GraphicsHelper.offsetY + 12));
        int[] seen = new int[6];
        // The first item's pixel, 32 px above the bottom, is sampled over six ticks, stored at
        // tick mod 6, to see the blink change it.
        for (int i = 0; i < 6; i++) {
            frames(1);
            seen[Input.getTick() % 6] = pixel(88, GraphicsHelper.offsetY + GraphicsHelper.screenHeight - 32);
        }
        assertNotEquals("the first item blinks", seen[0], seen[5]);
        // Digit 7 serves as any key.
        press(digit(7));
        assertEquals("any key on the first item opens row 1", 1, menu.row);
    }

    @Test
    public void leftAndRightCycleTheRowSoftKeysSelectAndGoBack() throws Exception {
        MenuScreen menu = freshMenu();
        press(FIRE);
        // Row 1 holds ids 1, 5, 3, 4, 19 and 13; LEFT from the first wraps to 13, and two RIGHTs
        // then reach 5.
        assertArrayEquals(new byte[] {1, 5, 3, 4, 19, 13}, column(menu));
        press(LEFT);
        assertEquals("left wraps to the end", 13, item(menu));
        press(RIGHT);
        press(RIGHT);
        assertEquals(5, item(menu));
        // SOFT_LEFT selects like FIRE: item 5 opens row 2 on item 6, and SOFT_RIGHT goes back onto
        // 5, then to row 0.
        press(SOFT_LEFT);
        assertEquals("item 5 opens row 2", 2, menu.row);
        assertEquals(6, item(menu));
        press(SOFT_RIGHT);
        assertEquals(1, menu.row);
        assertEquals("back lands on the item that opened the row", 5, item(menu));
        press(SOFT_RIGHT);
        assertEquals(0, menu.row);
    }

    @Test
    public void newGameClearsProgressKeepsPurchasesSavesAndOpensTheLevelScreen() throws Exception {
        MenuScreen menu = freshMenu();
        // All 42 record ints, money (short 8), slot 3's best score (short 3) and the first nine
        // bytes are filled to see what New game resets.
        for (int i = 0; i < 42; i++) {
            Input.setRecordInt(i, 7);
        }
        Input.setRecordShort(8, 99);
        Input.setRecordShort(3, 50);
        byte[] before = {3, 4, 0, 1, 16, 5, 2, 6, 1};
        for (int i = 0; i < before.length; i++) {
            Input.setRecordByte(i, before[i]);
        }
        select(menu, 1);
        // In the saved bytes, ints start at offset 34 and shorts at 16, two bytes each, so short 8
        // is at 32 and short 3 at 22.
        byte[] saved = GraphicsHelper.loadRecord();
        for (int i = 0; i < 42; i++) {
            assertEquals(0, GraphicsHelper.readIntAt(saved, 34 + i * 4));
        }
        assertEquals(0, GraphicsHelper.readShortAt(saved, 16 + 8 * 2));
        assertEquals("best scores stay", 50, GraphicsHelper.readShortAt(saved, 16 + 3 * 2));
        // Bytes 0, 1, 2 and 7 return to 0, byte 3 becomes 2 and byte 5 becomes 1, while bytes 4, 6
        // and 8 keep 16, 2 and 1.
        assertArrayEquals(new byte[] {0, 0, 0, 2, 16, 1, 2, 0, 1}, new byte[] {saved[0], saved[1], saved[2], saved[3],
            saved[4], saved[5], saved[6], saved[7], saved[8]});
        assertTrue(Input.current instanceof GamePlay);
    }

    @Test
    public void continueIsOfferedOnlyOnceASlotIsClearedAndOpensTheSlotMap() throws Exception {
        MenuScreen menu = freshMenu();
        press(FIRE);
        // With no slot cleared row 1 starts on New game, id 1; after record byte 2 is set to 1, a
        // rebuilt menu offers Continue, id 2.
        assertEquals(1, item(menu));
        Input.setRecordByte(2, 1);
        menu = new MenuScreen();
        Input.current = menu;
        frames(62);
        select(menu, 2);
        assertEquals("continue keeps the progress", 1, Input.getRecordByte(2));
        frames(3);
        GamePlay game = (GamePlay) Input.current;
        assertEquals("the slot map", 6, ((Byte) get(game, "mode")).intValue());
    }

    @Test
    public void theTextPagesShowTheirTextAndBackReturns() throws Exception {
        MenuScreen menu = freshMenu();
        select(menu, 3);
        assertEquals(1, menu.state);
        TextBox panel = (TextBox) get(menu, "textPanel");
        // The page is frame 78 of /menu.pak decoded as UTF-8; its first line must be the panel's
        // first line.
        String page = GraphicsHelper.decodeUtf8(GraphicsHelper.getResourceFrame("/menu.pak", 78));
        assertEquals(page.substring(0, page.indexOf('\n')), ((java.util.Vector) get(panel, "lines")).elementAt(0));
        press(SOFT_RIGHT);
        assertEquals(0, menu.state);
        select(menu, 4);
        assertEquals(2, menu.state);
        page = GraphicsHelper.decodeUtf8(GraphicsHelper.getResourceFrame("/menu.pak", 77));
        assertEquals(page.substring(0, page.indexOf('\n')), ((java.util.Vector) get(panel, "lines")).elementAt(0));
    }

    @Test
    public void volumeStepsAreSavedWhenTheRowIsLeftAndHoldAfterARestart() throws Exception {
        MenuScreen menu = freshMenu();
        select(menu, 5);
        assertEquals(6, item(menu));
        // Each FIRE steps the item id up by one, 6 to 7 to 8, and the volume by 33.
        press(FIRE);
        assertEquals(7, item(menu));
        assertEquals(33, ((Integer) getStatic(Sound.class, "volume")).intValue());
        press(FIRE);
        assertEquals(8, item(menu));
        assertEquals("not saved before the row is left", 0, GraphicsHelper.loadRecord()[6]);
        // Only leaving the row saves the step, 2, to record byte 6.
        press(SOFT_RIGHT);
        assertEquals(2, GraphicsHelper.loadRecord()[6]);
        Input.setRecordByte(6, 0);
        Sound.setVolume(0);
        // Input.start reads byte 6 back and sets volume 66, and row 2 then opens on item 8.
        Input.start(176, 220);
        assertEquals(2, Input.getRecordByte(6));
        assertEquals(66, ((Integer) getStatic(Sound.class, "volume")).intValue());
        menu = (MenuScreen) Input.current;
        frames(62);
        select(menu, 5);
        assertEquals(8, item(menu));
    }

    @Test
    public void theAddressItemLeavesTheMenuAsItIs() throws Exception {
        MenuScreen menu = freshMenu();
        // Item 19 changes neither the row, the item, the state nor the current screen.
        select(menu, 19);
        assertEquals(1, menu.row);
        assertEquals(19, item(menu));
        assertEquals(0, menu.state);
        frames(1);
        assertTrue(Input.current == menu);
    }

    @Test
    public void theLeaveItemEndsTheProgram() throws Exception {
        MenuScreen menu = freshMenu();
        // running is set true first, since boot stopped the loop; leaving must set it false.
        Input.running = true;
        select(menu, 13);
        frames(1);
        assertFalse(Input.running);
    }
}
