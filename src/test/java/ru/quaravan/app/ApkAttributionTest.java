package ru.quaravan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApkAttributionTest {
    static final String HEX = "0123456789abcdef".repeat(4);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsTheTokenPairAfterAnotherPair() throws IOException {
        assertEquals(HEX, ApkAttribution.read(apk(folder.newFile(),
                block(pair(7, 8, "abcd"), pair(0x43484941, 79, "quaravan:1:" + HEX)), "")));
    }

    @Test
    public void findsTheEndRecordBehindAComment() throws IOException {
        String comment = "PK\u0005\u0006 is no end record here";
        assertEquals(HEX, ApkAttribution.read(apk(folder.newFile(),
                block(pair(0x43484941, 79, "quaravan:1:" + HEX)), comment)));
    }

    @Test
    public void givesNothingWithoutBlockOrPair() throws IOException {
        assertEquals("", ApkAttribution.read(apk(folder.newFile(), new byte[0], "")));
        assertEquals("", ApkAttribution.read(apk(folder.newFile(),
                block(pair(7, 8, "abcd")), "")));
    }

    @Test
    public void rejectsMalformedData() throws IOException {
        assertFails("InvalidToken", block(pair(0x43484941, 79, "quaravan:1:" + "g".repeat(64))));
        byte[] leading = block(pair(7, 8, "abcd"));
        leading[0]++;
        assertFails("InvalidBlockSize", leading);
        assertFails("InvalidEntrySize", block(pair(7, 1000, "abcd")));
        File empty = folder.newFile();
        assertEquals("MissingDirectory", assertThrows(IOException.class,
                () -> ApkAttribution.read(empty.getPath())).getMessage());
    }

    private void assertFails(String reason, byte[] block) throws IOException {
        String path = apk(folder.newFile(), block, "");
        assertEquals(reason, assertThrows(IOException.class,
                () -> ApkAttribution.read(path)).getMessage());
    }

    /** Writes a one-entry zip to file with block just before its central directory. */
    static String apk(File file, byte[] block, String comment) throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream stream = new ZipOutputStream(zip)) {
            stream.setComment(comment);
            stream.putNextEntry(new ZipEntry("classes.dex"));
            stream.write(1);
        }
        ByteBuffer bytes = ByteBuffer.wrap(zip.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        int end = bytes.capacity() - 22 - comment.length();
        int directory = bytes.getInt(end + 16);
        bytes.putInt(end + 16, directory + block.length);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(bytes.array(), 0, directory);
            stream.write(block);
            stream.write(bytes.array(), directory, bytes.capacity() - directory);
        }
        return file.getPath();
    }

    /** A signing block of the given pairs, with both size copies and the magic. */
    static byte[] block(byte[]... pairs) {
        int length = 0;
        for (byte[] pair : pairs) {
            length += pair.length;
        }
        ByteBuffer block = ByteBuffer.allocate(length + 32).order(ByteOrder.LITTLE_ENDIAN);
        block.putLong(length + 24);
        for (byte[] pair : pairs) {
            block.put(pair);
        }
        block.putLong(length + 24).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        return block.array();
    }

    static byte[] pair(int id, long size, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        return ByteBuffer.allocate(12 + bytes.length).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(size).putInt(id).put(bytes).array();
    }
}
