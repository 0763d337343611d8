/*
 * Runs one level screen of the game: update advances a single frame and paint draws it. update
 * first serves any overlay selected by state, then the pause toggle, then applies the queued
 * nextMode with its one-time setup and runs the logic of the current mode; outside finisher mode,
 * updateSprites then dispatches every sprite by type to handlers such as updatePlayer, updateEnemy
 * and updateHook, before updateAlert, updateHud, updatePanel and the camera run. Level changes
 * come from the script held in world: when variable (0,0) differs from currentLevelId, enterLevel
 * rebuilds the references, refreshText drops them, and saveLevelState and restoreLevelState keep
 * enemy snapshots per level. Lasting progress goes through Input's record calls, and every flag
 * written to the player passes through permissionMask.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Level screen. state selects an overlay: 1 pause menu, 2 continue prompt, 3/4 exit prompts, 5/6
 * SMS dialogs. mode selects what a frame simulates: 0 play, 1 finisher, 2 script text, 3 message,
 * 4 aiming, 5 results, 6 slot map, 7 shop. nextMode, nextPanelState, nextAlertLevel and each
 * sprite's nextAction are applied at the start of the next update, so handlers see one consistent
 * frame.
 */
public final class GamePlay implements Screen {
    /**
     * These three are copied once, when the class is initialised, so GraphicsHelper must hold its
     * final screen layout before GamePlay is first touched.
     */
    private static final int originX = GraphicsHelper.offsetX;
    private static final int originY = GraphicsHelper.offsetY;
    private static final int boardHeight = GraphicsHelper.maxScreenHeight;
    /**
     * Overlay selector, where 0 means none. Any positive value makes update serve the overlay
     * first. Values 1, 5 and 6 always end the frame there, so nothing else is simulated while they
     * are up.
     */
    private byte state = 0;
    /**
     * Percent compared as randomRange(0, 100) <= parryChance when an enemy with flag 64, facing
     * the player, is struck. enterLevel sets it to 50 or more, depending on how many slots in a
     * row from slot 0 are cleared.
     */
    private byte parryChance;
    private byte mode;
    /**
     * Queued mode, where -1 means nothing is pending. Starting at 0 makes the first update run the
     * mode-0 setup. A handler that sets it takes effect only at the start of the following update,
     * which also resets modeTimer.
     */
    private byte nextMode = 0;
    /**
     * Frames spent in the current mode. It is reset to 0 when a mode is applied and incremented at
     * the end of every update, so the first frame of a mode sees 0. updateFinisher keys its whole
     * timeline to this value, and updateCursor sets -1 so that aiming resumes at 0 on the next
     * frame.
     */
    private byte modeTimer;
    /**
     * 0, 1 or 2. raiseAlert only raises it, and updateAlert lowers it one step at a time. Level 2
     * stops finishers and aiming from starting, and it is shown as the frame of hudSprite.
     */
    public byte alertLevel = 0;
    /**
     * Pending level that updateAlert applies, where -1 means none. raiseAlert writes -1, which
     * cancels any decay queued earlier in the same frame.
     */
    public byte nextAlertLevel = 0;
    /**
     * Frames since alertLevel last changed or was renewed. updateAlert queues a one-step decay
     * once this passes 50.
     */
    public int alertTimer;
    /**
     * Counters for the run, read by the results tally. Index 0 counts finisher kills, 1 ordinary
     * kills, 2 full alerts begun, 3 continues, 4 shots fired and 5 frame-0 pickups. Indexes 6 and
     * 7 are consumable counts capped at 9: 6 is spent by aimed shots and 7 by ammo refills.
     * Indexes 8 to 16 hold one kill count per itemCosts row. restoreLevelState copies savedStats
     * over this array.
     */
    private byte[] stats = new byte[17];
    /**
     * In mode 5 this is the results total. In mode 6 it is the stored best score of the slot under
     * the map cursor.
     */
    private int score;
    /**
     * Grade from rateScore, from 0 (highest band) to 5 (a score of 0 or less). A value of -1 hides
     * both score and grade on the slot map.
     */
    private byte rating;
    /**
     * Bits of owned finishers, indexed by the first column of itemCosts. The constructor's value
     * clears bits 18 and 25 to 29 and sets bits 16, 17 and 19, so exactly the rows with a nonzero
     * price start locked. loadProgress ORs in record int 40, and the shop sets bits as items are
     * bought.
     */
    private int unlockMask;
    /**
     * Mask applied to every flag value that setFlags or addFlags writes to the player. The initial
     * value leaves bits 4, 8, 128 and 32768 clear. updateKey adds 1 << param when a key sprite is
     * touched. saveProgress stores the mask in record int 41.
     */
    private int permissionMask;
    // each entry: {unlock bit, price, score weight}
    private byte[][] itemCosts;
    /**
     * Reference score per slot, for slots 0 to 7. rateScore grades against 90, 70, 50 and 30
     * percent of it.
     */
    private short[] scoreThresholds;
    /**
     * Setting this to -1 forces enterLevel on the next mode-0 frame whenever the script's level id
     * is anything else.
     */
    private byte currentLevelId;
    /**
     * Five bit sets, indexed by bits 8 to 11 of script variable (0,1). Bit n records that the
     * frame-0 pickup dropped by layer-1 enemy n was collected, which stops that enemy from
     * dropping it again. saveProgress stores all five under the slot id.
     */
    private int[] slotPickups;
    /**
     * Bits 0 to 5 mark collectibles taken. updateGate sets bit 7 once the gate is reached with all
     * six, and from then on the gate starts raised.
     */
    private byte collectFlags;
    /**
     * Screen effect used by finisher painting. 0 means none. Any other type makes paint draw only
     * the target and layers 2 and 7 over a flat black or white fill, chosen from the type and
     * effectTime.
     */
    public byte effectType;
    /**
     * Frames left for effectType. updateEffect counts it down and clears the type on the update
     * after it reaches 0.
     */
    public byte effectTime;
    /**
     * Letterbox state: 0 idle, 1 fully open, 2 closing, 3 opening. It changes only through
     * nextPanelState, which updatePanel applies.
     */
    private byte panelState;
    private byte nextPanelState;
    private byte panelTimer;
    /**
     * Thickness of the bars in pixels, moving in steps of 3 between 0 and 33.
     */
    private byte panelHeight;
    /**
     * 0 draws the bars at top and bottom, 1 at left and right. A finisher started with the player
     * at y 80 or above switches it to 1. It returns to 0 when the bars finish closing.
     */
    private byte panelSide;
    /**
     * -1 when off. startFlash sets 0, and update counts up to 5 before switching it off, so the
     * flash appears on six painted frames.
     */
    private byte flashTimer;
    /**
     * Chooses which HUD counter the flash surrounds, in 14-pixel steps from x 112. 0 is the
     * stats[7] count and 2 is the stats[6] count at x 140.
     */
    private byte flashOffset;
    private Sprite player;
    /**
     * Count shown by ammoIndicator, full at 5. Every entry into player action 20 takes one. The
     * last one forces -1 and sends the player to action 17, which ends in the continue prompt.
     */
    private byte ammo;
    /**
     * Animation id of the finisher in progress, and the key that updateFinisher switches on. -1
     * means none. 127 marks an aimed shot that landed in the top 6 pixels of the target's box.
     * Codes 16 to 29 equal the unlock bits in itemCosts.
     */
    private byte finisherCode;
    /**
     * Up to four player copies that form a trail. Entries fill from index 0, and they shift toward
     * 0 once the array is full or the trail is off.
     */
    private Sprite[] afterImages;
    /**
     * Whether update adds a new player copy to the trail each frame. updatePlayer copies player
     * flag 256 into it, and finisher 26 sets it directly.
     */
    private boolean afterImageEnabled;
    /**
     * Result of the player's last moveSprite call in updatePlayer. Landing, ledge and hook logic
     * test its bits on later calls.
     */
    private int groundFlags;
    private int doubleTapTimer;
    /**
     * Enemy picked for a finisher or struck by an aimed shot. Mode 0 clears it every frame, before
     * findFinisher may set it again.
     */
    private Sprite target;
    /**
     * Type-10 sprite the hook is flying toward. It is null when the throw found no anchor or the
     * hook has been let go.
     */
    private Sprite hookAnchor;
    /**
     * HUD bar. Its position is the origin for every HUD piece in paint. updatePanel moves it 4
     * pixels per bar step, so it follows the letterbox.
     */
    private Sprite hudSprite;
    private Sprite ammoIndicator;
    private Sprite statusIcon;
    /**
     * Shows enemy proximity: frame 0 when a live enemy is within one view size of the view, frame
     * 1 when one is within two view sizes, and hidden otherwise.
     */
    private Sprite leftIndicator;
    private Sprite rightIndicator;
    /**
     * Speaker portraits for script text. Index 0 is drawn at the left edge, the others at the
     * right.
     */
    private Sprite[] portraits;
    private byte currentPortrait;
    /**
     * Scratch sprite that isBlocked moves and reshapes, so that any rectangle can be tested
     * against tiles.
     */
    private Sprite probe;
    private TileMap world;
    /**
     * One entry per visited level. Index 0 of an entry is the level id, followed by one packed
     * long per layer-1 sprite. It is emptied when a run starts (level type 1).
     */
    private long[][] savedSnapshots;
    /**
     * Copy of stats taken by saveLevelState and written back by restoreLevelState. Continues are
     * counted into this copy directly, so the next restore carries them into stats.
     */
    private byte[] savedStats;
    /**
     * With the three fields below, these hold collectFlags, permissionMask, level variable (2,0)
     * and slotPickups as of the last snapshot or the last loadProgress. restoreLevelState writes
     * them back.
     */
    private byte saveCollectFlags;
    private int savePermissionMask;
    private short saveLevelFlags;
    private int[] saveSlotPickups;
    /**
     * Cleared by the menu restarts (results 16 and 17), by taking a continue, and by the gate's
     * incomplete branch. The next refreshText then keeps the previous snapshot instead of
     * replacing it.
     */
    private boolean snapshotOnLeave;
    /**
     * Set by taking a continue. The next menu request from the script then resets currentLevelId,
     * which makes enterLevel run again.
     */
    private boolean continueTaken;
    /**
     * TextBox owned by the current mode: script text in mode 2, a message in mode 3, or the item
     * description in mode 7.
     */
    private TextBox menu;
    private TextBox dialog;
    /**
     * Strings for the SMS dialogs. Index 0 is the displayed text, and indexes 1 and 2 are passed
     * to sendSms.
     */
    public String[] dialogCommands;
    public Image[] dialogIcons;
    /**
     * Zoom for finisher painting, in 1/256 steps. 256 means unscaled, and anything larger is
     * rendered through scrBuffer. Finisher 29 sets 768, lowers it by 24 per frame, and then
     * restores 256.
     */
    private int cameraScale;
    /**
     * Frames the key 262176 has been held while player flag 262144 is set. Particles appear after
     * 10 frames, the core circle after 12, and 40 queues action 29.
     */
    private int chargeTimer;
    /**
     * Frames already played of player action 29 when the level was left, so that enterLevel can
     * resume it. 0 means nothing to resume.
     */
    private int savedAction29Timer;
    /**
     * Charge particles in screen pixels shifted left by 8. The three arrays are always replaced
     * together, so their lengths match.
     */
    private int[] particleX;
    private int[] particleY;
    private byte[] particleSize;
    /**
     * Images 2 and 3 of the resource pack. The first is the meter for action 29 and for charging.
     * The second is the icon beside the count held in record byte 3.
     */
    private Image[] hudIcons;
    public MenuScreen mMenu;
    /**
     * Offscreen image the size of the view. The zoomed finisher is painted into it and then drawn
     * scaled onto the screen.
     */
    private Image scrBuffer;
    private Graphics scrGraphic;

    public GamePlay() {
        // Each row is both a shop item and a finisher record. Row i counts kills in stats[8 + i],
        // and its unlock bit equals the code findFinisher returns for that finisher.
        itemCosts = new byte[][] { { 16, 0, 4 }, { 17, 0, 5 }, { 19, 0, 4 }, { 28, 20, 6 }, { 18, 30, 7 },
                { 25, 35, 8 }, { 26, 40, 9 }, { 27, 44, 8 }, { 29, 48, 10 } };
        scoreThresholds = new short[] { 132, 180, 222, 96, 246, 210, 96, 120 };
        currentLevelId = -1;
        slotPickups = new int[5];
        effectType = 0;
        nextPanelState = 0;
        panelSide = 0;
        flashTimer = -1;
        afterImages = new Sprite[4];
        doubleTapTimer = 0;
        portraits = new Sprite[5];
        // Empty until the first snapshot. saveLevelState grows it by one entry for each new level.
        savedSnapshots = new long[0][];
        savedStats = new byte[stats.length];
        saveSlotPickups = new int[5];
        // True, so the first level change takes a snapshot.
        snapshotOnLeave = true;
        continueTaken = false;
        cameraScale = 256;
        chargeTimer = 0;
        savedAction29Timer = 0;
        particleX = new int[0];
        particleY = new int[0];
        particleSize = new byte[0];
        scrBuffer = Image.createImage(GraphicsHelper.viewWidth, GraphicsHelper.viewHeight);
        scrGraphic = scrBuffer.getGraphics();
        GraphicsHelper.paused = false;

        unlockMask = -1040449537;
        permissionMask = -32909;
        // Record int 41 collects permissions across sessions. OR-ing the starting mask in ensures
        // those bits are present when loadProgress later stages the record for restoreLevelState.
        Input.setRecordInt(41, Input.getRecordInt(41) | permissionMask);
        world = new TileMap();
        world.initScriptState(null, null);
        // Record byte 2 holds one bit per cleared slot. Script 0 loads only while no slot is
        // cleared; any cleared slot loads script 1.
        if (Input.getRecordByte(2) == 0) {
            world.loadScript(0);
        } else {
            world.loadScript(1);
        }
        // probe gets its own HitBox because isBlocked overwrites the kind and rectangle of box 0
        // on every query.
        probe = new Sprite();
        probe.boxes = new HitBox();
        probe.boxes.setBox(0, 1, new byte[] { 0, 0, 1, 1 });
        probe.boxes.setBox(0, 2, new byte[] { 0, 0, 1, 1 });
        // The pack is loaded only long enough to take images 2 and 3. releaseFrames frees the
        // rest, and the SMS dialogs load it again for frame 4 and images 0 and 1.
        GraphicsHelper.restoreResources("/_img.pak");
        hudIcons = new Image[] { GraphicsHelper.getFrameImage(2), GraphicsHelper.getFrameImage(3) };
        GraphicsHelper.releaseFrames();
    }

    /**
     * Forwards the value to the pause menu while it is open; otherwise the call has no effect.
     */
    public final void setState(int m) {
        if (mMenu != null) {
            mMenu.setState(m);
        }
    }

    /**
     * Takes a snapshot of the current level when its id is 4 to 40. For each layer-1 sprite it
     * packs the patrol origin, param, dead flag, facing and position into one long, and it also
     * copies the run counters and flags. A level that already has a snapshot is overwritten in
     * place, so the array holds at most one entry per level.
     */
    private final void saveLevelState() {
        int currentLevel;
        if ((currentLevel = world.getVariable(0, 0)) > 3 && currentLevel < 41) {
            // slot starts at the array length, which means append. A matching level id replaces
            // that entry instead.
            int slot = savedSnapshots.length;
            for (int i = savedSnapshots.length - 1; i >= 0; i--) {
                if (savedSnapshots[i][0] == currentLevel) {
                    slot = i;
                    savedSnapshots[i] = null;
                    break;
                }
            }
            // A new level grows the array by one, keeping every earlier snapshot.
            if (slot == savedSnapshots.length) {
                long[][] tempSnapshots = savedSnapshots;
                savedSnapshots = new long[slot + 1][];
                System.arraycopy(tempSnapshots, 0, savedSnapshots, 0, slot);
            }
            // Entry n belongs to npcs[n - 1]. Restoring therefore assumes the layer-1 array of the
            // level has the same order and length when the level is entered again.
            Sprite[] npcs = world.m_spriteLayers[1];
            savedSnapshots[slot] = new long[npcs.length + 1];
            savedSnapshots[slot][0] = currentLevel;
            // packs patrol origin, params, dead flag, facing and position of every enemy
            for (int n = npcs.length; n >= 1; n--) {
                Sprite npc = npcs[n - 1];
                // Layout: bits 0 to 15 hold shortVars[0], bits 16 upward hold param, bit 22 is set
                // when flag 256 is on, bit 23 when the sprite faces right, bits 24 to 39 hold y
                // and bits 40 upward hold x. Example: origin 280, param 4, facing right, alive, y
                // 120 and x 300 give 280 | 4 << 16 | 1 << 23 | 120 << 24 | 300 << 40.
                savedSnapshots[slot][n] = (npc.shortVars[0] & 0xffff) | npc.param << 16
                        | (GraphicsHelper.hasBits(npc.intVars[0], 256) ? 4194304 : 0)
                        | (npc.direction > 0 ? 8388608 : 0) | (long) npc.y << 24 | (long) npc.x << 40;
            }
            // Counters and flags are copied together with the enemies, so a later restore rolls
            // the whole level back as one unit.
            saveCollectFlags = collectFlags;
            savePermissionMask = permissionMask;
            saveLevelFlags = (short) world.getVariable(2, 0);
            System.arraycopy(stats, 0, savedStats, 0, stats.length);
            System.arraycopy(slotPickups, 0, saveSlotPickups, 0, slotPickups.length);
        }
        // Separately from the level-id test, a running action 29 keeps its timer in
        // savedAction29Timer so enterLevel can resume it after the level change.
        if (player != null && player.action == 29) {
            savedAction29Timer = player.timer;
            return;
        }
        savedAction29Timer = 0;
    }

    /**
     * Writes the snapshot of the current level back into its layer-1 sprites. For ids 3 to 40 it
     * then restores collectFlags, permissionMask, level variable (2,0), stats and slotPickups even
     * when no snapshot matched; this is how a fresh run receives the values loadProgress staged.
     */
    private final void restoreLevelState() {
        int currentLevel;
        if ((currentLevel = world.getVariable(0, 0)) > 2 && currentLevel < 41) {
            for (int i = savedSnapshots.length - 1; i >= 0; i--) {
                if (savedSnapshots[i][0] == currentLevel) {
                    Sprite[] npcs = world.m_spriteLayers[1];
                    for (int n = npcs.length; n >= 1; n--) {
                        Sprite npc = npcs[n - 1];
                        long packed = savedSnapshots[i][n];
                        npc.shortVars[0] = (short) (packed & 0xffffL);
                        // Only 6 bits of param come back, the same mask enemy action 0 applies.
                        // This keeps the dead and facing bits at 22 and 23 out of param.
                        npc.param = (byte) (packed >> 16 & 0x3fL);
                        // A dead enemy is placed straight into action 10, which does nothing each
                        // frame, with flag 256 and frame 8 of animation 3, the animation action 5
                        // plays. Its facing is fixed with transform(2), which this class uses to
                        // turn sprites around.
                        if (GraphicsHelper.hasBits((int) packed, 4194304)) {
                            npc.nextAction = 10;
                            setFlags(npc, 256);
                            npc.setAnimationFrame(3, 8);
                            if (GraphicsHelper.hasBits((int) packed, 8388608) ? npc.direction < 0 : npc.direction > 0) {
                                npc.transform(2);
                            }
                        }
                        // Positions were stored in whole pixels. The short cast keeps the 16
                        // stored bits, and << 8 turns them back into 8.8 fixed point.
                        npc.setPosition((short) (packed >> 40) << 8, (short) (packed >> 24) << 8);
                    }
                    break;
                }
            }
            collectFlags = saveCollectFlags;
            permissionMask = savePermissionMask;
            world.setVariable(2, 0, saveLevelFlags);
            System.arraycopy(savedStats, 0, stats, 0, stats.length);
            System.arraycopy(saveSlotPickups, 0, slotPickups, 0, slotPickups.length);
            return;
        }
    }

    /**
     * Commits a finished slot to the record store: best score, cleared bit, money, the two
     * consumable counts, next slot, collectibles, permissions and the five pickup sets. It then
     * saves all records.
     */
    private void saveProgress() {
        // The slot id is bits 12 to 15 of variable (0,1), a part enterLevel keeps when it clears
        // the low byte.
        int slotId = world.getVariable(0, 1) >> 12 & 0xf;
        // The best score is written only the first time the slot is cleared, or when the new score
        // beats the stored one. Example: with 150 stored on a cleared slot, a new score of 120
        // leaves 150 in place.
        if (!GraphicsHelper.hasBits(Input.getRecordByte(2), 1 << slotId) || score > Input.getRecordShort(0 + slotId)) {
            Input.setRecordShort(0 + slotId, score);
        }
        Input.setRecordByte(2, Input.getRecordByte(2) | 1 << slotId);
        // Record short 8 is the money the shop spends. Every frame-0 pickup of the run adds one.
        Input.setRecordShort(8, Input.getRecordShort(8) + stats[5]);
        Input.setRecordByte(5, stats[7]);
        Input.setRecordByte(1, stats[6]);
        // Moves the selection to the next slot, capped at 7, the last of the eight.
        Input.setRecordByte(0, slotId + 1 < 7 ? slotId + 1 : 7);
        Input.setRecordByte(7, collectFlags);
        Input.setRecordInt(41, permissionMask);
        for (int i = 0; i < 5; i++) {
            // Slot n owns record ints 5n to 5n + 4.
            Input.setRecordInt(0 + slotId * 5 + i, slotPickups[i]);
        }
        Input.saveRecords();
        // Drops any pending action-29 resume, so it cannot carry over into the next slot.
        savedAction29Timer = 0;
    }

    /**
     * Stages saved values for restoreLevelState instead of writing live state. The consumable
     * counts go into savedStats, and pickups, collectibles and permissions go into their save
     * copies. unlockMask is the only live field it changes.
     */
    private void loadProgress() {
        savedStats[7] = Input.getRecordByte(5);
        savedStats[6] = Input.getRecordByte(1);
        byte slot = Input.getRecordByte(0);
        // Pickup sets are loaded only for a slot already cleared. An uncleared slot starts empty,
        // so every enemy can drop its pickup again.
        if (GraphicsHelper.hasBits(Input.getRecordByte(2), 1 << slot)) {
            for (int i = 0; i < 5; i++) {
                slotPickups[i] = Input.getRecordInt(0 + slot * 5 + i);
            }
        } else {
            slotPickups = new int[5];
        }
        System.arraycopy(slotPickups, 0, saveSlotPickups, 0, slotPickups.length);
        saveCollectFlags = Input.getRecordByte(7);
        unlockMask |= Input.getRecordInt(40);
        savePermissionMask = Input.getRecordInt(41);
    }

    /**
     * With a menu up this only forwards. Otherwise it drops every reference into the current map
     * so enterLevel re-acquires them. The snapshot is taken here unless a path cleared
     * snapshotOnLeave, which skips exactly one snapshot and re-arms it.
     */
    public final void refreshText() {
        if (mMenu != null) {
            mMenu.refreshText();
            return;
        }
        if (snapshotOnLeave) {
            saveLevelState();
        } else {
            snapshotOnLeave = true;
        }
        // Every HUD and player reference points into the map being left, so all are cleared.
        // enterLevel rebuilds them from the new map.
        statusIcon = null;
        rightIndicator = null;
        leftIndicator = null;
        ammoIndicator = null;
        hudSprite = null;
        for (int index = portraits.length - 1; index >= 0; index--) {
            portraits[index] = null;
        }
        player = null;
        afterImageEnabled = false;
        // A fresh array also discards the trail copies of the old player.
        afterImages = new Sprite[4];
    }

