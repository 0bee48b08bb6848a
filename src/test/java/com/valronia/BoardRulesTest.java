/*
 * Checks board rules on one-row Classic games from ClassicTest.classic: each test lays a board
 * with Phone.board, sets fields inside Phone.on, runs the game with tick, play or fire and asserts
 * GameScreen's fields. flood wraps floodSameColor so every call counts from zero. Expected numbers
 * follow the rules under test: a pop of n scores n * n + 1, n falling bubbles add n * n * 10, and
 * the clear bonus drops by 100 per ten shots.
 */
package com.valronia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The board rules the games rest on: clusters, detached bubbles, walls and landing, scoring. */
public class BoardRulesTest {
    /**
     * floodSameColor adds to clusterSize and markers, so both are cleared first; the count is read
     * after Phone.on returns.
     */
    static int flood(GameScreen game, int color, int col, int row) throws Exception {
        Phone.on(() -> {
            game.clusterSize = 0;
            java.util.Arrays.fill(game.markers, (byte) 0);
            game.flightColor = color;
            game.floodSameColor(col, row);
        });
        return game.clusterSize;
    }

    @Test
    public void clustersFollowTheSixNeighboursOfEachRow() throws Exception {
        GameScreen game = ClassicTest.classic(1);
        // Even rows reach the cells up and down at col - 1 and col, odd rows at col and col + 1.
        Phone.board("11.1", "1", "1");
        // Row 0 is even, so (0, 0) reaches (0, 1), and odd row 1 reaches (0, 2): four cells. The 1
        // at col 3 is cut off by the gap at col 2.
        assertEquals(4, flood(game, 1, 0, 0));
        Phone.board("....2.2", ".....2", "....2.2");
        // From odd (5, 1) the cells above and below are at cols 5 and 6, so only the 2s at col 6
        // join: three. The 2s at col 4 stay out.
        assertEquals(3, flood(game, 2, 5, 1));
        // A colour other than the start cell's counts nothing.
        assertEquals(0, flood(game, 3, 5, 1));
    }

    @Test
    public void aPopScoresNSquaredPlusOneAndDetachedBubblesFallForNSquaredTimesTen() throws Exception {
        GameScreen game = ClassicTest.classic(1);
        Phone.board("1111....3", ".2.......", "..........8", ".....4");
        Phone.on(() -> game.spikeCount = 1);
        Phone.landed(0, 0, 1);
        Phone.tick(20);
        assertEquals(4 * 4 + 1, game.score);
        assertEquals(4, game.clusterCount);
        assertEquals(2, game.stage);
        Phone.on(() -> game.stage = 3);
        Phone.tick(20);
        // The 2 lost its hold; the spike and the 4 never had one. The 3 still hangs from the top.
        assertEquals(17 + 3 * 3 * 10, game.score);
        assertEquals(3, game.droppedCount);
        assertEquals(0, game.spikeCount);
        // Cell 16 is row 1, col 1, the fallen 2; cell 8 is the 3 still in row 0.
        assertEquals(12, game.markers[16]);
        assertEquals(3, game.bubbleGrid[8]);
        assertEquals(1, game.bubbleCount);
        assertEquals(4, game.stage);
    }

    @Test
    public void aClearedBoardWinsWithABonusOfAHundredLessPerTenShots() throws Exception {
        GameScreen game = ClassicTest.classic(1);
        Phone.board();
        Phone.on(() -> game.shots = 25);
        Phone.tick(20);
        assertEquals(6, game.stage);
        // 25 shots give 1000 - 2 * 100 = 800; with 120 shots the bonus is nothing, so the score
        // stays 800.
        assertEquals(800, game.score);
        game.stage = 0;
        Phone.board();
        Phone.on(() -> game.shots = 120);
        Phone.tick(20);
        assertEquals(800, game.score);
    }

    @Test
    public void theWildcardTakesTheColourOfTheBiggestCluster() throws Exception {
        GameScreen game = ClassicTest.classic(1);
        Phone.board("......22", ".....3", "....33");
        Phone.on(() -> {
            game.cursorCol = 6;
            game.cursorRow = 1;
            game.applyWildcard(21);
        });
        // From cell 21 (row 1, col 6) the 2s above make a cluster of two and the 3s beside and
        // below make three, so the wildcard takes 3 and leaves its cell empty; without row 2 the
        // lone 3 loses to the two 2s.
        assertEquals(3, game.flightColor);
        assertEquals(0, game.bubbleGrid[21]);
        Phone.board("......22", ".....3");
        Phone.on(() -> game.applyWildcard(21));
        assertEquals(2, game.flightColor);
    }

    @Test
    public void shotsBounceOffTheWallsAndLandWhereTheGuideShows() throws Exception {
        GameScreen game = ClassicTest.classic(1);
        // guideMode is static, so it stays 2 for later tests in the same JVM.
        GameScreen.guideMode = 2;
        // Aim in 1/256 units: 448 fully left, 64 fully right, 156 off the right wall once.
        int[][] shots = { { 448, 9, 0, 448 }, { 64, 5, 0, 64 }, { 156, 14, 0, 512 - 156 } };
        for (int[] shot : shots) {
            Phone.board("1");
            Phone.on(() -> {
                game.aimAngle = shot[0] << 8;
                game.currentBubble = 2;
            });
            Phone.paint();
            assertEquals(shot[1], game.cursorCol);
            assertEquals(shot[2], game.cursorRow);
            Phone.fire();
            assertEquals(shot[1], game.lastCol);
            assertEquals(shot[2], game.lastRow);
            // The third shot comes back mirrored from the right wall: 512 - 156 = 356.
            assertEquals(shot[3], game.flightAngle);
            Phone.play(200);
        }
    }
}
