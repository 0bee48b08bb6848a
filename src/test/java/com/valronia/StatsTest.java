/*
 * Plays games through the Phone helper and checks the Statistics screens that are built from them.
 * view walks from the main menu to the statistics of one slot, where item 0 is all slots merged,
 * and the tests then read the arrays the screen filled. A win and then a loss in slot 1 must give
 * one score, one best time in seconds, two games played and one won. The merged view tags each
 * score with its slot in bits 4 to 7 of scoreMarks. Clearing is confirmed from the Statistics menu
 * and leaves scores and counts at zero.
 */
package com.valronia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: the statistics of one slot or of all: top scores, best times, games played and won. */
public class StatsTest {
    /** From the main menu: Statistics, a player item (0 all), View, the first entry (1 Row). */
    static void view(int player) throws Exception {
        // Each choose picks a menu item by index, and the currentMenu check after it makes a moved
        // item fail at that step rather than later.
        Phone.choose(4);
        assertEquals(1, Phone.game.currentMenu);
        Phone.choose(player);
        assertEquals(10, Phone.game.currentMenu);
        Phone.choose(0);
        assertEquals(2, Phone.game.currentMenu);
        assertEquals("1 Row", Phone.item());
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(5, Phone.game.sceneState);
    }

    @Test
    public void scoresTimesAndCountsThenClear() throws Exception {
        GameScreen game = Phone.toMainMenu();
        Phone.classic(1);
        Phone.win();
        int won = game.score;
        // elapsedTime is in milliseconds and best times are stored in whole seconds, so the
        // expected value is truncated: 7350 ms gives 7.
        int seconds = game.elapsedTime / 1000;
        // A zero here would make the bestTimes check unable to tell a recorded time from an empty
        // place.
        assertTrue(seconds > 0);
        Phone.key(Phone.LEFT_SOFT);
        Phone.choose(3);
        Phone.classic(1);
        // The loss counts as a game played but adds no score, so only the win shows in scores
        // below.
        Phone.lose();
        Phone.choose(1);
        Phone.choose(0);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(0, game.currentMenu);

        view(1);
        // Only the won game's score and time are listed, and the other four places stay zero.
        assertArrayEquals(new int[] { won, 0, 0, 0, 0 }, game.scores);
        assertArrayEquals(new int[] { seconds, 0, 0, 0, 0 }, game.bestTimes);
        assertEquals(2, game.gamesPlayed);
        assertEquals(1, game.gamesWon);
        Phone.key(Phone.LEFT_SOFT);
        // Further left soft presses step the display on to subState 2, and one more closes it.
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(2, game.subState);
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(0, game.sceneState);

        // Three right soft presses back out to the main menu, which the currentMenu check of 0
        // confirms.
        Phone.key(Phone.RIGHT_SOFT);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(0, game.currentMenu);
        view(0);
        assertEquals(won, game.scores[0]);
        // The mark packs the slot into bits 4 and up, with 1 in the low four bits, so slot 1 gives
        // 1<<4|1 = 17.
        assertEquals(1 << 4 | 1, game.scoreMarks[0]);
        assertEquals(2, game.gamesPlayed);

        Phone.key(Phone.RIGHT_SOFT);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(1, game.currentMenu);
        // Choosing item 1 and then item 1 again clears the statistics. The status text confirms
        // the clear before the results are reopened through item 0.
        Phone.choose(1);
        Phone.choose(1);
        assertEquals("Statistics cleared.", game.statusText);
        Phone.key(Phone.LEFT_SOFT);
        Phone.choose(0);
        Phone.key(Phone.LEFT_SOFT);
        assertArrayEquals(new int[5], game.scores);
        assertEquals(0, game.gamesPlayed);
    }

    @Test
    public void theMergedViewMarksEachScoreWithItsSlot() throws Exception {
        GameScreen game = Phone.toMainMenu();
        Phone.classic(1);
        Phone.win();
        int won = game.score;
        Phone.key(Phone.LEFT_SOFT);
        Phone.choose(3);
        // Switching to slot 8 makes the second win count there and not in slot 1.
        SlotsTest.slot(8);
        Phone.classic(1);
        // The second game starts at won+1000 and the win adds won again, so its final score of
        // won+1000+won ranks above slot 1's won.
        Phone.on(() -> game.score = won + 1000);
        Phone.win();
        Phone.key(Phone.LEFT_SOFT);
        Phone.choose(3);

        view(0);
        assertArrayEquals(new int[] { won + 1000 + won, won, 0, 0, 0 }, game.scores);
        // Bits 4 to 7 of each mark give the slot: 8 for the higher score and 1 for the first game.
        assertEquals(8, game.scoreMarks[0] >> 4 & 15);
        assertEquals(1, game.scoreMarks[1] >> 4 & 15);
    }
}
