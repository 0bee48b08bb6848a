/*
 * Starts a two-row Classic game and first checks that '1' cycles guideMode. It then opens the
 * pause menu with the right soft key and tries each of its items. Options and Help come back to
 * the pause menu. Resume leaves the board exactly as it was, Restart starts again with score 0,
 * and Main Menu leaves play.
 */
package com.valronia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 6: the pause menu during play: resume, restart, help, options, main menu; '1' and the guide. */
public class PauseTest {
    @Test
    public void pauseMenuOverTheGame() throws Exception {
        GameScreen game = ClassicTest.classic(2);
        assertEquals(1, GameScreen.guideMode);
        // Each '1' steps guideMode 1 to 2 to 0 to 1, a cycle of three.
        Phone.key('1');
        assertEquals(2, GameScreen.guideMode);
        Phone.key('1');
        assertEquals(0, GameScreen.guideMode);
        Phone.key('1');
        assertEquals(1, GameScreen.guideMode);

        // The board is copied before the menus so Resume can be shown to leave it byte for byte
        // unchanged.
        byte[] board = game.bubbleGrid.clone();
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(6144, game.mode);
        assertEquals(6, game.currentMenu);
        assertEquals("Resume", Phone.item());
        Phone.choose(3);
        assertEquals(4, game.currentMenu);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(6, game.currentMenu);
        Phone.choose(4);
        assertEquals(1, game.sceneState);
        // Help shows the first info text: infoTextIds[0] becomes textSprite, and the right soft
        // key closes it back to the pause menu.
        assertEquals(GameScreen.infoTextIds[0], game.textSprite);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(0, game.sceneState);
        assertEquals(6, game.currentMenu);
        Phone.choose(0);
        assertEquals(8192, game.mode);
        assertEquals(new String(board), new String(game.bubbleGrid));

        Phone.key(Phone.RIGHT_SOFT);
        Phone.on(() -> game.score = 99);
        // Restart drops the score of 99 to 0 and sets stage 3 on the new board.
        Phone.choose(1);
        assertEquals(8192, game.mode);
        assertEquals(0, game.score);
        assertEquals(3, game.stage);

        Phone.play(200);
        Phone.key(Phone.RIGHT_SOFT);
        // Pause item 5, Main Menu, puts the game in mode 4097 on the main menu (0).
        Phone.choose(5);
        assertEquals(4097, game.mode);
        assertEquals(0, game.currentMenu);
    }
}
