/*
 * Runs the MIDlet's pauseApp, then startApp with the canvas's showNotify, then destroyApp, each
 * inside Phone.on, and checks GameScreen's paused and initialized flags, the pause menu and that
 * the board is the same after resuming.
 */
package com.valronia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 14: the phone pauses the MIDlet during play, starts it again and shows its canvas (as a
 * handset does; MicroEmulator 2.0.4 calls startApp only), and ends it.
 */
public class LifecycleTest {
    @Test
    public void pauseStartAgainAndDestroy() throws Exception {
        GameScreen game = ClassicTest.classic(1);
        // A copy taken before the pause, compared with the board after play resumes.
        byte[] board = game.bubbleGrid.clone();
        Phone.on(() -> Phone.midlet.pauseApp());
        assertTrue(game.paused);
        assertEquals(6144, game.mode);
        assertEquals(6, game.currentMenu);
        assertEquals("Resume", Phone.item());

        Phone.on(() -> {
            Phone.midlet.startApp();
            game.showNotify();
        });
        assertFalse(game.paused);
        assertTrue(game.initialized);
        // paused is set again by hand before item 0, shown as Resume after the pause, is chosen;
        // play must come back in mode 8192.
        Phone.on(() -> game.paused = true);
        Phone.choose(0);
        assertEquals(8192, game.mode);
        assertEquals(new String(board), new String(game.bubbleGrid));

        Phone.on(() -> Phone.midlet.destroyApp(true));
        assertFalse(game.initialized);
        assertTrue(game.paused);
    }
}
