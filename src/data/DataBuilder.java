// Builds the game's data files from the readable tables in this folder: /data.bin (the int table
// the game reads into GameScreen.spriteRects), the /N.dat blocks and the placeholder /N.png images.
// The Maven build runs it before the jar is packed: java DataBuilder.java <this folder> <output>
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * All state is static and shared: main allocates the block and image records, the build steps fill
 * fixed indices and append further records through alloc, and write emits table[0..next) with the
 * blocks and sheet sizes they leave behind. The steps must run in main's order, because sprites
 * read imageRecords and entries read blockRecords.
 */
public class DataBuilder {
    /** The int table; the code names the indices below 436, records it reaches through pointers go after. */
    static int[] table = new int[4096];
    /**
     * Allocation cursor: alloc hands out indices from 436 upward in call order, and write emits
     * exactly next ints. Nothing checks it against the 4096-int array, so a record past index 4095
     * throws ArrayIndexOutOfBoundsException.
     */
    static int next = 436;

    /** Image ids (at most 12): 0-3 are the font's four tinted copies of /0.png, the rest flat sheets. */
    static final int FONT_YELLOW = 0, FONT_WHITE = 1, FONT_GREEN = 2, FONT_BLACK = 3, RED = 4, BLUE = 5,
            MAGENTA = 6, CYAN = 7, ORANGE = 8, GREY = 9, BROWN = 10, NAVY = 11;
    /** Colour of each sheet; the font sheet is white (grey 255), so its tint shows unchanged. */
    static final int[] SHEET_COLOURS = { 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xE02828, 0x3050E8,
            0xD048D0, 0x30D0D0, 0xFF8818, 0xB0B0B0, 0x985828, 0x182848 };
    /**
     * Table index of each image's two-int record; sprite stores it in the high half of an int, so
     * it must stay below 65536, which the 4096-int table assures.
     */
    static final int[] imageRecords = new int[12];
    /**
     * Grown by sprite to the widest and tallest window cut from each sheet; write uses them as the
     * PNG size, so a sheet no sprite touches would stay 0 x 0.
     */
    static final int[] sheetWidth = new int[12], sheetHeight = new int[12];

    /** The code's bubbleSprites: entry (colour << 1) + blink frame is the sprite of that bubble. */
    static final int[] BUBBLE_SPRITES = { 0, 0, 130, 126, 74, 70, 114, 110, 138, 134, 82, 78, 106, 102, 90, 86,
            98, 94, 146, 142, 122, 118 };
    /** The sheet of each bubble kind 1-10: colours 1-7, 8 spike, 9 wildcard, 10 bomb. */
    static final int[] BUBBLE_SHEETS = { 0, RED, BLUE, FONT_YELLOW, FONT_GREEN, MAGENTA, CYAN, ORANGE, GREY,
            FONT_WHITE, BROWN };

    /** Languages in languageIndex order and the entries the code reads for each. */
    static final String[] LANGUAGES = { "en", "fr", "de", "it", "es" };
    /**
     * Position i in each of these arrays is language i of LANGUAGES, and each value is the first
     * of the two ints entry writes, so the French labels take 308 and 309.
     */
    static final int[] LABELS = { 305, 308, 314, 311, 317 };
    static final int[] HELP = { 295, 300, 325, 320, 333 };
    static final int[] ABOUT = { 297, 302, 327, 322, 335 };
    static final int[] MENUS = { 362, 365, 371, 368, 374 };
    /**
     * Board b sits at 377 + 2b, so the 20 boards take indices 377 to 416, below the font at 425.
     */
    static final int NOTICE = 330, BOARDS_FIRST = 377, BOARD_COUNT = 20;
    /**
     * Languages take blocks 0 to 4 (LANGUAGE_BLOCKS plus the language's position); write saves
     * each block b as /b.dat.
     */
    static final int LANGUAGE_BLOCKS = 0, NOTICE_BLOCK = 5, SOUND_BLOCK = 6, BOARD_BLOCK = 7;

    /**
     * Both lists are indexed by block id: the bytes entry appends to each block, and the table
     * index of each block's one-int record, whose high half holds the id.
     */
    static final List<ByteArrayOutputStream> blocks = new ArrayList<>();
    static final List<Integer> blockRecords = new ArrayList<>();

