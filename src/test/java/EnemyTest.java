/*
 * Drives the shipped level frame by frame through GameHarness to check enemy behaviour: patrol and
 * sight, the alert level and its HUD eye, strikes, finishers, aimed shots, the charge, the
 * indicators and pickups. Each test begins with newGame, which puts back the fresh record and
 * plays through the menu and opening script. It then places the player directly with playerAt or
 * walkInto and reads the game's private fields by reflection. Sprites are taken by fixed indices
 * of world().m_spriteLayers, so the tests depend on the level's layer order: enemies in layer 1,
 * pickups in 5 and effects in 7.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Enemies, alerts, finishers, aiming and the charge on the shipped level. */
public class EnemyTest extends GameHarness {

    /**
     * Reflection hands back the game's own array, so a write through it, as the aiming tests do
     * with stats()[6], changes the live counters.
     */
    private static byte[] stats() throws Exception {
        return (byte[]) get(game(), "stats");
    }

    /**
     * The tests treat 0 as unaware and 2 as full alert.
     */
    private static int alertLevel() throws Exception {
        return ((Byte) get(game(), "alertLevel")).intValue();
    }

    /** Puts the player on the ground of area A at x, facing the given way. */
    private static Sprite playerAt(int x, int direction) throws Exception {
        Sprite p = player();
        // The code relies on transform(2) reversing the facing, so it is applied only when the
        // current direction differs.
        if (p.direction != direction) {
            p.transform(2);
        }
        // Positions are 8.8 fixed point: x << 8 is pixel x, and 176 is the ground row that the
        // first test checks enemies stand on.
        p.setPosition(x << 8, 176 << 8);
        // Zero speed and nextAction 1 cancel any walk left over from before, and one frame lets
        // the new position and action take effect before the caller acts.
        p.vx = 0;
        p.nextAction = 1;
        frames(1);
        return p;
    }

    private static Sprite patrol() throws Exception {
        // The first sprite of layer 1 is the patrolling enemy and the second the idle one, as the
        // first test checks by their actions 1 and 11.
        return world().m_spriteLayers[1][0];
    }

    @Test
    public void enemiesDropPatrolSeeRaiseTheAlertChaseAndStrike() throws Exception {
        newGame();
        Sprite enemy = patrol();
        Sprite idle = world().m_spriteLayers[1][1];
        assertEquals("patrols", 1, enemy.action);
        assertEquals("idles", 11, idle.action);
        assertEquals(176, enemy.y);
        // The patrol's x is kept so that ten frames later a changed x proves it walks.
        int x = enemy.x;
        playerAt(40, 1);
        frames(10);
        assertTrue("walks", enemy.x != x);
        // Turning the enemy to face right puts a player 50 px to its right, facing left, in its
        // view.
        if (enemy.direction < 0) {
            enemy.transform(2);
        }
        Sprite p = playerAt(enemy.x + 50, -1);
        frames(2);
        assertTrue("seen: alert", alertLevel() >= 1);
        Sprite hud = (Sprite) get(game(), "hudSprite");
        // The HUD eye's frame equals the alert level.
        assertEquals("the HUD eye", alertLevel(), hud.frame);
        frames(10);
        assertEquals("full alert", 2, alertLevel());
        // Stats index 2 must read 1 after this single full alert.
        assertEquals(1, stats()[2]);
        assertTrue("chases", enemy.action == 2 || enemy.action == 3);
        boolean struck = false;
        // The chasing enemy gets up to 80 frames to reach the player; player action 20, 23 or 15
        // counts as the strike landing.
        for (int i = 0; i < 80 && !struck; i++) {
            frames(1);
            struck = p.action == 20 || p.action == 23 || p.action == 15;
        }
        assertTrue("struck: hit, parried or clashed", struck);
        // Moving the player far left and facing away breaks sight, and 60 frames give the alert
        // time to fall below 2.
        playerAt(40, -1);
        frames(60);
        assertTrue("out of sight the alert decays", alertLevel() < 2);
        // A second new game checks the mirror case: the enemy faces left and the player stands 50
        // px to its left.
        newGame();
        enemy = patrol();
        if (enemy.direction > 0) {
            enemy.transform(2);
        }
        playerAt(enemy.x - 50, 1);
        frames(2);
        assertTrue("seen facing left, on the same floor", alertLevel() >= 1);
    }

