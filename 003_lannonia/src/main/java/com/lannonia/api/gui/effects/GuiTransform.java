/*
 * Holds an immutable list of 2D and 3D transform operations and resolves it about an origin point
 * inside a reference rectangle. Resolution goes through narrower and narrower forms: a composed
 * 4×4 matrix, then a 3×3 homography of the z=0 plane, then an affine matrix when there is no
 * perspective row, then a scale-and-offset when there is no rotation or skew. Each resolve step
 * returns empty when its result is non-finite, singular or not of the narrower form, so callers
 * can fall back to a wider form. isBackFacing repeats the same composition to test the orientation
 * of the plane. Operations are multiplied left to right in list order, so the last operation in
 * the list is the first one applied to a point.
 */
package com.lannonia.api.gui.effects;

import com.lannonia.api.gui.GuiRect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class GuiTransform {
    public static final GuiTransform NONE = new GuiTransform(List.of());
    /**
     * Shared tolerance for the singularity, horizon, zero-entry and back-facing checks below.
     */
    private static final float EPSILON = 0.00001f;

    private final List<Operation> operations;

    public GuiTransform(List<? extends Operation> operations) {
        // List.copyOf makes the stored list unmodifiable and throws if any element is null.
        this.operations = List.copyOf(Objects.requireNonNull(operations, "operations"));
    }

    public static GuiTransform of(Operation... operations) { return new GuiTransform(Arrays.asList(operations)); }

    public static GuiTransform translate(float x, float y) { return of(new Translate(x, y)); }

    public static GuiTransform scale(float scale) { return scale(scale, scale); }

    public static GuiTransform scale(float x, float y) { return of(new Scale(x, y)); }

    public static GuiTransform rotate(float degrees) { return of(new Rotate(degrees)); }

    /**
     * Because operations are multiplied on the right, the appended operation acts on points before
     * the existing ones. Example: translate(10, 0).then(new Scale(2, 2)) maps (1, 0) to (12, 0).
     */
    public GuiTransform then(Operation operation) {
        ArrayList<Operation> copy = new ArrayList<>(operations);
        copy.add(Objects.requireNonNull(operation, "operation"));
        return new GuiTransform(copy);
    }

    public List<Operation> operations() { return operations; }

    public boolean isNone() { return operations.isEmpty(); }

    public Optional<AxisAligned> resolveAxisAligned(GuiRect reference, GuiTransformOrigin origin) {
        Optional<Affine> resolved = resolveAffine(reference, origin);
        if (resolved.isEmpty()) return Optional.empty();
        Affine matrix = resolved.orElseThrow();
        // A non-zero b or c means rotation or skew is present, which cannot be expressed as
        // per-axis scale plus offset.
        if (Math.abs(matrix.b) > EPSILON || Math.abs(matrix.c) > EPSILON) return Optional.empty();
        return Optional.of(new AxisAligned(matrix.a, matrix.d, matrix.tx, matrix.ty));
    }

    public Optional<Affine> resolveAffine(GuiRect reference, GuiTransformOrigin origin) {
        Optional<Projective> projective = resolveProjective(reference, origin);
        // asAffine gives empty when the homography has a perspective row, so this narrows the
        // result only for planar results.
        return projective.flatMap(Projective::asAffine);
    }

    public Optional<Projective> resolveProjective(GuiRect reference, GuiTransformOrigin origin) {
        Objects.requireNonNull(reference, "reference");
        Objects.requireNonNull(origin, "origin");
        Matrix4 matrix = Matrix4.IDENTITY;
        for (Operation operation : operations) matrix = matrix.multiply(matrix4(operation));
        // Checks finiteness before conjugating, so overflow from the operations alone is rejected
        // early.
        if (!matrix.finite()) return Optional.empty();
        // The origin is a fraction of the rectangle. Example: reference (100, 50, 200, 100) with
        // origin 0.5, 0.5 gives the pivot (200, 100).
        float cx = reference.x() + reference.width() * origin.x();
        float cy = reference.y() + reference.height() * origin.y();
        // Conjugating by the pivot translation makes the transform act about (cx, cy) instead of
        // (0, 0). For example, a uniform scale then leaves (200, 100) fixed.
        Matrix4 resolved = Matrix4.translation(cx, cy, 0).multiply(matrix).multiply(Matrix4.translation(-cx, -cy, 0));
        // Only rows and columns 0, 1 and 3 are kept. Input z is 0 for points on the plane, so
        // column 2 contributes nothing, and the output z row is depth only. What remains maps (x,
        // y, 1) to homogeneous 2D.
        Projective projective = new Projective(
                resolved.get(0, 0), resolved.get(0, 1), resolved.get(0, 3),
                resolved.get(1, 0), resolved.get(1, 1), resolved.get(1, 3),
                resolved.get(3, 0), resolved.get(3, 1), resolved.get(3, 3)
        );
        // A near-zero determinant means the plane collapses to a line. For example, scale 0, or a
        // 90° rotation about the y axis, which sends every x to 0.
        return projective.finite() && Math.abs(projective.determinant()) > EPSILON
                ? Optional.of(projective)
                : Optional.empty();
    }

    public boolean isBackFacing(GuiRect reference, GuiTransformOrigin origin) {
        Objects.requireNonNull(reference, "reference");
        Objects.requireNonNull(origin, "origin");
        Matrix4 matrix = Matrix4.IDENTITY;
        for (Operation operation : operations) matrix = matrix.multiply(matrix4(operation));
        float cx = reference.x() + reference.width() * origin.x();
        float cy = reference.y() + reference.height() * origin.y();
        matrix = Matrix4.translation(cx, cy, 0).multiply(matrix).multiply(Matrix4.translation(-cx, -cy, 0));
        // Laplace expansion along row 0, with alternating signs, gives the full 4×4 determinant.
        float determinant = 0.0f;
        for (int column = 0; column < 4; column++) {
            determinant += (column % 2 == 0 ? 1.0f : -1.0f)
                    * matrix.get(0, column) * minor(matrix, 0, column);
        }
        // minor(2,2)/determinant is the z-to-z entry of the inverse matrix. A negative entry
        // counts as back-facing. Example: Rotate3d(0, 1, 0, 180) gives diag(−1, 1, −1, 1), with
        // determinant 1 and minor −1, so the result is true. Non-finite or singular matrices
        // return false.
        return matrix.finite() && Math.abs(determinant) > EPSILON
                && minor(matrix, 2, 2) / determinant < -EPSILON;
    }

    /**
     * Copies the 3×3 submatrix that remains after skipping one row and one column, in row-major
     * order, then expands it along its first row.
     */
    private static float minor(Matrix4 matrix, int excludedRow, int excludedColumn) {
        float[] values = new float[9];
        int index = 0;
        for (int row = 0; row < 4; row++) {
            if (row == excludedRow) continue;
            for (int column = 0; column < 4; column++) {
                if (column != excludedColumn) values[index++] = matrix.get(row, column);
            }
        }
        return values[0] * (values[4] * values[8] - values[5] * values[7])
                - values[1] * (values[3] * values[8] - values[5] * values[6])
                + values[2] * (values[3] * values[7] - values[4] * values[6]);
    }

    /**
     * Being sealed lets the switch in matrix4 cover every case without a default. A new operation
     * type must be added to permits and to both switches.
     */
    public sealed interface Operation
            permits Translate, Scale, Rotate, Skew, Matrix2d, Translate3d, Scale3d, Rotate3d, Perspective {}

    public record Translate(float x, float y) implements Operation {
        /**
         * Each compact constructor rejects NaN and infinite values, so bad input fails when an
         * operation is built rather than when it is resolved.
         */
        public Translate { GuiTransform.finite(x, y); }
    }

    public record Scale(float x, float y) implements Operation {
        public Scale { GuiTransform.finite(x, y); }
    }

    public record Rotate(float degrees) implements Operation {
        public Rotate { GuiTransform.finite(degrees); }
    }

    public record Skew(float xDegrees, float yDegrees) implements Operation {
        public Skew { GuiTransform.finite(xDegrees, yDegrees); }
    }

    public record Matrix2d(float a, float b, float c, float d, float tx, float ty) implements Operation {
        public Matrix2d { GuiTransform.finite(a, b, c, d, tx, ty); }
    }

    public record Translate3d(float x, float y, float z) implements Operation {
        public Translate3d { GuiTransform.finite(x, y, z); }
    }

    public record Scale3d(float x, float y, float z) implements Operation {
        public Scale3d { GuiTransform.finite(x, y, z); }
    }

    /**
     * (x, y, z) is the rotation axis. Matrix4.rotation normalises it and treats a near-zero axis
     * as identity.
     */
    public record Rotate3d(float x, float y, float z, float degrees) implements Operation {
        public Rotate3d { GuiTransform.finite(x, y, z, degrees); }
    }

    public record Perspective(float depth) implements Operation {
        public Perspective {
            // Depth must be positive because the perspective matrix divides by it, as −1/depth.
            if (!Float.isFinite(depth) || depth <= 0) {
                throw new IllegalArgumentException("Perspective depth must be finite and positive");
            }
        }
    }

    public record AxisAligned(float scaleX, float scaleY, float offsetX, float offsetY) {
        public AxisAligned {
            GuiTransform.finite(scaleX, scaleY, offsetX, offsetY);
            // Near-zero scales are rejected so that the divisions in inverse stay defined.
            if (Math.abs(scaleX) <= EPSILON || Math.abs(scaleY) <= EPSILON) {
                throw new IllegalArgumentException("Resolved transform must be invertible");
            }
        }

        public Point transform(float x, float y) {
            return new Point(x * scaleX + offsetX, y * scaleY + offsetY);
        }

        public Point inverse(float x, float y) {
            return new Point((x - offsetX) / scaleX, (y - offsetY) / scaleY);
        }
    }

    public record Point(float x, float y) {}

    public record Affine(float a, float b, float c, float d, float tx, float ty) {
        private static final Affine IDENTITY = new Affine(1, 0, 0, 1, 0, 0);

        public Affine {
            GuiTransform.finite(a, b, c, d, tx, ty);
        }

        public Point transform(float x, float y) {
            // Column convention: (a, b) is the image of the x unit vector and (c, d) is the image
            // of the y unit vector.
            return new Point(a * x + c * y + tx, b * x + d * y + ty);
        }

        public Point inverse(float x, float y) {
            float determinant = determinant();
            // Unlike the resolve methods, a singular matrix throws here instead of yielding empty.
            if (Math.abs(determinant) <= EPSILON) throw new IllegalStateException("Cannot invert a singular transform");
            float translatedX = x - tx;
            float translatedY = y - ty;
            return new Point((d * translatedX - c * translatedY) / determinant,
                    (-b * translatedX + a * translatedY) / determinant);
        }

        public Affine inverse() {
            float determinant = determinant();
            if (Math.abs(determinant) <= EPSILON) throw new IllegalStateException("Cannot invert a singular transform");
            // The 2×2 inverse is the adjugate divided by the determinant, and the new translation
            // is −A⁻¹·t. Example: (2, 0, 0, 2, 10, 0) inverts to (0.5, 0, 0, 0.5, −5, 0).
            float inverseA = d / determinant;
            float inverseB = -b / determinant;
            float inverseC = -c / determinant;
            float inverseD = a / determinant;
            return new Affine(inverseA, inverseB, inverseC, inverseD,
                    -(inverseA * tx + inverseC * ty), -(inverseB * tx + inverseD * ty));
        }

        /**
         * The result applies right first and this second.
         */
        public Affine multiply(Affine right) {
            Objects.requireNonNull(right, "right");
            return new Affine(
                    a * right.a + c * right.b,
                    b * right.a + d * right.b,
                    a * right.c + c * right.d,
                    b * right.c + d * right.d,
                    a * right.tx + c * right.ty + tx,
                    b * right.tx + d * right.ty + ty
            );
        }

        public float determinant() { return a * d - b * c; }

        public boolean finite() { return GuiTransform.allFinite(a, b, c, d, tx, ty); }
    }

    public record Projective(
            float h00,
            float h01,
            float h02,
            float h10,
            float h11,
            float h12,
            float h20,
            float h21,
            float h22
    ) {
        public Projective {
            GuiTransform.finite(h00, h01, h02, h10, h11, h12, h20, h21, h22);
        }

        public Point transform(float x, float y) {
            // Computes the homogeneous w. Dividing by it is what produces foreshortening.
            float denominator = h20 * x + h21 * y + h22;
            // When w is near zero the point would map to infinity, so this throws instead.
            if (Math.abs(denominator) <= EPSILON)
                throw new IllegalStateException("Point lies on the projective horizon");
            return new Point(
                    (h00 * x + h01 * y + h02) / denominator,
                    (h10 * x + h11 * y + h12) / denominator
            );
        }

        public Point inverse(float x, float y) {
            // Rebuilds the inverse on every call and throws when the matrix is singular.
            return inverted().transform(x, y);
        }

        public Optional<Affine> asAffine() {
            // The result is affine only when the bottom row is (0, 0, non-zero). Dividing by h22
            // normalises it to 1.
            if (Math.abs(h20) > EPSILON || Math.abs(h21) > EPSILON || Math.abs(h22) <= EPSILON) {
                return Optional.empty();
            }
            // Affine's b is row 1 column 0 and its c is row 0 column 1, so h10 and h01 go in that
            // order.
            float scale = 1.0f / h22;
            return Optional.of(new Affine(
                    h00 * scale,
                    h10 * scale,
                    h01 * scale,
                    h11 * scale,
                    h02 * scale,
                    h12 * scale
            ));
        }

        /**
         * Row-major 3×3 product, this × right, so right is applied to points first.
         */
        public Projective multiply(Projective right) {
            Objects.requireNonNull(right, "right");
            float[] left = {h00, h01, h02, h10, h11, h12, h20, h21, h22};
            float[] other = {right.h00, right.h01, right.h02, right.h10, right.h11,
                    right.h12, right.h20, right.h21, right.h22};
            float[] result = new float[9];
            for (int row = 0; row < 3; row++) {
                for (int column = 0; column < 3; column++) {
                    for (int index = 0; index < 3; index++) {
                        result[row * 3 + column] += left[row * 3 + index] * other[index * 3 + column];
                    }
                }
            }
            return new Projective(result[0], result[1], result[2], result[3], result[4],
                    result[5], result[6], result[7], result[8]);
        }

        public float determinant() {
            return h00 * (h11 * h22 - h12 * h21)
                    - h01 * (h10 * h22 - h12 * h20)
                    + h02 * (h10 * h21 - h11 * h20);
        }

        public boolean finite() { return GuiTransform.allFinite(h00, h01, h02, h10, h11,
                h12, h20, h21, h22); }

        public Projective inverted() {
            float determinant = determinant();
            if (Math.abs(determinant) <= EPSILON) {
                throw new IllegalStateException("Cannot invert a singular projective transform");
            }
            // The inverse is the adjugate, the transposed cofactors, times 1/determinant.
            float inverse = 1.0f / determinant;
            return new Projective(
                    (h11 * h22 - h12 * h21) * inverse,
                    (h02 * h21 - h01 * h22) * inverse,
                    (h01 * h12 - h02 * h11) * inverse,
                    (h12 * h20 - h10 * h22) * inverse,
                    (h00 * h22 - h02 * h20) * inverse,
                    (h02 * h10 - h00 * h12) * inverse,
                    (h10 * h21 - h11 * h20) * inverse,
                    (h01 * h20 - h00 * h21) * inverse,
                    (h00 * h11 - h01 * h10) * inverse
            );
        }
    }

    /**
     * Reduces an operation to a 2D affine matrix where possible. A Translate3d with non-zero z, a
     * Scale3d with z other than 1, a Rotate3d not about the z axis and any Perspective all give
     * null. Example: Rotate3d(0, 0, −1, 30) becomes a Rotate of −30°.
     */
    private static Affine matrix(Operation operation) {
        return switch (operation) {
            case Translate translate -> new Affine(1, 0, 0, 1, translate.x(), translate.y());
            case Scale scale -> new Affine(scale.x(), 0, 0, scale.y(), 0, 0);
            case GuiTransform.Rotate rotate -> {
                double radians = Math.toRadians(rotate.degrees());
                float cosine = (float) Math.cos(radians);
                float sine = (float) Math.sin(radians);
                yield new Affine(cosine, sine, -sine, cosine, 0, 0);
            }
            case GuiTransform.Skew skew -> new Affine(1, (float) Math.tan(Math.toRadians(skew.yDegrees())),
                    (float) Math.tan(Math.toRadians(skew.xDegrees())), 1, 0, 0);
            case Matrix2d value -> new Affine(value.a(), value.b(), value.c(), value.d(), value.tx(), value.ty());
            case Translate3d translate -> translate.z() == 0 ? new Affine(1, 0, 0, 1, translate.x(), translate.y()) : null;
            case Scale3d scale -> scale.z() == 1 ? new Affine(scale.x(), 0, 0, scale.y(), 0, 0) : null;
            case Rotate3d rotate -> rotate.x() == 0 && rotate.y() == 0 && rotate.z() != 0
                    ? matrix(new Rotate(rotate.degrees() * Math.signum(rotate.z())))
                    : null;
            case Perspective ignored -> null;
        };
    }

    private static Matrix4 matrix4(Operation operation) {
        return switch (operation) {
            case Translate translate -> Matrix4.translation(translate.x(), translate.y(), 0);
            case Scale scale -> Matrix4.scale(scale.x(), scale.y(), 1);
            case Rotate rotate -> Matrix4.rotation(0, 0, 1, rotate.degrees());
            // Row 0 gives x' = x + tan(xDegrees)·y and row 1 gives y' = tan(yDegrees)·x + y, the
            // same layout that matrix uses for skew.
            case Skew skew -> new Matrix4(new float[]{
                    1, (float) Math.tan(Math.toRadians(skew.xDegrees())), 0, 0,
                    (float) Math.tan(Math.toRadians(skew.yDegrees())), 1, 0, 0,
                    0, 0, 1, 0,
                    0, 0, 0, 1
            });
            // Row-major layout of the Matrix2d column convention, with a and c on row 0 beside tx.
            case Matrix2d value -> new Matrix4(new float[]{
                    value.a(), value.c(), 0, value.tx(),
                    value.b(), value.d(), 0, value.ty(),
                    0, 0, 1, 0,
                    0, 0, 0, 1
            });
            case Translate3d translate -> Matrix4.translation(translate.x(), translate.y(), translate.z());
            case Scale3d scale -> Matrix4.scale(scale.x(), scale.y(), scale.z());
            case Rotate3d rotate -> Matrix4.rotation(rotate.x(), rotate.y(), rotate.z(), rotate.degrees());
            case Perspective perspective -> Matrix4.perspective(perspective.depth());
        };
    }

    private record Matrix4(float[] values) {
        private static final Matrix4 IDENTITY = new Matrix4(new float[]{
                1, 0, 0, 0,
                0, 1, 0, 0,
                0, 0, 1, 0,
                0, 0, 0, 1
        });

        private Matrix4 {
            // Clones the incoming array so later changes to the caller's array do not alter this
            // matrix.
            values = values.clone();
            if (values.length != 16) throw new IllegalArgumentException("A 4D transform needs sixteen values");
        }

        private static Matrix4 translation(float x, float y, float z) {
            return new Matrix4(new float[]{1, 0, 0, x, 0, 1, 0, y, 0, 0, 1, z, 0, 0, 0, 1});
        }

        private static Matrix4 scale(float x, float y, float z) {
            return new Matrix4(new float[]{x, 0, 0, 0, 0, y, 0, 0, 0, 0, z, 0, 0, 0, 0, 1});
        }

        private static Matrix4 rotation(float x, float y, float z, float degrees) {
            // Normalises the axis and then builds the axis-angle (Rodrigues) rotation matrix.
            float length = (float) Math.sqrt(x * x + y * y + z * z);
            if (length <= EPSILON) return IDENTITY;
            x /= length;
            y /= length;
            z /= length;
            double radians = Math.toRadians(degrees);
            float cosine = (float) Math.cos(radians);
            float sine = (float) Math.sin(radians);
            float complement = 1 - cosine;
            return new Matrix4(new float[]{
                    cosine + x * x * complement, x * y * complement - z * sine, x * z * complement + y * sine, 0,
                    y * x * complement + z * sine, cosine + y * y * complement, y * z * complement - x * sine, 0,
                    z * x * complement - y * sine, z * y * complement + x * sine, cosine + z * z * complement, 0,
                    0, 0, 0, 1
            });
        }

        private static Matrix4 perspective(float depth) {
            // −1/depth in row 3 makes w = 1 − z/depth. A point at z = depth/2 gets w 0.5, so its x
            // and y double after division.
            return new Matrix4(new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, -1 / depth, 1});
        }

        private float get(int row, int column) {
            // Values are stored row-major.
            return values[row * 4 + column];
        }

        private Matrix4 multiply(Matrix4 right) {
            float[] result = new float[16];
            for (int row = 0; row < 4; row++) {
                for (int column = 0; column < 4; column++) {
                    float value = 0;
                    // Row-by-column sum giving this × right.
                    for (int index = 0; index < 4; index++) value += get(row, index) * right.get(index, column);
                    result[row * 4 + column] = value;
                }
            }
            return new Matrix4(result);
        }

        private boolean finite() { return GuiTransform.allFinite(values); }
    }

    private static void finite(float... values) {
        // Throws for constructors, while allFinite below returns a boolean for the checks that
        // produce empty results.
        for (float value : values) if (!Float.isFinite(value)) throw new IllegalArgumentException("Transform values must be finite");
    }

    private static boolean allFinite(float... values) {
        for (float value : values) if (!Float.isFinite(value)) return false;
        return true;
    }
}
