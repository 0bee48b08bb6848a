package com.valronia;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text renderer supporting both MIDP {@link javax.microedition.lcdui.Font} objects
 * and bitmap font rendering. Handles text wrapping and color tinting via the
 * global {@link GameScreen#activeGraphics} context.
 */
public final class TextRenderer
{
    // ---- Fields ----

    /** System MIDP Font, or null to use bitmap fontId rendering */
    Font font;

    /** Global slot ID of the bitmap font (when font == null) */
    int fontId;

    /** Slot ID of the glyph set whose colour is nearest to the current color */
    int nearestGlyph;

    int red;
    int green;
    int blue;
    boolean outlined;
    int outlineColor;

    /** Width of the last wrapped text block (set by layoutHeight) */
    int textWidth;

    // ---- Methods ----

    public TextRenderer()
    {
        this.font = null;
        this.fontId = -1;
        this.nearestGlyph = -1;
        this.red = this.green = this.blue = 0;
        this.outlined = false;
        this.outlineColor = 0;
        this.textWidth = 0;
    }

    /**
     * Sets the font to a system MIDP font, releasing any bitmap font data.
     */
    final void setFont(Font font)
    {
        if (this.fontId >= 0)
        {
            SpriteBank.releaseFrames(this.fontId);
        }

        this.fontId = -1;
        this.font = font;
    }

    /**
     * Sets the bitmap font by palette-swapped global slot ID.
     */
    final void setFontId(int fontId) throws Exception
    {
        if (this.fontId >= 0)
        {
            SpriteBank.releaseFrames(this.fontId);
        }

        this.font = null;
        this.fontId = fontId;
        SpriteBank.loadWithPalette(this.fontId);
        this.selectNearestGlyph();
    }

    /**
     * Releases any bitmap font data and clears the font.
     */
    final void releaseFont()
    {
        if (this.fontId >= 0)
        {
            SpriteBank.releaseFrames(this.fontId);
        }

        this.fontId = -1;
        this.font = null;
    }

    /**
     * Sets the text color (used for both system and bitmap fonts).
     */
    final void setColor(int rgb)
    {
        this.red = rgb >> 16 & 255;
        this.green = rgb >> 8 & 255;
        this.blue = rgb >> 0 & 255;
        if (this.fontId >= 0)
        {
            this.selectNearestGlyph();
        }

    }

    /**
     * Selects the glyph set whose RGB colour is closest to the current color.
     * Entries with a red value above 255 serve as a fallback.
     */
    final void selectNearestGlyph()
    {
        int bestGlyph = -1;
        int bestDist = Integer.MAX_VALUE;
        short seqSlot = (short)(GameScreen.spriteRects[this.fontId + 1] & 0xffff);
        short count = (short)((GameScreen.spriteRects[seqSlot + 0] & ~0xffff) >> 16);

        for (int i = 0; i < count; ++i)
        {
            int slot = SpriteBank.getSlot(seqSlot, i);
            short gR = (short)((GameScreen.spriteRects[slot + 0] & ~0xffff) >> 16);
            short gG = (short)(GameScreen.spriteRects[slot + 0] & 0xffff);
            short gB = (short)((GameScreen.spriteRects[slot + 1] & ~0xffff) >> 16);
            if (gR > 255)
            {
                if (bestGlyph == -1)
                {
                    bestGlyph = slot;
                }
            }
            else
            {
                int dist = (gR - this.red) * (gR - this.red)
                        + (gG - this.green) * (gG - this.green)
                        + (gB - this.blue) * (gB - this.blue);
                if (dist < bestDist)
                {
                    bestDist = dist;
                    bestGlyph = slot;
                }
            }
        }

        this.nearestGlyph = bestGlyph;
    }

    /**
     * Returns the height of a single line of text.
     */
    final int getLineHeight()
    {
        if (this.font != null)
        {
            return this.font.getHeight();
        }
        else
        {
            return (short)(GameScreen.spriteRects[this.fontId + 0] & 0xffff) + 2;
        }
    }

    /**
     * Calculates the total height of wrapped text within the given width.
     * Also sets {@code textWidth} to the widest line encountered.
     */
    final int layoutHeight(String str, int start, int length, int wrapWidth, int lineSpacing)
    {
        int pos = start;
        int end = start + length;
        int totalHeight = 0;
        this.textWidth = 0;

        while (true)
        {
            // Skip spaces before each line
            while (pos < end)
            {
                if (str.charAt(pos) != ' ')
                {
                    break;
                }
                ++pos;
            }

            if (pos >= end)
            {
                return totalHeight;
            }

            int breakPos = Display2.indexOfChar(str, pos, end, ' ');

            // Scan forward word-by-word
            while (breakPos < end - 1)
            {
                int nextBreak = Display2.indexOfChar(str, breakPos + 1, end, ' ');
                int w = this.measureWidth(str, pos, nextBreak - pos);
                if (w > wrapWidth)
                {
                    break; // Word doesn't fit; stop at previous break
                }

                breakPos = nextBreak;
            }

            // Shrink until the line fits
            while (true)
            {
                int w = this.measureWidth(str, pos, breakPos - pos);
                if (w <= wrapWidth)
                {
                    // Update maximum line width
                    if (this.textWidth < w)
                    {
                        this.textWidth = w;
                    }

                    pos = breakPos;
                    totalHeight = totalHeight + this.getLineHeight() + lineSpacing;
                    break;
                }

                --breakPos;
            }
        }
    }

    /**
     * Draws wrapped text, handling alignment and word wrap.
     */
    final void drawWrapped(String str, int start, int length, int wrapWidth, int x, int y, int align, int lineSpacing)
    {
        int pos = start;
        int end = start + length;

        // V-center or V-bottom: pre-calculate total height
        if ((align & 12) != 0)
        {
            int totalHeight = this.layoutHeight(str, start, length, wrapWidth, lineSpacing);
            if ((align & 4) != 0)
            {
                y -= totalHeight >> 1; // 0x04 = vertical centre
            }
            else if ((align & 8) != 0)
            {
                y -= totalHeight; // 0x08 = bottom
            }

            align &= 1 | 2; // Keep only the horizontal bits
        }

        while (true)
        {
            // Skip spaces before each line
            while (pos < end)
            {
                if (str.charAt(pos) != ' ')
                {
                    break;
                }
                ++pos;
            }

            if (pos >= end)
            {
                return;
            }

            int breakPos = Display2.indexOfChar(str, pos, end, ' ');

            // Scan forward word-by-word
            while (breakPos < end - 1)
            {
                int nextBreak = Display2.indexOfChar(str, breakPos + 1, end, ' ');
                int w = this.measureWidth(str, pos, nextBreak - pos);
                if (w > wrapWidth)
                {
                    break;
                }

                breakPos = nextBreak;
            }

            // Shrink until the line fits
            for (; this.measureWidth(str, pos, breakPos - pos) > wrapWidth; --breakPos)
            {
                ;
            }

            // Strip trailing spaces
            int lineEnd = breakPos;
            while (true)
            {
                if (lineEnd < pos)
                {
                    break;
                }
                if (str.charAt(lineEnd - 1) != ' ')
                {
                    break;
                }
                --lineEnd;
            }

            if (pos >= lineEnd)
            {
                return;
            }

            // Draw the line
            this.drawText(str, pos, lineEnd - pos, x, y, align);
            pos = breakPos;
            y = y + this.getLineHeight() + lineSpacing;
        }
    }

    /**
     * Draws a single line of text at the given position.
     */
    final void drawText(String str, int start, int length, int x, int y, int align)
    {
        int textWidth = this.measureWidth(str, start, length);
        int textHeight = this.getLineHeight();
        if ((align & 1) != 0)
        {
            x -= textWidth >> 1; // 0x01 = horizontal centre
        }
        else if ((align & 2) != 0)
        {
            x -= textWidth; // 0x02 = right
        }

        if ((align & 4) != 0)
        {
            y -= textHeight >> 1; // 0x04 = vertical centre
        }
        else if ((align & 8) != 0)
        {
            y -= textHeight; // 0x08 = bottom
        }

        if (this.font != null)
        {
            // System MIDP font with optional outline
            GameScreen.activeGraphics.setFont(this.font);
            GameScreen.activeGraphics.setClip(Display2.clipX, Display2.clipY, Display2.clipWidth, Display2.clipHeight);
            if (this.outlined)
            {
                GameScreen.activeGraphics.setColor(this.outlineColor);
                GameScreen.activeGraphics.drawSubstring(str, start, length, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            }

            GameScreen.activeGraphics.setColor(this.red, this.green, this.blue);
            GameScreen.activeGraphics.drawSubstring(str, start, length, x, y, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            // Bitmap font rendering
            this.drawGlyphs(this.fontId, this.nearestGlyph, str, start, length, x, y);
        }

    }

    /**
     * Renders text using bitmap glyphs from the font image.
     */
    final void drawGlyphs(int fontId, int bestMatchGlyph, String str, int start, int length, int x, int y)
    {
        short glyphW = (short)((GameScreen.spriteRects[fontId + 0] & ~0xffff) >> 16);
        short glyphH = (short)(GameScreen.spriteRects[fontId + 0] & 0xffff);
        boolean bUppercase = (short)((GameScreen.spriteRects[fontId + 1] & ~0xffff) >> 16) != 0;
        short seqSlot = (short)(GameScreen.spriteRects[bestMatchGlyph + 1] & 0xffff);
        short offsetX = (short)((GameScreen.spriteRects[seqSlot + 0] & ~0xffff) >> 16);
        short offsetY0 = (short)(GameScreen.spriteRects[seqSlot + 0] & 0xffff);
        short offsetY1 = (short)((GameScreen.spriteRects[seqSlot + 3] & ~0xffff) >> 16);
        int offsetY = offsetY0 - offsetY1;
        short sheetSlot = (short)((GameScreen.spriteRects[seqSlot + 2] & ~0xffff) >> 16);
        short imageId = (short)((GameScreen.spriteRects[sheetSlot + 0] & ~0xffff) >> 16);
        int end = start + length;
        ++y;

        for (int i = start; i < end; ++i)
        {
            char ch = str.charAt(i);
            if (bUppercase)
            {
                ch = Character.toUpperCase(ch);
            }

            // Only draw ASCII (0x00-0x7F)
            if (ch >= '\u0000' && ch <= '\u007f')
            {
                int srcX = x - (ch & 15) * glyphW + offsetX;
                int srcY = y - (ch >> 4) * glyphH + offsetY;
                SpriteBank.drawImageClipped(imageId, srcX, srcY, x, y, glyphW, glyphH, false);
            }

            x += glyphW + 1;
        }

    }

    /**
     * Measures the pixel width of a text substring.
     */
    final int measureWidth(String str, int start, int length)
    {
        if (this.font != null)
        {
            return this.font.substringWidth(str, start, length);
        }
        else
        {
            short glyphW = (short)((GameScreen.spriteRects[this.fontId + 0] & ~0xffff) >> 16);
            return length * (glyphW + 1);
        }
    }
}