    @Test
    public void strikesHitTheEnemyUntilItDiesWithItsEffects() throws Exception {
        newGame();
        Sprite enemy = world().m_spriteLayers[1][1];
        // The effect count before the strikes is kept to show sparks were added.
        int effects = world().m_spriteLayers[7].length;
        // At most 40 strikes, 7 frames apart; the player is placed again 14 px in front of the
        // enemy, facing it, before each one, since either sprite may move between strikes.
        for (int i = 0; i < 40 && enemy.action != 5 && enemy.action != 10; i++) {
            playerAt(enemy.x + 14 * enemy.direction, -enemy.direction);
            press(FIRE);
            frames(7);
        }
        // Mode 1 is accepted as well, because at this range a strike can start a finisher, which
        // the next test shows as mode 1.
        assertTrue("dead", enemy.action == 5 || enemy.action == 10 || ((Byte) get(game(), "mode")).intValue() == 1);
        assertTrue("sparks", world().m_spriteLayers[7].length > effects || enemy.action == 10);
    }

    @Test
    public void aFinisherFromBehindKillsAndCounts() throws Exception {
        newGame();
        Sprite enemy = world().m_spriteLayers[1][1];
        // Standing 15 px behind the enemy and facing the way it faces puts the player at its back;
        // the y is then set level with the enemy's.
        Sprite p = playerAt(enemy.x - 15 * enemy.direction, enemy.direction);
        p.setPosition(p.fixedX, enemy.fixedY);
        frames(1);
        press(FIRE);
        frames(1);
        // One FIRE starts mode 1 with finisherCode 16 for a kill from behind; the other tests get
        // 17 in front, 19 above, 25 bought and 29 jumping.
        assertEquals("finisher", 1, mode());
        assertEquals(16, ((Byte) get(game(), "finisherCode")).intValue());
        // 80 frames let the finisher end back in mode 0, and 20 more let the enemy reach action
        // 10.
        frames(80);
        assertEquals(0, mode());
        frames(20);
        assertEquals(10, enemy.action);
        // Stats indices 8 and 0 both go from 0 to 1 after this one kill.
        assertEquals(1, stats()[8]);
        assertEquals(1, stats()[0]);
        assertTrue("drops a pickup", world().m_spriteLayers[5].length > 0);
    }

    @Test
    public void aimingShootsWithAStockAndLeavesOnStar() throws Exception {
        newGame();
        Sprite enemy = world().m_spriteLayers[1][1];
        // Two shots of stock at stats index 6; the shot below spends one.
        stats()[6] = 2;
        playerAt(enemy.x - 160, 1);
        // Key code 42 is Canvas.KEY_STAR, which enters aiming, mode 4.
        press(42);
        frames(2);
        assertEquals("aiming", 4, mode());
        // The test moves template 31 itself as the aiming cursor.
        Sprite cursor = TileMap.s_spriteTemplates[31];
        // The cursor goes 2 px below the enemy's y plus its first box's y offset; + binds before
        // <<, so the whole pixel sum is shifted into fixed point.
        cursor.setPosition(enemy.fixedX, enemy.y + enemy.boxes.y(0) + 2 << 8);
        frames(1);
        press(FIRE);
        // Firing spends one stock, 2 to 1, and raises stats index 4 to 1.
        assertEquals(1, stats()[6]);
        assertEquals(1, stats()[4]);
        frames(30);
        assertEquals("a head shot kills", 10, enemy.action);
        assertEquals(0, mode());
        // A star enters aiming again, and a second star leaves it without firing.
        press(42);
        frames(2);
        assertEquals(4, mode());
        press(42);
        frames(2);
        assertEquals("star leaves aiming", 0, mode());
    }

