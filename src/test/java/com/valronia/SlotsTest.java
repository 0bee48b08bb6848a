/*
 * Plays in slot 3 and then in slot 1 to show that each slot keeps its own saved game and its own
 * played counts. slot() changes the slot through Options and ends on the main menu.
 * playedAndWon(slot, 0)[0] reads the games played in a slot.
 */
package com.valronia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 9: player slots 1-8 keep saves and statistics apart. */
public class SlotsTest {
    /**
     * Options item 3 opens menu 1, whose item 0 has 0 as its third int. Choosing an item sets
     * saveSlot to that number and returns to Options (menu 4), and the right soft key backs out to
     * the main menu.
     */
    static void slot(int slot) throws Exception {
        Phone.choose(5);
        Phone.choose(3);
        assertEquals(1, Phone.game.currentMenu);
        assertEquals(0, Phone.game.menuItems[1][2]);
        Phone.choose(slot);
        assertEquals(slot, GameScreen.saveSlot);
        assertEquals(4, Phone.game.currentMenu);
        Phone.key(Phone.RIGHT_SOFT);
    }

    @Test
    public void eachSlotHasItsOwnSavesAndStatistics() throws Exception {
        GameScreen game = Phone.toMainMenu();
        assertEquals(1, GameScreen.saveSlot);
        slot(3);
        Phone.classic(1);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.choose(2);
        Phone.choose(0);
        assertEquals("Game saved.", game.statusText);
        // Back into the pause menu, Resume, then lose. Game Over item 1 ends the game, and slot 3
        // now counts one game played.
        Phone.key(Phone.LEFT_SOFT);
        Phone.choose(0);
        Phone.lose();
        Phone.choose(1);
        assertEquals(1, ClassicTest.playedAndWon(3, 0)[0]);

        slot(1);
        Phone.choose(1);
        // Slot 1 has no save of its own although slot 3 does.
        assertEquals("No saved game.", game.statusText);
        Phone.key(Phone.LEFT_SOFT);
        Phone.classic(1);
        Phone.lose();
        Phone.choose(1);
        assertEquals(1, ClassicTest.playedAndWon(1, 0)[0]);
        // The game lost in slot 1 is counted there only; slot 3 still shows one.
        assertEquals(1, ClassicTest.playedAndWon(3, 0)[0]);

        slot(3);
        Phone.choose(1);
        // Continue in slot 3 still finds that slot's save and resumes play.
        assertEquals(8192, game.mode);
    }
}
