package com.valronia;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import com.valronia.sound.SoundManager;

/**
 * Soft-key button display controller. Manages a pair of label buffers drawn
 * to the left and right of the screen, renders header/animation layouts,
 * and provides utility methods for clipping, random numbers, and colour
 * resolution.
 */
public final class Display2
{
    // ---- Fields ----

    /** Width of the visible game area */
    static int screenWidth;

    static int screenHeight;

    /** Off-screen image for the left soft-key label */
    static Image leftBuffer;

    /** Off-screen image for the right soft-key label */
    static Image rightBuffer;

    /** Width of the widest button label (in pixels) */
    static int maxLabelWidth;

    /** Height of a button buffer (in pixels) */
    static int rowHeight;

    /** Text-drawing helper for rendering the labels */
    static TextRenderer textRenderer;

    /** Current left button display mode, 0=hidden */
    static int leftVisible = 0;

    /** Current right button display mode, 0=hidden */
    static int rightVisible = 0;

    /** Graphics context for the left buffer */
    static Graphics leftGraphics;

    /** Graphics context for the right buffer */
    static Graphics rightGraphics;

    /** Colour set at the start of drawing a button */
    static int borderColor;

    /** Color used for drawing the label text */
    static int highlightColor;

    /** Current clipping rectangle — X origin */
    static int clipX;

    /** Current clipping rectangle — Y origin */
    static int clipY;

    /** Current clipping rectangle — width */
    static int clipWidth;

    /** Current clipping rectangle — height */
    static int clipHeight;

    /** Shared random number generator */
    static Random random = new Random(System.currentTimeMillis());

    /** Label strings for each button mode index (0-8) */
    static final String[] labels = new String[]
    {
        "OK", "SELECT", "NEXT", "OPTIONS", "EXIT", "BACK", "PAUSE", "DONE", "CANCEL"
    };

    /**
     * Resets clipping to the full screen area.
     */
    static final void resetClip()
    {
        clipX = 0;
        clipY = 0;
        clipWidth = screenWidth;
        clipHeight = screenHeight;
    }

    // ---- Methods ----

    /**
     * Saves player config (name, settings) to RMS record 1.
     * Creates the record store on first call.
     */
    static final void saveConfig()
    {
        // Only 15 ints are filled (1 version, 8 name, 2 sound, 4 game), so the record is 60 bytes;
        // the array is sized to match loadConfig's 24.
        int[] data = new int[24];
        int idx = 0;

        // Header / version marker
        data[idx++] = 7; // version

        // Player name (8 chars)
        for (int i = 0; i < 8; ++i)
        {
            data[idx++] = GameScreen.nameBuffer[i];
        }

        // Sound settings
        data[idx++] = SoundManager.soundEnabled ? 1 : 0;
        data[idx++] = SoundManager.volume;

        // Game settings
        data[idx++] = GameScreen.guideMode;
        data[idx++] = GameScreen.languageIndex;
        data[idx++] = GameScreen.nameRegistered;
        data[idx++] = GameScreen.saveSlot;

        // Serialize to byte array
        byte[] bytes = new byte[idx << 2];
        for (int i = 0; i < idx; ++i)
        {
            int val = data[i];
            int off = i << 2;
            bytes[off + 0] = (byte)(val >> 24);
            bytes[off + 1] = (byte)(val >> 16);
            bytes[off + 2] = (byte)(val >> 8);
            bytes[off + 3] = (byte)(val);
        }

        try
        {
            // Passing true creates the store if it does not exist yet.
            RecordStore rs = RecordStore.openRecordStore("config", true);
            try
            {
                // Create if needed, then write record 1
                if (rs.getNumRecords() == 0)
                {
                    rs.addRecord(bytes, 0, bytes.length);
                }
                else
                {
                    rs.setRecord(1, bytes, 0, bytes.length);
                }
            } finally
            {
                rs.closeRecordStore();
            }
        } catch (Exception e)
        {
            // RMS unavailable
        }
    }

