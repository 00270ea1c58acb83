/*
 * Turns WOFF 1 web fonts into plain SFNT bytes and checks font containers against a size limit.
 * decodeWoff1 reads the 44-byte header and the 20-byte table entries, checks every size against
 * the file length and the limit, and sorts the tables by tag. It then writes an SFNT header and
 * directory and appends each table, either copied or inflated, padded to four bytes.
 * validateContainer decodes WOFF 1 and passes the result, or raw SFNT/TTC bytes, to
 * GuiOpenTypeValidator, but checks WOFF 2 only at header level.
 */
package com.lannonia.api.gui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.InflaterInputStream;

/** Decodes WOFF 1 fonts to SFNT bytes and validates web-font containers. */
final class GuiWebFontDecoder {
    private static final int WOFF = 0x774F4646;
    private static final int WOFF2 = 0x774F4632;
    private static final int TTCF = 0x74746366;
    private GuiWebFontDecoder() {}

    static boolean isWoff1(byte[] bytes) { return magic(bytes) == WOFF; }
    static boolean isWoff2(byte[] bytes) { return magic(bytes) == WOFF2; }

    /**
     * Expands a WOFF 1 payload to SFNT bytes.
     * Header dimensions, table offsets, packed lengths and decompressed lengths are checked against the
     * file size and the given limit.
     */
    static byte[] decodeWoff1(byte[] source, int maximumBytes) throws IOException {
        // Input that is not WOFF 1 is returned unchanged.
        if (!isWoff1(source)) return source;
        ByteBuffer input = ByteBuffer.wrap(source).order(ByteOrder.BIG_ENDIAN);
        if (source.length < 44) throw new IOException("Truncated WOFF header");
        input.position(4);
        int flavor = input.getInt();
        // Header fields after the magic are flavor, total length, table count, a skipped reserved
        // short and the SFNT size.
        long declaredLength = Integer.toUnsignedLong(input.getInt());
        int tableCount = Short.toUnsignedInt(input.getShort());
        input.getShort();
        long sfntSize = Integer.toUnsignedLong(input.getInt());
        // The declared length must equal the array length, there must be 1 to 4096 tables, the
        // SFNT size must fit its own header and directory and stay within the limit, and the WOFF
        // directory must fit in the file.
        if (declaredLength != source.length || tableCount == 0 || tableCount > 4096
            || sfntSize < 12 + (long) tableCount * 16 || sfntSize > maximumBytes
            || 44 + (long) tableCount * 20 > source.length) throw new IOException("Invalid WOFF dimensions");
        if (flavor == TTCF) throw new IOException("WOFF collections are not supported by the WOFF 1 format");

        input.position(44);
        ArrayList<Table> tables = new ArrayList<>(tableCount);
        for (int index = 0; index < tableCount; index++) {
            int tag = input.getInt();
            long offset = Integer.toUnsignedLong(input.getInt());
            long compressedLength = Integer.toUnsignedLong(input.getInt());
            long originalLength = Integer.toUnsignedLong(input.getInt());
            int checksum = input.getInt();
            // An entry is rejected when it is empty, larger packed than unpacked, runs past the
            // end of the file or unpacks beyond the limit.
            if (compressedLength == 0 || compressedLength > originalLength
                || offset + compressedLength > source.length || originalLength > maximumBytes)
                throw new IOException("Invalid WOFF table bounds");
            tables.add(new Table(tag, Math.toIntExact(offset), Math.toIntExact(compressedLength),
                Math.toIntExact(originalLength), checksum));
        }
        // The SFNT table directory is written in tag order.
        tables.sort(Comparator.comparingInt(Table::tag));

        // Standard SFNT search fields; with 10 tables the power is 8, searchRange is 128,
        // entrySelector is 3 and rangeShift is 160 - 128 = 32.
        int searchPower = Integer.highestOneBit(tableCount);
        int searchRange = searchPower * 16;
        int entrySelector = Integer.numberOfTrailingZeros(searchPower);
        int rangeShift = tableCount * 16 - searchRange;
        ByteBuffer output = ByteBuffer.allocate(Math.toIntExact(sfntSize)).order(ByteOrder.BIG_ENDIAN);
        output.putInt(flavor).putShort((short) tableCount).putShort((short) searchRange)
            .putShort((short) entrySelector).putShort((short) rangeShift);
        // Table data starts right after the 12-byte header and 16-byte directory entries, for
        // example at 172 for 10 tables.
        int tableDataOffset = 12 + tableCount * 16;
        ArrayList<byte[]> decoded = new ArrayList<>(tableCount);
        for (Table table : tables) {
            // Equal packed and unpacked lengths mean the table was stored without compression.
            byte[] bytes = table.compressedLength == table.originalLength
                ? Arrays.copyOfRange(source, table.offset, table.offset + table.originalLength)
                : inflate(source, table, maximumBytes);
            decoded.add(bytes);
            output.putInt(table.tag).putInt(table.checksum).putInt(tableDataOffset)
                .putInt(table.originalLength);
            // Each table starts on a four-byte boundary, so a table ending at 173 moves the next
            // offset to 176.
            tableDataOffset = align4(Math.addExact(tableDataOffset, table.originalLength));
        }
        // The padded total must fill the declared SFNT size exactly, and the writes below then
        // fill the buffer.
        if (tableDataOffset != output.capacity()) throw new IOException("WOFF decoded size does not match its header");
        for (byte[] table : decoded) {
            output.put(table);
            while ((output.position() & 3) != 0) output.put((byte) 0);
        }
        return output.array();
    }

