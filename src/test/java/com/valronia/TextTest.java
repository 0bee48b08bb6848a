/*
 * Opens Help and About from the main menu and checks the text viewer they share: which text sprite
 * is loaded, its wrapped lines, and the topLine it scrolls through. Help moves only while key 8 is
 * held. About sets scrolling and moves on its own until the viewer closes back to the menu, with
 * the same item still selected.
 */
package com.valronia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 13: Help, with the version line, and About, which scrolls by itself. */
public class TextTest {
    @Test
    public void helpScrollsByKeyAndShowsTheVersion() throws Exception {
        GameScreen game = Phone.toMainMenu();
        Phone.choose(6);
        assertEquals(1, game.sceneState);
        assertEquals(GameScreen.infoTextIds[0], game.textSprite);
        assertEquals("HOW TO PLAY", game.wrappedLines[0].trim());
        // The last wrapped line holds the version and is trimmed, like the first line, before it
        // is compared.
        assertEquals("V.1.0.0", game.wrappedLines[game.lineCount - 1].trim());
        // Key 8 is pressed, held through two seconds of play, then released, so the scrolling
        // comes only from the held key. It must move the view more than three lines.
        Phone.on(() -> game.keyPressed('8'));
        Phone.play(2000);
        Phone.on(() -> game.keyReleased('8'));
        assertTrue(game.topLine > 3);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(0, game.sceneState);
        assertEquals("Help", Phone.item());
    }

    @Test
    public void aboutScrollsByItselfAndCloses() throws Exception {
        GameScreen game = Phone.toMainMenu();
        Phone.choose(7);
        assertEquals(GameScreen.scrollTextIds[0], game.textSprite);
        assertTrue(game.scrolling);
        int top = game.topLine;
        Phone.play(3000);
        assertTrue(game.topLine > top);
        // The loop stops waiting after 600 ticks of 100 ms each, so a viewer that never closes
        // fails the assert instead of hanging.
        for (int i = 0; i < 600 && game.sceneState == 1; i++) {
            Phone.tick(100);
        }
        assertEquals(0, game.sceneState);
        assertEquals("About", Phone.item());
    }
}