    @Test
    public void theChargeSpendsOneAndHitsEveryVisibleEnemyOrOffersMore() throws Exception {
        newGame();
        Sprite enemy = patrol();
        // out of the enemy's sight, over 100 px away, but on the screen
        playerAt(enemy.x - 105, 1);
        // Record byte 3 holds the charge stock, which starts at 2 on the fresh record.
        assertEquals(2, Input.getRecordByte(3));
        // keyPressed without a release holds FIRE: particles appear while charging, and FIRE is
        // held 60 frames in all before the release.
        canvas.keyPressed(FIRE);
        frames(20);
        assertTrue("charge particles", ((int[]) get(game(), "particleX")).length > 0);
        frames(40);
        canvas.keyReleased(FIRE);
        frames(6);
        // Action 29 is the charge strike; it spends one, 2 to 1, and the on-screen patrol enemy is
        // down.
        assertEquals(29, player().action);
        assertEquals(1, Input.getRecordByte(3));
        assertTrue(enemy.action == 5 || enemy.action == 10);
        // With the stock set to 0 and the player put back to action 1, 460 frames pass before a 60
        // frame hold asks for another charge; state 6 is the offer.
        Input.setRecordByte(3, 0);
        player().nextAction = 1;
        frames(460);
        hold(FIRE, 60);
        assertEquals("no charge left: the offer", 6, state());
    }

    @Test
    public void indicatorsClashDropsAndSpawningEnemies() throws Exception {
        newGame();
        Sprite enemy = world().m_spriteLayers[1][1];
        // The left indicator shows frame 0 with the enemy 100 px away.
        Sprite near = (Sprite) get(game(), "leftIndicator");
        playerAt(enemy.x - 100, 1);
        frames(2);
        assertTrue(near.visible);
        assertEquals("near", 0, near.frame);
        // Removing the patrol enemy leaves only the idle one, so from x 40 the indicator reports
        // it far, frame 1.
        world().removeSprite(1, world().m_spriteLayers[1][0]);
        playerAt(40, 1);
        frames(2);
        assertEquals("far", 1, near.frame);
        // The player stands 20 px on the side the enemy faces, facing it, and the enemy is forced
        // into action 3.
        Sprite p = playerAt(enemy.x + 20 * enemy.direction, -enemy.direction);
        enemy.nextAction = 3;
        boolean clashed = false;
        for (int i = 0; i < 40 && !clashed; i++) {
            // FIRE is pressed exactly at timer 13 of the enemy's action 3 so the two strikes meet;
            // press steps one frame itself, so each branch steps one frame.
            if (enemy.action == 3 && enemy.timer == 13) {
                press(FIRE);
            } else {
                frames(1);
            }
            // A clash shows as enemy action 4 with player action 15.
            clashed = enemy.action == 4 && p.action == 15;
        }
        assertTrue("blades clash", clashed);
        // A copy of pickup template 39 with param 1, dropped 8 px above the player into layer 5,
        // raises stats index 5 to 1 and slotPickups[0] to 2.
        Sprite pickup = TileMap.s_spriteTemplates[39].copy();
        pickup.param = 1;
        pickup.setPosition(p.fixedX, p.fixedY - (8 << 8));
        world().addSprite(5, pickup);
        frames(2);
        assertEquals("a kill's pickup counts", 1, stats()[5]);
        assertEquals(2, ((int[]) get(game(), "slotPickups"))[0]);
        // Exits at columns 38 and 28 lead to area C, whose first enemy has param bit 32 set and so
        // starts in action 12.
        walkInto(38);
        walkInto(28);
        Sprite spawner = world().m_spriteLayers[1][0];
        assertEquals("param bit 32 spawns", 12, spawner.action);
    }