    /**
     * Loads player config from RMS record 1.
     * Falls back to defaults if record doesn't exist or version mismatches.
     */
    static final void loadConfig()
    {
        // Defaults go in first, so every early return leaves a complete config in memory.
        setDefaults();
        SoundManager.reset();
        int storeIdentifier = 0;

        // 96 bytes hold 24 ints; a shorter stored record leaves the tail zero, and a longer one
        // makes getRecord throw, falling to the defaults branch.
        byte[] record = new byte[96];
        int[] config = new int[24];

        try
        {
            RecordStore rs = RecordStore.openRecordStore("config", false);
            try
            {
                rs.getRecord(1, record, 0);
            } finally
            {
                rs.closeRecordStore();
            }

        } catch (RecordStoreNotFoundException e)
        {
            // First run — write defaults
            saveConfig();
            return;
        } catch (Exception e)
        {
            // Store not available — use defaults in memory only
            setDefaults();
            SoundManager.reset();
            saveConfig(); // try to create store for next run
            return;
        }

        // Deserialize bytes back to int array
        for (int i = 0; i < 24; ++i)
        {
            int off = i << 2;
            // The top byte keeps its sign so negative values round-trip, and the rest are masked
            // to 0..255; FF FF FF FE gives -2.
            config[i] = (record[off + 0] << 24)
                    | ((record[off + 1] & 0xFF) << 16)
                    | ((record[off + 2] & 0xFF) << 8)
                    | (record[off + 3] & 0xFF);
        }

        // Read fields
        int idx = 0;

        // Header / version marker
        int version = config[idx++];
        // Must equal the version saveConfig writes; any change to the field layout needs both
        // updated together.
        if (version != 7)
        {
            // Stale revision — overwrite with current defaults
            saveConfig();
            return;
        }

        // Player name (8 chars)
        for (int i = 0; i < 8; ++i)
        {
            // Each name char was stored as a full int; the cast keeps its low 16 bits.
            GameScreen.nameBuffer[i] = (char) config[idx++];
        }

        // Sound settings
        SoundManager.soundEnabled = (config[idx++] != 0);
        SoundManager.volume = config[idx++];
        // Sound is always switched on after loading
        SoundManager.soundEnabled = true;

        // Game settings
        GameScreen.guideMode = (byte) config[idx++];
        // These casts truncate, so stored values must fit a byte, and saveSlot must fit a short.
        GameScreen.languageIndex = (byte) config[idx++];
        GameScreen.nameRegistered = (byte) config[idx++];
        GameScreen.saveSlot = (short) config[idx];
    }

    /**
     * Resets all config fields to default values in memory.
     */
    private static void setDefaults()
    {
        // Player name: spaces, default initials "AAAA"
        for (int i = 0; i < 8; ++i)
        {
            GameScreen.nameBuffer[i] = ' ';
        }
        for (int i = 0; i < 4; ++i)
        {
            GameScreen.nameBuffer[i] = 'A';
        }
        GameScreen.guideMode = 1;
        GameScreen.languageIndex = 0;
        GameScreen.saveSlot = 1;
        GameScreen.nameRegistered = 0;
    }

    /**
     * Measures the maximum label width among all button modes.
     */
    private static void measureLabels()
    {
        int maxWidth = 0;
        int lineHeight = textRenderer.getLineHeight();

        for (int i = 0; i < 9; ++i)
        {
            int w = textRenderer.measureWidth(labels[i], 0, labels[i].length());
            if (w > maxWidth)
            {
                maxWidth = w;
            }
        }

        maxLabelWidth = maxWidth;
        // Line height plus a quarter of it rounded up, plus 2: a line height of 10 gives 10 + 3 +
        // 2 = 15.
        rowHeight = lineHeight + (lineHeight + 3 >> 2) + 2;
    }

    /**
     * Initializes the button display system: loads the bitmap font,
     * measures label widths, and allocates off-screen buffers.
     */
    static final void init() throws Exception
    {
        textRenderer = new TextRenderer();

        textRenderer.setFontId(425);
        // Label widths depend on the font, so the font must be set before measuring.
        measureLabels();

        // If labels are too wide relative to screen, measure again
        if (screenWidth - (maxLabelWidth << 1) < maxLabelWidth >> 1)
        {
            measureLabels();
        }

        // Colors: white border colour, black text
        borderColor = 0xFFFFFF;
        highlightColor = 0;

        // Allocate the off-screen buffers
        leftBuffer = Image.createImage(maxLabelWidth, rowHeight);
        rightBuffer = Image.createImage(maxLabelWidth, rowHeight);

        // The buffer Graphics are kept so setBufferStates can redraw labels whenever the modes
        // change.
        leftGraphics = leftBuffer.getGraphics();
        rightGraphics = rightBuffer.getGraphics();
    }

    static final void dispose(Graphics g)
    {
        // Both buttons are hidden before the buffers are dropped, so paintBuffers never draws a
        // null image.
        setBufferStates(0, 0);
        leftBuffer = null;
        rightBuffer = null;
    }