    /**
     * The eight block records take 436-443 and the twelve image records 444-467 before any build
     * step, because sprite and entry store those indices. args[0] is the folder of text tables and
     * args[1] the output folder, created if missing.
     */
    public static void main(String[] args) throws IOException {
        Path source = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        Files.createDirectories(out);
        for (int b = 0; b <= BOARD_BLOCK; b++) {
            blocks.add(new ByteArrayOutputStream());
            int record = alloc(1);
            table[record] = b << 16;
            blockRecords.add(record);
        }
        for (int id = 0; id < 12; id++) {
            imageRecords[id] = alloc(2);
            table[imageRecords[id]] = id << 16;
            // The second int is the resource number write names the PNG by: ids 0-3 all give 0, so
            // /0.png is written four times with the same 112 x 64 size and white colour, and every
            // other sheet uses its own id.
            table[imageRecords[id] + 1] = id <= FONT_BLACK ? 0 : id;
        }
        buildSprites();
        buildFont();
        buildLauncher();
        buildTexts(source);
        buildSounds();
        buildBoards(source);
        write(out);
    }

    /**
     * Returns the first of ints fresh consecutive indices and moves the cursor past them; nothing
     * is ever freed or reused.
     */
    static int alloc(int ints) {
        int at = next;
        next += ints;
        return at;
    }

    /** A sprite: the w x h window at the top left of a sheet, drawn at its position. */
    static void sprite(int index, int sheet, int w, int h) {
        // Four ints per sprite, which is why the fixed sprite indices step by 4: the first and
        // fourth stay 0, the second packs width over height (16 x 24 gives 0x00100018), and the
        // third holds the sheet's image record in its high half.
        table[index] = 0;
        table[index + 1] = w << 16 | h;
        table[index + 2] = imageRecords[sheet] << 16;
        table[index + 3] = 0;
        // Every window starts at the sheet's top left, so the sheet only has to reach the largest
        // one.
        sheetWidth[sheet] = Math.max(sheetWidth[sheet], w);
        sheetHeight[sheet] = Math.max(sheetHeight[sheet], h);
    }

    static void buildSprites() {
        sprite(2, GREY, 16, 24); // busy sign
        // Each top tile t gets its bottom at t + 4, the next sprite slot: 8/12, 18/22 and 28/32.
        for (int top : new int[] { 8, 18, 28 }) {
            sprite(top, NAVY, 16, 24); // board top tile
            sprite(top + 4, NAVY, 176, 63); // board bottom
        }
        sprite(38, NAVY, 176, 117); // playfield background
        sprite(50, NAVY, 176, 204); // menu backdrop
        sprite(56, NAVY, 120, 80); // intro pictures
        sprite(60, RED, 120, 80);
        sprite(66, GREY, 16, 11); // band above a lowered ceiling
        for (int kind = 1; kind <= 10; kind++) {
            // Two blink frames per kind from entries 2k and 2k + 1: kind 1 gets 130 and 126 on the
            // red sheet, kind 3 gets 114 and 110 on the yellow font sheet, which stays 112 x 64
            // because sprite only enlarges a sheet.
            sprite(BUBBLE_SPRITES[kind << 1], BUBBLE_SHEETS[kind], 11, 11);
            sprite(BUBBLE_SPRITES[(kind << 1) + 1], BUBBLE_SHEETS[kind], 11, 11);
        }
        for (int panel : new int[] { 150, 154, 158 }) {
            sprite(panel, GREY, 26, 26);
        }
        sprite(182, GREY, 44, 22); // launcher
        // (222 - 186) / 4 + 1 gives ten digit sprites.
        for (int digit = 186; digit <= 222; digit += 4) {
            sprite(digit, GREY, 8, 12);
        }
        for (int icon : new int[] { 226, 230, 234, 270, 274 }) {
            sprite(icon, GREY, 12, 9); // editor icons
        }
        sprite(238, GREY, 10, 10); // aim tip
        sprite(266, GREY, 8, 8); // aim dot
        sprite(242, GREY, 4, 7); // gauge end cap
        sprite(246, GREY, 2, 7); // gauge segment
        sprite(250, BROWN, 130, 13); // gauge frame
        for (int pop = 254; pop <= 262; pop += 4) {
            sprite(pop, GREY, 11, 11);
        }
    }

