/*
 * Checks that a byte buffer holds a well-formed font or font-collection face by reading only
 * header and table-directory fields through absolute big-endian reads. For a "ttcf" collection, it
 * looks up the chosen face's offset in the collection header. Any other signature accepts only
 * index 0. It then checks the face's scaler type and table count, and checks each table record for
 * tag uniqueness and bounds. It requires cmap, head and maxp, then returns a Metadata summary.
 * Every malformed field ends in an IllegalArgumentException, not a partial result.
 */
package com.lannonia.api.gui;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Set;

/** Parses only the font container structure and never executes or retains font bytecode. */
public final class GuiOpenTypeValidator {
    private static final int TTCF = tag("ttcf");
    private static final int OTTO = tag("OTTO");
    private static final int TRUE = tag("true");
    private static final int TYP1 = tag("typ1");
    private static final int MAX_TABLES = 4096;
    private static final int MAX_COLLECTION_FACES = 256;

    private GuiOpenTypeValidator() {}

    public static Metadata validate(ByteBuffer source, int collectionIndex) {
        if (source == null) throw new IllegalArgumentException("Font data is required");
        // All later reads are absolute gets relative to base, on a view with its own position and
        // big-endian order, so the caller's buffer position is not moved.
        ByteBuffer data = source.asReadOnlyBuffer().order(ByteOrder.BIG_ENDIAN);
        int size = data.remaining();
        // The 12-byte minimum guarantees the signature read at base and a minimal face header fit
        // before any per-field range check.
        if (size < 12 || size > 32 * 1024 * 1024) {
            throw new IllegalArgumentException("Font resource size must be between 12 bytes and 32 MiB");
        }
        if (collectionIndex < 0) throw new IllegalArgumentException("Collection index must be non-negative");
        int base = data.position();
        int signature = data.getInt(base);
        int faceCount = 1;
        int faceOffset = 0;
        if (signature == TTCF) {
            requireRange(size, 0, 12);
            long count = Integer.toUnsignedLong(data.getInt(base + 8));
            if (count == 0 || count > MAX_COLLECTION_FACES) {
                throw new IllegalArgumentException("Invalid TTC face count: " + count);
            }
            faceCount = (int) count;
            // The offset array holds one 4-byte entry per face after the 12-byte collection
            // header. With at most 256 faces, it spans at most 1024 bytes.
            requireRange(size, 12, Math.multiplyExact(faceCount, 4));
            if (collectionIndex >= faceCount) {
                throw new IllegalArgumentException("TTC face index " + collectionIndex
                        + " is outside 0.." + (faceCount - 1));
            }
            // The face count was already checked not to exceed 256, and collectionIndex is below
            // it, so collectionIndex * 4 is at most 1020 and cannot overflow.
            long offset = Integer.toUnsignedLong(data.getInt(base + 12 + collectionIndex * 4));
            if (offset > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("TTC face offset is outside the resource");
            }
            faceOffset = (int) offset;
        } else if (collectionIndex != 0) {
            throw new IllegalArgumentException("A non-collection font only has face index 0");
        }
        // Example: size 100 and faceOffset 90 fails because 90 > 100 - 12. This rejects a
        // collection offset pointing past usable data.
        requireRange(size, faceOffset, 12);
        int flavor = data.getInt(base + faceOffset);
        if (flavor != 0x00010000 && flavor != OTTO && flavor != TRUE && flavor != TYP1) {
            throw new IllegalArgumentException("Unsupported OpenType scaler type 0x"
                    + Integer.toHexString(flavor));
        }
        int tableCount = Short.toUnsignedInt(data.getShort(base + faceOffset + 4));
        if (tableCount == 0 || tableCount > MAX_TABLES) {
            throw new IllegalArgumentException("Invalid OpenType table count: " + tableCount);
        }
        // faceOffset + 12 cannot overflow here, since the previous check ensured faceOffset <=
        // size - 12.
        requireRange(size, faceOffset + 12, Math.multiplyExact(tableCount, 16));
        Set<Integer> tags = new HashSet<>(tableCount);
        for (int i = 0; i < tableCount; i++) {
            // Each 16-byte record holds the tag at +0 and the offset and length at +8 and +12. The
            // field at +4 is not read.
            int record = base + faceOffset + 12 + i * 16;
            int table = data.getInt(record);
            if (!tags.add(table)) {
                throw new IllegalArgumentException("Duplicate OpenType table tag 0x"
                        + Integer.toHexString(table));
            }
            long offset = Integer.toUnsignedLong(data.getInt(record + 8));
            long length = Integer.toUnsignedLong(data.getInt(record + 12));
            // Table offsets are measured from base, the start of the whole resource, not from the
            // face. The sum is done in long, so two large unsigned values cannot wrap. Example:
            // size 1000, offset 900, length 200 gives 1100 > 1000 and fails.
            if (offset + length > size || offset + length < offset) {
                throw new IllegalArgumentException("OpenType table extends outside the font resource");
            }
        }
        if (!tags.contains(tag("cmap")) || !tags.contains(tag("head"))
                || !tags.contains(tag("maxp"))) {
            throw new IllegalArgumentException("Font is missing a required cmap, head, or maxp table");
        }
        return new Metadata(faceCount, collectionIndex, faceOffset, flavor, tableCount, Set.copyOf(tags));
    }

    /**
     * Packs four characters big-endian, keeping only the low 8 bits of each, so "head" becomes
     * h<<24 | e<<16 | a<<8 | d.
     */
    public static int tag(String value) {
        if (value == null || value.length() != 4) {
            throw new IllegalArgumentException("An OpenType tag contains exactly four characters");
        }
        return (value.charAt(0) & 0xff) << 24 | (value.charAt(1) & 0xff) << 16
                | (value.charAt(2) & 0xff) << 8 | (value.charAt(3) & 0xff);
    }

    private static void requireRange(int size, int offset, int length) {
        // Written as offset > size - length so offset + length is never computed and cannot
        // overflow. Example: size 12, offset 0, length 12 passes since 0 > 0 is false.
        if (offset < 0 || length < 0 || offset > size - length) {
            throw new IllegalArgumentException("Malformed font table range");
        }
    }

    public record Metadata(int collectionFaceCount, int collectionIndex, int faceOffset,
                    int flavor, int tableCount, Set<Integer> tableTags) {}
}
