/*
 * Stores a box as a center plus three non-negative sizes and builds a class_238 from them on
 * demand. WireBox3D keeps one instance and rebuilds the box on each render.
 */
package com.lannonia.api;

import net.minecraft.class_238;
import net.minecraft.class_243;

final class WorldBounds {
    private class_243 center = class_243.field_1353;
    private double sizeX = 1.0;
    private double sizeY = 1.0;
    private double sizeZ = 1.0;

    class_243 center() {
        return this.center;
    }

    WorldBounds center(class_243 center) {
        this.center = center;
        return this;
    }

    WorldBounds center(double x, double y, double z) {
        this.center = new class_243(x, y, z);
        return this;
    }

    WorldBounds size(double sizeX, double sizeY, double sizeZ) {
        // Negative sizes clamp to zero, which gives a flat or point box instead of inverted
        // corners.
        this.sizeX = Math.max(0.0, sizeX);
        this.sizeY = Math.max(0.0, sizeY);
        this.sizeZ = Math.max(0.0, sizeZ);
        return this;
    }

    WorldBounds bounds(class_238 box) {
        // Both the center and the sizes come from the box, replacing any earlier size call.
        this.center = box.method_1005();
        this.sizeX = Math.max(0.0, box.method_17939());
        this.sizeY = Math.max(0.0, box.method_17940());
        this.sizeZ = Math.max(0.0, box.method_17941());
        return this;
    }

    class_238 toAabb() {
        // Example: a center of (10, 64, -3) with sizes 2, 1 and 4 gives corners (9, 63.5, -5) and
        // (11, 64.5, -1).
        double halfX = this.sizeX * 0.5;
        double halfY = this.sizeY * 0.5;
        double halfZ = this.sizeZ * 0.5;
        return new class_238(
                this.center.field_1352 - halfX,
                this.center.field_1351 - halfY,
                this.center.field_1350 - halfZ,
                this.center.field_1352 + halfX,
                this.center.field_1351 + halfY,
                this.center.field_1350 + halfZ);
    }
}
