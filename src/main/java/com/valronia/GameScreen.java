/*
 * Runs a bubble-shooter game on a MIDP GameCanvas. The intro, menus, play and a level editor share
 * one class, and the mode bit field picks which of them gets each tick, key and paint. paint ends
 * with callSerially, so run follows every frame: it measures the elapsed time, advances the mode
 * through tickScene and requests the next paint. Play keeps a 150-cell hex grid in bubbleGrid and
 * draws it into a back buffer, while menus and text screens parse resource blocks reached through
 * spriteRects and dataBlocks. Saves and statistics go to record stores, and online scores go
 * through a ScoreBoard.
 */
package com.valronia;

import java.util.Vector;

import com.valronia.sound.SoundManager;
import gpslw.ScoreBoard;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Implements Runnable so that callSerially can schedule run after each paint. The platform
 * callbacks (paint, run, key and visibility events) are synchronized on this canvas, so they never
 * interleave with each other.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Packed resource table. For a resource i as read by loadText, loadMenuData and loadLevelGrid,
     * entry i is the data offset. The high half of entry i+1 is the length, and its low half is an
     * index whose entry holds the dataBlocks block number in its high half.
     */
    public static int[] spriteRects;

    /**
     * Raw data blocks addressed through spriteRects; readByte, readString, wrapText and
     * loadLevelGrid read directly from them.
     */
    public static byte[][] dataBlocks = new byte[26][];
    static byte[] dataBuffer;

    /**
     * Clock time of the previous run call; run turns the difference into the frame delta, and
     * resume resets it so the pause itself is not counted.
     */
    long startTime;
    boolean initialized;
    boolean paused;
    boolean exitRequested;
    boolean repaintNeeded;

    /**
     * Set by completing the intro key sequence; it counts painted frames and shows a frame rate
     * over the board menu.
     */
    boolean timed;
    /**
     * True while startSessionFlow is inside startGame, so run skips ticking a half-initialised
     * game.
     */
    boolean starting;
    private AppMain midlet;
    int frameCount;
    /**
     * Bit field. 0x2000 is play, 0x1000 is menus and 0x4000 is the intro; 0x0800 together with
     * 0x1000 (0x1800) is a menu over a live board. The low bits give the reason: 0x1801 is the end
     * of a game, 0x1802 is the editor and 0x1403 is after the intro.
     */
    int mode;
    /**
     * Milliseconds summed while tickEnabled; bit 8 flips every 256 ms and drives every blinking
     * element.
     */
    int ticks;
    boolean tickEnabled;
    /**
     * Colour codes 1..10 for play (8 is a spike, 9 a wildcard, 10 clears its neighbours); in the
     * editor 0..8, where 0 erases.
     */
    int currentBubble;
    int nextBubble;
    /**
     * Aim in 8.8 fixed point, with 1024 units per turn; 65536 is 256 units, straight up, and the
     * turn methods keep it within 64..448 units.
     */
    int aimAngle;
    int aimTurnRate;
    /**
     * Gauge level as an 8.8 percentage; it is full when gaugeFill >> 8 reaches 100.
     */
    int gaugeFill;
    /**
     * Gauge gain per second, in the same 8.8 units, for types 124 and 125; type 124 also raises it
     * each time rows shift.
     */
    int rowSpeed;
    /**
     * Play phase: 0 aiming, 1 landed, 2 popping, 3 floating check, 4 dropping, 5 lost, 6 won, 7
     * gauge draining, 8 editor, 9 testing an edited grid. In the intro it holds the picture number
     * 1 or 2.
     */
    byte stage;
    /**
     * Held direction for auto-repeat: 1 up, 2 down, 3 left, 4 right, 0 none.
     */
    byte keyDirection;
    /**
     * Milliseconds since the last key press; the repeat logic acts once it passes 300 or 400.
     */
    short repeatTimer;
    /**
     * Milliseconds played in the current level; it is stored in saves, and recordGame turns it
     * into seconds for bestTimes.
     */
    int elapsedTime;
    int shots;
    int droppedCount;
    int clusterCount;
    int score;
    long levelStartTime;
    long levelEndTime;
    int timedFrames;

    byte levelIndex;
    /**
     * Shared read/write cursor for readByte, readString, readInt and writeInt; every caller sets
     * it before a sequence of reads or writes.
     */
    int dataPosition;
    short topSprite;
    short bottomSprite;
    /**
     * 121 is the level set, 122 custom levels and the editor, and 123, 124 and 125 are further
     * modes. Statistics entries are 0..4 for the levels of 121 and 5..8 for types 122..125.
     */
    int gameType;
    /**
     * True while playing from the editor; when the game ends, the editor's grid is restored from
     * savedGrid.
     */
    boolean resumed;
    boolean blinkActive;
    boolean bubbleInFlight;
    /**
     * flightAngle, flightX, flightY and flightDistance describe the current ray in 8.8 units: the
     * origin moves at wall bounces, and the distance is measured from that origin.
     */
    int flightAngle;
    int flightX;
    int flightY;
    int flightDistance;
    /**
     * Editor cursor, and during a shot the candidate landing cell found by updateFlight.
     */
    int cursorCol;
    int cursorRow;
    /**
     * Ray step in 8.8 px; 2048 is 8 px per step.
     */
    int flightStep;
    int flightColor;
    /**
     * Aiming guide: 0 none, 1 marching dots along the path, 2 a box on the cell the shot would
     * land in.
     */
    static byte guideMode;
    boolean levelOver;
    Player2 player;
    /**
     * Counter that floodSameColor, floodConnected and markCluster add to; callers zero it first.
     */
    int clusterSize;
    int lastCol;
    int lastRow;
    /**
     * 8.8 animation value: frame steps while popping, fall distance while dropping.
     */
    int popOffset;
    int popVelocity;
    /**
     * Screen y of row 0; it starts at 25 and grows by 11 each time the ceiling drops.
     */
    int gridTop;
    /**
     * Rows still in play; lowering the ceiling removes one.
     */
    int rowCount = 10;
    int bubbleCount;
    int spikeCount;
    /**
     * Shared fields: applyWildcard keeps its best cluster and colour here, and updateFlight
     * borrows them for the previous point's dx and dy.
     */
    int bestSize;
    int bestColor;
    /**
     * When true, the next path point is only recorded as the start of the first segment and no
     * cells are tested.
     */
    boolean flightStart;
    /**
     * Number of rows from the ray origin up to gridTop, and the 8.8 offset of the origin below
     * that boundary; updateFlight recomputes them after each wall bounce.
     */
    int rowLimit;
    int rowOffset;
    /**
     * seed reseeds Display2's generator in generateLevel, and randomCalls counts draws since then;
     * together they let a loaded game replay the exact sequence.
     */
    int seed;
    int randomCalls;
    /**
     * State of the separate linear congruential generator behind nextRandomBits.
     */
    long randomState;
    int gamesPlayed;
    int gamesWon;
    static byte languageIndex;
    boolean showBusy;
    boolean repaintPending;
    /**
     * 10 rows of 15 cells, cell = row × 15 + col; odd rows use only their first 14 cells and are
     * drawn 5 px further right.
     */
    byte[] bubbleGrid = new byte[150];
    /**
     * 0 or 1 for each cell, selecting the second sprite frame when set.
     */
    byte[] blinkStates = new byte[150];
    /**
     * Per-cell marks: 1 for a same-colour cluster or a pop frame 1..3, 8 for connected to the top,
     * and 10 + colour for a falling bubble.
     */
    byte[] markers = new byte[150];
    /**
     * Copy of the editor's grid while it is being tested, put back when the test ends.
     */
    byte[] savedGrid;
    /**
     * In play it holds the board; in a text view it holds a ring of text lines that drawScene
     * copies in strips.
     */
    Image backBuffer;
    Graphics backBufferGraphics;
    /**
     * Top five scores of one statistics entry in descending order, with 0 for empty.
     */
    int[] scores = new int[5];
    /**
     * Best five times in seconds, ascending, with 0 for empty.
     */
    int[] bestTimes = new int[5];
    /**
     * Slot tags for merged statistics: the high nibble belongs to the scores row and the low
     * nibble to the times row.
     */
    byte[] scoreMarks = new byte[5];
    /**
     * Online table of up to 10 rows, filled by loadHighScores.
     */
    int[] highScores = new int[10];
    String[] highScoreNames = new String[10];
    static String[] labels;
    int difficulty;
    short panelSprite;
    int cannonY;
    /**
     * Key codes of the intro key sequence compared by checkCheatKey; it exists only while the
     * intro is loaded.
     */
    int[] cheatCode;
    int pictureTimer;
    int cheatIndex;
    String[] menuNames;
    /**
     * Per menu, four ints per item: name index, action code, visible flag (0 hides the item) and
     * argument.
     */
    int[][] menuItems;
    /**
     * Stack of menu ids by menuDepth; menuCursor is indexed by menu id, so each menu remembers its
     * own cursor.
     */
    int[] menuIds;
    int[] menuCursor;
    int[] menuLabelIndex;
    String[] wrappedLines;
    int[] lineFlags;
    /**
     * Menu screen state: 0 list, 1 text view, 2 name entry, 3 status message, 4 result, 5
     * statistics, 6 online table, 7 score waiting to be submitted.
     */
    byte sceneState;
    int lastScore;
    /**
     * Backdrop fade height in 8.8 px; the menu list is drawn once it reaches 128 px.
     */
    int introFade;
    short visibleRows;
    short scrollTop;
    /**
     * Current save slot 1..8, used for record names and as the colour of the menu cursor bubble.
     */
    static short saveSlot;
    short currentMenu;
    short itemCount;
    /**
     * Top of the menuIds stack; it is -1 before the first showScene.
     */
    short menuDepth;
    int textSprite;
    int textBlock;
    int charPos;
    int textEnd;
    int topLine;
    int lineHeight;
    boolean scrolling;
    /**
     * 8.8 offset in the back-buffer ring where the top visible text line is stored; it wraps at
     * viewHeight + lineHeight.
     */
    int scrollPos;
    boolean redrawAll;
    boolean soundsLoaded;
    int lineCount;
    int viewHeight;
    int textX;
    int backdropSprite;
    int textColor;
    int highlightTextColor;
    /**
     * 8.8 sub-line scroll progress of auto-scrolling text; it counts down until it passes one
     * line.
     */
    int scrollAccum;
    int viewTop;
    int scrollSpeed;
    TextRenderer textRenderer;
    int fontHeight;
    int padding;
    TextRenderer previousRenderer;
    boolean paintBlocked;
    /**
     * Page of the statistics (0..2) or online table (0..1); 5 and 6 are the two steps of a pending
     * fetch.
     */
    int subState;
    int selectedLevel;
    /**
     * What the slot list was opened for: 128 for viewing statistics, 127 for choosing the save
     * slot.
     */
    short pendingAction;
    /**
     * Slot item chosen for statistics: 107 for all slots, 108..115 for slots 1..8.
     */
    short selectedSlot;
    /**
     * Horizontal scroll of the selected long menu name in 8.8 px, with its limit in px and its
     * direction (1 right, 0 left).
     */
    int marqueeOffset;
    int marqueeLimit;
    byte marqueeDir;
    /**
     * 0 until the online service has acknowledged the current name; commitNameEntry clears it when
     * the name changes.
     */
    static byte nameRegistered;
    String statusText;
    /**
     * Committed player name of 8 characters, trimmed for online keys; nameEdit holds the copy
     * edited on screen.
     */
    static char[] nameBuffer = new char[8];
    char[] nameEdit = new char[8];
    SoundManager soundManager;
    Image blankImage;

    /**
     * Two sprite frames per colour code 0..10, so colour c uses index c × 2 plus its blink frame.
     */
    static final short[] bubbleSprites = {
            0, 0, 130, 126, 74, 70,
            114, 110, 138, 134, 82, 78,
            106, 102, 90, 86, 98, 94,
            146, 142, 122, 118
    };
    /**
     * Custom levels 1..20, read in generateLevel as levelResources[rows − 2].
     */
    static final short[] levelResources = {
            415, 393, 389, 387, 385, 383,
            381, 379, 377, 413, 413, 411,
            409, 407, 405, 403, 401, 399,
            397, 395, 391
    };
    /**
     * Quarter-wave sine for 257 steps (0..256), scaled so 16384 is 1.0.
     */
    static final short[] sinTable = {
            0, 100, 201, 301, 402,
            502, 603, 703, 803, 904,
            1004, 1105, 1205, 1305, 1405,
            1505, 1605, 1705, 1805, 1905,
            2005, 2105, 2204, 2304, 2404,
            2503, 2602, 2701, 2801, 2900,
            2998, 3097, 3196, 3294, 3393,
            3491, 3589, 3687, 3785, 3883,
            3980, 4078, 4175, 4272, 4369,
            4466, 4563, 4659, 4756, 4852,
            4948, 5043, 5139, 5234, 5329,
            5424, 5519, 5614, 5708, 5802,
            5896, 5990, 6083, 6176, 6269,
            6362, 6455, 6547, 6639, 6731,
            6822, 6914, 7005, 7095, 7186,
            7276, 7366, 7456, 7545, 7634,
            7723, 7811, 7900, 7988, 8075,
            8162, 8249, 8336, 8423, 8509,
            8594, 8680, 8765, 8850, 8934,
            9018, 9102, 9185, 9268, 9351,
            9434, 9516, 9597, 9679, 9759,
            9840, 9920, 10000, 10079, 10159,
            10237, 10315, 10393, 10471, 10548,
            10625, 10701, 10777, 10853, 10928,
            11002, 11077, 11150, 11224, 11297,
            11370, 11442, 11513, 11585, 11656,
            11726, 11796, 11866, 11935, 12003,
            12072, 12139, 12207, 12273, 12340,
            12406, 12471, 12536, 12600, 12665,
            12728, 12791, 12854, 12916, 12977,
            13038, 13099, 13159, 13219, 13278,
            13337, 13395, 13452, 13510, 13566,
            13622, 13678, 13733, 13788, 13842,
            13895, 13948, 14001, 14053, 14104,
            14155, 14205, 14255, 14304, 14353,
            14401, 14449, 14496, 14543, 14589,
            14634, 14679, 14723, 14767, 14810,
            14853, 14895, 14937, 14978, 15018,
            15058, 15098, 15136, 15175, 15212,
            15249, 15286, 15322, 15357, 15392,
            15426, 15459, 15492, 15525, 15557,
            15588, 15618, 15649, 15678, 15707,
            15735, 15763, 15790, 15817, 15842,
            15868, 15892, 15917, 15940, 15963,
            15985, 16007, 16028, 16049, 16069,
            16088, 16107, 16125, 16142, 16159,
            16175, 16191, 16206, 16221, 16234,
            16248, 16260, 16272, 16284, 16294,
            16305, 16314, 16323, 16331, 16339,
            16346, 16353, 16359, 16364, 16368,
            16372, 16376, 16379, 16381, 16382,
            16383, 16384
    };
    /**
     * Sprites for the digits 0..9, indexed by digit value.
     */
    static final short[] digitSprites = {
            222, 218, 214, 210,
            206, 202, 198, 194,
            190, 186
    };
    /**
     * Top and bottom strip sprites, as one pair per difficulty 0..2; themePanels holds the
     * matching panel sprite.
     */
    static final int[] themeSprites = {
            8, 12,
            18, 22,
            28, 32
    };
    static final int[] themePanels = {158, 150, 154};
    static final short[] menuSprites = {362, 365, 371, 368, 374};
    /**
     * Text resources per language index 0..4, for the scrolling text, the info text and the label
     * text.
     */
    static final short[] scrollTextIds = {297, 302, 327, 322, 335};
    static final short[] infoTextIds = {295, 300, 325, 320, 333};
    static final short[] introTextIds = {305, 308, 314, 311, 317};
    /**
     * Current drawing target for SpriteBank and the Display2 helpers; paint sets it to the screen,
     * and several board helpers point it at the back buffer and set it back or to null.
     */
    static Graphics activeGraphics;
    private ScoreBoard scoreBoard;

    /**
     * Called from hideNotify. During play suspendSession opens the pause menu first, and paused
     * then stops run from continuing the frame loop.
     */
    final void pause() {
        suspendSession(false);
        paused = true;
    }

    /**
     * startTime is reset so the first delta after the pause is about zero, and the direct run call
     * restarts the paint and run chain that paused had stopped.
     */
    final void resume() {
        paused = false;
        startTime = System.currentTimeMillis();
        suspendSession(true);
        run();
    }

    /**
     * Runs only while initialized is false, so a repeat call does nothing until stopGame. The
     * screen size is fixed at 176×204 before the sprite index and config load, and startGameFlow
     * enters the intro before the canvas becomes current.
     */
    final void startGame() throws Exception {
        if (!initialized) {
            Display2.screenHeight = 204;
            Display2.screenWidth = 176;
            Display2.resetClip();
            SpriteBank.loadIndex();
            Display2.loadConfig();
            soundManager.updateVolume();
            Display2.init();
            startGameFlow();
            initialized = true;
            Display.getDisplay(midlet).setCurrent(this);
        }
    }

    /**
     * Paints synchronously with showBusy set, so paint draws only the busy sprite and
     * serviceRepaints waits for that before a slow load starts. repaintPending asks the next key
     * or visibility callback for a normal repaint.
     */
    final void repaintSync() {
        showBusy = true;
        repaint();
        serviceRepaints();
        showBusy = false;
        repaintPending = true;
    }

    /**
     * Marks the game paused and, if it was started, releases the current mode's assets and
     * everything else loaded in startGame.
     */
    final void stopGame() {
        paused = true;
        if (initialized) {
            hideCurrentScene();
            releaseAll();
            Display2.dispose(activeGraphics);
            SpriteBank.unloadIndex();
            initialized = false;
        }
    }

    final void loadIntro() throws Exception {
        loadLabels();
        SpriteBank.retainLinkedImage(56, false);
        SpriteBank.retainLinkedImage(60, false);
        // The sequence '#', '1', '2', '3', '#'; checkCheatKey walks it with cheatIndex.
        cheatCode = new int[5];
        cheatCode[0] = '#';
        cheatCode[1] = '1';
        cheatCode[2] = '2';
        cheatCode[3] = '3';
        cheatCode[4] = '#';
        cheatIndex = 0;
        pictureTimer = 0;
        // stage is reused as the intro picture number.
        stage = 1;
        if (textRenderer != null) {
            textRenderer.releaseFont();
        }
        setupFonts(false);
        // The same eight sounds that releaseGame releases; soundsLoaded stops setupMenuView from
        // loading them again.
        SoundManager.loadSound(338);
        SoundManager.loadSound(347);
        SoundManager.loadSound(341);
        SoundManager.loadSound(353);
        SoundManager.loadSound(344);
        SoundManager.loadSound(359);
        SoundManager.loadSound(350);
        SoundManager.loadSound(356);
        soundsLoaded = true;
        Display2.setBufferStates(589826, 589828);
        repaintNeeded = false;
    }

    final void unloadIntro() {
        cheatCode = null;
        SpriteBank.releaseLinkedImage(56);
        SpriteBank.releaseLinkedImage(60);
        if (textRenderer != null) {
            textRenderer.releaseFont();
        }
        textRenderer = null;
    }

    /**
     * Each picture stays 3000 ms of ticks. When the count passes picture 2, the busy sprite is
     * painted and mode 5123 opens the menu with the after-intro flag set.
     */
    final void advanceIntroTimer(int delta) throws Exception {
        pictureTimer += delta;
        if (pictureTimer > 3000) {
            pictureTimer = 0;
            stage++;
            if (stage > 2) {
                repaintSync();
                switchMode(5123);
            }
        }
    }

    final void drawStageIntro() {
        Display2.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        Display2.fillClipRect(activeGraphics, 0, 0, Display2.screenWidth, Display2.screenHeight, 0xFFFFFF);
        switch (stage) {
            case 1:
                // Centres the picture: a shift binds more loosely than a minus, so the screen size
                // minus the values unpacked from the sprite's rectangle entries is halved as a
                // whole.
                SpriteBank.drawSprite(56, Display2.screenWidth - (short) ((spriteRects[57] & ~65535) >> 16) - (short) ((spriteRects[56] & ~65535) >> 16) >> 1, Display2.screenHeight - (short) (spriteRects[57] & 0xFFFF) >> 1);
                return;
            case 2:
                SpriteBank.drawSprite(60, Display2.screenWidth - (short) ((spriteRects[61] & ~65535) >> 16) - (short) ((spriteRects[60] & ~65535) >> 16) >> 1, Display2.screenHeight - (short) (spriteRects[61] & 0xFFFF) >> 1);
                break;
            default:
                break;
        }
    }

    /**
     * A key that matches the next code character takes 500 ms off the picture time (not below 0)
     * and advances; the fifth match sets timed and opens the menu. Any other key skips to the next
     * picture, opening the menu after picture 2.
     */
    final void checkCheatKey(int key, int gameAction) throws Exception {
        if (key == cheatCode[cheatIndex]) {
            pictureTimer -= 500;
            if (pictureTimer < 0) {
                pictureTimer = 0;
            }
            cheatIndex++;
            if (cheatIndex == 5) {
                timed = true;
                switchMode(5123);
                return;
            }
        } else {
            pictureTimer = 0;
            stage++;
            if (stage > 2) {
                repaintSync();
                switchMode(5123);
            }
        }
    }

    /**
     * Created once at screen size and kept: it is reused by play, by the menu backdrop and by the
     * text-line ring.
     */
    final void createBackBuffer() {
        if (backBuffer == null) {
            backBuffer = Image.createImage(Display2.screenWidth, Display2.screenHeight);
        }
        if (backBufferGraphics == null) {
            backBufferGraphics = backBuffer.getGraphics();
        }
    }

    /**
     * Returns the next byte of the block as 0..255 and advances dataPosition, so byte -1 reads as
     * 255.
     */
    final int readByte(int block) {
        int value;
        if ((value = dataBlocks[block][dataPosition++]) < 0) {
            value += 256;
        }
        return value;
    }

    /**
     * One length byte (0..255) followed by that many bytes, decoded with the platform's default
     * encoding; dataPosition ends just past the string.
     */
    final String readString(int block) {
        int length;
        byte[] bytes = new byte[length = readByte(block)];
        for (int i = 0; i < length; i++) {
            bytes[i] = dataBlocks[block][dataPosition + i];
        }
        String text = new String(bytes, 0, length);
        dataPosition += length;
        return text;
    }

    /**
     * Draws from Display2's generator and counts the call, so that returnToPlay can reseed with
     * seed and repeat the same number of draws to continue an identical sequence.
     */
    final int nextRandom() {
        randomCalls++;
        return Math.abs(Display2.nextRandom());
    }

    /**
     * Draws right to left from x, 8 px per digit, then pads with zeros until the digit count is
     * used. Example: 1234 with 6 digits at x 47 puts 4, 3, 2, 1 at 47, 39, 31, 23 and zeros at 15
     * and 7. A value of 0 draws only the padding.
     */
    final void drawNumber(int value, int x, int y, int digits) {
        while (value > 0) {
            int digit = value % 10;
            SpriteBank.drawSprite(digitSprites[digit], x, y);
            digits--;
            value /= 10;
            x -= 8;
        }
        while (digits > 0) {
            SpriteBank.drawSprite(digitSprites[0], x, y);
            digits--;
            x -= 8;
        }
    }

    /**
     * Draws a small triangle pointing down (rows of 5, 3 and 1 px); it is black during play on
     * theme 2 and white otherwise. drawScene uses it to show that more items follow below.
     */
    final void drawCursorRight(int x, int y) {
        activeGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        if (difficulty == 2 && (mode & 0x2000) != 0) {
            activeGraphics.setColor(0, 0, 0);
        } else {
            activeGraphics.setColor(255, 255, 255);
        }
        activeGraphics.drawLine(x, y, x + 4, y);
        activeGraphics.drawLine(x + 1, y + 1, x + 3, y + 1);
        activeGraphics.drawLine(x + 2, y + 2, x + 2, y + 2);
    }

    /**
     * The same triangle pointing up and always white; drawScene shows it when items above the
     * first row are scrolled out.
     */
    final void drawCursorLeft(int x, int y) {
        activeGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        activeGraphics.setColor(255, 255, 255);
        activeGraphics.drawLine(x, y + 2, x + 4, y + 2);
        activeGraphics.drawLine(x + 1, y + 1, x + 3, y + 1);
        activeGraphics.drawLine(x + 2, y, x + 2, y);
    }

    // Fixed-point sine: 1024 steps per turn, 16384 == 1.0
    final int sin(int angle) {
        int unwrapped;
        int index;
        // The low 9 bits are the position within a half turn, and past the quarter (256) the table
        // is read mirrored. Example: angle 300 reads sinTable[212], and angle 768 gives index 256
        // and is negated to -16384. Negative angles wrap through & 1023, so -256 acts as 768.
        if ((index = (unwrapped = angle & 1023) & 511) > 256) {
            index = 512 - index;
        }
        int value = sinTable[index];
        if (unwrapped >= 512) {
            value = -value;
        }
        return value;
    }

    /**
     * A quarter turn (256 steps) ahead: cos(256) is sin(512), which is 0.
     */
    final int cos(int angle) {
        return sin(angle + 256);
    }

    /**
     * A separate generator, not counted in randomCalls and so not replayed on load: state = (state
     * × 1103515245 + 12345) mod 2^31, returning bits 11 to 18 as 0..255. It picks random themes
     * and the blinking cell.
     */
    final int nextRandomBits() {
        randomState = (((randomState * 1103515245L) + 12345L) & 0x7FFFFFFFL);
        return Math.abs((int) ((randomState >> 11) & 0xFF));
    }

    /**
     * Keeps the low 32 bits; startPlaying seeds it from the clock.
     */
    final void seedRandom(long value) {
        randomState = value & 0xFFFFFFFFL;
    }

    /**
     * Big-endian, four bytes at dataPosition, which then advances by 4; readInt reads the same
     * layout.
     */
    final void writeInt(byte[] bytes, int value) {
        bytes[dataPosition++] = (byte) (value >> 24);
        bytes[dataPosition++] = (byte) (value >> 16);
        bytes[dataPosition++] = (byte) (value >> 8);
        bytes[dataPosition++] = (byte) value;
    }

    final int readInt(byte[] bytes) {
        // Only the top byte keeps its sign, so negative ints come back unchanged; the lower three
        // are masked to 0..255.
        int value = (bytes[dataPosition] << 24) | ((bytes[dataPosition + 1] & 255) << 16) | ((bytes[dataPosition + 2] & 255) << 8) | (bytes[dataPosition + 3] & 255);
        dataPosition += 4;
        return value;
    }

    /**
     * Two cells per byte with the even cell in the high nibble, so 150 cells become 75 bytes. Cell
     * values must stay within 0..15, and the grid only holds codes up to 10.
     */
    final void packGrid(byte[] bytes) {
        for (int i = 0; i < 75; i++) {
            bytes[i] = (byte) (bubbleGrid[i * 2] << 4);
            bytes[i] = (byte) (bytes[i] | bubbleGrid[(i * 2) + 1]);
        }
    }

    /**
     * The inverse of packGrid, which also recounts bubbleCount as every non-zero cell, spikes
     * included.
     */
    final void unpackGrid(byte[] bytes) {
        bubbleCount = 0;
        for (int i = 0; i < 75; i++) {
            bubbleGrid[i * 2] = (byte) ((bytes[i] & 255) >> 4);
            if (bubbleGrid[i * 2] > 0) {
                bubbleCount++;
            }
            bubbleGrid[(i * 2) + 1] = (byte) (bytes[i] & 15);
            if (bubbleGrid[(i * 2) + 1] > 0) {
                bubbleCount++;
            }
        }
    }

    /**
     * Writes data as record 1 of the named store, creating it when needed; the store is closed
     * even if the write throws. Any failure is reported as false instead of an exception.
     */
    final boolean saveRecord(String name, byte[] data, int length) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, length);
                } else {
                    store.setRecord(1, data, 0, length);
                }
            } finally {
                store.closeRecordStore();
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Stores only the packed 75-byte grid, one record per save slot, for the editor.
     */
    final boolean saveProgress(int slot) {
        byte[] bytes = new byte[75];
        packGrid(bytes);
        return saveRecord("snoodp" + slot, bytes, 75);
    }

    final boolean loadProgress(int slot) {
        byte[] bytes = new byte[75];
        if (loadRecord("snoodp" + slot, bytes, 75)) {
            unpackGrid(bytes);
            return true;
        }
        return false;
    }

    /**
     * Reads record 1 into data from offset 0, so data must be at least as long as the stored
     * record. The store is opened with create set, so an empty store makes getRecord throw and the
     * result is false.
     */
    final boolean loadRecord(String name, byte[] data, int length) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                store.getRecord(1, data, 0);
            } finally {
                store.closeRecordStore();
            }
            return true;
        } catch (RecordStoreNotFoundException notFound) {
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Layout: 75 grid bytes, then 13 ints from offset 75, 127 bytes in all. Pairs share an int
     * with the high half first, so each low half (levelIndex, spikeCount, clusterCount,
     * nextBubble, rowCount) must stay within 0..65535 to read back unchanged.
     */
    final boolean saveGame(int slot) {
        byte[] bytes = new byte[127];
        packGrid(bytes);
        dataPosition = 75;
        writeInt(bytes, seed);
        writeInt(bytes, randomCalls);
        writeInt(bytes, (gameType << 16) | levelIndex);
        writeInt(bytes, score);
        writeInt(bytes, elapsedTime);
        writeInt(bytes, (shots << 16) | spikeCount);
        writeInt(bytes, (droppedCount << 16) | clusterCount);
        writeInt(bytes, (currentBubble << 16) | nextBubble);
        writeInt(bytes, aimAngle);
        writeInt(bytes, aimTurnRate);
        writeInt(bytes, gaugeFill);
        writeInt(bytes, (gridTop << 16) | rowCount);
        writeInt(bytes, rowSpeed);
        return saveRecord("snoods" + slot, bytes, 127);
    }

    final boolean loadGame(int slot) {
        byte[] bytes = new byte[127];
        // Reads back in saveGame's order; for each pair the low half is masked out first and the
        // shift then leaves the high half. Example: type 121 with level 3 was stored as 121 ×
        // 65536 + 3, giving 3 and then 121.
        if (loadRecord("snoods" + slot, bytes, 127)) {
            unpackGrid(bytes);
            dataPosition = 75;
            seed = readInt(bytes);
            randomCalls = readInt(bytes);
            gameType = readInt(bytes);
            levelIndex = (byte) (gameType & 65535);
            gameType >>= 16;
            score = readInt(bytes);
            elapsedTime = readInt(bytes);
            shots = readInt(bytes);
            spikeCount = shots & 65535;
            shots >>= 16;
            droppedCount = readInt(bytes);
            clusterCount = droppedCount & 65535;
            droppedCount >>= 16;
            currentBubble = readInt(bytes);
            nextBubble = currentBubble & 65535;
            currentBubble >>= 16;
            aimAngle = readInt(bytes);
            aimTurnRate = readInt(bytes);
            gaugeFill = readInt(bytes);
            gridTop = readInt(bytes);
            rowCount = gridTop & 65535;
            gridTop >>= 16;
            rowSpeed = readInt(bytes);
            return true;
        }
        return false;
    }

    /**
     * The slot's statistics record holds 9 entries of 48 bytes, each made of 5 scores, 5 best
     * times, games played and games won as ints. A missing record reads as zeros. Played and won
     * are always added to the running totals, so callers zero those first; the method always
     * returns true.
     */
    final boolean loadLevelRows(int slot, int index, boolean loadScores) {
        int found = 0;
        byte[] bytes = new byte[432];
        if (loadRecord("snoodh" + slot, bytes, 432)) {
            found = 1;
        }
        if (found == 0) {
            for (int i2 = 0; i2 < 432; i2++) {
                bytes[i2] = 0;
            }
        }
        // Entry offset: for example, index 6 starts at byte 288.
        dataPosition = index * 48;
        for (int i3 = 0; i3 < 5; i3++) {
            int value = readInt(bytes);
            // With loadScores false the entry replaces the tables; with true each non-zero value
            // is merged in ranked order and tagged with the slot it came from.
            if (loadScores) {
                int pos;
                if (value > 0 && (pos = insertScore(value)) != -1) {
                    // The high nibble tags the score row with the slot, so slots must fit in 4
                    // bits (1..8 here).
                    scoreMarks[pos] = (byte) ((scoreMarks[pos] & 15) | (slot << 4));
                }
            } else {
                scores[i3] = value;
            }
        }
        for (int i4 = 0; i4 < 5; i4++) {
            int value = readInt(bytes);
            if (loadScores) {
                int pos;
                if (value > 0 && (pos = insertTime(value)) != -1) {
                    // The low nibble tags the time row.
                    scoreMarks[pos] = (byte) ((scoreMarks[pos] & 240) | slot);
                }
            } else {
                bestTimes[i4] = value;
            }
        }
        int played = readInt(bytes);
        gamesPlayed += played;
        int won = readInt(bytes);
        gamesWon += won;
        return true;
    }

    /**
     * Read-modify-write: the whole 432-byte record is read first so the other eight entries
     * survive, then this entry is overwritten with the current tables and counters.
     */
    final boolean writeLevelRows(int slot, int index) {
        int found = 0;
        byte[] bytes = new byte[432];
        if (loadRecord("snoodh" + slot, bytes, 432)) {
            found = 1;
        }
        if (found == 0) {
            for (int i2 = 0; i2 < 432; i2++) {
                bytes[i2] = 0;
            }
        }
        dataPosition = index * 48;
        for (int i3 = 0; i3 < 5; i3++) {
            writeInt(bytes, scores[i3]);
        }
        for (int i4 = 0; i4 < 5; i4++) {
            writeInt(bytes, bestTimes[i4]);
        }
        writeInt(bytes, gamesPlayed);
        writeInt(bytes, gamesWon);
        return saveRecord("snoodh" + slot, bytes, 432);
    }

    /**
     * Keeps scores descending with 0 as an empty slot; it returns the index used, or -1 if the
     * value beats none of the five. Equal values go after the existing one. Example: [50, 30, 0,
     * 0, 0] with 40 returns 1 and gives [50, 40, 30, 0, 0].
     */
    final int insertScore(int value) {
        for (int index = 0; index < 5; index++) {
            if (scores[index] == 0) {
                scores[index] = value;
                return index;
            }
            if (scores[index] < value) {
                for (int j = 4; j > index; j--) {
                    scores[j] = scores[j - 1];
                    // The score half of each tag moves with its score, while the time half stays
                    // with the times table.
                    scoreMarks[j] = (byte) ((scoreMarks[j] & 15) | (scoreMarks[j - 1] & 240));
                }
                scores[index] = value;
                return index;
            }
        }
        return -1;
    }

    /**
     * Same as insertScore but ascending, since a shorter time ranks higher.
     */
    final int insertTime(int value) {
        for (int index = 0; index < 5; index++) {
            if (bestTimes[index] == 0) {
                bestTimes[index] = value;
                return index;
            }
            if (bestTimes[index] > value) {
                for (int j = 4; j > index; j--) {
                    bestTimes[j] = bestTimes[j - 1];
                    scoreMarks[j] = (byte) ((scoreMarks[j] & 240) | (scoreMarks[j - 1] & 15));
                }
                bestTimes[index] = value;
                return index;
            }
        }
        return -1;
    }

    /**
     * Overwrites the slot's whole record with zeros, so all 9 entries read back empty.
     */
    final boolean clearLevelRecord(int slot) {
        byte[] bytes = new byte[432];
        for (int i2 = 0; i2 < 432; i2++) {
            bytes[i2] = 0;
        }
        return saveRecord("snoodh" + slot, bytes, 432);
    }

    /**
     * Counts the finished game; only wins enter bestTimes, in whole seconds (83500 ms becomes 83).
     * lastScore keeps the score for a later online submission.
     */
    final void recordGame(boolean won) {
        gamesPlayed++;
        if (won) {
            gamesWon++;
        }
        lastScore = score;
        insertScore(score);
        if (won) {
            insertTime(elapsedTime / 1000);
        }
    }

    final boolean loadHighScores(int slot) {
        // slot -1 queries "#0" with the first flag set; any other value is sent as "#<slot>", and
        // updateMenu passes the last score there. The tables are cleared first, so a failed fetch
        // shows an empty list. Returns true only when the reply starts with "0".
        System.gc();
        int i = 0;
        try {
            for (; i < 10; i++) {
                highScoreNames[i] = null;
                highScores[i] = 0;
            }
            // The online key is the trimmed name plus a fixed suffix; rows returned by the server
            // carry the same suffix, which is stripped below.
            String key = new String(nameBuffer).trim() + "_sn2";
            Vector vector = scoreBoard.readRecords("APP_ID_PLACEHOLDER", key, "PASSWORD_PLACEHOLDER", nameRegistered == 0, null);
            // Until the name is registered, the first reply element decides. "0" marks it
            // registered; "1" marks it registered and repeats the read with the first-time flag
            // off; anything else stops with false. The new flag is persisted through
            // Display2.saveConfig.
            if (nameRegistered == 0) {
                String status;
                if ((status = vector.elementAt(0).toString()).equals("0")) {
                    nameRegistered = 1;
                } else {
                    if (!status.equals("1")) {
                        return false;
                    }
                    nameRegistered = 1;
                    System.gc();
                    scoreBoard.readRecords("APP_ID_PLACEHOLDER", key, "PASSWORD_PLACEHOLDER", false, null);
                }
                Display2.saveConfig();
            }
            String slotKey;
            if (slot == -1) {
                slotKey = "#0";
            } else {
                slotKey = "#" + slot;
            }
            Vector rows;
            // Element 0 is the status, and the rows start at element 2 as name:value.
            if ((rows = scoreBoard.queryRecords(slot == -1, "APP_ID_PLACEHOLDER", key, key, slotKey, 0, 10, false, 2, "h", -1)).elementAt(0).toString().equals("0")) {
                int listIndex = 0;
                for (int i2 = 2; i2 < rows.size(); i2++) {
                    String entry;
                    if ((entry = rows.elementAt(i2).toString()).indexOf("_sn2") > 0) {
                        // Names lose the suffix and are upper-cased; rows without it use the text
                        // before the colon.
                        highScoreNames[listIndex] = entry.substring(0, entry.indexOf("_sn2")).toUpperCase();
                    } else {
                        highScoreNames[listIndex] = entry.substring(0, entry.indexOf(":")).toUpperCase();
                    }
                    String valueText = entry.substring(entry.indexOf(":") + 1);
                    int value = 0;
                    try {
                        // A value that does not parse shows as 0 instead of dropping the row.
                        value = Integer.parseInt(valueText);
                    } catch (Exception ex) {
                    }
                    highScores[listIndex] = value;
                    listIndex++;
                }
                return true;
            }
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Rebuilds the 43 shared UI strings from the current language's text resource, one trimmed
     * label per line.
     */
    final void loadLabels() throws Exception {
        for (int i = 0; i < 43; i++) {
            labels[i] = null;
        }
        for (int i2 = 0; i2 < 9; i2++) {
            Display2.labels[i2] = null;
        }
        System.gc();
        // A negative textX makes wrapText treat every word as zero width, so lines break only at
        // the resource's own break codes and each label is exactly one source line.
        textX = -100;
        loadText(introTextIds[languageIndex]);
        for (int i3 = 0; i3 < lineCount; i3++) {
            labels[i3] = wrappedLines[i3].trim();
        }
        // Releases the text resource and the wrapped arrays; the labels keep their own string
        // references.
        clearLevelText();
        System.gc();
        // Labels 33–41 are copied into Display2's own array, which it reads by index 0..8.
        Display2.labels[0] = labels[33];
        Display2.labels[1] = labels[34];
        Display2.labels[2] = labels[35];
        Display2.labels[3] = labels[36];
        Display2.labels[4] = labels[37];
        Display2.labels[5] = labels[38];
        Display2.labels[6] = labels[39];
        Display2.labels[7] = labels[40];
        Display2.labels[8] = labels[41];
    }

    /**
     * Parses the language's menu resource: a name count and length-prefixed names, then a menu
     * count and, per menu, a label index, one skipped byte, an item count and four bytes per item.
     */
    final void loadMenuData(int spriteIndex) throws Exception {
        SpriteBank.acquireSprite(spriteIndex);
        short header = (short) (spriteRects[spriteIndex + 1] & 0xFFFF);
        short block = (short) ((spriteRects[header + 0] & ~65535) >> 16);
        dataPosition = spriteRects[spriteIndex + 0];
        int nameCount = readByte(block);
        menuNames = new String[nameCount];
        for (int i = 0; i < nameCount; i++) {
            menuNames[i] = readString(block);
        }
        int menuCount = readByte(block);
        menuIds = new int[menuCount];
        menuCursor = new int[menuCount];
        menuLabelIndex = new int[menuCount];
        menuItems = new int[menuCount][];
        for (int i2 = 0; i2 < menuCount; i2++) {
            int labelIndex = readByte(block);
            readByte(block);
            menuLabelIndex[i2] = labelIndex;
            int itemTotal = readByte(block);
            menuItems[i2] = new int[itemTotal * 4];
            for (int j = 0; j < itemTotal; j++) {
                int f1 = readByte(block);
                int f2 = readByte(block);
                int f3 = readByte(block);
                int f4 = readByte(block);
                // Stored as name, action, argument, visible but kept as name, action, visible,
                // argument, so +2 is the visibility flag tested everywhere and +3 the argument
                // passed to handleSceneAction.
                menuItems[i2][(j * 4) + 0] = f1;
                menuItems[i2][(j * 4) + 1] = f2;
                menuItems[i2][(j * 4) + 2] = f4;
                menuItems[i2][(j * 4) + 3] = f3;
            }
        }
        // The resource defaults are then overridden: two items of menu 4 are shown, and item 3 of
        // menu 0 and item 0 of menu 4 appear only when the score board is ready.
        showLanguageAndHelp();
        int onlineFlag = scoreBoard.isReady() ? 1 : 0;
        menuItems[0][14] = onlineFlag;
        menuItems[4][2] = onlineFlag;
    }

    /**
     * Session-wide menu defaults: lastScore -1 means there is no score to submit, backdropSprite
     * -1 means no backdrop is retained, and introFade 256 starts the fade at 1 px.
     */
    final void initGameState() throws Exception {
        labels = new String[43];
        redrawAll = true;
        soundsLoaded = false;
        lastScore = -1;
        backdropSprite = -1;
        introFade = 256;
        sceneState = 0;
        // Sprite 2 is the busy image that paint shows during repaintSync; it stays retained until
        // releaseGame.
        SpriteBank.retainLinkedImage(2, false);
    }

    final void releaseGame() {
        if (textRenderer != null) {
            textRenderer.releaseFont();
        }
        if (soundsLoaded) {
            soundManager.release(338);
            soundManager.release(347);
            soundManager.release(341);
            soundManager.release(353);
            soundManager.release(344);
            soundManager.release(359);
            soundManager.release(350);
            soundManager.release(356);
        }
        SpriteBank.releaseLinkedImage(2);
        labels = null;
    }

    final void updateMenu(int delta) throws Exception {
        // Long frames are capped at 100 ms so scrolling, the fade and the marquee do not jump
        // after a stall.
        if (delta > 100) {
            delta = 100;
        }
        // showScene sets state 7 when a finished game's score waits for submission; one tick later
        // menu 15 is pushed.
        if (sceneState == 7) {
            sceneState = 0;
            showScene(15);
            return;
        }
        // The online fetch takes two ticks: subState 5 only moves to 6, so drawScene can show the
        // waiting label once, and 6 then makes the blocking request and resets to page 0.
        if (sceneState == 6) {
            if (subState == 6) {
                redrawAll = true;
                subState = 0;
                // A pending score coming from menus 7 or 0 is sent as the query value and then
                // dropped; otherwise the plain table is read.
                if (lastScore > 0 && (currentMenu == 7 || currentMenu == 0)) {
                    loadHighScores(lastScore);
                    lastScore = -1;
                } else {
                    loadHighScores(-1);
                }
                Display2.setBufferStates(589826, 589829);
            }
            if (subState == 5) {
                subState = 6;
            }
        }
        // Status, result and table screens (3 and above) have no timed behaviour.
        if (sceneState >= 3) {
            return;
        }
        // Auto-scroll: scrollAccum counts down in 1/256 px at scrollSpeed per second (3072 is 12
        // px/s, so 100 ms removes 307). Each time one line height has passed, the line just below
        // the view is drawn into the ring slot at scrollPos that scrolled out, and the ring start
        // moves down a line.
        if (scrolling) {
            int step = scrollSpeed * delta / 1000;
            scrollAccum -= step;
            if (scrollAccum >> 8 <= -lineHeight) {
                scrollAccum = 0;
                drawTextLines(scrollPos, topLine + ((viewHeight - viewTop) / lineHeight), 1);
                topLine++;
                scrollPos += lineHeight << 8;
                if (scrollPos >> 8 >= viewHeight + lineHeight) {
                    scrollPos = viewTop << 8;
                }
                // After the last line passes, scrolling stops and the text is closed through
                // handleMenuKey with the key code 589829, which closes text views.
                if (topLine >= lineCount) {
                    scrolling = false;
                    handleMenuKey(589829, 0);
                }
            } else {
                drawTextLines(-(viewHeight << 8), topLine + ((viewHeight - viewTop) / lineHeight), 1);
            }
            return;
        }
        repeatTimer += delta;
        // Name entry: once a direction is held past 400 ms it repeats on every tick, since
        // repeatTimer is not reset here.
        if (sceneState == 2) {
            if (repeatTimer > 400) {
                if (keyDirection == 3) {
                    if (charPos > 0) {
                        charPos--;
                        return;
                    }
                } else if (keyDirection == 4) {
                    if (charPos < 7) {
                        charPos++;
                        return;
                    }
                } else {
                    if (keyDirection == 2) {
                        cycleNameCharDown();
                        return;
                    }
                    if (keyDirection == 1) {
                        cycleNameCharUp();
                    }
                }
            }
            return;
        }
        if (sceneState != 1) {
            // introFade grows 25.6 units per ms, which is 100 px/s; 100 ms adds 2560, or 10 px. On
            // reaching 128 px it is pinned at 32768 and a full flush is requested; drawScene hides
            // the list until then.
            if (introFade >> 8 < 128) {
                introFade += 25600 * delta / 1000;
                if (introFade >> 8 >= 128) {
                    repaintNeeded = true;
                    introFade = 32768;
                }
                return;
            }
            // Only languages after index 0 scroll long names: marqueeOffset moves 4 units (1/64
            // px) per ms and turns round 5 px beyond either end of 0..marqueeLimit.
            if (languageIndex > 0) {
                if (marqueeDir == 1) {
                    marqueeOffset += delta * 4;
                    if (marqueeOffset >> 8 > marqueeLimit + 5) {
                        marqueeDir = 0;
                    }
                } else {
                    marqueeOffset -= delta * 4;
                    if (marqueeOffset >> 8 < -5) {
                        marqueeDir = 1;
                    }
                }
            }
            // A held up or down key moves the cursor on every tick once 400 ms have passed.
            if (repeatTimer > 400) {
                if (keyDirection == 1) {
                    moveMenuUp();
                    return;
                }
                if (keyDirection == 2) {
                    moveMenuDown();
                }
            }
            return;
        }
        // Text view: a held key scrolls one line every 100 ms.
        if (repeatTimer > 100) {
            repeatTimer = 0;
            if (keyDirection == 1) {
                // Up: the line above goes into the ring slot one line before scrollPos, wrapping
                // to the last slot, at viewHeight.
                if (topLine > 0) {
                    topLine--;
                    scrollPos -= lineHeight << 8;
                    if (scrollPos >> 8 < 0) {
                        scrollPos = viewHeight << 8;
                    }
                    drawTextLines(scrollPos, topLine, 1);
                    return;
                }
            } else if (keyDirection == 2 && topLine + (viewHeight / lineHeight) < lineCount) {
                int pos;
                if ((pos = scrollPos + (viewHeight << 8)) >= (viewHeight + lineHeight) << 8) {
                    pos -= (viewHeight + lineHeight) << 8;
                }
                drawTextLines(pos, topLine + (viewHeight / lineHeight), 1);
                topLine++;
                scrollPos += lineHeight << 8;
                if (scrollPos >> 8 >= viewHeight + lineHeight) {
                    scrollPos = 0;
                }
            }
        }
    }

    /**
     * large selects a small proportional system font, otherwise resource font 425. padding is a
     * quarter of fontHeight rounded up; viewHeight is the largest multiple of lineHeight that fits
     * above Display2.rowHeight less 4 px; visibleRows is one less than the lines in 128 px.
     * Example: fontHeight 10 gives padding 3, lineHeight 13 and visibleRows 8.
     */
    final void setupFonts(boolean large) throws Exception {
        textRenderer = new TextRenderer();
        if (large) {
            textRenderer.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        } else {
            textRenderer.setFontId(425);
        }
        fontHeight = textRenderer.getLineHeight();
        padding = fontHeight + 3 >> 2;
        lineHeight = fontHeight + padding;
        viewHeight = (((Display2.screenHeight - 4 - Display2.rowHeight) / lineHeight) * lineHeight);
        textColor = 0xffff00;
        highlightTextColor = 0xFFFFFF;
        visibleRows = (short) (128 / lineHeight);
        visibleRows = (short) (visibleRows - 1);
        scrollTop = 0;
    }

    /**
     * Enters a menu. When mode has both 0x1000 and 0x0800, the menu sits over a live game: the
     * board, back buffer and bubble sprites stay loaded and only the text assets change. Otherwise
     * the backdrop and bubble sprites are retained here and released in leaveMenuView.
     */
    final void setupMenuView() throws Exception {
        textX = 3;
        scrolling = false;
        textSprite = -1;
        paintBlocked = false;
        sceneState = 0;
        // The sounds are loaded at most once, and never here while a menu is over a board.
        if (!soundsLoaded && (mode & 0x1800) != 6144) {
            SoundManager.loadSound(338);
            SoundManager.loadSound(347);
            SoundManager.loadSound(341);
            SoundManager.loadSound(353);
            SoundManager.loadSound(344);
            SoundManager.loadSound(359);
            SoundManager.loadSound(350);
            SoundManager.loadSound(356);
            soundsLoaded = true;
        }
        // In timed runs the measured play span ends when a board menu opens, for the frame-rate
        // readout in drawScene.
        if (timed && (mode & 0x1800) == 6144) {
            levelEndTime = System.currentTimeMillis();
        }
        if (textRenderer != null) {
            textRenderer.releaseFont();
        }
        setupFonts(false);
        // The old renderer is saved before the new one replaces it; leaveMenuView puts it back.
        previousRenderer = Display2.textRenderer;
        Display2.textRenderer = textRenderer;
        Display2.borderColor = 160;
        Display2.highlightColor = 0xFFFFFF;
        // 12 px/s for auto-scrolling text (3072 / 256).
        scrollSpeed = 3072;
        loadMenuData(menuSprites[languageIndex]);
        // Starts at -1 so the first showScene pushes at depth 0.
        menuDepth = -1;
        if ((mode & 0x1800) != 6144) {
            createBackBuffer();
            if (backdropSprite == -1) {
                SpriteBank.retainLinkedImage(50, false);
                backdropSprite = 50;
            }
            // Indices 2..15 are both frames of colours 1..7, which drawScene uses for the cursor
            // marker and the slot badges.
            for (int i = 2; i < 16; i++) {
                SpriteBank.retainLinkedImage(bubbleSprites[i], false);
            }
            // Opens the main menu (scene 0); when the mode matches 0x1402, as 5123 after the intro
            // does, the scrolling text is opened too.
            handleSceneAction(80, 0);
            if ((mode & 0x1402) == 5122) {
                handleSceneAction(129, 0);
            }
            viewTop = 0;
            // Menus outside play draw into the back buffer, which paint later flushes.
            activeGraphics = backBufferGraphics;
            Display2.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
            drawScene();
        } else {
            backdropSprite = -1;
            // End of a game (0x1801): the result is counted and written to the current save slot's
            // statistics entry before any screen appears; stage 6 means the game was won.
            if ((mode & 0x1801) == 6145) {
                recordGame(stage == 6);
                // Entry index: type 121 uses its level 0..4, and types 122..125 use 5..8 (124
                // gives 7).
                int index = gameType == 121 ? levelIndex : 5 + (gameType - 122);
                writeLevelRows(saveSlot, index);
                // Only types 123 and above submit online scores, and only when the board is ready;
                // otherwise the pending score is dropped.
                if (gameType < 123 || !scoreBoard.isReady()) {
                    lastScore = -1;
                }
                // A win shows the result screen (state 4), whose key handler opens menu 8 later; a
                // loss goes straight to menu 7.
                if (stage == 6) {
                    redrawAll = true;
                    sceneState = 4;
                    Display2.setBufferStates(589826, 0);
                } else {
                    handleSceneAction(80, 7);
                }
            } else if ((mode & 0x1802) == 6146) {
                // Editor menu: item 1 of menu 9 is shown only while the editor itself is active
                // (stage 8).
                menuItems[9][6] = stage == 8 ? 1 : 0;
                handleSceneAction(80, 9);
            } else {
                handleSceneAction(80, 6);
            }
        }
        // After the intro (0x1403), text 330 is opened over what was just set up; closing it in
        // handleMenuKey switches the mode to 4097.
        if ((mode & 0x1403) == 5123) {
            handleSceneAction(70, 0);
            Display2.setBufferStates(589824, 589828);
        }
        keyDirection = 0;
        repeatTimer = 0;
        redrawAll = true;
    }

    /**
     * Undoes setupMenuView; the text assets are skipped when menuItems is already null.
     */
    final void leaveMenuView() {
        if (menuItems != null) {
            unloadMenuData();
            textRenderer.releaseFont();
            textRenderer = null;
            if (backdropSprite != -1) {
                SpriteBank.releaseLinkedImage(50);
            }
            backdropSprite = -1;
        }
        // Puts back the renderer that setupMenuView saved, even when the text assets were already
        // released.
        Display2.textRenderer = previousRenderer;
        // Over a live board the bubble sprites belong to the level, so they stay retained here.
        if ((mode & 0x1800) != 6144) {
            for (int i = 2; i < 16; i++) {
                SpriteBank.releaseLinkedImage(bubbleSprites[i]);
            }
            if (SoundManager.soundEnabled) {
                soundManager.stopSound(338);
            }
        }
        tickEnabled = true;
    }

    /**
     * Dispatches a menu item's action code and argument. The checks run top to bottom; the early
     * returns keep actions that are already handled from also matching later range checks, such as
     * the level starts at 116..120.
     */
    final void handleSceneAction(int action, int arg) throws Exception {
        if (action == 80) {
            showScene(arg);
        }
        // Load game: on success play resumes from the record; on failure labels[2] is shown as a
        // status message.
        if (action == 101) {
            resumed = false;
            if (loadGame(saveSlot)) {
                repaintSync();
                returnToPlay(1);
                return;
            }
            statusText = labels[2];
            sceneState = 3;
            Display2.setBufferStates(589826, 0);
            redrawAll = true;
            return;
        }
        if (action == 103) {
            sceneState = 7;
            return;
        }
        // Online table: the current menu is first left through the key code 589829, then state 6
        // with subState 5 makes updateMenu fetch on a later tick.
        if (action == 176) {
            handleMenuKey(589829, 0);
            Display2.setBufferStates(0, 0);
            sceneState = 6;
            redrawAll = true;
            subState = 5;
        }
        // New game: hides items 0–4 of menu 2 and shows item 5 before opening it; action 164 does
        // the reverse.
        if (action == 100) {
            pendingAction = (short) action;
            score = 0;
            stage = 3;
            resumed = false;
            for (int i = 0; i < 5; i++) {
                menuItems[2][(i * 4) + 2] = 0;
            }
            menuItems[2][22] = 1;
            showScene(2);
        }
        // Statistics (pending 128): actions above 121 shift down one, so 122..125 map to entries
        // 5..8 (123 gives 6, the entry play uses for type 123). Slot 107 merges all eight slots;
        // 108..115 read one slot. The return keeps the level starts below from firing.
        if (pendingAction == 128 && action >= 116 && action <= 125) {
            selectedLevel = action - 116;
            if (action > 121) {
                selectedLevel--;
            }
            gamesPlayed = 0;
            gamesWon = 0;
            if (selectedSlot == 107) {
                for (int i = 0; i < 5; i++) {
                    scores[i] = 0;
                    bestTimes[i] = 0;
                    scoreMarks[i] = 0;
                }
                for (int i = 1; i <= 8; i++) {
                    loadLevelRows(i, selectedLevel, true);
                }
            } else {
                loadLevelRows(1 + (selectedSlot - 108), selectedLevel, false);
            }
            Display2.setBufferStates(589826, 589829);
            redrawAll = true;
            subState = 0;
            sceneState = 5;
            return;
        }
        // 122 opens the custom-level list, while 123, 124 and 125 start at once; 124 and 125 also
        // set their gauge speed (300 or 1200) and their first level.
        if (action == 122) {
            gameType = 122;
            showScene(5);
        } else if (action == 123) {
            gameType = 123;
            levelIndex = 0;
            difficulty = 0;
            repaintSync();
            switchMode(8192);
            return;
        } else if (action == 124 || action == 125) {
            rowSpeed = 300;
            difficulty = 0;
            if (action == 125) {
                rowSpeed = 1200;
            }
            gameType = action;
            levelIndex = (byte) (action == 125 ? 1 : 2);
            repaintSync();
            switchMode(8192);
            return;
        } else if (action == 121) {
            gameType = 121;
            showScene(3);
        }
        if (action == 102) {
            showScene(11);
            return;
        }
        // Editor: 167 first tries the slot's saved grid; 166, or a failed load, starts from an
        // empty grid. resumed marks that the editor's grid must be put back when a test ends.
        if (action == 167 || action == 166) {
            gameType = 122;
            stage = 8;
            resumed = true;
            levelIndex = 0;
            int clearGrid = 1;
            if (action == 167 && loadProgress(saveSlot)) {
                clearGrid = 0;
            }
            if (clearGrid != 0) {
                for (int i = 0; i < 150; i++) {
                    bubbleGrid[i] = 0;
                }
            }
            repaintSync();
            switchMode(8192);
            return;
        }
        // 128 opens the slot list for statistics with its all-slots item shown; 127 hides that
        // item and picks the save slot instead.
        if (action == 128) {
            pendingAction = (short) action;
            menuItems[1][2] = 1;
            showScene(1);
            return;
        }
        if (action == 127) {
            pendingAction = (short) action;
            menuItems[1][2] = 0;
            showScene(1);
        }
        // Slot items: 107 means all slots and 108..115 mean slots 1..8 (110 is slot 3).
        if (action >= 107 && action <= 115) {
            if (pendingAction == 127) {
                saveSlot = (short) (1 + (action - 108));
                handleMenuKey(589829, 0);
                return;
            }
            selectedSlot = (short) action;
            showScene(10);
        }
        // Clearing statistics: 107 clears all eight slot records.
        if (action == 165) {
            if (selectedSlot == 107) {
                for (int i = 0; i <= 7; i++) {
                    clearLevelRecord(1 + i);
                }
            } else {
                clearLevelRecord(1 + (selectedSlot - 108));
            }
            statusText = labels[4];
            sceneState = 3;
            Display2.setBufferStates(589826, 0);
            redrawAll = true;
        }
        if (action == 164) {
            for (int i = 0; i < 5; i++) {
                menuItems[2][(i * 4) + 2] = 1;
            }
            menuItems[2][22] = 0;
            menuCursor[2] = 0;
            showScene(2);
        }
        if (action == 157 || action == 162) {
            showScene(13);
            menuCursor[menuIds[menuDepth]] = 0;
        }
        // Save: labels[1] stays as the message if the write fails; the editor stores only its
        // grid, while a normal game stores its full state.
        if (action == 170) {
            handleMenuKey(589829, 0);
            statusText = labels[1];
            if (resumed) {
                if (saveProgress(saveSlot)) {
                    statusText = labels[3];
                }
            } else if (saveGame(saveSlot)) {
                statusText = labels[0];
            }
            sceneState = 3;
            Display2.setBufferStates(589826, 0);
        }
        if (action == 104) {
            showScene(4);
        }
        // Language menu: every language is shown except the current one.
        if (action == 134) {
            for (int i = 0; i < 5; i++) {
                menuItems[14][(i * 4) + 2] = i == languageIndex ? 0 : 1;
            }
            showScene(14);
        }
        int language;
        // Picking the current language again does nothing.
        if (action >= 171 && action <= 175 && (language = action - 171) != languageIndex) {
            switchLanguage(language);
            return;
        }
        // Back: menuDepth drops by two because showScene adds one, so the stack ends one level
        // shallower.
        if (action == 90) {
            menuDepth -= 2;
            showScene(arg);
        }
        // Levels 0..4 start with a random theme 0..2; custom levels 0..20 (135..155) use the theme
        // levelIndex mod 3.
        if (action >= 116 && action <= 120) {
            levelIndex = (byte) (action - 116);
            difficulty = nextRandomBits() % 3;
            repaintSync();
            switchMode(8192);
        }
        if (action >= 135 && action <= 155) {
            levelIndex = (byte) (action - 135);
            difficulty = levelIndex % 3;
            repaintSync();
            switchMode(8192);
        }
        if (action == 105) {
            showText(infoTextIds[languageIndex], false);
        }
        if (action == 70) {
            showText(330, false);
        }
        if (action == 129) {
            showText(scrollTextIds[languageIndex], true);
        }
        // Name entry edits a copy in nameEdit; commitNameEntry writes it back only when confirmed.
        if (action == 126) {
            copyNameBuffer();
            charPos = 0;
            sceneState = 2;
            Display2.setBufferStates(589831, 589832);
            redrawAll = true;
        }
        // 159 restarts with the score cleared; 160 restarts and keeps the score.
        if (action == 159) {
            score = 0;
            stage = 0;
            restartLevel();
        }
        // 161 goes back to the editor: from the editor itself play just resumes, while after a
        // test the editor's grid is restored from savedGrid.
        if (action == 161) {
            gaugeFill = 0;
            if (stage == 8) {
                returnToPlay(0);
            } else {
                stage = 8;
                returnToPlay(2);
            }
        }
        // 163 from the editor tests the grid: stage 9 makes generateLevel keep the edited grid (or
        // build one random row if it is empty), with a copy saved for the return.
        if (action == 163) {
            if (stage == 8) {
                stage = 9;
                gameType = 122;
                levelIndex = 0;
                score = 0;
                restartLevel();
            } else {
                returnToPlay(0);
            }
        }
        if (action == 156) {
            returnToPlay(0);
        }
        if (action == 160) {
            restartLevel();
        }
        // Quit to the main menu: the menu and level assets are released here, since switchMode
        // skips hideCurrentScene while a board menu is open.
        if (action == 158) {
            leaveMenuView();
            unloadLevelSprites();
            repaintSync();
            switchMode(4097);
        }
        // Volume steps 0..5; sound 347 is restarted so the new level is heard at once.
        if (action == 132) {
            if (SoundManager.volume < 5) {
                SoundManager.volume++;
            }
            soundManager.updateVolume();
            soundManager.stopSound(-1);
            if (SoundManager.soundEnabled) {
                soundManager.playMusic(347);
            }
        }
        if (action == 133) {
            if (SoundManager.volume > 0) {
                SoundManager.volume--;
            }
            soundManager.updateVolume();
            soundManager.stopSound(-1);
            if (SoundManager.soundEnabled) {
                soundManager.playMusic(347);
            }
        }
        // Both toggle items flip the flag, and refreshSoundItems then shows the item for the new
        // state.
        if (action == 130 || action == 131) {
            SoundManager.soundEnabled = !SoundManager.soundEnabled;
            refreshSoundItems();
            // The cursor follows whichever item refreshSoundItems just made visible.
            menuCursor[menuIds[menuDepth]] = SoundManager.soundEnabled ? 4 : 5;
            // The menu sound is only started or stopped outside play.
            if ((mode & 0x1800) != 6144) {
                if (SoundManager.soundEnabled) {
                    soundManager.playOnce(338);
                } else {
                    soundManager.stopSound(338);
                }
            }
        }
        if (action == 106) {
            showScene(12);
            menuCursor[menuIds[menuDepth]] = 1;
        }
        if (action == 168) {
            exitRequested = true;
        }
        if (action == 169) {
            if (currentMenu == 15) {
                lastScore = -1;
            }
            handleMenuKey(589829, 0);
        }
    }

    /**
     * Items 4 and 5 of menu 4 are alternatives, and exactly one of them is visible depending on
     * soundEnabled.
     */
    final void refreshSoundItems() {
        menuItems[4][18] = SoundManager.soundEnabled ? 1 : 0;
        menuItems[4][22] = SoundManager.soundEnabled ? 0 : 1;
    }

    /**
     * Makes items 6 and 7 of menu 4 visible.
     */
    final void showLanguageAndHelp() {
        menuItems[4][26] = 1;
        menuItems[4][30] = 1;
    }

    /**
     * Pushes scene at the next depth, counts its items (4 ints each) and lays out the cursor and
     * scroll window. At depth 0 the buffer states depend on the scene (7 and 8, 6 and 9, or the
     * rest); deeper menus share one pair. A pending online score on menu 7 or 0 for types 123 and
     * above sets state 7.
     */
    final void showScene(int scene) {
        menuDepth++;
        currentMenu = (short) scene;
        itemCount = (short) (menuItems[currentMenu].length / 4);
        if (currentMenu == 0) {
            soundManager.playOnce(338);
        }
        if (menuDepth == 0) {
            if (currentMenu != 7 && currentMenu != 8) {
                if (currentMenu != 6 && currentMenu != 9) {
                    Display2.setBufferStates(589825, 589828);
                } else {
                    Display2.setBufferStates(589825, 589829);
                }
            } else {
                Display2.setBufferStates(589825, 0);
            }
        } else {
            Display2.setBufferStates(589825, 589829);
        }
        menuIds[menuDepth] = scene;
        scrollTop = 0;
        layoutMenuItems();
        if (lastScore > 0 && (currentMenu == 7 || currentMenu == 0) && gameType >= 123) {
            sceneState = 7;
        }
    }

    final void layoutMenuItems() {
        // Moves the cursor forward, wrapping, onto the first visible item; scrollTop is moved the
        // same way.
        while (menuItems[currentMenu][(menuCursor[menuIds[menuDepth]] * 4) + 2] == 0) {
            menuCursor[menuIds[menuDepth]]++;
            if (menuCursor[menuIds[menuDepth]] > itemCount - 1) {
                menuCursor[menuIds[menuDepth]] = 0;
            }
        }
        while (menuItems[currentMenu][(scrollTop * 4) + 2] == 0) {
            scrollTop++;
            if (scrollTop >= itemCount) {
                scrollTop = 0;
            }
        }
        // Rows available: visibleRows, one fewer for the title on menus other than 0, and one
        // fewer again when a title over 13 characters wraps to two lines in languages after index
        // 0.
        int visible = visibleRows;
        if (currentMenu != 0) {
            visible--;
        }
        if (languageIndex > 0 && menuNames[menuLabelIndex[currentMenu]].length() > 13) {
            visible--;
        }
        // Counts the visible items from scrollTop to the cursor inclusive; if that exceeds the
        // rows, scrollTop passes as many visible items as the excess. Example: 6 rows, scrollTop 0
        // and the cursor on item 7 with all items visible give 8, so scrollTop moves 2.
        if (menuCursor[menuIds[menuDepth]] >= scrollTop) {
            int top = scrollTop;
            int count = 1;
            while (top != menuCursor[menuIds[menuDepth]]) {
                if (menuItems[currentMenu][(top * 4) + 2] == 1) {
                    count++;
                }
                top++;
                if (top >= itemCount) {
                    top = 0;
                }
            }
            if (count > visible) {
                int extra = count - visible;
                while (extra > 0) {
                    scrollTop++;
                    if (scrollTop >= itemCount) {
                        scrollTop = 0;
                    }
                    if (menuItems[currentMenu][(scrollTop * 4) + 2] == 1) {
                        extra--;
                    }
                }
            }
        } else {
            // A cursor above the window becomes the top row.
            scrollTop = (short) menuCursor[menuIds[menuDepth]];
        }
        redrawAll = true;
        // The marquee restarts at -2 px (-512), with a limit of 8 px for each character beyond 13.
        if (languageIndex > 0) {
            marqueeOffset = -512;
            marqueeLimit = (menuNames[menuItems[currentMenu][menuCursor[menuIds[menuDepth]] * 4]].length() - 13) * 8;
            marqueeDir = 0;
        }
    }

    /**
     * Two passes over the resource: the first counts lines so the arrays can be sized, the second
     * fills them. charPos and textEnd bound the text within its block; charPos is reused later as
     * the name-entry cursor.
     */
    final void loadText(int textSprite) throws Exception {
        this.textSprite = textSprite;
        SpriteBank.acquireSprite(textSprite);
        short header = (short) (spriteRects[textSprite + 1] & 0xFFFF);
        textBlock = (short) ((spriteRects[header + 0] & ~65535) >> 16);
        charPos = spriteRects[textSprite + 0];
        textEnd = charPos + (short) ((spriteRects[textSprite + 1] & ~65535) >> 16);
        lineCount = wrapText(true);
        wrappedLines = new String[lineCount];
        lineFlags = new int[lineCount];
        wrapText(false);
        topLine = 0;
    }

    /**
     * Releases the text resource and sets the colours back to the menu defaults, yellow text with
     * white highlights, which showText swaps.
     */
    final void clearLevelText() {
        wrappedLines = null;
        lineFlags = null;
        scrolling = false;
        sceneState = 0;
        SpriteBank.releaseSprite(textSprite);
        textColor = 0xFFFF00;
        highlightTextColor = 0xFFFFFF;
    }

    final void showText(int textSprite, boolean scrolling) throws Exception {
        textX = 3;
        repaintSync();
        // Text screens swap the colours: white body and yellow highlights.
        textColor = 0xFFFFFF;
        highlightTextColor = 0xffff00;
        loadText(textSprite);
        redrawAll = true;
        this.scrolling = scrolling;
        sceneState = 1;
        scrollPos = 0;
        scrollAccum = 0;
        // The back buffer is cleared because it now holds the line ring instead of the board or
        // the menu.
        backBufferGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        backBufferGraphics.setColor(0);
        backBufferGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
        // Scrolling text starts with topLine one screenful negative and scrollAccum one line up,
        // so it rolls in from below; static text draws its first screenful at once.
        if (scrolling) {
            topLine = -viewHeight / lineHeight;
            scrollAccum = -(lineHeight << 8);
        } else {
            drawTextLines(0, 0, viewHeight / lineHeight);
        }
        Display2.setBufferStates(0, 589829);
    }

    /**
     * With count true it only returns the number of lines; otherwise it fills wrappedLines and
     * lineFlags, which must be sized by a counting pass with the same textX and font. Negative
     * bytes are control codes; other bytes form words separated by spaces.
     */
    final int wrapText(boolean count) {
        int pos = charPos;
        int lines = 0;
        byte[] buffer = new byte[40];
        String line = "";
        int lineX = textX;
        int pendingFlag = 0;
        int alignFlag = 0;
        int nextFlag = 0;
        while (pos < textEnd) {
            String word = null;
            if (!count) {
                // Written on every pass, so each line keeps the nextFlag that was in force when it
                // was stored.
                lineFlags[lines] = nextFlag;
            }
            byte code;
            if ((code = dataBlocks[textBlock][pos]) < 0) {
                switch (code) {
                    // -9 inserts the application version from the descriptor property as a word.
                    case -9:
                        word = "V." + midlet.getAppProperty("MIDlet-Version");
                        break;
                    // -8 ends the line, even when it is empty.
                    case -8:
                        if (count) {
                            lines++;
                        } else {
                            wrappedLines[lines++] = line;
                        }
                        lineX = textX;
                        line = "";
                        break;
                    // -7 sets bit 1, which drawTextLines draws in the highlight colour, and -6
                    // clears it; both end the current line unless nothing has been written yet.
                    case -7:
                        alignFlag = 1;
                        if (line.length() <= 0 && lines <= 0) {
                            break;
                        }
                        if (count) {
                            lines++;
                        } else {
                            wrappedLines[lines++] = line;
                        }
                        lineX = textX;
                        line = "";
                        break;
                    case -6:
                        alignFlag = 0;
                        if (line.length() <= 0 && lines <= 0) {
                            break;
                        }
                        if (count) {
                            lines++;
                        } else {
                            wrappedLines[lines++] = line;
                        }
                        lineX = textX;
                        line = "";
                        break;
                    // -5 ends the line and adds an empty one, so counting adds 2.
                    case -5:
                        if (count) {
                            lines += 2;
                        } else {
                            wrappedLines[lines++] = line;
                            wrappedLines[lines++] = "";
                        }
                        lineX = textX;
                        line = "";
                        break;
                    // -2 and -1 set the bit values 4 and 2 for lines that start afterwards; bit 2
                    // centres a line in drawTextLines. No other code clears them.
                    case -2:
                        pendingFlag = 4;
                        break;
                    case -1:
                        pendingFlag = 2;
                        break;
                    default:
                        break;
                }
                pos++;
            } else {
                // A word is one run of bytes above 32 after skipped spaces, kept with one trailing
                // space.
                int len = 0;
                for (; pos < textEnd && dataBlocks[textBlock][pos] == 32; pos++) {
                }
                while (pos < textEnd && dataBlocks[textBlock][pos] > 32) {
                    buffer[len++] = dataBlocks[textBlock][pos++];
                }
                if (len > 0) {
                    buffer[len++] = 32;
                    word = new String(buffer, 0, len);
                }
            }
            if (word != null) {
                int width;
                if (textX < 0) {
                    width = 0;
                } else {
                    width = textRenderer.measureWidth(word, 0, word.length());
                }
                // Wraps when the word would reach screenWidth − textX. Example: with textX 3 on a
                // 176-px screen the limit is 173, so a line at 150 px plus a 30-px word starts a
                // new line holding that word.
                if (lineX + width >= Display2.screenWidth - textX) {
                    if (!count) {
                        wrappedLines[lines] = line;
                    }
                    lines++;
                    line = word;
                    lineX = width;
                    nextFlag = pendingFlag | alignFlag;
                    continue;
                }
                if (line.length() == 0) {
                    nextFlag = pendingFlag | alignFlag;
                }
                lineX += width;
                line = line + word;
            }
        }
        // The last unfinished line is stored as well.
        if (line.length() > 0) {
            if (count) {
                lines++;
            } else {
                lineFlags[lines] = nextFlag;
                wrappedLines[lines++] = line;
            }
        }
        return lines;
    }

    final void drawTextLines(int pos, int line, int count) {
        activeGraphics = backBufferGraphics;
        activeGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        int y = pos >> 8;
        for (int row = 0; row < count; row++) {
            Display2.fillClipRect(activeGraphics, 0, y, Display2.screenWidth, lineHeight, 0);
            if (line >= lineCount) {
                break;
            }
            if ((lineFlags[line] & 1) == 1) {
                if (line == 0) {
                    Display2.fillClipRect(activeGraphics, 3, y, (Display2.screenWidth - 3) - 5, lineHeight, 0x808080);
                }
                textRenderer.setColor(highlightTextColor);
            } else {
                textRenderer.setColor(textColor);
            }
            if (wrappedLines[line] != null && wrappedLines[line].length() > 0) {
                if ((lineFlags[line] & 2) == 2) {
                    textRenderer.drawText(wrappedLines[line], 0, wrappedLines[line].length(), (Display2.screenWidth / 2) + (textX / 2), y, 1);
                } else {
                    textRenderer.drawText(wrappedLines[line], 0, wrappedLines[line].length(), textX, y, 0);
                }
            }
            y += lineHeight;
            line++;
        }
    }

    /**
     * Releasing any key in menus stops the auto-repeat.
     */
    final void clearKeyState(int key, int gameAction) {
        keyDirection = 0;
        repeatTimer = 0;
    }

    /**
     * Steps up, wrapping to the last item and skipping hidden ones; moveMenuDown is the same
     * downward.
     */
    final void moveMenuUp() {
        int cursor = menuCursor[menuIds[menuDepth]];
        do {
            if (--cursor < 0) {
                cursor = itemCount - 1;
            }
        } while (menuItems[currentMenu][(cursor * 4) + 2] == 0);
        menuCursor[menuIds[menuDepth]] = cursor;
        layoutMenuItems();
    }

    final void moveMenuDown() {
        int cursor = menuCursor[menuIds[menuDepth]];
        do {
            cursor++;
            if (cursor >= itemCount) {
                cursor = 0;
            }
        } while (menuItems[currentMenu][(cursor * 4) + 2] == 0);
        menuCursor[menuIds[menuDepth]] = cursor;
        layoutMenuItems();
    }

    /**
     * The editing copy starts from the committed name.
     */
    final void copyNameBuffer() {
        for (int i = 0; i < 8; i++) {
            nameEdit[i] = nameBuffer[i];
        }
    }

    /**
     * Copies the edit back and normalises it: spaces before the last non-space become '_', and
     * spaces among the first four characters become 'A'. Example: "AB" with six spaces becomes
     * "ABAA" with four. A change clears nameRegistered and saves the config, so the next fetch
     * registers the new name.
     */
    final void commitNameEntry() {
        int changed = 0;
        for (int i = 0; i < 8; i++) {
            if (nameBuffer[i] != nameEdit[i]) {
                changed = 1;
            }
        }
        for (int i2 = 0; i2 < 8; i2++) {
            nameBuffer[i2] = nameEdit[i2];
        }
        int last = 7;
        while (last >= 0 && nameBuffer[last] == ' ') {
            last--;
        }
        for (int i3 = last; i3 >= 0; i3--) {
            if (nameBuffer[i3] == ' ') {
                nameBuffer[i3] = '_';
            }
        }
        for (int i4 = 0; i4 < 4; i4++) {
            if (nameBuffer[i4] == ' ') {
                nameBuffer[i4] = 'A';
            }
        }
        if (changed != 0) {
            nameRegistered = 0;
            Display2.saveConfig();
        }
    }

    /**
     * The down order is A, space, _, 9, 8 … 0, and it stops at '0'; letters step down ('C' becomes
     * 'B'). cycleNameCharUp is the reverse and stops at 'Z'.
     */
    final void cycleNameCharDown() {
        if (nameEdit[charPos] == 'A') {
            nameEdit[charPos] = ' ';
        } else if (nameEdit[charPos] == ' ') {
            nameEdit[charPos] = '_';
        } else if (nameEdit[charPos] == '_') {
            nameEdit[charPos] = '9';
        } else if (nameEdit[charPos] > '0') {
            nameEdit[charPos] = (char) (nameEdit[charPos] - 1);
        }
    }

    final void cycleNameCharUp() {
        if (nameEdit[charPos] == ' ') {
            nameEdit[charPos] = 'A';
        } else if (nameEdit[charPos] == '9') {
            nameEdit[charPos] = '_';
        } else if (nameEdit[charPos] == '_') {
            nameEdit[charPos] = ' ';
        } else if (nameEdit[charPos] < 'Z') {
            nameEdit[charPos] = (char) (nameEdit[charPos] + 1);
        }
    }

    /**
     * Restores the buffer states of the list screen by menu (7, 0 or any other) and returns to the
     * list.
     */
    final void returnToMenu() {
        if (currentMenu == 7) {
            Display2.setBufferStates(589825, 0);
        } else if (currentMenu == 0) {
            Display2.setBufferStates(589825, 589828);
        } else {
            Display2.setBufferStates(589825, 589829);
        }
        redrawAll = true;
        sceneState = 0;
    }

    /**
     * Routes a key by sceneState: result screen, status message, name entry, statistics or online
     * pages, text view, and otherwise the menu list. drawScene draws nothing while paintBlocked is
     * set, for the span of the later branches.
     */
    final void handleMenuKey(int key, int gameAction) throws Exception {
        // After the result screen any key opens menu 8, with item 0 shown for types 123 and above
        // and item 1 for type 122.
        if (sceneState == 4) {
            sceneState = 0;
            menuItems[8][2] = 0;
            menuItems[8][6] = 0;
            if (gameType == 122) {
                menuItems[8][6] = 1;
            }
            if (gameType >= 123) {
                menuItems[8][2] = 1;
            }
            handleSceneAction(80, 8);
            return;
        }
        // Any key dismisses a status message.
        if (sceneState == 3) {
            sceneState = 0;
            redrawAll = true;
            if ((mode & 0x1800) != 6144 && currentMenu == 0) {
                Display2.setBufferStates(589825, 589828);
                return;
            }
            Display2.setBufferStates(589825, 589829);
            return;
        }
        if (sceneState == 2) {
            // Codes 589831 and 589832 leave name entry; only 589831 commits the edit.
            if (key == 589831 || key == 589832) {
                if (key == 589831) {
                    commitNameEntry();
                }
                returnToMenu();
                return;
            }
            repeatTimer = 0;
            if (gameAction == LEFT || key == '4') {
                if (charPos > 0) {
                    charPos--;
                }
                keyDirection = 3;
                return;
            }
            if (gameAction == RIGHT || key == '6') {
                if (charPos < 7) {
                    charPos++;
                }
                keyDirection = 4;
                return;
            }
            if (gameAction == DOWN || key == '8') {
                cycleNameCharDown();
                keyDirection = 2;
                return;
            }
            if (gameAction == UP || key == '2') {
                cycleNameCharUp();
                keyDirection = 1;
            }
            return;
        }
        paintBlocked = true;
        // Paged screens: 589829 and 589832 page back and leave before page 0, while 589826, fire
        // and 5 page forward. Statistics have three pages (scores, times, counts); the online
        // table has two (ranks 1–5 and 6–10).
        if (sceneState == 5 || sceneState == 6) {
            if (key == 589829 || key == 589832) {
                redrawAll = true;
                subState--;
                if (subState < 0) {
                    returnToMenu();
                }
            } else if (key == 589826 || gameAction == FIRE || key == '5') {
                redrawAll = true;
                subState++;
                int threshold = sceneState == 5 ? 3 : 2;
                if (subState >= threshold) {
                    returnToMenu();
                }
            }
        } else if (sceneState == 1) {
            // Text view: up and down set the repeat direction for updateMenu. After the intro
            // (mode 5123) any other key closes the text, and 589828 also requests exit; elsewhere
            // only 589829, 589832 and 589824 close it.
            boolean hold = false;
            if (!scrolling) {
                if (gameAction == UP || key == '2') {
                    keyDirection = 1;
                } else if (gameAction == DOWN || key == '8') {
                    keyDirection = 2;
                } else {
                    if ((mode & 0x1403) == 5123) {
                        hold = true;
                        if (key == 589828) {
                            exitRequested = true;
                        }
                    }
                    keyDirection = 0;
                    repeatTimer = 0;
                }
            }
            if (hold || key == 589829 || key == 589832 || key == 589824) {
                clearLevelText();
                redrawAll = true;
                if (menuDepth == 0) {
                    Display2.setBufferStates(589825, 589828);
                } else {
                    Display2.setBufferStates(589825, 589829);
                }
                // Over a live board, the board frame is redrawn into the back buffer that the text
                // ring had overwritten.
                if ((mode & 0x1800) == 6144) {
                    drawBoard(false);
                }
                // Leaving the intro text moves to the plain menu mode 4097; with a ready board and
                // the default name "AAAA", name entry opens at once.
                if ((mode & 0x1403) == 5123) {
                    mode = 4097;
                    if (scoreBoard.isReady() && new String(nameBuffer).trim().equals("AAAA")) {
                        handleSceneAction(126, 0);
                    }
                }
            }
        } else {
            // In the list, left and up move the cursor up, right and down move it down.
            if (gameAction == UP || key == '2' || gameAction == LEFT || key == '4') {
                moveMenuUp();
                keyDirection = 1;
                repeatTimer = 0;
            }
            if (gameAction == DOWN || key == '8' || gameAction == RIGHT || key == '6') {
                moveMenuDown();
                keyDirection = 2;
                repeatTimer = 0;
            }
            // Selecting runs the action and argument stored for the cursor item.
            if (key == 589825 || gameAction == FIRE || key == '5') {
                handleSceneAction(menuItems[currentMenu][(menuCursor[menuIds[menuDepth]] * 4) + 1], menuItems[currentMenu][(menuCursor[menuIds[menuDepth]] * 4) + 3]);
            }
            if (key == 589828) {
                showScene(12);
                menuCursor[menuIds[menuDepth]] = 1;
            }
            // Going back from menus 6 and 9, the ones opened over a board, resumes play instead of
            // popping a menu.
            if (key == 589829 || key == 589832) {
                if (currentMenu != 6 && currentMenu != 9) {
                    handleSceneAction(90, menuIds[menuDepth - 1]);
                } else {
                    handleSceneAction(156, 0);
                }
            }
            if (currentMenu == 6 || currentMenu == 7 || currentMenu == 8 || currentMenu == 9) {
                redrawAll = true;
            }
        }
        paintBlocked = false;
    }

    final void drawScene() {
        if (paintBlocked) {
            return;
        }
        // Once the menu data is released only a text view can still draw.
        if (menuItems == null && sceneState != 1) {
            return;
        }
        Display2.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        // Unless a full redraw is pending, the bottom Display2.rowHeight pixels are left alone.
        int clipBottom = redrawAll ? Display2.screenHeight : Display2.screenHeight - Display2.rowHeight;
        // Menus 6–9 are cleared on every frame, because they are drawn over a board or result.
        if (currentMenu == 6 || currentMenu == 7 || currentMenu == 8 || currentMenu == 9) {
            Display2.fillClipRect(activeGraphics, 0, 0, Display2.screenWidth, clipBottom, 0);
            repaintNeeded = true;
        }
        if (redrawAll) {
            if (currentMenu != 6 && currentMenu != 7 && currentMenu != 8 && currentMenu != 9) {
                Display2.fillClipRect(activeGraphics, 0, 0, Display2.screenWidth, clipBottom, 0);
            }
            repaintNeeded = true;
            redrawAll = false;
        }
        // Online table: labels[5] alone while the fetch is pending; otherwise a title and five
        // rows per page, each a rank.score line over a name, with labels[16] for empty rows.
        if (sceneState == 6) {
            Display2.fillClipRect(activeGraphics, 0, 0, Display2.screenWidth, clipBottom, 0);
            textRenderer.setColor(textColor);
            if (subState >= 5) {
                textRenderer.drawText(labels[5], 0, labels[5].length(), Display2.screenWidth / 2, Display2.screenHeight / 2, 1);
                return;
            }
            textRenderer.drawText(labels[15], 0, labels[15].length(), Display2.screenWidth / 2, 10, 1);
            int rowY = 10 + (lineHeight * 2);
            int offset = subState == 0 ? 0 : 5;
            textRenderer.setColor(highlightTextColor);
            for (int row = 0; row < 5; row++) {
                Display2.drawClipRect(activeGraphics, 0, rowY - 1, Display2.screenWidth - 1, (lineHeight * 2) + 2, 0x808080);
                // Ranks below 10 get a leading space so the columns line up.
                String rank = (offset + row + 1 < 10 ? " " : "") + (offset + row + 1) + "." + highScores[offset + row];
                textRenderer.drawText(rank, 0, rank.length(), 4, rowY, 0);
                int nameY = rowY + lineHeight;
                String nameText;
                if (highScoreNames[offset + row] != null) {
                    nameText = "   " + highScoreNames[offset + row];
                } else {
                    nameText = "   " + labels[16];
                }
                textRenderer.drawText(nameText, 0, nameText.length(), 0, nameY, 0);
                rowY = nameY + lineHeight + 2;
            }
            return;
        }
        // Statistics pages: the level name and, for one slot, its colour badge; page 0 lists
        // scores, page 1 times, page 2 games played and won.
        if (sceneState == 5) {
            Display2.fillClipRect(activeGraphics, 0, 0, Display2.screenWidth, clipBottom, 0);
            textRenderer.setColor(textColor);
            // Levels from 5 up skip item 5 of menu 2, so the name matches the level item that was
            // chosen.
            int levelSlot = selectedLevel;
            if (levelSlot > 4) {
                levelSlot++;
            }
            String levelName = menuNames[menuItems[2][levelSlot * 4]];
            textRenderer.drawText(levelName, 0, levelName.length(), Display2.screenWidth / 2, 10, 1);
            int y1 = 10 + lineHeight + 4;
            if (selectedSlot != 107) {
                int slotIndex = 1 + (selectedSlot - 108);
                // Slot n's badge is colour n's sprite, so slot 3 uses bubbleSprites[6].
                SpriteBank.drawSprite(bubbleSprites[slotIndex << 1], Display2.screenWidth / 2 - 4, y1);
            }
            int y2 = y1 + lineHeight + 4;
            if (subState == 0) {
                textRenderer.drawText(labels[18], 0, labels[18].length(), Display2.screenWidth / 2, y2, 1);
            } else if (subState == 1) {
                textRenderer.drawText(labels[19], 0, labels[19].length(), Display2.screenWidth / 2, y2, 1);
            }
            int y3 = y2 + lineHeight + 6;
            if (subState < 2) {
                textRenderer.setColor(highlightTextColor);
                int[] source = subState == 0 ? scores : bestTimes;
                for (int row = 0; row < 5; row++) {
                    String rowText = (row + 1) + "." + source[row];
                    textRenderer.drawText(rowText, 0, rowText.length(), 10, y3, 0);
                    // With all slots merged, each row shows the badge of the slot it came from,
                    // read from the nibble for this page.
                    if (selectedSlot == 107 && source[row] > 0) {
                        int textWidth = textRenderer.measureWidth(rowText, 0, rowText.length());
                        int mark = subState == 0 ? scoreMarks[row] >> 4 & 15 : scoreMarks[row] & 15;
                        SpriteBank.drawSprite(bubbleSprites[mark << 1], 14 + textWidth, y3);
                    }
                    y3 += lineHeight + 4;
                }
                return;
            }
            textRenderer.drawText(labels[20], 0, labels[20].length(), Display2.screenWidth / 2, y3, 1);
            int y4 = y3 + lineHeight + 6;
            String gamesText = Integer.toString(gamesPlayed);
            textRenderer.setColor(highlightTextColor);
            textRenderer.drawText(gamesText, 0, gamesText.length(), Display2.screenWidth / 2, y4, 1);
            int y5 = y4 + (lineHeight * 2);
            textRenderer.setColor(textColor);
            textRenderer.drawText(labels[21], 0, labels[21].length(), Display2.screenWidth / 2, y5, 1);
            int y6 = y5 + lineHeight + 6;
            String wonText = Integer.toString(gamesWon);
            textRenderer.setColor(highlightTextColor);
            textRenderer.drawText(wonText, 0, wonText.length(), Display2.screenWidth / 2, y6, 1);
            return;
        }
        // Name entry: characters sit 10 px apart in an 80-px row; the one at charPos blinks with
        // bit 8 of ticks and is boxed.
        if (sceneState == 2) {
            Display2.fillClipRect(activeGraphics, 0, 0, Display2.screenWidth, clipBottom, 0);
            Display2.drawClipRect(activeGraphics, 0, (Display2.screenHeight - (lineHeight * 7)) - 4, Display2.screenWidth, 1, 0x808080);
            textRenderer.setColor(textColor);
            textRenderer.drawText(labels[22], 0, labels[22].length(), Display2.screenWidth / 2, 10, 1);
            textRenderer.drawText(labels[31], 0, labels[31].length(), Display2.screenWidth / 2, (Display2.screenHeight - (lineHeight * 6)) - 4, 1);
            textRenderer.drawText(labels[32], 0, labels[32].length(), Display2.screenWidth / 2, Display2.screenHeight - (lineHeight * 4), 1);
            int nameY = 10 + (lineHeight * 3);
            textRenderer.setColor(highlightTextColor);
            textRenderer.drawText(labels[23], 0, labels[23].length(), Display2.screenWidth / 2, (Display2.screenHeight - (lineHeight * 5)) - 4, 1);
            textRenderer.drawText(labels[24], 0, labels[24].length(), Display2.screenWidth / 2, Display2.screenHeight - (lineHeight * 3), 1);
            int nameX = (Display2.screenWidth - 80) / 2;
            String nameString = new String(nameEdit);
            for (int i = 0; i < nameString.length(); i++) {
                if (charPos != i || ((ticks >> 8) & 1) != 0) {
                    textRenderer.drawText(nameString, i, 1, nameX, nameY, 0);
                }
                if (charPos == i) {
                    Display2.drawClipRect(activeGraphics, nameX - 2, nameY - 2, 10, 12, 0xFFFFFF);
                }
                nameX += 10;
            }
            return;
        }
        // Text view: the back buffer is a ring of viewHeight + lineHeight pixels starting at
        // scrollPos. Each strip copies one lineHeight slice from ring offset scrollRow to drawY +
        // 4, and the first strip is clipped from viewTop. Rows for a negative topLine (text still
        // rolling in) are skipped.
        if (sceneState == 1) {
            int drawY = viewTop + (scrollAccum >> 8);
            int scrollRow = scrollPos >> 8;
            int first = topLine;
            for (int row = 0; row < ((viewHeight - viewTop) / lineHeight) + 1; row++) {
                int stripH;
                if ((stripH = viewHeight - drawY) > lineHeight) {
                    stripH = lineHeight;
                }
                if (first >= 0) {
                    if (row == 0) {
                        activeGraphics.setClip(0, viewTop + 4, Display2.screenWidth, stripH);
                    } else {
                        activeGraphics.setClip(0, drawY + 4, Display2.screenWidth, stripH);
                    }
                    activeGraphics.drawImage(backBuffer, 0, (drawY - scrollRow) + 4, Graphics.TOP | Graphics.LEFT);
                } else {
                    first++;
                }
                scrollRow += lineHeight;
                drawY += lineHeight;
                if (scrollRow >= viewHeight + lineHeight) {
                    scrollRow = viewTop;
                }
            }
            // Static text gets a red track and a white thumb scaled by topLine and the visible
            // share of lineCount. Example: viewHeight 117, lineHeight 13, 30 lines and topLine 10
            // give thumbY 40 and a height of 33.
            if (!scrolling) {
                Display2.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
                Display2.fillClipRect(activeGraphics, Display2.screenWidth - 4, 4, 3, viewHeight, 0xff0000);
                int thumbY = ((viewHeight - 7) * topLine) / lineCount + 4;
                int thumbH;
                if ((thumbH = ((viewHeight - 7) * (viewHeight / lineHeight)) / lineCount) > viewHeight - 7) {
                    thumbH = viewHeight - 7;
                }
                Display2.fillClipRect(activeGraphics, Display2.screenWidth - 2, thumbY + 2, 1, thumbH, 0xFFFFFF);
            }
            return;
        }
        Display2.setClip(0, 0, Display2.screenWidth, clipBottom);
        // Backdrop with the fade: an opaque black 128-px square is clipped to a height of 47 +
        // fade px; until the fade reaches 128 px the list is not drawn and no flush is asked for.
        if (backdropSprite != -1) {
            Display2.fillClipRect(activeGraphics, 0, 0, Display2.screenWidth, Display2.screenHeight, 0);
            SpriteBank.drawSprite(50, 0, 0);
            activeGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - Display2.rowHeight);
            int introY = introFade >> 8;
            activeGraphics.setClip(28, 47, Display2.screenWidth, 47 + introY);
            activeGraphics.drawImage(blankImage, 28, 47, Graphics.TOP | Graphics.LEFT);
            if (introFade >> 8 < 128) {
                repaintNeeded = false;
                return;
            }
        }
        int topY = 64;
        // Over a board the saved board image is the background and the list starts one line
        // higher.
        if ((mode & 0x1800) == 6144) {
            Display2.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
            activeGraphics.drawImage(backBuffer, 0, 0, 0);
            topY = 64 - lineHeight;
            repaintNeeded = true;
            // Timed runs show the frames per second of the last play span: 600 frames in 30000 ms
            // shows 20.
            if (timed) {
                int elapsed = (int) (levelEndTime - levelStartTime);
                int rate = elapsed == 0 ? 0 : timedFrames * 1000 / elapsed;
                textRenderer.drawText(Integer.toString(rate), 0, Integer.toString(rate).length(), Display2.screenWidth, Display2.screenHeight - (lineHeight << 2), 2);
            }
        }
        // Result screen: score, time in seconds, shots, dropped bubbles and cleared bubbles.
        if (sceneState == 4) {
            textRenderer.setColor(textColor);
            textRenderer.drawText(labels[25], 0, labels[25].length(), Display2.screenWidth / 2, 29, 1);
            textRenderer.setColor(highlightTextColor);
            String scoreLine = labels[26] + score;
            textRenderer.drawText(scoreLine, 0, scoreLine.length(), 4, 44, 0);
            String timeLine = labels[27] + elapsedTime / 1000;
            textRenderer.drawText(timeLine, 0, timeLine.length(), 4, 54, 0);
            textRenderer.drawText(labels[28], 0, labels[28].length(), 4, 70, 0);
            String shotLine = labels[42] + shots;
            textRenderer.drawText(shotLine, 0, shotLine.length(), 4, 80, 0);
            String droppedLine = labels[29] + droppedCount;
            textRenderer.drawText(droppedLine, 0, droppedLine.length(), 4, 90, 0);
            String clusterLine = labels[30] + clusterCount;
            textRenderer.drawText(clusterLine, 0, clusterLine.length(), 4, 100, 0);
            return;
        }
        if (sceneState == 3) {
            textRenderer.setColor(textColor);
            int length = statusText.length();
            textRenderer.drawWrapped(statusText, 0, length, Display2.screenWidth, Display2.screenWidth / 2, (Display2.screenHeight / 2) - lineHeight, 1, 0);
            return;
        }
        int visibleCount = visibleRows;
        if (currentMenu != 0) {
            visibleCount--;
            textRenderer.setColor(0x40FF40);
            // Long titles in languages after index 0 wrap over two lines and take one item row.
            if (languageIndex > 0 && menuNames[menuLabelIndex[currentMenu]].length() > 13) {
                Display2.fillClipRect(activeGraphics, 28, topY + (lineHeight * 2) + 2, 128, 1, 0xFFFFFF);
                textRenderer.drawWrapped(menuNames[menuLabelIndex[currentMenu]], 0, menuNames[menuLabelIndex[currentMenu]].length(), 104, 40, topY, 0, 0);
                topY += (lineHeight * 2) + 4;
                visibleCount--;
            } else {
                Display2.fillClipRect(activeGraphics, 28, (topY + lineHeight) + 1, 128, 1, 0xFFFFFF);
                textRenderer.drawText(menuNames[menuLabelIndex[currentMenu]], 0, menuNames[menuLabelIndex[currentMenu]].length(), 40, topY, 0);
                topY += lineHeight + 4;
            }
        }
        // The first visible item tells whether anything above is scrolled out.
        int firstSelectable = 0;
        while (menuItems[currentMenu][(firstSelectable * 4) + 2] == 0) {
            firstSelectable++;
        }
        int top = scrollTop;
        for (int row = 0; row < visibleCount; row++) {
            while (top < itemCount && menuItems[currentMenu][(top * 4) + 2] == 0) {
                top++;
            }
            if (top >= itemCount) {
                break;
            }
            // The up arrow blinks on the top row while items above are hidden.
            if (row == 0 && scrollTop != firstSelectable && ((ticks >> 8) & 1) != 0) {
                drawCursorLeft(146, topY + 2);
            }
            // The cursor row gets a bubble that alternates frames every 256 ms of the clock, in
            // the save slot's colour; on the slot-choice list each row uses its own item index
            // instead.
            if (top == menuCursor[menuIds[menuDepth]]) {
                textRenderer.setColor(highlightTextColor);
                int blink = ((int) System.currentTimeMillis()) / 256 & 1;
                if (currentMenu == 1 && pendingAction == 127) {
                    SpriteBank.drawSprite(bubbleSprites[(top << 1) + blink], 29, topY);
                } else {
                    SpriteBank.drawSprite(bubbleSprites[(saveSlot << 1) + blink], 29, topY);
                }
            } else {
                textRenderer.setColor(textColor);
            }
            String itemText = menuNames[menuItems[currentMenu][top * 4]];
            // In languages after index 0, names longer than 13 characters are cut to 13, except
            // the selected one, which scrolls by the marquee inside a 104-px clip.
            if (languageIndex > 0) {
                int itemLength = itemText.length();
                int shift = 0;
                if (itemLength > 13) {
                    if (top == menuCursor[menuIds[menuDepth]]) {
                        Display2.setClip(40, topY, 104, 9);
                        int scrollPx;
                        if ((scrollPx = marqueeOffset >> 8) < 0) {
                            scrollPx = 0;
                        }
                        if (scrollPx > marqueeLimit) {
                            scrollPx = marqueeLimit;
                        }
                        shift = 0 - scrollPx;
                    } else {
                        itemLength = 13;
                    }
                }
                textRenderer.drawText(itemText, 0, itemLength, 40 + shift, topY, 0);
                Display2.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
            } else {
                textRenderer.drawText(itemText, 0, itemText.length(), 40, topY, 0);
            }
            topY += lineHeight;
            top++;
        }
        // The down arrow appears when more visible items follow scrollTop than the rows shown.
        int hiddenBelow = 0;
        int belowCount = 0;
        for (int k = scrollTop; k < itemCount; k++) {
            if (menuItems[currentMenu][(k * 4) + 2] != 0) {
                belowCount++;
            }
        }
        if (belowCount > visibleCount) {
            hiddenBelow = 1;
        }
        if (hiddenBelow != 0 && ((ticks >> 8) & 1) == 1) {
            drawCursorRight(146, topY - 3);
        }
    }

    /**
     * Releases the parsed menu tables and the language's menu resource; loadMenuData must run
     * again before any menu draws.
     */
    final void unloadMenuData() {
        menuNames = null;
        menuItems = null;
        menuIds = null;
        menuCursor = null;
        menuLabelIndex = null;
        SpriteBank.releaseSprite(menuSprites[languageIndex]);
    }

    final void switchLanguage(int language) throws Exception {
        // The whole menu state is rebuilt in the new language, after the busy sprite is painted.
        repaintSync();
        unloadMenuData();
        languageIndex = (byte) language;
        loadMenuData(menuSprites[languageIndex]);
        loadLabels();
        // The stack starts again: at the pause menu over a board, or at the main menu.
        menuDepth = -1;
        if ((mode & 0x1800) == 6144) {
            showScene(6);
            return;
        }
        showScene(0);
    }

    /**
     * Creates the loader animation and seeds the uncounted generator from the clock.
     */
    final void startPlaying() throws Exception {
        player = new Player2(this);
        seedRandom(System.currentTimeMillis());
        player.reset();
        resumed = false;
        difficulty = 0;
    }

    final void clearPlaying() {
        this.player = null;
    }

    final void startNewLevel() throws Exception {
        // A fresh clock seed for generateLevel; a loaded game overwrites it afterwards.
        seed = (int) System.currentTimeMillis();
        generateLevel(levelIndex + 1);
        // The editor starts with colour 1 and the cursor on the top-left cell; play draws twice so
        // both current and next are set.
        if (stage == 8) {
            currentBubble = 1;
            cursorCol = 0;
            cursorRow = 0;
        } else {
            chooseNextBubble();
            chooseNextBubble();
            // Same entry mapping as setupMenuView: type 121 uses its level, types 122..125 use
            // 5..8.
            int index = gameType == 121 ? levelIndex : 5 + (gameType - 122);
            // The counters are zeroed and then loaded from the stored entry, so they equal the
            // stored totals before recordGame adds this game.
            gamesPlayed = 0;
            gamesWon = 0;
            loadLevelRows(saveSlot, index, false);
        }
        createBackBuffer();
        // Theme sprites follow difficulty 0..2.
        topSprite = (short) themeSprites[difficulty * 2];
        bottomSprite = (short) themeSprites[(difficulty * 2) + 1];
        panelSprite = (short) themePanels[difficulty];
        SpriteBank.retainLinkedImage(38, false);
        SpriteBank.retainLinkedImage(panelSprite, false);
        SpriteBank.retainLinkedImage(topSprite, false);
        SpriteBank.retainLinkedImage(bottomSprite, false);
        SpriteBank.retainLinkedImage(182, true);
        SpriteBank.retainLinkedImage(250, false);
        SpriteBank.retainLinkedImage(242, false);
        SpriteBank.retainLinkedImage(246, false);
        SpriteBank.retainLinkedImage(238, false);
        SpriteBank.retainLinkedImage(266, false);
        SpriteBank.retainLinkedImage(262, false);
        SpriteBank.retainLinkedImage(258, false);
        SpriteBank.retainLinkedImage(254, false);
        SpriteBank.retainLinkedImage(66, false);
        // Indices 2..20 are both frames of colours 1..9 and the first frame of colour 10.
        for (int i = 2; i <= 20; i++) {
            SpriteBank.retainLinkedImage(bubbleSprites[i], false);
        }
        SpriteBank.retainSequence(435, false);
        rowCount = 10;
        gridTop = 25;
        drawBoard(true);
        Display2.setBufferStates(0, 589830);
        repaintNeeded = false;
        // Aim straight up (256 units), empty gauge, full board of 10 rows from y 25.
        aimAngle = 65536;
        gaugeFill = 0;
        blinkActive = true;
        bestSize = 0;
        bestColor = 0;
        flightStart = true;
        bubbleInFlight = false;
        levelOver = false;
        player.active = false;
        elapsedTime = 0;
        shots = 0;
        droppedCount = 0;
        clusterCount = 0;
        if (timed) {
            timedFrames = 0;
            levelStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Releases what startNewLevel retained; the theme sprites are released through their current
     * fields, so restartLevel keeps those fields in step with the retained images.
     */
    final void unloadLevelSprites() {
        SpriteBank.releaseLinkedImage(panelSprite);
        SpriteBank.releaseLinkedImage(38);
        SpriteBank.releaseLinkedImage(topSprite);
        SpriteBank.releaseLinkedImage(bottomSprite);
        SpriteBank.releaseLinkedImage(182);
        SpriteBank.releaseLinkedImage(250);
        SpriteBank.releaseLinkedImage(242);
        SpriteBank.releaseLinkedImage(246);
        SpriteBank.releaseLinkedImage(238);
        SpriteBank.releaseLinkedImage(266);
        SpriteBank.releaseLinkedImage(262);
        SpriteBank.releaseLinkedImage(258);
        SpriteBank.releaseLinkedImage(254);
        SpriteBank.releaseLinkedImage(66);
        for (int i = 2; i <= 20; i++) {
            SpriteBank.releaseLinkedImage(bubbleSprites[i]);
        }
        SpriteBank.releaseSequence(435);
        soundManager.stopSound(-1);
    }

    // Fills the grid from a packed level resource; returns false if the header does not match
    final boolean loadLevelGrid(int sprite) throws Exception {
        boolean loaded = false;
        SpriteBank.acquireSprite(sprite);
        short header = (short) (spriteRects[sprite + 1] & 0xFFFF);
        short block = (short) ((spriteRects[header + 0] & ~65535) >> 16);
        int offset = spriteRects[sprite + 0];
        short size = (short) ((spriteRects[sprite + 1] & ~65535) >> 16);
        byte first = dataBlocks[block][offset++];
        byte second = dataBlocks[block][offset++];
        // The resource starts with the bytes 15 and 11. Each later byte fills two cells, high
        // nibble first, until size − 2 bytes or 150 cells are done. bubbleCount is added to, not
        // reset; generateLevel zeroes it first.
        if (first == 15 && second == 11) {
            int cell = 0;
            for (int row = 0; row < size - 2; row++) {
                bubbleGrid[cell] = (byte) ((dataBlocks[block][offset] & 240) >> 4);
                if (bubbleGrid[cell] > 0) {
                    bubbleCount++;
                }
                cell++;
                bubbleGrid[cell] = (byte) (dataBlocks[block][offset] & 15);
                if (bubbleGrid[cell] > 0) {
                    bubbleCount++;
                }
                cell++;
                if (cell == bubbleGrid.length) {
                    break;
                }
                offset++;
            }
            loaded = true;
        }
        // The resource is released on both outcomes.
        SpriteBank.releaseSprite(sprite);
        return loaded;
    }

    /**
     * rows is levelIndex + 1. Reseeding Display2 with seed and zeroing randomCalls makes the
     * layout and every later draw reproducible from seed.
     */
    final void generateLevel(int rows) throws Exception {
        bubbleCount = 0;
        spikeCount = 0;
        Display2.seedRandom(seed);
        randomCalls = 0;
        for (int i = 0; i < 150; i++) {
            blinkStates[i] = 0;
            markers[i] = 0;
        }
        // Type 122: level 0 uses the editor's grid, levels 1..20 a packed resource. A missing
        // resource falls back to one random row.
        if (gameType == 122) {
            if (rows == 1) {
                // From the editor, the current grid is kept and copied to savedGrid; only an empty
                // grid while testing (stage 9) falls through to a random row.
                if (resumed) {
                    savedGrid = new byte[150];
                    for (int i2 = 0; i2 < 150; i2++) {
                        savedGrid[i2] = bubbleGrid[i2];
                        if (bubbleGrid[i2] > 0) {
                            bubbleCount++;
                        }
                    }
                    if (bubbleCount > 0 || stage != 9) {
                        return;
                    }
                } else if (loadProgress(saveSlot) && bubbleCount > 0) {
                    return;
                }
            } else {
                if (loadLevelGrid(levelResources[rows - 2])) {
                    return;
                }
                rows = 1;
            }
        }
        for (int i3 = 0; i3 < 150; i3++) {
            bubbleGrid[i3] = 0;
        }
        int cell = 0;
        // Random rows: even rows have 15 cells and odd rows 14. Type 125 and the first two levels
        // use colours 1..7; other levels use 1..8, counting 8 as a spike. Example: levelIndex 2
        // gives 3 rows, 15 + 14 + 15 = 44 bubbles.
        for (int row = 0; row < rows; row++) {
            int width = (row & 1) == 0 ? 15 : 14;
            for (int col = 0; col < width; col++) {
                if (gameType == 125 || levelIndex <= 1) {
                    bubbleGrid[cell + col] = (byte) ((nextRandom() % 7) + 1);
                } else {
                    bubbleGrid[cell + col] = (byte) ((nextRandom() % 8) + 1);
                    if (bubbleGrid[cell + col] == 8) {
                        spikeCount++;
                    }
                }
                bubbleCount++;
            }
            // Type 125 also places one spike per row at a random column within the row's width.
            if (gameType == 125) {
                bubbleGrid[(row * 15) + (nextRandom() % width)] = 8;
                spikeCount++;
            }
            cell += 15;
        }
    }

    /**
     * Turns max(spikeCount, 2) random non-spike bubbles into spikes, so the count about doubles
     * with each call, and stops early when none are left. rowSpeed then grows by 50.
     */
    final void spreadSpikes() {
        int spikes;
        if ((spikes = spikeCount) < 2) {
            spikes = 2;
        }
        for (; spikes > 0 && bubbleCount > spikeCount; spikes--) {
            // pick counts non-spike bubbles in grid order, and 0 and 1 both land on the first.
            // Example: pick 3 converts the third non-spike bubble.
            int pick = nextRandom() % (bubbleCount - spikeCount);
            for (int cell = 0; cell < 150; cell++) {
                if (bubbleGrid[cell] != 0 && bubbleGrid[cell] != 8 && --pick <= 0) {
                    bubbleGrid[cell] = 8;
                    redrawBubble(cell);
                    spikeCount++;
                    break;
                }
            }
        }
        rowSpeed += 50;
    }

    /**
     * Type 124's row step: each row takes the row above it, read one column over on odd rows, and
     * a new random top row is added. Then every bubble swaps with a random occupied cell,
     * bubbleCount is recounted and rowSpeed grows by 250.
     */
    final void shiftRowsDown() {
        for (int i = 0; i < 150; i++) {
            blinkStates[i] = 0;
            markers[i] = 0;
        }
        for (int row = rowCount - 1; row > 0; row--) {
            int parity = row & 1;
            for (int col = 0; col < 14; col++) {
                bubbleGrid[(row * 15) + col] = bubbleGrid[((row - 1) * 15) + col + parity];
                if (col == 0 && bubbleGrid[(row * 15) + col] == 0) {
                    bubbleGrid[(row * 15) + col] = bubbleGrid[((row - 1) * 15) + col];
                }
            }
        }
        for (int i2 = 0; i2 < 15; i2++) {
            if (levelIndex > 1) {
                bubbleGrid[i2] = (byte) ((nextRandom() % 8) + 1);
                if (bubbleGrid[i2] == 8) {
                    spikeCount++;
                }
            } else {
                bubbleGrid[i2] = (byte) ((nextRandom() % 7) + 1);
            }
        }
        bubbleCount = 0;
        for (int i3 = 0; i3 < 150; i3++) {
            if (bubbleGrid[i3] != 0) {
                bubbleCount++;
                int other = nextRandom() % 150;
                if (bubbleGrid[other] != 0) {
                    byte swap = bubbleGrid[i3];
                    bubbleGrid[i3] = bubbleGrid[other];
                    bubbleGrid[other] = swap;
                }
            }
        }
        drawBoard(true);
        rowSpeed += 250;
    }

    /**
     * Cells are 11 px and odd rows start 5 px further right; only the first frame of each colour
     * is drawn.
     */
    final void drawGrid() {
        int y = gridTop;
        for (int row = 0; row < rowCount; row++) {
            int x = 5 + ((row & 1) * 5);
            for (int col = 0; col < 15; col++) {
                byte cell;
                if ((cell = bubbleGrid[(row * 15) + col]) != 0) {
                    SpriteBank.drawSprite(bubbleSprites[cell << 1], x, y);
                }
                x += 11;
            }
            y += 11;
        }
    }

    /**
     * Fills the band the ceiling has moved down (y 25 up to gridTop) with 16-px tiles of sprite
     * 66, one strip per 11-px step.
     */
    final void drawRowLines() {
        for (int y = 25; y < gridTop; y += 11) {
            for (int x = 0; x < Display2.screenWidth; x += 16) {
                SpriteBank.drawSprite(66, x, y);
            }
        }
    }

    final void drawTopBar() {
        SpriteBank.drawSprite(38, 0, 24);
    }

    final void drawGauge(int from, int to, boolean clear) {
        // Draws the gauge between offsets `from` and `to`, 2 px per segment, within the
        // 120-px bar at x 29. End caps are added when it starts below 4 or runs past 116. Leaves
        // activeGraphics null.
        activeGraphics = backBufferGraphics;
        // clear also repaints the empty gauge frame first.
        if (clear) {
            Display2.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
            SpriteBank.drawSprite(250, 24, 4);
        }
        if (to > 0) {
            int startX = from;
            if (from < 4) {
                Display2.setClip(29, 7, 4, 7);
                SpriteBank.drawSprite(242, 29, 7);
                startX = 4;
            }
            int endX = to;
            if (to > 116) {
                endX = 116;
                Display2.setClip(145, 7, 4, 7);
                SpriteBank.drawSprite(242, 143, 7);
            }
            Display2.setClip(29, 7, 120, 7);
            for (int x = startX; x < endX; x += 2) {
                SpriteBank.drawSprite(246, 29 + x, 7);
            }
        }
        activeGraphics = null;
    }

    /**
     * Repaints the board frame into the back buffer: background, theme strips, top bar, ceiling
     * band and gauge frame. Only a full redraw adds the panel and the bubbles and restarts sound
     * 347. Leaves activeGraphics null, so screen drawing must set it again.
     */
    final void drawBoard(boolean fullRedraw) {
        Display2.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        activeGraphics = backBufferGraphics;
        Display2.fillClipRect(activeGraphics, 0, 0, Display2.screenWidth, Display2.screenHeight, 0);
        for (int i = 0; i < 8; i++) {
            SpriteBank.drawSprite(topSprite, i * 16, 0);
        }
        SpriteBank.drawSprite(bottomSprite, 0, 141);
        if (fullRedraw) {
            Display2.setClip(0, 0, Display2.screenWidth, 141);
            drawTopBar();
            Display2.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        } else {
            // The partial form, used under menus, draws sprite 38 a second time lower down instead
            // of the bubbles.
            Display2.setClip(0, 0, Display2.screenWidth, 135);
            drawTopBar();
            Display2.setClip(0, 135, Display2.screenWidth, Display2.screenHeight);
            SpriteBank.drawSprite(38, 0, 105);
            Display2.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        }
        drawRowLines();
        SpriteBank.drawSprite(250, 24, 4);
        SpriteBank.drawSprite(bubbleSprites[16], 156, 4);
        if (fullRedraw) {
            SpriteBank.drawSprite(panelSprite, 75, 148);
            drawGrid();
            soundManager.stopSound(-1);
            soundManager.play(347);
        }
        activeGraphics = null;
    }

    /**
     * Pixels are percent × 120 / 100, rounded down to even. Types 124 and 125 gain rowSpeed per
     * second (300 takes about 85 s from empty to full). Others gain 1600 (6.25 %) per call, made
     * once per shot; animateDropping takes it back per dropped bubble. Only the newly covered part
     * is drawn.
     */
    final void fillGauge(int delta) {
        int prevY = (((gaugeFill >> 8) * 120) / 100) & ~1;
        if (gameType == 124 || gameType == 125) {
            gaugeFill += (rowSpeed * delta) / 1000;
        } else {
            gaugeFill += 1600;
        }
        int nextY;
        if ((nextY = (((gaugeFill >> 8) * 120) / 100) & ~1) != prevY) {
            drawGauge(prevY, nextY, false);
        }
    }

    final void updatePlaying(int delta) throws Exception {
        // Several stages advance only inside drawing code (updateFlight, animatePopping,
        // animateDropping), so play waits on painted frames.
        elapsedTime += delta;
        // The editor only moves its cursor; nothing else runs.
        if (stage == 8) {
            moveCursorBy(delta);
            return;
        }
        // Lost: flightDistance is reused as a sweep row in 8.8, growing 8 rows per second, and
        // every bubble down to it becomes a spike. Past the last row the game-over menu opens, or
        // for an editor test the editor menu with its grid restored.
        if (stage == 5) {
            int limit;
            if ((limit = flightDistance >> 8) < rowCount) {
                for (int row = 0; row <= limit; row++) {
                    for (int col = 0; col < 15; col++) {
                        int cell = (row * 15) + col;
                        if (bubbleGrid[cell] != 0) {
                            bubbleGrid[cell] = 8;
                            blinkStates[cell] = 0;
                            redrawBubble(cell);
                        }
                    }
                }
            } else {
                gridTop = 25;
                if (resumed) {
                    stage = 8;
                    currentBubble = 1;
                    for (int i = 0; i < 150; i++) {
                        bubbleGrid[i] = savedGrid[i];
                    }
                    savedGrid = null;
                    openMenuOverBoard(6146);
                } else {
                    openMenuOverBoard(6145);
                }
            }
            flightDistance += (2048 * delta) / 1000;
            return;
        }
        // Won: the same exit as a loss, without the sweep.
        if (stage == 6) {
            gridTop = 25;
            if (resumed) {
                stage = 8;
                currentBubble = 1;
                for (int i2 = 0; i2 < 150; i2++) {
                    bubbleGrid[i2] = savedGrid[i2];
                }
                savedGrid = null;
                openMenuOverBoard(6146);
                return;
            }
            openMenuOverBoard(6145);
            return;
        }
        if (player.active) {
            player.advance(delta, false);
        }
        if (stage == 0) {
            turnAimHeld(delta);
        }
        Graphics previousGraphics = activeGraphics;
        activeGraphics = backBufferGraphics;
        Display2.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        // Each tick toggles the blink frame of one random cell (if it is occupied) and redraws it
        // into the back buffer.
        if (blinkActive) {
            int cell = nextRandomBits() % (rowCount * 15);
            if (bubbleGrid[cell] != 0) {
                blinkStates[cell] = (byte) (1 - blinkStates[cell]);
            }
            redrawBubble(cell);
        }
        activeGraphics = previousGraphics;
        // Falling: popOffset (8.8 px) grows with a velocity starting at 100 px/s (25600) under 300
        // px/s² (76800); the step is v·t plus half of a·t² for the tick.
        if (stage == 4) {
            int grow = ((popVelocity * delta) / 1000) + ((((76800 * delta) * delta) / 1000) / 2000);
            popVelocity += (76800 * delta) / 1000;
            popOffset += grow;
        } else if (stage == 2) {
            popOffset += (7680 * delta) / 1000;
        } else if (stage == 1) {
            stage = 0;
            clusterSize = 0;
            for (int i3 = 0; i3 < rowCount * 15; i3++) {
                markers[i3] = 0;
            }
            floodSameColor(lastCol, lastRow);
            if (clusterSize >= 3) {
                levelOver = false;
                for (int i4 = 0; i4 < rowCount * 15; i4++) {
                    if (markers[i4] == 1) {
                        bubbleGrid[i4] = 0;
                        redrawBubble(i4);
                        bubbleCount--;
                    }
                }
                if (SoundManager.soundEnabled) {
                    soundManager.playMusic(353);
                }
                stage = 2;
                popOffset = 0;
                score += (clusterSize * clusterSize) + 1;
                clusterCount += clusterSize;
            } else if (gameType != 124 && gameType != 125) {
                fillGauge(delta);
            }
        } else if (stage == 3) {
            int cells = 15 * rowCount;
            clusterSize = 0;
            for (int i5 = 0; i5 < cells; i5++) {
                markers[i5] = 0;
            }
            for (int i6 = 0; i6 < 15; i6++) {
                if (bubbleGrid[i6] != 0) {
                    floodConnected(i6, 0);
                }
            }
            clusterSize = 0;
            for (int i7 = 0; i7 < cells; i7++) {
                if (markers[i7] == 0 && bubbleGrid[i7] != 0) {
                    markers[i7] = (byte) (10 + bubbleGrid[i7]);
                    if (bubbleGrid[i7] == 8) {
                        spikeCount--;
                    }
                    bubbleGrid[i7] = 0;
                    redrawBubble(i7);
                    clusterSize++;
                    bubbleCount--;
                } else {
                    markers[i7] = 0;
                }
            }
            // -4 px, so falling starts just above the cells.
            popOffset = -1024;
            if (clusterSize > 0) {
                if (SoundManager.soundEnabled) {
                    soundManager.playMusic(341);
                }
                stage = 4;
                popVelocity = 25600;
                score += clusterSize * clusterSize * 10;
                droppedCount += clusterSize;
            } else {
                stage = 0;
                if (gameType != 124 && gameType != 125) {
                    fillGauge(delta);
                }
            }
        } else if (stage == 7) {
            if (gaugeFill >> 8 <= 0) {
                stage = 0;
                gaugeFill = 0;
                drawGauge(0, 0, true);
                if (gameType == 124) {
                    shiftRowsDown();
                } else if (gameType == 125) {
                    spreadSpikes();
                } else {
                    gridTop += 11;
                    rowCount--;
                    drawBoard(true);
                    if (rowCount <= 0) {
                        levelOver = true;
                    }
                }
                for (int i8 = 0; i8 < 15; i8++) {
                    if (bubbleGrid[((rowCount - 1) * 15) + i8] != 0) {
                        levelOver = true;
                        break;
                    }
                }
            } else {
                int prev = (((gaugeFill >> 8) * 120) / 100) & ~1;
                gaugeFill -= (51200 * delta) / 1000;
                int next;
                if ((next = (((gaugeFill >> 8) * 120) / 100) & ~1) != prev) {
                    drawGauge(0, next, true);
                }
            }
        } else {
            // Timer types fill the gauge on every tick.
            if (gameType == 124 || gameType == 125) {
                fillGauge(delta);
            }
            // Win: the board is empty, or in type 125 no spikes are left. The bonus is 1000 minus
            // 100 per full ten shots, not below 0: 23 shots give 800.
            if (bubbleCount <= 0 || (gameType == 125 && spikeCount <= 0)) {
                if (SoundManager.soundEnabled) {
                    soundManager.playMusic(359);
                }
                stage = 6;
                int bonus;
                if ((bonus = 1000 - ((shots / 10) * 100)) < 0) {
                    bonus = 0;
                }
                score += bonus;
            } else if (gaugeFill >> 8 >= 100 && !bubbleInFlight && stage == 0) {
                if (SoundManager.soundEnabled) {
                    soundManager.playMusic(356);
                }
                stage = 7;
            }
        }
        // Type 125 is also lost when spikes are at least as many as all bubbles.
        if (gameType == 125 && stage == 0 && spikeCount >= bubbleCount) {
            if (SoundManager.soundEnabled) {
                soundManager.playMusic(350);
            }
            stage = 5;
            flightDistance = 0;
        }
        if (levelOver) {
            if (SoundManager.soundEnabled) {
                soundManager.playMusic(350);
            }
            stage = 5;
            flightDistance = 0;
        }
    }

    /**
     * Repaints one 11-px cell in the back buffer: sprite 38 is redrawn inside the cell's clip,
     * then the cell's colour with its blink frame.
     */
    final void redrawBubble(int cell) {
        Graphics previousGraphics = activeGraphics;
        activeGraphics = backBufferGraphics;
        int col = cell % 15;
        int row = cell / 15;
        int y = gridTop + (row * 11);
        int x;
        Display2.setClip(x = 5 + ((row & 1) * 5) + (11 * col), y, 11, 11);
        drawTopBar();
        if (bubbleGrid[cell] != 0) {
            SpriteBank.drawSprite(bubbleSprites[(bubbleGrid[cell] << 1) + blinkStates[cell]], x, y);
        }
        activeGraphics = previousGraphics;
    }

    final void turnAimLeft(int amount) {
        // Raising turns the aim to the left. Together with turnAimRight this keeps the aim within
        // 64..448 units, 22.5° to 157.5° from horizontal.
        if (aimAngle >> 8 < 448) {
            aimAngle += amount;
            // An overshoot is clamped to exactly 448 units (114688 = 448 << 8).
            if (aimAngle >> 8 > 448) {
                aimAngle = 114688;
            }
        }
    }

    /**
     * Lowering the angle turns right; an overshoot is clamped at 64 units (16384).
     */
    final void turnAimRight(int amount) {
        if (aimAngle >> 8 > 64) {
            aimAngle -= amount;
            if (aimAngle >> 8 < 64) {
                aimAngle = 16384;
            }
        }
    }

    /**
     * Moves next into current and draws a new next. In type 125, when randomCalls is a multiple of
     * 16, next is colour 10 and one draw is still spent. With at most 5 bubbles and no spikes,
     * next copies a random bubble on the board so it can match.
     */
    final void chooseNextBubble() {
        currentBubble = nextBubble;
        if (gameType == 125 && randomCalls % 16 == 0) {
            nextRandom();
            nextBubble = 10;
            return;
        }
        if (bubbleCount <= 5 && spikeCount == 0) {
            int pick = nextRandom() % (bubbleCount - spikeCount);
            for (int cell = 0; cell < 150; cell++) {
                if (bubbleGrid[cell] != 0 && bubbleGrid[cell] != 8 && --pick <= 0) {
                    nextBubble = bubbleGrid[cell];
                    return;
                }
            }
            return;
        }
        // A draw of 1..9 maps 8 and 9 up to 9 and 10, giving colours 1..7, 9 and 10 and never the
        // spike 8 (a draw mod 9 of 7 gives 9).
        nextBubble = (nextRandom() % 9) + 1;
        if (nextBubble > 7) {
            nextBubble++;
        }
    }

    final void turnAimHeld(int delta) {
        // After 300 ms held, the aim turns at aimTurnRate: 40960 is 160 units/s, about 56°/s.
        repeatTimer += delta;
        if (repeatTimer > 300) {
            if (keyDirection == 3) {
                turnAimLeft((aimTurnRate * delta) / 1000);
            } else if (keyDirection == 4) {
                turnAimRight((aimTurnRate * delta) / 1000);
            }
            aimTurnRate += 0 * delta / 1000;
        }
    }

    /**
     * Editor cursor: the row stays within 0..9 and the column within the row's width (15 on even
     * rows, 14 on odd).
     */
    final void moveCursor() {
        if (keyDirection == 3) {
            if (cursorCol > 0) {
                cursorCol--;
            }
        } else if (keyDirection == 4) {
            cursorCol++;
        } else if (keyDirection == 1) {
            if (cursorRow > 0) {
                cursorRow--;
            }
        } else if (keyDirection == 2) {
            cursorRow++;
            if (cursorRow > 9) {
                cursorRow = 9;
            }
        }
        int max = (cursorRow & 1) == 0 ? 15 : 14;
        if (cursorCol > max - 1) {
            cursorCol = max - 1;
        }
    }

    /**
     * Once a direction is held past 400 ms, the cursor moves on every tick.
     */
    final void moveCursorBy(int delta) {
        repeatTimer += delta;
        if (repeatTimer > 400) {
            moveCursor();
        }
    }

    final void handlePlayKey(int key, int gameAction) throws Exception {
        // Only idle aiming or the editor accepts keys.
        if (stage != 0 && stage != 8) {
            return;
        }
        // 589830 opens the menu over the board: the editor menu while editing or testing, the
        // pause menu otherwise.
        if (key == 589830) {
            if (resumed) {
                openMenuOverBoard(6146);
                return;
            }
            openMenuOverBoard(6144);
            return;
        }
        if (stage == 8) {
            repeatTimer = 0;
            // Editor colour: 1 and 3 cycle through 0..8, where 0 erases a cell.
            if (key == KEY_NUM1) {
                currentBubble--;
                if (currentBubble < 0) {
                    currentBubble = 8;
                }
                return;
            }
            if (key == KEY_NUM3) {
                currentBubble++;
                if (currentBubble > 8) {
                    currentBubble = 0;
                }
                return;
            }
            if (gameAction == LEFT || key == '4') {
                keyDirection = 3;
            } else if (gameAction == RIGHT || key == '6') {
                keyDirection = 4;
            } else if (gameAction == UP || key == '2') {
                keyDirection = 1;
            } else if (gameAction == DOWN || key == '8') {
                keyDirection = 2;
            } else if (gameAction == FIRE || key == '5') {
                int cell = (cursorRow * 15) + cursorCol;
                bubbleGrid[cell] = (byte) currentBubble;
                redrawBubble(cell);
                keyDirection = 0;
                return;
            }
            moveCursor();
            return;
        }
        // 1 cycles the aiming guide 0, 1, 2, then back to 0.
        if (key == KEY_NUM1) {
            guideMode++;
            if (guideMode > 2) {
                guideMode = 0;
                return;
            }
        } else {
            if (gameAction == LEFT || key == '4') {
                keyDirection = 3;
                repeatTimer = 0;
                // A tap turns the aim 4 units (1024); holding continues at aimTurnRate.
                aimTurnRate = 40960;
                turnAimLeft(1024);
                return;
            }
            if (gameAction == RIGHT || key == '6') {
                keyDirection = 4;
                repeatTimer = 0;
                aimTurnRate = 40960;
                turnAimRight(1024);
                return;
            }
            // Fire (or 3) with nothing flying starts the shot at (88, 161) px along the aim, draws
            // the next bubble, starts the loader animation and counts the shot. Example: gridTop
            // 25 gives rowLimit (161 − 25) / 11 + 1 = 13 and rowOffset 41216 − (168 << 8) = −1792
            // (−7 px).
            if ((gameAction == FIRE || key == '5' || key == '3') && !bubbleInFlight) {
                if (SoundManager.soundEnabled) {
                    soundManager.playMusic(347);
                }
                flightDistance = 0;
                flightX = 22528;
                flightY = 41216;
                cursorCol = 0;
                cursorRow = 0;
                flightAngle = aimAngle >> 8;
                bubbleInFlight = true;
                flightStep = 2048;
                flightColor = currentBubble;
                flightStart = true;
                rowLimit = ((flightY - (gridTop << 8)) >> 8) / 11 + 1;
                rowOffset = flightY - ((gridTop + (rowLimit * 11)) << 8);
                chooseNextBubble();
                player.start(435, false, false);
                shots++;
            }
        }
    }

    /**
     * Any release in play stops the aim or cursor repeat.
     */
    final void handleReleaseKey(int key, int gameAction) {
        keyDirection = 0;
        repeatTimer = 0;
    }

    final void drawPlaying() {
        // Counts painted frames for the timed frame-rate readout.
        if (timed) {
            timedFrames++;
        }
        Display2.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        activeGraphics.drawImage(backBuffer, 0, 0, 0);
        if (((ticks >> 8) & 1) != 0) {
            drawCursorRight(Display2.screenWidth - 8, Display2.screenHeight - 6);
        }
        // Editor overlay: the cell box, the key hints and the selected colour, which blinks every
        // 200 ms.
        if (stage == 8) {
            int x = 5 + (cursorCol * 11) + ((cursorRow & 1) * 5);
            int y = 25 + (cursorRow * 11);
            activeGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
            Display2.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
            Display2.drawClipRect(activeGraphics, x - 1, y - 1, 12, 12, 0xFFFFFF);
            Display2.fillClipRect(activeGraphics, Display2.screenWidth - 45, 148, 40, 17, 0);
            SpriteBank.drawSprite(234, Display2.screenWidth - 43, 150);
            SpriteBank.drawSprite(226, 84, 160);
            SpriteBank.drawSprite(230, Display2.screenWidth - 16, 150);
            SpriteBank.drawSprite(274, Display2.screenWidth - 43, 160);
            SpriteBank.drawSprite(270, Display2.screenWidth - 16, 160);
            SpriteBank.drawSprite(bubbleSprites[(currentBubble << 1) + ((ticks / 200) & 1)], 145, 150);
            return;
        }
        // Score as 6 digits ending at x 47, clipped to the score box.
        Display2.setClip(7, 187, 48, 12);
        drawNumber(score, 47, 187, 6);
        if (stage == 5) {
            return;
        }
        int aim = aimAngle >> 8;
        // While aiming with nothing in flight, the guide path restarts from the launch point every
        // frame. updateFlight also moves a flying bubble, at least one 8-px step per painted
        // frame.
        if (stage == 0) {
            if (!bubbleInFlight) {
                flightDistance = 0;
                flightX = 22528;
                flightY = 41216;
                cursorCol = 0;
                cursorRow = 0;
                flightAngle = aim;
                flightStep = 2048;
                flightStart = true;
                rowLimit = ((flightY - (gridTop << 8)) >> 8) / 11 + 1;
                rowOffset = flightY - ((gridTop + (rowLimit * 11)) << 8);
            }
            updateFlight();
        }
        // Aim marker: dots at 16 and 21 px and the tip at 27 px from (88, 161) along the aim.
        // cannonY keeps the tip's top, above which updateFlight draws a flying bubble.
        Display2.setClip(55, 126, 70, 45);
        SpriteBank.drawSprite(266, ((22528 + (4096 * cos(aim) >> 14)) >> 8) - 4, ((41216 - (4096 * sin(aim) >> 14)) >> 8) - 4);
        SpriteBank.drawSprite(266, ((22528 + (5376 * cos(aim) >> 14)) >> 8) - 4, ((41216 - (5376 * sin(aim) >> 14)) >> 8) - 4);
        int tipX = (22528 + (6912 * cos(aim) >> 14)) >> 8;
        int tipY = (41216 - (6912 * sin(aim) >> 14)) >> 8;
        SpriteBank.drawSprite(238, tipX - 5, tipY - 5);
        cannonY = tipY - 5;
        // While the loader animation runs, the current bubble's position follows its frame index;
        // otherwise the current bubble blinks in the cannon and the next one sits at the loader.
        if (player.active) {
            Display2.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
            player.render(126, 149, false);
            switch (player.index) {
                case 0:
                    SpriteBank.drawSprite(bubbleSprites[currentBubble << 1], 148, 156);
                    break;
                case 1:
                    SpriteBank.drawSprite(bubbleSprites[currentBubble << 1], 131, 156);
                    break;
                case 2:
                    SpriteBank.drawSprite(bubbleSprites[currentBubble << 1], 120, 156);
                    break;
                case 3:
                    SpriteBank.drawSprite(bubbleSprites[currentBubble << 1], 107, 156);
                    break;
                default:
                    SpriteBank.drawSprite(bubbleSprites[currentBubble << 1], 83, 156);
                    break;
            }
        } else {
            Display2.setClip(83, 156, 11, 11);
            SpriteBank.drawSprite(bubbleSprites[(currentBubble << 1) + ((ticks / 200) & 1)], 83, 156);
            Display2.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
            SpriteBank.drawSprite(182, 126, 149);
            SpriteBank.drawSprite(bubbleSprites[nextBubble << 1], 148, 156);
        }
        // Popping and dropping advance here, so they move only on painted frames.
        if (stage == 2) {
            animatePopping();
            return;
        }
        if (stage == 4) {
            animateDropping();
        }
    }

    /**
     * Markers 1..3 are pop frames (sprites 262, 258, 254; the last two offset by ±1 px), stepped
     * by popOffset's whole pixels and cleared after 3. stage stays 2 while any remain, then
     * becomes 3 for the floating check. popOffset is reset once a step has been taken.
     */
    final void animatePopping() {
        Display2.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        int y = gridTop;
        int shift = 0;
        int cell = 0;
        stage = 0;
        for (int row = 0; row < rowCount; row++) {
            int x = 5 + shift;
            for (int col = 0; col < 15; col++) {
                byte mark;
                if ((mark = markers[cell]) != 0) {
                    int dx = 0;
                    int dy = 0;
                    int sprite = 262;
                    if (mark == 2) {
                        sprite = 258;
                        dx = 1;
                        dy = 1;
                    } else if (mark == 3) {
                        sprite = 254;
                        dx = -1;
                        dy = -1;
                    }
                    int next;
                    if ((next = mark + (popOffset >> 8)) > 3) {
                        next = 0;
                    }
                    markers[cell] = (byte) next;
                    SpriteBank.drawSprite(sprite, x + dx, y + dy);
                    stage = 2;
                }
                x += 11;
                cell++;
            }
            shift = 5 - shift;
            y += 11;
        }
        if (popOffset >> 8 > 0) {
            popOffset = 0;
        }
        if (stage == 0) {
            stage = 3;
        }
    }

    /**
     * Each bubble marked above 10 is drawn popOffset px below its cell, and every second one drawn
     * drifts left by a quarter of the fall. Bubbles below the screen are cleared, and stage stays
     * 4 while any remain.
     */
    final void animateDropping() {
        Display2.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        int y = gridTop;
        int shift = 0;
        int cell = 0;
        int drawn = 0;
        stage = 0;
        for (int row = 0; row < rowCount; row++) {
            int x = 5 + shift;
            for (int col = 0; col < 15; col++) {
                if (markers[cell] > 10) {
                    int wobble = ((popOffset / 4) >> 8) * ((drawn & 1) * -1);
                    SpriteBank.drawSprite(bubbleSprites[(markers[cell] - 10) << 1], x + wobble, y + (popOffset >> 8));
                    if (y + (popOffset >> 8) > Display2.screenHeight) {
                        markers[cell] = 0;
                    } else {
                        stage = 4;
                    }
                    drawn++;
                }
                x += 11;
                cell++;
            }
            shift = 5 - shift;
            y += 11;
        }
        // When all have gone, the gauge takes 6.25 % for the shot and loses 6.25 % per dropped
        // bubble, not below 0: 3 dropped give −12.5 % net.
        if (stage == 0) {
            gaugeFill = (gaugeFill + 1600) - (clusterSize * 1600);
            if (gaugeFill < 0) {
                gaugeFill = 0;
            }
            drawGauge(0, (((gaugeFill >> 8) * 120) / 100) & ~1, true);
        }
    }

    // Off-grid column: past the right edge the last cell of the row counts
    final int neighborAt(int col, int row, int width) {
        // Only columns at or past width count, and they return the row's last cell, so a path
        // leaving past the right edge meets that bubble; any other position reads as empty.
        if (col >= 0 && col >= width && row >= 0 && row < rowCount) {
            return bubbleGrid[(row * 15) + width - 1];
        }
        return 0;
    }

    /**
     * The colour at a cell, or -1 off the 15×10 grid or on a spike, so tryBubbleAt skips both.
     */
    final int bubbleAt(int col, int row) {
        if (col < 0 || col >= 15 || row < 0 || row >= 10) {
            return -1;
        }
        if (bubbleGrid[(row * 15) + col] == 8) {
            return -1;
        }
        return bubbleGrid[(row * 15) + col];
    }

    /**
     * Marks one occupied in-grid cell for clearing and counts it once.
     */
    final void markCluster(int col, int row) {
        if (col >= 0 && col < 15 && row >= 0 && row < 10) {
            if (bubbleGrid[(row * 15) + col] != 0 && markers[(row * 15) + col] != 1) {
                markers[(row * 15) + col] = 1;
                clusterSize++;
            }
        }
    }

    /**
     * Tries one neighbour's colour for the wildcard: the landing cell takes it, a same-colour
     * flood from the landing position measures the cluster, and the largest so far wins (later
     * neighbours win ties). Empty, spike and off-grid neighbours are skipped.
     */
    final void tryBubbleAt(int cell, int col, int row) {
        int color;
        if ((color = bubbleAt(col, row)) <= 0) {
            return;
        }
        bubbleGrid[cell] = (byte) color;
        clusterSize = 0;
        for (int i = 0; i < rowCount * 15; i++) {
            markers[i] = 0;
        }
        flightColor = color;
        floodSameColor(cursorCol, cursorRow);
        if (clusterSize >= bestSize) {
            bestSize = clusterSize;
            bestColor = color;
        }
    }

    // Wildcard bubble takes the neighbouring color that forms the largest cluster
    final void applyWildcard(int cell) {
        // If no neighbour has a colour, a random one in 1..7 is used.
        bestColor = (nextRandom() % 7) + 1;
        bestSize = 0;
        tryBubbleAt(cell, cursorCol - 1, cursorRow);
        tryBubbleAt(cell, cursorCol + 1, cursorRow);
        tryBubbleAt(cell, cursorCol, cursorRow - 1);
        tryBubbleAt(cell, cursorCol, cursorRow + 1);
        // The two diagonal neighbours lie to the left on even rows and to the right on odd rows.
        if ((cursorRow & 1) == 0) {
            tryBubbleAt(cell, cursorCol - 1, cursorRow - 1);
            tryBubbleAt(cell, cursorCol - 1, cursorRow + 1);
        } else {
            tryBubbleAt(cell, cursorCol + 1, cursorRow - 1);
            tryBubbleAt(cell, cursorCol + 1, cursorRow + 1);
        }
        // The cell is emptied again; updateFlight then places flightColor as for a normal bubble.
        bubbleGrid[cell] = 0;
        flightColor = bestColor;
    }

    // Traces the shot path with wall bounces, lands the flying bubble and draws the aiming guide
    final void updateFlight() {
        activeGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        Display2.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        int dots = 0;
        // Dotted guide: the start moves by (ticks / 50) mod 8 px, so the dots appear to march.
        if (guideMode == 1) {
            flightDistance += ((ticks / 50) % (flightStep >> 8)) << 8;
        }
        int slope = 0;
        int done = 0;
        // slope is tan × 256 of the angle; straight up (256) has no slope, and the cell walk
        // handles it separately.
        if (flightAngle != 256) {
            slope = (sin(flightAngle) << 8) / cos(flightAngle);
        }
        while (done == 0) {
            // The point at flightDistance along the ray from the current origin, in 8.8 px with y
            // pointing up.
            int dx = flightDistance * cos(flightAngle) >> 14;
            int x = (flightX + dx) >> 8;
            int dy = flightDistance * sin(flightAngle) >> 14;
            int y = (flightY - dy) >> 8;
            flightDistance += flightStep;
            // Left wall: the origin moves to x 0 at the height where the ray meets it (rise is the
            // horizontal run × slope). The angle is mirrored (512 − angle), and the segment
            // history and row bounds restart from there.
            if (x < 0) {
                int rise = -(flightX == 22528 ? 22528 : Display2.screenWidth << 8) * slope >> 8;
                flightX = 0;
                flightY -= rise;
                flightDistance = (dy - rise) << 1;
                flightAngle = 512 - flightAngle;
                slope = -slope;
                bestSize = 0;
                bestColor = 0;
                rowLimit = ((flightY - (gridTop << 8)) >> 8) / 11 + 1;
                rowOffset = flightY - ((gridTop + (rowLimit * 11)) << 8);
                continue;
            }
            // The right wall is handled the same way, with the origin at the screen's right edge.
            if (x > Display2.screenWidth) {
                int rise = (flightX == 0 ? Display2.screenWidth << 8 : 22528) * slope >> 8;
                flightX = Display2.screenWidth << 8;
                flightY -= rise;
                bestSize = 0;
                bestColor = 0;
                flightDistance = (dy - rise) << 1;
                flightAngle = 512 - flightAngle;
                slope = -slope;
                rowLimit = ((flightY - (gridTop << 8)) >> 8) / 11 + 1;
                rowOffset = flightY - ((gridTop + (rowLimit * 11)) << 8);
                continue;
            }
            // Grid coordinates: x relative to the 5-px left inset, y measured up from gridTop.
            int originX = flightX - 1280;
            int originY = flightY - (gridTop << 8);
            // Walks the cells crossed between the previous point and this one, row by row upward,
            // scanning each row from the column where the segment enters to where it leaves. Both
            // ends are offset by 3 px (768).
            if (!flightStart) {
                int prevX = bestSize;
                int prevY = bestColor;
                int endY = dy;
                int fromX = prevX - 768;
                int fromY = prevY - 768;
                int toY = endY - 768;
                int row = ((originY - fromY) >> 8) / 11;
                while (fromY < toY) {
                    int width;
                    int startCol;
                    // Odd rows are shifted 5 px and are one cell narrower.
                    if ((row & 1) == 1) {
                        width = 14;
                        startCol = ((originX + fromX - 1280) >> 8) / 11;
                    } else {
                        startCol = ((originX + fromX) >> 8) / 11;
                        width = 15;
                    }
                    int stopY;
                    // stopY is where this row's band ends along the ray, capped at the segment's
                    // end.
                    if ((stopY = (((rowLimit - row) * 11) << 8) + rowOffset) > toY) {
                        stopY = toY;
                    }
                    int stopX;
                    if (flightAngle == 256) {
                        stopX = fromX;
                    } else {
                        stopX = (stopY << 8) / slope;
                    }
                    int endCol;
                    if ((row & 1) == 1) {
                        endCol = ((originX + stopX - 1280) >> 8) / 11;
                    } else {
                        endCol = ((originX + stopX) >> 8) / 11;
                    }
                    int col = startCol;
                    int dir = startCol > endCol ? -1 : 1;
                    int remaining = Math.abs(endCol - startCol) + 1;
                    while (true) {
                        if (remaining-- <= 0) {
                            fromY = stopY;
                            fromX = stopX;
                            row--;
                            break;
                        }
                        int blocked = 0;
                        // An empty in-grid cell becomes the landing candidate. An occupied cell,
                        // any row above 0, or the last bubble of a row past its right edge blocks
                        // the path.
                        if (col >= 0 && col < width && row < rowCount) {
                            if (row >= 0 && bubbleGrid[(row * 15) + col] == 0) {
                                cursorRow = row;
                                cursorCol = col;
                            } else {
                                blocked = 1;
                            }
                        } else if (neighborAt(col, row, width) != 0) {
                            blocked = 1;
                        }
                        if (blocked != 0) {
                            // Candidate corrections: an even-row candidate at the right end moves
                            // up-left when that cell is free, and a candidate more than one row
                            // below the blocking row moves just below it, at the blocking column,
                            // when both upper neighbours are free.
                            if ((cursorRow & 1) == 0 && cursorCol >= width - 1 && cursorRow > 0 && bubbleGrid[((cursorRow - 1) * 15) + cursorCol - 1] == 0) {
                                cursorRow--;
                                cursorCol--;
                            }
                            if (cursorRow - row > 1 && (cursorRow & 1) == 1 && bubbleGrid[((cursorRow - 1) * 15) + cursorCol] == 0 && bubbleGrid[((cursorRow - 1) * 15) + cursorCol + 1] == 0) {
                                cursorCol = col;
                                if (cursorCol >= width) {
                                    cursorCol = width - 1;
                                }
                                cursorRow = row + 1;
                            }
                            if (bubbleInFlight) {
                                int cell = (cursorRow * 15) + cursorCol;
                                // Wildcard: resolved to a neighbour's colour, then placed below
                                // like any colour.
                                if (flightColor == 9) {
                                    applyWildcard(cell);
                                } else if (flightColor == 10) {
                                    bubbleGrid[cell] = (byte) flightColor;
                                    bubbleCount++;
                                    clusterSize = 0;
                                    for (int k = 0; k < rowCount * 15; k++) {
                                        markers[k] = 0;
                                    }
                                    markCluster(cursorCol, cursorRow);
                                    markCluster(cursorCol - 1, cursorRow);
                                    markCluster(cursorCol + 1, cursorRow);
                                    markCluster(cursorCol, cursorRow - 1);
                                    markCluster(cursorCol, cursorRow + 1);
                                    if ((cursorRow & 1) == 0) {
                                        markCluster(cursorCol - 1, cursorRow - 1);
                                        markCluster(cursorCol - 1, cursorRow + 1);
                                    } else {
                                        markCluster(cursorCol + 1, cursorRow - 1);
                                        markCluster(cursorCol + 1, cursorRow + 1);
                                    }
                                    if (clusterSize > 0) {
                                        for (int k2 = 0; k2 < rowCount * 15; k2++) {
                                            if (markers[k2] == 1) {
                                                if (bubbleGrid[k2] == 8) {
                                                    spikeCount--;
                                                }
                                                bubbleGrid[k2] = 0;
                                                redrawBubble(k2);
                                                bubbleCount--;
                                            }
                                        }
                                        if (SoundManager.soundEnabled) {
                                            soundManager.playMusic(344);
                                        }
                                        stage = 2;
                                        popOffset = 0;
                                        score += (clusterSize * clusterSize) + 1;
                                        bubbleInFlight = false;
                                        return;
                                    }
                                }
                                // Normal landing: stage 1 runs the colour check on the next
                                // update, and landing in the last row ends the level.
                                bubbleGrid[cell] = (byte) flightColor;
                                redrawBubble(cell);
                                bubbleInFlight = false;
                                bubbleCount++;
                                stage = 1;
                                lastCol = cursorCol;
                                lastRow = cursorRow;
                                if (cursorRow >= rowCount - 1) {
                                    levelOver = true;
                                }
                                return;
                            }
                            // Without a bubble in flight the path only shows the target box in
                            // guide mode 2.
                            if (guideMode == 2) {
                                Display2.drawClipRect(activeGraphics, 5 + (cursorCol * 11) + ((cursorRow & 1) * 5), gridTop + (cursorRow * 11), 11, 11, 0xFFFFFF);
                            }
                            return;
                        }
                        col += dir;
                    }
                }
            } else {
                // First point of a path: it is only recorded, together with its start cell.
                bestSize = dx;
                bestColor = dy;
                flightStart = false;
                cursorRow = ((originY - bestColor) >> 8) / 11;
                cursorCol = ((originX + bestSize) >> 8) / 11;
            }
            // A flying bubble is drawn at the first point above the cannon tip, if that point is
            // inside the playfield, and the walk ends for this frame. Otherwise the walk
            // continues, drawing a 2-px dot per step from the fourth onward in guide mode 1, until
            // the path is blocked.
            if (bubbleInFlight && y - 5 < cannonY) {
                if (y - 5 >= gridTop && x + 5 <= Display2.screenWidth && x - 5 >= 0) {
                    SpriteBank.drawSprite(bubbleSprites[flightColor << 1], x - 5, y - 5);
                }
                done = 1;
            } else {
                if (done == 0 && guideMode == 1 && dots > 3 && y - 1 >= gridTop) {
                    Display2.fillClipRect(activeGraphics, x - 1, y - 1, 2, 2, 0xFFFFFF);
                }
                dots++;
            }
            // This point starts the next segment, kept in the borrowed bestSize and bestColor.
            bestSize = dx;
            bestColor = dy;
        }
    }

    /**
     * Recursive flood over the hex grid from (col, row): cells equal to flightColor are marked 1
     * and counted in clusterSize. The neighbours are left, right, the cells above and below, and
     * the diagonals to the left on even rows and to the right on odd rows. Callers clear markers
     * first; the depth can reach the cluster size, at most 150.
     */
    final void floodSameColor(int col, int row) {
        if (bubbleGrid[(row * 15) + col] == flightColor && markers[(row * 15) + col] != 1) {
            markers[(row * 15) + col] = 1;
            clusterSize++;
            if (col > 0) {
                floodSameColor(col - 1, row);
            }
            if (col < 14) {
                floodSameColor(col + 1, row);
            }
            if (row > 0) {
                floodSameColor(col, row - 1);
                if ((row & 1) == 0) {
                    if (col > 0) {
                        floodSameColor(col - 1, row - 1);
                    }
                } else if (col < 14) {
                    floodSameColor(col + 1, row - 1);
                }
            }
            if (row < rowCount - 1) {
                floodSameColor(col, row + 1);
                if ((row & 1) == 0) {
                    if (col > 0) {
                        floodSameColor(col - 1, row + 1);
                    }
                } else if (col < 14) {
                    floodSameColor(col + 1, row + 1);
                }
            }
        }
    }

    /**
     * The same walk, but any bubble counts and the mark is 8. Seeded from every top-row bubble, it
     * leaves unmarked exactly the bubbles with no path to the top.
     */
    final void floodConnected(int col, int row) {
        if (bubbleGrid[(row * 15) + col] != 0 && markers[(row * 15) + col] != 8) {
            markers[(row * 15) + col] = 8;
            clusterSize++;
            if (col > 0) {
                floodConnected(col - 1, row);
            }
            if (col < 14) {
                floodConnected(col + 1, row);
            }
            if (row > 0) {
                floodConnected(col, row - 1);
                if ((row & 1) == 0) {
                    if (col > 0) {
                        floodConnected(col - 1, row - 1);
                    }
                } else if (col < 14) {
                    floodConnected(col + 1, row - 1);
                }
            }
            if (row < rowCount - 1) {
                floodConnected(col, row + 1);
                if ((row & 1) == 0) {
                    if (col > 0) {
                        floodConnected(col - 1, row + 1);
                    }
                } else if (col < 14) {
                    floodConnected(col + 1, row + 1);
                }
            }
        }
    }

    /**
     * Redraws the board frame without bubbles into the back buffer, then opens a menu in the given
     * board mode; if the menu setup throws, the mode falls back to play (8192).
     */
    final void openMenuOverBoard(int mode) throws Exception {
        drawBoard(false);
        this.mode = mode;
        try {
            setupMenuView();
        } catch (Exception ex) {
            this.mode = 8192;
        }
    }

    final void returnToPlay(int flags) throws Exception {
        // flags 1 restores a saved game: a fresh level is built and then overwritten by the
        // record, and the generator is reseeded with the saved seed and drawn randomCalls times,
        // so the counter and the sequence match the save. flags 2 puts back the editor grid kept
        // in savedGrid.
        leaveMenuView();
        if (flags == 1) {
            stage = 0;
            startNewLevel();
            loadGame(saveSlot);
            Display2.seedRandom(seed);
            int calls = randomCalls;
            randomCalls = 0;
            for (int i = 0; i < calls; i++) {
                nextRandom();
            }
        }
        // Returning to the editor empties the gauge; flags 2 also resets the colour to 1.
        if (stage == 8) {
            gaugeFill = 0;
            if (flags == 2) {
                currentBubble = 1;
                for (int i2 = 0; i2 < 150; i2++) {
                    bubbleGrid[i2] = savedGrid[i2];
                }
                savedGrid = null;
            }
        }
        // Play resumes with the board fully redrawn and the gauge drawn to its current fill.
        Display2.setBufferStates(0, 589830);
        mode = 8192;
        repaintNeeded = false;
        drawBoard(true);
        drawGauge(0, (((gaugeFill >> 8) * 120) / 100) & ~1, false);
        if (timed) {
            timedFrames = 0;
            levelStartTime = System.currentTimeMillis();
        }
    }

    final void restartLevel() throws Exception {
        leaveMenuView();
        Display2.setBufferStates(0, 589830);
        mode = 8192;
        repaintNeeded = false;
        aimAngle = 65536;
        gaugeFill = 0;
        rowCount = 10;
        gridTop = 25;
        bubbleInFlight = false;
        levelOver = false;
        // The timer types reset their gauge speed.
        if (gameType == 124) {
            rowSpeed = 300;
        } else if (gameType == 125) {
            rowSpeed = 1200;
        }
        // After a win in types 122 and above the next level follows. Type 124 gains 250 gauge
        // speed per level (level 3 gives 1050); custom levels wrap after 19 to 0, others stop at
        // 8. The theme cycles 0, 1, 2, 0 and its sprites are swapped.
        if (stage == 6 && gameType >= 122) {
            levelIndex++;
            if (gameType == 124) {
                rowSpeed += levelIndex * 250;
            }
            seed = (int) System.currentTimeMillis();
            if (gameType == 122) {
                if (levelIndex > 19) {
                    levelIndex = 0;
                }
            } else if (levelIndex > 8) {
                levelIndex = 8;
            }
            difficulty++;
            if (difficulty > 2) {
                difficulty = 0;
            }
            SpriteBank.releaseLinkedImage(topSprite);
            SpriteBank.releaseLinkedImage(bottomSprite);
            SpriteBank.releaseLinkedImage(panelSprite);
            topSprite = (short) themeSprites[difficulty * 2];
            bottomSprite = (short) themeSprites[(difficulty * 2) + 1];
            panelSprite = (short) themePanels[difficulty];
            SpriteBank.retainLinkedImage(topSprite, false);
            SpriteBank.retainLinkedImage(bottomSprite, false);
            SpriteBank.retainLinkedImage(panelSprite, false);
        } else if (gameType == 124) {
            levelIndex = 2;
        } else if (gameType == 125) {
            levelIndex = 1;
        }
        generateLevel(levelIndex + 1);
        chooseNextBubble();
        chooseNextBubble();
        // stage 3 runs the floating check first, which drops any generated bubbles with no path to
        // the top.
        stage = 3;
        drawBoard(true);
        player.active = false;
        elapsedTime = 0;
        shots = 0;
        droppedCount = 0;
        clusterCount = 0;
        if (timed) {
            timedFrames = 0;
            levelStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Session start: menu state, the loader animation, then the intro mode (16384) with its
     * assets.
     */
    final void startGameFlow() throws Exception {
        initGameState();
        startPlaying();
        mode = 16384;
        ticks = 0;
        tickEnabled = true;
        enterMode();
    }

    /**
     * Persists the config before releasing the player, the texts, the sounds and the busy sprite.
     */
    final void releaseAll() {
        Display2.saveConfig();
        clearPlaying();
        releaseGame();
    }

    /**
     * Loads the assets for the mode's main bit, tested as play, menu, then intro; failures are
     * only printed, so the mode stays set even if loading stopped partway.
     */
    final void enterMode() throws Exception {
        try {
            if ((mode & 0x2000) != 0) {
                startNewLevel();
            } else if ((mode & 0x1000) != 0) {
                setupMenuView();
            } else if ((mode & 0x4000) != 0) {
                loadIntro();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }
    }

    /**
     * Counterpart of enterMode, releasing the assets of whichever main bit is set.
     */
    final void hideCurrentScene() {
        // Play releases its sprites, menus go through leaveMenuView, and the intro through
        // unloadIntro.
        if ((mode & 0x2000) != 0) {
            unloadLevelSprites();
            return;
        }
        if ((mode & 0x1000) != 0) {
            leaveMenuView();
            return;
        }
        if ((mode & 0x4000) != 0) {
            unloadIntro();
        }
    }

    /**
     * Clears key repeat. With openMenu during play it opens the pause menu over the board; without
     * it, it only asks for a full flush on the next paint.
     */
    final void interruptPlay(boolean openMenu) {
        keyDirection = 0;
        repeatTimer = 0;
        if (openMenu) {
            if ((mode & 0x2000) != 0) {
                try {
                    openMenuOverBoard(6144);
                } catch (Exception ex) {
                }
                return;
            }
        } else {
            repaintNeeded = true;
        }
    }

    /**
     * Only pausing during play opens the pause menu; resuming just marks a full redraw.
     */
    final void suspendSession(boolean resuming) {
        keyDirection = 0;
        repeatTimer = 0;
        if (!resuming && (mode & 0x2000) != 0) {
            try {
                interruptPlay(true);
            } catch (Exception ex) {
                stopGame();
                midlet.notifyDestroyed();
                return;
            }
        }
        redrawAll = true;
    }

    /**
     * Releases the current mode's assets, except while a menu sits over a board, where callers
     * release them first as action 158 does. It then enters the new mode, with System.gc between
     * the two.
     */
    final void switchMode(int mode) throws Exception {
        if ((this.mode & 0x1800) != 6144) {
            hideCurrentScene();
        }
        System.gc();
        this.mode = mode;
        enterMode();
    }

    /**
     * One update per frame for the current mode; ticks only counts while tickEnabled is set.
     */
    final void tickScene(int delta) throws Exception {
        if (tickEnabled) {
            ticks += delta;
        }
        try {
            if ((mode & 0x2000) != 0) {
                updatePlaying(delta);
            } else if ((mode & 0x1000) != 0) {
                updateMenu(delta);
            } else if ((mode & 0x4000) != 0) {
                advanceIntroTimer(delta);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Key presses go to the handler of the current main mode; failures are printed and the key is
     * dropped.
     */
    final void handleKey(int key, int gameAction) throws Exception {
        try {
            if ((mode & 0x2000) != 0) {
                handlePlayKey(key, gameAction);
            } else if ((mode & 0x1000) != 0) {
                handleMenuKey(key, gameAction);
            } else if ((mode & 0x4000) != 0) {
                checkCheatKey(key, gameAction);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }
    }

    /**
     * Releases only matter in play and menus; the intro ignores them.
     */
    final void handleKeyUp(int key, int gameAction) {
        if ((mode & 0x2000) != 0) {
            handleReleaseKey(key, gameAction);
            return;
        }
        if ((mode & 0x1000) != 0) {
            clearKeyState(key, gameAction);
        }
    }

    /**
     * Draws the current main mode; drawing failures are printed so the frame loop keeps going.
     */
    final void drawFrameScene() {
        try {
            if ((mode & 0x2000) != 0) {
                drawPlaying();
            } else if ((mode & 0x1000) != 0) {
                drawScene();
            } else if ((mode & 0x4000) != 0) {
                drawStageIntro();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }
    }

    /**
     * Full-screen canvas with its sound manager. If creating the score board or the blank image
     * throws, the constructor returns quietly, leaving that field and any later one null.
     */
    public GameScreen(AppMain midlet) {
        super(false);
        this.midlet = midlet;
        starting = false;
        setFullScreenMode(true);
        soundManager = new SoundManager(this);
        try {
            scoreBoard = new ScoreBoard(this.midlet);
            blankImage = createSolidImage(0xFF000000, 128, 128);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * ARGB pixels with alpha processing on; 0xFF000000 gives opaque black.
     */
    public static final Image createSolidImage(int color, int width, int height) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = color;
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * Resumes the frame loop and honours a repaint that repaintSync left pending.
     */
    public final synchronized void showNotify() {
        resume();
        if (repaintPending) {
            repaintPending = false;
            repaint();
        }
    }

    /**
     * Sound is stopped both before and after pause, which during play opens the pause menu.
     */
    public final synchronized void hideNotify() {
        soundManager.stopSound(-1);
        if (repaintPending) {
            repaintPending = false;
            repaint();
        }
        pause();
        soundManager.stopSound(-1);
    }

    final synchronized void shutdown() {
        stopGame();
    }

    /**
     * Keys are first mapped by Display2.resolveSoftKey. Codes in the 0x9000x range and -10 skip
     * getGameAction (gameAction stays 0), so handlers compare them by code. An Error while
     * handling shuts the game down.
     */
    protected final synchronized void keyPressed(int key) {
        int resolved = Display2.resolveSoftKey(key);
        int gameAction = 0;
        try {
            if ((resolved & 0xffff0) != 589824 && resolved != -10) {
                gameAction = getGameAction(resolved);
            }
            handleKey(resolved, gameAction);
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Error err) {
            shutdown();
            midlet.notifyDestroyed();
            return;
        }
        if (repaintPending) {
            repaintPending = false;
            repaint();
        }
    }

    /**
     * Releases pass the raw key code, without resolveSoftKey.
     */
    protected final synchronized void keyReleased(int key) {
        handleKeyUp(key, getGameAction(key));
        if (repaintPending) {
            repaintPending = false;
            repaint();
        }
    }

    /**
     * starting keeps run from ticking while startGame builds the session; frameCount restarts
     * afterwards.
     */
    final synchronized void startSessionFlow() throws Exception {
        starting = true;
        startGame();
        starting = false;
        frameCount = 0;
    }

    /**
     * Each paint ends with callSerially(this), so run follows every frame; with exitRequested set,
     * drawing is skipped and run does the shutdown. With showBusy only the busy sprite is drawn,
     * centred as 16×24. Display2.paintBuffers runs only when some code set repaintNeeded.
     */
    public final synchronized void paint(Graphics graphics) {
        if (exitRequested) {
            Display.getDisplay(midlet).callSerially(this);
            return;
        }
        activeGraphics = graphics;
        if (showBusy) {
            SpriteBank.drawSprite(2, (Display2.screenWidth - 16) >> 1, (Display2.screenHeight - 24) >> 1);
        } else if (!exitRequested) {
            drawFrameScene();
            if (repaintNeeded) {
                Display2.paintBuffers(true);
                repaintNeeded = false;
            }
        }
        activeGraphics = null;
        Display.getDisplay(midlet).callSerially(this);
    }

    /**
     * Frame step: the delta since the last run, capped at 200 ms, goes to tickScene unless startup
     * is in progress. Any exception or error in the tick ends the app; otherwise the next paint is
     * requested, which closes the loop with paint.
     */
    public final synchronized void run() {
        if (paused) {
            return;
        }
        if (exitRequested) {
            Display.getDisplay(midlet).setCurrent(null);
            hideNotify();
            shutdown();
            midlet.notifyDestroyed();
            return;
        }
        try {
            long now = System.currentTimeMillis();
            int delta = (int) (now - startTime);
            startTime = now;
            if (delta > 200) {
                delta = 200;
            }
            if (!starting && !exitRequested) {
                tickScene(delta);
            }
        } catch (Exception ex) {
            exitRequested = true;
        } catch (Error err) {
            exitRequested = true;
        }
        frameCount++;
        if (exitRequested) {
            Display.getDisplay(midlet).setCurrent(null);
            hideNotify();
            shutdown();
            midlet.notifyDestroyed();
            return;
        }
        repaint();
    }
}
