/*
 * Starts each mode from New Game and checks the board it lays out and its rules. Journey moves on
 * to a bigger board after a win. Time Attack brings in a new row when the gauge overflows. Spikes
 * doubles its spikes on the same event, and a bomb shot clears spikes around it. mode() is the
 * shared entry and cells() counts cells of one value.
 */
package com.valronia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: Journey, Time Attack (new rows come in) and Spikes (spikes spread, the bomb). */
public class ModesTest {
    /**
     * Chooses New Game, then the mode's item, and plays 200 ms so the board exists before the test
     * reads it.
     */
    static GameScreen mode(int item) throws Exception {
        GameScreen game = Phone.toMainMenu();
        Phone.choose(0);
        Phone.choose(item);
        assertEquals(8192, game.mode);
        Phone.play(200);
        return game;
    }

    /**
     * Scans all 150 cells, ten rows of fifteen as Phone.board lays them out.
     */
    static int cells(GameScreen game, int value) {
        int count = 0;
        for (int cell = 0; cell < 150; cell++) {
            count += game.bubbleGrid[cell] == value ? 1 : 0;
        }
        return count;
    }

    @Test
    public void journeyGoesOnToABiggerBoard() throws Exception {
        GameScreen game = mode(7);
        assertEquals(123, game.gameType);
        assertEquals(15, game.bubbleCount);
        Phone.win();
        assertEquals(4, game.sceneState);
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(8, game.currentMenu);
        assertEquals("Online Scores", Phone.item());
        Phone.choose(2);
        assertEquals(1, game.levelIndex);
        assertEquals(1, game.difficulty);
        // The second Journey board holds fourteen more bubbles than the first: 15 + 14 = 29.
        assertEquals(15 + 14, game.bubbleCount);
    }

    @Test
    public void timeAttackBringsInANewRowWhenTheGaugeIsFull() throws Exception {
        GameScreen game = mode(8);
        assertEquals(124, game.gameType);
        assertEquals(15 + 14 + 15, game.bubbleCount);
        int gauge = game.gaugeFill;
        Phone.play(1000);
        // 1000 ms of play, five ticks of 200 ms, adds exactly 300 to gaugeFill.
        assertEquals(gauge + 300, game.gaugeFill);
        // 25500 >> 8 is 99, so the next ticks push the gauge over. Afterwards its high part is
        // back to 0 and cells 45 to 58 are all filled, which is row 3, columns 0 to 13 (45 / 15 =
        // 3).
        Phone.on(() -> game.gaugeFill = 25500);
        Phone.play(1600);
        assertEquals(550, game.rowSpeed);
        assertEquals(0, game.gaugeFill >> 8);
        for (int cell = 45; cell < 59; cell++) {
            assertTrue(game.bubbleGrid[cell] != 0);
        }
    }

    @Test
    public void spikesSpreadAndTheBombClearsAround() throws Exception {
        GameScreen game = mode(9);
        assertEquals(125, game.gameType);
        assertEquals(2, game.spikeCount);
        assertEquals(2, cells(game, 8));
        // The same gauge overflow in Spikes takes the spikes from 2 to 4, and the row speed read
        // afterwards is 1250 rather than Time Attack's 550.
        Phone.on(() -> game.gaugeFill = 25500);
        Phone.play(1600);
        assertEquals(4, game.spikeCount);
        assertEquals(4, cells(game, 8));
        assertEquals(1250, game.rowSpeed);

        // Row 0 holds spikes (8) in columns 0, 6 and 7, with colour 1 and colour 2 bubbles below
        // them. spikeCount is set to 3 to match the board, and bubble 10 is loaded. After the shot
        // one spike is left and the score is 6 * 6 + 1 = 37.
        Phone.board("8.....88", ".....1.1", "......2");
        Phone.on(() -> {
            game.spikeCount = 3;
            game.currentBubble = 10;
            game.gaugeFill = 0;
        });
        Phone.fire();
        assertEquals(1, cells(game, 8));
        assertEquals(1, game.spikeCount);
        assertEquals(6 * 6 + 1, game.score);
    }

    @Test
    public void spikesAreWonWhenNoSpikeIsLeftAndLostWhenOnlySpikesAre() throws Exception {
        GameScreen game = mode(9);
        Phone.board("123");
        // With spikeCount forced to 0, one 20 ms tick sets stage 6. After 400 ms more the results
        // scene (sceneState 4) is up.
        Phone.on(() -> game.spikeCount = 0);
        Phone.tick(20);
        assertEquals(6, game.stage);
        Phone.play(400);
        assertEquals(4, game.sceneState);
        Phone.key(Phone.LEFT_SOFT);
        Phone.choose(2);
        Phone.play(200);
        // A board of nothing but two spikes, with spikeCount 2, makes the next tick set stage 5,
        // the loss case.
        Phone.board("8.8");
        Phone.on(() -> game.spikeCount = 2);
        Phone.tick(20);
        assertEquals(5, game.stage);
    }
}
