/*
 * JUnit tests, run in name order, that play level 0 from New game in real time. They follow the
 * player up the board, watch a crate being collected, queue a left turn and wait for a wall to
 * cost a life. The board is indexed [row][col] with 24-pixel cells, so a cell's centre is at col *
 * 24 + 12. The last three tests check pieces alone: the floor projection at a quarter turn,
 * clipping of an effect at the screen corner, and collision of a mirrored sprite frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play level 0 from New game: run, collect, turn the board, hit a wall. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameTestBase {
    private static Background map() {
        return (Background) get(level(), "map");
    }

    @Test
    public void a_startAnimationHandsOverToPlay() {
        toMainMenu(false);
        press(FIRE);
        // Fire on the main menu starts New game. Loading can take up to 20 s.
        waitFor(() -> level() != null && level().state == 1 && (Byte) get(game(), "state") == 7, 20000);
        press(FIRE);
        press(FIRE);
        // The two fire presses go through the level's dialog. Soft-right then closes it, so the
        // start animation runs before play.
        assertTrue(level().dialogShown);
        press(SOFT_RIGHT);
        waitFor(() -> level().state == GameScreen.STATE_START_ANIMATION, 5000);
        waitFor(() -> level().state == GameScreen.STATE_PLAYING, 5000);
        // level 0 holds two bonus crates (kind 5), which a perfect level needs too
        assertEquals(2, (short) (Short) get(level(), "crateTotal"));
    }

    @Test
    public void b_playerRunsUpLeavesTrailAndCollectsCrate() {
        Sprite player = level().player;
        int col = player.boxX;
        int row = player.boxY;
        // The crate sits in row 10 of the player's starting column, above the player.
        Sprite crate = (Sprite) level().board[10][col];
        assertEquals(2, crate.kind);
        waitFor(() -> player.boxY < row, 3000);
        // The cell the player has left becomes type 0.
        waitFor(() -> map().cellType(col, row) == 0, 3000);
        Vector ephemera = (Vector) get(level(), "ephemera");
        // A collected crate leaves the board and stays in ephemera only until its animation ends.
        waitFor(() -> level().board[10][col] == null && ephemera.contains(crate), 5000);
        waitFor(() -> !ephemera.contains(crate), 3000);
    }

    @Test
    public void c_leftTurnsBoardPlayerAndEffects() {
        Sprite player = level().player;
        waitFor(() -> player.boxY <= 9, 5000);
        Sprite crate = (Sprite) level().board[6][7];
        // This is an effect at the centre of cell (5, 3), used to check that effects turn with the
        // board.
        EffectSystem.spawn(5 * 24 + 12, 3 * 24 + 12, 0, 0, 0, 0, 100, 100, 1, false);
        Vector effects = (Vector) get(EffectSystem.class, "effects");
        Object effect = effects.lastElement();
        level().queueInput(0, 64);
        waitFor(() -> (Byte) get(level(), "rotateCounter") != 0, 3000);
        // The row is read while the turn is running, from the pixel y of the centre.
        int row = (player.y - 12) / 24;
        waitFor(() -> (Byte) get(level(), "rotateCounter") == 0, 3000);
        // a left turn takes each cell (col, row) to (15 - row, col)
        assertEquals(15 - row, player.boxX);
        assertEquals(7, player.boxY);
        assertSame(crate, level().board[7][9]);
        assertEquals(9 * 24 + 12, crate.x);
        assertEquals(0, map().cellType(15 - 13, 7));
        // Effect positions are fixed-point with 10 fraction bits, so shifting right by 10 gives
        // pixels.
        assertEquals((15 - 3) * 24 + 12, (Integer) get(effect, "xFixed") >> 10);
        assertEquals(5 * 24 + 12, (Integer) get(effect, "yFixed") >> 10);
    }

    @Test
    public void d_wallAheadCostsALife() {
        waitFor(() -> (Byte) get(level(), "deathAnim") > 0, 10000);
        Sprite player = level().player;
        // The cell above the player, which is the one it runs into, must be type 1 or type 3.
        int ahead = map().cellType(player.boxX, player.boxY - 1);
        assertTrue(ahead == 1 || ahead == 3);
        waitFor(() -> (Short) get(level(), "stock") == 2, 3000);
    }

    @Test
    public void e_quarterTurnProjectsCorners() {
        FloorRenderer renderer = new FloorRenderer(240, 240);
        renderer.setAngle(90);
        // At 90 degrees, (x, y) is projected to (y, 240 - x). For example, (0, 0) goes to (0,
        // 240).
        int[][] corners = {{0, 0, 0, 240}, {240, 0, 0, 0}, {240, 240, 240, 0}, {0, 240, 240, 240}};
        for (int[] c : corners) {
            Offset out = new Offset();
            renderer.project(new Offset(c[0], c[1]), out);
            assertEquals(c[2], out.x);
            assertEquals(c[3], out.y);
        }
        // the callers project a point onto itself
        Offset same = new Offset(30, 200);
        // The in-place case only passes if both inputs are read before either output is written,
        // since (30, 200) must give (200, 210).
        renderer.project(same, same);
        assertEquals(200, same.x);
        assertEquals(210, same.y);
        renderer.setAngle(0);
        Offset out = new Offset();
        renderer.project(new Offset(30, 200), out);
        assertEquals(30, out.x);
        assertEquals(200, out.y);
    }

    @Test
    public void f_effectAtTheCornerOfTheShakenScreenIsClipped() {
        Image screen = Image.createImage(320, 240);
        Graphics g = screen.getGraphics();
        // as GameScreen.paint leaves it after un-shaking: the clip reaches 2 pixels past the screen
        g.translate(2, 0);
        // After the translate back by -2, the clip covers x from 2 to 321 in current coordinates.
        g.setClip(0, 0, 320, 240);
        g.translate(-2, 0);
        PatternFrame spark = ((PatternFrame[]) get(EffectSystem.class, "patterns"))[2];
        // The spark is drawn centred on the bottom-right corner (320, 240), so most of it lies
        // outside the image.
        spark.draw(g, 320, 240, 100, 100, 100, 100, Graphics.HCENTER | Graphics.VCENTER);
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 319, 239, 1, 1);
        // The corner pixel (319, 239) must carry the spark's colour, so the part inside the image
        // is still drawn.
        assertEquals(0xFFFFE040, pixel[0]);
    }

    @Test
    public void g_mirroredSmallSpriteCollidesWhereItStands() {
        // the player's colour-2 look is a mirrored 14x18 frame, its run a 16x16 one
        Sprite mirrored = new Sprite(0);
        // Frame 1 with size 4 is a different frame from frame 0 of the same sprite set.
        mirrored.setFrame(0, 1);
        mirrored.size = 4;
        Sprite other = new Sprite(0);
        other.setFrame(0, 0);
        mirrored.x = other.x = 200;
        mirrored.y = other.y = 100;
        // Placed at the same point, the two sprites must collide in both directions. 20 pixels
        // apart, they must not.
        assertTrue(mirrored.collidesWith(other));
        assertTrue(other.collidesWith(mirrored));
        other.x = 220;
        assertTrue(!mirrored.collidesWith(other));
    }
}
