/*
 * Plays Classic games from the main menu and checks the board, aim, score, gauge and the
 * statistics the game stores. classic starts a game of n rows and checks mode 8192; playedAndWon
 * opens record store "snoodh" plus the slot, reads record 1 and takes the played and won counts
 * from the given entry's bytes 40-47.
 */
package com.valronia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 3: a Classic game, from the menu to its result in the slot's statistics. */
public class ClassicTest {
    /** A new phone's Classic game of the given rows. */
    static GameScreen classic(int rows) throws Exception {
        GameScreen game = Phone.toMainMenu();
        Phone.classic(rows);
        assertEquals(8192, game.mode);
        return game;
    }

    /** Bytes 40-47 of a statistics entry: games played and won. */
    static int[] playedAndWon(int slot, int entry) throws Exception {
        // 432 bytes, room for 9 entries of 48; getRecord throws if the record is larger than the
        // buffer.
        byte[] stats = new byte[432];
        Phone.on(() -> {
            RecordStore store = RecordStore.openRecordStore("snoodh" + slot, false);
            store.getRecord(1, stats, 0);
            store.closeRecordStore();
        });
        int at = entry * 48 + 40;
        // Only the fourth byte of each four-byte group is read.
        return new int[] { stats[at + 3], stats[at + 7] };
    }

    @Test
    public void rowsPopsDropsAndAWinWithTheShotBonus() throws Exception {
        GameScreen game = classic(3);
        // Three rows of 15, 14 and 15 cells lie in rows 0-2, cells 0-44, so from 45 on the grid is
        // empty.
        assertEquals(15 + 14 + 15, game.bubbleCount);
        for (int cell = 45; cell < 150; cell++) {
            assertEquals(0, game.bubbleGrid[cell]);
        }
        Phone.key('4');
        // One press of 4 adds 1024 and 6 takes it back to 65536, which is 256 in BoardRulesTest's
        // 1/256 units, halfway between fully right (64) and fully left (448).
        assertEquals(65536 + 1024, game.aimAngle);
        Phone.key('6');
        assertEquals(65536, game.aimAngle);

        Phone.board("......11", ".......2");
        Phone.on(() -> game.currentBubble = 1);
        Phone.fire();
        // The 1 lands at cell 21, row 1 col 6, under the two 1s: three pop for 3 * 3 + 1 = 10,
        // then the 2 falls for 10 more and the cleared board adds the full 1000.
        assertEquals(15 + 6, game.lastRow * 15 + game.lastCol);
        assertEquals(3 * 3 + 1, game.score);
        Phone.play(600);
        assertEquals(10 + 1 * 1 * 10, game.score);
        Phone.play(2000);
        assertEquals(20 + 1000, game.score);
        assertEquals(4, game.sceneState);
        assertEquals(6145, game.mode);
        // Entry 2 for this three-row game; the one-row game below uses entry 0.
        assertEquals(1, playedAndWon(1, 2)[0]);
        assertEquals(1, playedAndWon(1, 2)[1]);
        assertEquals(1020, game.scores[0]);
    }

    @Test
    public void aBubbleInTheLastRowLoses() throws Exception {
        GameScreen game = classic(1);
        Phone.lose();
        assertEquals(9, game.lastRow);
        assertEquals(6145, game.mode);
        assertEquals(7, game.currentMenu);
        assertEquals("Play Again", Phone.item());
        assertEquals(1, playedAndWon(1, 0)[0]);
        assertEquals(0, playedAndWon(1, 0)[1]);
    }

    @Test
    public void aFullGaugeLowersTheCeiling() throws Exception {
        GameScreen game = classic(1);
        Phone.board("1234567123456712");
        Phone.on(() -> {
            game.currentBubble = 7;
            game.gaugeFill = 24000;
        });
        Phone.fire();
        // 24000 plus GaugeRulesTest's 1600 per miss is 25600, which is 100 after the shift.
        assertTrue(game.gaugeFill >> 8 >= 100);
        Phone.play(1200);
        // The top ends 11 lower (25 + 11 in GaugeRulesTest) with one row fewer.
        assertEquals(36, game.gridTop);
        assertEquals(9, game.rowCount);
        assertEquals(0, game.gaugeFill);
    }
}
