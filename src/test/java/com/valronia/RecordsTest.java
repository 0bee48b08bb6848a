/*
 * Reads stored records straight from RecordStore and checks their bytes against the game's fields.
 * It covers the saved-game record of slot 4 and the 60-byte config record, including its reset
 * when the first int is off. It also covers insertion into the ranked tables and their merge
 * across slots, and the name-entry character cycle and commit rules. Last come loads of missing
 * records and a save that cannot write. record() returns record 1 of a store that must already
 * exist.
 */
package com.valronia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The stored records and the rules around them: layouts, ranked tables, names, failures. */
public class RecordsTest {
    /**
     * Runs on the event thread like the game's own storage calls. openRecordStore with false fails
     * the test when the store is missing.
     */
    static byte[] record(String name) throws Exception {
        byte[][] bytes = new byte[1][];
        Phone.on(() -> {
            RecordStore store = RecordStore.openRecordStore(name, false);
            bytes[0] = store.getRecord(1);
            store.closeRecordStore();
        });
        return bytes[0];
    }

    @Test
    public void theSavedGameRecordLayout() throws Exception {
        GameScreen game = ClassicTest.classic(2);
        // Row 0 holds colours 1 and 2 in columns 0 and 1; row 1 holds colour 3 in column 0.
        Phone.board("12", "3");
        Phone.on(() -> {
            game.score = 1234;
            game.shots = 7;
            game.spikeCount = 2;
            game.saveGame(4);
        });
        // saveGame(4) writes the store "snoods4", with the slot number in its name.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record("snoods4")));
        // The first 75 bytes pack the 150 cells two to a byte, high nibble first. Byte 0 is cells
        // 0 and 1, 1 << 4 | 2 = 0x12. Byte 7 is cells 14 and 15: 0 for row 0's last cell and 3 for
        // row 1's first, so 0x03.
        assertEquals(127, in.available());
        assertEquals(0x12, in.readByte());
        in.skipBytes(6);
        assertEquals(0x03, in.readByte());
        in.skipBytes(75 - 8);
        // Ints follow the grid at offset 75: seed, randomCalls, then 121 << 16 | 1, the score, one
        // int not checked here, and shots << 16 | spikeCount, which is 7 << 16 | 2.
        assertEquals(game.seed, in.readInt());
        assertEquals(game.randomCalls, in.readInt());
        assertEquals(121 << 16 | 1, in.readInt());
        assertEquals(1234, in.readInt());
        in.readInt();
        assertEquals(7 << 16 | 2, in.readInt());
        boolean[] loaded = new boolean[2];
        Phone.on(() -> {
            // Slot 4 has a record and loads (score back to 1234); slot 5 has none and loadGame
            // returns false.
            loaded[0] = game.loadGame(4);
            loaded[1] = game.loadGame(5);
        });
        assertArrayEquals(new boolean[] { true, false }, loaded);
        assertEquals(1234, game.score);
    }