    /**
     * Draws a single button buffer: background gradient,
     * border rectangle, and centered label text.
     */
    private static void drawFrame(Graphics gGfx, int mode)
    {
        // TextRenderer draws through the global activeGraphics, so it is pointed at the buffer
        // here and restored afterwards.
        Graphics savedGfx = GameScreen.activeGraphics;
        GameScreen.activeGraphics = gGfx;

        // Set clipping region
        gGfx.setClip(0, 0, maxLabelWidth, rowHeight);

        gGfx.setColor(borderColor);

        // Clear to black
        gGfx.setColor(0, 0, 0);
        gGfx.fillRect(0, 0, maxLabelWidth, rowHeight);

        // Gradient fill
        for (int y = 0; y < rowHeight; ++y)
        {
            // Triangle wave: dark at edges, bright in middle
            int center = rowHeight >> 1;
            int distFromCenter = center > y ? center - y : y - center;

            // Brightness peaks at 130 in the middle row and falls linearly; rowHeight 15 gives
            // center 7, step 18 and 4 at the edges.
            int colorVal = 130 - distFromCenter * (130 / center);

            // Scale to a colour gradient (orange/brown tones)
            int r = colorVal * 120 / 80;
            // At full brightness the channels are 195 red, 130 green and 48 blue.
            int gScale = colorVal * 120 / 60 / 2;
            int bScale = colorVal * 120 / 80 / 4;

            gGfx.setColor(r, gScale, bScale);
            gGfx.drawLine(0, y, maxLabelWidth, y);
        }

        // Draw border outline
        gGfx.setColor(0, 0, 0);
        gGfx.drawRect(0, 0, maxLabelWidth - 1, rowHeight - 1);

        // Draw centered text
        textRenderer.setColor(highlightColor);
        setClip(0, 0, maxLabelWidth, rowHeight);

        // mode & 0xFFFF indexes labels, so it must be 0..8; align 5 centres the text both
        // horizontally and vertically.
        textRenderer.drawText(labels[mode & 0xFFFF], 0, labels[mode & 0xFFFF].length(), maxLabelWidth >> 1, (rowHeight >> 1) + 1, 5);

        GameScreen.activeGraphics = savedGfx;
        // The clip returns to the full screen, not to whatever it was before the call.
        setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Sets the left and right button modes, rebuilding the off-screen label buffers.
     */
    static final void setBufferStates(int leftMode, int rightMode)
    {
        leftVisible = leftMode;
        rightVisible = rightMode;

        // Draw left button frame
        if (leftVisible != 0 && leftBuffer != null)
        {
            drawFrame(leftGraphics, leftVisible);
        }

        // Draw right button frame
        if (rightVisible != 0 && rightBuffer != null)
        {
            drawFrame(rightGraphics, rightVisible);
        }

    }

    /**
     * Blits the left and right off-screen label buffers to the bottom corners of the screen.
     */
    static final void paintBuffers(boolean paintFull)
    {
        GameScreen.activeGraphics.setClip(0, 0, screenWidth, screenHeight);

        if (leftVisible != 0)
        {
            GameScreen.activeGraphics.drawImage(leftBuffer, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        }

        if (rightVisible != 0)
        {
            GameScreen.activeGraphics.drawImage(rightBuffer, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        }

    }

    /**
     * Returns the index of the first occurrence of c in s within [start, end), or end if absent.
     */
    static final int indexOfChar(String s, int start, int end, char c)
    {
        // Returns end when c is absent, so callers can treat end as a break; an empty range
        // returns start.
        while (start < end)
        {
            if (s.charAt(start) == c)
            {
                return start;
            }

            ++start;
        }

        return start;
    }

    /**
     * Updates the clipping rectangle.
     */
    static final void setClip(int x, int y, int w, int h)
    {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
    }

    static final int resolveSoftKey(int key)
    {
        int code = abs(key);

        // Codes 21 and 22, in either sign, map to the current left or right button mode while that
        // button is shown; any other value passes through.
        if (code == 21 && leftVisible != 0)
        {
            return leftVisible;
        }

        if (code == 22 && rightVisible != 0)
        {
            return rightVisible;
        }

        return key;
    }

    static final void fillClipRect(Graphics g, int startX, int startY, int width, int height, int rgb)
    {
        g.setColor(rgb);
        // The clip comes from Display2's rectangle, overriding whatever clip g already had.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.fillRect(startX, startY, width, height);
    }

    static final void drawClipRect(Graphics g, int startX, int startY, int width, int height, int rgb)
    {
        g.setColor(rgb);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.drawRect(startX, startY, width, height);
    }

    /**
     * Seeds the global random number generator.
     */
    static final void seedRandom(int seed)
    {
        // Reseeding with the same seed repeats the same nextRandom sequence.
        random.setSeed(seed);
    }

    /**
     * Returns the next pseudo-random 32-bit integer.
     */
    static final int nextRandom()
    {
        return random.nextInt();
    }

    /**
     * Returns the absolute value of an int.
     */
    static final int abs(int v)
    {
        // Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
        return v < 0 ? -v : v;
    }
}