    /**
     * Checks that the bytes are a WOFF 1, WOFF 2 or SFNT/TTC font within the given size limit.
     * WOFF 2 sources are only checked at header level.
     */
    static void validateContainer(byte[] bytes, int maximumBytes) throws IOException {
        if (isWoff1(bytes)) {
            byte[] decoded = decodeWoff1(bytes, maximumBytes);
            try {
                GuiOpenTypeValidator.validate(ByteBuffer.wrap(decoded), 0);
            } catch (IllegalArgumentException error) {
                throw new IOException("Font is not a validated SFNT/TTC or web-font source", error);
            }
            return;
        }
        if (isWoff2(bytes)) {
            // The WOFF 2 header is 48 bytes, with total length, table count, a reserved short and
            // the decoded size starting at offset 8.
            if (bytes.length < 48) throw new IOException("Truncated WOFF2 header");
            ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
            header.position(8);
            long length = Integer.toUnsignedLong(header.getInt());
            int tables = Short.toUnsignedInt(header.getShort());
            header.getShort();
            long decodedSize = Integer.toUnsignedLong(header.getInt());
            if (length != bytes.length || tables == 0 || tables > 4096 || decodedSize < 12
                || decodedSize > maximumBytes) throw new IOException("Invalid WOFF2 dimensions");
            return;
        }
        // Anything else must pass validation as a raw SFNT or TTC, and validator errors are
        // rethrown as IOException.
        try {
            GuiOpenTypeValidator.validate(ByteBuffer.wrap(bytes), 0);
        } catch (IllegalArgumentException error) {
            throw new IOException("Font is not a validated SFNT/TTC or web-font source", error);
        }
    }

    private static byte[] inflate(byte[] source, Table table, int maximumBytes) throws IOException {
        try (InflaterInputStream input = new InflaterInputStream(
                new ByteArrayInputStream(source, table.offset, table.compressedLength));
             ByteArrayOutputStream output = new ByteArrayOutputStream(table.originalLength)) {
            // Reading one byte past the expected length shows any extra output without inflating
            // the whole stream.
            byte[] decoded = input.readNBytes(Math.min(maximumBytes, table.originalLength) + 1);
            // Output that is too short, too long or followed by more data fails the table.
            if (decoded.length != table.originalLength || input.read() != -1)
                throw new IOException("WOFF table decompressed to an unexpected size");
            output.write(decoded);
            return output.toByteArray();
        }
    }

    private static int magic(byte[] bytes) {
        // Arrays shorter than four bytes have no magic number and yield 0.
        return bytes.length < 4 ? 0 : ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).getInt();
    }

    /**
     * Rounds up to a multiple of four and throws ArithmeticException on int overflow.
     */
    private static int align4(int value) { return (Math.addExact(value, 3)) & ~3; }

    /**
     * Offset and lengths point into the WOFF source, while checksum is copied into the SFNT
     * directory.
     */
    private record Table(int tag, int offset, int compressedLength, int originalLength, int checksum) {}
}
