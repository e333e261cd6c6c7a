/*
 * Tests run in name order on one shared game: the first reaches level 0 from the main menu, the
 * later ones restart it with retryLevel. Each then waits for deathAnim to turn positive or for the
 * board to change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The hazards of play: targets, lasers and the clear-targets pickup, each on a fresh level 0. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HazardTest extends GameTestBase {
    private static Vector targets() {
        return (Vector) get(Hud.class, "targets");
    }

    private static boolean hurt() {
        return (Byte) get(level(), "deathAnim") > 0;
    }

    @Test
    public void a_targetExplodingOnThePlayerCostsALife() {
        toMainMenu(false);
        press(FIRE);
        startPlay();
        Sprite player = level().player;
        int placed = targets().size();
        // Rate 255 outruns the 180-frame countdown, so both targets explode on the next tick; only
        // the first is on the player's cell, and the count returning to its earlier value shows
        // both were removed.
        Hud.placeTarget(player.boxX, player.boxY, 255);
        Hud.placeTarget(player.boxX, player.boxY - 1, 255);
        waitFor(() -> hurt(), 2000);
        assertEquals(placed, targets().size());
    }

    @Test
    public void b_laserSweptThroughThePlayerCostsALife() {
        game().retryLevel();
        startPlay();
        Sprite player = level().player;
        new Spawner(3, player.boxY - 3, player.boxX);
        waitFor(() -> hurt(), 3000);
        assertTrue(player.boxY <= 10);
    }

    @Test
    public void c_clearTargetsPickupEmptiesTheTargets() {
        game().retryLevel();
        startPlay();
        Hud.placeTarget(2, 2, 1);
        Hud.placeTarget(12, 12, 1);
        // A kind 9 sprite at column 7, row 8, its pixel centre set to match; the test waits for
        // the play loop to take it off the board.
        Sprite pickup = new Sprite(9);
        pickup.boxX = 7;
        pickup.boxY = 8;
        pickup.x = 7 * 24 + 12;
        pickup.y = 8 * 24 + 12;
        pickup.play(0);
        level().board[8][7] = pickup;
        waitFor(() -> level().board[8][7] == null, 5000);
        assertEquals(0, targets().size());
        assertTrue(((Vector) get(level(), "ephemera")).contains(pickup) || !pickup.visible);
    }
}
