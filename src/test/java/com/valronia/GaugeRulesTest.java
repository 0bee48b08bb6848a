/*
 * Checks the gauge in Classic games: its fill is read shifted right by 8, so 100 << 8 = 25600 is
 * full, each miss adds 1600 and falling bubbles take some back. A full gauge lowers the ceiling by
 * 11 and leaves one row fewer, and bubbles reaching the last row end the game.
 */
package com.valronia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The gauge and the ceiling: misses fill the gauge, drops empty it, a full one lowers the top. */
public class GaugeRulesTest {
    @Test
    public void aMissFillsTheGaugeAndADropEmptiesIt() throws Exception {
        GameScreen game = ClassicTest.classic(1);
        Phone.board("123");
        Phone.on(() -> {
            game.gaugeFill = 0;
            game.currentBubble = 5;
        });
        Phone.fire();
        // A 5 cannot pop against a 1, a 2 and a 3, so this shot only adds 1600.
        assertEquals(1600, game.gaugeFill);

        // Popping the 1s lets three bubbles fall: the gauge goes down by two steps of 1600.
        Phone.board("111.......5", ".2", "..3", ".4");
        Phone.on(() -> game.gaugeFill = 6400);
        Phone.landed(0, 0, 1);
        Phone.play(2000);
        assertEquals(3, game.droppedCount);
        assertEquals(6400 - 2 * 1600, game.gaugeFill);
    }

    @Test
    public void theLoweredCeilingEndsTheGameWhenABubbleReachesTheLastRow() throws Exception {
        GameScreen game = ClassicTest.classic(1);
        Phone.board("1", "2", "3", "4", "5", "6", "7", "1", "2");
        Phone.on(() -> game.gaugeFill = 100 << 8);
        Phone.play(200);
        assertEquals(7, game.stage);
        Phone.play(1000);
        assertEquals(9, game.rowCount);
        // The top moves from 25 down by 11 and nine rows remain, so the nine given rows reach the
        // last one and the game ends in menu 7, as a loss does in ClassicTest.
        assertEquals(25 + 11, game.gridTop);
        Phone.play(3000);
        assertEquals(6145, game.mode);
        assertEquals(7, game.currentMenu);
    }
}
