/*
 * Loads game data and saved records. loadIndex reads an index file naming, for each entry, its
 * byte offset, size and group. openEntryStream, readEntry, readEntryShorts and loadRecoloredImage
 * then pull entries out of one shared dataBuffer that holds a single whole group file at a time,
 * so reading another group's entry replaces that buffer. initStrings must run before getString: it
 * splits one entry into zero-terminated strings, and getString keeps up to 40 of them built in a
 * round-robin cache. readRecordInts and writeRecordInts keep an int array as a single big-endian
 * record in a named RecordStore.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Loads entries from grouped resource files, decodes the string table
 * and reads and writes integer records in record stores.
 */
final class Resources {

    private static String resourceBase;
    private static int[] entryTable;
    static int entryCount;
    private static int loadedGroup = -1;
    private static byte[] dataBuffer;
    private static int[] groupSizes;
    private static int maxGroupSize;
    public static int accessCount;
    private static int[] crcTable;
    private static int stringLookups = 0;
    private static byte[] stringData;
    private static int[] stringOffsets;
    private static String[] stringCache = new String[40];
    private static short[] stringCacheKeys = new short[40];
    private static int stringCacheCursor;
    private static short[] stringIndexMap;
    
    static void loadIndex(String base) {
        resourceBase = base;

        try {
            // The index is the group-0 file, whose name is the base followed by 0. Each entry's
            // offset is absolute within its own group's file.
            InputStream in = base.getClass().getResourceAsStream(new StringBuffer().append(resourceBase).append(0).toString());
            DataInputStream stream = new DataInputStream(in);
            // Index: entry count, then offset, size and group of each entry
            entryCount = stream.readInt();
            int group = 0;
            entryTable = new int[entryCount * 3];
            
            for (int entry = 0; entry < entryCount; ++entry) {
                int offset = stream.readInt();
                int size = stream.readInt();
                group = stream.readInt();
                entryTable[entry * 3] = offset;
                entryTable[entry * 3 + 1] = size;
                entryTable[entry * 3 + 2] = group;
            }

            stream.close();
            // The array is sized from the last entry's group, so entries must be listed in
            // ascending group order. Any exception is swallowed and leaves the tables as they
            // were.
            groupSizes = new int[group + 1];
            // Group 0 also holds the index header
            groupSizes[0] = 4 + entryCount * 12;

            for (int entry = 0; entry < entryCount; ++entry) {
                groupSizes[entryTable[entry * 3 + 2]] += entryTable[entry * 3 + 1];
                if (groupSizes[entryTable[entry * 3 + 2]] > maxGroupSize) {
                    maxGroupSize = groupSizes[entryTable[entry * 3 + 2]];
                }
            }

        } catch (Exception e) {
        }
    }

    static synchronized InputStream openEntryStream(int entryIndex) {
        ensureGroupLoaded(entryIndex);
        // The stream views the shared dataBuffer. Loading another group may overwrite that array
        // in place, so read the stream before touching an entry in a different group.
        return new ByteArrayInputStream(dataBuffer, entryTable[entryIndex * 3], entrySize(entryIndex));
    }

