/*
 * Builds the game's binary resource files from text sources. Each pack method parses one source
 * into byte arrays kept in the shared files map, and main writes them all out at the end. The
 * images, menus and levels packers also fill fixed entries of three numeric tables through set,
 * which records which line owns each entry. packTables must therefore run last: it adds the
 * remaining entries from tables.txt, rejects any entry set twice or never set, and writes the
 * tables as file i. The static where names the source line being parsed, and fail puts it in front
 * of every error message.
 */
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Packs the game's resources from the readable sources in src/main/data.
 * Usage: java Pack.java <dataDir> <outDir>. Writes i, l, p, g0..g17, s and b1..b11 into outDir.
 * The formats of the sources are described at the top of each source file.
 */
public class Pack {
    /**
     * Entry counts of byteTable, shortTable and intTable; file i is the three written back to
     * back, 1562 + 2 * 2322 + 4 * 260 = 7246 bytes.
     */
    static final int BYTES = 1562, SHORTS = 2322, INTS = 260;
    /**
     * IDS image ids share SLOTS slots and are split into GROUPS files g0..g17; MENUS menus and
     * ITEMS items fill the menu part of shortTable; TEXTS - 1 = 133 strings go into file l.
     */
    static final int IDS = 1032, SLOTS = 1048, GROUPS = 18, ITEMS = 21, MENUS = 19, TEXTS = 134;

    /**
     * Index 0, 1 or 2 selects the byte, short or int table in every array here and in set. owner
     * holds the name given by whatever set each entry, and a null owner marks an entry not yet
     * given: set uses this to reject duplicates and packTables to reject gaps.
     */
    static long[][] table = {new long[BYTES], new long[SHORTS], new long[INTS]};
    static String[][] owner = {new String[BYTES], new String[SHORTS], new String[INTS]};
    static final String[] TABLE_NAMES = {"byteTable", "shortTable", "intTable"};
    /**
     * Output files by name, in the order they were packed; a len:name value reads the length of
     * one packed earlier.
     */
    static final Map<String, byte[]> files = new LinkedHashMap<>();
    /**
     * Source location put in front of every fail message; each packer updates it before parsing a
     * line, so errors point at that line.
     */
    static String where = "";

    public static void main(String[] args) throws IOException {
        if (args.length != 2) throw new IllegalArgumentException("usage: Pack <dataDir> <outDir>");
        Path data = Path.of(args[0]), out = Path.of(args[1]);
        // Order matters. Images, menus and levels claim table entries that tables.txt must then
        // leave alone. Tables come last so that their len: values can refer to any file and every
        // entry can be checked.
        packImages(lines(data.resolve("images.txt"), true));
        packMenus(lines(data.resolve("menus.txt"), true));
        packTexts(lines(data.resolve("texts.txt"), false));
        packSound(lines(data.resolve("sounds.txt"), true));
        packLevels(lines(data.resolve("levels.txt"), true));
        packTables(lines(data.resolve("tables.txt"), true));
        Files.createDirectories(out);
        for (Map.Entry<String, byte[]> f : files.entrySet()) Files.write(out.resolve(f.getKey()), f.getValue());
        System.out.println("Pack: wrote " + files.size() + " files to " + out);
    }

    // ---- input helpers ----------------------------------------------------------------------

    /** Lines of a source file as "lineNo:text"; comments ('#' to end, or only whole lines) and blanks dropped. */
    static List<String[]> lines(Path file, boolean inlineComments) throws IOException {
        List<String[]> result = new ArrayList<>();
        List<String> all = Files.readAllLines(file, StandardCharsets.UTF_8);
        for (int n = 0; n < all.size(); n++) {
            String s = all.get(n);
            // A '#' in the first column drops the line in every source; texts.txt is read with
            // inlineComments false, so a later '#' stays part of the text.
            if (s.startsWith("#")) continue;
            if (inlineComments && s.indexOf('#') >= 0) s = s.substring(0, s.indexOf('#'));
            if (s.trim().isEmpty()) continue;
            // Each entry is {fileName:lineNumber, text}, with the line number counted from 1, so
            // where can point back into the source.
            result.add(new String[] {file.getFileName() + ":" + (n + 1), s});
        }
        return result;
    }

