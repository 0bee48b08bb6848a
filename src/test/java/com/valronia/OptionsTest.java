/*
 * Sets every option through the Options menu in a run on "file" storage, ends the MIDlet and
 * starts a new one. The name, volume, language and slot then come back from the config record. The
 * other tests check that volume is clamped to 0..5 and that reaching 0 switches sound off. They
 * also check that each of the five languages swaps the menu names, the labels and the left soft
 * key's text.
 */
package com.valronia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 11: sound, volume, language and name, kept in the "config" record from one run to the next. */
public class OptionsTest {
    @Test
    public void optionsAreKeptAcrossRuns() throws Exception {
        // File storage lasts from one start to the next, so records from earlier runs are removed
        // first.
        Phone.wipeStorage();
        GameScreen game = Phone.toMainMenu("file");
        Phone.choose(5);
        Phone.choose(0);
        assertEquals(2, game.sceneState);
        // In the name entry scene (sceneState 2) these five keys turn the name into "B_BA", padded
        // with spaces to the buffer's eight chars.
        Phone.key('2');
        Phone.key('6');
        Phone.key('8');
        Phone.key('6');
        Phone.key('2');
        Phone.key(Phone.LEFT_SOFT);
        assertEquals("B_BA    ", new String(GameScreen.nameBuffer));

        // Options items 1 and 2 raise and lower the volume by one. Two raises and one lower ending
        // at 3 means the volume starts at 2 here.
        Phone.choose(1);
        Phone.choose(1);
        Phone.choose(2);
        assertEquals(3, com.valronia.sound.SoundManager.volume);
        // Item 4 toggles sound. Choosing it once turns sound off, the left soft key on the same
        // item turns it back on, and the item's label follows each time.
        Phone.choose(4);
        assertFalse(com.valronia.sound.SoundManager.soundEnabled);
        assertEquals("Sound: Off", Phone.item());
        Phone.key(Phone.LEFT_SOFT);
        assertTrue(com.valronia.sound.SoundManager.soundEnabled);
        assertEquals("Sound: On", Phone.item());
        // Back to the main menu, then slot(5) selects slot 5 and returns there. Options item 6
        // then opens the language menu (14).
        Phone.key(Phone.RIGHT_SOFT);
        SlotsTest.slot(5);
        Phone.choose(5);
        Phone.choose(6);
        assertEquals(14, game.currentMenu);
        Phone.choose(2);
        assertEquals("Hauptmenue", game.menuNames[game.menuLabelIndex[0]]);
        // Exit (main item 8), then item 0 of the confirm menu ends the MIDlet. The next start must
        // read everything from storage.
        Phone.choose(8);
        Phone.choose(0);
        Phone.tick(20);
        assertFalse(game.initialized);

        game = Phone.start("file");
        assertEquals("B_BA    ", new String(GameScreen.nameBuffer));
        assertEquals(3, com.valronia.sound.SoundManager.volume);
        assertEquals(2, GameScreen.languageIndex);
        assertEquals(5, GameScreen.saveSlot);
        // A German label shows that the stored language is applied to the texts at start-up, not
        // only to languageIndex.
        assertEquals("Bitte warten...", GameScreen.labels[5]);
    }

    @Test
    public void volumeStaysWithinZeroToFive() throws Exception {
        Phone.toMainMenu();
        Phone.choose(5);
        // Five raises reach the ceiling of 5 from any start. Six lowers reach the floor of 0, and
        // at 0 sound is switched off.
        for (int i = 0; i < 5; i++) {
            Phone.choose(1);
        }
        assertEquals(5, com.valronia.sound.SoundManager.volume);
        for (int i = 0; i < 6; i++) {
            Phone.choose(2);
        }
        assertEquals(0, com.valronia.sound.SoundManager.volume);
        assertFalse(com.valronia.sound.SoundManager.soundEnabled);
    }

    @Test
    public void fiveLanguages() throws Exception {
        GameScreen game = Phone.toMainMenu();
        String[][] seen = { { "Main Menu", "Please wait...", "SELECT" }, { "Menu principal", "Patientez...", "CHOISIR" },
                { "Hauptmenue", "Bitte warten...", "WAHL" }, { "Menu principale", "Attendere...", "SCEGLI" },
                { "Menu principal", "Espere...", "ELEGIR" } };
        // The order ends on 0, so the loop finishes with English set.
        for (int language : new int[] { 1, 2, 3, 4, 0 }) {
            Phone.choose(5);
            Phone.choose(6);
            // menuItems rows hold four ints per item. Each time the language menu opens, the third
            // int of the current language's item is 0.
            assertEquals(0, game.menuItems[14][GameScreen.languageIndex * 4 + 2]);
            Phone.choose(language);
            assertEquals(language, GameScreen.languageIndex);
            assertEquals(0, game.currentMenu);
            assertEquals(seen[language][0], game.menuNames[game.menuLabelIndex[0]]);
            assertEquals(seen[language][1], GameScreen.labels[5]);
            // The low 16 bits of Display2.leftVisible index the label shown over the left soft
            // key.
            assertEquals(seen[language][2], Display2.labels[Display2.leftVisible & 0xFFFF]);
        }
    }
}