    /** A list: the count in the high half of its first int, then the items two to an int. */
    static int list(int... items) {
        // Needs 1 + n/2 ints: item 0 shares the first int with the count in its low half, then
        // items go high half first, two to an int. list(a, b, c) gives 3<<16|a and b<<16|c;
        // list(a, b) leaves the second int's low half empty. The low half is masked to 16 bits,
        // the high half is not.
        int at = alloc(1 + items.length / 2);
        table[at] = items.length << 16;
        for (int i = 0; i < items.length; i++) {
            // The shift binds looser than +, so this is (i + 1) / 2: items 1 and 2 share the
            // second int.
            int word = at + (i + 1 >> 1);
            if ((i + 1 & 1) != 0) {
                table[word] |= items[i] & 0xFFFF;
            } else {
                table[word] |= items[i] << 16;
            }
        }
        return at;
    }

    /** The font at 425: 7 x 8 glyphs, one glyph set per colour the code asks for. */
    static void buildFont() {
        int[][] sets = { { 0xFFFF00, FONT_YELLOW }, { 0xFFFFFF, FONT_WHITE }, { 0x40FF40, FONT_GREEN },
                { 0x000000, FONT_BLACK } };
        int[] records = new int[sets.length];
        for (int i = 0; i < sets.length; i++) {
            int colour = sets[i][0];
            int sheet = alloc(4);
            // Each colour gets its own 112 x 64 sprite on its own sheet; at 7 x 8 per glyph that
            // is 16 columns by 8 rows.
            sprite(sheet, sets[i][1], 112, 64);
            records[i] = alloc(2);
            // The 24-bit colour is split over two ints: green 0x40FF40 gives 0x004000FF here, then
            // 0x40 in the high half of the next int with the sheet sprite's index in the low half.
            table[records[i]] = (colour >> 16 & 0xFF) << 16 | (colour >> 8 & 0xFF);
            table[records[i] + 1] = (colour & 0xFF) << 16 | sheet;
        }
        table[425] = 7 << 16 | 8;
        // 426 holds the list of the four colour records, in the order of sets.
        table[426] = list(records);
    }

    /** The launcher animation at 435: five frames of the launcher recoiling by a pixel or two. */
    static void buildLauncher() {
        // One list holding sprite 182, shared by all five frames; list(182) is the single int
        // 1<<16|182.
        int sprites = list(182);
        int[] frames = new int[5];
        int[] recoil = { 0, 1, 2, 1, 0 };
        for (int i = 0; i < frames.length; i++) {
            int position = alloc(1);
            table[position] = recoil[i];
            frames[i] = alloc(2);
            // Each frame is 50 in its first int, then the sprite list in the high half and a
            // one-item list of the frame's recoil int in the low half; recoils run 0, 1, 2, 1, 0,
            // so the last frame matches the first.
            table[frames[i]] = 50;
            table[frames[i] + 1] = sprites << 16 | list(position);
        }
        // The frame list goes in the high half of 435; the low half stays 0.
        table[435] = list(frames) << 16;
    }

    /** A data entry: its bytes appended to a block, and the offset and length that find them. */
    static void entry(int index, int block, byte[] bytes) {
        // The length shares an int with the block record, so anything above 32767 bytes is refused
        // before the block is touched.
        if (bytes.length > Short.MAX_VALUE) {
            throw new IllegalArgumentException("entry " + index + " is too long");
        }
        // The offset is the block's size before this append, so entries in one block lie end to
        // end in call order; the second int pairs the length with the block's record index, not
        // its id.
        table[index] = blocks.get(block).size();
        table[index + 1] = bytes.length << 16 | blockRecords.get(block);
        blocks.get(block).write(bytes, 0, bytes.length);
    }

    /** The sections of a text file: "[name]" lines open them; "#" lines are comments. */
    static Map<String, List<String>> sections(Path file) throws IOException {
        // A HashMap, so a repeated [name] replaces the earlier section; lines before the first
        // header are dropped, blank lines inside a section are kept, and a "#" line is skipped
        // even inside a section.
        Map<String, List<String>> sections = new HashMap<>();
        List<String> current = null;
        for (String line : Files.readAllLines(file, StandardCharsets.US_ASCII)) {
            if (line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                current = new ArrayList<>();
                sections.put(line.substring(1, line.length() - 1), current);
            } else if (current != null) {
                current.add(line);
            }
        }
        return sections;
    }