    /**
     * Only one group is held at a time. A repeat request for loadedGroup returns at once and does
     * not read the file again.
     */
    private static synchronized boolean ensureGroupLoaded(int entryIndex) {
        ++accessCount;
        int group = entryTable[entryIndex * 3 + 2];
        if (loadedGroup == group) {
            return true;
        } else {
            try {
                int size = groupSizes[group];
                // A new buffer of exactly the group's size is allocated when there is none, when
                // the current one is too small, or when it is larger than 10000 bytes.
                if (dataBuffer == null || dataBuffer.length < size || dataBuffer.length > 10000) {
                    dataBuffer = null;
                    System.gc();
                    dataBuffer = new byte[size];
                }

                InputStream in = resourceBase.getClass().getResourceAsStream(new StringBuffer().append(resourceBase).append(group).toString());
                int pos = 0;

                // Reads until the whole group is in the buffer or read returns -1. If anything
                // throws, false is returned and loadedGroup keeps its old value.
                for (int read = 0; pos < size && read >= 0; pos += read) {
                    read = in.read(dataBuffer, pos, size - pos);
                }

                in.close();
                loadedGroup = group;
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    private static int entrySize(int entryIndex) {
        return entryTable[entryIndex * 3 + 1];
    }

    static synchronized byte[] readEntry(int entryIndex, byte[] dest, int destOffset, int offset, int length) {
        try {
            ensureGroupLoaded(entryIndex);
            // A null dest gets a new array of the whole entry's size. A length of 0 or less means
            // the rest of the entry from offset, and the length is cut down to dest's size.
            // Copying always starts at dest[0]. Any exception, such as a range past the buffer,
            // makes the method return null.
            if (dest == null) {
                dest = new byte[entrySize(entryIndex)];
            }

            if (dest == null) {
                return null;
            } else {
                if (length <= 0) {
                    length = entrySize(entryIndex) - offset;
                }

                if (length > dest.length) {
                    length = dest.length;
                }

                System.arraycopy(dataBuffer, entryTable[entryIndex * 3] + offset, dest, 0, length);
                return dest;
            }
        } catch (Exception e) {
            return null;
        }
    }

    static synchronized void readEntryShorts(int entryIndex, int[] out) {
        if (ensureGroupLoaded(entryIndex)) {
            int pos = entryTable[entryIndex * 3];
            // Reads two big-endian 16-bit values from the entry's first four bytes. The high byte
            // keeps its sign, so the bytes FF 10 give -240.
            out[0] = (dataBuffer[pos] << 8) + (dataBuffer[pos + 1] & 0xFF);
            out[1] = (dataBuffer[pos + 2] << 8) + (dataBuffer[pos + 3] & 0xFF);
        }
    }

    static Image loadRecoloredImage(int entryIndex, int[] colorMap) {
        byte[] png = null;
        int length = entrySize(entryIndex) - 4;
        byte[] header = new byte[4];
        // The entry has a 4-byte prefix that is skipped: both the header check and the image data
        // start at entry offset 4.
        readEntry(entryIndex, header, 0, 4, 4);
        if (header[1] == 80 && header[2] == 78) {
            png = new byte[length];
            readEntry(entryIndex, png, 0, 4, length);
        }

        int chunkPos = 0;
        byte[] plte = new byte[]{80, 76, 84, 69}; // "PLTE"
        int paletteLength = 0;

        // Searches for the PLTE tag. A match found at position 0 is treated as no match.
        for (int pos = 0; pos < length - 4; ++pos) {
            chunkPos = pos;

            for (int j = 0; j < 4; ++j) {
                if (png[pos + j] != plte[j]) {
                    chunkPos = 0;
                }
            }

            if (chunkPos != 0) {
                // The palette length is taken from the two bytes just before the tag, which are
                // the low 16 bits of the chunk's length field.
                paletteLength = (png[chunkPos - 1] & 255) + ((png[chunkPos - 2] & 255) << 8);
                break;
            }
        }

        if (chunkPos > 0) {
            chunkPos += 4;
            for (int pos = chunkPos; pos < chunkPos + paletteLength; pos += 3) {
                int red = png[pos] & 255;
                int green = png[pos + 1] & 255;
                int blue = png[pos + 2] & 255;
                if (colorMap != null) {
                    // When colorMap[0] is -1, every palette entry becomes the colour in
                    // colorMap[1]. Otherwise colorMap holds from/to pairs of 0xRRGGBB values,
                    // tested in order, so a later pair can match a colour that an earlier pair has
                    // just produced.
                    if (colorMap[0] == -1) {
                        red = colorMap[1] >> 16;
                        green = colorMap[1] >> 8 & 255;
                        blue = colorMap[1] & 255;
                    } else {
                        int mapLength = colorMap.length;

                        for (int m = 0; m < mapLength; m += 2) {
                            int color = colorMap[m];
                            if (color == (red << 16 | green << 8 | blue)) {
                                color = colorMap[m + 1];
                                red = color >> 16 & 255;
                                green = color >> 8 & 255;
                                blue = color & 255;
                            }
                        }
                    }
                }

                png[pos] = (byte)red;
                png[pos + 1] = (byte)green;
                png[pos + 2] = (byte)blue;
            }

            // Recompute the CRC of the changed PLTE chunk
            int crcPos = chunkPos + paletteLength;
            // The CRC covers the 4-byte chunk type plus the palette data and is written big-endian
            // just after the data, so the decoder does not reject the changed chunk.
            int remaining = paletteLength + 4;
            int readPos = chunkPos - 4;
            // Builds the 256-entry table for the reflected CRC-32 that PNG chunks use. It is built
            // once and reused for later calls.
            if (crcTable == null) {
                crcTable = new int[256];

                for (int n = 0; n < 256; ++n) {
                    int value = n;
                    int bit = 8;

                    while (--bit >= 0) {
                        if ((value & 1) != 0) {
                            value = -306674912 ^ value >>> 1;
                        } else {
                            value >>>= 1;
                        }
                    }

                    crcTable[n] = value;
                }
            }

            int crc = -1;

            while (--remaining >= 0) {
                crc = crcTable[(crc ^ png[readPos++]) & 255] ^ crc >>> 8;
            }

            crc = ~crc;
            png[crcPos++] = (byte)(crc >>> 24 & 255);
            png[crcPos++] = (byte)(crc >>> 16 & 255);
            png[crcPos++] = (byte)(crc >>> 8 & 255);
            png[crcPos] = (byte)(crc & 255);
        }

        try {
            return Image.createImage(png, 0, length);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Create colorized image error ").append(entryIndex).toString());
            return null;
        }
    }

    static final int[] readRecordInts(String name) {
        ++accessCount;
        RecordStore store = null;
        int[] values = null;

        try {
            store = RecordStore.openRecordStore(name, false);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            byte[] data = records.nextRecord();
            // Only the store's first enumerated record is read, as big-endian ints. An 8-byte
            // record gives 2 values. On any exception the array is returned as filled so far, or
            // null if it was not yet created.
            int count = 1 + (data.length - 1) / 4;
            values = new int[count];
            int pos = 0;

            for (int i = 0; i < count; ++i) {
                values[i] = (data[pos++] & 255) << 24;
                values[i] |= (data[pos++] & 255) << 16;
                values[i] |= (data[pos++] & 255) << 8;
                values[i] |= data[pos++] & 255;
            }
        } catch (Exception e) {
            return values;
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }

        }

        return values;
    }

    static final int writeRecordInts(String name, int[] values) {
        ++accessCount;
        RecordStore store = null;

        try {
            // Deleting the store first means it holds only the one record added below. If the
            // store did not exist, the failure is ignored.
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }

        try {
            store = RecordStore.openRecordStore(name, true);

            try {
                byte[] data = new byte[values.length << 2];
                int pos = 0;

                for (int i = 0; i < values.length; ++i) {
                    int value = values[i];
                    data[pos++] = (byte)(value >>> 24);
                    data[pos++] = (byte)(value >>> 16);
                    data[pos++] = (byte)(value >>> 8);
                    data[pos++] = (byte)value;
                }

                // Returns the new record's id, or 0 when opening or writing fails.
                return store.addRecord(data, 0, data.length);
            } catch (Exception e) {
            }
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }

        }

        return 0;
    }
    
    public static String getString(int id) {
        ++stringLookups;
        int slot;
        // stringIndexMap maps a string id to its cache slot, or -1 when it has none. A new string
        // takes the slot at stringCacheCursor, which cycles 0 to 39, and the id that held that
        // slot first loses its mapping.
        if ((slot = stringIndexMap[id]) == -1) {
            slot = stringCacheCursor;
            short evicted;
            if ((evicted = stringCacheKeys[slot]) != -1) {
                stringIndexMap[evicted] = -1;
            }

            stringCacheKeys[slot] = (short)id;
            int pos = stringOffsets[id << 1];
            int length = stringOffsets[(id << 1) + 1];
            StringBuffer buffer = new StringBuffer(length + 1);

            while (length > 0) {
                // Each byte becomes one char in the range 0 to 255.
                buffer.append((char)(stringData[pos++] & 255));
                --length;
            }

            stringCache[slot] = buffer.toString();
            stringIndexMap[id] = (short)slot;
            ++stringCacheCursor;
            if (stringCacheCursor >= 40) {
                stringCacheCursor = 0;
            }
        }

        return stringCache[slot];
    }

    public static void initStrings(int entryIndex) {
        // The count is fixed at 297 ids, so getString must only be given ids from 0 to 296.
        int stringCount = 297;

        for (int i = 0; i < 40; ++i) {
            stringCache[i] = null;
            stringCacheKeys[i] = -1;
        }

        stringData = readEntry(entryIndex, null, 0, 0, -1);
        stringOffsets = new int[stringCount * 2];
        stringIndexMap = new short[stringCount];

        for (int i = 0; i < stringCount; ++i) {
            stringIndexMap[i] = -1;
        }

        byte[] data = stringData;
        int pos = 0;
        int index = 0;
        int start = 0;

        // Strings are zero-terminated; record the start and length of each
        while (index < stringCount && pos < data.length) {
            if ((data[pos++] & 255) != 0 && pos != data.length) {
                continue;
            }

            stringOffsets[index * 2] = start;
            // Records each string's start and its length without the terminator. The bytes
            // "Hi\0Yo\0" give string 0 at offset 0 with length 2 and string 1 at offset 3 with
            // length 2.
            stringOffsets[(index * 2) + 1] = pos - start - 1;
            start = pos;
            ++index;
        }
    }
}
