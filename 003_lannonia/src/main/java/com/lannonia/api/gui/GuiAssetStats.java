/*
 * Snapshot of GUI asset cache sizes, byte estimates and decode-budget counters.
 */
package com.lannonia.api.gui;

public record GuiAssetStats(
    int cachedEntries,
    long residentCpuBytes,
    long residentGpuBytes,
    long reservedDecodeBytes,
    long peakReservedDecodeBytes,
    int deferredLoads
) {
}
