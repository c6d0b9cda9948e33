import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Build step: turns the plain-text sources in src/data into the files the game reads from its
 * jar root (see the formats beside each writer). Art and music are blank placeholders.
 * Usage: java MakeResources.java DATA_DIR OUT_DIR
 */
public class MakeResources {
    /**
     * Glyph i of a font is cut from x = i * glyphWidth on its sheet, so reordering or inserting
     * characters here moves every later glyph.
     */
    static final String CHARSET = "0123456789'*,()/\\?\u00bf.:!\u00a1+-#%;@^~ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00df\u00c7\u00e7abcdefghijklmnopqrstuvwxyz\u00a8<>";
    static final String HUD_CHARSET = "0123456789:/";
    /**
     * Every language file is written with exactly this many strings. A source index of 125 or more
     * throws ArrayIndexOutOfBoundsException.
     */
    static final int TEXT_COUNT = 125;

    static File data;
    static File out;

    public static void main(String[] args) throws IOException {
        data = new File(args[0]);
        out = new File(args[1]);
        // The result of mkdirs is ignored. If the folder can't be made, the first write fails with
        // FileNotFoundException.
        out.mkdirs();
        for (String code : new String[] {"EN", "FR", "IT", "DE", "ES"}) {
            writeText(code);
        }
        writeFonts();
        writePak();
        writeMapPoints();
        writeArt();
        writeMusic();
    }

