/*
 * Turns an SVG-style path string into one rotate-plus-translate affine that places an anchor point
 * of a reference rectangle at a chosen fraction of the way along the path. resolveAffine parses
 * the string into a flat list of straight segments, tessellating curves and arcs as it goes. It
 * then sums their lengths, samples the position and unit tangent at distance times that total, and
 * builds the matrix from the sample, the anchor and the rotation mode. flattenedPoints exposes the
 * same segments as a polyline. Nothing is cached, so each call parses again, and a malformed path
 * yields an empty Optional rather than an exception.
 */
package com.lannonia.api.gui.effects;

import com.lannonia.api.gui.GuiRect;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Immutable path and alignment data for translate/rotate-only motion.
 * Supported SVG commands are M, L, H, V, C, S, Q, T, A, and Z. Arcs use SVG endpoint-to-center conversion.
 * An empty path resolves to the identity affine.
 * {@code anchorX} and {@code anchorY} are fractions of the reference rectangle;
 * they control only path alignment and rotation center.
 */
public record GuiMotionPath(String path, float distance, float anchorX, float anchorY,
                                   Rotation rotation, float rotationDegrees) {
    /**
     * Has an empty path, a centred anchor and a fixed zero rotation, so isNone is true and
     * resolveAffine returns the identity.
     */
    public static final GuiMotionPath NONE = new GuiMotionPath("", 0.0f, 0.5f, 0.5f,
            Rotation.FIXED, 0.0f);

    /**
     * Trims the path so a whitespace-only string counts as none. Anchors are not limited to 0..1,
     * so an anchor may lie outside the rectangle. A distance outside 0..1 extrapolates past the
     * ends of the path (see sample).
     */
    public GuiMotionPath {
        path = Objects.requireNonNull(path, "path").trim();
        if (!Float.isFinite(distance) || !Float.isFinite(anchorX) || !Float.isFinite(anchorY)
                || !Float.isFinite(rotationDegrees)) {
            throw new IllegalArgumentException("Motion-path values must be finite");
        }
        rotation = Objects.requireNonNull(rotation, "rotation");
    }

    public boolean isNone() {
        return path.isEmpty();
    }

    /**
     * The result is empty when the path does not parse or yields no segments. The identity case is
     * a present value, so callers can tell no motion apart from an unusable path.
     */
    public Optional<GuiTransform.Affine> resolveAffine(GuiRect reference) {
        Objects.requireNonNull(reference, "reference");
        if (isNone()) return Optional.of(new GuiTransform.Affine(1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f));
        Optional<List<Segment>> parsed = parse(path);
        // A path made only of moves, such as "M 10 10", parses to an empty list and lands here.
        if (parsed.isEmpty() || parsed.orElseThrow().isEmpty()) return Optional.empty();
        List<Segment> segments = parsed.orElseThrow();
        float total = 0.0f;
        for (Segment segment : segments) total += segment.length();
        if (total <= 1e-05f) return Optional.empty();
        // Turns the fraction into a length along the path: 0.25 of a 200-unit path samples 50
        // units in.
        Sample sample = sample(segments, distance * total, total);
        // Path coordinates are offsets from the reference rectangle's x and y, not absolute
        // positions.
        float targetX = reference.x() + sample.x;
        float targetY = reference.y() + sample.y;
        float anchorX = reference.x() + reference.width() * this.anchorX;
        float anchorY = reference.y() + reference.height() * this.anchorY;
        // Gives the direction of travel in degrees: a unit tangent of (0,1) gives 90.
        float autoAngle = (float) Math.toDegrees(Math.atan2(sample.tangentY, sample.tangentX));
        // rotationDegrees is added in every mode. AUTO follows the tangent, AUTO_REVERSE faces the
        // opposite way, and FIXED ignores the tangent.
        float rotation = switch (this.rotation) {
            case AUTO -> autoAngle + rotationDegrees;
            case AUTO_REVERSE -> autoAngle + 180.0f + rotationDegrees;
            case FIXED -> rotationDegrees;
        };
        double radians = Math.toRadians(rotation);
        float cos = (float) Math.cos(radians);
        float sin = (float) Math.sin(radians);
        // Example: a reference of x=10, y=20, 100x50 with anchors 0.5 puts the anchor at (60,45).
        // With "M0 0 L100 0" and distance 0.5, the sample is (50,0), so the target is (60,20) and
        // the translation is (0,-25).
        float translateX = targetX - anchorX;
        float translateY = targetY - anchorY;
        // The last two terms equal the target minus the anchor rotated by (cos, sin). The anchor
        // spins in place and then lands on the path point. In the example above with rotation 0
        // they come to 0 and -25.
        return Optional.of(new GuiTransform.Affine(cos, sin, -sin, cos,
                anchorX + translateX - cos * anchorX + sin * anchorY,
                anchorY + translateY - sin * anchorX - cos * anchorY));
    }

    /**
     * Returns empty on any syntax error, so one bad token discards the whole path.
     */
    private static Optional<List<Segment>> parse(String data) {
        ArrayList<String> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(data);
        int cursor = 0;
        // The text between tokens may hold only whitespace and commas. "M0 0 X5" fails because X
        // is not a token, so its gap is not a separator.
        while (matcher.find()) {
            if (!separator(data, cursor, matcher.start())) return Optional.empty();
            tokens.add(matcher.group());
            cursor = matcher.end();
        }
        // Trailing text after the last token is rejected too, as is a string with no tokens at
        // all.
        if (!separator(data, cursor, data.length()) || tokens.isEmpty()) return Optional.empty();

        ArrayList<Segment> segments = new ArrayList<>();
        int index = 0;
        // command is the active letter, and 0 means none is active. x and y are the current point,
        // and startX and startY are where the subpath began for Z.
        char command = 0;
        float x = 0.0f;
        float y = 0.0f;
        float startX = 0.0f;
        float startY = 0.0f;
        // Holds the last curve control point, which a following S or T reflects.
        float control_x = 0.0f;
        float control_y = 0.0f;
        // Holds the upper-case letter of the last command run, which decides whether S and T
        // reflect control_x and control_y.
        char previous = 0;
        // Becomes true at the first M and is never cleared. Drawing commands before any M fail.
        boolean current = false;
        try {
            while (index < tokens.size()) {
                String token = tokens.get(index);
                // A number with no letter in front reuses the active command, as in "L 1 1 2 2",
                // which draws two lines.
                if (command(token)) {
                    command = token.charAt(0);
                    index++;
                    // Closes back to the subpath start and clears command, so bare numbers after Z
                    // fail. previous becomes Z, so a later S or T does not reflect.
                    if (command == 'Z' || command == 'z') {
                        if (current) {
                            addSegment(segments, x, y, startX, startY);
                            x = startX;
                            y = startY;
                        }
                        command = 0;
                        previous = 'Z';
                        continue;
                    }
                } else if (command == 0) {
                    return Optional.empty();
                }
                // Every non-Z letter needs at least one number after it, so "M L 5 5" fails.
                if (index >= tokens.size() || command(tokens.get(index))) {
                    return Optional.empty();
                }

                // A lowercase letter means the coordinates are offsets from the current point.
                boolean relative = Character.isLowerCase(command);
                char uppercase = Character.toUpperCase(command);
                switch (uppercase) {
                    case 'M', 'L' -> {
                        if (index + 1 >= tokens.size() || command(tokens.get(index + 1))) {
                            return Optional.empty();
                        }
                        float nextX = number(tokens.get(index++));
                        float nextY = number(tokens.get(index++));
                        if (relative) {
                            nextX += x;
                            nextY += y;
                        }
                        if (uppercase == 'M') {
                            x = nextX;
                            y = nextY;
                            startX = nextX;
                            startY = nextY;
                            current = true;
                            // Further pairs after a move become line-tos of the same relativeness:
                            // "M 0 0 10 10" draws a line to (10,10).
                            command = relative ? 'l' : 'L';
                        } else if (!current) {
                            return Optional.empty();
                        } else {
                            addSegment(segments, x, y, nextX, nextY);
                            x = nextX;
                            y = nextY;
                        }
                        control_x = x;
                        control_y = y;
                    }
                    case 'H' -> {
                        if (!current) return Optional.empty();
                        float nextX = number(tokens.get(index++));
                        if (relative) nextX += x;
                        addSegment(segments, x, y, nextX, y);
                        x = nextX;
                        control_x = x;
                        control_y = y;
                    }
                    case 'V' -> {
                        if (!current) return Optional.empty();
                        float nextY = number(tokens.get(index++));
                        if (relative) nextY += y;
                        addSegment(segments, x, y, x, nextY);
                        y = nextY;
                        control_x = x;
                        control_y = y;
                    }
                    case 'C' -> {
                        // Checks only that six tokens remain. If one of them is a command letter,
                        // number throws and the catch below returns empty.
                        if (!current || index + 5 >= tokens.size()) return Optional.empty();
                        float c1X = number(tokens.get(index++));
                        float c1Y = number(tokens.get(index++));
                        float c2X = number(tokens.get(index++));
                        float c2Y = number(tokens.get(index++));
                        float endX = number(tokens.get(index++));
                        float endY = number(tokens.get(index++));
                        if (relative) {
                            c1X += x;
                            c1Y += y;
                            c2X += x;
                            c2Y += y;
                            endX += x;
                            endY += y;
                        }
                        addCubic(segments, x, y, c1X, c1Y, c2X, c2Y, endX, endY);
                        x = endX;
                        y = endY;
                        // The second control point is kept so a following S can mirror it.
                        control_x = c2X;
                        control_y = c2Y;
                    }
                    case 'S' -> {
                        if (!current || index + 3 >= tokens.size()) return Optional.empty();
                        // Mirrors the previous control point through the current point. With
                        // current (10,0) and prior control (8,-2), the first control becomes
                        // (12,2). After any other command it equals the current point. It is
                        // computed in absolute terms, so the relative shift below does not touch
                        // it.
                        float c1X = previous == 'C' || previous == 'S' ? 2.0f * x - control_x : x;
                        float c1Y = previous == 'C' || previous == 'S' ? 2.0f * y - control_y : y;
                        float c2X = number(tokens.get(index++));
                        float c2Y = number(tokens.get(index++));
                        float endX = number(tokens.get(index++));
                        float endY = number(tokens.get(index++));
                        if (relative) {
                            c2X += x;
                            c2Y += y;
                            endX += x;
                            endY += y;
                        }
                        addCubic(segments, x, y, c1X, c1Y, c2X, c2Y, endX, endY);
                        x = endX;
                        y = endY;
                        control_x = c2X;
                        control_y = c2Y;
                    }
                    case 'Q' -> {
                        if (!current || index + 3 >= tokens.size()) return Optional.empty();
                        float controlX = number(tokens.get(index++));
                        float controlY = number(tokens.get(index++));
                        float endX = number(tokens.get(index++));
                        float endY = number(tokens.get(index++));
                        if (relative) {
                            controlX += x;
                            controlY += y;
                            endX += x;
                            endY += y;
                        }
                        addQuadratic(segments, x, y, controlX, controlY, endX, endY);
                        x = endX;
                        y = endY;
                        control_x = controlX;
                        control_y = controlY;
                    }
                    case 'T' -> {
                        if (!current || index + 1 >= tokens.size()) return Optional.empty();
                        // This is the quadratic reflection, used only after Q or T; otherwise the
                        // control point collapses onto the current point.
                        float controlX = previous == 'Q' || previous == 'T' ? 2.0f * x - control_x : x;
                        float controlY = previous == 'Q' || previous == 'T' ? 2.0f * y - control_y : y;
                        float endX = number(tokens.get(index++));
                        float endY = number(tokens.get(index++));
                        if (relative) {
                            endX += x;
                            endY += y;
                        }
                        addQuadratic(segments, x, y, controlX, controlY, endX, endY);
                        x = endX;
                        y = endY;
                        control_x = controlX;
                        control_y = controlY;
                    }
                    case 'A' -> {
                        // Needs seven tokens: rx, ry, x-axis rotation, two flags and the end
                        // point.
                        if (!current || index + 6 >= tokens.size()) return Optional.empty();
                        float rx = Math.abs(number(tokens.get(index++)));
                        float ry = Math.abs(number(tokens.get(index++)));
                        float rotation = number(tokens.get(index++));
                        // Each flag must be its own token equal to 0 or 1. A run such as "11"
                        // reads as the single number 11 and fails.
                        boolean large = flag(tokens.get(index++));
                        boolean sweep = flag(tokens.get(index++));
                        float endX = number(tokens.get(index++));
                        float endY = number(tokens.get(index++));
                        if (relative) {
                            endX += x;
                            endY += y;
                        }
                        addArc(segments, x, y, rx, ry, rotation, large, sweep, endX, endY);
                        x = endX;
                        y = endY;
                        // After an arc the control point collapses onto the end point.
                        control_x = x;
                        control_y = y;
                    }
                    default -> {
                        return Optional.empty();
                    }
                }
                // After an M this records L, because command was rewritten to a line-to above.
                previous = Character.toUpperCase(command);
            }
        } catch (NumberFormatException ignored) {
            return Optional.empty();
        }
        return Optional.of(List.copyOf(segments));
    }

    /**
     * Flattened polyline of the parsed path. Cubic, quadratic and arc commands are tessellated
     * with deterministic step counts.
     */
    static Optional<List<GuiTransform.Point>> flattenedPoints(String data) {
        Optional<List<Segment>> parsed = parse(data);
        if (parsed.isEmpty() || parsed.orElseThrow().isEmpty()) return Optional.empty();
        ArrayList<GuiTransform.Point> points = new ArrayList<>();
        List<Segment> segments = parsed.orElseThrow();
        Segment previous = null;
        for (Segment segment : segments) {
            // A point is added at the first segment and wherever the chain breaks, such as a new M
            // subpath. The exact float compare works because tessellation passes each computed end
            // on as the next start.
            if (previous == null || previous.x1 != segment.x0 || previous.y1 != segment.y0) {
                points.add(new GuiTransform.Point(segment.x0, segment.y0));
            }
            points.add(new GuiTransform.Point(segment.x1, segment.y1));
            previous = segment;
        }
        return Optional.of(List.copyOf(points));
    }

    /**
     * Walks the segments by length. With lengths 30 and 40 and a target of 50, it skips 30 and
     * samples the second segment at 20/40 = 0.5.
     */
    private static Sample sample(List<Segment> segments, float target, float total) {
        Segment first = segments.getFirst();
        // A negative target gives a negative progress, extending backward along the first
        // segment's direction.
        if (target <= 0.0f) return first.sample(target / first.length());
        Segment last = segments.getLast();
        // Past the end it extrapolates: with a total of 70, a last length of 40 and a target of
        // 80, progress is 1.25.
        if (target >= total) return last.sample(1.0f + (target - total) / last.length());
        float remaining = target;
        for (Segment segment : segments) {
            if (remaining <= segment.length()) return segment.sample(remaining / segment.length());
            remaining -= segment.length();
        }
        // Reached only when float rounding leaves remaining just above the last segment's length.
        return last.sample(1.0f);
    }

    /**
     * Dropping pieces of 1e-05 or less keeps every stored segment at a positive length, which
     * sample and Segment.sample divide by.
     */
    private static void addSegment(List<Segment> segments, float x0, float y0, float x1, float y1) {
        Segment segment = new Segment(x0, y0, x1, y1);
        if (segment.length() > 1e-05f) segments.add(segment);
    }

    /**
     * The control polygon length is at least the curve's length, and it sets the step count. At
     * step == steps, t is 1, so the last point equals (x1, y1) exactly and the next command
     * continues from the same coordinates.
     */
    private static void addCubic(List<Segment> segments, float x0, float y0, float c1X, float c1Y,
                                 float c2X, float c2Y, float x1, float y1) {
        float estimate = distance(x0, y0, c1X, c1Y) + distance(c1X, c1Y, c2X, c2Y)
                + distance(c2X, c2Y, x1, y1);
        int steps = tessellationSteps(estimate);
        float previousX = x0;
        float previousY = y0;
        for (int step = 1; step <= steps; step++) {
            float t = (float) step / steps;
            float inverse = 1.0f - t;
            float px = inverse * inverse * inverse * x0 + 3.0f * inverse * inverse * t * c1X
                    + 3.0f * inverse * t * t * c2X + t * t * t * x1;
            float py = inverse * inverse * inverse * y0 + 3.0f * inverse * inverse * t * c1Y
                    + 3.0f * inverse * t * t * c2Y + t * t * t * y1;
            addSegment(segments, previousX, previousY, px, py);
            previousX = px;
            previousY = py;
        }
    }

    /**
     * Works like addCubic, with the two-leg control polygon as the length estimate and the
     * quadratic Bernstein form.
     */
    private static void addQuadratic(List<Segment> segments, float x0, float y0, float cX, float cY,
                                     float x1, float y1) {
        float estimate = distance(x0, y0, cX, cY) + distance(cX, cY, x1, y1);
        int steps = tessellationSteps(estimate);
        float previousX = x0;
        float previousY = y0;
        for (int step = 1; step <= steps; step++) {
            float t = (float) step / steps;
            float inverse = 1.0f - t;
            float px = inverse * inverse * x0 + 2.0f * inverse * t * cX + t * t * x1;
            float py = inverse * inverse * y0 + 2.0f * inverse * t * cY + t * t * y1;
            addSegment(segments, previousX, previousY, px, py);
            previousX = px;
            previousY = py;
        }
    }

    /**
     * Finds the ellipse centre from the two end points, radii, rotation and flags, then walks the
     * angle from start to end in equal steps.
     */
    private static void addArc(List<Segment> segments, float x0, float y0, float rx, float ry,
                               float rotationDegrees, boolean large, boolean sweep, float x1, float y1) {
        // Zero radii become a straight line. Coincident end points give a zero-length line, which
        // addSegment drops.
        if (rx <= 1e-05f || ry <= 1e-05f
                || distance(x0, y0, x1, y1) <= 1e-05f) {
            addSegment(segments, x0, y0, x1, y1);
            return;
        }
        double phi = Math.toRadians(rotationDegrees % 360.0f);
        double cosPhi = Math.cos(phi);
        double sinPhi = Math.sin(phi);
        // Takes half the chord and rotates it by -phi into the ellipse's own axes.
        double dx = (x0 - x1) * 0.5;
        double dy = (y0 - y1) * 0.5;
        double px = cosPhi * dx + sinPhi * dy;
        double py = -sinPhi * dx + cosPhi * dy;
        // A value above 1 means the radii are too small to reach both ends. Scaling both by its
        // square root makes them just fit, putting the centre on the chord's midpoint.
        double radiusScale = px * px / (rx * rx) + py * py / (ry * ry);
        if (radiusScale > 1.0) {
            double scale = Math.sqrt(radiusScale);
            rx *= (float) scale;
            ry *= (float) scale;
        }
        // The max with 0 absorbs small negative results from rounding after the radii are scaled
        // up.
        double numerator = Math.max(0.0, rx * rx * ry * ry - rx * rx * py * py
                - ry * ry * px * px);
        double denominator = rx * rx * py * py + ry * ry * px * px;
        double coefficient = denominator <= 0.0 ? 0.0 : Math.sqrt(numerator / denominator);
        // Two centres fit the ellipse, and the flags pick one by the sign of this coefficient.
        if (large == sweep) coefficient = -coefficient;
        double cxPrime = coefficient * rx * py / ry;
        double cyPrime = coefficient * -ry * px / rx;
        double centerX = cosPhi * cxPrime - sinPhi * cyPrime + (x0 + x1) * 0.5;
        double centerY = sinPhi * cxPrime + cosPhi * cyPrime + (y0 + y1) * 0.5;
        // Angles are measured on the unit circle after dividing by the radii. sweepAngle is the
        // signed turn from the start vector to the end vector.
        double startAngle = angle(1.0, 0.0, (px - cxPrime) / rx, (py - cyPrime) / ry);
        double sweepAngle = angle((px - cxPrime) / rx, (py - cyPrime) / ry,
                (-px - cxPrime) / rx, (-py - cyPrime) / ry);
        // Forces the turn direction: with sweep set the angle is positive, otherwise negative,
        // adding or removing a full turn as needed.
        if (!sweep && sweepAngle > 0.0) sweepAngle -= Math.PI * 2.0;
        if (sweep && sweepAngle < 0.0) sweepAngle += Math.PI * 2.0;
        // Roughly one step per 4 units of arc, clamped to 4..256. A quarter circle of radius 40
        // gives ceil(1.571 * 40 / 4) = 16 steps.
        int steps = Math.max(4, Math.min(256, (int) Math.ceil(Math.abs(sweepAngle) * Math.max(rx, ry) / 4.0)));
        float previousX = x0;
        float previousY = y0;
        for (int step = 1; step <= steps; step++) {
            double angle = startAngle + sweepAngle * step / steps;
            float x = (float) (centerX + cosPhi * rx * Math.cos(angle)
                    - sinPhi * ry * Math.sin(angle));
            float y = (float) (centerY + sinPhi * rx * Math.cos(angle)
                    + cosPhi * ry * Math.sin(angle));
            addSegment(segments, previousX, previousY, x, y);
            previousX = x;
            previousY = y;
        }
    }

    /**
     * Gives the signed angle from u to v in (-pi, pi] from the cross and dot products.
     */
    private static double angle(double ux, double uy, double vx, double vy) {
        return Math.atan2(ux * vy - uy * vx, ux * vx + uy * vy);
    }

    /**
     * Allows one step per 4 units of estimated length, clamped to 4..256: an estimate of 100 gives
     * 25, 2 gives 4, and 2000 gives 256.
     */
    private static int tessellationSteps(float estimatedLength) {
        return Math.max(4, Math.min(256, (int) Math.ceil(estimatedLength / 4.0f)));
    }

    private static float distance(float x0, float y0, float x1, float y1) {
        return (float) Math.hypot(x1 - x0, y1 - y0);
    }

    /**
     * An empty range counts as a separator, so "10-5" splits into the tokens 10 and -5.
     */
    private static boolean separator(String data, int start, int end) {
        for (int index = start; index < end; index++) {
            char character = data.charAt(index);
            if (!Character.isWhitespace(character) && character != ',') return false;
        }
        return true;
    }

    private static boolean command(String token) {
        return token.length() == 1 && Character.isLetter(token.charAt(0));
    }

    /**
     * A value past float range, such as "1e39", parses to infinity and is rejected here.
     */
    private static float number(String token) {
        float value = Float.parseFloat(token);
        if (!Float.isFinite(value)) throw new NumberFormatException("Non-finite path number");
        return value;
    }

    private static boolean flag(String token) {
        float value = number(token);
        if (value != 0.0f && value != 1.0f) throw new NumberFormatException("Arc flags must be zero or one");
        return value == 1.0f;
    }

    /**
     * Chooses how the sampled tangent feeds the rotation in resolveAffine.
     */
    public enum Rotation { AUTO, AUTO_REVERSE, FIXED }
    /**
     * A straight piece of the flattened path, with a length above 1e-05 as addSegment guarantees.
     */
    private record Segment(float x0, float y0, float x1, float y1) {
        private float length() {
            return (float) Math.hypot(x1 - x0, y1 - y0);
        }
        /**
         * Progress is not clamped, so values below 0 or above 1 extend the line. The tangent is
         * the unit direction of the segment.
         */
        private Sample sample(float progress) {
            return new Sample(x0 + (x1 - x0) * progress, y0 + (y1 - y0) * progress,
                    (x1 - x0) / length(), (y1 - y0) / length());
        }
    }

    /**
     * Holds a position in path coordinates and the unit tangent at that point.
     */
    private record Sample(float x, float y, float tangentX, float tangentY) { }

    /**
     * Numbers may take a sign, a bare leading or trailing dot, and an exponent, as in "-.5", "5."
     * and "1e-3". Command letters are always single-character tokens.
     */
    private static final Pattern TOKEN = Pattern.compile(
            "[MmLlHhVvCcSsQqTtAaZz]|[-+]?(?:(?:\\d*\\.\\d+)|(?:\\d+\\.?))(?:[eE][-+]?\\d+)?");
}