    /**
     * Prepares a level the script has just switched to. It handles the one-shot level type in the
     * low byte of variable (0,1) and restores any snapshot. It then rebuilds the HUD sprites, the
     * hook and the player reference, and resumes action 29 if it was running.
     */
    private final void enterLevel() {
        int levelType = world.getVariable(0, 1) & 0xff;
        currentLevelId = (byte) world.getVariable(0, 0);
        // Clearing the low byte uses up the level type, so the same level is not treated as a new
        // run or menu again. Bits 8 to 15, holding the pickup index and the slot id, are kept.
        world.setVariable(0, 1, world.getVariable(0, 1) & 0xff00);
        // Type 1 starts a run: full ammo, no snapshots, and saved progress staged for the restore
        // below.
        if (levelType == 1) {
            ammo = 5;
            savedSnapshots = new long[0][];
            savedStats = new byte[stats.length];
            loadProgress();
            byte slot = Input.getRecordByte(0);
            // An uncleared slot gets -2 in level variable (2,0). Because saveLevelFlags is taken
            // afterwards, restoreLevelState writes the -2 straight back.
            if (!GraphicsHelper.hasBits(Input.getRecordByte(2), 1 << slot)) {
                world.setVariable(2, 0, -2);
            }
            parryChance = 50;
            // The loop stops at the first uncleared slot, so parryChance grows with unbroken
            // clears from slot 0. Example: slots 0 to 2 cleared end at i = 2, giving 50 + 100 / 6
            // = 66; all eight cleared give 50 + 350 / 6 = 108.
            for (int i = 0; i < 8 && GraphicsHelper.hasBits(Input.getRecordByte(2), 1 << i); i++) {
                parryChance = (byte) (50 + 50 * i / 6);
            }
            nextAlertLevel = 0;
            saveLevelFlags = (short) world.getVariable(2, 0);
        } else if (levelType == 2) {
            // Types 2, 3 and 4 select the results, slot map and shop modes for the next update.
            // The shop also loads progress so that bought finishers are known.
            nextMode = 5;
        } else if (levelType == 3) {
            nextMode = 6;
        } else if (levelType == 4) {
            nextMode = 7;
            loadProgress();
        }
        restoreLevelState();
        // The portraits are TileMap.s_spriteTemplates[33..37].
        System.arraycopy(TileMap.s_spriteTemplates, 33, portraits, 0, portraits.length);
        // Template 14 is the HUD bar. It is set to 0,0 before copying, so each copy starts at the
        // origin and can be painted relative to hudSprite. Only afterwards is the bar moved to the
        // bottom edge of the board.
        hudSprite = TileMap.s_spriteTemplates[14];
        if (hudSprite != null) {
            hudSprite.setPosition(0, 0);
            ammoIndicator = hudSprite.copy();
            statusIcon = hudSprite.copy();
            leftIndicator = hudSprite.copy();
            leftIndicator.setAnimation(3);
            rightIndicator = hudSprite.copy();
            // Ammo 5 shows frame 4.
            ammoIndicator.setAnimationFrame(1, ammo - 1);
            statusIcon.setAnimationFrame(2, 2);
            rightIndicator.setAnimation(4);
            hudSprite.setPosition(originX << 8, originY + boardHeight << 8);
        }
        // Template 22 is the hook. It is kept hidden in action 0 on layer 4, where updateHook
        // waits for a throw.
        if (TileMap.s_spriteTemplates[22] != null) {
            TileMap.s_spriteTemplates[22].visible = false;
            TileMap.s_spriteTemplates[22].action = 0;
            world.addSprite(4, TileMap.s_spriteTemplates[22]);
        }
        // Variable (0,5) locates the player: bits 8 to 11 pick the sprite layer and bits 0 to 3
        // the index. -1 means the level has no player. Action 0 then drops it onto the floor.
        if (world.getVariable(0, 5) != -1) {
            player = world.m_spriteLayers[world.getVariable(0, 5) >> 8 & 0xf][world.getVariable(0, 5) & 0xf];
            player.nextAction = 0;
        }
        panelHeight = 0;
        panelState = 0;
        // Action 29 is resumed by setting action directly rather than nextAction. Its entry code,
        // which takes one more unit from record byte 3, therefore does not run again.
        if (player != null && savedAction29Timer > 0) {
            player.nextAction = -1;
            player.action = 29;
            setFlags(player, 4160);
            player.setAnimation(33);
            player.timer = savedAction29Timer;
        }
        savedAction29Timer = 0;
    }

    /**
     * Advances one frame. Overlays come first and may end the frame. Then the trail, effect and
     * flash timers tick, the queued mode is applied with its setup, and the mode's own logic runs.
     * Outside mode 1 all sprites, the alert and the HUD update, and finally the panel, modeTimer
     * and camera.
     */
    public final void update() {
        if (state > 0) {
            GraphicsHelper.paused = false;
            switch (state) {
                case 1: {
                    int menuResult = -1;
                    // Key 131072 on row 1 of the menu's top level closes the menu directly,
                    // without passing the key to it.
                    if (Input.wasPressed(131072) && mMenu.row == 1 && mMenu.state == 0) {
                        state = 0;
                        mMenu = null;
                    } else {
                        menuResult = mMenu.handleInput();
                    }
                    // Menu results: 14 resumes play, 15 quits to screen 2, 16 and 17 restart the
                    // level (16 resets variable (0,7), 17 reloads script 1), and 18 opens the
                    // lives dialog.
                    if (menuResult == 14) {
                        state = 0;
                        mMenu = null;
                        return;
                    }
                    if (menuResult == 15) {
                        // Every exit to screen 2 clears the pending menu, invalidates the map
                        // cache and frees Input before calling switchScreen.
                        Input.setPendingMenu(-2);
                        world.invalidateCache();
                        Input.busy = false;
                        Input.switchScreen(2);
                        return;
                    }
                    // Restart paths: snapshotOnLeave = false skips the next snapshot, and
                    // currentLevelId = -1 forces enterLevel on the next mode-0 frame.
                    if (menuResult == 16) {
                        snapshotOnLeave = false;
                        Input.busy = false;
                        Input.setPendingMenu(-2);
                        Input.setTransition(0);
                        state = 0;
                        mMenu = null;
                        currentLevelId = -1;
                        world.setVariable(0, 7, 0);
                        nextMode = 0;
                        return;
                    }
                    if (menuResult == 17) {
                        snapshotOnLeave = false;
                        Input.busy = false;
                        Input.setPendingMenu(-2);
                        Input.setTransition(0);
                        state = 0;
                        mMenu = null;
                        currentLevelId = -1;
                        world.loadScript(1);
                        nextMode = 0;
                        return;
                    }
                    if (menuResult == 18) {
                        openLivesDialog();
                    }
                    return;
                }
                case 2:
                    // The continue prompt accepts keys only once the letterbox is fully open.
                    if (panelState == 1) {
                        if (Input.wasPressed(65536)) {
                            // Flips the sign of script variable (0,10). The continue is added to
                            // savedStats rather than stats because the skipped snapshot means the
                            // next restore copies savedStats over stats.
                            world.setVariable(0, 10, -world.getVariable(0, 10));
                            snapshotOnLeave = false;
                            savedStats[3]++;
                            state = 0;
                            continueTaken = true;
                            Input.busy = false;
                            nextMode = 0;
                            ammo = 5;
                            nextAlertLevel = 0;
                            break;
                        }
                        if (Input.wasPressed(131072)) {
                            Input.setPendingMenu(-2);
                            world.invalidateCache();
                            Input.busy = false;
                            Input.switchScreen(2);
                            return;
                        }
                    }
                    break;
                case 3:
                case 4:
                    // States 3 and 4 are the slot map and the shop. Their only overlay key is
                    // 131072, which leaves for screen 2, and simulation carries on below.
                    if (Input.wasPressed(131072)) {
                        Input.setPendingMenu(-2);
                        world.invalidateCache();
                        Input.busy = false;
                        Input.switchScreen(2);
                        return;
                    }
                    break;
                case 5: {
                    // Slot unlock dialog. Key 65536 sends the SMS. On success the slot is marked
                    // in record byte 4 and selected, the records are saved, variable (0,10)
                    // becomes slot + 2 and play resumes. Failure or key 131072 go back to the slot
                    // map overlay, state 3.
                    dialog.update();
                    if (Input.wasPressed(65536)) {
                        if (GraphicsHelper.sendSms(dialogCommands[1], dialogCommands[2]) == 1) {
                            Sprite cursor = world.m_spriteLayers[4][0];
                            Input.setRecordByte(4, Input.getRecordByte(4) | 1 << cursor.action);
                            Input.setRecordByte(0, cursor.action);
                            Input.saveRecords();
                            world.setVariable(0, 10, cursor.action + 2);
                            nextMode = 0;
                            state = 0;
                            GraphicsHelper.paused = false;
                        } else {
                            state = 3;
                        }
                    } else if (Input.wasPressed(131072)) {
                        state = 3;
                    }
                    // Leaving the dialog drops its text and images.
                    if (state != 5) {
                        dialogCommands = null;
                        dialog = null;
                        dialogIcons = null;
                    }
                    return;
                }
                case 6: {
                    // Lives dialog. Success adds 2 to record byte 3, the count that action 29
                    // spends. Failure or cancel set player.nextAction to -1, discarding the action
                    // 29 that charging queued while the count was empty.
                    dialog.update();
                    if (Input.wasPressed(65536)) {
                        if (GraphicsHelper.sendSms(dialogCommands[1], dialogCommands[2]) == 1) {
                            Input.setRecordByte(3, Input.getRecordByte(3) + 2);
                            Input.saveRecords();
                            state = 0;
                            GraphicsHelper.paused = false;
                        } else {
                            player.nextAction = -1;
                            GraphicsHelper.paused = false;
                            state = 0;
                        }
                    } else if (Input.wasPressed(131072)) {
                        player.nextAction = -1;
                        state = 0;
                    }
                    if (state != 6) {
                        dialogCommands = null;
                        dialog = null;
                        dialogIcons = null;
                    }
                    return;
                }
                default:
                    break;
            }
        } else {
            // While GraphicsHelper.paused is set nothing simulates; only key 131072 clears it.
            if (GraphicsHelper.paused) {
                if (Input.wasPressed(131072)) {
                    GraphicsHelper.paused = false;
                }
                return;
            }
            if (Input.wasPressed(131072)) {
                GraphicsHelper.paused = true;
                return;
            }
            // Key 65536 opens the pause menu only in play, finisher, script-text and aiming modes.
            if (Input.wasPressed(65536) && (mode == 0 || mode == 4 || mode == 2 || mode == 1)) {
                state = 1;
                mMenu = new MenuScreen(false);
                return;
            }
        }

        // removeTrail stays true unless an empty slot was just filled. A full trail then drops its
        // oldest copy and appends the newest; a trail that is off loses one copy per frame until
        // index 0 is null. Copies get type -1 so updateSprites skips them, and a priority one
        // below the player.
        boolean removeTrail = true;
        if (afterImageEnabled) {
            for (int i = 0; i < afterImages.length; i++) {
                if (afterImages[i] == null) {
                    afterImages[i] = player.copy();
                    afterImages[i].type = -1;
                    afterImages[i].priority = (byte) (player.priority - 1);
                    removeTrail = false;
                    break;
                }
            }
        }
        if (removeTrail && afterImages[0] != null) {
            for (int i = 0; i < afterImages.length - 1; i++) {
                afterImages[i] = afterImages[i + 1];
            }
            afterImages[afterImages.length - 1] = null;
            if (afterImageEnabled) {
                afterImages[afterImages.length - 1] = player.copy();
                afterImages[afterImages.length - 1].priority = (byte) (player.priority - 1);
                afterImages[afterImages.length - 1].type = -1;
            }
        }
        // Effect and flash timers tick before the mode logic. An effect set later in this frame
        // therefore keeps its full time for this frame's paint.
        updateEffect();
        if (flashTimer >= 0) {
            flashTimer++;
            if (flashTimer > 5) {
                flashTimer = -1;
            }
        }

        // Mode setup runs once, on the first frame of the new mode.
        if (nextMode != -1) {
            mode = nextMode;
            nextMode = -1;
            modeTimer = 0;
            switch (mode) {
                case 0:
                    menu = null;
                    break;
                case 1:
                    // Finisher setup. The player is placed at the target's x, with the bottom of
                    // its box 0 level with the target's, and plays the finisher animation under
                    // action -1. The target keeps only flag 512 and gains 256, so it counts as
                    // dead while the timeline plays.
                    afterImageEnabled = false;
                    player.priority = 4;
                    player.vx = 0;
                    player.vy = 0;
                    player.setPosition(target.fixedX, target.y + target.boxes.height(0) + target.boxes.y(0)
                            - player.boxes.height(0) - player.boxes.y(0) << 8);
                    player.setAnimation(finisherCode);
                    player.action = -1;
                    target.vx = 0;
                    target.vy = 0;
                    clearFlags(target, -513);
                    addFlags(target, 256);
                    break;
                case 2:
                    // Variable (0,13) selects the speaker portrait.
                    currentPortrait = (byte) world.getVariable(0, 13);
                    // A portrait index past the last is shown on the last portrait, using its frame
                    // for the overflow.
                    if (currentPortrait >= portraits.length) {
                        portraits[portraits.length - 1].setAnimationFrame(0, currentPortrait - portraits.length + 1);
                        currentPortrait = (byte) (portraits.length - 1);
                    }
                    menu = new TextBox(1, 156, GraphicsHelper.fontHeight, -1, 0, 0, 2);
                    menu.keys[3] = 262176;
                    menu.setText(world.getString(0, 1));
                    break;
                case 3:
                    menu = new TextBox(2, 156, boardHeight - 10, -1, 0, 0, 0);
                    menu.setText(world.getString(0, 2));
                    break;
                case 4: {
                    // Template 31 is the aiming cursor. It starts one view width ahead of the
                    // player, at the top of the player's box 0, and is clamped to the map's
                    // horizontal extent.
                    Sprite cursor = TileMap.s_spriteTemplates[31];
                    cursor.setPosition(player.x + facing(world.m_layers[0].width) << 8, player.y + player.boxes.y(0) << 8);
                    if (cursor.x < 0) {
                        cursor.setPosition(0, cursor.fixedY);
                    } else if (cursor.x > world.m_pixelWidth) {
                        cursor.setPosition(world.m_pixelWidth << 8, cursor.fixedY);
                    }
                    world.addSprite(4, TileMap.s_spriteTemplates[31]);
                    break;
                }
                case 5: {
                    // Results tally, drawn straight into layer 0's graphics so the numbers become
                    // part of the map image. score = sum of stats[8 + i] * itemCosts[i][2] +
                    // stats[1] - 10 * stats[2] - stats[4] - 40 * stats[3]. Example: three row-0
                    // finishers (weight 4), two ordinary kills, one alert, two shots and no
                    // continue give 12 + 2 - 10 - 2 = 2.
                    score = 0;
                    Graphics layerGraphics = world.m_layers[0].graphics;
                    GraphicsHelper.drawBitmapTextAlignedAlt(layerGraphics, TileMap.s_spriteTemplates[38].frames, '-', 0,
                            String.valueOf(stats[0]), 144, 93, 16, 0, 3);
                    int itemBonus = 0;
                    for (int index = 0; index < itemCosts.length; index++) {
                        itemBonus += stats[8 + index] * itemCosts[index][2];
                    }
                    score += itemBonus;
                    GraphicsHelper.drawBitmapTextAlignedAlt(layerGraphics, TileMap.s_spriteTemplates[38].frames, '-', 0,
                            String.valueOf(itemBonus), 144, 137, 16, 0, 3);
                    GraphicsHelper.drawBitmapTextAlignedAlt(layerGraphics, TileMap.s_spriteTemplates[38].frames, '-', 0,
                            String.valueOf(stats[1]), 128, 93, 16, 0, 3);
                    int slayBonus = stats[1] * 1;
                    score += slayBonus;
                    GraphicsHelper.drawBitmapTextAlignedAlt(layerGraphics, TileMap.s_spriteTemplates[38].frames, '-', 0,
                            String.valueOf(slayBonus), 128, 137, 16, 0, 3);
                    GraphicsHelper.drawBitmapTextAlignedAlt(layerGraphics, TileMap.s_spriteTemplates[38].frames, '-', 0,
                            String.valueOf(stats[2]), 112, 93, 16, 0, 3);
                    int alertPenalty = stats[2] * -10;
                    score += alertPenalty;
                    GraphicsHelper.drawBitmapTextAlignedAlt(layerGraphics, TileMap.s_spriteTemplates[38].frames, '-', 0,
                            String.valueOf(alertPenalty), 112, 137, 16, 0, 3);
                    GraphicsHelper.drawBitmapTextAlignedAlt(layerGraphics, TileMap.s_spriteTemplates[38].frames, '-', 0,
                            String.valueOf(stats[4]), 96, 93, 16, 0, 3);
                    int shotPenalty = stats[4] * -1;
                    score += shotPenalty;
                    GraphicsHelper.drawBitmapTextAlignedAlt(layerGraphics, TileMap.s_spriteTemplates[38].frames, '-', 0,
                            String.valueOf(shotPenalty), 96, 137, 16, 0, 3);
                    GraphicsHelper.drawBitmapTextAlignedAlt(layerGraphics, TileMap.s_spriteTemplates[38].frames, '-', 0,
                            String.valueOf(stats[3]), 80, 93, 16, 0, 3);
                    int continuePenalty = stats[3] * -40;
                    score += continuePenalty;
                    GraphicsHelper.drawBitmapTextAlignedAlt(layerGraphics, TileMap.s_spriteTemplates[38].frames, '-', 0,
                            String.valueOf(continuePenalty), 80, 137, 16, 0, 3);
                    GraphicsHelper.drawBitmapTextAlignedAlt(layerGraphics, TileMap.s_spriteTemplates[38].frames, '-', 0,
                            String.valueOf(score), 48, 137, 16, 0, 3);
                    GraphicsHelper.drawBitmapTextAlignedAlt(layerGraphics, TileMap.s_spriteTemplates[38].frames, '-', 0,
                            String.valueOf(stats[5]), 32, 137, 16, 0, 3);
                    // Rated against the slot in record byte 0. That byte still names the slot
                    // being played, because saveProgress, which advances it, runs only when this
                    // screen is confirmed.
                    rating = (byte) rateScore(Input.getRecordByte(0), score);
                    GraphicsHelper.drawBitmapTextAlignedAlt(layerGraphics, TileMap.s_spriteTemplates[38].frames, '#', 0,
                            String.valueOf(rating), 8, 132, 0, 0, 3);
                    break;
                }
                case 6: {
                    // State 3 lets key 131072 leave for screen 2 while the map is shown.
                    state = 3;
                    int[][] cityLoc = { { 17664, 37120 }, { 22784, 32000 }, { 34560, 26880 }, { 26624, 27648 },
                            { 21504, 26112 }, { 22784, 22528 }, { 28416, 23040 }, { 26368, 18688 } };
                    int slotNo = 0;
                    byte clearedSlots = Input.getRecordByte(2);
                    // Spawns a marker for slot 0, then one for each following slot while the
                    // previous slot is cleared. The post-increment tests a slot's bit before
                    // moving on, and slotNo < 7 caps the list at eight. Example: slots 0 and 1
                    // cleared give markers 0, 1 and 2.
                    do {
                        spawnPickup(0, 0, cityLoc[slotNo][0], cityLoc[slotNo][1]);
                    } while (slotNo < 7 && GraphicsHelper.hasBits(clearedSlots, 1 << slotNo++));
                    // The cursor sprite (layer 4, index 0) uses action as the selected slot and
                    // starts on the last slot chosen.
                    byte lastSlot = Input.getRecordByte(0);
                    world.m_spriteLayers[4][0].action = lastSlot;
                    world.m_spriteLayers[4][0].setPosition(world.m_spriteLayers[5][lastSlot].fixedX,
                            world.m_spriteLayers[5][lastSlot].fixedY);
                    break;
                }
                case 7:
                    // Shop. State 4 allows leaving with key 131072, and the cursor's action is the
                    // highlighted itemCosts row.
                    state = 4;
                    world.m_spriteLayers[4][0].action = 0;
                    menu = new TextBox(0, 172, 28, -1, 0, 0, 0);
                    menu.setText(world.getString(2, 0));
                    menu.keys[2] = 0;
                    menu.keys[3] = 0;
                    break;
                default:
                    break;
            }
        }
        switch (mode) {
            case 0: {
                target = null;
                world.runScript();
                // A level id change made by the script is picked up in the same frame.
                if (world.getVariable(0, 0) != currentLevelId) {
                    enterLevel();
                }
                int pendingMenu;
                // Values -2 to 6 in variable (0,4) request a menu. The request is forwarded once
                // and replaced by -3, which lies outside that range. After a continue it also
                // forces enterLevel on the next frame.
                if ((pendingMenu = world.getVariable(0, 4)) >= -2 && pendingMenu < 7) {
                    Input.setPendingMenu(pendingMenu);
                    Input.setTransition(0);
                    world.setVariable(0, 4, -3);
                    if (continueTaken) {
                        currentLevelId = -1;
                        continueTaken = false;
                    }
                }
                // Variable (0,2) set to 1 shows a message (mode 3). Set to 2, it settles the
                // player and opens script text with the letterbox.
                switch (world.getVariable(0, 2)) {
                    case 1:
                        nextMode = 3;
                        return;
                    case 2:
                        // A single moveSprite call with vy 53248 and true brings the player down
                        // before the text starts.
                        player.vy = 53248;
                        world.moveSprite(player, -1, true);
                        nextMode = 2;
                        nextPanelState = 3;
                        return;
                    default:
                        // Finisher start: not during a full alert, and only when findFinisher
                        // returns a code and sets target.
                        if (player != null && alertLevel != 2 && Input.wasPressed(262176) && (finisherCode = findFinisher()) != -1) {
                            nextMode = 1;
                            nextPanelState = 3;
                            // A player at y 80 or above switches the letterbox to side bars.
                            if (player.y <= 80) {
                                panelSide = 1;
                            }
                            // Flag 512 marks the target as a finisher kill, so its death later
                            // counts in stats[0] and in the matching row counter.
                            addFlags(target, 512);
                            return;
                        }
                        break;
                }
                break;
            }
            case 1:
                // updateSprites does not run in mode 1, so the effect sprites on layer 7 are
                // animated here and removed when their animation ends.
                for (int index = world.m_spriteLayers[7].length - 1; index >= 0; index--) {
                    updateEffectSprite(world.m_spriteLayers[7][index]);
                }
                // player.delay is how the finisher pauses: animate is called only once delay has
                // counted down, and updateFinisher sets delay to hold a pose. When animate reports
                // the end, play resumes, the bars close and the target enters its death action 5.
                if (--player.delay <= 0 && modeTimer > 0 && player.animate()) {
                    player.nextAction = 27;
                    nextMode = 0;
                    nextPanelState = 2;
                    target.nextAction = 5;
                }
                updateFinisher();
                updateHook(TileMap.s_spriteTemplates[22]);
                break;
            case 2:
                // Script text. Once the bars are open and the TextBox reports it is done, the
                // script runs again. A positive (0,2) shows the next text, 0 closes the bars, and
                // a negative value returns to play without closing them.
                if (panelState == 1 && menu.update()) {
                    world.runScript();
                    if (world.getVariable(0, 2) > 0) {
                        nextMode = 2;
                    } else {
                        nextMode = 0;
                        if (world.getVariable(0, 2) == 0) {
                            nextPanelState = 2;
                        }
                    }
                }
                // All keys are consumed so that the sprites never react to paging through the
                // text.
                Input.clearKeys();
                break;
            case 3:
                if (!menu.update() && !Input.wasPressed(1)) {
                    break;
                }
                // 36864 is 9 in bits 12 to 15 of variable (0,1), the slot-id field. For that value
                // the message leads to screen 2 instead of back to play.
                if ((world.getVariable(0, 1) & 0xf000) == 36864) {
                    Input.setPendingMenu(-2);
                    world.invalidateCache();
                    Input.busy = false;
                    Input.switchScreen(2);
                    break;
                }
                nextMode = 0;
                break;
            case 4:
                // Aiming ends once updateCursor sets target. A body shot (finisherCode -1)
                // staggers the target with action 7 and returns to play 8 frames later. Code 127
                // freezes the target, shows effect 7, kills it as a finisher at frame 8 and
                // returns at frame 16.
                if (target != null) {
                    target.vx = 0;
                    if (finisherCode == -1) {
                        if (modeTimer == 0) {
                            target.nextAction = 7;
                            break;
                        }
                        if (modeTimer >= 8) {
                            nextMode = 0;
                            // A player in animation 4 or 5 resumes action 4; any other animation
                            // resumes action 1.
                            if (player.animId != 4 && player.animId != 5) {
                                player.nextAction = 1;
                                break;
                            }
                            player.nextAction = 4;
                        }
                        break;
                    }
                    if (modeTimer <= 8) {
                        target.action = -1;
                    }
                    if (modeTimer == 0) {
                        nextPanelState = 3;
                        spawnSpriteAt(7, target.fixedX, target.y - 15 << 8, target.orientation);
                        Sound.play(0);
                        break;
                    }
                    if (modeTimer == 8) {
                        addFlags(target, 512);
                        target.nextAction = 5;
                        break;
                    }
                    if (modeTimer >= 16) {
                        nextPanelState = 2;
                        nextMode = 0;
                        if (player.animId != 4 && player.animId != 5) {
                            player.nextAction = 1;
                            break;
                        }
                        player.nextAction = 4;
                    }
                }
                break;
            case 5:
                if (Input.wasPressed(262176)) {
                    // Confirming the results commits the slot and returns to mode 0, where the
                    // script continues.
                    saveProgress();
                    nextMode = 0;
                    Input.busy = false;
                }
                break;
            case 6: {
                Sprite cursor = world.m_spriteLayers[4][0];
                cursor.animate();
                // A slot shows its stored best score and grade only if it is cleared.
                if (GraphicsHelper.hasBits(Input.getRecordByte(2), 1 << cursor.action)) {
                    score = Input.getRecordShort(0 + cursor.action);
                    rating = (byte) rateScore(cursor.action, score);
                } else {
                    rating = -1;
                }
                // 49232 is 16400 | 32832, so this catches either direction. Left steps back and
                // right steps forward through the layer-5 markers, wrapping at both ends.
                if (Input.wasPressed(49232)) {
                    if (Input.wasPressed(16400)) {
                        cursor.action--;
                        if (cursor.action < 0) {
                            cursor.action = (byte) (world.m_spriteLayers[5].length - 1);
                        }
                        cursor.setPosition(world.m_spriteLayers[5][cursor.action].fixedX,
                                world.m_spriteLayers[5][cursor.action].fixedY);
                    } else if (Input.wasPressed(32832)) {
                        cursor.action++;
                        if (cursor.action >= world.m_spriteLayers[5].length) {
                            cursor.action = 0;
                        }
                        cursor.setPosition(world.m_spriteLayers[5][cursor.action].fixedX,
                                world.m_spriteLayers[5][cursor.action].fixedY);
                    }
                    cursor.setAnimationFrame(0, 0);
                    break;
                }
                // Key 65536 sets script variable (0,11) and leaves the map.
                if (Input.wasPressed(65536)) {
                    world.setVariable(0, 11, 1);
                    Input.busy = false;
                    nextMode = 0;
                    break;
                }
                if (Input.wasPressed(262176)) {
                    if (!GraphicsHelper.hasBits(Input.getRecordByte(4), 1 << cursor.action)) {
                        state = 5;
                        GraphicsHelper.restoreResources("/_img.pak");
                        String[] messages = GraphicsHelper.splitBytes(GraphicsHelper.getFrame(4), '\n');
                        dialogCommands = new String[3];
                        dialogCommands[0] = messages[0];
                        dialogCommands[0] += '\n' + (GraphicsHelper.hasBits(36, 4) ? messages[1] : messages[2]);
                        dialogCommands[1] = messages[3];
                        dialogCommands[2] = messages[4];
                        dialogIcons = new Image[] { GraphicsHelper.getFrameImage(0), GraphicsHelper.getFrameImage(1) };
                        GraphicsHelper.releaseFrames();
                        dialog = new TextBox(0, 176, boardHeight - (dialogIcons[1].getHeight() << 1), -16777216, 0, 0, 3);
                        dialog.setText(dialogCommands[0]);
                        return;
                    }
                    // An unlocked slot is stored as the choice, and variable (0,10) becomes slot +
                    // 2.
                    Input.setRecordByte(0, cursor.action);
                    Input.saveRecords();
                    world.setVariable(0, 10, cursor.action + 2);
                    nextMode = 0;
                    state = 0;
                    Input.busy = false;
                }
                break;
            }
            case 7: {
                Sprite cursor = world.m_spriteLayers[4][0];
                cursor.animate();
                // Left increments here because items are laid out right to left, at x = 168 - 16 *
                // row.
                if (Input.wasPressed(49232)) {
                    if (Input.wasPressed(16400)) {
                        cursor.action++;
                        if (cursor.action >= 9) {
                            cursor.action = 0;
                        }
                    } else if (Input.wasPressed(32832)) {
                        cursor.action--;
                        if (cursor.action < 0) {
                            cursor.action = 8;
                        }
                    }
                    cursor.setAnimationFrame(0, 0);
                    menu.setText(world.getString(2, cursor.action));
                } else if (Input.wasPressed(262176)) {
                    // A purchase needs the item not yet owned and a price no higher than the money
                    // in record short 8. It deducts the price, sets the unlock bit and saves the
                    // mask as record int 40. Example: 50 money buys row 3 (price 20) and leaves
                    // 30.
                    short money = Input.getRecordShort(8);
                    if (!GraphicsHelper.hasBits(unlockMask, 1 << itemCosts[cursor.action][0])
                            && itemCosts[cursor.action][1] <= money) {
                        Input.setRecordShort(8, money - itemCosts[cursor.action][1]);
                        unlockMask |= 1 << itemCosts[cursor.action][0];
                        Input.setRecordInt(40, unlockMask);
                        Input.saveRecords();
                    }
                } else if (Input.wasPressed(65536)) {
                    nextMode = 0;
                    Input.busy = false;
                }
                cursor.setPosition(168 - cursor.action * 16 << 8, 16384);
                menu.update();
                break;
            }
            default:
                break;
        }
        // Sprites, alert and HUD stay frozen during a finisher; only updateFinisher moves
        // anything.
        if (mode != 1) {
            updateSprites();
            updateAlert();
            updateHud();
        }
        // The panel and modeTimer advance in every mode, including the finisher.
        updatePanel();
        modeTimer++;
        // Camera: the finisher centres 50 px above the player, action 8 16 px above, and action 28
        // halfway between the player and the first layer-3 sprite. Aiming centres on the cursor.
        // Otherwise the camera looks 50 px ahead of the player's facing and 16 px above.
        if (player != null && world.m_layers.length > 0) {
            if (mode == 1) {
                world.m_layers[0].centerOn(player.x, player.y - 50);
                return;
            }
            if (player.action == 8) {
                world.m_layers[0].centerOn(player.x, player.y - 16);
                return;
            }
            // Free look scrolls the view itself.
            if (player.action == 19) {
                return;
            }
            if (player.action == 28) {
                world.m_layers[0].centerOn(world.m_spriteLayers[3].length > 0 ? player.x + world.m_spriteLayers[3][0].x >> 1
                        : player.x, player.y - 16);
                return;
            }
            if (mode == 4) {
                world.m_layers[0].centerOn(MathUtil.toInt(TileMap.s_spriteTemplates[31].fixedX),
                        MathUtil.toInt(TileMap.s_spriteTemplates[31].fixedY));
                return;
            }
            world.m_layers[0].centerOn(player.x + (player.direction > 0 ? 50 : -50), player.y - 16);
        }
    }

