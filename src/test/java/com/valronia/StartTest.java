/*
 * Drives the game from start-up on a simulated phone and reads the screen's public fields after
 * each step. Phone.start gives the GameScreen. Phone.play and Phone.tick advance time, and
 * Phone.key sends key presses. The tests cover three things: the timed pass from the intro
 * pictures to the notice and on to the main menu, quitting from the notice, and the key sequence
 * that turns on timing.
 */
package com.valronia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.microemu.MIDletBridge;

import org.junit.Test;

/** Job 1: the intro pictures, then the notice (OK goes on, EXIT quits), then the main menu. */
public class StartTest {
    @Test
    public void introPicturesThenNoticeThenMainMenu() throws Exception {
        GameScreen game = Phone.start();
        assertEquals(16384, game.mode);
        assertEquals(1, game.stage);
        // Each 3200 ms of play moves the intro on by one stage, so two calls take it from the
        // first picture past the second to the notice.
        Phone.play(3200);
        assertEquals(2, game.stage);
        Phone.play(3200);
        assertEquals(5123, game.mode);
        assertEquals(1, game.sceneState);
        assertEquals(330, game.textSprite);
        // The soft-key fields keep the label index in their low 16 bits, so they are masked before
        // they index Display2.labels.
        assertEquals("OK", Display2.labels[Display2.leftVisible & 0xFFFF]);
        assertEquals("EXIT", Display2.labels[Display2.rightVisible & 0xFFFF]);
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(4097, game.mode);
        assertEquals(0, game.currentMenu);
        // A player still named AAAA is asked for a name first.
        assertEquals(2, game.sceneState);
        // Timing stays off here because the key sequence checked in the last test was never typed.
        assertFalse(game.timed);
    }

    @Test
    public void exitOnTheNoticeQuits() throws Exception {
        GameScreen game = Phone.start();
        // Two left soft presses skip both intro pictures, so the notice comes up without waiting
        // on the timer.
        Phone.key(Phone.LEFT_SOFT);
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(5123, game.mode);
        Phone.key(Phone.RIGHT_SOFT);
        // Quitting completes over the ticks that follow, so 20 ticks are run before the test
        // checks that the screen shut down and MIDletBridge no longer holds a context for the
        // MIDlet.
        Phone.tick(20);
        assertFalse(game.initialized);
        assertNull(MIDletBridge.getMIDletContext(Phone.midlet));
    }

    @Test
    public void hashOneTwoThreeHashShowsTheFrameRate() throws Exception {
        GameScreen game = Phone.start();
        // The keys go in while the intro is still showing, and the test expects timing switched on
        // and the notice reached as well.
        for (char c : "#123#".toCharArray()) {
            Phone.key(c);
        }
        assertTrue(game.timed);
        assertEquals(5123, game.mode);
    }
}
