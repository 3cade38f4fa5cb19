/*
 * Reads an attribution token from an APK's signing block. read finds the end of central directory
 * record through findEndRecord, then follows that record's directory offset back to the signing
 * block that sits just before the directory. It checks the block's magic and its two size copies,
 * then scans the block's ID/value pairs for BLOCK_ID. A missing block or pair gives "", and
 * malformed data gives an IOException.
 */
package ru.quaravan.app;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

final class ApkAttribution {
    private static final String MAGIC = "APK Sig Block 42";
    private static final long BLOCK_ID = 0x43484941L;

    static String read(String path) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            long endOffset = findEndRecord(file, file.length());
            file.seek(endOffset + 16);
            long directoryOffset = readLittleEndian(file, 4);
            // 32 is the smallest possible block: an 8-byte leading size plus the 24-byte trailer
            // of size and magic.
            if (directoryOffset < 32 || directoryOffset >= endOffset) {
                throw new IOException("InvalidDirectory");
            }
            // The trailer is the 24 bytes just before the directory; for example, a directory at
            // 5000 puts it at 4976.
            long trailerOffset = directoryOffset - 24;
            file.seek(trailerOffset);
            long blockSize = readLittleEndian(file, 8);
            byte[] magic = new byte[MAGIC.length()];
            file.readFully(magic);
            if (!MAGIC.equals(new String(magic, StandardCharsets.US_ASCII))) {
                return "";
            }
            // The size counts everything after the leading copy. So it must cover at least the
            // trailer's 24 bytes and leave room for that copy before the directory. A negative
            // value from the 8-byte read fails the first bound.
            if (blockSize < 24 || blockSize > 1024 * 1024
                    || blockSize + 8 > directoryOffset) {
                throw new IOException("InvalidBlock");
            }
            // A directory at 5000 with size 1000 puts the leading copy at 3992 and the first pair
            // at 4000.
            file.seek(directoryOffset - blockSize - 8);
            if (readLittleEndian(file, 8) != blockSize) {
                throw new IOException("InvalidBlockSize");
            }
            while (file.getFilePointer() < trailerOffset) {
                if (trailerOffset - file.getFilePointer() < 12) {
                    throw new IOException("InvalidEntry");
                }
                long entrySize = readLittleEndian(file, 8);
                long entryId = readLittleEndian(file, 4);
                // The length includes the 4-byte ID, so the value must end at or before the
                // trailer.
                if (entrySize < 4
                        || entrySize > trailerOffset - file.getFilePointer() + 4) {
                    throw new IOException("InvalidEntrySize");
                }
                if (entryId == BLOCK_ID) {
                    // 79 is the 4-byte ID plus a 75-byte value.
                    if (entrySize != 79) {
                        throw new IOException("InvalidTokenSize");
                    }
                    byte[] token = new byte[75];
                    file.readFully(token);
                    String result = new String(token, StandardCharsets.US_ASCII);
                    if (!result.matches("quaravan:1:[a-f0-9]{64}")) {
                        throw new IOException("InvalidToken");
                    }
                    // Drops the 11-character "quaravan:1:" prefix, leaving the 64 hex digits.
                    return result.substring(11);
                }
                file.seek(file.getFilePointer() + entrySize - 4);
            }
            return "";
        }
    }

    // Returns the offset of the end of central directory record.
    private static long findEndRecord(
            RandomAccessFile file,
            long size
    ) throws IOException {
        long start = Math.max(0, size - 22 - 65535);
        for (long candidate = size - 22; candidate >= start; candidate--) {
            file.seek(candidate);
            if (readLittleEndian(file, 4) != 0x06054b50L) {
                continue;
            }
            file.seek(candidate + 20);
            long commentSize = readLittleEndian(file, 2);
            // A signature counts only if the record's 22 bytes plus its comment end exactly at the
            // end of the file. For example, a 1000-byte file with no comment matches at 978. This
            // skips signature bytes that appear inside a comment.
            if (candidate + 22 + commentSize == size) {
                return candidate;
            }
        }
        throw new IOException("MissingDirectory");
    }

    /**
     * Assembles bytes least significant first, so 50 4b 05 06 gives 0x06054b50; eight octets can
     * yield a negative value.
     */
    private static long readLittleEndian(
            RandomAccessFile file,
            int octets
    ) throws IOException {
        long value = 0;
        for (int index = 0; index < octets; index++) {
            int read = file.read();
            if (read < 0) {
                throw new IOException("TruncatedApk");
            }
            value |= (long) read << (index * 8);
        }
        return value;
    }
}