    static String[] words(String s) {
        return s.trim().split("\\s+");
    }

    /**
     * Returns the exception instead of throwing it, so callers write throw fail(...) and the
     * compiler sees that the branch ends.
     */
    static RuntimeException fail(String msg) {
        return new IllegalStateException(where + ": " + msg);
    }

    static int num(String s) {
        try {
            // Accepts decimal, including a leading minus, or hex after 0x; a bad token fails with
            // the where prefix rather than a bare NumberFormatException.
            return s.startsWith("0x") || s.startsWith("0X") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw fail("not a number: " + s);
        }
    }

    /** Expands value tokens: n, 0xN, n*v (v repeated n times), a..b (a sequence), len:file. */
    static List<Long> values(String[] w, int from) {
        // Example: the tokens 2*0x10 4..6 7 give [16, 16, 4, 5, 6, 7].
        List<Long> v = new ArrayList<>();
        for (int i = from; i < w.length; i++) {
            String t = w[i];
            // The length of a file that is already packed, so that file must come from an earlier
            // packer or an earlier line.
            if (t.startsWith("len:")) {
                byte[] f = files.get(t.substring(4));
                if (f == null) throw fail("unknown file " + t);
                v.add((long) f.length);
            } else if (t.contains("*")) {
                int n = num(t.substring(0, t.indexOf('*')));
                long x = num(t.substring(t.indexOf('*') + 1));
                for (int k = 0; k < n; k++) v.add(x);
            } else if (t.contains("..")) {
                int[] r = range(t);
                for (int k = r[0]; k <= r[1]; k++) v.add((long) k);
            } else {
                v.add((long) num(t));
            }
        }
        return v;
    }

    /** "a..b" or "a" as {a, b}. */
    static int[] range(String t) {
        // A token without .. gives a one-element range; b below a fails, so 5..4 is rejected while
        // 4..4 is allowed.
        int p = t.indexOf("..");
        int a = num(p < 0 ? t : t.substring(0, p)), b = p < 0 ? a : num(t.substring(p + 2));
        if (b < a) throw fail("empty range " + t);
        return new int[] {a, b};
    }

    static void set(int t, int index, long value, String name) {
        // Allowed values per table, as min/max pairs at 2t and 2t+1. Each table accepts both the
        // signed and the unsigned reading of its width, so 200 fits the byte table and is written
        // as the byte 0xC8.
        long[] limits = {Byte.MIN_VALUE, 255, Short.MIN_VALUE, 65535, Integer.MIN_VALUE, Integer.MAX_VALUE};
        if (index < 0 || index >= table[t].length) throw fail(TABLE_NAMES[t] + "[" + index + "] out of range");
        // A second writer of an entry fails with the first writer's name, so tables.txt cannot
        // overwrite the entries claimed by the other packers.
        if (owner[t][index] != null) throw fail(TABLE_NAMES[t] + "[" + index + "] already set by " + owner[t][index]);
        if (value < limits[2 * t] || value > limits[2 * t + 1]) throw fail("value " + value + " too big for " + TABLE_NAMES[t]);
        table[t][index] = value;
        owner[t][index] = name;
    }

    // ---- tables (i) ---------------------------------------------------------------------------

