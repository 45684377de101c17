/*
 * Build step: aapt 1 puts an empty attr type at 0x01, so drawable and xml land one type too high.
 * This renumbers the types of the resource apk given as the argument so that the packaged ids are
 * R.java's: attr moves to the last type id, every other type moves down by one.
 */
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class Renumber {
    /**
     * Number of resource types, read from the string count of the type-name pool; map depends on
     * it, so renumberTable must run before any renumberXml call, as main does.
     */
    static int types;

    public static void main(String[] args) throws Exception {
        Path apk = Path.of(args[0]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipFile zip = new ZipFile(apk.toFile()); ZipOutputStream zipOut = new ZipOutputStream(out)) {
            // The table is renumbered in place before the loop, so when the loop reaches
            // resources.arsc it writes out this same changed array.
            byte[] table = zip.getInputStream(zip.getEntry("resources.arsc")).readAllBytes();
            renumberTable(ByteBuffer.wrap(table).order(ByteOrder.LITTLE_ENDIAN));
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                byte[] data = entry.getName().equals("resources.arsc") ? table : zip.getInputStream(entry).readAllBytes();
                // Only the manifest and the compiled files under res/xml get their attribute
                // references rewritten; every other entry is copied byte for byte.
                if (entry.getName().equals("AndroidManifest.xml") || entry.getName().startsWith("res/xml/")) {
                    renumberXml(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
                }
                ZipEntry copy = new ZipEntry(entry.getName());
                copy.setMethod(entry.getMethod());
                // ZipOutputStream needs the size and CRC of a STORED entry before its data is
                // written, so they are computed from the final bytes; deflated entries get theirs
                // computed by the stream.
                if (entry.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    copy.setSize(data.length);
                    copy.setCrc(crc.getValue());
                }
                zipOut.putNextEntry(copy);
                zipOut.write(data);
                zipOut.closeEntry();
            }
        }
        // The whole archive is built in memory and written only after the ZipFile is closed,
        // because the output path is the input apk itself.
        try (FileOutputStream file = new FileOutputStream(apk.toFile())) { out.writeTo(file); }
    }

    /**
     * Type 1 moves to the last id and every other type moves down one; with types = 5, 1 becomes
     * 5, 2 becomes 1 and 5 becomes 4.
     */
    static int map(int id) { return id == 1 ? types : id - 1; }

    static void renumberTable(ByteBuffer b) {
        // Skips the 12-byte table header and then the global string pool, whose total size sits 4
        // bytes into its header, to reach the package chunk.
        int pkg = 12 + b.getInt(12 + 4);
        int pool = pkg + b.getInt(pkg + 268);
        types = b.getInt(pool + 8);
        // Rotate the type names one place, so that attr's name follows the others.
        int first = b.getInt(pool + 28);
        // Each offset slot i takes slot i + 1, and the saved first slot goes into the last one, so
        // the name at index 0 ends up at index types - 1.
        for (int i = 0; i < types - 1; i++) b.putInt(pool + 28 + 4 * i, b.getInt(pool + 32 + 4 * i));
        b.putInt(pool + 28 + 4 * (types - 1), first);
        int end = pkg + b.getInt(pkg + 4);
        // Walks the package's child chunks by each chunk's size field, starting after the package
        // header, whose size sits 2 bytes into it.
        for (int chunk = pkg + b.getShort(pkg + 2); chunk < end; chunk += b.getInt(chunk + 4)) {
            int type = b.getShort(chunk) & 0xffff;
            // Type chunks (0x0201) and type-spec chunks (0x0202) hold their type id in the byte at
            // offset 8.
            if (type == 0x0201 || type == 0x0202) b.put(chunk + 8, (byte) map(b.get(chunk + 8) & 0xff));
        }
    }

    static void renumberXml(ByteBuffer b) {
        // Starts after the 8-byte file header and steps through the top-level chunks by their size
        // fields; only start-element chunks (0x0102) are changed.
        for (int chunk = 8; chunk < b.limit(); chunk += b.getInt(chunk + 4)) {
            if ((b.getShort(chunk) & 0xffff) != 0x0102) continue;
            // The attribute array offset is counted from the start-element extension, which
            // follows the 16-byte node header.
            int start = chunk + 16 + (b.getShort(chunk + 24) & 0xffff);
            int count = b.getShort(chunk + 28) & 0xffff;
            for (int i = 0; i < count; i++) {
                int attr = start + 20 * i;
                int data = b.getInt(attr + 16);
                // Only reference values (data type 0x01) that point into package 0x7f are
                // rewritten; each attribute takes 20 bytes.
                if (b.get(attr + 15) == 0x01 && (data >>> 24) == 0x7f) {
                    // The mask keeps the package and entry bytes and replaces only the type byte;
                    // with types = 5, 0x7f020003 becomes 0x7f010003.
                    b.putInt(attr + 16, (data & 0xff00ffff) | (map((data >> 16) & 0xff) << 16));
                }
            }
        }
    }
}
