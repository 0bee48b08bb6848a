/*
 * Drives the level editor with keys and menu choices: item 2 of the main menu opens the editor
 * menu, whose items 0 and 1 start a new board or load the saved one. Keys 1 and 3 step the brush
 * colour, 6 moves the cursor right, 5 paints and the right soft key opens the editor's own menu.
 * saveABoard leaves a one-bubble board saved, which loadBoardBringsBackTheSavedOne then loads.
 */
package com.valronia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 8: the level editor: a new or the saved board, the brush, saving, a test game and back. */
public class EditorTest {
    @Test
    public void paintSaveTestAndEditAgain() throws Exception {
        GameScreen game = Phone.toMainMenu();
        Phone.choose(2);
        assertEquals(11, game.currentMenu);
        Phone.choose(0);
        assertEquals(8, game.stage);
        assertEquals(1, game.currentBubble);
        Phone.key('1');
        // The brush wraps over 0 to 8: down goes 1, 0, 8, and two presses of 3 go 8, 0, 1.
        assertEquals(0, game.currentBubble);
        Phone.key('1');
        assertEquals(8, game.currentBubble);
        Phone.key('3');
        Phone.key('3');
        assertEquals(1, game.currentBubble);
        for (int col = 0; col < 6; col++) {
            Phone.key('6');
        }
        Phone.key('5');
        Phone.key('6');
        Phone.key('5');
        // Six steps right put the cursor on cell 6; one more step and a second paint fill cell 7.
        assertEquals(1, game.bubbleGrid[6]);
        assertEquals(1, game.bubbleGrid[7]);

        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(6146, game.mode);
        assertEquals(9, game.currentMenu);
        assertEquals("Save Board", game.menuNames[game.menuItems[9][4]]);
        assertEquals(1, game.menuItems[9][6]);
        Phone.choose(1);
        Phone.choose(0);
        // labels[3] is the text saveABoard checks as "Board saved.".
        assertEquals(GameScreen.labels[3], game.statusText);
        Phone.key(Phone.LEFT_SOFT);

        Phone.choose(0);
        assertEquals(8192, game.mode);
        Phone.play(200);
        Phone.on(() -> game.currentBubble = 1);
        Phone.fire();
        assertEquals(0, game.bubbleGrid[6]);
        Phone.play(3000);
        assertEquals(6146, game.mode);
        assertEquals(8, game.stage);
        // Cell 6 emptied during the test game, yet both painted cells are back once it ends:
        // playing never alters the edited board.
        assertEquals(1, game.bubbleGrid[6]);
        assertEquals(1, game.bubbleGrid[7]);
        Phone.choose(2);
        assertEquals(8192, game.mode);
        assertEquals(8, game.stage);
    }

    /** From the main menu: a new board with one bubble of the brush's colour, saved; back to the menu. */
    static void saveABoard(int brush) throws Exception {
        Phone.choose(2);
        Phone.choose(0);
        // The brush starts at 1, so brush - 1 presses of 3 reach it; the bubble goes in cell 0,
        // where the cursor starts.
        for (int step = 1; step < brush; step++) {
            Phone.key('3');
        }
        Phone.key('5');
        Phone.key(Phone.RIGHT_SOFT);
        Phone.choose(1);
        Phone.choose(0);
        assertEquals("Board saved.", Phone.game.statusText);
        Phone.key(Phone.LEFT_SOFT);
        Phone.choose(3);
        assertEquals(0, Phone.game.currentMenu);
    }

    @Test
    public void loadBoardBringsBackTheSavedOne() throws Exception {
        GameScreen game = Phone.toMainMenu();
        saveABoard(1);
        Phone.choose(2);
        Phone.choose(1);
        assertEquals(8, game.stage);
        assertEquals(1, game.bubbleGrid[0]);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.choose(3);
        Phone.choose(2);
        Phone.choose(0);
        // A new board starts empty even with a board saved.
        assertEquals(0, game.bubbleGrid[0]);
    }
}