    static void packTables(List<String[]> src) {
        for (String[] l : src) {
            where = l[0];
            String[] w = words(l[1]);
            // A line reads table[index] name values. b is the position of '['; Math.max keeps
            // substring valid when there is no '[', which gives an empty name that indexOf can't
            // find.
            int b = w[0].indexOf('['), t = Arrays.asList(TABLE_NAMES).indexOf(w[0].substring(0, Math.max(b, 0)));
            if (t < 0 || !w[0].endsWith("]") || w.length < 3) throw fail("expected table[index] name values");
            int[] r = range(w[0].substring(b + 1, w[0].length() - 1));
            List<Long> v = values(w, 2);
            // With a range, the number of values must match it. A single index instead starts a
            // run as long as the values, so shortTable[10] x 3*7 sets entries 10, 11 and 12 to 7.
            if (w[0].contains("..") && v.size() != r[1] - r[0] + 1) throw fail(v.size() + " values for a range of " + (r[1] - r[0] + 1));
            for (int k = 0; k < v.size(); k++) set(t, r[0] + k, v.get(k), w[1]);
        }
        where = "tables";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Writes all of byteTable, then shortTable, then intTable, big-endian through
            // DataOutputStream; any entry that no line set stops packing here.
            for (int t = 0; t < 3; t++) {
                for (int k = 0; k < table[t].length; k++) {
                    if (owner[t][k] == null) throw fail(TABLE_NAMES[t] + "[" + k + "] is not given");
                    long x = table[t][k];
                    if (t == 0) out.writeByte((int) x);
                    else if (t == 1) out.writeShort((int) x);
                    else out.writeInt((int) x);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (bytes.size() != BYTES + 2 * SHORTS + 4 * INTS) throw fail("i has " + bytes.size() + " bytes");
        files.put("i", bytes.toByteArray());
    }

    // ---- images (p, g0..g17) ------------------------------------------------------------------

    static void packImages(List<String[]> src) {
        // Lines are palette n _ RRGGBB, group g a..b, or an id range followed by WxH, a palette
        // range and options. Images are only collected here; they are written group by group
        // below, once every group is known.
        List<Integer> colours = new ArrayList<>();
        int[][] groups = new int[GROUPS][];
        String[] spec = new String[IDS];
        for (String[] l : src) {
            where = l[0];
            String[] w = words(l[1]);
            if (w[0].equals("palette")) {
                // Palette numbers must run 0, 1, 2 in order, because a palette's number is its
                // position in colours and in file p; the fourth word is the colour, read as hex.
                if (num(w[1]) != colours.size()) throw fail("palettes must be numbered in order");
                colours.add(Integer.parseInt(w[3], 16));
            } else if (w[0].equals("group")) {
                groups[num(w[1])] = range(w[2]);
            } else {
                int[] r = range(w[0]);
                for (int id = r[0]; id <= r[1]; id++) {
                    if (id >= IDS || spec[id] != null) throw fail("image id " + id + " repeated or out of range");
                    // Each id keeps its source location, its position nth inside its range and the
                    // whole line, so writeImage can pick a palette or glyph per id.
                    spec[id] = l[0] + "\t" + (id - r[0]) + "\t" + l[1];
                }
            }
        }
        // palettes: count, then per palette its entry count (2) and colour 1 as RGB565
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        p.write(colours.size());
        for (int c : colours) {
            // Keeps the top 5, 6 and 5 bits of red, green and blue; for example 0xFF8040 gives 31,
            // 32 and 8, packed as 0xFC08.
            int rgb565 = ((c >> 19) & 0x1F) << 11 | ((c >> 10) & 0x3F) << 5 | ((c >> 3) & 0x1F);
            p.write(2);
            p.write(rgb565 >> 8);
            p.write(rgb565 & 0xFF);
        }
        files.put("p", p.toByteArray());
        // slot counts the slots handed out so far across all groups; nextId checks that each group
        // starts right after the previous one.
        int slot = 0, nextId = 0;
        for (int g = 0; g < GROUPS; g++) {
            where = "images.txt group " + g;
            // All 18 groups must be given and must be contiguous from id 0. shortTable[572 + g]
            // gets the group's first slot.
            if (groups[g] == null || groups[g][0] != nextId) throw fail("groups must cover ids 0..1031 in order");
            set(1, 572 + g, slot, "imageGroup.firstSlot");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int id = groups[g][0]; id <= groups[g][1]; id++) {
                if (spec[id] == null) throw fail("image id " + id + " is not given");
                set(1, 591 + id, slot, "image.slot");
                // An image takes one slot plus one per variant, and shortTable[591 + id] records
                // its first slot; ids 0..1031 reach shortTable[1622].
                slot += 1 + writeImage(out, spec[id], colours.size());
            }
            nextId = groups[g][1] + 1;
            files.put("g" + g, out.toByteArray());
        }
        where = "images.txt";
        // All 1032 ids must be covered and the slots must fit in 1048; shortTable[590] then
        // records the end slot after the last group.
        if (nextId != IDS || slot > SLOTS) throw fail("ids end at " + nextId + ", slots at " + slot);
        set(1, 572 + GROUPS, slot, "imageGroup.end");
    }

    /** Writes one image record; returns its number of variants. */
    static int writeImage(ByteArrayOutputStream out, String spec, int paletteCount) {
        String[] parts = spec.split("\t");
        where = parts[0];
        int nth = Integer.parseInt(parts[1]);
        String[] w = words(parts[2]);
        String[] size = w[1].split("x");
        int width = num(size[0]), height = num(size[1]);
        int[] pals = range(w[2]);
        // With a single palette, every id in the range shares it. With a palette range, the nth id
        // uses pals[0] + nth, so ids 10..12 with palettes 3..5 get 3, 4 and 5.
        int palette = pals[0] == pals[1] ? pals[0] : pals[0] + nth;
        if (palette > pals[1] || palette >= paletteCount) throw fail("bad palette " + w[2]);
        if (width < 1 || height < 1 || (width + 1) * height > 78000) throw fail("bad size " + w[1]);
        byte[] variants = new byte[0];
        byte[] pixels = new byte[width * height];
        // Without glyphs= every pixel is 1, a solid box; variants stay empty unless t= lists
        // codes.
        Arrays.fill(pixels, (byte) 1);
        String fontSpec = null;
        int firstChar = -1;
        for (int k = 3; k < w.length; k++) {
            if (w[k].startsWith("t=")) {
                String[] codes = w[k].substring(2).split(",");
                variants = new byte[codes.length];
                for (int c = 0; c < codes.length; c++) variants[c] = (byte) num(codes[c]);
            } else if (w[k].startsWith("glyphs=")) {
                firstChar = num(w[k].substring(7));
            } else if (w[k].startsWith("font=")) {
                fontSpec = w[k].substring(5);
            } else {
                throw fail("unknown image option " + w[k]);
            }
        }
        // For glyph images the nth id draws character firstChar + nth, so a range of ids covers
        // consecutive characters.
        if (firstChar >= 0) pixels = glyph((char) (firstChar + nth), width, height, fontSpec);
        // Record layout: width and height as big-endian 16-bit values, the palette byte, one byte
        // per pixel row by row, the variant count byte, then the variant codes.
        out.write(width >> 8);
        out.write(width & 0xFF);
        out.write(height >> 8);
        out.write(height & 0xFF);
        out.write(palette);
        out.write(pixels, 0, pixels.length);
        out.write(variants.length);
        out.write(variants, 0, variants.length);
        return variants.length;
    }

    /** Draws character c from a JDK font into a w x h box: 1 = ink, 0 = transparent. */
    static byte[] glyph(char c, int w, int h, String fontSpec) {
        // A font spec is name[,bold]; any second word other than bold gives a plain font, and no
        // spec gives plain Monospaced.
        String[] f = (fontSpec == null ? "Monospaced,plain" : fontSpec).split(",");
        int style = f.length > 1 && f[1].equalsIgnoreCase("bold") ? Font.BOLD : Font.PLAIN;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // the largest size whose ink for all of '!'..'~' fits the box; the baseline sits under
        // the tallest ink
        Font font = null;
        int top = 0;
        // Tries sizes from twice the box height down to 4, using the union of the pixel bounds of
        // every printable ASCII glyph. It stops at the first size whose union is no taller than h
        // and whose W is no wider than w. If none fits, the size 4 font from the last pass is
        // used.
        for (int size = 2 * h; size >= 4; size--) {
            font = new Font(f[0], style, size);
            java.awt.Rectangle ink = null;
            for (char x = '!'; x <= '~'; x++) {
                java.awt.Rectangle r = font.createGlyphVector(g.getFontRenderContext(), String.valueOf(x)).getPixelBounds(null, 0, 0);
                ink = ink == null ? r : ink.union(r);
            }
            // ink.y is negative above the baseline, so top is the distance from the tallest ink
            // down to the baseline, and drawing at y = top puts that ink at row 0.
            top = -ink.y;
            if (ink.height <= h && font.getStringBounds("W", g.getFontRenderContext()).getWidth() <= w) break;
        }
        g.setFont(font);
        g.setColor(java.awt.Color.WHITE);
        FontMetrics m = g.getFontMetrics();
        g.drawString(String.valueOf(c), (w - m.charWidth(c)) / 2, top);
        g.dispose();
        byte[] px = new byte[w * h];
        // Alpha of 128 or more becomes ink 1 and anything fainter becomes 0, so antialiased edges
        // are cut at half coverage.
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                px[y * w + x] = (byte) ((img.getRGB(x, y) >>> 24) >= 128 ? 1 : 0);
        return px;
    }

    // ---- menus (shortTable[1637..1802]) -------------------------------------------------------

    static void packMenus(List<String[]> src) {
        // item i name a b c d puts four values at shortTable[1719 + 4i], so items 0..20 fill
        // 1719..1802. menu a..b _ x y kind ... builds one config shared by every menu in the
        // range.
        List<List<Integer>> configs = new ArrayList<>();
        int[] configOf = new int[MENUS];
        Arrays.fill(configOf, -1);
        boolean[] hasItem = new boolean[ITEMS];
        for (String[] l : src) {
            where = l[0];
            String[] w = words(l[1]);
            if (w[0].equals("item")) {
                int i = num(w[1]);
                if (i >= ITEMS || hasItem[i] || w.length != 7) throw fail("bad item line");
                hasItem[i] = true;
                for (int k = 0; k < 4; k++) set(1, 1719 + 4 * i + k, num(w[3 + k]), "item" + i + "." + w[2]);
            } else if (w[0].equals("menu")) {
                // A config is x and y, then, for list, the item count and item numbers; for page,
                // 1 and one number; for screen, nothing more. A list with 3 items takes 6 shorts.
                List<Integer> cfg = new ArrayList<>(List.of(num(w[3]), num(w[4])));
                if (w[5].equals("list")) {
                    cfg.add(w.length - 6);
                    for (int k = 6; k < w.length; k++) cfg.add(num(w[k]));
                    if (w.length - 6 > 8) throw fail("more than 8 items");
                } else if (w[5].equals("page")) {
                    cfg.add(1);
                    cfg.add(num(w[6]));
                } else if (!w[5].equals("screen")) {
                    throw fail("expected list, page or screen");
                }
                // Identical configs are stored once: List.equals compares them element by element,
                // and every menu using one points at the same offset.
                int c = configs.indexOf(cfg);
                if (c < 0) configs.add(cfg);
                int[] r = range(w[1]);
                for (int m = r[0]; m <= r[1]; m++) configOf[m] = c < 0 ? configs.size() - 1 : c;
            }
        }
        where = "menus.txt";
        // Configs are laid end to end in shortTable[1637..1699], and the rest of those 63 shorts
        // is padded with zeros. shortTable[1700 + m] then gets the offset of menu m's config
        // within that block.
        int offset = 0;
        int[] offsets = new int[configs.size()];
        for (int c = 0; c < configs.size(); c++) {
            offsets[c] = offset;
            for (int v : configs.get(c)) set(1, 1637 + offset++, v, "menuConfig");
        }
        if (offset > 63) throw fail("menu configs need " + offset + " of 63 shorts");
        while (offset < 63) set(1, 1637 + offset++, 0, "menuConfig.unused");
        for (int m = 0; m < MENUS; m++) {
            if (configOf[m] < 0) throw fail("menu " + m + " is not given");
            set(1, 1700 + m, offsets[configOf[m]], "menu" + m + ".configOffset");
        }
        // Checked after the loop, so item lines may come in any order, but every item number must
        // appear.
        for (int i = 0; i < ITEMS; i++) if (!hasItem[i]) throw fail("item " + i + " is not given");
    }

    // ---- texts (l) ----------------------------------------------------------------------------

    static void packTexts(List<String[]> src) {
        // File l holds the texts in index order, each as writeUTF writes it: a two-byte length,
        // then modified UTF-8.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int next = 0;
        for (String[] l : src) {
            where = l[0];
            String s = l[1];
            int sp = s.indexOf(' ');
            // The index is the first word; a line with no space gives an empty text.
            int index = num(sp < 0 ? s : s.substring(0, sp));
            // Indices must run 0, 1, 2 ... with no gap or repeat and stay below 133; the count
            // check after the loop then requires exactly 133 texts.
            if (index != next++ || index >= TEXTS - 1) throw fail("texts must be numbered 0, 1, 2, ... below 133");
            String text = unescape(sp < 0 ? "" : s.substring(sp + 1));
            // Only printable ASCII, newline and the listed control characters may appear; any
            // other character fails before this text is written.
            for (char c : text.toCharArray())
                if ((c < 32 || c > 126) && "\n\u0013\u0014\u0015\u0016\u0019\u001B\u001C".indexOf(c) < 0)
                    throw fail("character " + (int) c + " is not allowed");
            try {
                out.writeUTF(text);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        if (next != TEXTS - 1) throw fail("texts 0..132 are all needed");
        files.put("l", bytes.toByteArray());
    }

    static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') {
                b.append(c);
                continue;
            }
            // Only backslash-n, a doubled backslash and backslash-u followed by exactly four hex
            // digits are accepted; any other letter after a backslash fails.
            char e = s.charAt(++i);
            if (e == 'n') b.append('\n');
            else if (e == '\\') b.append('\\');
            else if (e == 'u') {
                b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 4;
            } else throw fail("unknown escape \\" + e);
        }
        return b.toString();
    }

