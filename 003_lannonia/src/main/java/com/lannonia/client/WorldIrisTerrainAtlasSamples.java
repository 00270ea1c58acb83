package com.lannonia.client;

/** Visible-color predicate for Iris terrain-atlas samples. */
final class WorldIrisTerrainAtlasSamples {
    private WorldIrisTerrainAtlasSamples() {}

    /** Checks whether the eleven terrain-atlas samples show the expected opaque colored faces. */
    static boolean visible(int[] samples, boolean dark) {
        // Any other length is rejected rather than thrown on.
        if (samples.length != 11) return false;
        // The first nine samples must be fully opaque.
        for (int index = 0; index < 9; index++) {
            if ((samples[index] >>> 24) != 0xff) return false;
        }
        if (dark) {
            // Each of the first three samples must lead the other two in its own channel.
            for (int index = 0; index < 3; index++) {
                // Index 0 reads red (shift 16), index 1 green (shift 8), index 2 blue (shift 0).
                int sourceShift = 16 - index * 8;
                int source = (samples[index] >>> sourceShift) & 0xff;
                for (int other = 0; other < 3; other++) {
                    if (other == index) continue;
                    if (source < ((samples[other] >>> sourceShift) & 0xff) + 4) return false;
                }
            }
            // No color channel of the first ten samples may exceed 80.
            for (int index = 0; index < 10; index++) {
                for (int shift = 0; shift <= 16; shift += 8) {
                    if (((samples[index] >>> shift) & 0xff) > 80) return false;
                }
            }
        } else {
            // This compares channels within one sample: its own channel must reach 90 and beat
            // that sample's other channels by 50.
            for (int index = 0; index < 3; index++) {
                int dominant = (samples[index] >>> (16 - index * 8)) & 0xff;
                if (dominant < 90) return false;
                for (int other = 0; other < 3; other++) {
                    if (other != index && dominant < ((samples[index] >>> (16 - other * 8)) & 0xff) + 50) {
                        return false;
                    }
                }
            }
        }
        // Samples 4 to 7 must differ clearly from the hole sample at index 8.
        int hole = samples[8];
        for (int index = 4; index < 8; index++) {
            if (distance(samples[index], hole) < (dark ? 4 : 60)) return false;
        }
        return true;
    }

    /**
     * This is the largest per-byte difference, alpha included. Example: 0xff102030 and 0xff104030
     * are 32 apart.
     */
    private static int distance(int first, int second) {
        int distance = 0;
        for (int shift = 0; shift <= 24; shift += 8) {
            distance = Math.max(distance, Math.abs(((first >>> shift) & 0xff) - ((second >>> shift) & 0xff)));
        }
        return distance;
    }
}
