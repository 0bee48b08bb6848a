package com.valronia;

/**
 * Animation player that steps through sprite frames contained in a
 * {@link SpriteBank} image. Supports looping, flipping and normalised
 * playback rates.
 */
public final class Player2
{
    // ---- Fields ----

    GameScreen game;
    boolean active;
    boolean holdAtEnd;
    boolean looping;

    /** Slot of the animation's frame sequence */
    short sequence;

    /** Time accumulated in the current frame */
    short accum;

    /** Byte: current animation frame index */
    byte index;

    /** Speed multiplier (16.16 fixed-point, 0x10000 = 1.0) */
    int rate;

    /** Extra parameter passed when drawing; set to -1 on reset */
    byte state;

    // ---- Methods ----

    /**
     * Constructs a player bound to the supplied controller.
     */
    public Player2(GameScreen game)
    {
        this.game = game;
    }

    /**
     * Returns the player to its idle state.
     */
    final void reset()
    {
        this.active = false;
        this.state = -1;
    }

    /**
     * Renders the current animation frame.
     */
    final void render(int x, int y, boolean bFlip)
    {
        int subId = SpriteBank.getSlot(this.sequence, this.index);
        if (bFlip)
        {
            SpriteBank.drawChildrenFlipped(subId, x, y, this.state);
        }
        else
        {
            SpriteBank.drawChildren(subId, x, y, this.state);
        }
    }

    /**
     * Begins playback of the animation slot.
     */
    final void start(int animId, boolean bHoldAtEnd, boolean bLoop)
    {
        // The high 16 bits of the animation's entry give its sequence slot, and that slot's own
        // high half is the frame count.
        this.sequence = (short)((GameScreen.spriteRects[animId + 0] & ~0xffff) >> 16);
        this.holdAtEnd = bHoldAtEnd;
        this.looping = bLoop;
        this.active = true;
        this.rate = 65536;
        this.accum = 0;
        this.index = 0;
        if (this.looping)
        {
            // Looping playback runs frames backward, so it starts on the last frame, count - 1.
            this.index = (byte)((short)((GameScreen.spriteRects[this.sequence + 0] & ~0xffff) >> 16) - 1);
        }

    }

    /**
     * Advances animation time by the supplied number of milliseconds.
     */
    final void advance(int dtMs, boolean bNoLimit)
    {
        if (this.active)
        {
            short count = (short)((GameScreen.spriteRects[this.sequence + 0] & ~0xffff) >> 16);
            // rate is 16.16 fixed point, so 40 ms at 0x8000 (half speed) adds 20 ms.
            this.accum = (short)(this.accum + (dtMs * this.rate >> 16));

            while (this.active)
            {
                int subId = SpriteBank.getSlot(this.sequence, this.index);
                // The whole first entry of a frame's slot is its duration in milliseconds.
                int dur = GameScreen.spriteRects[subId];
                if (this.accum < dur)
                {
                    break; // Current frame not exhausted
                }

                // Leftover time carries into the next frame rather than being dropped.
                this.accum -= dur;

                // Cap accumulator at 500ms
                if (!bNoLimit && this.accum > 500)
                {
                    this.accum = 500;
                }

                if (this.looping)
                {
                    --this.index;
                    // Past frame 0, holdAtEnd wraps to the last frame and keeps playing; otherwise
                    // playback stops on frame 0.
                    if (this.index < 0)
                    {
                        this.index = (byte)(count - 1);
                        if (!this.holdAtEnd)
                        {
                            this.index = 0;
                            this.active = false;
                        }
                    }
                }
                else
                {
                    ++this.index;
                    // Past the last frame, holdAtEnd wraps to frame 0 and keeps playing; otherwise
                    // playback stops on the last frame.
                    if (this.index >= count)
                    {
                        this.index = 0;
                        if (!this.holdAtEnd)
                        {
                            this.index = (byte)(count - 1);
                            this.active = false;
                        }
                    }
                }

                // Without bNoLimit at most one frame is stepped per call, however much time has
                // built up.
                if (!bNoLimit)
                {
                    break;
                }
            }
        }
        else
        {
            // An inactive player keeps no accumulated time.
            this.accum = 0;
        }
    }
}
