import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Packs the readable data under a source folder into the resource banks /RP1.rp .. /RP9.rp and
 * copies the help texts beside them. Usage: java tools/BankBuilder.java src/main/data target/classes
 *
 * A resource id is bank << 10 | entry. A bank is: byte flags (1 = 4-byte sizes), char entry count,
 * the sizes, one type byte per entry, int total length, then the entries back to back.
 */
public class BankBuilder {
    static final String[] LANGUAGES = {"en-GB", "fr-FR", "it-IT", "de-DE", "es-ES"};
    /** The help texts copied to the class-path root (French help is text 72). */
    static final String[] HELP = {"en-GB", "it-IT", "de-DE", "es-ES"};
    static final int TEXT_COUNT = 73;
    /** Each animation and the sprite sheet the code hands it. */
    static final int[][] ANIM_SHEETS = {{1024, 1025}, {2048, 2055}, {5120, 5124}, {7168, 7173}};

    static final Map<Integer, byte[]> entries = new TreeMap<>();
    static final Map<Integer, Integer> sheetSizes = new TreeMap<>();

    public static void main(String[] args) throws IOException {
        Path src = Path.of(args[0]);
        Path out = Path.of(args[1]);
        for (int i = 0; i < LANGUAGES.length; i++) {
            entries.put(0x2400 + i, textTable(src.resolve("texts/" + LANGUAGES[i] + ".txt")));
        }
        for (int n = 1; n <= 50; n++) {
            entries.put(5132 + n, level(src.resolve(String.format("levels/%02d.txt", n))));
        }
        for (int[] pair : ANIM_SHEETS) {
            entries.put(pair[0], animation(src.resolve("anims/" + pair[0] + ".txt")));
        }
        for (int id = 8192; id <= 8203; id++) {
            entries.put(id, silentMidi());
        }
        sheets(src.resolve("sheets.txt"));
        for (int[] pair : ANIM_SHEETS) {
            checkAnimation(pair[0], pair[1]);
        }
        Files.createDirectories(out);
        for (int bank = 1; bank <= 9; bank++) {
            Files.write(out.resolve("RP" + bank + ".rp"), bank(bank));
        }
        for (String lang : HELP) {
            Files.copy(src.resolve("help/" + lang + ".txt"), out.resolve(lang + ".txt"), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static List<String> lines(Path file) throws IOException {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                result.add(line.strip());
            }
        }
        return result;
    }

    static RuntimeException fail(Object where, String why) {
        return new IllegalArgumentException(where + ": " + why);
    }

    /**
     * Text table: short count, then the texts by id. Lines are id=text; "\n" is a line break and
     * "\s" a space (for texts that end in one).
     */
    static byte[] textTable(Path file) throws IOException {
        String[] texts = new String[TEXT_COUNT];
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            int eq = line.indexOf('=');
            if (line.isBlank() || line.startsWith("#") || eq < 0) {
                continue;
            }
            texts[Integer.parseInt(line.substring(0, eq).trim())] = line.substring(eq + 1).replace("\\n", "\n").replace("\\s", " ");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(TEXT_COUNT);
        for (int i = 0; i < TEXT_COUNT; i++) {
            if (texts[i] == null) {
                throw fail(file, "text " + i + " missing");
            }
            out.writeUTF(texts[i]);
        }
        return bytes.toByteArray();
    }

    /**
     * Level: name, title, win, shots, full, then the cells (column, row, type, flags; flag 1 =
     * blocker) read from the 9 x 12 board below "board=".
     */
    static byte[] level(Path file) throws IOException {
        Map<String, String> keys = new TreeMap<>();
        List<String> all = lines(file);
        int boardAt = all.indexOf("board=");
        if (boardAt < 0) {
            throw fail(file, "no board= line");
        }
        for (String line : all.subList(0, boardAt)) {
            int eq = line.indexOf('=');
            keys.put(line.substring(0, eq), line.substring(eq + 1).strip());
        }
        List<String> board = all.subList(boardAt + 1, all.size());
        if (board.size() != 9) {
            throw fail(file, "the board needs 9 rows");
        }
        boolean[][] blocker = new boolean[12][9];
        for (String cell : keys.getOrDefault("blockers", "").split("\\s+")) {
            if (!cell.isEmpty()) {
                String[] cr = cell.split(",");
                blocker[Integer.parseInt(cr[0])][Integer.parseInt(cr[1])] = true;
            }
        }
        ByteArrayOutputStream cells = new ByteArrayOutputStream();
        int count = 0;
        for (int row = 0; row < 9; row++) {
            String line = board.get(row);
            if (line.length() != 12) {
                throw fail(file, "board row " + row + " needs 12 cells");
            }
            for (int col = 0; col < 12; col++) {
                char type = line.charAt(col);
                if (type == '.') {
                    if (blocker[col][row]) {
                        throw fail(file, "blocker " + col + "," + row + " on an empty cell");
                    }
                    continue;
                }
                if ("lkj1235689a".indexOf(type) < 0) {
                    throw fail(file, "unknown cell type " + type);
                }
                cells.write(col);
                cells.write(row);
                cells.write(type);
                cells.write(blocker[col][row] ? 1 : 0);
                count++;
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (String key : new String[]{"name", "title", "win", "shots", "full"}) {
            if (!keys.containsKey(key)) {
                throw fail(file, key + "= missing");
            }
        }
        out.writeUTF(keys.get("name"));
        out.writeUTF(keys.get("title"));
        out.writeShort(Integer.parseInt(keys.get("win")));
        out.writeShort(Integer.parseInt(keys.get("shots")));
        out.writeShort(Integer.parseInt(keys.get("full")));
        out.writeByte(count);
        cells.writeTo(out);
        return bytes.toByteArray();
    }

    /**
     * Animation: sequences ("seq") of frames ("frame ms sprite@x,y ..."), written as byte sequence
     * count; per sequence byte frame count; per frame short ms, byte part count; per part byte
     * sprite, short x, short y.
     */
    static byte[] animation(Path file) throws IOException {
        List<List<String[]>> sequences = new ArrayList<>();
        for (String line : lines(file)) {
            String[] words = line.split("\\s+");
            if (words[0].equals("seq")) {
                sequences.add(new ArrayList<>());
            } else if (words[0].equals("frame")) {
                sequences.get(sequences.size() - 1).add(words);
            } else {
                throw fail(file, "unknown line " + line);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(sequences.size());
        for (List<String[]> frames : sequences) {
            out.writeByte(frames.size());
            for (String[] words : frames) {
                out.writeShort(Integer.parseInt(words[1]));
                out.writeByte(words.length - 2);
                for (int i = 2; i < words.length; i++) {
                    String[] part = words[i].split("[@,]");
                    out.writeByte(Integer.parseInt(part[0]));
                    out.writeShort(Integer.parseInt(part[1]));
                    out.writeShort(Integer.parseInt(part[2]));
                }
            }
        }
        return bytes.toByteArray();
    }

    /** Every sprite index of animation id must lie within its sheet. */
    static void checkAnimation(int id, int sheet) {
        byte[] data = entries.get(id);
        int at = 1;
        for (int s = data[0]; s > 0; s--) {
            for (int f = data[at++]; f > 0; f--) {
                int parts = data[at + 2];
                at += 3;
                for (; parts > 0; parts--, at += 5) {
                    if (data[at] >= sheetSizes.get(sheet)) {
                        throw fail("animation " + id, "sprite " + data[at] + " is not in sheet " + sheet);
                    }
                }
            }
        }
    }

    /**
     * Sprite sheets from lines "id NxWxH[#AARRGGBB] ...": N frames of W x H in the fill colour
     * (default: one per sheet; alpha 00 leaves only the border). Each sheet's placeholder PNG
     * goes into the first free entry of the sheet's bank.
     */
    static void sheets(Path file) throws IOException {
        Map<Integer, List<int[]>> sheets = new TreeMap<>();
        for (String line : lines(file)) {
            String[] words = line.split("\\s+");
            int id = Integer.parseInt(words[0]);
            List<int[]> frames = new ArrayList<>();
            for (int i = 1; i < words.length; i++) {
                String[] group = words[i].split("#");
                String[] nwh = group[0].split("x");
                int colour = group.length > 1 ? (int) Long.parseLong(group[1], 16) : 0xff000000 | (id * 0x9e3779b1 >>> 8);
                for (int n = Integer.parseInt(nwh[0]); n > 0; n--) {
                    frames.add(new int[]{Integer.parseInt(nwh[1]), Integer.parseInt(nwh[2]), colour});
                }
            }
            sheets.put(id, frames);
            entries.put(id, new byte[0]);
        }
        for (Map.Entry<Integer, List<int[]>> sheet : sheets.entrySet()) {
            int id = sheet.getKey();
            int imageId = id;
            for (int used : entries.keySet()) {
                if (used >> 10 == id >> 10) {
                    imageId = Math.max(imageId, used + 1);
                }
            }
            entries.put(id, sheet(imageId, sheet.getValue()));
            entries.put(imageId, png(sheet.getValue()));
            sheetSizes.put(id, sheet.getValue().size());
        }
    }

    /** char image id, byte 0, short block length + 4, char field mask 4, char count, frame block. */
    static byte[] sheet(int imageId, List<int[]> frames) throws IOException {
        int n = frames.size();
        short[][] fields = new short[6][n];
        int x = 0;
        for (int i = 0; i < n; i++) {
            fields[2][i] = (short) x;
            fields[4][i] = (short) frames.get(i)[0];
            fields[5][i] = (short) frames.get(i)[1];
            x += frames.get(i)[0];
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeChar(imageId);
        out.writeByte(0);
        out.writeShort(6 * 2 * n + 4);
        out.writeChar(0x0004);
        out.writeChar(n);
        for (short[] column : fields) {
            for (short v : column) {
                out.writeShort(v);
            }
        }
        return bytes.toByteArray();
    }

    /** Frames side by side, each filled with its colour inside a darker one-pixel border. */
    static byte[] png(List<int[]> frames) throws IOException {
        int width = 0;
        int height = 1;
        for (int[] f : frames) {
            width += f[0];
            height = Math.max(height, f[1]);
        }
        BufferedImage image = new BufferedImage(Math.max(width, 1), height, BufferedImage.TYPE_INT_ARGB);
        int x = 0;
        for (int[] f : frames) {
            int fill = f[2];
            int border = fill >>> 24 == 0 ? 0xff202020 : 0xff000000 | (fill >> 1 & 0x7f7f7f);
            for (int dy = 0; dy < f[1]; dy++) {
                for (int dx = 0; dx < f[0]; dx++) {
                    boolean edge = dx == 0 || dy == 0 || dx == f[0] - 1 || dy == f[1] - 1;
                    image.setRGB(x + dx, dy, edge ? border : fill);
                }
            }
            x += f[0];
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** A standard MIDI file with one track holding a tempo event and, a beat later, its end. */
    static byte[] silentMidi() {
        return new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 11,
                0, (byte) 0xff, 0x51, 3, 0x07, (byte) 0xa1, 0x20,
                96, (byte) 0xff, 0x2f, 0};
    }

    static byte[] bank(int bank) throws IOException {
        int count = 0;
        for (int id : entries.keySet()) {
            if (id >> 10 == bank) {
                count = Math.max(count, (id & 1023) + 1);
            }
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeChar(count);
        for (int entry = 0; entry < count; entry++) {
            byte[] e = entries.getOrDefault(bank << 10 | entry, new byte[0]);
            out.writeInt(e.length);
            data.write(e);
        }
        out.write(new byte[count]);
        out.writeInt(data.size());
        data.writeTo(out);
        return bytes.toByteArray();
    }
}