    static void buildTexts(Path source) throws IOException {
        // menus.txt is read once and laid out again for every language through that language's
        // [names] translations.
        List<String> menus = Files.readAllLines(source.resolve("menus.txt"), StandardCharsets.US_ASCII);
        for (int lang = 0; lang < LANGUAGES.length; lang++) {
            Map<String, List<String>> text = sections(source.resolve(LANGUAGES[lang] + ".txt"));
            List<String> labels = text.get("labels");
            // Exactly 43 labels are required; a file with no [labels] section stops here with a
            // NullPointerException.
            if (labels.size() != 43) {
                throw new IllegalArgumentException(LANGUAGES[lang] + ": 43 labels, not " + labels.size());
            }
            int block = LANGUAGE_BLOCKS + lang;
            // Labels are joined by {n}, which encode turns into the byte -8, while help and about
            // lines are joined by spaces, so a paragraph spread over lines reads as one.
            entry(LABELS[lang], block, encode(String.join("{n}", labels)));
            entry(HELP[lang], block, encode(String.join(" ", text.get("help"))));
            entry(ABOUT[lang], block, encode(String.join(" ", text.get("about"))));
            Map<String, String> names = new HashMap<>();
            // Each names line reads "English = translation"; a line without " = " makes substring
            // throw, since indexOf returns -1.
            for (String line : text.getOrDefault("names", new ArrayList<>())) {
                int eq = line.indexOf(" = ");
                names.put(line.substring(0, eq), line.substring(eq + 3));
            }
            entry(MENUS[lang], block, menuTable(menus, names));
        }
        // The notice is English only and goes alone into block 5.
        List<String> notice = sections(source.resolve("notice.txt")).get("notice");
        entry(NOTICE, NOTICE_BLOCK, encode(String.join(" ", notice)));
    }

    /** The text markup: each code stands for the control byte the game's wrapText reads. */
    static final String[][] CODES = { { "{v}", "-9" }, { "{n}", "-8" }, { "{h}", "-7" }, { "{p}", "-6" },
            { "{b}", "-5" }, { "{c}", "-1" } };

    /**
     * Codes become their negative control bytes and printable ASCII is copied; write keeps the low
     * 8 bits, so "Hi{n}you" gives H, i, 0xF8, y, o, u. The word counter restarts at each space or
     * code, allowing up to 39 non-space characters in a row.
     */
    static byte[] encode(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int word = 0;
        for (int i = 0; i < text.length(); i++) {
            byte code = 0;
            for (String[] c : CODES) {
                if (text.startsWith(c[0], i)) {
                    code = Byte.parseByte(c[1]);
                    // Leaves i on the code's closing brace; the loop's i++ then steps past it, and
                    // ch is not used for a code.
                    i += c[0].length() - 1;
                }
            }
            char ch = text.charAt(i);
            if (code != 0) {
                bytes.write(code);
                word = 0;
            } else if (ch < 32 || ch > 126) {
                throw new IllegalArgumentException("not printable ASCII: " + text);
            } else {
                bytes.write(ch);
                word = ch == ' ' ? 0 : word + 1;
                if (word > 39) {
                    throw new IllegalArgumentException("a word of more than 39 bytes: " + text);
                }
            }
        }
        return bytes.toByteArray();
    }

    /** A menu table: the names, then per menu its title, one unused byte and its items. */
    static byte[] menuTable(List<String> lines, Map<String, String> translations) {
        // Menu lines read "first[..last] value name", and split with limit 3 keeps the spaces in
        // the name. Items before the first "menu" line are cleared unwritten when that line
        // arrives.
        List<String> names = new ArrayList<>();
        ByteArrayOutputStream menus = new ByteArrayOutputStream();
        List<int[]> items = new ArrayList<>();
        int count = 0;
        int title = -1;
        for (String line : lines) {
            if (line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("menu ")) {
                if (title >= 0) {
                    writeMenu(menus, title, items);
                }
                title = nameIndex(names, translate(line.substring(5), translations));
                items.clear();
                count++;
                continue;
            }
            String[] parts = line.split(" ", 3);
            String[] range = parts[0].split("\\.\\.");
            int first = Integer.parseInt(range[0]);
            int last = Integer.parseInt(range[range.length - 1]);
            for (int action = first; action <= last; action++) {
                // % becomes the item's 1-based place in the range: "3..5 2 Level %" gives Level 1,
                // Level 2 and Level 3 with actions 3, 4 and 5, each carrying value 2.
                String name = parts[2].replace("%", Integer.toString(action - first + 1));
                // Four values per item: name index, action, 0 and the value; writeMenu stores each
                // as one byte, keeping only its low 8 bits.
                items.add(new int[] { nameIndex(names, translate(name, translations)), action, 0,
                        Integer.parseInt(parts[1]) });
            }
        }
        // A menu is otherwise written only when the next "menu" line starts, so the last one is
        // flushed here.
        writeMenu(menus, title, items);
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        // Header: the name count, then each name as its character count and encoded bytes, then
        // the menu count and the menus; every count is a single byte.
        table.write(names.size());
        for (String name : names) {
            table.write(name.length());
            table.writeBytes(encode(name));
        }
        table.write(count);
        table.writeBytes(menus.toByteArray());
        return table.toByteArray();
    }