    /**
     * Draws the mode's view, then the hook rope, letterbox bars, script panel, HUD, results
     * banner, pause frame and overlays. Later items are drawn on top of earlier ones.
     */
    public final void paint(Graphics g) {
        Input.clearScreen(g, -16777216);
        // Layer 6 is rebuilt on every paint from the trail: the oldest copy, plus the third when
        // it exists, so at most two copies are drawn.
        if (afterImages[2] != null && afterImages[0] != null) {
            world.m_spriteLayers[6] = new Sprite[] { afterImages[0], afterImages[2] };
        } else if (afterImages[0] != null) {
            world.m_spriteLayers[6] = new Sprite[] { afterImages[0] };
        } else {
            world.m_spriteLayers[6] = new Sprite[0];
        }
        switch (mode) {
            case 1: {
                Graphics screenGraphics = g;
                // Zoomed finishers draw into scrBuffer, which is scaled onto the real graphics
                // afterwards.
                if (cameraScale > 256) {
                    g = scrGraphic;
                }
                MapLayer layer = world.m_layers[0];
                // With an effect active, only the target and layers 2 and 7 are drawn. The fill is
                // white for type 2, for type 3 while effectTime is 2, and for type 4 on even
                // effectTime; otherwise it is black. Tiles are off during this paint. setEffect(3,
                // 2) runs after updateEffect, so type 3 gives one white frame followed by two
                // black ones.
                if (effectType == 0) {
                    world.paint(g);
                } else {
                    Sprite[][] tmpSprites = world.m_spriteLayers;
                    world.m_spriteLayers = new Sprite[8][0];
                    world.m_spriteLayers[1] = new Sprite[] { target };
                    world.m_spriteLayers[2] = new Sprite[tmpSprites[2].length];
                    world.m_spriteLayers[7] = new Sprite[tmpSprites[7].length];
                    System.arraycopy(tmpSprites[2], 0, world.m_spriteLayers[2], 0, tmpSprites[2].length);
                    System.arraycopy(tmpSprites[7], 0, world.m_spriteLayers[7], 0, tmpSprites[7].length);
                    GraphicsHelper.fillRectColor(g, layer.screenX, layer.screenY, layer.width, layer.height,
                            effectType != 2 && (effectType != 3 || effectTime != 2)
                                    && (effectType != 4 || effectTime % 2 != 0) ? -16777216 : -1);
                    world.m_layers[0].drawTiles = false;
                    world.paint(g);
                    world.m_layers[0].drawTiles = true;
                    // The real sprite layers are put back once this paint is done.
                    world.m_spriteLayers = tmpSprites;
                }
                // Zoom: the union of the player and target boxes is converted to screen space,
                // kept inside the viewport, and drawn scaled so that the player's screen point
                // lands at the viewport centre. Example at cameraScale 768: a player 10 px right
                // of the box edge gives offX = width / 2 - 30.
                if (cameraScale > 256) {
                    g = screenGraphics;
                    int[] oBox = player.getBounds();
                    int[] sBox = target.getBounds();
                    int ulx = Math.min(player.x + oBox[0], target.x + sBox[0]);
                    int uly = Math.min(player.y + oBox[1], target.y + sBox[1]);
                    int w = Math.max(player.x + oBox[0] + oBox[2], target.x + sBox[0] + sBox[2]) - ulx;
                    int h = Math.max(player.y + oBox[1] + oBox[3], target.y + sBox[1] + sBox[3]) - uly;
                    ulx += layer.screenX - layer.viewX + layer.offsetX;
                    uly += layer.screenY - layer.viewY + layer.offsetY;
                    if (ulx < layer.screenX) {
                        ulx = layer.screenX;
                    } else if (ulx + w > layer.screenX + layer.width) {
                        ulx = layer.screenX + layer.width - w;
                    }
                    if (uly < layer.screenY) {
                        uly = layer.screenY;
                    } else if (uly + h > layer.screenY + layer.height) {
                        uly = layer.screenY + layer.height - h;
                    }
                    int offX = (layer.width >> 1) - ((world.screenX(player, 0) - ulx) * cameraScale >> 8);
                    int offY = (layer.height >> 1) - ((world.screenY(player, 0) - uly) * cameraScale >> 8);
                    GraphicsHelper.drawImageScaled(g, scrBuffer, ulx, uly, w, h, layer.screenX + offX,
                            layer.screenY + offY, cameraScale);
                }
                break;
            }
            case 3:
                menu.paint(g, originX + 10, originY + 5);
                break;
            case 6:
                world.paint(g);
                if (rating >= 0) {
                    GraphicsHelper.drawBitmapTextAlignedAlt(g, TileMap.s_spriteTemplates[38].frames, '-', 0, String.valueOf(score),
                            originX, originY + 110, 16, 0, 3);
                    GraphicsHelper.drawBitmapTextAlignedAlt(g, TileMap.s_spriteTemplates[38].frames, '#', 0,
                            String.valueOf(rating), originX + 8, originY + 147, 0, 0, 3);
                }
                break;
            case 7:
                world.paint(g);
                for (int index = 0; index < 9; index++) {
                    if (!GraphicsHelper.hasBits(unlockMask, 1 << itemCosts[index][0])) {
                        GraphicsHelper.drawBitmapTextAlignedAlt(g, TileMap.s_spriteTemplates[38].frames, '-', 0,
                                String.valueOf(itemCosts[index][1]), originX + 160 - index * 16, originY + 137, 16, 0, 3);
                    }
                }
                GraphicsHelper.drawBitmapTextAlignedAlt(g, TileMap.s_spriteTemplates[38].frames, '-', 0,
                        String.valueOf(Input.getRecordShort(8)), originX, originY + 137, 16, 0, 3);
                menu.paint(g, originX + 2, originY + (32 - menu.height >> 1));
                break;
            default:
                // During the first four frames of action 29 a black fill replaces the background,
                // and a white disc of diameter timer * 176 grows around the player: 176 at timer 1
                // and 704 at timer 4.
                if (state != 6 && player != null && player.action == 29 && player.timer <= 4) {
                    GraphicsHelper.fillRectColor(g, world.m_layers[0].screenX, world.m_layers[0].screenY,
                            world.m_layers[0].width, world.m_layers[0].height, -16777216);
                }
                world.paint(g);
                if (state != 6) {
                    if (player != null && player.action == 29 && player.timer <= 4) {
                        g.setColor(-1);
                        int fullR = player.timer * 176;
                        g.fillArc(world.screenX(player, 0) - (fullR >> 1),
                                world.screenY(player, 0) - 16 - (fullR >> 1), fullR, fullR, 0, 360);
                    }
                    // Particles and the core circle share the player's screen point, raised 16 px.
                    if (chargeTimer > 10) {
                        g.setColor(-1);
                        for (int i = 0; i < particleX.length; i++) {
                            g.fillArc((particleX[i] >> 8) - (particleSize[i] >> 1), (particleY[i] >> 8) - (particleSize[i] >> 1) - 16,
                                    particleSize[i], particleSize[i], 0, 360);
                        }
                        if (chargeTimer > 12) {
                            // Odd diameters only; alternating +2 pulses. Example: chargeTimer 20 →
                            // 11, 21 → 9.
                            int radius = chargeTimer - 10 - 2 + (chargeTimer % 2 == 0 ? 2 : 0) | 1;
                            g.fillArc(world.screenX(player, 0) - (radius >> 1),
                                    world.screenY(player, 0) - 16 - (radius >> 1), radius, radius, 0, 360);
                        }
                    }
                }
                break;
        }
        // While the hook is visible, the rope runs from 2 px above the top of the player's box 0,
        // the same point updateHook uses, to the hook.
        if (TileMap.s_spriteTemplates != null && TileMap.s_spriteTemplates[22] != null && TileMap.s_spriteTemplates[22].visible) {
            g.setColor(-7510272);
            g.drawLine(world.screenX(player, 0), world.screenY(player, 0) + player.boxes.y(0) - 2,
                    world.screenX(TileMap.s_spriteTemplates[22], 0), world.screenY(TileMap.s_spriteTemplates[22], 0));
        }
        // Bars of panelHeight pixels on opposite edges of the 176-pixel board.
        if (panelSide == 0) {
            GraphicsHelper.fillRectColor(g, originX, originY, 176, panelHeight, -16777216);
            GraphicsHelper.fillRectColor(g, originX, originY + boardHeight - panelHeight, 176, panelHeight, -16777216);
        } else {
            GraphicsHelper.fillRectColor(g, originX, originY, panelHeight, boardHeight, -16777216);
            GraphicsHelper.fillRectColor(g, originX + 176 - panelHeight, originY, panelHeight, boardHeight, -16777216);
        }
        // Script panel: frame template 41, the text, and the portrait, drawn on the left for index
        // 0 and on the right otherwise.
        if (mode == 2 && panelState == 1) {
            TileMap.s_spriteTemplates[41].paint(g, originX + 88, originY + boardHeight);
            menu.paint(g, originX + 10, originY + boardHeight - (33 + menu.height >> 1));
            if (currentPortrait >= 0) {
                portraits[currentPortrait].paint(g, currentPortrait == 0 ? originX : originX + 176, originY + boardHeight - 33);
            }
        }
        if (hudSprite != null) {
            hudSprite.paint(g, 0, 0);
            // The ammo indicator is drawn only while ammo is positive, so it disappears at -1.
            if (ammo > 0) {
                ammoIndicator.paint(g, hudSprite.x, hudSprite.y);
            }
            statusIcon.paint(g, hudSprite.x + 100, hudSprite.y);
            // Counts are printed only above 1; statusIcon shows which of them are nonzero.
            if (stats[7] > 1) {
                GraphicsHelper.drawBitmapTextAligned(g, TileMap.s_spriteTemplates[39].frames, '0', 1, String.valueOf(stats[7]),
                        hudSprite.x + 112, hudSprite.y - 17, 12, 12, 40);
            }
            if (stats[6] > 1) {
                GraphicsHelper.drawBitmapTextAligned(g, TileMap.s_spriteTemplates[39].frames, '0', 1, String.valueOf(stats[6]),
                        hudSprite.x + 112 + 28, hudSprite.y - 17, 12, 12, 40);
            }
            leftIndicator.paint(g, hudSprite.x, hudSprite.y);
            rightIndicator.paint(g, hudSprite.x + 163, hudSprite.y);
            // The flash border grows by one pixel on each side per frame around the counter chosen
            // by flashOffset.
            if (flashTimer >= 0) {
                GraphicsHelper.drawRectBorder(g, hudSprite.x + 112 + flashOffset * 14 - flashTimer,
                        hudSprite.y - 17 - flashTimer, 12 + (flashTimer << 1), 12 + (flashTimer << 1), 1, -256);
            }
            if (state != 6) {
                // The action-29 meter drains over 450 frames: width * (455 - timer) / 450 is full
                // at timer 5 and is 1/450 of the width at 454, the frame where the action begins
                // to end.
                if (player.action == 29) {
                    if (player.timer <= 4) {
                        GraphicsHelper.drawImageRotated(g, hudIcons[0], hudSprite.x + 30, hudSprite.y - 20, 0);
                    } else {
                        GraphicsHelper.drawImageClipped(g, hudIcons[0], 0, 0,
                                hudIcons[0].getWidth() * (455 - player.timer) / 450, hudIcons[0].getHeight(),
                                hudSprite.x + 30, hudSprite.y - 20);
                    }
                }
                // The charge meter fills from chargeTimer 10 (empty) to 40 (full), the moment
                // action 29 is queued.
                if (chargeTimer > 10) {
                    GraphicsHelper.drawImageClipped(g, hudIcons[0], 0, 0, hudIcons[0].getWidth() * (chargeTimer - 10) / 30,
                            hudIcons[0].getHeight(), hudSprite.x + 30, hudSprite.y - 20);
                }
                GraphicsHelper.drawImageRotated(g, hudIcons[1], hudSprite.x + 156, hudSprite.y - 28, 0);
                // Record byte 3 holds the count that action 29 spends and the lives dialog
                // refills.
                GraphicsHelper.drawBitmapTextAligned(g, TileMap.s_spriteTemplates[39].frames, '0', 1,
                        String.valueOf(Input.getRecordByte(3)), hudSprite.x + 174, hudSprite.y - 3, 0, 0, 40);
            }
        }
        if (mode == 5) {
            TileMap.s_spriteTemplates[42].frames.drawFrame(g, 0, originX, originY + boardHeight - 32, 176, 32, 0, 3);
        }
        // While paused only the pause frame is added, and overlays are skipped.
        if (GraphicsHelper.paused) {
            TileMap.s_spriteTemplates[42].frames.drawFrame(g, 3, originX + 1, originY, 174, boardHeight - 1, 0, 40);
            return;
        }
        if (state > 0) {
            // The SMS dialogs cover the board with a flat fill, centre the text, and tile image 0
            // along the top and bottom edges.
            if (state == 5 || state == 6) {
                GraphicsHelper.fillRectColor(g, originX, originY, 176, boardHeight, -2567231);
                dialog.paint(g, originX, originY + (boardHeight - dialog.height >> 1));
                GraphicsHelper.drawImageTiled(g, dialogIcons[0], originX, originY, 176, dialogIcons[0].getHeight(), 0);
                GraphicsHelper.drawImageTiled(g, dialogIcons[0], originX,
                        originY + boardHeight - dialogIcons[0].getHeight(), 176, dialogIcons[0].getHeight(), 0);
                GraphicsHelper.drawImageAligned(g, dialogIcons[1], originX, originY, 0, 0, 0, 20);
                GraphicsHelper.drawImageAligned(g, dialogIcons[1], originX, originY, 176, 0, 2, 24);
                TileMap.s_spriteTemplates[42].frames.drawFrame(g, 7, originX + 1, originY, 174, boardHeight - 1, 0, 36);
                TileMap.s_spriteTemplates[42].frames.drawFrame(g, 5, originX + 1, originY, 174, boardHeight - 1, 0, 40);
            }
            switch (state) {
                case 1:
                    mMenu.paintItems(g);
                    return;
                case 2:
                    if (panelState == 1) {
                        TileMap.s_spriteTemplates[42].frames.drawFrame(g, 7, originX + 1, originY, 174, boardHeight - 1, 0, 36);
                        TileMap.s_spriteTemplates[42].frames.drawFrame(g, 5, originX + 1, originY, 174, boardHeight - 1, 0, 40);
                    }
                    break;
                case 3:
                    TileMap.s_spriteTemplates[42].frames.drawFrame(g, 4, originX + 1, originY, 174, boardHeight - 1, 0, 36);
                    TileMap.s_spriteTemplates[42].frames.drawFrame(g, 5, originX + 1, originY, 174, boardHeight - 1, 0, 40);
                    TileMap.s_spriteTemplates[42].frames.drawFrame(g, 1, originX, originY + boardHeight - 32, 176, 32, 0, 3);
                    return;
                case 4:
                    TileMap.s_spriteTemplates[42].frames.drawFrame(g, 6, originX + 1, originY, 174, boardHeight - 1, 0, 36);
                    TileMap.s_spriteTemplates[42].frames.drawFrame(g, 5, originX + 1, originY, 174, boardHeight - 1, 0, 40);
                    TileMap.s_spriteTemplates[42].frames.drawFrame(g, 2, originX, originY + boardHeight - 32, 176, 32, 0, 3);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Runs the player for one frame in three stages. First comes the entry code of a queued action
     * (flags, animation, speed), then the per-frame logic of the current action, then checks that
     * apply in every action according to the player's flag bits, followed by gravity, movement,
     * clamping and landing.
     */
    private final void updatePlayer() {
        // Actions change only here, from nextAction, so requests made anywhere during the frame
        // never interrupt the current action's code. timer restarts at 0.
        if (player.nextAction != -1) {
            player.action = player.nextAction;
            player.nextAction = -1;
            player.timer = 0;
            switch (player.action) {
                case 0:
                    player.vx = 0;
                    // A single moveSprite call with vy 25600 (100 px) and true brings the player
                    // down to the floor, and action 27 takes over.
                    player.vy = 25600;
                    world.moveSprite(player, -1, true);
                    player.nextAction = 27;
                    break;
                case 1:
                    player.byteVars[0] &= ~1;
                    player.vx = 0;
                    player.setAnimation(0);
                    // These flag values pass through permissionMask. 347351 includes 4 and 128,
                    // yet the hook and the dash stay off until keys add those bits to the mask.
                    setFlags(player, 347351);
                    break;
                case 2:
                    player.setAnimation(2);
                    // Jump: 13 px per frame upward.
                    player.vy = -3328;
                    setFlags(player, 295621);
                    break;
                case 3:
                    player.setAnimation(1);
                    setFlags(player, 345303);
                    break;
                case 4:
                    player.setAnimation(4);
                    player.vx = 0;
                    setFlags(player, 16464);
                    break;
                case 5:
                    player.setAnimationFrame(6, 0);
                    player.vx = 0;
                    setFlags(player, 262209);
                    break;
                case 6:
                    setFlags(player, 81);
                    player.setAnimationFrame(6, 0);
                    break;
                case 7:
                    player.setAnimation(7);
                    setFlags(player, 262225);
                    break;
                case 8:
                    setFlags(player, 72);
                    player.setAnimation(11);
                    break;
                case 9:
                    player.setAnimation(8);
                    setFlags(player, 33280);
                    break;
                case 10:
                    player.setAnimation(9);
                    // Pushed off against the facing at 26 px per frame and up at 10 px per frame.
                    player.vx = facing(-6656);
                    player.vy = -2560;
                    setFlags(player, 37);
                    break;
                case 11:
                    player.setAnimationFrame(10, 0);
                    player.vy = 0;
                    setFlags(player, 544);
                    break;
                case 12:
                    // Dash: 16 px per frame at priority 4, with flag 256 only, which turns the
                    // trail on through afterImageEnabled.
                    player.priority = 4;
                    player.setAnimation(23);
                    setFlags(player, 256);
                    player.byteVars[0] &= ~1;
                    player.vx = facing(4096);
                    player.vy = 0;
                    break;
                case 13:
                    setFlags(player, 16465);
                    player.setAnimation(5);
                    break;
                case 14:
                    player.setAnimation(20);
                    setFlags(player, 0);
                    break;
                case 15:
                    setFlags(player, 17);
                    player.vx = facing(-4096);
                    break;
                case 16:
                    setFlags(player, 0);
                    player.vx = 0;
                    player.setAnimation(12);
                    break;
                case 17:
                    setFlags(player, 135169);
                    player.setAnimation(15);
                    // Knocked back 4 px per frame and up 8 px per frame while the letterbox opens.
                    player.vx = facing(-MathUtil.toFixed(4));
                    player.vy = -MathUtil.toFixed(8);
                    nextPanelState = 3;
                    break;
                case 18:
                    setFlags(player, 0);
                    player.vx = 0;
                    player.setAnimation(13);
                    break;
                case 19:
                    setFlags(player, 0);
                    player.vx = 0;
                    player.setAnimation(14);
                    break;
                case 20:
                    setFlags(player, 4097);
                    player.priority = 4;
                    player.setAnimation(15);
                    // The tile test after switching to animation 15 decides between animation 4,
                    // with effect 11 placed 4 px below and mirrored, and effect 11 placed 4 px
                    // above.
                    if (world.collidesWithTiles(player, 0, 1, true)) {
                        player.setAnimation(4);
                        spawnSpriteAt(11, player.fixedX, player.y + 4 << 8, Sprite.combineTransform(player.orientation, 2));
                    } else {
                        spawnSpriteAt(11, player.fixedX, player.y - 4 << 8, player.orientation);
                    }
                    Sound.play(0);
                    // Each hit costs one ammo. The last one sends the player to action 17, whose
                    // landing raises the continue prompt.
                    ammo--;
                    if (ammo <= 0) {
                        ammo = -1;
                        player.nextAction = 17;
                        return;
                    }
                    ammoIndicator.setAnimationFrame(1, ammo - 1);
                    break;
                case 21:
                    player.priority = 4;
                    player.setAnimation(21);
                    setFlags(player, 279767);
                    break;
                case 22:
                    player.setAnimation(22);
                    setFlags(player, 0);
                    break;
                case 23:
                    setFlags(player, 4113);
                    player.vx = facing(-4096);
                    player.setAnimation(24);
                    Sound.play(1);
                    spawnSpriteAt(15, player.fixedX + facing(1280), player.y - 10 << 8, player.orientation);
                    break;
                case 24:
                    setFlags(player, 73792);
                    player.setAnimation(30);
                    player.vx = 0;
                    break;
                case 25:
                    setFlags(player, 1);
                    if (GraphicsHelper.hasBits(groundFlags, 114)) {
                        player.vx = 0;
                        player.setAnimation(31);
                        break;
                    }
                    player.setAnimation(11);
                    break;
                case 26:
                    setFlags(player, 0);
                    nextMode = 4;
                    player.vx = 0;
                    break;
                case 27:
                    player.setAnimation(3);
                    setFlags(player, 295653);
                    break;
                case 28:
                    setFlags(player, 0);
                    player.vx = 0;
                    player.vy = 0;
                    break;
                case 29:
                    // Action 29 costs one unit of record byte 3 on entry. It hides the tiles and
                    // sets a black effect for 4 frames.
                    Input.setRecordByte(3, Input.getRecordByte(3) - 1);
                    setFlags(player, 4160);
                    player.byteVars[0] &= ~1;
                    player.setAnimation(33);
                    setEffect(1, 4);
                    world.m_layers[0].drawTiles = false;
                    player.vx = 0;
                    player.vy = 0;
                    break;
                default:
                    break;
            }
        }
        switch (player.action) {
            case 1:
                player.stepFrame();
                // Holding a direction starts the run-up (3), and key 8448 switches to action 4.
                if (Input.isHeld(49232)) {
                    player.nextAction = 3;
                } else if (Input.wasPressed(8448)) {
                    player.nextAction = 4;
                }
                handleWalk(0);
                break;
            case 2:
                // The jump returns to the airborne action once its animation ends and the player
                // has begun to descend. Flag 8 is added so that a wall can be climbed.
                if (player.animate() && player.vy >= 0) {
                    player.nextAction = 27;
                    addFlags(player, 8);
                }
                // A ledge grab needs the press, flag 32768 and a tile hit on box 3.
                if (Input.wasPressed(4110) && GraphicsHelper.hasBits(player.intVars[0], 32768)
                        && world.collidesWithTiles(player, 3, 1, false)) {
                    player.nextAction = 11;
                    clearFlags(player, 1);
                    clearFlags(player, 8);
                } else {
                    handleWalk(1024);
                }
                // A momentum jump keeps 4 px per frame toward the facing and switches to animation
                // 32 once upward speed is below 8 px per frame.
                if (GraphicsHelper.hasBits(player.byteVars[0], 1)) {
                    if (player.vy >= -2048) {
                        player.setAnimation(32);
                    }
                    player.vx = facing(1024);
                }
                break;
            case 3:
                // Run-up advances a frame every second tick at 2 px per frame. More than 10 frames
                // of holding turn it into a run (21); releasing the direction returns to 1.
                if (player.timer > 0 && player.timer % 2 == 0) {
                    player.stepFrame();
                }
                handleWalk(512);
                if (!Input.isHeld(49232)) {
                    player.nextAction = 1;
                    break;
                }
                if (player.timer > 10) {
                    player.nextAction = 21;
                }
                break;
            case 4:
                if (Input.isHeld(49232)) {
                    player.nextAction = 13;
                } else if (Input.wasPressed(4100)) {
                    // Tests the standing shape: if nothing overhead blocks it, the player stands.
                    // Animation 4 is restored either way, and the next entry code sets the real
                    // animation.
                    player.setAnimation(0);
                    if (!world.collidesWithTiles(player, 0, 3, true)) {
                        player.nextAction = 1;
                    }
                    player.setAnimation(4);
                } else if (Input.wasPressed(8448)) {
                    // One-pixel probe below the feet. With no tile there the player drops through,
                    // committing the pixel in fixed point; otherwise the probe is undone.
                    player.y++;
                    if (world.collidesWithTiles(player, 1, 1, false)) {
                        player.y--;
                    } else {
                        player.fixedY += 256;
                        player.nextAction = 27;
                    }
                }
                handleWalk(0);
                break;
            case 5:
                if (Input.isHeld(49232)) {
                    player.nextAction = 6;
                }
                if (Input.wasPressed(8448)) {
                    player.moveBy(0, 256);
                    player.nextAction = 27;
                    break;
                }
                if (Input.wasPressed(4110)) {
                    player.nextAction = 22;
                    handleWalk(0);
                }
                break;
            case 6:
                // Traverse moves on frames 0, 6 and 9 of every 12, at 2, 5 and 2 px, and stands
                // still in between, so the movement comes in bursts.
                if (player.timer % 12 == 0) {
                    handleWalk(512);
                    player.stepFrame();
                } else if (player.timer % 12 == 3) {
                    player.stepFrame();
                } else if (player.timer % 12 == 6) {
                    handleWalk(1280);
                    player.stepFrame();
                } else if (player.timer % 12 == 9) {
                    handleWalk(512);
                    player.stepFrame();
                } else {
                    player.vx = 0;
                }
                if (!Input.isHeld(49232)) {
                    player.nextAction = 5;
                }
                break;
            case 7:
                // 0x2100 is 8448. A press of it, or of the direction away from the facing, drops
                // from the ledge.
                if (Input.wasPressed(0x2100 | (player.direction > 0 ? 16402 : 32840))) {
                    player.moveBy(0, 256);
                    player.nextAction = 27;
                } else if (Input.wasPressed(4110)) {
                    // Pull-up test: the player moves one box width forward and one box height up,
                    // and the pull-up is accepted if neither tiles nor layer-0 sprites overlap
                    // there. The player is then moved back, and action 14 performs the climb.
                    player.moveBy(facing(player.boxes.width(0) << 8), -player.boxes.height(0) << 8);
                    if (!world.collidesWithTiles(player, 0, 1, true)
                            && !world.collidesAny(player, 0, world.m_spriteLayers[0], 0, true)) {
                        player.nextAction = 14;
                    }
                    player.moveBy(-facing(player.boxes.width(0) << 8), player.boxes.height(0) << 8);
                }
                handleWalk(0);
                break;
            case 9:
                player.stepFrame();
                // Climbing rises at 6 px per frame. After 10 frames the player pushes off (10);
                // losing the wall or pressing 8448 makes it fall.
                player.vy = -1536;
                if (Input.wasPressed(4100) && GraphicsHelper.hasBits(player.intVars[0], 32768)) {
                    player.nextAction = 11;
                }
                if (Input.wasPressed(8448)) {
                    player.nextAction = 27;
                    return;
                }
                if (player.timer > 10) {
                    player.nextAction = 10;
                    break;
                }
                if (!world.collidesWithTiles(player, 3, 1, false)) {
                    player.nextAction = 27;
                }
                break;
            case 10:
                // The second frame slows the push-off to 6 px per frame.
                if (player.timer == 1) {
                    player.vx = facing(-1536);
                }
                if (player.timer > 0 && player.animate()) {
                    player.nextAction = 27;
                }
                break;
            case 11:
                // Wall jump: on frame 2 the player springs away at 35 px per frame and up at 12 px
                // per frame, turns around and gains gravity and climb flags. Frame 3 sets a drift
                // of 6 px per frame toward the new facing and adds the hook flag.
                if (player.timer == 2) {
                    player.vx = facing(-8960);
                    player.vy = -3072;
                    addFlags(player, 9);
                    player.transform(2);
                    player.animate();
                } else if (player.timer == 3) {
                    player.vx = facing(1536);
                    addFlags(player, 4);
                }
                // From frame 3, falling ends the jump. Touching a wall again stops vertical
                // motion, and once the animation ends the player climbs (flag 8), chains another
                // wall jump while 4100 is held, or falls.
                if (player.timer > 2) {
                    if (player.vy > 0) {
                        player.nextAction = 27;
                        break;
                    }
                    if (world.collidesWithTiles(player, 3, 1, false)) {
                        clearFlags(player, 1);
                        player.vy = 0;
                        if (player.animate()) {
                            if (GraphicsHelper.hasBits(player.intVars[0], 8)) {
                                player.nextAction = 9;
                                break;
                            }
                            if (Input.isDown(4100)) {
                                player.nextAction = 11;
                                break;
                            }
                            player.nextAction = 27;
                        }
                    }
                }
                break;
            case 12:
                if (player.timer >= 3) {
                    player.nextAction = 27;
                }
                break;
            case 13:
                if (player.timer > 0) {
                    player.stepFrame();
                }
                // Moves on frames 0, 6 and 9 of every 12, at 4, 3 and 8 px, and stands still
                // otherwise. Releasing the direction returns to action 4.
                if (player.timer % 12 == 0) {
                    handleWalk(1024);
                } else if (player.timer % 12 == 6) {
                    handleWalk(768);
                } else if (player.timer % 12 == 9) {
                    handleWalk(2048);
                } else {
                    player.vx = 0;
                }
                if (!Input.isHeld(49232)) {
                    player.nextAction = 4;
                }
                break;
            case 14:
                if (player.animate()) {
                    player.setAnimation(3);
                    player.nextAction = 27;
                }
                if (player.timer == 2) {
                    player.moveBy(facing(player.boxes.width(0) << 8), -player.boxes.height(0) << 8);
                }
                break;
            case 15:
                // Recoil halves vx each frame until it is 4 px per frame or less, then stops and
                // stands.
                if (Math.abs(player.vx) > 1024) {
                    player.vx >>= 1;
                    break;
                }
                player.vx = 0;
                player.nextAction = 1;
                break;
            case 16:
                // Attack combo: actions 16 and 18 spawn their swing effect on frame 4. A press
                // after frame 4 switches to the other action, and the end of the animation returns
                // to standing.
                if (player.timer > 0 && player.animate()) {
                    player.nextAction = 1;
                } else if (player.timer > 4 && Input.wasPressed(262176)) {
                    player.nextAction = 18;
                }
                if (player.timer == 4) {
                    spawnSpriteAt(1, player.fixedX, player.fixedY, player.orientation);
                }
                break;
            case 17:
                // Action 17 advances its animation on frame 3 and holds frame 2 of animation 15
                // while falling. After landing it waits for the animation's end and frame 12, then
                // raises the continue prompt and parks the player in action -1.
                if (player.timer > 0) {
                    if (player.timer == 3) {
                        player.animate();
                        break;
                    }
                    if (player.timer > 1) {
                        if (player.vy > 0) {
                            player.setAnimationFrame(15, 2);
                            break;
                        }
                        if ((groundFlags & 0x42) != 0) {
                            player.vx = 0;
                            if (player.animate() && player.timer >= 12) {
                                state = 2;
                                player.action = -1;
                            }
                        }
                    }
                }
                break;
            case 18:
                if (player.timer > 0 && player.animate()) {
                    player.nextAction = 1;
                } else if (player.timer > 4 && Input.wasPressed(262176)) {
                    player.nextAction = 16;
                }
                if (player.timer == 4) {
                    spawnSpriteAt(2, player.fixedX, player.fixedY, player.orientation);
                }
                break;
            case 19:
                // Free look scrolls the view 4 px per frame in the held directions, and key 1024
                // ends it.
                if (Input.isDown(16400)) {
                    world.m_layers[0].scroll(-4, 0);
                }
                if (Input.isDown(32832)) {
                    world.m_layers[0].scroll(4, 0);
                }
                if (Input.isDown(4100)) {
                    world.m_layers[0].scroll(0, -4);
                }
                if (Input.isDown(8448)) {
                    world.m_layers[0].scroll(0, 4);
                }
                if (Input.wasPressed(1024)) {
                    player.nextAction = 1;
                }
                break;
            case 20:
                // The hit reaction lasts 5 frames before returning to action 4 or falling.
                if (player.timer > 4) {
                    if (player.animId == 4) {
                        player.nextAction = 4;
                        break;
                    }
                    player.nextAction = 27;
                }
                break;
            case 21:
                player.stepFrame();
                // The run continues at 4 px per frame until handleWalk returns 0.
                if (handleWalk(1024) == 0) {
                    player.nextAction = 1;
                }
                break;
            case 22:
                // At the end of the animation the player moves up one box height and becomes
                // airborne.
                if (player.animate()) {
                    player.moveBy(0, -player.boxes.height(0) << 8);
                    player.setAnimation(3);
                    player.nextAction = 27;
                }
                break;
            case 23:
                if (Math.abs(player.vx) > 1024) {
                    player.vx >>= 1;
                } else {
                    player.vx = 0;
                }
                if (player.timer > 3) {
                    player.nextAction = 1;
                }
                break;
            case 24:
                // Hiding drops the player to priority 0 from frame 1. Key 8448 leaves and restores
                // priority 4.
                if (player.timer == 1) {
                    player.priority = 0;
                }
                if (Input.wasPressed(8448)) {
                    player.priority = 4;
                    player.nextAction = 1;
                }
                handleWalk(0);
                break;
            case 27:
                // Airborne: the animation plays after the first frame, and a ledge can be grabbed
                // as during a jump; otherwise air control runs at 4 px per frame.
                if (player.timer > 0) {
                    player.animate();
                }
                if (Input.wasPressed(4110) && GraphicsHelper.hasBits(player.intVars[0], 32768)
                        && world.collidesWithTiles(player, 3, 1, false)) {
                    player.nextAction = 11;
                    clearFlags(player, 1);
                    break;
                }
                handleWalk(1024);
                break;
            case 29:
                // On frame 4 every on-screen live type-1 or type-2 enemy is struck, with a random
                // effect 7 or 9 and effect 11 for each. Until frame 454 the player then flies at 4
                // px per frame in any direction, kept within the map's height, and strikes every
                // enemy it touches.
                if (player.timer >= 4) {
                    if (player.timer == 4) {
                        boolean hit = false;
                        world.m_layers[0].drawTiles = true;
                        for (int i = world.m_spriteLayers[1].length - 1; i >= 0; i--) {
                            Sprite enemy = world.m_spriteLayers[1][i];
                            if (enemy.onScreen && (enemy.type == 1 || enemy.type == 2)
                                    && !GraphicsHelper.hasBits(enemy.intVars[0], 256)) {
                                spawnSpriteAt(GraphicsHelper.randomRange(0, 2) == 0 ? 7 : 9, enemy.fixedX, enemy.fixedY,
                                        GraphicsHelper.randomRange(0, 1) << 1);
                                spawnSprite(11, enemy.fixedX, enemy.y - 5 << 8, enemy.orientation, 3);
                                enemy.nextAction = 5;
                                hit = true;
                            }
                        }
                        if (hit) {
                            Sound.play(0);
                        }
                    }
                    // At 454 the action ends only if the standing shape fits. Otherwise the timer
                    // is held back one frame and the test repeats. The current frame of animation
                    // 33 is kept across the test.
                    if (player.timer >= 454) {
                        byte frame = player.frame;
                        player.setAnimation(3);
                        if (!world.collidesWithTiles(player, 0, 1, true)) {
                            player.nextAction = 27;
                        } else {
                            player.timer--;
                        }
                        player.setAnimationFrame(33, frame);
                    }
                    player.stepFrame();
                    if (player.y < 0) {
                        player.setPosition(player.fixedX, 0);
                    } else if (player.y > world.m_pixelHeight) {
                        player.setPosition(player.fixedX, world.m_pixelHeight << 8);
                    }
                    for (int i = world.m_spriteLayers[1].length - 1; i >= 0; i--) {
                        Sprite enemy = world.m_spriteLayers[1][i];
                        if (enemy.onScreen && (enemy.type == 1 || enemy.type == 2)
                                && !GraphicsHelper.hasBits(enemy.intVars[0], 256)
                                && TileMap.collides(player, 0, enemy, 0, false)) {
                            spawnSpriteAt(GraphicsHelper.randomRange(0, 2) == 0 ? 7 : 9, enemy.fixedX, enemy.fixedY,
                                    GraphicsHelper.randomRange(0, 1) << 1);
                            spawnSprite(11, enemy.fixedX, enemy.y - 5 << 8, enemy.orientation, 3);
                            enemy.nextAction = 5;
                            Sound.play(0);
                        }
                    }
                    handleWalk(1024);
                    if (Input.isHeld(4100)) {
                        player.vy = -1024;
                    } else if (Input.isHeld(8448)) {
                        player.vy = 1024;
                    } else {
                        player.vy = 0;
                    }
                }
                // Outside mode 0 this cancels the increment at the end of updatePlayer, so action
                // 29 does not run down during text, aiming or menus.
                if (mode != 0) {
                    player.timer--;
                }
                break;
            default:
                break;
        }
        // double tap on a direction starts a dash
        if (GraphicsHelper.hasBits(player.intVars[0], 65664)) {
            // doubleTapTimer is 0 when idle. A first press of 16400 or 32832 sets it to -1 or +1,
            // and the sign remembers the direction.
            if (doubleTapTimer == 0) {
                if (Input.wasPressed(16400)) {
                    doubleTapTimer = -1;
                } else if (Input.wasPressed(32832)) {
                    doubleTapTimer = 1;
                }
            } else {
                // Doubling each frame gives 2, 4, 8, 16, then 32. The second tap must arrive
                // within four update frames, otherwise |doubleTapTimer| > 16 resets it.
                doubleTapTimer += doubleTapTimer;
                // A key from the complement mask ~16400 or ~32832 ends the wait. A matching second
                // tap dashes (12) if flag 128 is set, and runs (21) otherwise.
                if (Math.abs(doubleTapTimer) <= 16 && !Input.wasPressed(doubleTapTimer < 0 ? -16401 : -32833)) {
                    if (Input.wasPressed(doubleTapTimer < 0 ? 16400 : 32832)) {
                        if (GraphicsHelper.hasBits(player.intVars[0], 128)) {
                            player.nextAction = 12;
                        } else {
                            player.nextAction = 21;
                        }
                        doubleTapTimer = 0;
                    }
                } else {
                    doubleTapTimer = 0;
                }
            }
        } else {
            doubleTapTimer = 0;
        }
        // Charging: with flag 262144 set and 262176 held, chargeTimer counts up. At 40 action 29
        // is queued; if record byte 3 is empty the lives dialog opens and the frame ends here.
        if (GraphicsHelper.hasBits(player.intVars[0], 262144) && Input.isHeld(262176)) {
            chargeTimer++;
            if (chargeTimer >= 40) {
                player.nextAction = 29;
                if (Input.getRecordByte(3) <= 0) {
                    openLivesDialog();
                    return;
                }
            } else if (chargeTimer > 10) {
                int centerX = world.screenX(player, 0);
                int centerY = world.screenY(player, 0);
                // Particles move 8 px per frame toward the player's screen point and are dropped
                // once within 8 px of it.
                for (int i = particleX.length - 1; i >= 0; i--) {
                    int dx = (centerX << 8) - particleX[i];
                    int dy = (centerY << 8) - particleY[i];
                    if (Math.abs(dx >> 8) < 8 && Math.abs(dy >> 8) < 8) {
                        particleX = GraphicsHelper.insertInts(particleX, i, -1);
                        particleY = GraphicsHelper.insertInts(particleY, i, -1);
                        particleSize = GraphicsHelper.insertBytes(particleSize, i, -1);
                    } else {
                        int angle = MathUtil.atan2(dy, dx);
                        particleX[i] += MathUtil.mul(2048, MathUtil.cos(angle));
                        particleY[i] += MathUtil.mul(2048, MathUtil.sin(angle));
                    }
                }
                // Every fourth frame 16 new particles appear at random within 80 px on each axis,
                // with sizes 1 to 3.
                if (chargeTimer % 4 == 0) {
                    particleX = GraphicsHelper.insertInts(particleX, particleX.length, 16);
                    particleY = GraphicsHelper.insertInts(particleY, particleY.length, 16);
                    particleSize = GraphicsHelper.insertBytes(particleSize, particleSize.length, 16);
                    for (int i = particleX.length - 16; i < particleX.length; i++) {
                        particleX[i] = centerX + GraphicsHelper.randomRange(-80, 80) << 8;
                        particleY[i] = centerY + GraphicsHelper.randomRange(-80, 80) << 8;
                        particleSize[i] = (byte) GraphicsHelper.randomRange(1, 3);
                    }
                }
            }
        } else {
            // Releasing the key or losing the flag resets the charge and clears the particles.
            chargeTimer = 0;
            if (particleX.length > 0) {
                particleX = new int[0];
                particleY = new int[0];
                particleSize = new byte[0];
            }
        }
        // Jump. Pressing 10 or holding a direction sets momentum bit 1 of byteVars[0], which makes
        // handleWalk keep the current horizontal speed in the air.
        if (GraphicsHelper.hasBits(player.intVars[0], 2) && Input.wasPressed(4110)) {
            if (Input.wasPressed(10) || Input.isHeld(49232)) {
                player.byteVars[0] |= 1;
            }
            handleWalk(Math.abs(player.vx));
            player.nextAction = 2;
        }
        // The attack picks one of the two swing actions at random.
        if (GraphicsHelper.hasBits(player.intVars[0], 1024) && Input.wasPressed(262176)) {
            player.nextAction = GraphicsHelper.randomRange(0, 1) == 0 ? (byte) 16 : (byte) 18;
        }
        if (GraphicsHelper.hasBits(player.intVars[0], 16384) && Input.wasPressed(1024) && alertLevel != 2) {
            player.nextAction = 26;
        }
        // A refill works only while standing in action 1 with ammo below 5 and a stats[7] unit
        // left. The flash marks that counter.
        if (player.action == 1 && ammo < 5 && stats[7] > 0 && Input.wasPressed(2048)) {
            stats[7]--;
            ammo = 5;
            ammoIndicator.setAnimationFrame(1, 4);
            startFlash(0);
        }
        // With climb flag 8, holding 4110 against a wall on box 3 starts climbing with vertical
        // speed cleared.
        if (GraphicsHelper.hasBits(player.intVars[0], 8) && Input.isHeld(4110) && world.collidesWithTiles(player, 3, 1, false)) {
            player.nextAction = 9;
            clearFlags(player, 1);
            player.vy = 0;
        }
        // Gravity adds 2 px per frame each frame, capped at 48 px per frame.
        if (GraphicsHelper.hasBits(player.intVars[0], 1)) {
            player.vy += 512;
            if (player.vy > 12288) {
                player.vy = 12288;
            }
        }
        afterImageEnabled = GraphicsHelper.hasBits(player.intVars[0], 256);
        // groundFlags is refreshed here, after input, for the landing checks below and for
        // updateHook on later frames.
        groundFlags = world.moveSprite(player, -1, false);
        // Hazard tiles (kind 8) push the player 4 px per frame back and 13 px per frame up unless
        // flag 4096 is set. The momentum bit keeps that push from being cancelled by the keys.
        if (!GraphicsHelper.hasBits(player.intVars[0], 4096) && world.collidesWithTiles(player, 0, 8, true)) {
            player.vx = facing(-1024);
            player.vy = -3328;
            player.nextAction = 20;
            player.byteVars[0] |= 1;
            return;
        }
        if (player.x < 0) {
            player.setPosition(0, player.fixedY);
        } else if (player.x >= world.m_pixelWidth) {
            player.setPosition(world.m_pixelWidth - 1 << 8, player.fixedY);
        }
        // More than 100 px below the map the player is frozen at that depth, the ammo indicator is
        // hidden, and the continue prompt opens.
        if (player.y > world.m_pixelHeight + 100) {
            state = 2;
            player.vx = 0;
            player.vy = 0;
            clearFlags(player, 1);
            player.action = -1;
            player.setPosition(player.fixedX, world.m_pixelHeight + 100 << 8);
            ammoIndicator.visible = false;
            nextPanelState = 3;
        }
        // Walking off an edge: with flag 16, when falling with no ground bits, a probe 13 px lower
        // looks for tile kind 7. Finding none, the player falls.
        if (GraphicsHelper.hasBits(player.intVars[0], 16) && player.vy > 0 && !GraphicsHelper.hasBits(groundFlags, 114)) {
            player.y += 13;
            if (!world.collidesWithTiles(player, 0, 7, false)) {
                player.nextAction = 27;
            }
            player.y -= 13;
        }
        // Landing with flag 32 returns to running or standing, depending on whether a direction is
        // held, and sets the animation at once.
        if (GraphicsHelper.hasBits(player.intVars[0], 32) && GraphicsHelper.hasBits(groundFlags, 66)) {
            player.byteVars[0] &= ~1;
            if (Input.isHeld(49232)) {
                player.nextAction = 21;
                player.setAnimation(21);
            } else {
                player.nextAction = 1;
                player.setAnimation(0);
            }
        }
        // With flag 512, ground bit 16 leads to action 7 and bit 32 to action 5, both clearing the
        // momentum bit.
        if (GraphicsHelper.hasBits(player.intVars[0], 512)) {
            if (GraphicsHelper.hasBits(groundFlags, 16)) {
                player.nextAction = 7;
                player.byteVars[0] &= ~1;
            } else if (GraphicsHelper.hasBits(groundFlags, 32)) {
                player.nextAction = 5;
                player.byteVars[0] &= ~1;
            }
        }
        player.timer++;
    }

    /**
     * Runs one layer-1 enemy per frame in the same pattern as updatePlayer. First the queued
     * action's entry code, then per-action logic, then contact with the player's attack box, sight
     * checks, gravity, movement and upkeep of the patrol origin. Action 10 and the dying action 5
     * return early and skip everything after their own code.
     */
    private final void updateEnemy(Sprite sprite) {
        if (sprite.nextAction != -1) {
            sprite.action = sprite.nextAction;
            sprite.nextAction = -1;
            sprite.timer = 0;
            switch (sprite.action) {
                case 0:
                    // param keeps 6 bits, the mask the snapshot also uses, and shortVars[0]
                    // becomes the patrol origin. The first move settles the enemy on the floor.
                    // Param bit 32 makes a shooter (12), bit 4 a patroller (1), and anything else
                    // stands (11).
                    sprite.param &= 0x3f;
                    sprite.shortVars[0] = sprite.x;
                    sprite.vy = 25600;
                    world.moveSprite(sprite, -1, true);
                    if (GraphicsHelper.hasBits(sprite.param, 32)) {
                        sprite.nextAction = 12;
                        return;
                    }
                    if (GraphicsHelper.hasBits(sprite.param, 4)) {
                        sprite.nextAction = 1;
                        return;
                    }
                    sprite.nextAction = 11;
                    return;
                case 1:
                    setFlags(sprite, 88);
                    sprite.vx = sprite.direction > 0 ? 256 : -256;
                    sprite.setAnimationFrame(0, 0);
                    break;
                case 2:
                    setFlags(sprite, 100);
                    sprite.setAnimation(0);
                    break;
                case 3:
                    sprite.byteVars[1] = 0;
                    // An attack starts by turning toward the player. It goes ahead only within 30
                    // px and in sight; otherwise the enemy goes back to chasing.
                    if (sprite.direction > 0 ? sprite.x > player.x : sprite.x < player.x) {
                        sprite.transform(2);
                    }
                    if (Math.abs(sprite.x - player.x) <= 30 && canSeePlayer(sprite, false)) {
                        setFlags(sprite, 228);
                        sprite.setAnimationFrame(1, 0);
                        sprite.vx = 0;
                        break;
                    }
                    sprite.nextAction = 2;
                    return;
                case 4:
                    setFlags(sprite, 164);
                    sprite.setAnimationFrame(1, 0);
                    // Clash recoil: pushed back 16 px per frame, with two mirrored effect-15
                    // sprites halfway between the enemy and the player.
                    sprite.vx = sprite.direction > 0 ? -4096 : 4096;
                    Sound.play(1);
                    spawnSpriteAt(15, sprite.fixedX + player.fixedX >> 1, sprite.y - 5 << 8, 0);
                    spawnSpriteAt(15, sprite.fixedX + player.fixedX >> 1, sprite.y - 5 << 8, 2);
                    break;
                case 5:
                    // Death clears every flag except 512, so a finisher mark survives, and adds
                    // 256, the dead bit every other check tests.
                    clearFlags(sprite, -513);
                    addFlags(sprite, 256);
                    sprite.setAnimation(3);
                    break;
                case 6:
                    setFlags(sprite, 96);
                    sprite.setAnimationFrame(1, 0);
                    sprite.vx = 0;
                    raiseAlert(1);
                    spawnSpriteAt(16, sprite.fixedX, sprite.fixedY, 0);
                    break;
                case 7:
                    // byteVars[1] counts hits since the last attack start, which resets it. The
                    // sixth one forces finisher 17 on this enemy. byteVars[0] drops by one per
                    // hit, and below -9 the enemy dies.
                    if (++sprite.byteVars[1] > 5) {
                        target = sprite;
                        finisherCode = 17;
                        nextMode = 1;
                        nextPanelState = 3;
                        return;
                    }
                    if (sprite.direction == player.direction) {
                        sprite.transform(2);
                    }
                    spawnSprite(11, sprite.fixedX, sprite.y - 5 << 8, sprite.orientation, 3);
                    Sound.play(0);
                    if (--sprite.byteVars[0] < -9) {
                        sprite.nextAction = 5;
                        return;
                    }
                    sprite.vx = sprite.direction > 0 ? -512 : 512;
                    setFlags(sprite, 160);
                    sprite.setAnimation(2);
                    break;
                case 8:
                    sprite.vx = sprite.direction > 0 ? -4096 : 4096;
                    setFlags(sprite, 160);
                    sprite.setAnimation(4);
                    Sound.play(1);
                    spawnSpriteAt(15, sprite.fixedX, sprite.y - 5 << 8, sprite.orientation);
                    break;
                case 11:
                    setFlags(sprite, 80);
                    sprite.vx = 0;
                    // A non-patroller queues action 11 again every frame, which restarts its
                    // timer. It therefore never reaches the 20-frame turn and stays in place.
                    if (!GraphicsHelper.hasBits(sprite.param, 4)) {
                        sprite.nextAction = 11;
                    }
                    sprite.setAnimationFrame(0, 1);
                    break;
                case 12:
                    sprite.setAnimationFrame(0, 1);
                    break;
                case 13:
                    setFlags(sprite, 80);
                    sprite.vx = 0;
                    break;
                default:
                    break;
            }
        }
        // Any enemy carrying flag 128, which actions 3, 4, 7 and 8 set, holds the alert at full
        // each frame.
        if (GraphicsHelper.hasBits(sprite.intVars[0], 128)) {
            raiseAlert(2);
        }
        switch (sprite.action) {
            case 1: {
                if (!world.collidesWithTiles(sprite, 3, 7, true)) {
                    sprite.vx = 0;
                    sprite.nextAction = 11;
                    break;
                }
                // patrol cell relative to the spawn point
                int index = (sprite.x - sprite.shortVars[0] + 96) / 32 - 3;
                // The enemy stops and turns (11) when the param bits picked for its cell, 63 >> (4
                // + index) moving right or 63 << (2 - index) moving left, fail the test. The cell
                // is kept in byteVars[2]. The single bits 1 << (2 - index) or 1 << (1 - index)
                // instead make it pause and look around (13) once per cell. Example: at the origin
                // index is 96 / 32 - 3 = 0, and 40 px right gives 136 / 32 - 3 = 1.
                if (sprite.direction > 0 ? index >= -4 && !GraphicsHelper.hasBits(sprite.param, 63 >> 4 + index)
                        : index <= 2 && !GraphicsHelper.hasBits(sprite.param, 63 << 2 - index)) {
                    sprite.nextAction = 11;
                    sprite.vx = 0;
                    sprite.byteVars[2] = (byte) (sprite.direction > 0 ? index - 1 : index + 1);
                } else if (index != sprite.byteVars[2]
                        && (sprite.direction > 0 ? index >= -1 && GraphicsHelper.hasBits(sprite.param, 1 << 2 - index)
                                : index <= 0 && GraphicsHelper.hasBits(sprite.param, 1 << 1 - index))
                        && (sprite.direction > 0 ? index != 0 : index != -1)) {
                    sprite.nextAction = 13;
                    sprite.byteVars[2] = (byte) index;
                }
                // Off-screen patrollers still walk but skip animation. On screen the frame steps
                // every third tick.
                if (sprite.onScreen && sprite.timer % 3 == 0) {
                    sprite.stepFrame();
                }
                break;
            }
            case 2:
                // Chase: seeing the player raises full alert, and within 30 px starts an attack.
                // At alert 1 the enemy returns to patrol. It walks at 2 px per frame toward the
                // player while floor lies ahead or the player is lower, and stops otherwise.
                if (canSeePlayer(sprite, false)) {
                    raiseAlert(2);
                    if (Math.abs(player.x - sprite.x) <= 30) {
                        sprite.nextAction = 3;
                    }
                }
                if (alertLevel == 1) {
                    sprite.nextAction = 1;
                }
                if (sprite.direction > 0 ? sprite.x > player.x : sprite.x < player.x) {
                    sprite.transform(2);
                }
                if (Math.abs(sprite.x - player.x) > 1 && (player.y > sprite.y || world.collidesWithTiles(sprite, 3, 7, true))) {
                    sprite.vx = sprite.direction > 0 ? 512 : -512;
                    if (sprite.onScreen && sprite.timer % 2 == 0) {
                        sprite.stepFrame();
                    }
                    break;
                }
                sprite.vx = 0;
                break;
            case 3:
                // Attack timeline: frame 10 drops flag 64, so the enemy can no longer parry, and
                // frames 10 and 13 advance the animation. Frame 14 checks for a clash of both
                // attack boxes. From frame 14 on the attack box strikes the player unless the
                // player has flag 4096; a player facing the enemy with flag 2048 parries. At frame
                // 16 the attack restarts.
                if (sprite.timer == 10) {
                    clearFlags(sprite, 64);
                } else if (sprite.timer >= 14) {
                    if (sprite.timer == 14 && TileMap.collides(sprite, 4, player, 4, true)) {
                        sprite.nextAction = 4;
                        player.halt();
                        player.nextAction = 15;
                        return;
                    }
                    if (!GraphicsHelper.hasBits(player.intVars[0], 4096) && TileMap.collides(sprite, 4, player, 0, true)) {
                        if (player.direction != sprite.direction && GraphicsHelper.hasBits(player.intVars[0], 2048)) {
                            player.nextAction = 23;
                            player.setAnimation(24);
                        } else {
                            player.vx = 0;
                            player.nextAction = 20;
                        }
                    }
                }
                if (sprite.timer != 10 && sprite.timer != 13) {
                    if (sprite.timer >= 16) {
                        sprite.nextAction = 3;
                    }
                    break;
                }
                sprite.animate();
                break;
            case 4:
                if (Math.abs(sprite.vx) > 1024) {
                    sprite.vx >>= 1;
                } else {
                    sprite.vx = 0;
                }
                if (sprite.timer > 3) {
                    sprite.nextAction = 3;
                }
                break;
            case 5:
                // At the end of the death animation the enemy becomes action 10 and is scored
                // according to how it died. The random drops below apply to both kinds of death.
                if (sprite.timer > 0 && sprite.animate()) {
                    sprite.nextAction = 10;
                    if (GraphicsHelper.hasBits(sprite.intVars[0], 512)) {
                        stats[0]++;
                        // finisherCode equals the unlock bit of its itemCosts row. The counter
                        // hit is stats[8 + row]: 16→8, 17→9, 19→10, 28→11, 18→12, 25→13, 26→14,
                        // 27→15, 29→16. The results tally weights them with itemCosts[row][2].
                        switch (finisherCode) {
                            case 16:
                                stats[8]++;
                                break;
                            case 17:
                                stats[9]++;
                                break;
                            case 18:
                                stats[12]++;
                                break;
                            case 19:
                                stats[10]++;
                                break;
                            case 25:
                                stats[13]++;
                                break;
                            case 26:
                                stats[14]++;
                                break;
                            case 27:
                                stats[15]++;
                                break;
                            case 28:
                                stats[11]++;
                                break;
                            case 29:
                                stats[16]++;
                                break;
                            default:
                                break;
                        }
                        // Bits 8–11 of var(0,1) index slotPickups; each enemy index drops a frame-0
                        // pickup until its bit is set.
                        int pickupIndex = world.getVariable(0, 1) >> 8 & 0xf;
                        for (int index = world.m_spriteLayers[1].length - 1; index >= 0; index--) {
                            if (world.m_spriteLayers[1][index] == sprite && !GraphicsHelper.hasBits(slotPickups[pickupIndex], 1 << index)) {
                                spawnPickup(0, index, sprite.fixedX, sprite.y - 10 << 8);
                            }
                        }
                    } else {
                        stats[1]++;
                    }
                    // randomRange(0, 100) < 2 and < 5 give about 2 and 5 percent chances of the
                    // frame-1 and frame-2 drops.
                    if (GraphicsHelper.randomRange(0, 100) < 2) {
                        spawnPickup(1, 0, sprite.fixedX, sprite.y - 10 << 8);
                    }
                    if (GraphicsHelper.randomRange(0, 100) < 5) {
                        spawnPickup(2, 0, sprite.fixedX, sprite.y - 10 << 8);
                    }
                }
                // Frame 8 spawns effect 14 at the bottom of box 0.
                if (sprite.timer == 8) {
                    spawnSpriteAt(14, sprite.fixedX, sprite.y + sprite.boxes.y(0) + sprite.boxes.height(0) - 1 << 8, 0);
                }
                // Returning before movement keeps a dying enemy from falling or sliding.
                sprite.timer++;
                return;
            case 6:
                // Suspicion returns to patrol once the alert has cleared and switches to chase at
                // full alert. The timer rises one per frame while the player stays in sight and
                // falls one per frame (minus 2, plus the increment) out of sight. Past 6 the enemy
                // chases and shows effect 17.
                if (alertLevel == 0) {
                    sprite.nextAction = 1;
                    break;
                }
                if (alertLevel == 2) {
                    sprite.nextAction = 2;
                    break;
                }
                if (canSeePlayer(sprite, true)) {
                    raiseAlert(1);
                } else if (sprite.timer > 0) {
                    sprite.timer -= 2;
                }
                if (sprite.timer > 6) {
                    sprite.nextAction = 2;
                    spawnSpriteAt(17, sprite.fixedX, sprite.fixedY, 0);
                }
                break;
            case 7:
                // Hit stagger stops on the first frame and restarts the attack after 6 frames.
                if (sprite.timer == 1) {
                    sprite.vx = 0;
                }
                if (sprite.timer > 6) {
                    sprite.nextAction = 3;
                }
                break;
            case 8:
                if (Math.abs(sprite.vx) > 1024) {
                    sprite.vx >>= 1;
                } else {
                    sprite.vx = 0;
                }
                if (sprite.timer > 3) {
                    sprite.nextAction = 3;
                }
                break;
            // Dead enemies do nothing and skip movement.
            case 10:
                return;
            case 11:
                // A standing enemy turns and patrols after 20 frames unless it carries flag 32.
                if (!GraphicsHelper.hasBits(sprite.intVars[0], 32) && sprite.timer >= 20) {
                    sprite.transform(2);
                    sprite.nextAction = 1;
                }
                break;
            case 12:
                // A shooter spawns effect 18 or 19, by orientation, every 15 frames.
                if (sprite.timer % 15 == 0) {
                    spawnSpriteAt(sprite.orientation == 0 ? 18 : 19, sprite.fixedX, sprite.fixedY, 0);
                }
                break;
            case 13:
                // Look-around turns at frame 5, then turns back and resumes patrol at frame 30.
                if (sprite.timer == 5) {
                    sprite.transform(2);
                    break;
                }
                if (sprite.timer == 30) {
                    sprite.transform(2);
                    sprite.nextAction = 1;
                }
                break;
            default:
                break;
        }
        if (sprite.onScreen) {
            // The player's attack box (box 4) on this enemy's body leads to a parry (8) or a hit
            // (7).
            if (TileMap.collides(sprite, 0, player, 4, true)) {
                // Parry chance is parryChance out of randomRange(0, 100).
                if (GraphicsHelper.hasBits(sprite.intVars[0], 64) && sprite.direction != player.direction
                        && GraphicsHelper.randomRange(0, 100) <= parryChance) {
                    sprite.nextAction = 8;
                    sprite.setAnimation(4);
                } else {
                    sprite.nextAction = 7;
                }
            }
            // Flag-16 enemies react to sight, which respects hiding: they chase at full alert and
            // become suspicious otherwise.
            if (GraphicsHelper.hasBits(sprite.intVars[0], 16) && canSeePlayer(sprite, true)) {
                if (alertLevel == 2) {
                    sprite.nextAction = 2;
                } else {
                    sprite.nextAction = 6;
                }
            }
        }
        if (GraphicsHelper.hasBits(sprite.intVars[0], 4)) {
            sprite.vy += 512;
        }
        int blockFlags = world.moveSprite(sprite, -1, false);
        // With vy in (0, 512] after the move, the patrol origin is re-based on the current x.
        // Right of the old origin, param bit 16 or 8 puts it 64 or 32 px ahead. Left of it, bit 1
        // or 2 puts it 64 or 32 px behind. Otherwise the origin is x itself.
        if (sprite.vy > 0 && sprite.vy <= 512) {
            if (sprite.x > sprite.shortVars[0]) {
                if (GraphicsHelper.hasBits(sprite.param, 16)) {
                    sprite.shortVars[0] = (short) (sprite.x + 64);
                } else if (GraphicsHelper.hasBits(sprite.param, 8)) {
                    sprite.shortVars[0] = (short) (sprite.x + 32);
                } else {
                    sprite.shortVars[0] = sprite.x;
                }
            } else if (GraphicsHelper.hasBits(sprite.param, 1)) {
                sprite.shortVars[0] = (short) (sprite.x - 64);
            } else if (GraphicsHelper.hasBits(sprite.param, 2)) {
                sprite.shortVars[0] = (short) (sprite.x - 32);
            } else {
                sprite.shortVars[0] = sprite.x;
            }
        }
        // Flag-8 enemies stop and stand when the move result reports a side block (bits of 12).
        if (GraphicsHelper.hasBits(sprite.intVars[0], 8) && GraphicsHelper.hasBits(blockFlags, 12)) {
            sprite.nextAction = 11;
        }
        // Falling out of the bottom of the map goes straight to action 10, so no kill is scored.
        if (sprite.y + sprite.height > world.m_pixelHeight) {
            setFlags(sprite, 256);
            sprite.nextAction = 10;
        }
        sprite.timer++;
    }

    /**
     * checkHiding adds the 8192 hiding test; 131072 always hides.
     */
    private final boolean canSeePlayer(Sprite sprite, boolean checkHiding) {
        if (checkHiding && GraphicsHelper.hasBits(player.intVars[0], 8192) || GraphicsHelper.hasBits(player.intVars[0], 131072)) {
            return false;
        }
        // Only a player level with or ahead of the enemy's facing is considered. The eye point is
        // 35 px above the enemy's y, and the aim point is the centre of the player's box 0.
        if (sprite.direction > 0 ? sprite.x <= player.x : sprite.x >= player.x) {
            int x = player.x - sprite.x;
            int y = player.y + player.boxes.y(0) + (player.boxes.height(0) >> 1) - (sprite.y - 35);
            // 10000 is 100 squared, so the range is 100 px. Example: 60 px ahead and 80 px lower
            // gives 3600 + 6400 = 10000, just in range.
            if (x * x + y * y <= 10000) {
                // y is negated because screen y grows downward. Adding 360 keeps the right-facing
                // cone a single range, 330 to 390.
                int angle = x == 0 && y == 0 ? 0 : (MathUtil.atan2(-y << 8, x << 8) >> 8) + 360;
                // Seen either by overlapping box 2 or by lying in a 60° cone: 330–390 (within 30°
                // of level, to the right) when facing right, 150–210 modulo 360 (centred on 180°)
                // when facing left. A clear line of sight is still required after that.
                if (TileMap.collides(sprite, 2, player, 0, false)
                        || (sprite.direction > 0 ? angle >= 330 && angle <= 390 : angle % 360 >= 150 && angle % 360 <= 210)) {
                    if (isLineBlocked(sprite.x, sprite.y - 35, player.x,
                            player.y + player.boxes.y(0) + (player.boxes.height(0) >> 1))) {
                        return false;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Raises alertLevel to level when level is not lower, unless the player has flag 131072.
     * Entering full alert counts in stats[2] and calls alertEnemies; its nested raiseAlert(1) runs
     * before alertLevel becomes 2, so it cannot block the rise. An equal level only restarts
     * alertTimer and cancels a queued decay.
     */
    private final void raiseAlert(int level) {
        if (!GraphicsHelper.hasBits(player.intVars[0], 131072) && level >= alertLevel) {
            if (level == 2 && alertLevel != 2) {
                stats[2]++;
                alertEnemies();
            }
            alertLevel = (byte) level;
            alertTimer = 0;
            nextAlertLevel = -1;
        }
    }

    /**
     * Applies a queued level, then schedules a one-step decay once alertTimer passes 50. Without
     * renewal, full alert lasts about 52 frames before dropping to 1, and level 1 lasts as long
     * before 0.
     */
    private final void updateAlert() {
        if (nextAlertLevel != -1) {
            alertLevel = nextAlertLevel;
            nextAlertLevel = -1;
            alertTimer = 0;
        }
        switch (alertLevel) {
            case 1:
                if (alertTimer > 50) {
                    nextAlertLevel = 0;
                }
                break;
            case 2:
                if (alertTimer > 50) {
                    nextAlertLevel = 1;
                }
                break;
            default:
                break;
        }
        alertTimer++;
    }

    private final void updateHud() {
        if (hudSprite != null) {
            // The bar's frame shows alertLevel. Both indicators are hidden first and shown again
            // only if the proximity scans find an enemy.
            hudSprite.setAnimationFrame(0, alertLevel);
            rightIndicator.visible = false;
            leftIndicator.visible = false;
            if (world.m_layers.length > 0) {
                MapLayer layer = world.m_layers[0];
                // The first pass looks for a live enemy inside a box reaching one view size beyond
                // the view, giving frame 0. The second pass uses two view sizes and gives frame 1.
                // Example with a 176-px view at viewX 0: x between -176 and 352 is near; x between
                // -352 and 528 is farther.
                for (int i = world.m_spriteLayers[1].length - 1; i >= 0; i--) {
                    Sprite sprite = world.m_spriteLayers[1][i];
                    if (!GraphicsHelper.hasBits(sprite.intVars[0], 256) && sprite.x > layer.viewX - layer.width
                            && sprite.x < layer.viewX + (layer.width << 1) && sprite.y > layer.viewY - layer.height
                            && sprite.y < layer.viewY + (layer.height << 1)) {
                        leftIndicator.visible = true;
                        leftIndicator.setAnimationFrame(3, 0);
                        break;
                    }
                }
                if (!leftIndicator.visible) {
                    for (int i = world.m_spriteLayers[1].length - 1; i >= 0; i--) {
                        Sprite sprite = world.m_spriteLayers[1][i];
                        if (!GraphicsHelper.hasBits(sprite.intVars[0], 256) && sprite.x > layer.viewX - (layer.width << 1)
                                && sprite.x < layer.viewX + (layer.width << 1) + layer.width
                                && sprite.y > layer.viewY - (layer.height << 1)
                                && sprite.y < layer.viewY + (layer.height << 1) + layer.height) {
                            leftIndicator.visible = true;
                            leftIndicator.setAnimationFrame(3, 1);
                            break;
                        }
                    }
                }
            }
            // The statusIcon frame is built from three bits, 4 for stats[7], 1 for stats[6] and 2
            // for permission bit 4, minus 1. All three give frame 6, and none hides the icon.
            int statusFlags = stats[7] > 0 ? 4 : 0;
            if (stats[6] > 0) {
                statusFlags |= 1;
            }
            if (GraphicsHelper.hasBits(permissionMask, 4)) {
                statusFlags |= 2;
            }
            if (statusFlags == 0) {
                statusIcon.visible = false;
                return;
            }
            statusIcon.visible = true;
            statusIcon.setAnimationFrame(2, statusFlags - 1);
        }
    }

    /**
     * Sets horizontal speed from the direction keys and returns the resulting vx. With momentum
     * bit 1 of byteVars[0] set, vx is kept, and only a key against the motion reverses it and
     * clears the bit. Example: vx 1024 with 16402 held becomes -1024.
     */
    private final int handleWalk(int speed) {
        if (GraphicsHelper.hasBits(player.byteVars[0], 1)) {
            if (player.vx != 0 && Input.isHeld(player.vx > 0 ? 16402 : 32840)) {
                player.byteVars[0] &= ~1;
                player.vx = -player.vx;
            }
        } else if (Input.isHeld(16402)) {
            player.vx = -speed;
        } else if (Input.isHeld(32840)) {
            player.vx = speed;
        } else {
            player.vx = 0;
        }
        // Facing follows isDown even when the speed is 0 or locked by momentum.
        if (Input.isDown(16402)) {
            if (player.orientation == 0) {
                player.transform(2);
            }
        } else if (Input.isDown(32840) && player.orientation == 2) {
            player.transform(2);
        }
        return player.vx;
    }

    /**
     * Counts effectTime down once per update. The type is cleared on the update after the time
     * reaches 0.
     */
    private final void updateEffect() {
        if (effectTime > 0) {
            effectTime--;
            return;
        }
        effectType = 0;
    }

    private final void setEffect(int effect, int time) {
        effectType = (byte) effect;
        effectTime = (byte) time;
    }

    /**
     * Picks a finisher for the first live enemy that fits, setting target and returning the code.
     * It returns -1 with target null when none fits, or at once during action 29. Behind an enemy
     * facing the same way, on the same y, within 20 px: 25, 28 or 16. Facing each other: 26 or 17.
     * Enemy 26 to 65 px lower, within 15 px: 19, 27 or 18. Jumping behind at 18 to 22 px: 29.
     */
    private final byte findFinisher() {
        if (player.action == 29) {
            return -1;
        }
        Sprite[] outers = world.getVisibleSprites(0);
        for (int n = 0; n < outers.length; n++) {
            if ((outers[n].type == 1 || outers[n].type == 2) && !GraphicsHelper.hasBits(outers[n].intVars[0], 256)) {
                int dx = Math.abs(outers[n].x - player.x);
                int dy = outers[n].y - player.y;
                if (outers[n].direction == player.direction && player.y == outers[n].y && dx < 20
                        && (player.direction > 0 ? player.x <= outers[n].x : player.x >= outers[n].x)) {
                    target = outers[n];
                    // The unlock bit equals the code: 33554432 is 1 << 25 and 268435456 is 1 <<
                    // 28. Codes 16, 17 and 19 need no bit, matching their zero price.
                    if (dx < 10 && GraphicsHelper.hasBits(unlockMask, 33554432)) {
                        return 25;
                    }
                    if (dx < 15 && GraphicsHelper.hasBits(unlockMask, 268435456)) {
                        return 28;
                    }
                    return 16;
                }
                if (outers[n].direction != player.direction && player.y == outers[n].y && dx < 20
                        && (player.direction > 0 ? player.x <= outers[n].x : player.x >= outers[n].x)) {
                    target = outers[n];
                    // 67108864 is 1 << 26. Room means a 61-px strip centred on the player at body
                    // height is free, while single points 30 px to each side at foot level are
                    // solid.
                    if (dx < 10 && GraphicsHelper.hasBits(unlockMask, 67108864)
                            && !isBlocked(player, -30, player.boxes.y(0), 61, player.boxes.height(0))
                            && isBlocked(player, -30, player.boxes.y(0) + player.boxes.height(0), 1, 1)
                            && isBlocked(player, 30, player.boxes.y(0) + player.boxes.height(0), 1, 1)) {
                        return 26;
                    }
                    return 17;
                }
                if (dx < 15 && dy >= 26 && dy < 66) {
                    target = outers[n];
                    // 134479872 is 1 << 27 | 1 << 18, the bits of codes 27 and 18. From 5 px or
                    // more away, or without those bits, the plain 19 is used.
                    if (dx >= 5 || !GraphicsHelper.hasBits(unlockMask, 134479872)) {
                        return 19;
                    }
                    // Code 27 also needs the enemy less than 46 px lower and a free 62-px strip
                    // beside the target, opposite the player's facing, with floor at both ends.
                    if (dy < 46 && GraphicsHelper.hasBits(unlockMask, 134217728)
                            && !isBlocked(target, player.direction > 0 ? -61 : 0, target.boxes.y(0), 62, target.boxes.height(0))
                            && isBlocked(target, player.direction > 0 ? -61 : 61, target.boxes.y(0) + target.boxes.height(0), 1, 1)
                            && isBlocked(target, player.direction > 0 ? 15 : -15, target.boxes.y(0) + target.boxes.height(0), 1, 1)) {
                        return 27;
                    }
                    // Without bit 18 nothing is returned for this enemy, and the scan moves on
                    // with target already set.
                    if (GraphicsHelper.hasBits(unlockMask, 262144)) {
                        return 18;
                    }
                } else if (GraphicsHelper.hasBits(unlockMask, 536870912) && player.action == 2
                        && outers[n].direction == player.direction
                        && (player.direction > 0 ? player.x <= outers[n].x : player.x >= outers[n].x) && dx > 17 && dx < 23
                        && dy > 0) {
                    target = outers[n];
                    return 29;
                }
            }
        }
        target = null;
        return -1;
    }

    /**
     * Reshapes probe's box 0 to the rectangle (x, y, w, h) relative to sprite's position and tests
     * it against tile kind 3. Offsets and sizes are stored as bytes, so they must stay within -128
     * to 127.
     */
    private final boolean isBlocked(Sprite sprite, int x, int y, int w, int h) {
        probe.boxes.kinds[0] = 3;
        probe.boxes.rects[0][0] = (byte) x;
        probe.boxes.rects[0][1] = (byte) y;
        probe.boxes.rects[0][2] = (byte) w;
        probe.boxes.rects[0][3] = (byte) h;
        probe.setPosition(sprite.fixedX, sprite.fixedY);
        return world.collidesWithTiles(probe, 0, 3, true);
    }

    /**
     * Tests a line in world pixels for obstacles. Box 0 of every layer-0 sprite always blocks; box
     * 1 blocks only a downward line (y1 < y2). Every tile in the line's bounding box, clamped to
     * the map, then blocks if its shape meets the line and its kind has bit 1, or bit 2 with a
     * downward line.
     */
    private final boolean isLineBlocked(int x1, int y1, int x2, int y2) {
        for (int i = world.m_spriteLayers[0].length - 1; i >= 0; i--) {
            Sprite solid = world.m_spriteLayers[0][i];
            if (HitBox.intersectsLine(solid.boxes.x(0) + solid.x, solid.boxes.y(0) + solid.y, solid.boxes.width(0),
                    solid.boxes.height(0), x1, y1, x2, y2)) {
                return true;
            }
            if (solid.boxes.count > 1 && HitBox.intersectsLine(solid.boxes.x(1) + solid.x, solid.boxes.y(1) + solid.y,
                    solid.boxes.width(1), solid.boxes.height(1), x1, y1, x2, y2) && y1 < y2) {
                return true;
            }
        }
        int startTileX, endTileX, startTileY, endTileY;
        if (x1 < x2) {
            startTileX = x1 / world.m_tileWidth;
            endTileX = x2 / world.m_tileWidth;
        } else {
            startTileX = x2 / world.m_tileWidth;
            endTileX = x1 / world.m_tileWidth;
        }
        if (y1 < y2) {
            startTileY = y1 / world.m_tileHeight;
            endTileY = y2 / world.m_tileHeight;
        } else {
            startTileY = y2 / world.m_tileHeight;
            endTileY = y1 / world.m_tileHeight;
        }
        if (startTileX < 0) {
            startTileX = 0;
        }
        if (endTileX >= world.m_columns) {
            endTileX = world.m_columns - 1;
        }
        if (startTileY < 0) {
            startTileY = 0;
        }
        if (endTileY >= world.m_rows) {
            endTileY = world.m_rows - 1;
        }
        int startTileLeft = startTileX * world.m_tileWidth;
        int curTileY = startTileY * world.m_tileHeight;
        for (int y = startTileY; y <= endTileY; y++) {
            int curTileX = startTileLeft;
            for (int x = startTileX; x <= endTileX; x++) {
                int tileIndex = world.getShape(x, y);
                if ((TileMap.s_tileShapes[0].kinds[tileIndex] & 3) != 0) {
                    int setIndex;
                    // The shape set is the object variant, or the tile variant when that is 0 and
                    // the cell holds no object.
                    if ((setIndex = world.getObjectVariant(x, y)) == 0 && !world.isObject(x, y)) {
                        setIndex = world.getTileVariant(x, y);
                    }
                    if (HitBox.intersectsLine(TileMap.s_tileShapes[setIndex].x(tileIndex) + curTileX,
                            TileMap.s_tileShapes[setIndex].y(tileIndex) + curTileY, TileMap.s_tileShapes[setIndex].width(tileIndex),
                            TileMap.s_tileShapes[setIndex].height(tileIndex), x1, y1, x2, y2)
                            && ((TileMap.s_tileShapes[0].kinds[tileIndex] & 1) != 0
                                    || (TileMap.s_tileShapes[0].kinds[tileIndex] & 2) != 0 && y1 < y2)) {
                        return true;
                    }
                }
                curTileX += world.m_tileWidth;
            }
            curTileY += world.m_tileHeight;
        }
        return false;
    }

    /**
     * Player flag bits tested in this class: 1 gravity, 2 jump and hiding places, 4 hook, 8 start
     * climbing, 16 drop-off check, 32 landing returns to walk, 128 dash instead of run, 256
     * after-image trail, 512 wall/ledge landing, 1024 attack, 2048 parry, 4096 ignores hazard
     * tiles and hits, 8192 unseen by checks of hiding, 16384 aim, 32768 ledge grab, 131072 unseen
     * and never alerts, 262144 charge. For enemies, 256 marks dead and 512 a finisher kill.
     */
    private final void setFlags(Sprite sprite, int flags) {
        // Player flags are ANDed with permissionMask, so bits not yet granted never reach
        // intVars[0]. Enemies are written unmasked.
        if (sprite == player) {
            flags &= permissionMask;
        }
        sprite.intVars[0] = flags;
    }

    private final void addFlags(Sprite sprite, int flags) {
        if (sprite == player) {
            flags &= permissionMask;
        }
        sprite.intVars[0] |= flags;
    }

    /**
     * Clearing is never masked, so any flag can be removed from any sprite.
     */
    private static void clearFlags(Sprite sprite, int flags) {
        sprite.intVars[0] &= ~flags;
    }

    public final void hideNotify() {}

    public final void showNotify() {}

    /**
     * Grades value against 90, 70, 50 and 30 percent of the slot's threshold, using integer
     * division. Example for slot 0 (132): above 118 gives 0, above 92 gives 1, above 66 gives 2,
     * above 39 gives 3, 1 to 39 gives 4, and 0 or less gives 5.
     */
    private final int rateScore(int slot, int value) {
        if (value <= 0) {
            return 5;
        }
        if (value > scoreThresholds[slot] * 90 / 100) {
            return 0;
        }
        if (value > scoreThresholds[slot] * 70 / 100) {
            return 1;
        }
        if (value > scoreThresholds[slot] * 50 / 100) {
            return 2;
        }
        if (value > scoreThresholds[slot] * 30 / 100) {
            return 3;
        }
        return 4;
    }

    /**
     * Gives value the player's sign: unchanged when direction is positive, negated otherwise.
     */
    private final int facing(int value) {
        if (player.direction > 0) {
            return value;
        }
        return -value;
    }

    /**
     * Adds a copy of effect template 5, showing animation id, to layer 7, where updateEffectSprite
     * removes it when the animation ends. A priority of 0 or less keeps the template's own
     * priority.
     */
    private final void spawnSprite(int id, int x, int y, int orientation, int priority) {
        Sprite effect = TileMap.s_spriteTemplates[5].copy();
        effect.setAnimation(id);
        effect.setPosition(x, y);
        effect.transform(orientation);
        if (priority > 0) {
            effect.priority = (byte) priority;
        }
        world.addSprite(7, effect);
    }

    private final void spawnSpriteAt(int id, int x, int y, int orientation) {
        spawnSprite(id, x, y, orientation, -1);
    }

    /**
     * Adds a copy of template 39 with frame id, and slot stored in param, to layer 5. With a
     * player present, x is moved randomly within 16 px until the pickup overlaps neither the
     * player nor a kind-1 tile, so it is never collected on the spot.
     */
    private final void spawnPickup(int id, int slot, int x, int y) {
        Sprite pickup = TileMap.s_spriteTemplates[39].copy();
        pickup.setAnimationFrame(0, id);
        pickup.param = (byte) slot;
        if (player != null) {
            do {
                pickup.setPosition(x + (GraphicsHelper.randomRange(-16, 16) << 8), y);
            } while (TileMap.collides(player, 0, pickup, 0, false) || world.collidesWithTiles(pickup, 0, 1, false));
        } else {
            pickup.setPosition(x, y);
        }
        world.addSprite(5, pickup);
    }

    private final void startFlash(int offset) {
        flashOffset = (byte) offset;
        flashTimer = 0;
    }

    /**
     * On entering full alert, each visible live enemy that is patrolling, standing or looking
     * around turns toward the player and becomes suspicious (6). Shooters in action 12 become
     * suspicious without turning.
     */
    private void alertEnemies() {
        rightIndicator.visible = true;
        Sprite[] outers = world.getVisibleSprites(0);
        for (int index = outers.length - 1; index >= 0; index--) {
            if ((outers[index].type == 1 || outers[index].type == 2) && !GraphicsHelper.hasBits(outers[index].intVars[0], 256)) {
                if (outers[index].action == 12) {
                    outers[index].nextAction = 6;
                } else if (outers[index].action == 1 || outers[index].action == 11 || outers[index].action == 13) {
                    if (outers[index].direction > 0 ? outers[index].x > player.x : outers[index].x < player.x) {
                        outers[index].transform(2);
                    }
                    outers[index].nextAction = 6;
                    raiseAlert(1);
                }
            }
        }
    }

    /**
     * Moves the letterbox 3 px per frame. Opening from 0 takes 11 frames to reach 33 and moves the
     * HUD 44 px down; closing reverses it. Both directions move the HUD 4 px per step, so
     * reversing halfway stays balanced.
     */
    private final void updatePanel() {
        if (nextPanelState != -1) {
            panelState = nextPanelState;
            panelTimer = 0;
            nextPanelState = -1;
        }
        switch (panelState) {
            case 2:
                if (panelHeight > 0) {
                    panelHeight -= 3;
                    if (hudSprite != null) {
                        hudSprite.moveBy(0, -1024);
                    }
                }
                if (panelHeight <= 0) {
                    nextPanelState = 0;
                    panelSide = 0;
                }
                break;
            case 3:
                if (panelHeight < 33) {
                    panelHeight += 3;
                    if (hudSprite != null) {
                        hudSprite.moveBy(0, 1024);
                    }
                }
                if (panelHeight >= 33) {
                    nextPanelState = 1;
                }
                break;
            default:
                break;
        }
        panelTimer++;
    }

    /**
     * Dispatches every sprite of layers 7 down to 0, last index first, by type. Type -1 (trail
     * copies) is skipped. The listed types run every frame, and the rest update only while on
     * screen, plain ones just stepping their animation. Type 0 calls updatePlayer, which always
     * works on the player field.
     */
    private final void updateSprites() {
        for (int group = 7; group >= 0; group--) {
            Sprite[] layerSprites = world.m_spriteLayers[group];
            for (int spriteIndex = layerSprites.length - 1; spriteIndex >= 0; spriteIndex--) {
                Sprite sprite = layerSprites[spriteIndex];
                switch (sprite.type) {
                    case -1:
                        break;
                    case 0:
                        updatePlayer();
                        break;
                    case 1:
                    case 2:
                        updateEnemy(sprite);
                        break;
                    case 5:
                        updateEffectSprite(sprite);
                        break;
                    case 10:
                        updateMarker(sprite);
                        break;
                    case 21:
                        updateProjectile(sprite);
                        break;
                    case 22:
                        updateHook(sprite);
                        break;
                    case 31:
                        updateCursor(sprite);
                        break;
                    case 43:
                        updateCollectible(sprite);
                        break;
                    case 44:
                        updateGate(sprite);
                        break;
                    case 45:
                        updateKey(sprite);
                        break;
                    case 46:
                        updateSpawner(sprite);
                        break;
                    case 47:
                        updateOrb(sprite);
                        break;
                    default:
                        if (sprite.onScreen) {
                            switch (sprite.type) {
                                case 12:
                                case 27:
                                case 32:
                                    updateHidingPlace(sprite);
                                    break;
                                case 17:
                                    updateSpring(sprite);
                                    break;
                                case 23:
                                    updateShooter(sprite);
                                    break;
                                case 24:
                                    updateWalker(sprite);
                                    break;
                                case 39:
                                    updatePickup(sprite);
                                    break;
                                case 40:
                                    break;
                                default:
                                    sprite.stepFrame();
                                    break;
                            }
                        }
                        break;
                }
            }
        }
    }

    private final void updateOrb(Sprite sprite) {
        switch (sprite.action) {
            case 0:
                // An orb group is removed at once in a slot already cleared.
                if (GraphicsHelper.hasBits(Input.getRecordByte(2), 1 << Input.getRecordByte(0))) {
                    world.removeSprite(5, sprite);
                    return;
                }
                sprite.action = 1;
                // Frames 1 to 4 are four copies, so five orbs share the circle.
                for (int index = 1; index < 5; index++) {
                    Sprite mark = sprite.copy();
                    mark.setAnimationFrame(0, index);
                    mark.action = 1;
                    world.addSprite(5, mark);
                }
                return;
            case 1:
                // orbit around the spawn point
                sprite.x = (short) (sprite.fixedX + 16 * MathUtil.cos((360 * sprite.frame / 5 << 8) + (Input.getTick() << 8 << 3)) >> 8);
                sprite.y = (short) (sprite.fixedY + 16 * MathUtil.sin((360 * sprite.frame / 5 << 8) + (Input.getTick() << 8 << 3)) >> 8);
                // Touching one orb collects it and sends the rest homing. Their fixed positions
                // are reset to where they are drawn, so homing starts from there.
                if (sprite.onScreen && TileMap.collides(sprite, 0, player, 0, false)) {
                    world.removeSprite(5, sprite);
                    for (int index = world.m_spriteLayers[5].length - 1; index >= 0; index--) {
                        if (world.m_spriteLayers[5][index].type == 47) {
                            world.m_spriteLayers[5][index].action = 2;
                            world.m_spriteLayers[5][index].setPosition(world.m_spriteLayers[5][index].x << 8,
                                    world.m_spriteLayers[5][index].y << 8);
                        }
                    }
                    return;
                }
                break;
            case 2:
                // Homing moves one eighth of the remaining distance per frame toward the player's
                // middle height. Collecting the last orb sets value 1 in level variable (2,0).
                sprite.moveBy(player.fixedX - sprite.fixedX >> 3, player.y - (player.boxes.height(0) >> 1) - sprite.y << 8 >> 3);
                if (sprite.onScreen && TileMap.collides(sprite, 0, player, 0, false)) {
                    world.removeSprite(5, sprite);
                    int count = 0;
                    for (int index = world.m_spriteLayers[5].length - 1; index >= 0; index--) {
                        if (world.m_spriteLayers[5][index].type == 47) {
                            count++;
                        }
                    }
                    if (count == 0) {
                        world.setVariable(2, 0, world.getVariable(2, 0) | 1);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Uses nextAction as its state: 0 first frame, 1 waiting for the player, 3 waiting for the
     * player to leave, 4 rising, 2 finished.
     */
    private final void updateGate(Sprite sprite) {
        switch (sprite.nextAction) {
            case 0:
                // Already passed in this run: the gate starts 48 px higher and stays in 2.
                if (GraphicsHelper.hasBits(collectFlags, 128)) {
                    sprite.y -= 48;
                    break;
                }
                sprite.nextAction = 1;
                return;
            case 1:
                // Reaching the gate without all six collectibles (bits 0 to 5 set, bit 6 clear)
                // sets value 8 in level variable (2,0), reports the count in (2,1) and skips the
                // next snapshot. With all six it sets 0x10, writes 0 and marks bit 7.
                if (TileMap.collides(player, 0, sprite, 1, false)) {
                    if ((collectFlags & 0x7f) != 63) {
                        world.setVariable(2, 0, world.getVariable(2, 0) | 8);
                        int itemCount = 0;
                        for (int index = 0; index < 6; index++) {
                            if (GraphicsHelper.hasBits(collectFlags, 1 << index)) {
                                itemCount++;
                            }
                        }
                        world.setVariable(2, 1, itemCount);
                        snapshotOnLeave = false;
                    } else {
                        world.setVariable(2, 0, world.getVariable(2, 0) | 0x10);
                        world.setVariable(2, 1, 0);
                        collectFlags |= 0x80;
                    }
                    sprite.nextAction = 3;
                    return;
                }
                return;
            case 3:
                if (!TileMap.collides(player, 0, sprite, 1, false)) {
                    sprite.nextAction = 1;
                    return;
                }
                return;
            case 4:
                if (sprite.y + 48 << 8 > sprite.fixedY) {
                    sprite.y -= 4;
                    return;
                }
                break;
            default:
                return;
        }
        sprite.nextAction = 2;
    }

    private final void updateSpawner(Sprite sprite) {
        switch (sprite.nextAction) {
            case 0:
                if (!GraphicsHelper.hasBits(world.getVariable(2, 0), 2)) {
                    world.removeSprite(3, sprite);
                } else {
                    sprite.vy = 25600;
                    world.moveSprite(sprite, -1, true);
                    sprite.setAnimation(sprite.param);
                }
                sprite.nextAction = -1;
                return;
            case 1:
                if (sprite.timer % 15 == 0) {
                    spawnSpriteAt(sprite.orientation == 0 ? 18 : 19, sprite.x + (sprite.orientation == 0 ? 20 : -20) << 8,
                            sprite.y + 30 << 8, 0);
                }
                sprite.timer++;
                break;
            default:
                break;
        }
    }

    private final void updateKey(Sprite sprite) {
        sprite.y = (short) (sprite.fixedY + 2 * MathUtil.sin(Input.getTick() + (sprite.frame << 3) << 8 << 4) >> 8);
        if (sprite.param >= 0) {
            if (TileMap.collides(player, 0, sprite, 1, false)) {
                permissionMask |= 1 << sprite.param;
                world.removeSprite(5, sprite);
                world.setVariable(2, 0, world.getVariable(2, 0) | 1);
                return;
            }
            if (GraphicsHelper.hasBits(permissionMask, 1 << sprite.param)) {
                world.removeSprite(5, sprite);
            }
        }
    }

    private final void updateCollectible(Sprite sprite) {
        sprite.y = (short) (sprite.fixedY + 2 * MathUtil.sin(Input.getTick() + (sprite.frame << 3) << 8 << 4) >> 8);
        if (TileMap.collides(player, 0, sprite, 1, false) || GraphicsHelper.hasBits(collectFlags, 1 << sprite.param)) {
            collectFlags |= 1 << sprite.param;
            world.removeSprite(5, sprite);
        }
    }

    private final void updatePickup(Sprite sprite) {
        sprite.y = (short) (sprite.fixedY + 2 * MathUtil.sin(Input.getTick() + (sprite.frame << 3) << 8 << 4) >> 8);
        if (player != null && TileMap.collides(player, 0, sprite, 0, false)) {
            switch (sprite.frame) {
                case 0:
                    stats[5]++;
                    // Frame 0 marks its enemy index in the slot's slotPickups entry.
                    slotPickups[world.getVariable(0, 1) >> 8 & 0xf] |= 1 << sprite.param;
                    break;
                case 1:
                    if (stats[6] < 9) {
                        stats[6]++;
                    }
                    break;
                case 2:
                    if (stats[7] < 9) {
                        stats[7]++;
                    }
                    break;
                default:
                    break;
            }
            world.removeSprite(5, sprite);
        }
    }

    private static void updateMarker(Sprite sprite) {
        if (sprite.action == 0) {
            sprite.setAnimationFrame(0, sprite.param);
            sprite.action = -1;
        }
    }

    private final void updateCursor(Sprite sprite) {
        short prevX = sprite.x;
        short prevY = sprite.y;
        sprite.setPosition(sprite.fixedX, sprite.fixedY);
        if (Input.isDown(61780)) {
            sprite.action = 0;
            sprite.timer++;
            int step = sprite.timer > 5 ? 1024 : 256;
            if (Input.isDown(16400)) {
                sprite.moveBy(-step, 0);
            }
            if (Input.isDown(32832)) {
                sprite.moveBy(step, 0);
            }
            if (Input.isDown(4100)) {
                sprite.moveBy(0, -step);
            }
            if (Input.isDown(8448)) {
                sprite.moveBy(0, step);
            }
            if (player.direction > 0 ? sprite.x < player.x : sprite.x > player.x) {
                player.transform(2);
            }
        } else {
            sprite.timer = 0;
            sprite.action = -1;
        }
        int distance = (sprite.x - player.x) * (sprite.x - player.x)
                + (sprite.y - (player.y + player.boxes.y(0))) * (sprite.y - (player.y + player.boxes.y(0)));
        distance -= 22500;
        if (stats[6] > 0 && distance >= 0 && distance < 122500
                && !isLineBlocked(player.x, player.y + player.boxes.y(0), sprite.x, sprite.y)) {
            sprite.setAnimationFrame(0, 0);
            if (sprite.action == -1) {
                // aim wobbles more the farther the cursor is
                sprite.x = (short) (prevX + GraphicsHelper.randomRange(-2, 2));
                if (sprite.x < MathUtil.toInt(sprite.fixedX) - (distance >> 14)) {
                    sprite.x = (short) (MathUtil.toInt(sprite.fixedX) - (distance >> 14));
                } else if (sprite.x > MathUtil.toInt(sprite.fixedX) + (distance >> 14)) {
                    sprite.x = (short) (MathUtil.toInt(sprite.fixedX) + (distance >> 14));
                }
                sprite.y = (short) (prevY + GraphicsHelper.randomRange(-2, 2));
                if (sprite.y < MathUtil.toInt(sprite.fixedY) - (distance >> 14)) {
                    sprite.y = (short) (MathUtil.toInt(sprite.fixedY) - (distance >> 14));
                } else if (sprite.y > MathUtil.toInt(sprite.fixedY) + (distance >> 14)) {
                    sprite.y = (short) (MathUtil.toInt(sprite.fixedY) + (distance >> 14));
                }
            }
            if (Input.wasPressed(262176)) {
                startFlash(2);
                stats[6]--;
                stats[4]++;
                Sprite[] outers = world.getVisibleSprites(0);
                for (int o = outers.length - 1; o >= 0; o--) {
                    if ((outers[o].type == 1 || outers[o].type == 2) && !GraphicsHelper.hasBits(outers[o].intVars[0], 256)
                            && TileMap.collides(sprite, 0, outers[o], 0, false)) {
                        target = outers[o];
                        if (sprite.y >= target.y + target.boxes.y(0) && sprite.y <= target.y + target.boxes.y(0) + 6
                                && Math.abs(sprite.x - target.x) <= 3) {
                            finisherCode = 127;
                        } else {
                            finisherCode = -1;
                        }
                        modeTimer = -1;
                        world.removeSprite(4, sprite);
                        break;
                    }
                }
            }
        } else {
            sprite.setAnimationFrame(0, 1);
        }
        if (Input.wasPressed(1024) || alertLevel == 2 || Input.wasPressed(262176) && target == null) {
            world.removeSprite(4, sprite);
            nextMode = 0;
            if (player.animId != 4 && player.animId != 5) {
                player.nextAction = 1;
            } else {
                player.nextAction = 4;
            }
            Input.clearKeys();
        }
    }

    private final void updateWalker(Sprite sprite) {
        if (sprite.timer >= 1) {
            if (sprite.timer == 1) {
                sprite.animate();
            } else {
                if (!world.collidesWithTiles(sprite, 1, 3, true)
                        || TileMap.collides(sprite, 0, player, 0, false) && sprite.orientation != player.orientation) {
                    sprite.transform(2);
                }
                sprite.moveBy(sprite.direction > 0 ? 2560 : -2560, 0);
            }
        }
        sprite.timer++;
    }

    private final void updateShooter(Sprite sprite) {
        if (sprite.timer == 0) {
            if (GraphicsHelper.randomRange(0, 100) < 5) {
                sprite.timer++;
            }
        } else {
            sprite.timer++;
            if (sprite.timer < 10) {
                sprite.setAnimationFrame(0, GraphicsHelper.randomRange(0, 1));
            } else if (sprite.timer == 10) {
                sprite.setAnimationFrame(0, 0);
                Sprite shot = TileMap.s_spriteTemplates[24].copy();
                shot.transform(sprite.orientation);
                shot.setPosition(sprite.fixedX, sprite.fixedY);
                world.addSprite(5, shot);
            } else if (sprite.timer > 30) {
                sprite.timer = 0;
            }
        }
        Sprite[] shots = world.getVisibleSprites(0);
        for (int index = shots.length - 1; index >= 0; index--) {
            if (shots[index].type == 24 && shots[index].orientation != sprite.orientation
                    && TileMap.collides(shots[index], 0, sprite, 0, false)) {
                world.removeSprite(5, shots[index]);
            }
        }
    }

    private final void updateHook(Sprite icon) {
        if (icon.nextAction != -1) {
            icon.action = icon.nextAction;
            icon.nextAction = -1;
            icon.timer = 0;
            switch (icon.action) {
                case 1: {
                    icon.visible = true;
                    icon.setPosition(player.fixedX, player.y + player.boxes.y(0) - 2 << 8);
                    hookAnchor = null;
                    int bestDist = 6400;
                    for (int index = world.m_spriteLayers[4].length - 1; index >= 0; index--) {
                        Sprite anchor = world.m_spriteLayers[4][index];
                        int distance;
                        if (anchor.type == 10 && Math.abs(icon.x - anchor.x) <= 80
                                && (player.direction > 0 ? icon.x <= anchor.x : icon.x >= anchor.x) && icon.y + 16 > anchor.y
                                && icon.y - anchor.y <= 80
                                && (distance = (icon.x - anchor.x) * (icon.x - anchor.x) + (icon.y - anchor.y) * (icon.y - anchor.y)) < bestDist) {
                            hookAnchor = anchor;
                            bestDist = distance;
                        }
                    }
                    if (hookAnchor != null) {
                        icon.vx = hookAnchor.fixedX - icon.fixedX >> 1;
                        icon.vy = hookAnchor.fixedY - icon.fixedY + 512 >> 1;
                        break;
                    }
                    icon.vx = 0;
                    icon.vy = -10240;
                    break;
                }
                case 2:
                    // rope length and swing angle
                    icon.intVars[0] = MathUtil.sqrt(MathUtil.mul(player.fixedX - icon.fixedX, player.fixedX - icon.fixedX)
                            + MathUtil.mul(player.fixedY - icon.fixedY + (player.boxes.y(0) - 2 << 8),
                                    player.fixedY - icon.fixedY + (player.boxes.y(0) - 2 << 8)));
                    icon.intVars[1] = MathUtil.atan2(Math.abs(icon.fixedX - player.fixedX),
                            player.fixedY - icon.fixedY + (player.boxes.y(0) - 2 << 8));
                    if (player.fixedX < icon.fixedX) {
                        icon.intVars[1] = -icon.intVars[1];
                    }
                    icon.intVars[2] = 0;
                    break;
                case 3:
                    icon.setPosition(icon.fixedX + player.fixedX >> 1, icon.y + player.y + player.boxes.y(0) - 2 << 8 >> 1);
                    break;
                case 4:
                    if (player.direction > 0 ? player.x > icon.x : player.x < icon.x) {
                        player.transform(2);
                    }
                    break;
                default:
                    break;
            }
        }
        switch (icon.action) {
            case 0:
                if (Input.wasPressed(1) && GraphicsHelper.hasBits(player.intVars[0], 4)) {
                    icon.nextAction = 1;
                    player.nextAction = 25;
                }
                break;
            case 1:
                if (world.moveSprite(icon, -1, true) != 0) {
                    icon.nextAction = 3;
                    break;
                }
                if (icon.timer == 1) {
                    // Attach only if an anchor was found and the player is within 80 px of the
                    // hook: 1638400 is 6400 << 8, the same 80-pixel squared radius as bestDist
                    // above, in the scale of the squared sum built with MathUtil.mul.
                    if (hookAnchor != null && MathUtil.mul(player.fixedX - icon.fixedX, player.fixedX - icon.fixedX)
                            + MathUtil.mul(player.fixedY - icon.fixedY + (player.boxes.y(0) - 2 << 8),
                                    player.fixedY - icon.fixedY + (player.boxes.y(0) - 2 << 8)) <= 1638400) {
                        icon.nextAction = 2;
                        player.nextAction = 8;
                        break;
                    }
                    hookAnchor = null;
                    icon.nextAction = 3;
                }
                break;
            case 2:
                if (Input.wasPressed(262176)) {
                    icon.nextAction = 4;
                    break;
                }
                if (player.action != 8) {
                    icon.nextAction = 3;
                    break;
                }
                icon.intVars[2] += -MathUtil.mul(32768, MathUtil.sin(icon.intVars[1]));
                if (Input.isHeld(16400)) {
                    if (player.direction > 0) {
                        player.transform(2);
                    }
                    icon.intVars[2] -= 4096;
                } else if (Input.isHeld(32832)) {
                    if (player.direction < 0) {
                        player.transform(2);
                    }
                    icon.intVars[2] += 4096;
                } else if (Input.isHeld(4100)) {
                    if (icon.intVars[0] > 512) {
                        icon.intVars[0] -= 512;
                    } else {
                        icon.intVars[0] = 1;
                    }
                } else if (Input.isHeld(8448) && icon.intVars[0] < 20480) {
                    icon.intVars[0] += 512;
                }
                if (icon.intVars[2] > 0) {
                    icon.intVars[2] -= 1024;
                } else if (icon.intVars[2] < 0) {
                    icon.intVars[2] += 1024;
                }
                if (Math.abs(icon.intVars[2]) <= 1024 && Math.abs(icon.intVars[1]) < 512) {
                    icon.intVars[1] = 0;
                } else {
                    icon.intVars[1] += MathUtil.div(icon.intVars[2], icon.intVars[0]);
                }
                if (groundFlags != 0) {
                    if (groundFlags == 2) {
                        icon.intVars[0] = MathUtil.sqrt(MathUtil.mul(player.fixedX - icon.fixedX, player.fixedX - icon.fixedX)
                                + MathUtil.mul(player.fixedY - icon.fixedY + (player.boxes.y(0) - 2 << 8),
                                        player.fixedY - icon.fixedY + (player.boxes.y(0) - 2 << 8)));
                    } else {
                        icon.nextAction = 3;
                    }
                }
                if (icon.intVars[1] < -23040) {
                    icon.intVars[1] = -23040;
                    icon.intVars[2] = 0;
                } else if (icon.intVars[1] > 23040) {
                    icon.intVars[1] = 23040;
                    icon.intVars[2] = 0;
                }
                player.vx = icon.fixedX + MathUtil.mul(icon.intVars[0], MathUtil.sin(icon.intVars[1])) - player.fixedX;
                player.vy = icon.fixedY + MathUtil.mul(icon.intVars[0], MathUtil.cos(icon.intVars[1]))
                        - (player.fixedY + (player.boxes.y(0) - 2 << 8));
                if (Input.wasPressed(1)) {
                    icon.nextAction = 3;
                    if (Math.abs(player.vx) >= 256) {
                        player.byteVars[0] |= 1;
                    }
                }
                break;
            case 3:
                if (icon.timer == 1) {
                    icon.nextAction = 0;
                    icon.visible = false;
                    if (player.action != 20 && player.action != -1) {
                        player.setAnimation(3);
                        if (hookAnchor == null) {
                            player.nextAction = 27;
                        } else if (GraphicsHelper.hasBits(player.intVars[0], 8) && world.collidesWithTiles(player, 3, 1, false)) {
                            player.nextAction = 9;
                        } else if (!GraphicsHelper.hasBits(player.intVars[0], 131072)) {
                            player.nextAction = 2;
                        }
                    }
                    hookAnchor = null;
                }
                break;
            case 4:
                // reel in
                if (icon.intVars[0] >= 7680) {
                    icon.intVars[0] -= 7680;
                    if (groundFlags != 0) {
                        icon.nextAction = 3;
                        icon.visible = false;
                        if (Math.abs(player.vx) > 1024) {
                            player.vx = facing(1024);
                        }
                        player.vy = -2048;
                        break;
                    }
                    player.vx = icon.fixedX + MathUtil.mul(icon.intVars[0], MathUtil.sin(icon.intVars[1])) - player.fixedX;
                    player.vy = icon.fixedY + MathUtil.mul(icon.intVars[0], MathUtil.cos(icon.intVars[1]))
                            - (player.fixedY + (player.boxes.y(0) - 2 << 8));
                    break;
                }
                icon.intVars[0] = 0;
                icon.nextAction = 3;
                icon.visible = false;
                player.setPosition(icon.fixedX, icon.y + player.boxes.height(0) + 2 << 8);
                if (Math.abs(player.vx) > 1024) {
                    player.vx = facing(1024);
                }
                player.vy = -2048;
                break;
            default:
                break;
        }
        icon.timer++;
    }

    private final void updateProjectile(Sprite sprite) {
        if (sprite.timer > 0) {
            if (sprite.vx == 0) {
                world.removeSprite(4, sprite);
            }
            world.moveSprite(sprite, 1, true);
        }
        sprite.timer++;
    }

    private final void updateHidingPlace(Sprite sprite) {
        if (Input.isDown(4100) && GraphicsHelper.hasBits(player.intVars[0], 2) && TileMap.collides(player, 0, sprite, 1, false)) {
            clearFlags(player, 2);
            player.nextAction = 24;
        }
    }

    private final void updateSpring(Sprite sprite) {
        if (sprite.nextAction != -1) {
            sprite.action = sprite.nextAction;
            sprite.nextAction = -1;
            sprite.timer = 0;
            switch (sprite.action) {
                case 0:
                    sprite.y = (short) MathUtil.toInt(sprite.fixedY);
                    break;
                default:
                    break;
            }
        }
        switch (sprite.action) {
            case 0:
                if (TileMap.collides(player, 1, sprite, 2, false)) {
                    sprite.action = 1;
                    sprite.timer = 0;
                    break;
                }
                sprite.timer++;
                return;
            case 1:
                break;
            default:
                sprite.timer++;
                return;
        }
        if (!TileMap.collides(player, 1, sprite, 2, false)) {
            sprite.nextAction = 0;
        } else if (sprite.timer <= 32) {
            sprite.y = (short) MathUtil.toInt(512 - (2 - (sprite.timer >> 4)) * MathUtil.cos(sprite.timer << 8 << 5) + sprite.fixedY);
            player.setPosition(player.fixedX, sprite.y - 1 << 8);
        }
        sprite.timer++;
    }

    private final void updateEffectSprite(Sprite sprite) {
        if (sprite.animate()) {
            world.removeSprite(7, sprite);
        }
    }

    private final void updateFinisher() {
        switch (finisherCode) {
            case 16:
                switch (modeTimer) {
                    case 0:
                        player.vx = facing(-2048);
                        world.moveSprite(player, -1, false);
                        break;
                    case 1:
                        player.delay = 12;
                        spawnSpriteAt(5, player.fixedX, player.fixedY, 0);
                        spawnSpriteAt(5, player.fixedX, player.fixedY, 2);
                        target.setAnimationFrame(5, 0);
                        break;
                    case 3:
                        Sound.play(2);
                        break;
                    case 5:
                        spawnSpriteAt(6, player.fixedX, player.fixedY, 0);
                        break;
                    case 14:
                        Sound.play(0);
                        setEffect(3, 2);
                        player.delay = 10;
                        spawnSpriteAt(9, player.fixedX + facing(1280), player.y - 8 << 8, player.orientation);
                        break;
                    case 26:
                        Sound.play(3);
                        player.delay = 6;
                        spawnSpriteAt(10, player.fixedX, player.fixedY, player.orientation);
                        break;
                    case 34:
                        player.delay = 4;
                        break;
                    case 38:
                        player.delay = 4;
                        break;
                    default:
                        break;
                }
                if (modeTimer >= 14 && modeTimer < 38 && modeTimer % 3 == 0) {
                    spawnSprite(11, target.fixedX, target.y - 5 << 8, target.orientation, 3);
                    return;
                }
                break;
            case 17:
                switch (modeTimer) {
                    case 1:
                        player.delay = 12;
                        spawnSpriteAt(5, player.fixedX, player.fixedY, 0);
                        spawnSpriteAt(5, player.fixedX, player.fixedY, 2);
                        break;
                    case 3:
                        Sound.play(2);
                        break;
                    case 5:
                        spawnSpriteAt(6, player.fixedX, player.fixedY, 0);
                        break;
                    case 13:
                        Sound.play(0);
                        setEffect(3, 2);
                        player.delay = 10;
                        spawnSpriteAt(7, player.fixedX, player.fixedY, 0);
                        target.setAnimationFrame(5, 0);
                        break;
                    case 25:
                        Sound.play(3);
                        player.delay = 6;
                        spawnSpriteAt(10, player.fixedX, player.fixedY, player.orientation);
                        break;
                    case 33:
                        player.delay = 4;
                        break;
                    case 37:
                        player.delay = 4;
                        break;
                    default:
                        break;
                }
                if (modeTimer >= 13 && modeTimer < 37 && modeTimer % 3 == 0) {
                    spawnSprite(11, target.fixedX, target.y - 5 << 8, player.orientation, 3);
                    return;
                }
                break;
            case 18:
                switch (modeTimer) {
                    case 0:
                        player.moveBy(0, -6400);
                        break;
                    case 3:
                        player.delay = 4;
                        break;
                    case 7:
                        player.delay = 12;
                        spawnSpriteAt(5, player.fixedX, player.fixedY, 0);
                        spawnSpriteAt(5, player.fixedX, player.fixedY, 2);
                        break;
                    case 9:
                        Sound.play(2);
                        break;
                    case 11:
                        spawnSpriteAt(6, player.fixedX, player.fixedY, 0);
                        break;
                    case 19:
                        Sound.play(0);
                        setEffect(3, 2);
                        player.delay = 10;
                        spawnSpriteAt(7, player.fixedX, player.fixedY + 3072, player.orientation);
                        break;
                    case 29:
                        player.delay = 4;
                        break;
                    case 33:
                        player.moveBy(0, 1280);
                        break;
                    case 36:
                        Sound.play(3);
                        player.delay = 6;
                        spawnSpriteAt(10, player.fixedX, player.fixedY, player.orientation);
                        break;
                    case 44:
                        player.delay = 4;
                        break;
                    case 48:
                        player.delay = 4;
                        break;
                    default:
                        break;
                }
                if (modeTimer >= 29 && modeTimer < 33) {
                    player.vy += 512;
                    player.applyVelocity();
                }
                if (modeTimer >= 19 && modeTimer < 48 && modeTimer % 3 == 0) {
                    spawnSprite(11, target.fixedX, target.y - 5 << 8, 0, 3);
                    spawnSprite(11, target.fixedX, target.y - 5 << 8, 2, 3);
                    return;
                }
                break;
            case 19:
                switch (modeTimer) {
                    case 0:
                        player.delay = 4;
                        player.moveBy(0, -7168);
                        target.setAnimation(0);
                        break;
                    case 4:
                        player.moveBy(0, 1280);
                        break;
                    case 5:
                        player.delay = 12;
                        spawnSpriteAt(5, player.fixedX, player.fixedY, 0);
                        spawnSpriteAt(5, player.fixedX, player.fixedY, 2);
                        break;
                    case 7:
                        Sound.play(2);
                        break;
                    case 9:
                        spawnSpriteAt(6, player.fixedX, player.fixedY, 0);
                        break;
                    case 17:
                        Sound.play(0);
                        setEffect(3, 2);
                        player.delay = 10;
                        spawnSpriteAt(9, player.fixedX, player.y + 11 << 8, player.orientation);
                        break;
                    case 27:
                        player.delay = 4;
                        break;
                    case 31:
                        player.moveBy(0, 768);
                        break;
                    case 34:
                        Sound.play(3);
                        player.delay = 6;
                        spawnSpriteAt(10, player.fixedX, player.fixedY, player.orientation);
                        break;
                    case 42:
                        player.delay = 4;
                        break;
                    case 46:
                        player.delay = 4;
                        break;
                    default:
                        break;
                }
                if (modeTimer >= 27 && modeTimer < 31) {
                    player.vy += 512;
                    player.applyVelocity();
                }
                if (modeTimer >= 17 && modeTimer < 46 && modeTimer % 3 == 0) {
                    spawnSprite(11, target.fixedX, target.y - 5 << 8, player.orientation, 3);
                    return;
                }
                break;
            case 25:
                switch (modeTimer) {
                    case 13:
                        target.setAnimation(5);
                        break;
                    case 17:
                        target.vx = 0;
                        target.vy = -2048;
                        target.animate();
                    case 18:
                    case 19:
                    case 20:
                        target.applyVelocity();
                        target.vy += 512;
                        break;
                    case 35:
                        target.vy = 2048;
                    case 36:
                        target.applyVelocity();
                        break;
                    case 44:
                        target.launch();
                        break;
                    case 48:
                        player.delay = 10;
                        target.moveBy(0, 1024);
                        break;
                    default:
                        break;
                }
                switch (modeTimer) {
                    case 0:
                        player.vx = facing(-2560);
                        world.moveSprite(player, -1, false);
                        break;
                    case 1:
                        player.delay = 12;
                        spawnSpriteAt(5, player.fixedX, player.fixedY, 0);
                        spawnSpriteAt(5, player.fixedX, player.fixedY, 2);
                        break;
                    case 3:
                        Sound.play(2);
                        break;
                    case 5:
                        spawnSpriteAt(6, player.fixedX, player.fixedY, 0);
                        break;
                    case 13:
                    case 44:
                        player.delay = 4;
                        spawnSpriteAt(1, player.fixedX, player.fixedY, player.orientation);
                        spawnSpriteAt(9, target.fixedX, target.fixedY, target.orientation);
                        break;
                    case 18:
                        player.delay = 2;
                    case 19:
                        player.moveBy(0, -4096);
                        break;
                    case 24:
                    case 37:
                        player.delay = 7;
                        spawnSpriteAt(5, player.fixedX, player.fixedY, 0);
                        spawnSpriteAt(5, player.fixedX, player.fixedY, 2);
                        break;
                    case 31:
                        player.delay = 4;
                        spawnSpriteAt(9, target.fixedX, target.fixedY, target.orientation);
                        spawnSprite(11, target.fixedX, target.fixedY, 0, 3);
                        break;
                    case 35:
                    case 36:
                        player.moveBy(0, 4096);
                        break;
                    case 60:
                        Sound.play(3);
                        player.delay = 6;
                        spawnSpriteAt(10, player.fixedX, player.fixedY, player.orientation);
                        break;
                    case 68:
                        player.delay = 4;
                        break;
                    case 72:
                        player.delay = 4;
                        break;
                    default:
                        break;
                }
                if (modeTimer == 13 || modeTimer == 31 || modeTimer == 44) {
                    setEffect(3, 2);
                    Sound.play(0);
                }
                if (modeTimer >= 44 && modeTimer < 72 && modeTimer % 3 == 0) {
                    spawnSprite(11, target.fixedX, target.y - 5 << 8, target.orientation, 3);
                    return;
                }
                break;
            case 26:
                switch (modeTimer) {
                    case 0:
                        player.moveBy(facing(-3840), 0);
                        break;
                    case 1:
                        player.delay = 12;
                        spawnSpriteAt(5, player.fixedX, player.fixedY, 0);
                        spawnSpriteAt(5, player.fixedX, player.fixedY, 2);
                        break;
                    case 3:
                        Sound.play(2);
                        break;
                    case 5:
                        spawnSpriteAt(6, player.fixedX, player.fixedY, 0);
                        break;
                    case 13:
                        afterImageEnabled = true;
                        player.delay = 31;
                        target.setAnimationFrame(5, 0);
                        break;
                    case 44:
                        afterImageEnabled = false;
                        player.delay = 7;
                        spawnSpriteAt(5, player.fixedX, player.fixedY, 0);
                        spawnSpriteAt(5, player.fixedX, player.fixedY, 2);
                        break;
                    case 51:
                        setEffect(1, 3);
                        player.delay = 13;
                    case 52:
                        player.moveBy(facing(3072), 0);
                        break;
                    case 53:
                        spawnSpriteAt(7, target.fixedX, target.fixedY, 0);
                    case 54:
                        Sound.play(0);
                        setEffect(2, 1);
                        player.moveBy(facing(768), 0);
                        break;
                    case 55:
                        setEffect(1, 11);
                        player.vx = facing(768);
                        break;
                    case 66:
                        Sound.play(3);
                        player.delay = 6;
                        spawnSpriteAt(10, player.fixedX, player.fixedY, player.orientation);
                        break;
                    case 74:
                        player.delay = 4;
                        break;
                    case 78:
                        Sound.play(4);
                        player.delay = 12;
                        break;
                    case 88:
                        spawnSprite(11, target.fixedX, target.fixedY, target.orientation, 3);
                        break;
                    default:
                        break;
                }
                if (modeTimer >= 13 && modeTimer < 44) {
                    player.moveBy(facing(3840), 0);
                    int beat = (modeTimer - 13 + 1) % 4;
                    Sound.play(0);
                    if (beat == 0) {
                        target.transform(2);
                    } else if (beat == 1) {
                        spawnSpriteAt(GraphicsHelper.randomRange(0, 2) == 0 ? 7 : 9, target.fixedX, target.fixedY,
                                GraphicsHelper.randomRange(0, 1) << 1);
                        spawnSprite(13, target.x + GraphicsHelper.randomRange(-5, 5) << 8,
                                target.y + GraphicsHelper.randomRange(-10, 10) << 8, 0, 3);
                        setEffect(3, 2);
                    } else if (beat == 3) {
                        player.transform(2);
                    }
                }
                if (modeTimer >= 55 && modeTimer <= 59) {
                    world.moveSprite(player, -1, false);
                }
                if (modeTimer >= 78 && modeTimer < 82) {
                    spawnSprite(12, target.x + GraphicsHelper.randomRange(-5, 5) << 8,
                            target.y + GraphicsHelper.randomRange(-10, 10) << 8, 0, 3);
                    return;
                }
                break;
            case 27:
                switch (modeTimer) {
                    case 0:
                        player.delay = 2;
                        player.moveBy(0, -7168);
                        target.setAnimationFrame(5, 7);
                        break;
                    case 2:
                        player.delay = 4;
                        player.moveBy(0, 1280);
                        break;
                    case 6:
                        player.moveBy(0, -1280);
                        break;
                    case 7:
                        player.moveBy(facing(-1792), -3328);
                        break;
                    case 8:
                        player.moveBy(facing(-2560), 1024);
                        target.vy = -2304;
                        target.launch();
                        break;
                    case 9:
                        player.moveBy(facing(-4864), 1792);
                        break;
                    case 10:
                        player.moveBy(facing(-768), 3584);
                        break;
                    case 11:
                        player.moveBy(facing(-1024), 1536);
                        break;
                    case 12:
                        player.moveBy(facing(-768), 2560);
                        break;
                    case 13:
                        player.delay = 12;
                        spawnSpriteAt(5, player.fixedX, player.fixedY, 0);
                        spawnSpriteAt(5, player.fixedX, player.fixedY, 2);
                        break;
                    case 15:
                        Sound.play(2);
                        break;
                    case 17:
                        spawnSpriteAt(6, player.fixedX, player.fixedY, 0);
                        break;
                    case 25:
                        setEffect(1, 3);
                        player.delay = 13;
                    case 26:
                        player.moveBy(facing(5120), 0);
                        spawnSpriteAt(4, player.fixedX, player.fixedY, player.orientation);
                        break;
                    case 27:
                        Sound.play(0);
                        spawnSpriteAt(7, target.fixedX, target.fixedY, 0);
                    case 28:
                        setEffect(2, 1);
                        player.moveBy(facing(768), 0);
                        spawnSpriteAt(4, player.fixedX, player.fixedY, player.orientation);
                        break;
                    case 29:
                        setEffect(1, 11);
                        player.vx = facing(768);
                        break;
                    case 40:
                        Sound.play(3);
                        player.delay = 6;
                        spawnSpriteAt(10, player.fixedX, player.fixedY, player.orientation);
                        break;
                    case 48:
                        player.delay = 4;
                        break;
                    case 52:
                        Sound.play(4);
                        player.delay = 12;
                        break;
                    case 62:
                        spawnSprite(11, target.fixedX, target.y - 5 << 8, target.orientation, 3);
                        break;
                    default:
                        break;
                }
                if (modeTimer >= 52 && modeTimer < 56) {
                    spawnSprite(12, target.x + GraphicsHelper.randomRange(-5, 5) << 8,
                            target.y + GraphicsHelper.randomRange(-10, 10) << 8, 0, 3);
                }
                if (modeTimer >= 29 && modeTimer <= 33) {
                    world.moveSprite(player, -1, false);
                }
                if (modeTimer >= 8 && modeTimer <= 13 || modeTimer >= 23 && modeTimer <= 26) {
                    target.applyVelocity();
                    target.stepFrame();
                    target.vy += 512;
                    return;
                }
                break;
            case 28: {
                Sprite blade = TileMap.s_spriteTemplates[13];
                switch (modeTimer) {
                    case 0:
                        player.vx = facing(-2048);
                        world.moveSprite(player, -1, false);
                        break;
                    case 1:
                        player.delay = 12;
                        spawnSpriteAt(5, player.fixedX, player.fixedY, 0);
                        spawnSpriteAt(5, player.fixedX, player.fixedY, 2);
                        break;
                    case 3:
                        Sound.play(2);
                        break;
                    case 5:
                        spawnSpriteAt(6, player.fixedX, player.fixedY, 0);
                        break;
                    case 13:
                        Sound.play(0);
                        setEffect(3, 2);
                        spawnSpriteAt(1, player.fixedX, player.fixedY, player.orientation);
                        target.setAnimationFrame(5, 0);
                        target.moveBy(0, -3072);
                        spawnSpriteAt(9, target.fixedX, target.fixedY, target.orientation);
                        break;
                    case 14:
                        player.delay = 8;
                        spawnSpriteAt(5, player.fixedX, player.fixedY, 0);
                        spawnSpriteAt(5, player.fixedX, player.fixedY, 2);
                        break;
                    case 23:
                        player.delay = 39;
                        target.vy = -2560;
                        blade.setPosition(player.fixedX + facing(-3584), player.y - 17 - 4 << 8);
                        world.addSprite(2, blade);
                        break;
                    case 24:
                        blade.moveBy(0, -1536);
                        break;
                    case 25:
                        blade.moveBy(facing(256), -1536);
                        break;
                    case 26:
                        blade.moveBy(facing(1280), -1536);
                        break;
                    case 27:
                        setEffect(4, 24);
                        blade.moveBy(facing(3840), -1536);
                        break;
                    case 51:
                        target.setPosition(target.fixedX, target.fixedY);
                        blade.moveBy(facing(768), 1280);
                        break;
                    case 52:
                        blade.moveBy(facing(256), 1280);
                        break;
                    case 53:
                        blade.moveBy(0, 2048);
                        break;
                    case 54:
                        blade.moveBy(facing(-768), 1280);
                        break;
                    case 55:
                        blade.moveBy(facing(-1536), 1280);
                        break;
                    case 56:
                        Sound.play(3);
                        player.delay = 6;
                        spawnSpriteAt(10, player.fixedX, player.fixedY, player.orientation);
                        world.removeSprite(2, blade);
                        blade = null;
                        break;
                    case 64:
                        player.delay = 4;
                        break;
                    case 68:
                        player.delay = 14;
                        break;
                    default:
                        break;
                }
                if (blade != null) {
                    blade.stepFrame();
                }
                if (modeTimer >= 23 && modeTimer <= 27 || modeTimer >= 51 && modeTimer <= 57) {
                    target.applyVelocity();
                    target.stepFrame();
                    target.stepFrame();
                    target.vy += 512;
                }
                if (modeTimer >= 27 && modeTimer < 51) {
                    target.x = (short) (MathUtil.toInt(target.fixedX) + GraphicsHelper.randomRange(-2, 2));
                    target.y = (short) (MathUtil.toInt(target.fixedY) + GraphicsHelper.randomRange(-2, 2));
                    if (modeTimer % 2 == 0) {
                        spawnSpriteAt(11, target.fixedX, target.fixedY, GraphicsHelper.randomRange(0, 1) << 1);
                    } else {
                        spawnSprite(13, target.x + GraphicsHelper.randomRange(-10, 10) << 8,
                                target.y + GraphicsHelper.randomRange(-10, 10) << 8, 0, 3);
                    }
                    Sound.play(0);
                }
                if (modeTimer > 68 && modeTimer < 78 && modeTimer % 3 == 0) {
                    spawnSprite(11, target.fixedX, target.y - 5 << 8, target.orientation, 3);
                    return;
                }
                break;
            }
            case 29:
                switch (modeTimer) {
                    case 0:
                        player.delay = 13;
                        player.moveBy(facing(-5120), -6400);
                        target.setAnimation(6);
                        break;
                    case 1:
                        player.vx = facing(MathUtil.fromDecimal(0, 250));
                        player.vy = -MathUtil.fromDecimal(0, 500);
                        break;
                    case 13:
                        player.moveBy(0, 6144);
                        player.vx = 0;
                        player.vy = -MathUtil.fromDecimal(1, 500);
                        setEffect(1, 48);
                        cameraScale = 768;
                        player.priority = 1;
                        player.delay = 18;
                        target.setPosition(player.fixedX, target.fixedY);
                        target.setAnimationFrame(6, 3);
                        break;
                    case 53:
                        player.delay = 8;
                        break;
                    case 61:
                        cameraScale = 256;
                        player.delay = 5;
                        player.priority = 4;
                        player.vx = facing(768);
                        player.vy = -1024;
                        target.setAnimationFrame(6, 0);
                        target.setPosition(player.fixedX + facing(4352), target.fixedY);
                        break;
                    case 66:
                        player.delay = 2;
                        player.moveBy(facing(512), 2048);
                        break;
                    case 68:
                        player.delay = 12;
                        spawnSpriteAt(5, player.fixedX, player.fixedY, 0);
                        spawnSpriteAt(5, player.fixedX, player.fixedY, 2);
                        break;
                    case 70:
                        Sound.play(2);
                        break;
                    case 72:
                        spawnSpriteAt(6, player.fixedX, player.fixedY, 0);
                        break;
                    case 80:
                        Sound.play(0);
                        setEffect(3, 2);
                        player.delay = 6;
                        spawnSpriteAt(9, player.fixedX, player.y + 11 << 8, player.orientation);
                        break;
                    case 86:
                        player.moveBy(0, -1280);
                        break;
                    case 87:
                        player.moveBy(facing(-1792), -3328);
                        break;
                    case 88:
                        player.moveBy(facing(-2560), 1024);
                        target.vy = -2304;
                        target.launch();
                        break;
                    case 89:
                        player.moveBy(facing(-2304), 1792);
                        break;
                    case 90:
                        player.moveBy(facing(0), 3584);
                        break;
                    case 91:
                        player.moveBy(facing(0), 1536);
                        break;
                    case 92:
                        player.moveBy(facing(0), 2560);
                        break;
                    case 95:
                        Sound.play(3);
                        player.delay = 6;
                        spawnSpriteAt(10, player.fixedX, player.fixedY, player.orientation);
                        break;
                    case 103:
                        player.delay = 4;
                        break;
                    case 107:
                        player.delay = 4;
                        break;
                    default:
                        break;
                }
                if (modeTimer >= 1 && modeTimer < 29) {
                    player.applyVelocity();
                }
                if (modeTimer > 13 && modeTimer <= 29) {
                    cameraScale -= 24;
                }
                if (modeTimer >= 29 && modeTimer <= 53) {
                    int round = modeTimer - 29;
                    player.priority = (byte) (round >= 6 && round <= 18 ? 4 : 1);
                    if (round % 3 == 2) {
                        player.delay = 3;
                    }
                    if (round % 6 == 3) {
                        target.stepFrame();
                    }
                    // target circles around the player
                    target.setPosition(player.fixedX + player.direction * 17 * MathUtil.sin((modeTimer - 29) * 92160 / 24),
                            target.fixedY);
                }
                if (modeTimer >= 61 && modeTimer < 66) {
                    player.applyVelocity();
                    player.vy += 512;
                }
                if (modeTimer >= 80 && modeTimer < 107 && modeTimer % 3 == 0) {
                    spawnSprite(11, target.fixedX, target.y - 5 << 8, target.orientation, 3);
                }
                break;
            default:
                break;
        }
    }

    private void openLivesDialog() {
        state = 6;
        GraphicsHelper.restoreResources("/_img.pak");
        String[] messages = GraphicsHelper.splitBytes(GraphicsHelper.getFrame(4), '\n');
        dialogCommands = new String[3];
        dialogCommands[0] = messages[5];
        dialogCommands[0] += '\n' + (GraphicsHelper.hasBits(36, 4) ? messages[1] : messages[2]);
        dialogCommands[1] = messages[3];
        dialogCommands[2] = messages[4];
        dialogIcons = new Image[] { GraphicsHelper.getFrameImage(0), GraphicsHelper.getFrameImage(1) };
        GraphicsHelper.releaseFrames();
        dialog = new TextBox(0, 176, boardHeight - (dialogIcons[1].getHeight() << 1), -16777216, 0, 0, 3);
        dialog.setText(dialogCommands[0]);
    }
}
