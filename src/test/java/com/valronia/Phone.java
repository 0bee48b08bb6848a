/*
 * Shared driver for all the suites. start() boots the MIDlet headless, waits for the game canvas
 * and pauses its loop. Every other helper goes through on(), which runs its work on the event
 * thread and waits for the events it caused. tick() and play() move the game's clock by pushing
 * startTime back. key(), choose() and fire() stand in for the player. board() and landed() write
 * game state directly. midlet, game and screen are static and replaced on each start, so suites
 * reach the current game through Phone.game.
 */
package com.valronia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's Headless phone and plays it as a player does. Every step runs
 * on the phone's event thread, as the game's own calls do; the game's loop is held (paused) between
 * steps, so time passes only through tick() and frames only through paint().
 */
final class Phone {
    /**
     * Codes handed to keyPressed: the soft keys as negative codes, fire as the digit '5'.
     */
    static final int LEFT_SOFT = -21, RIGHT_SOFT = -22, FIRE = '5';
    static AppMain midlet;
    static GameScreen game;
    /**
     * Off-screen 176x204 image that paint() draws every frame into.
     */
    static Image screen;

    /**
     * Unlike Runnable, a Step may throw checked exceptions, which run() hands back to the test.
     */
    interface Step {
        void run() throws Exception;
    }

    /** A new phone with empty storage, on the intro pictures. */
    static GameScreen start() throws Exception {
        return start("memory");
    }

    /** Starts the suite; "file" storage lasts from one start to the next (see wipeStorage). */
    static GameScreen start(String storage) throws Exception {
        // The last argument names the MIDlet class to start. The jad file supplies its properties,
        // and storage is "memory" or "file".
        Headless.main(new String[] { "--rms", storage, "--appclassloader", "system", "--propertiesjad",
                "target/valronia.jad", "com.valronia.AppMain" });
        midlet = (AppMain) MIDletBridge.getCurrentMIDlet();
        Display display = Display.getDisplay(midlet);
        // Polls every 10 ms for up to 500 rounds (5 s) until the game canvas is current. If it
        // never is, the cast below fails or game stays null.
        for (int i = 0; i < 500 && !(display.getCurrent() instanceof GameScreen); i++) {
            Thread.sleep(10);
        }
        game = (GameScreen) display.getCurrent();
        screen = Image.createImage(176, 204);
        // Pausing on the event thread keeps the game's own loop idle, so only the helpers below
        // move time.
        on(() -> game.paused = true);
        return game;
    }

    /** Empties the file storage (the tests' user.home is set by the pom). */
    static void wipeStorage() {
        // Every child of ~/.microemulator is taken as a suite folder and its files deleted. The
        // folders stay, and a missing folder gives null and is skipped.
        File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles();
        for (int i = 0; suites != null && i < suites.length; i++) {
            File[] records = suites[i].listFiles();
            for (int j = 0; records != null && j < records.length; j++) {
                records[j].delete();
            }
        }
    }

    /** Starts and goes past the intro pictures, the notice and the first name entry. */
    static GameScreen toMainMenu(String storage) throws Exception {
        start(storage);
        // Three left soft presses pass the intro pictures and the notice. A fourth is needed only
        // when name entry (sceneState 2) shows, which a file store with a saved name can skip.
        // 1400 ms of play then settle the main menu.
        key(LEFT_SOFT);
        key(LEFT_SOFT);
        key(LEFT_SOFT);
        if (game.sceneState == 2) {
            key(LEFT_SOFT);
        }
        play(1400);
        return game;
    }

    static GameScreen toMainMenu() throws Exception {
        return toMainMenu("memory");
    }