    @Test
    public void theConfigRecordAndAStaleOne() throws Exception {
        Phone.start();
        Phone.on(() -> {
            GameScreen.languageIndex = 3;
            GameScreen.saveSlot = 6;
            GameScreen.nameRegistered = 1;
            Display2.saveConfig();
        });
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record("config")));
        // 60 bytes are fifteen ints. The first is 7 and the next eight are the name's chars, one
        // per int. Six ints follow: 1, 2, 1, then languageIndex 3, a 1 and saveSlot 6 last.
        assertEquals(60, in.available());
        assertEquals(7, in.readInt());
        for (char c : "AAAA    ".toCharArray()) {
            assertEquals(c, in.readInt());
        }
        assertEquals(1, in.readInt());
        assertEquals(2, in.readInt());
        assertEquals(1, in.readInt());
        assertEquals(3, in.readInt());
        assertEquals(1, in.readInt());
        assertEquals(6, in.readInt());

        Phone.on(() -> {
            // Byte 3 is the low byte of the first big-endian int, so the record starts with 6
            // instead of 7 and is zero elsewhere. loadConfig then falls back to language 0 and
            // slot 1 and writes the record again with its leading 7.
            byte[] stale = new byte[60];
            stale[3] = 6;
            RecordStore store = RecordStore.openRecordStore("config", false);
            store.setRecord(1, stale, 0, 60);
            store.closeRecordStore();
            Display2.loadConfig();
        });
        assertEquals(0, GameScreen.languageIndex);
        assertEquals(1, GameScreen.saveSlot);
        assertEquals(7, new DataInputStream(new ByteArrayInputStream(record("config"))).readInt());
    }

    @Test
    public void rankedScoresAndTimes() throws Exception {
        GameScreen game = Phone.start();
        int[] at = new int[8];
        Phone.on(() -> {
            // Scores rank high first and the call returns the row used, or -1. 50 goes in at 0,
            // then 70 at 0. A second 50 goes in at 2, below the equal one, then 10 at 3 and 90 at
            // 0. 5 gets -1, since the five rows 90, 70, 50, 50, 10 are full. Times rank low first
            // and empty rows hold 0, so 30 and then 20 both go in at 0.
            at[0] = game.insertScore(50);
            at[1] = game.insertScore(70);
            at[2] = game.insertScore(50);
            at[3] = game.insertScore(10);
            at[4] = game.insertScore(90);
            at[5] = game.insertScore(5);
            at[6] = game.insertTime(30);
            at[7] = game.insertTime(20);
        });
        assertArrayEquals(new int[] { 0, 0, 2, 3, 0, -1, 0, 0 }, at);
        assertArrayEquals(new int[] { 90, 70, 50, 50, 10 }, game.scores);
        assertArrayEquals(new int[] { 20, 30, 0, 0, 0 }, game.bestTimes);

        // All players: each slot's entries merge into one table, marked with the slot they came from.
        Phone.on(() -> {
            // The table is written under slot 2, then a table holding only 60 under slot 5. Both
            // are reloaded with merging on, along with slot 7, which has no rows. 60 lands at row
            // 2, after 90 and 70. The high nibble of scoreMarks gives each row's slot.
            game.writeLevelRows(2, 0);
            java.util.Arrays.fill(game.scores, 0);
            game.scores[0] = 60;
            game.writeLevelRows(5, 0);
            java.util.Arrays.fill(game.scores, 0);
            java.util.Arrays.fill(game.scoreMarks, (byte) 0);
            game.loadLevelRows(2, 0, true);
            game.loadLevelRows(5, 0, true);
            game.loadLevelRows(7, 0, true);
        });
        assertEquals(90, game.scores[0]);
        assertEquals(60, game.scores[2]);
        assertEquals(2 << 4, game.scoreMarks[0] & 0xF0);
        assertEquals(5 << 4, game.scoreMarks[2] & 0xF0);
    }

    @Test
    public void nameEntryRules() throws Exception {
        GameScreen game = Phone.start();
        char[] seen = new char[6];
        Phone.on(() -> {
            // From 'A', three steps down give ' ', '_' and '9'. A '0' stepped down reads '0' and a
            // 'Z' stepped up reads 'Z'. A '9' stepped up gives '_'.
            game.charPos = 0;
            game.nameEdit[0] = 'A';
            game.cycleNameCharDown();
            seen[0] = game.nameEdit[0];
            game.cycleNameCharDown();
            seen[1] = game.nameEdit[0];
            game.cycleNameCharDown();
            seen[2] = game.nameEdit[0];
            game.nameEdit[0] = '0';
            game.cycleNameCharDown();
            seen[3] = game.nameEdit[0];
            game.nameEdit[0] = 'Z';
            game.cycleNameCharUp();
            seen[4] = game.nameEdit[0];
            game.nameEdit[0] = '9';
            game.cycleNameCharUp();
            seen[5] = game.nameEdit[0];
        });
        assertEquals(" _90Z_", new String(seen));

        Phone.on(() -> {
            GameScreen.nameRegistered = 1;
            "AB C    ".getChars(0, 8, game.nameEdit, 0);
            game.commitNameEntry();
        });
        assertEquals("AB_C    ", new String(GameScreen.nameBuffer));
        assertEquals(0, GameScreen.nameRegistered);
        Phone.on(() -> {
            GameScreen.nameRegistered = 1;
            "        ".getChars(0, 8, game.nameEdit, 0);
            game.commitNameEntry();
        });
        assertEquals("AAAA    ", new String(GameScreen.nameBuffer));
        Phone.on(() -> {
            GameScreen.nameRegistered = 1;
            // copyNameBuffer puts the current name back into the edit field. Committing it
            // unchanged keeps nameRegistered at 1.
            game.copyNameBuffer();
            game.commitNameEntry();
        });
        assertEquals(1, GameScreen.nameRegistered);
    }

    @Test
    public void missingRecordsAndAFailedSave() throws Exception {
        GameScreen game = ClassicTest.classic(1);
        boolean[] loaded = new boolean[1];
        Phone.on(() -> {
            // Cell 0 is set to 4 as a marker. loadProgress(8) finds no record for slot 8, returns
            // false and leaves the board alone. loadLevelRows(8, 3, false) leaves scores and
            // gamesPlayed at 0.
            game.bubbleGrid[0] = 4;
            loaded[0] = game.loadProgress(8);
            game.gamesPlayed = 0;
            game.loadLevelRows(8, 3, false);
            // A store whose record 1 is gone: the save's setRecord(1) fails.
            RecordStore store = RecordStore.openRecordStore("snoods1", true);
            store.addRecord(new byte[1], 0, 1);
            store.addRecord(new byte[1], 0, 1);
            store.deleteRecord(1);
            store.closeRecordStore();
        });
        assertFalse(loaded[0]);
        assertEquals(4, game.bubbleGrid[0]);
        assertArrayEquals(new int[5], game.scores);
        assertEquals(0, game.gamesPlayed);
        // Pause, Save (pause item 2), then item 0 of the save menu. The write to the store
        // prepared above fails and the status says so.
        Phone.key(Phone.RIGHT_SOFT);
        Phone.choose(2);
        Phone.choose(0);
        assertEquals("Could not save.", game.statusText);
    }
}
