/*
 * Loads, reference-counts and draws sprite graphics described by one shared int table,
 * GameScreen.spriteRects, whose entries pack two 16-bit values, high half and low half. loadIndex
 * must fill that table before any other method runs, because every other method reads record
 * offsets from it. Retain methods load a data block or an image when its count goes from 0 to 1,
 * and release methods drop it when the count returns to 0. Composite records (children, sequences,
 * frame lists) hold lists of record offsets read through getSlot. An image loaded while a tint is
 * set is recoloured by patching its PNG bytes before decoding. Drawing clips against the Display2
 * rectangle.
 */
package com.valronia;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteBank {

	/**
	 * Image cache indexed by the image id stored in the high half of an image record; a slot stays
	 * null until the first retain loads it, and it is nulled again when the last retain is
	 * released.
	 */
	static Image[] images = new Image[12];

	/**
	 * Byte length of the PNG held in GameScreen.dataBuffer; findMarker uses it as its scan limit,
	 * so it is only meaningful while loadImage holds that buffer.
	 */
	static int index;
	/**
	 * -1 means no recolouring; 1 and 2 select the branches of applyTint, and any other value
	 * leaves the bytes unchanged.
	 */
	static int tintMode = -1;
	static int[] tintParams;

	// Reads the packed index table; each entry is a big-endian int.
	static final void loadIndex() throws Exception {
		DataInputStream stream = new DataInputStream("".getClass()
			.getResourceAsStream("/data.bin"));
		int size = stream.readInt();
		// Only whole ints are kept: a size of 10 gives 2 entries, and the last 2 bytes are read
		// but never converted.
		GameScreen.spriteRects = new int[(size >> 2)];
		byte[] data = new byte[size];
		stream.readFully(data);
		int count = size >> 2;
		for(int i = 0; i < count; i++) {
			int offset = i << 2;
			// The first byte needs no mask, because shifting it by 24 pushes its sign-extension
			// bits out of the int.
			GameScreen.spriteRects[i] = data[offset] << 24
				| (data[offset + 1] & 0xFF) << 16
				| (data[offset + 2] & 0xFF) << 8
				| data[offset + 3] & 0xFF;
		}
		stream.close();
	}

	static final void unloadIndex() {
		// Every other method dereferences this table, so calling any of them after this throws
		// NullPointerException until loadIndex runs again.
		GameScreen.spriteRects = null;
	}

	public static final void acquireSprite(int slot) throws Exception {
		// The low half of entry slot+1 is the offset of the block record whose count is raised;
		// applyTint reads the same layout.
		retainBlock((short) (GameScreen.spriteRects[slot + 1] & 0xFFFF));
	}

	public static final void releaseSprite(int slot) {
		releaseBlock((short) (GameScreen.spriteRects[slot + 1] & 0xFFFF));
	}

	// Two 16-bit slots are packed per int, high half first.
	static final int getSlot(int base, int index) {
		// Slot 0 is the low half of spriteRects[base], slot 1 the high half of base+1 and slot 2
		// its low half, so the high half of the first int is left for the list's count, which the
		// callers read there.
		int j = base + (index + 1 >> 1);
		if((index + 1 & 1) != 0) {
			return GameScreen.spriteRects[j] & 0xFFFF;
		}
		return GameScreen.spriteRects[j] >> 16 & 0xFFFF;
	}

	// Low half holds the reference count, high half the block number.
	static final void retainBlock(int offset) throws Exception {
		int refCount = (short) (GameScreen.spriteRects[offset + 0] & 0xFFFF);
		// The post-increment tests the old count, so the block file "/<block>.dat" (a length int,
		// then that many bytes) is read only on the 0 to 1 transition.
		if(0 == refCount++) {
			short blockIndex = (short) ((GameScreen.spriteRects[offset + 0]
				& 0xFFFF0000) >> 16);
			DataInputStream stream = new DataInputStream("".getClass()
				.getResourceAsStream("/" + Integer.toString(blockIndex)
					+ ".dat"));
			int size = stream.readInt();
			GameScreen.dataBlocks[blockIndex] = new byte[size];
			stream.readFully(GameScreen.dataBlocks[blockIndex]);
			stream.close();
		}
		// The count is written back only after the read succeeds, so a failed load throws and
		// leaves the count at 0, and the next retain tries again.
		GameScreen.spriteRects[offset + 0] = GameScreen.spriteRects[offset + 0]
			& 0xFFFF0000 | refCount;
	}

	static final void releaseBlock(int offset) {
		int refCount = (short) (GameScreen.spriteRects[offset + 0] & 0xFFFF);
		// The block is freed only on the 1 to 0 transition; the high half (block number) is
		// preserved by the mask.
		if(--refCount == 0) {
			short blockIndex = (short) ((GameScreen.spriteRects[offset + 0]
				& 0xFFFF0000) >> 16);
			GameScreen.dataBlocks[blockIndex] = null;
			System.gc();
		}
		GameScreen.spriteRects[offset + 0] = GameScreen.spriteRects[offset + 0]
			& 0xFFFF0000 | refCount;
	}

	// Finds a PNG chunk type; result[0] is its position, result[1] its length plus 4.
	static final boolean findMarker(int marker, int[] result) {
		// Bytes are compared as signed values, so a marker byte of 128 or more can never match.
		for(int i = 0; i < index; i++) {
			if(GameScreen.dataBuffer[i] == marker >> 24
				&& GameScreen.dataBuffer[i + 1] == (marker >> 16 & 0xFF)
				&& GameScreen.dataBuffer[i + 2] == (marker >> 8 & 0xFF)
				&& GameScreen.dataBuffer[i + 3] == (marker & 0xFF)) {
				// The four bytes before the type are the big-endian chunk data length; adding 4
				// makes result[1] cover type plus data.
				result[1] = ((GameScreen.dataBuffer[i - 4] & 0xFF) << 24)
					+ ((GameScreen.dataBuffer[i - 3] & 0xFF) << 16)
					+ ((GameScreen.dataBuffer[i - 2] & 0xFF) << 8)
					+ ((GameScreen.dataBuffer[i - 1] & 0xFF) << 0) + 4;
				result[0] = i;
				return true;
			}
		}
		return false;
	}

	/**
	 * Recolours length bytes from start in place, treating them as consecutive RGB triples;
	 * loadImage passes the data of one chunk.
	 */
	static final void applyTint(byte[] data, int start, int length) {
		switch(tintMode) {
		default:
			break;
		case 2:
			try {
				// The colour-map block must be resident for the loop below; if it cannot be
				// loaded, the bytes are left untouched.
				acquireSprite(tintParams[0]);
			} catch(Exception e) {
				return;
			}
			// tintParams[0] is a record offset: its first entry is the start of the map inside the
			// block, the low half of its second entry the block record, and the high half of that
			// entry the map's total byte size.
			short blockIndex = (short) (GameScreen.spriteRects[tintParams[0]
				+ 1] & 0xFFFF);
			short dataIndex = (short) ((GameScreen.spriteRects[blockIndex + 0]
				& 0xFFFF0000) >> 16);
			int offset = GameScreen.spriteRects[tintParams[0]];
			short paletteSize = (short) ((GameScreen.spriteRects[tintParams[0]
				+ 1] & 0xFFFF0000) >> 16);
			// Replace each colour by the mapped colour of its nearest palette entry.
			for(int i = start; i < start + length; i += 3) {
				// This start value exceeds the largest possible squared distance, 3*255*255 =
				// 195075, so the first map entry always wins the first comparison.
				int minDist = 268435455;
				int r = data[i + 0] & 0xFF;
				int g = data[i + 1] & 0xFF;
				int b = data[i + 2] & 0xFF;
				// The first half of the map holds source colours, and the second half holds, at
				// the same relative position, the colour each one is replaced with.
				for(int j = offset; j < offset + (paletteSize >> 1); j += 3) {
					int dr = GameScreen.dataBlocks[dataIndex][j + 0] & 0xFF;
					int dg = GameScreen.dataBlocks[dataIndex][j + 1] & 0xFF;
					int db = GameScreen.dataBlocks[dataIndex][j + 2] & 0xFF;
					int distSq = (r - dr) * (r - dr) + (g - dg) * (g - dg)
						+ (b - db) * (b - db);
					// r, g and b were cached before the inner loop, so overwriting data does not
					// disturb later comparisons; the strict test keeps the earlier entry on ties.
					// Example: pixel (250,10,10) against sources (255,0,0) at distance 225 and
					// (0,0,0) at 62700 takes the first entry's mapped colour.
					if(distSq < minDist) {
						int newR = GameScreen.dataBlocks[dataIndex][(paletteSize >> 1)
							+ j + 0] & 0xFF;
						int newG = GameScreen.dataBlocks[dataIndex][(paletteSize >> 1)
							+ j + 1] & 0xFF;
						int newB = GameScreen.dataBlocks[dataIndex][(paletteSize >> 1)
							+ j + 2] & 0xFF;
						data[i + 0] = (byte) newR;
						data[i + 1] = (byte) newG;
						data[i + 2] = (byte) newB;
						minDist = distSq;
					}
				}
			}
			// Balances the acquire above, so the block is freed again unless another holder still
			// counts it.
			releaseSprite(tintParams[0]);
			break;
		case 1:
			// Tint grey palette entries with the colour in tintParams[0].
			for(int i = start; i < start + length; i += 3) {
				int rVal = data[i + 0] & 0xFF;
				if(rVal < 0) {
					rVal = 255 + rVal;
				}
				int gVal = data[i + 1] & 0xFF;
				if(gVal < 0) {
					gVal = 255 + gVal;
				}
				int bVal = data[i + 2] & 0xFF;
				if(bVal < 0) {
					bVal = 255 + bVal;
				}
				// Only grey triples are changed; coloured entries keep their values.
				if(rVal == gVal && rVal == bVal && gVal == bVal) {
					int intensity = rVal;
					int rTint = (tintParams[0] & 0xFF0000) >> 16;
					int gTint = (tintParams[0] & 0xFF00) >> 8;
					int bTint = (tintParams[0] & 0xFF) >> 0;
					// Each tint component is scaled by intensity/256; tint 0xFF8000 on grey 128
					// gives (127, 64, 0).
					data[i + 0] = (byte) (rTint * intensity >> 8);
					data[i + 1] = (byte) (gTint * intensity >> 8);
					data[i + 2] = (byte) (bTint * intensity >> 8);
				}
			}
			break;
		}
	}

	/**
	 * State read by loadImage through applyTint; it must be set before a retain triggers a load
	 * and reset to -1 afterwards.
	 */
	static final void setTint(int mode, int[] params) {
		tintMode = mode;
		tintParams = params;
	}

	/**
	 * Returns -1 only when reading the resource fails; a decode failure still returns 0 and leaves
	 * the image slot unchanged.
	 */
	static final int loadImage(String resourcePath, int imageId, boolean flag) {
		if(tintMode == -1) {
			try {
				// Without a tint, the platform decodes the resource directly and any failure is
				// swallowed.
				images[imageId] = Image.createImage(resourcePath);
			} catch(Exception e) {
			} catch(Error e) {
			}
		} else {
			// index is reused as the byte count for this resource; dropping the previous buffer
			// first lets its memory be reclaimed before the new one is allocated.
			index = 0;
			if(GameScreen.dataBuffer != null) {
				System.gc();
				GameScreen.dataBuffer = null;
			}
			try {
				DataInputStream stream = new DataInputStream(""
					.getClass().getResourceAsStream(resourcePath));
				int magic = 0;
				int b;
				// A plain PNG is measured by reading it through; otherwise the
				// first four bytes hold the length.
				for(; (b = stream.read()) != -1;) {
					if(index < 4) {
						magic = magic << 8;
						magic += b;
						// Example: a resource starting 00 00 04 00 gives magic 1024, so 1024
						// bytes, including those four, are read below.
						if(index == 3 && magic != -1991225785) {
							index = magic;
							break;
						}
					}
					index++;
				}
				stream.close();
				// The first pass consumed the stream, so the resource is opened again to read
				// exactly index bytes.
				stream = new DataInputStream(""
					.getClass().getResourceAsStream(resourcePath));
				GameScreen.dataBuffer = new byte[index];
				stream.readFully(GameScreen.dataBuffer);
				stream.close();
			} catch(Exception e) {
				GameScreen.dataBuffer = null;
				return -1;
			} catch(Error e) {
				GameScreen.dataBuffer = null;
				return -1;
			}
			// Restore the PNG signature.
			GameScreen.dataBuffer[0] = (byte) 137;
			GameScreen.dataBuffer[1] = (byte) 80;
			GameScreen.dataBuffer[2] = (byte) 78;
			GameScreen.dataBuffer[3] = (byte) 71;
			int[] result = new int[2];
			// If the chunk is missing, result stays {0,0}, so applyTint gets start 4 and length -4
			// and changes nothing.
			findMarker(1347179589, result);
			applyTint(GameScreen.dataBuffer, result[0] + 4, result[1] - 4);
			// Tinting changed the chunk bytes, so the span a PNG chunk CRC covers (type plus data,
			// starting at result[0] and result[1] bytes long) goes to Crc32.appendChecksum.
			Crc32.appendChecksum(GameScreen.dataBuffer, result[1], result[0]);
			try {
				// Only the first index bytes are decoded; decode exceptions leave images[imageId]
				// as it was.
				images[imageId] = Image.createImage(GameScreen.dataBuffer, 0,
					index);
			} catch(ArrayIndexOutOfBoundsException e) {
			} catch(IllegalArgumentException e) {
			} catch(NullPointerException e) {
			}
			GameScreen.dataBuffer = null;
		}
		return 0;
	}

	/**
	 * The record's first entry holds the image id (high half) and count (low half); the low half
	 * of the next entry names the resource "/<id>.png". The count rises even if loading fails.
	 */
	static final void retainImage(int spriteOffset, boolean flag)
		throws Exception {
		int refCount = (short) (GameScreen.spriteRects[spriteOffset + 0]
			& 0xFFFF);
		short imageId = (short) ((GameScreen.spriteRects[spriteOffset + 0]
			& 0xFFFF0000) >> 16);
		short resourceId = (short) (GameScreen.spriteRects[spriteOffset + 0 + 1]
			& 0xFFFF);
		if(0 == refCount++) {
			loadImage("/" + Integer.toString(resourceId) + ".png", imageId,
				false);
		}
		GameScreen.spriteRects[spriteOffset + 0] = GameScreen.spriteRects[spriteOffset
			+ 0] & 0xFFFF0000 | refCount;
	}

	static final void releaseImage(int offset) {
		int refCount = (short) (GameScreen.spriteRects[offset + 0] & 0xFFFF);
		short imageId = (short) ((GameScreen.spriteRects[offset + 0]
			& 0xFFFF0000) >> 16);
		if(--refCount == 0) {
			images[imageId] = null;
		}
		// An extra release is clamped to 0; it does not null the image, because the count passed
		// through -1, not 0.
		if(refCount < 0) {
			refCount = 0;
		}
		GameScreen.spriteRects[offset + 0] = GameScreen.spriteRects[offset + 0]
			& 0xFFFF0000 | refCount;
	}

	static final void retainLinkedImage(int offset, boolean flag)
		throws Exception {
		// The high half of entry offset+2 is the offset of the image record, the same link
		// drawSprite follows.
		short linkedData = (short) ((GameScreen.spriteRects[offset + 2]
			& 0xFFFF0000) >> 16);
		retainImage(linkedData, flag);
	}

	static final void releaseLinkedImage(int offset) {
		short linkedData = (short) ((GameScreen.spriteRects[offset + 2]
			& 0xFFFF0000) >> 16);
		releaseImage(linkedData);
	}

	/**
	 * A frame record holds its x,y shift at +0, width,height at +1, the image-record link and
	 * sheet x at +2, and sheet y in the high half of +3.
	 */
	static final void drawSprite(int spriteOffset, int drawX, int drawY) {
		int x = drawX
			+ (short) ((GameScreen.spriteRects[spriteOffset + 0]
				& 0xFFFF0000) >> 16);
		int y = drawY
			+ (short) (GameScreen.spriteRects[spriteOffset + 0] & 0xFFFF);
		short width = (short) ((GameScreen.spriteRects[spriteOffset + 1]
			& 0xFFFF0000) >> 16);
		short height = (short) (GameScreen.spriteRects[spriteOffset + 1] & 0xFFFF);
		short offsetX = (short) (GameScreen.spriteRects[spriteOffset + 2] & 0xFFFF);
		short offsetY = (short) ((GameScreen.spriteRects[spriteOffset + 3]
			& 0xFFFF0000) >> 16);
		short linkedData = (short) ((GameScreen.spriteRects[spriteOffset + 2]
			& 0xFFFF0000) >> 16);
		short imageId = (short) ((GameScreen.spriteRects[linkedData + 0]
			& 0xFFFF0000) >> 16);
		// The window shows the sheet region at (offsetX, offsetY); for a frame at sheet x 32 drawn
		// at x 100, the image goes to 68 and columns 32 to 47 of a 16-wide frame appear at 100 to
		// 115.
		drawImageClipped(imageId, x - offsetX, y - offsetY, x, y, width, height,
			false);
	}

	/**
	 * The shift is subtracted and the window spans x-width to x, mirroring the frame about drawX.
	 */
	static final void drawSpriteFlipped(int spriteOffset, int drawX, int drawY) {
		int x = drawX
			- (short) ((GameScreen.spriteRects[spriteOffset + 0]
				& 0xFFFF0000) >> 16);
		int y = drawY
			+ (short) (GameScreen.spriteRects[spriteOffset + 0] & 0xFFFF);
		short width = (short) ((GameScreen.spriteRects[spriteOffset + 1]
			& 0xFFFF0000) >> 16);
		short height = (short) (GameScreen.spriteRects[spriteOffset + 1] & 0xFFFF);
		short offsetX = (short) (GameScreen.spriteRects[spriteOffset + 2] & 0xFFFF);
		short offsetY = (short) ((GameScreen.spriteRects[spriteOffset + 3]
			& 0xFFFF0000) >> 16);
		short linkedData = (short) ((GameScreen.spriteRects[spriteOffset + 2]
			& 0xFFFF0000) >> 16);
		short imageId = (short) ((GameScreen.spriteRects[linkedData + 0]
			& 0xFFFF0000) >> 16);
		// x + offsetX - imageWidth places the frame's columns in the window as they would fall in
		// a horizontally mirrored sheet.
		drawImageClipped(imageId, x + offsetX
			- (images[imageId] == null ? 0 : images[imageId].getWidth()),
			y - offsetY, x - width, y, width, height, true);
	}

	/**
	 * Example: a window at x 5, 20 wide, against a clip starting at 10 shrinks to x 10, 15 wide.
	 */
	static final void drawImageClipped(int imageId, int drawX, int drawY,
		int clipX, int clipY, int width, int height, boolean flip) {
		// The window is intersected with the Display2 clip rectangle. An empty result draws nothing,
		// and setClip stays on the graphics after return.
		if(clipX < Display2.clipX) {
			width -= Display2.clipX - clipX;
			clipX = Display2.clipX;
		}
		if(clipX + width > Display2.clipX + Display2.clipWidth) {
			width = Display2.clipX + Display2.clipWidth - clipX;
		}
		if(clipY < Display2.clipY) {
			height -= Display2.clipY - clipY;
			clipY = Display2.clipY;
		}
		if(clipY + height > Display2.clipY + Display2.clipHeight) {
			height = Display2.clipY + Display2.clipHeight - clipY;
		}
		if(width > 0 && height > 0) {
			GameScreen.activeGraphics.setClip(clipX, clipY, width, height);
			if(images[imageId] != null) {
				// With flip set, a text label with the image id is drawn in place of the image.
				if(flip) {
					GameScreen.activeGraphics
						.drawString("img to be flipped" + imageId, clipX, clipY,
							Graphics.TOP | Graphics.LEFT);
					return;
				} else {
					GameScreen.activeGraphics.drawImage(images[imageId], drawX,
						drawY, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	static final void retainChildren(int spriteOffset, boolean flag)
		throws Exception {
		// The high half of entry +1 points at a list whose count sits in its first high half; each
		// slot is a frame record whose image is retained.
		short dataIndex = (short) ((GameScreen.spriteRects[spriteOffset + 1]
			& 0xFFFF0000) >> 16);
		short childCount = (short) ((GameScreen.spriteRects[dataIndex + 0]
			& 0xFFFF0000) >> 16);
		for(int i = 0; i < childCount; i++) {
			retainLinkedImage(getSlot(dataIndex, i), flag);
		}
	}

	static final void releaseChildren(int spriteOffset) {
		short dataIndex = (short) ((GameScreen.spriteRects[spriteOffset + 1]
			& 0xFFFF0000) >> 16);
		short childCount = (short) ((GameScreen.spriteRects[dataIndex + 0]
			& 0xFFFF0000) >> 16);
		for(int i = 0; i < childCount; i++) {
			releaseLinkedImage(getSlot(dataIndex, i));
		}
	}

	/**
	 * A second list, at the low half of entry +1, gives each child's x,y offset by the same index.
	 * skipIndex omits one child; -1 draws them all.
	 */
	static final void drawChildren(int spriteOffset, int drawX, int drawY,
		int skipIndex) {
		short dataIndex = (short) ((GameScreen.spriteRects[spriteOffset + 1]
			& 0xFFFF0000) >> 16);
		short slotListIndex = (short) (GameScreen.spriteRects[spriteOffset + 1] & 0xFFFF);
		short childCount = (short) ((GameScreen.spriteRects[dataIndex + 0]
			& 0xFFFF0000) >> 16);
		for(int i = 0; i < childCount; i++) {
			if(i != skipIndex) {
				int offsetSlot = getSlot(slotListIndex, i);
				drawSprite(getSlot(dataIndex, i),
					drawX + (short) ((GameScreen.spriteRects[offsetSlot + 0]
						& 0xFFFF0000) >> 16),
					drawY + (short) (GameScreen.spriteRects[offsetSlot + 0] & 0xFFFF));
			}
		}
	}

	static final void drawChildrenFlipped(int spriteOffset, int drawX,
		int drawY, int skipIndex) {
		short dataIndex = (short) ((GameScreen.spriteRects[spriteOffset + 1]
			& 0xFFFF0000) >> 16);
		short slotListIndex = (short) (GameScreen.spriteRects[spriteOffset + 1] & 0xFFFF);
		short childCount = (short) ((GameScreen.spriteRects[dataIndex + 0]
			& 0xFFFF0000) >> 16);
		for(int i = 0; i < childCount; i++) {
			if(i != skipIndex) {
				int offsetSlot = getSlot(slotListIndex, i);
				// The child's x offset is negated, matching the mirrored placement done by
				// drawSpriteFlipped.
				drawSpriteFlipped(getSlot(dataIndex, i),
					drawX - (short) ((GameScreen.spriteRects[offsetSlot + 0]
						& 0xFFFF0000) >> 16),
					drawY + (short) (GameScreen.spriteRects[offsetSlot + 0] & 0xFFFF));
			}
		}
	}

	/**
	 * Here the list sits at the high half of entry +0, and each slot is a composite record handed
	 * to retainChildren.
	 */
	static final void retainSequence(int spriteOffset, boolean flag)
		throws Exception {
		short dataIndex = (short) ((GameScreen.spriteRects[spriteOffset + 0]
			& 0xFFFF0000) >> 16);
		short childCount = (short) ((GameScreen.spriteRects[dataIndex + 0]
			& 0xFFFF0000) >> 16);
		for(int i = 0; i < childCount; i++) {
			retainChildren(getSlot(dataIndex, i), flag);
		}
	}

	static final void releaseSequence(int spriteOffset) {
		short dataIndex = (short) ((GameScreen.spriteRects[spriteOffset + 0]
			& 0xFFFF0000) >> 16);
		short childCount = (short) ((GameScreen.spriteRects[dataIndex + 0]
			& 0xFFFF0000) >> 16);
		for(int i = 0; i < childCount; i++) {
			releaseChildren(getSlot(dataIndex, i));
		}
	}

	static final void retainSprite(int spriteOffset) throws Exception {
		retainLinkedImage((short) (GameScreen.spriteRects[spriteOffset + 1] & 0xFFFF),
			false);
	}

	/**
	 * Undoes retainSprite and clears any tint, so later loads are not recoloured.
	 */
	static final void releaseSpriteTree(int spriteOffset) {
		releaseLinkedImage((short) (GameScreen.spriteRects[spriteOffset + 1]
			& 0xFFFF));
		setTint(-1, null);
	}

	/**
	 * Retains one image per list entry, each recoloured with that entry's own colour;
	 * releaseFrames walks the same list to undo it.
	 */
	static final void loadWithPalette(int spriteOffset) throws Exception {
		setTint(1, null);
		short dataIndex = (short) (GameScreen.spriteRects[spriteOffset + 1]
			& 0xFFFF);
		short childCount = (short) ((GameScreen.spriteRects[dataIndex + 0]
			& 0xFFFF0000) >> 16);
		for(int i = 0; i < childCount; i++) {
			int slotVal = getSlot(dataIndex, i);
			short r = (short) ((GameScreen.spriteRects[slotVal + 0]
				& 0xFFFF0000) >> 16);
			short g = (short) (GameScreen.spriteRects[slotVal + 0] & 0xFFFF);
			short b = (short) ((GameScreen.spriteRects[slotVal + 1]
				& 0xFFFF0000) >> 16);
			// Example: r 255, g 128, b 0 pack to 0xFF8000.
			int packedColor = r << 16 | g << 8 | b;
			setTint(1, new int[] { packedColor });
			// The tint only takes effect if this retain loads the image; an image that is already
			// resident keeps its earlier colours.
			retainSprite(slotVal);
		}
		setTint(-1, null);
	}

	/**
	 * Releases each entry through releaseSpriteTree, which also resets the tint to -1.
	 */
	static final void releaseFrames(int spriteOffset) {
		short dataIndex = (short) (GameScreen.spriteRects[spriteOffset + 1]
			& 0xFFFF);
		short childCount = (short) ((GameScreen.spriteRects[dataIndex + 0]
			& 0xFFFF0000) >> 16);
		for(int i = 0; i < childCount; i++) {
			releaseSpriteTree(getSlot(dataIndex, i));
		}
	}
}
