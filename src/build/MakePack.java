/*
 * Build step: writes the resource pack that Resources reads (/res.dat0) from the plain-text
 * sources in src/main/pack. entries.txt names each entry: an image (a blank placeholder PNG
 * of the given size, transparent or one flat colour, behind a 4-byte width/height prefix), a
 * silent sound (WAV) or the string table (strings.txt, one string a line, zero-terminated).
 * Everything goes into group 0, after the index: entry count, then offset, size and group of
 * each entry.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class MakePack {

    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        TreeMap<Integer, byte[]> entries = new TreeMap<>();
        for (String line : Files.readAllLines(new File(dir, "entries.txt").toPath())) {
            String[] f = line.trim().split("\\s+");
            if (f[0].isEmpty() || f[0].startsWith("#")) {
                continue;
            }
            int id = Integer.parseInt(f[0]);
            if (f[1].equals("image")) {
                entries.put(id, image(Integer.parseInt(f[2]), Integer.parseInt(f[3]), f.length > 4 ? f[4] : null));
            } else if (f[1].equals("sound")) {
                entries.put(id, silence());
            } else {
                entries.put(id, strings(new File(dir, "strings.txt")));
            }
        }
        int count = entries.lastKey() + 1;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(index);
        out.writeInt(count);
        int start = 4 + count * 12;
        for (int id = 0; id < count; id++) {
            byte[] data = entries.getOrDefault(id, new byte[0]);
            out.writeInt(start + body.size());
            out.writeInt(data.length);
            out.writeInt(0);
            body.write(data);
        }
        File target = new File(args[1]);
        target.getParentFile().mkdirs();
        try (FileOutputStream file = new FileOutputStream(target)) {
            index.writeTo(file);
            body.writeTo(file);
        }
    }

    static byte[] image(int width, int height, String colour) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        if (colour != null) {
            int argb = 0xff000000 | Integer.parseInt(colour, 16);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    image.setRGB(x, y, argb);
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(width);
        out.writeShort(height);
        ImageIO.write(image, "png", out);
        return bytes.toByteArray();
    }

    // a tenth of a second of silence: 16-bit mono PCM at 8000 Hz
    static byte[] silence() throws Exception {
        int samples = 800;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes(36 + samples * 2));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeInt(Integer.reverseBytes(16000));
        out.writeShort(Short.reverseBytes((short) 2));
        out.writeShort(Short.reverseBytes((short) 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples * 2));
        out.write(new byte[samples * 2]);
        return bytes.toByteArray();
    }

    static byte[] strings(File file) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        for (String line : lines) {
            bytes.write(line.getBytes(StandardCharsets.ISO_8859_1));
            bytes.write(0);
        }
        return bytes.toByteArray();
    }
}