    // ---- sound (s) ----------------------------------------------------------------------------

    static void packSound(List<String[]> src) {
        // Builds a format 0 MIDI file with one track. Each line is kind delta args, except
        // division, which sets the ticks per quarter note (96 if absent, the last one wins) and
        // writes no event.
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        int division = 96;
        for (String[] l : src) {
            where = l[0];
            String[] w = words(l[1]);
            if (w[0].equals("division")) {
                division = num(w[1]);
                continue;
            }
            // Every event starts with its delta time as a variable-length quantity.
            varLen(track, num(w[1]));
            switch (w[0]) {
                case "tempo":
                    int t = num(w[2]);
                    // Tempo meta event FF 51 03, with the value as three big-endian bytes; any
                    // higher bits are dropped.
                    track.writeBytes(new byte[] {(byte) 0xFF, 0x51, 3, (byte) (t >> 16), (byte) (t >> 8), (byte) t});
                    break;
                case "program":
                    // Program change is 0xC0 plus the channel, then the program; on and off below
                    // use 0x90 or 0x80 plus the channel, then note and velocity.
                    track.writeBytes(new byte[] {(byte) (0xC0 | num(w[2])), (byte) num(w[3])});
                    break;
                case "on":
                case "off":
                    int status = (w[0].equals("on") ? 0x90 : 0x80) | num(w[2]);
                    track.writeBytes(new byte[] {(byte) status, (byte) num(w[3]), (byte) num(w[4])});
                    break;
                default:
                    throw fail("unknown MIDI event " + w[0]);
            }
        }
        // End-of-track meta event at delta 0, which closes the track.
        track.writeBytes(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream midi = new ByteArrayOutputStream();
        midi.writeBytes("MThd".getBytes(StandardCharsets.US_ASCII));
        // Header chunk: length 6, format 0, one track, and the division as two big-endian bytes;
        // the track chunk's length follows as four bytes.
        midi.writeBytes(new byte[] {0, 0, 0, 6, 0, 0, 0, 1, (byte) (division >> 8), (byte) division});
        midi.writeBytes("MTrk".getBytes(StandardCharsets.US_ASCII));
        int n = track.size();
        midi.writeBytes(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        midi.writeBytes(track.toByteArray());
        files.put("s", midi.toByteArray());
    }

    static void varLen(ByteArrayOutputStream out, int v) {
        // Builds the bytes last to first in buffer, with the continuation bit 0x80 on all but the
        // final byte, then emits them from the low byte up. For 200, buffer becomes 0x4881 and the
        // output is 0x81 0x48 (1 * 128 + 72); 0 gives the single byte 0.
        int buffer = v & 0x7F;
        while ((v >>= 7) > 0) buffer = (buffer << 8) | 0x80 | (v & 0x7F);
        while (true) {
            out.write(buffer & 0xFF);
            if ((buffer & 0x80) == 0) break;
            buffer >>= 8;
        }
    }

    // ---- levels (b1..b11, intTable[29..259]) --------------------------------------------------

    static void packLevels(List<String[]> src) {
        // Scene and map blocks collect their following lines into scene or map until the next
        // block command starts, and the finished block is then written to its file; ints, bytes,
        // path and desc are single-line commands.
        String file = null;
        int[] scene = null, map = null;
        int icons = 0, objects = 0, extras = 0;
        List<String[]> descs = new ArrayList<>();
        // Makes one pass past the end with a made-up end command, so the last open block is
        // flushed like any other.
        for (int n = 0; n <= src.size(); n++) {
            String[] w = n < src.size() ? words(src.get(n)[1]) : new String[] {"end"};
            where = n < src.size() ? src.get(n)[0] : "levels.txt end";
            boolean newBlock = List.of("scene", "map", "ints", "bytes", "path", "desc", "end").contains(w[0]);
            if (newBlock && scene != null) {
                // A scene needs exactly 5 icons, 1 to 5 objects and all four extras; the object
                // count goes to scene[18], and the 48 values are written as big-endian ints.
                if (icons != 5 || objects < 1 || extras != 4) throw fail(file + ": need 5 icons, 1..5 objects, extraA/B, rectC/D");
                scene[18] = objects;
                files.put(file, ints(scene));
                scene = null;
            }
            if (newBlock && map != null) {
                files.put(file, rle(map));
                map = null;
            }
            switch (w[0]) {
                case "scene":
                    file = w[1];
                    // Scene layout: 0..2 panel, 3..17 five icons of three values each, 18 the
                    // object count, from 19 three values per object, then the extras.
                    scene = new int[48];
                    icons = objects = extras = 0;
                    break;
                case "panel":
                    for (int k = 0; k < 3; k++) scene[k] = num(w[1 + k]);
                    break;
                case "icon":
                    if (icons >= 5) throw fail("more than 5 icons");
                    for (int k = 0; k < 3; k++) scene[3 + 3 * icons + k] = num(w[1 + k]);
                    icons++;
                    break;
                case "object":
                    if (objects >= 5 || extras > 0) throw fail("objects: at most 5, before the extras");
                    for (int k = 0; k < 3; k++) scene[19 + 3 * objects + k] = num(w[1 + k]);
                    objects++;
                    break;
                case "extraA":
                case "extraB":
                case "rectC":
                case "rectD":
                    if (extras != List.of("extraA", "extraB", "rectC", "rectD").indexOf(w[0])) throw fail("extraA, extraB, rectC, rectD in order");
                    // Extras follow the objects: extraA and extraB take three slots each, and
                    // rectC and rectD start 6 and 10 after the first extra. With 5 objects they
                    // start at 34, 37, 40 and 44, so rectD can fill up to index 47. Each extra
                    // stores as many values as its line gives.
                    int at = 19 + 3 * objects + (extras < 2 ? 3 * extras : 6 + 4 * (extras - 2));
                    for (int k = 1; k < w.length; k++) scene[at + k - 1] = num(w[k]);
                    extras++;
                    break;
                case "ints":
                    files.put(w[1], ints(values(w, 2).stream().mapToInt(Long::intValue).toArray()));
                    break;
                case "bytes":
                case "path":
                    List<Long> v = values(w, 2);
                    byte[] b = new byte[v.size()];
                    for (int k = 0; k < b.length; k++) b[k] = (byte) (long) v.get(k);
                    // Each value keeps only its low 8 bits; a path must hold an even count of at
                    // least 4 bytes.
                    if (w[0].equals("path") && (b.length < 4 || b.length % 2 != 0)) throw fail("path needs pairs, at least 2");
                    files.put(w[1], b);
                    break;
                case "map":
                    file = w[1];
                    // A 100 by 100 grid with cell index row * 100 + column, all 0 until a fill.
                    map = new int[10000];
                    break;
                case "fill":
                    Arrays.fill(map, num(w[1]));
                    break;
                case "rect":
                case "cell":
                    int c0 = num(w[1]), r0 = num(w[2]);
                    int c1 = w[0].equals("rect") ? num(w[3]) : c0, r1 = w[0].equals("rect") ? num(w[4]) : r0;
                    int type = num(w[w.length - 1]);
                    // rect covers columns c0..c1 and rows r0..r1 inclusive, cell is the one-cell
                    // case, and the tile type is always the last word.
                    for (int r = r0; r <= r1; r++) for (int c = c0; c <= c1; c++) map[r * 100 + c] = type;
                    break;
                case "desc":
                    descs.add(new String[] {where, w[1], w[2]});
                    break;
                case "end":
                    break;
                default:
                    throw fail("unknown level command " + w[0]);
            }
        }
        // Descriptors 0..76 each take three intTable entries from 29 + 3k: file number, offset 0
        // and length, so descriptor 76 ends at entry 259, the last. They are handled after all
        // blocks, so a desc line may name a file defined later in levels.txt.
        boolean[] given = new boolean[77];
        for (String[] d : descs) {
            where = d[0];
            int[] r = range(d[1]);
            // none gives file number 0 and length 0; otherwise the name must be b followed by
            // digits and be packed already, and those digits become the file number.
            byte[] f = d[2].equals("none") ? new byte[0] : files.get(d[2]);
            if (f == null || !d[2].matches("none|b\\d+")) throw fail("unknown file " + d[2]);
            int number = d[2].equals("none") ? 0 : num(d[2].substring(1));
            for (int k = r[0]; k <= r[1]; k++) {
                if (k > 76 || given[k]) throw fail("descriptor " + k + " repeated or out of range");
                given[k] = true;
                set(2, 29 + 3 * k, number, "desc" + k + ".file");
                set(2, 30 + 3 * k, 0, "desc" + k + ".offset");
                set(2, 31 + 3 * k, f.length, "desc" + k + ".length");
            }
        }
    }

    static byte[] ints(int[] v) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int x : v) out.writeBytes(new byte[] {(byte) (x >> 24), (byte) (x >> 16), (byte) (x >> 8), (byte) x});
        return out.toByteArray();
    }

    /** RLE as the game decodes it: 0x80|n then a value = n copies; a byte below 0x80 = itself. */
    static byte[] rle(int[] map) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each run of equal values, up to 127 long, becomes 0x80 | length and then the value; a
        // lone value is written as itself. Five copies of 3 give 0x85 0x03, and 200 copies give
        // 0xFF v then 0xC9 v.
        for (int i = 0; i < map.length; ) {
            int v = map[i], n = 1;
            // Tile types must fit in 0..127, so a lone value never has the high bit that marks a
            // run.
            if (v < 0 || v > 127) throw fail("tile type " + v + " out of range");
            while (i + n < map.length && map[i + n] == v && n < 127) n++;
            if (n == 1) out.write(v);
            else {
                out.write(0x80 | n);
                out.write(v);
            }
            i += n;
        }
        return out.toByteArray();
    }
}
