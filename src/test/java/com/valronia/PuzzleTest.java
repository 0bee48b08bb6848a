/*
 * Checks the puzzle menu, menu 5. Each of the twenty puzzles lays a board whose bubbleCount
 * matches its cells and does not end at once. A won puzzle offers Next Puzzle, which loads the
 * next board. Item 0, My Board, plays the board kept by the editor. row() renders one board row as
 * text in Phone.board's notation for comparing.
 */
package com.valronia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 4: the twenty puzzle boards and the player's own; a won puzzle leads to the next. */
public class PuzzleTest {
    /**
     * Inverse of Phone.board's notation: 0 becomes '.', colours become digits.
     */
    static String row(GameScreen game, int row) {
        StringBuilder cells = new StringBuilder();
        for (int col = 0; col < 15; col++) {
            byte cell = game.bubbleGrid[row * 15 + col];
            cells.append(cell == 0 ? '.' : (char) ('0' + cell));
        }
        return cells.toString();
    }

    /**
     * New Game, then item 6, opens the puzzle menu. Item 0 is My Board and items 1 to 20 are the
     * puzzles.
     */
    static GameScreen puzzleMenu() throws Exception {
        GameScreen game = Phone.toMainMenu();
        Phone.choose(0);
        Phone.choose(6);
        assertEquals(5, game.currentMenu);
        return game;
    }

    @Test
    public void aWonPuzzleLeadsToTheNext() throws Exception {
        GameScreen game = puzzleMenu();
        Phone.choose(1);
        // Puzzle 1's first row is full. Its second row leaves the fifteenth cell empty.
        assertEquals("111222333444555", row(game, 0));
        assertEquals("11122233344455.", row(game, 1));
        Phone.play(200);
        Phone.win();
        assertEquals(4, game.sceneState);
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(8, game.currentMenu);
        // After a won puzzle the results menu's first item is Next Puzzle, so the left soft key
        // chooses it without moving.
        assertEquals("Next Puzzle", Phone.item());
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(8192, game.mode);
        assertEquals(2, game.levelIndex);
        assertEquals("111222333111222", row(game, 0));
    }

    @Test
    public void everyPuzzleHasItsBoard() throws Exception {
        GameScreen game = puzzleMenu();
        for (int puzzle = 1; puzzle <= 20; puzzle++) {
            Phone.choose(puzzle);
            assertEquals(puzzle, game.levelIndex);
            int onBoard = 0;
            for (int cell = 0; cell < 150; cell++) {
                onBoard += game.bubbleGrid[cell] == 0 ? 0 : 1;
            }
            // Every puzzle's stored count must equal the cells actually filled.
            assertEquals(onBoard, game.bubbleCount);
            Phone.play(200);
            // Still stage 0 after 200 ms: unlike the 5 and 6 seen when a game ends, the puzzle is
            // neither won nor lost at start.
            assertEquals(0, game.stage);
            // Pause, Main Menu (pause item 5), then back into the puzzle menu for the next puzzle.
            Phone.key(Phone.RIGHT_SOFT);
            Phone.choose(5);
            assertEquals(0, game.currentMenu);
            Phone.choose(0);
            Phone.choose(6);
        }
    }

    @Test
    public void myBoardIsTheBoardSavedInTheEditor() throws Exception {
        GameScreen game = Phone.toMainMenu();
        // The board saved through the editor helper with colour 2 is a single bubble at row 0,
        // column 0, as the asserts below show.
        EditorTest.saveABoard(2);
        Phone.choose(0);
        Phone.choose(6);
        assertEquals("My Board", Phone.item());
        Phone.choose(0);
        assertEquals(8192, game.mode);
        assertEquals("2..............", row(game, 0));
        assertEquals(1, game.bubbleCount);
    }
}