    @Test
    public void finishersInFrontAboveAndBoughtCountByRowInTheTally() throws Exception {
        newGame();
        Sprite enemy = world().m_spriteLayers[1][1];
        // In front: 15 px on the side the enemy faces, facing it, gives code 17 and stats index 9.
        Sprite p = playerAt(enemy.x + 15 * enemy.direction, -enemy.direction);
        p.setPosition(p.fixedX, enemy.fixedY);
        press(FIRE);
        assertEquals("in front", 17, ((Byte) get(game(), "finisherCode")).intValue());
        frames(100);
        assertEquals(1, stats()[9]);
        newGame();
        enemy = world().m_spriteLayers[1][1];
        // Above: 30 px over the enemy and 4 px to the right, with vy zeroed so the player does not
        // drop before the press, gives code 19.
        p = playerAt(enemy.x, 1);
        p.setPosition(enemy.fixedX + (4 << 8), enemy.fixedY - (30 << 8));
        p.vy = 0;
        press(FIRE);
        assertEquals("above", 19, ((Byte) get(game(), "finisherCode")).intValue());
        frames(100);
        newGame();
        set(game(), "unlockMask", new Integer(-1));
        enemy = world().m_spriteLayers[1][1];
        p = playerAt(enemy.x - 8 * enemy.direction, enemy.direction);
        p.setPosition(p.fixedX, enemy.fixedY);
        press(FIRE);
        assertEquals("bought", 25, ((Byte) get(game(), "finisherCode")).intValue());
        frames(100);
        assertEquals(1, stats()[13]);
        // Three exits end the level in mode 5, the results, whose score of 8 weighs the one kill
        // by its row.
        walkInto(38);
        walkInto(28);
        walkInto(38);
        assertEquals(5, mode());
        assertEquals("the tally weighs the kill by its row", 8, ((Integer) get(game(), "score")).intValue());
    }

    @Test
    public void aBodyShotStaggersAndAMissLeavesAiming() throws Exception {
        newGame();
        Sprite enemy = world().m_spriteLayers[1][1];
        // Three stock leave enough for both a miss and a hit.
        stats()[6] = 3;
        playerAt(enemy.x - 160, 1);
        press(42);
        frames(2);
        assertEquals(4, mode());
        Sprite cursor = TileMap.s_spriteTemplates[31];
        // The cursor 40 px left of the enemy and 4 px above its y misses, and a miss ends aiming.
        cursor.setPosition(enemy.fixedX - (40 << 8), enemy.y - 4 << 8);
        frames(1);
        press(FIRE);
        frames(1);
        assertEquals("a miss leaves aiming", 0, mode());
        frames(2);
        press(42);
        frames(2);
        assertEquals(4, mode());
        // At the enemy's x and 4 px above its y the shot hits the body, which puts the enemy in
        // action 7 instead of killing it.
        cursor.setPosition(enemy.fixedX, enemy.y - 4 << 8);
        frames(1);
        press(FIRE);
        frames(2);
        assertEquals("a body shot staggers", 7, enemy.action);
        frames(12);
        assertEquals(0, mode());
    }

    @Test
    public void theJumpingFinisherZoomsTheCamera() throws Exception {
        newGame();
        set(game(), "unlockMask", new Integer(-1));
        Sprite enemy = world().m_spriteLayers[1][1];
        Sprite p = playerAt(enemy.x - 60 * enemy.direction, enemy.direction);
        // UP jumps; with action 2 confirmed, the player is placed 20 px behind and 10 px above the
        // enemy, so FIRE starts the jumping finisher, code 29.
        press(UP);
        frames(1);
        assertEquals(2, p.action);
        p.setPosition(enemy.fixedX - (20 * enemy.direction << 8), enemy.fixedY - (10 << 8));
        press(FIRE);
        assertEquals(29, ((Byte) get(game(), "finisherCode")).intValue());
        frames(15);
        // 15 frames into this finisher cameraScale has risen above 256.
        assertTrue("zoomed", ((Integer) get(game(), "cameraScale")).intValue() > 256);
        frames(150);
        assertEquals(0, mode());
        // This finisher is counted at stats index 16 once it ends.
        assertEquals(1, stats()[16]);
    }

    @Test
    public void pickupsFillTheStocks() throws Exception {
        newGame();
        Sprite p = playerAt(100, 1);
        // Animation frames 1 and 2 of template 39 make two kinds of pickup; after one of each,
        // stats index 6 reads 1 and index 7 reads 2.
        for (int frame = 1; frame < 3; frame++) {
            Sprite pickup = TileMap.s_spriteTemplates[39].copy();
            pickup.setAnimationFrame(0, frame);
            pickup.setPosition(p.fixedX, p.fixedY - (8 << 8));
            world().addSprite(5, pickup);
            frames(2);
        }
        assertEquals(1, stats()[6]);
        assertEquals(2, stats()[7]);
    }
}