    static void writeMenu(ByteArrayOutputStream menus, int title, List<int[]> items) {
        menus.write(title);
        menus.write(0);
        menus.write(items.size());
        for (int[] item : items) {
            for (int value : item) {
                menus.write(value);
            }
        }
    }

    /**
     * Identical texts share one index, so a repeated name is stored once; indices follow first
     * appearance.
     */
    static int nameIndex(List<String> names, String name) {
        if (!names.contains(name)) {
            names.add(name);
        }
        return names.indexOf(name);
    }

    /** An English name in another language: a number in it stands as % in the translation, and a
     * name with no translation (a language's own name) stays as it is. */
    static String translate(String name, Map<String, String> translations) {
        // An exact match wins. Otherwise all digits are pulled out as one number and replaced by %
        // to find a pattern: "Level 12" looks up "Level %" and, given "Niveau %", returns "Niveau
        // 12". With no digits or no pattern the name comes back unchanged.
        if (translations.containsKey(name)) {
            return translations.get(name);
        }
        String number = name.replaceAll("[^0-9]", "");
        String pattern = translations.get(name.replace(number, "%"));
        return number.isEmpty() || pattern == null ? name : pattern.replace("%", number);
    }

    /** Silent sounds: 338 a MIDI file, 347, 350 and 359 AMR files; the others get no player. */
    static void buildSounds() {
        // In the track, 0x83 0x00 is a variable-length delta of 384 ticks before the end-of-track
        // event FF 2F 00; at 96 ticks per quarter that is four quarters.
        byte[] midi = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, // format 0, one track
                'M', 'T', 'r', 'k', 0, 0, 0, 5, (byte) 0x83, 0, (byte) 0xFF, 0x2F, 0 }; // a rest, end
        // Block 6 fills in call order: this 27-byte MIDI at offset 0, the three 56-byte AMR files
        // (6-byte header, 50 frames, one second) at 27, 83 and 139, and the four empty entries,
        // all at 195 with length 0.
        entry(338, SOUND_BLOCK, midi);
        ByteArrayOutputStream amr = new ByteArrayOutputStream();
        amr.writeBytes("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
        for (int frame = 0; frame < 50; frame++) {
            amr.write(0x7C); // a NO_DATA frame: 20 ms of silence
        }
        for (int sound : new int[] { 347, 350, 359 }) {
            entry(sound, SOUND_BLOCK, amr.toByteArray());
        }
        for (int sound : new int[] { 341, 344, 353, 356 }) {
            entry(sound, SOUND_BLOCK, new byte[0]);
        }
    }

