/*
 * Drives the main menu through the Phone helper, starting each test from a fresh main menu. The
 * '2' and '8' keys move the cursor and wrap past either end. The left soft key chooses and the
 * right soft key goes back. Choosing Exit brings up a confirm menu whose Yes ends the MIDlet and
 * whose No returns to Exit.
 */
package com.valronia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.microemu.MIDletBridge;

import org.junit.Test;

/** Job 2: moving, choosing, BACK, and EXIT, Exit?, Yes. */
public class MenuTest {
    @Test
    public void moveChooseBackAndExit() throws Exception {
        GameScreen game = Phone.toMainMenu();
        assertEquals("New Game", Phone.item());
        // From New Game at the top, '2' wraps up to Exit, the last item. Two presses of '8' then
        // wrap down past New Game to Continue, the second item.
        Phone.key('2');
        assertEquals("Exit", Phone.item());
        Phone.key('8');
        Phone.key('8');
        assertEquals("Continue", Phone.item());
        Phone.choose(5);
        assertEquals(4, game.currentMenu);
        assertEquals("Options", game.menuNames[game.menuLabelIndex[4]]);
        // Back from Options leaves the main menu's cursor where it was, on Options. A second back
        // on the main menu opens the Exit confirm menu (12) with No under the cursor.
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(0, game.currentMenu);
        assertEquals("Options", Phone.item());
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(12, game.currentMenu);
        assertEquals("No", Phone.item());
        Phone.key('2');
        // '2' moves off No before the left soft key confirms. The 20 ms tick lets the game act on
        // it, after which the MIDlet has no context left.
        Phone.key(Phone.LEFT_SOFT);
        Phone.tick(20);
        assertFalse(game.initialized);
        assertNull(MIDletBridge.getMIDletContext(Phone.midlet));
    }

    @Test
    public void noOnExitGoesBack() throws Exception {
        GameScreen game = Phone.toMainMenu();
        Phone.choose(8);
        assertEquals(12, game.currentMenu);
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(0, game.currentMenu);
        assertEquals("Exit", Phone.item());
    }
}
