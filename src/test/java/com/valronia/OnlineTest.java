/*
 * Walks the online score path from the main menu. The first View Scores registers the player's
 * name and fetches a table that is still empty. A Journey game lost with a score of 470 keeps that
 * score in lastScore. The next View Scores sends it, after which the table's top row holds the
 * default name and 470 and lastScore is back to -1.
 */
package com.valronia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 12: the online table, the first registration of a name, and a score sent after a game. */
public class OnlineTest {
    /** From menu 15: View Scores, then the ticks that fetch the table. */
    static void viewScores() throws Exception {
        // Only valid on menu 15. Item 0 opens the waiting scene (6), and 600 ms of play let the
        // fetch end with subState back at 0.
        assertEquals(15, Phone.game.currentMenu);
        Phone.choose(0);
        assertEquals(6, Phone.game.sceneState);
        Phone.play(600);
        assertEquals(0, Phone.game.subState);
    }

    @Test
    public void registerSendAndShowTheTable() throws Exception {
        GameScreen game = Phone.toMainMenu();
        assertEquals(0, GameScreen.nameRegistered);
        // Main-menu item 3 leads, after one tick, to menu 15, which viewScores checks.
        Phone.choose(3);
        Phone.tick(20);
        viewScores();
        assertEquals(1, GameScreen.nameRegistered);
        assertNull(game.highScoreNames[0]);
        // Two presses of the left soft key leave the table and the online menu and land on the
        // main menu's scene 0.
        Phone.key(Phone.LEFT_SOFT);
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(0, game.sceneState);
        assertEquals(0, game.currentMenu);

        Phone.choose(0);
        Phone.choose(7);
        assertEquals(123, game.gameType);
        Phone.play(200);
        Phone.on(() -> game.score = 470);
        Phone.lose();
        assertEquals(470, game.lastScore);
        viewScores();
        // After a game, the table fetch leaves the player on menu 7 instead of menu 15.
        assertEquals(7, game.currentMenu);
        assertEquals("AAAA", game.highScoreNames[0]);
        assertEquals(470, game.highScores[0]);
        assertEquals(-1, game.lastScore);
    }
}