    /**
     * Runs a step on the event thread and waits until every event it caused has run too (two
     * rounds: a shown canvas queues its show event from inside another event). The game catches
     * and prints what goes wrong in a tick, a key or a frame, so a trace printed from its code
     * fails the step; the sounds it could not prepare on this phone (SoundPlayer.prepare) do not.
     */
    static void on(Step step) throws Exception {
        // System.err is swapped for a buffer during the step and restored in finally, so the
        // printed text reaches the console even when the step throws.
        PrintStream console = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            run(step);
        } finally {
            System.setErr(console);
            console.print(printed);
        }
        // Splitting before each line that starts without whitespace keeps a trace's indented "at"
        // lines together. Any trace with a frame in the game's package fails the step unless it
        // comes from SoundPlayer.prepare.
        for (String trace : printed.toString().split("\n(?=\\S)")) {
            if (trace.contains("\tat com.valronia.") && !trace.contains("SoundPlayer.prepare")) {
                throw new AssertionError("the game printed: " + trace);
            }
        }
    }

    private static void run(Step step) throws Exception {
        // One-element array so the lambda can hand its throwable back to this thread.
        Throwable[] failure = new Throwable[1];
        // Pass 0 runs the step. Passes 1 and 2 queue only a countdown, which runs after whatever
        // the step queued, and after what those events queued in turn.
        for (int pass = 0; pass < 3; pass++) {
            CountDownLatch done = new CountDownLatch(1);
            Runnable task = () -> {
                try {
                    step.run();
                } catch (Throwable t) {
                    failure[0] = t;
                } finally {
                    done.countDown();
                }
            };
            // Checked before every pass: once the MIDlet has ended, nothing more is queued and the
            // loop stops early.
            if (MIDletBridge.getMIDletContext(midlet) == null) {
                break; // the MIDlet has ended, and its events with it
            }
            Display.getDisplay(midlet).callSerially(pass == 0 ? task : done::countDown);
            // Each pass may wait 20 seconds; a hung event thread fails the test instead of
            // blocking it.
            if (!done.await(20, TimeUnit.SECONDS)) {
                throw new AssertionError("the phone did not answer");
            }
        }
        // Rethrown as its own type, so a failed assert inside a step reports as a failure rather
        // than wrapped.
        if (failure[0] instanceof Exception) {
            throw (Exception) failure[0];
        } else if (failure[0] != null) {
            throw (Error) failure[0];
        }
    }

    /** Lets ms milliseconds of the wall clock pass for one call of run(). */
    static void tick(int ms) throws Exception {
        on(() -> {
            // paused is lifted only for this one call to run() and set again straight after, so
            // time moves by exactly one call.
            game.paused = false;
            game.startTime = System.currentTimeMillis() - ms;
            game.run();
            game.paused = true;
        });
    }

    /** Ticks and paints for ms milliseconds, 200 ms a step. */
    static void play(int ms) throws Exception {
        // For example, 450 ms becomes ticks of 200, 200 and 50, each followed by one frame.
        for (int left = ms; left > 0; left -= 200) {
            tick(Math.min(200, left));
            paint();
        }
    }

    static void paint() throws Exception {
        on(() -> game.paint(screen.getGraphics()));
    }

    /** Presses and releases a key, and paints the frame that follows. */
    static void key(int code) throws Exception {
        on(() -> {
            // Press and release happen in the same event, so the game never sees a held key.
            game.keyPressed(code);
            game.keyReleased(code);
        });
        paint();
    }

    /** Moves the menu cursor down to an item and chooses it with the left soft key. */
    static void choose(int item) throws Exception {
        // The cursor wraps, so itemCount presses of '8' reach any item from anywhere. If the item
        // does not exist, the left soft key still chooses whatever is under the cursor.
        for (int i = 0; i < game.itemCount && cursor() != item; i++) {
            key('8');
        }
        key(LEFT_SOFT);
    }

    static int cursor() {
        // Cursors are kept per menu: menuIds maps the current depth to a menu id, and menuCursor
        // holds that menu's cursor.
        return game.menuCursor[game.menuIds[game.menuDepth]];
    }

    /** The name of the menu item under the cursor. */
    static String item() {
        // Each item takes four ints in its menuItems row, and the first is an index into
        // menuNames.
        return game.menuNames[game.menuItems[game.currentMenu][cursor() * 4]];
    }

    /** Fires and paints frames until the bubble has landed; then one tick handles the landing. */
    static void fire() throws Exception {
        key(FIRE);
        // Frames carry the bubble. Painting stops once bubbleInFlight clears, or after 100 frames.
        for (int i = 0; i < 100 && game.bubbleInFlight; i++) {
            paint();
        }
        tick(20);
    }

    /** From the main menu: New Game, Classic, the given rows; the game starts on the board. */
    static void classic(int rows) throws Exception {
        choose(0);
        choose(5);
        choose(rows - 1);
        play(200);
    }

    /** Clears the board with one shot and lets the game end: the results screen of a win. */
    static void win() throws Exception {
        // Row 0 holds only two colour 1 bubbles, in columns 6 and 7, and colour 1 is loaded. 2000
        // ms let the game reach its results screen.
        board("......11");
        on(() -> game.currentBubble = 1);
        fire();
        play(2000);
    }

    /** Fires into the last row and lets the game end: the Game Over menu. */
    static void lose() throws Exception {
        // Nine rows down to row 8 with colour 3 loaded, and 3000 ms for the game to reach Game
        // Over.
        board(".......1", "......2", ".......3", "......4", ".......5", "......6", ".......7", "......1", ".......2");
        on(() -> game.currentBubble = 3);
        fire();
        play(3000);
    }

    /** As if a bubble of that colour had just landed in that cell: the next tick checks its cluster. */
    static void landed(int col, int row, int color) throws Exception {
        on(() -> {
            game.lastCol = col;
            game.lastRow = row;
            game.flightColor = color;
            game.stage = 1;
        });
    }

    /** Lays rows on the board (row 0 first): "." empty, 1-8 a bubble; the other rows are emptied. */
    static void board(String... rows) throws Exception {
        on(() -> {
            game.bubbleCount = 0;
            for (int cell = 0; cell < 150; cell++) {
                // cell = row * 15 + col, so cell 47 is row 3, column 2. Cells past a row's string
                // or in rows not given become empty. '1' to '8' become bytes 1 to 8, and
                // bubbleCount counts exactly the non-empty cells.
                int row = cell / 15;
                int col = cell % 15;
                char c = row < rows.length && col < rows[row].length() ? rows[row].charAt(col) : '.';
                game.bubbleGrid[cell] = (byte) (c == '.' ? 0 : c - '0');
                game.bubbleCount += c == '.' ? 0 : 1;
            }
            // drawBoard(true) runs only after the grid and the count are both final.
            game.drawBoard(true);
        });
    }
}