    /** Lines that are neither blank nor comments (#). */
    static List<String> lines(String name) throws IOException {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(new File(data, name).toPath(), StandardCharsets.UTF_8)) {
            // The comment test runs on the untrimmed line, so an indented "#" line is kept as
            // data.
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                result.add(line);
            }
        }
        return result;
    }

    static void write(String name, byte[] bytes) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(new File(out, name))) {
            stream.write(bytes);
        }
    }

    /** XX.bin: short count, then count modified-UTF-8 strings. Source lines: "index text". */
    static void writeText(String code) throws IOException {
        String[] texts = new String[TEXT_COUNT];
        // Indices a language file leaves out stay empty. They can't stay null, because writeUTF
        // throws NullPointerException on null.
        java.util.Arrays.fill(texts, "");
        for (String line : lines("text/" + code + ".txt")) {
            int space = line.indexOf(' ');
            String index = space < 0 ? line : line.substring(0, space);
            // A bare index gives "". If an index appears twice, the later line wins. The
            // two-character sequence \n in the source becomes a real newline.
            texts[Integer.parseInt(index)] = space < 0 ? "" : line.substring(space + 1).replace("\\n", "\n");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(bytes);
        stream.writeShort(TEXT_COUNT);
        for (String text : texts) {
            // Each string must encode to at most 65535 bytes, or writeUTF throws
            // UTFDataFormatException.
            stream.writeUTF(text);
        }
        write(code + ".bin", bytes.toByteArray());
    }

    /**
     * Font NAME.dat: int frame count, int sheet width, int (unused), then per frame offsetX,
     * offsetY, width, height, image type, originX, originY. Glyphs sit side by side on the sheet
     * NAME0.png. Source lines: "name glyphWidth glyphHeight full|hud rrggbb".
     */
    static void writeFonts() throws IOException {
        for (String line : lines("fonts.txt")) {
            String[] f = line.trim().split("\\s+");
            int width = Integer.parseInt(f[1]);
            int height = Integer.parseInt(f[2]);
            String charset = f[3].equals("hud") ? HUD_CHARSET : CHARSET;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            stream.writeInt(charset.length());
            // For example, the 12-character HUD set at glyph width 8 gives a 96-pixel-wide sheet.
            stream.writeInt(charset.length() * width);
            stream.writeInt(0);
            for (int i = 0; i < charset.length(); i++) {
                // Only originX varies: glyph 3 at width 8 starts at x = 24.
                int[] frame = {0, 0, width, height, 0, i * width, 0};
                for (int value : frame) {
                    stream.writeInt(value);
                }
            }
            write(f[0] + ".dat", bytes.toByteArray());
            writeImage(f[0] + "0.png", charset.length() * width, height, f[4]);
        }
    }

    /**
     * maps.pak: int entry count, per entry UTF name, int body offset (from the end of this
     * header), int (unused); then the bodies. Entries naming the same source share one body.
     * Source lines in pak.txt: "entryName sourceFile".
     */
    static void writePak() throws IOException {
        // Offsets are measured from the start of the bodies buffer. That is why the bodies are
        // built apart and appended only after the header, whose size depends on the entry names.
        Map<String, Integer> offsets = new LinkedHashMap<>();
        ByteArrayOutputStream bodies = new ByteArrayOutputStream();
        List<String[]> entries = new ArrayList<>();
        for (String line : lines("pak.txt")) {
            String[] entry = line.trim().split("\\s+");
            entries.add(entry);
            if (!offsets.containsKey(entry[1])) {
                offsets.put(entry[1], bodies.size());
                // The body is parsed once, as a map or a tile table according to the first entry
                // that names the source. Later entries naming the same source reuse that body
                // whatever their suffix.
                bodies.write(entry[0].endsWith(".map") ? map(entry[1]) : tileTable(entry[1]));
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(bytes);
        stream.writeInt(entries.size());
        for (String[] entry : entries) {
            stream.writeUTF(entry[0]);
            stream.writeInt(offsets.get(entry[1]));
            stream.writeInt(0);
        }
        bodies.writeTo(stream);
        write("maps.pak", bytes.toByteArray());
    }

    /** Tile table: byte (unused), byte tile count, per tile byte (unused), byte frame, byte kind, short rotation. */
    static byte[] tileTable(String name) throws IOException {
        List<String> tiles = lines(name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(bytes);
        stream.writeByte(0);
        // Only the low 8 bits are written, so a table must hold at most 255 tiles.
        stream.writeByte(tiles.size());
        for (String line : tiles) {
            String[] f = line.trim().split("\\s+");
            stream.writeByte(0);
            stream.writeByte(Integer.parseInt(f[0]));
            stream.writeByte(Integer.parseInt(f[1]));
            stream.writeShort(Integer.parseInt(f[2]));
        }
        return bytes.toByteArray();
    }

    /**
     * Map: int width, int height, int version (0), then one unsigned byte per cell, row by row,
     * holding tile index + 1. Source: rows of tile indices, '.' for an empty cell.
     */
    static byte[] map(String name) throws IOException {
        List<String> rows = lines(name);
        // The first row fixes the width. An empty source throws IndexOutOfBoundsException here.
        int width = rows.get(0).trim().split("\\s+").length;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(bytes);
        stream.writeInt(width);
        stream.writeInt(rows.size());
        stream.writeInt(0);
        for (String row : rows) {
            String[] cells = row.trim().split("\\s+");
            if (cells.length != width) {
                throw new IOException(name + ": rows must all be " + width + " cells wide: " + row);
            }
            for (String cell : cells) {
                // Tile indices must stay within 0..254. Index 254 is stored as 255, and anything
                // higher would lose bits in the single byte.
                stream.writeByte(cell.equals(".") ? 0 : Integer.parseInt(cell) + 1);
            }
        }
        return bytes.toByteArray();
    }

    /** mappointsNew.dat: short (unused), short count, then (x, y) short pairs, last point first. */
    static void writeMapPoints() throws IOException {
        List<String> points = lines("mappoints.txt");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(bytes);
        stream.writeShort(0);
        stream.writeShort(points.size());
        // The points are written from the end of the file backwards, so the reader gets the last
        // point first.
        for (int i = points.size() - 1; i >= 0; i--) {
            String[] f = points.get(i).trim().split("\\s+");
            stream.writeShort(Integer.parseInt(f[0]));
            stream.writeShort(Integer.parseInt(f[1]));
        }
        write("mappointsNew.dat", bytes.toByteArray());
    }

    /** Placeholder images, one plain colour each. Source lines: "name width height rrggbb", where
     * a name may hold one range {a..b}. */
    static void writeArt() throws IOException {
        for (String line : lines("art.txt")) {
            String[] f = line.trim().split("\\s+");
            for (String name : expand(f[0])) {
                writeImage(name, Integer.parseInt(f[1]), Integer.parseInt(f[2]), f[3]);
            }
        }
    }

    static List<String> expand(String name) {
        List<String> names = new ArrayList<>();
        int open = name.indexOf('{');
        if (open < 0) {
            names.add(name);
            return names;
        }
        int close = name.indexOf('}');
        // Only the first {a..b} is expanded, and both ends are included: "bg{1..3}.png" gives
        // bg1.png, bg2.png and bg3.png. If a > b, no names are produced.
        String[] range = name.substring(open + 1, close).split("\\.\\.");
        for (int i = Integer.parseInt(range[0]); i <= Integer.parseInt(range[1]); i++) {
            names.add(name.substring(0, open) + i + name.substring(close + 1));
        }
        return names;
    }

    static void writeImage(String name, int width, int height, String colour) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // The colour is rrggbb in hex. The image type has no alpha, so the fill is opaque.
        g.setColor(new Color(Integer.parseInt(colour, 16)));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ImageIO.write(image, "png", new File(out, name));
    }

    /** Placeholder music: a type-0 MIDI file whose one track holds only its end. */
    static void writeMusic() throws IOException {
        // Every name listed in music.txt gets these same bytes.
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
        for (String name : lines("music.txt")) {
            // The line is trimmed because lines() keeps surrounding spaces.
            write(name.trim(), midi);
        }
    }
}
