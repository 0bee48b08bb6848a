/*
 * Checks two paths. Continue with nothing saved reports "No saved game." and leaves the store
 * closed. A saved Classic game comes back after another game has been started and abandoned. The
 * grid and the counters, level and game type all match, and the next random number is the one that
 * followed the save, so the random sequence resumes where it stopped.
 */
package com.valronia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 7: saving a game and continuing it later; "No saved game." when there is none. */
public class SaveTest {
    @Test
    public void continueWithNothingSaved() throws Exception {
        GameScreen game = Phone.toMainMenu();
        // Continue is main-menu item 1. It shows the status scene (3), and the left soft key
        // returns to the main menu.
        Phone.choose(1);
        assertEquals(3, game.sceneState);
        assertEquals("No saved game.", game.statusText);
        // The failed read closed the store it opened, so it can be deleted.
        Phone.on(() -> RecordStore.deleteRecordStore("snoods1"));
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(0, game.sceneState);
        assertEquals(0, game.currentMenu);
    }

    @Test
    public void saveThenContinueRestoresTheGame() throws Exception {
        GameScreen game = ClassicTest.classic(2);
        // One shot and a second of play, so the counters saved are those after a shot rather than
        // the starting ones.
        Phone.board("......11", "......2");
        Phone.on(() -> game.currentBubble = 1);
        Phone.fire();
        Phone.play(1000);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.choose(2);
        assertEquals(13, game.currentMenu);
        Phone.choose(0);
        assertEquals("Game saved.", game.statusText);
        byte[] board = game.bubbleGrid.clone();
        int[] counters = { game.score, game.shots, game.clusterCount, game.droppedCount, game.currentBubble,
                game.nextBubble, game.randomCalls, game.levelIndex, game.gameType };
        int[] next = new int[1];
        // Reading nextRandom after the save moves the generator on. After Continue the same call
        // must return the same value, so the load has to restore seed and randomCalls together.
        Phone.on(() -> next[0] = Display2.nextRandom());

        // The left soft key closes the status into the pause menu, and item 5 goes to the main
        // menu. A new Classic game with score 0 replaces the old one before Continue (pause item
        // 5, then main item 1) restores it.
        Phone.key(Phone.LEFT_SOFT);
        Phone.choose(5);
        assertEquals(0, game.currentMenu);
        Phone.choose(0);
        Phone.choose(5);
        Phone.choose(0);
        assertEquals(0, game.score);
        Phone.play(200);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.choose(5);
        Phone.choose(1);
        assertEquals(8192, game.mode);
        assertArrayEquals(board, game.bubbleGrid);
        assertArrayEquals(counters, new int[] { game.score, game.shots, game.clusterCount, game.droppedCount,
                game.currentBubble, game.nextBubble, game.randomCalls, game.levelIndex, game.gameType });
        int[] again = new int[1];
        Phone.on(() -> again[0] = Display2.nextRandom());
        assertEquals(next[0], again[0]);
    }
}