    /** Boards: the bytes 15 and 11, then all 150 cells row by row, two to a byte, high nibble first. */
    static void buildBoards(Path source) throws IOException {
        // Each "board N" header must carry the next expected index, 377, 379, 381 and so on; other
        // non-"#" lines are rows of the current board, and a row before the first header makes
        // boards.get(-1) throw.
        List<List<String>> boards = new ArrayList<>();
        for (String line : Files.readAllLines(source.resolve("boards.txt"), StandardCharsets.US_ASCII)) {
            if (line.startsWith("board ")) {
                if (Integer.parseInt(line.substring(6)) != BOARDS_FIRST + 2 * boards.size()) {
                    throw new IllegalArgumentException("boards out of order at " + line);
                }
                boards.add(new ArrayList<>());
            } else if (!line.startsWith("#")) {
                boards.get(boards.size() - 1).add(line);
            }
        }
        if (boards.size() != BOARD_COUNT) {
            throw new IllegalArgumentException(BOARD_COUNT + " boards, not " + boards.size());
        }
        for (int b = 0; b < BOARD_COUNT; b++) {
            List<String> rows = boards.get(b);
            // Ten rows of 15 cells, row r starting at r * 15; rows the file leaves out stay 0.
            byte[] cells = new byte[150]; // the whole grid: the game only overwrites the cells it reads
            for (int row = 0; row < rows.size(); row++) {
                String text = rows.get(row);
                // Only rows 0-7 may be given; even rows hold up to 15 cells and odd rows up to 14,
                // each "." for empty or a digit 1-8.
                if (row > 7 || text.length() > ((row & 1) == 0 ? 15 : 14) || !text.matches("[.1-8]*")) {
                    throw new IllegalArgumentException("board " + (BOARDS_FIRST + 2 * b) + " row " + row);
                }
                for (int col = 0; col < text.length(); col++) {
                    cells[row * 15 + col] = (byte) (text.charAt(col) == '.' ? 0 : text.charAt(col) - '0');
                }
            }
            // 77 bytes: two header bytes and 150 cells packed two per byte; a first row "12" gives
            // bytes[2] = 0x12.
            byte[] bytes = new byte[2 + cells.length / 2];
            bytes[0] = 15;
            bytes[1] = 11;
            for (int i = 0; i < cells.length; i++) {
                // Compound assignment narrows back to byte; an 8 in the high nibble gives 0x80,
                // stored as -128.
                bytes[2 + i / 2] |= (i & 1) == 0 ? cells[i] << 4 : cells[i];
            }
            entry(BOARDS_FIRST + 2 * b, BOARD_BLOCK, bytes);
        }
    }

    static void write(Path out) throws IOException {
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream ints = new DataOutputStream(index);
        // data.bin starts with the byte length of the ints that follow, then table[0..next) as
        // big-endian ints: with next at 1000 the file is 4004 bytes, headed 4000.
        ints.writeInt(next * 4);
        for (int i = 0; i < next; i++) {
            ints.writeInt(table[i]);
        }
        Files.write(out.resolve("data.bin"), index.toByteArray());
        for (int b = 0; b < blocks.size(); b++) {
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            // Each N.dat is a big-endian int holding the block's length, then its bytes.
            new DataOutputStream(block).writeInt(blocks.get(b).size());
            block.writeBytes(blocks.get(b).toByteArray());
            Files.write(out.resolve(b + ".dat"), block.toByteArray());
        }
        for (int id = 0; id < 12; id++) {
            int resource = table[imageRecords[id] + 1];
            Files.write(out.resolve(resource + ".png"), png(sheetWidth[id], sheetHeight[id], SHEET_COLOURS[id]));
        }
    }

    /** A flat placeholder: an indexed PNG whose one palette entry is the sheet's colour. */
    static byte[] png(int width, int height, int colour) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[] { 8, 3, 0, 0, 0 }); // 8 bits, indexed, no interlace
        chunk(png, "IHDR", header.toByteArray());
        // One palette entry: every pixel is index 0, so the whole image is this colour.
        chunk(png, "PLTE", new byte[] { (byte) (colour >> 16), (byte) (colour >> 8), (byte) colour });
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        // Closing the deflater through try-with-resources finishes the zlib stream before its
        // bytes are read; a 16 x 24 sheet deflates 24 rows of 17 zero bytes.
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            z.write(new byte[height * (width + 1)]); // every row: filter 0, then palette entry 0
        }
        chunk(png, "IDAT", pixels.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    /**
     * A PNG chunk: the big-endian data length, the four type bytes and the data, then the CRC32 of
     * type and data; the cast keeps the CRC's 32 bits for writeInt.
     */
    static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        DataOutputStream out = new DataOutputStream(png);
        out.writeInt(data.length);
        byte[] typed = new byte[4 + data.length];
        System.arraycopy(type.getBytes(StandardCharsets.US_ASCII), 0, typed, 0, 4);
        System.arraycopy(data, 0, typed, 4, data.length);
        out.write(typed);
        CRC32 crc = new CRC32();
        crc.update(typed);
        out.writeInt((int) crc.getValue());
    }
}
