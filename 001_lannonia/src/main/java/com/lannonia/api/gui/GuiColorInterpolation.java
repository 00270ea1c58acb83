/*
 * Blends two colors for gradients at a clamped progress within a chosen interpolation space.
 * interpolate converts both 8-bit sRGB endpoints into that space through toSpace and mixes each
 * coordinate weighted by its endpoint's alpha. For the polar spaces it runs the hue through
 * interpolateHue, then maps the result back through fromSpace and rounds each channel to a byte.
 * Polar spaces keep hue at index 2: HSL is ordered saturation, lightness, hue, and LCH and OKLCH
 * are ordered lightness, chroma, hue. A missing hue is NaN rather than zero, so the other
 * endpoint's hue can win.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

/** Pure color interpolation with premultiplied mixing across the gradient interpolation spaces. */
final class GuiColorInterpolation {
    private GuiColorInterpolation() {
    }

    /**
     * Progress outside 0..1 is clamped first, so progress 1.5 returns the to color. The resulting
     * alpha is the plain lerp of the two alphas, rounded into 0..255.
     */
    static RenderColor interpolate(
        RenderColor from,
        RenderColor to,
        float progress,
        GuiGradient.InterpolationSpace space,
        GuiGradient.HueDirection hueDirection
    ) {
        float t = clamp01(progress);
        if (space == GuiGradient.InterpolationSpace.SRGB) {
            // Plain sRGB skips the double-precision round trip and returns GuiEffectMath's result
            // for the packed ARGB values.
            return RenderColor.argb(GuiEffectMath.lerpColorPremultiplied(from.argb(), to.argb(), t));
        }

        float fromAlpha = from.alpha() / 255.0f;
        float toAlpha = to.alpha() / 255.0f;
        float alpha = lerp(fromAlpha, toAlpha, t);
        double[] fromSpace = toSpace(from, space);
        double[] toSpace = toSpace(to, space);
        // Only these three spaces carry a hue angle; LAB, OKLAB and LINEAR_SRGB mix all three
        // coordinates linearly.
        boolean polar = space == GuiGradient.InterpolationSpace.HSL
            || space == GuiGradient.InterpolationSpace.LCH
            || space == GuiGradient.InterpolationSpace.OKLCH;

        double[] mixed = new double[3];
        if (polar) {
            // Hue is not alpha-weighted, because scaling an angle by alpha would rotate the color
            // instead of fading it.
            mixed[0] = lerpPremultiplied(fromSpace[0], fromAlpha, toSpace[0], toAlpha, alpha, t);
            mixed[1] = lerpPremultiplied(fromSpace[1], fromAlpha, toSpace[1], toAlpha, alpha, t);
            mixed[2] = interpolateHue(fromSpace[2], toSpace[2], t, hueDirection);
        } else {
            for (int i = 0; i < 3; i++) {
                mixed[i] = lerpPremultiplied(fromSpace[i], fromAlpha, toSpace[i], toAlpha, alpha, t);
            }
        }

        // Out-of-gamut results are clipped per channel by byteChannel, not mapped back into gamut.
        double[] rgb = fromSpace(mixed, space);
        return RenderColor.rgba(byteChannel(rgb[0]), byteChannel(rgb[1]), byteChannel(rgb[2]),
            Math.round(clamp01(alpha) * 255.0f));
    }

    /**
     * Inputs are gamma-encoded 0..1 values; the XYZ and OKLab helpers linearize them themselves.
     */
    private static double[] toSpace(RenderColor color, GuiGradient.InterpolationSpace space) {
        double r = color.red() / 255.0;
        double g = color.green() / 255.0;
        double b = color.blue() / 255.0;
        return switch (space) {
            case SRGB -> new double[]{r, g, b};
            case LINEAR_SRGB -> new double[]{linear(r), linear(g), linear(b)};
            case HSL -> rgbToHsl(r, g, b);
            case LAB -> xyzToLab(linearRgbToXyz(r, g, b));
            case LCH -> achromatic(labToLch(xyzToLab(linearRgbToXyz(r, g, b))), r, g, b);
            case OKLAB -> linearRgbToOklab(r, g, b);
            case OKLCH -> achromatic(labToLch(linearRgbToOklab(r, g, b)), r, g, b);
        };
    }

    private static double[] fromSpace(double[] value, GuiGradient.InterpolationSpace space) {
        return switch (space) {
            case SRGB -> value;
            case LINEAR_SRGB -> new double[]{srgb(value[0]), srgb(value[1]), srgb(value[2])};
            case HSL -> hslToRgb(value[0], value[1], value[2]);
            case LAB -> xyzToSrgb(labToXyz(value));
            case LCH -> xyzToSrgb(labToXyz(lchToLab(value)));
            case OKLAB -> oklabToSrgb(value);
            case OKLCH -> oklabToSrgb(lchToLab(value));
        };
    }

    private static double[] rgbToHsl(double r, double g, double b) {
        double max = Math.max(r, Math.max(g, b));
        double min = Math.min(r, Math.min(g, b));
        double l = (max + min) * 0.5;
        double delta = max - min;
        // A grey has no hue, so saturation 0 with a NaN hue lets interpolateHue take the other
        // endpoint's angle.
        if (delta <= 1.0e-12) {
            return new double[]{0.0, l, Double.NaN};
        }
        double s = delta / (1.0 - Math.abs(2.0 * l - 1.0));
        double h;
        if (max == r) {
            // Java's % keeps the sign, so this can go negative and normalizeHue wraps it. Example:
            // r=1, g=0, b=0.5 gives delta 1, (0-0.5)%6 = -0.5, h = -30, returned as 330.
            h = 60.0 * (((g - b) / delta) % 6.0);
        } else if (max == g) {
            h = 60.0 * (((b - r) / delta) + 2.0);
        } else {
            h = 60.0 * (((r - g) / delta) + 4.0);
        }
        return new double[]{s, l, normalizeHue(h)};
    }

    private static double[] hslToRgb(double s, double l, double h) {
        // A NaN hue from a grey is drawn as 0 degrees; with s at 0, c is 0 and the hue has no
        // effect.
        h = Double.isFinite(h) ? normalizeHue(h) : 0.0;
        double c = (1.0 - Math.abs(2.0 * l - 1.0)) * s;
        double x = c * (1.0 - Math.abs(((h / 60.0) % 2.0) - 1.0));
        double r;
        double g;
        double b;
        if (h / 60.0 < 1.0) {
            r = c; g = x; b = 0.0;
        } else if (h / 60.0 < 2.0) {
            r = x; g = c; b = 0.0;
        } else if (h / 60.0 < 3.0) {
            r = 0.0; g = c; b = x;
        } else if (h / 60.0 < 4.0) {
            r = 0.0; g = x; b = c;
        } else if (h / 60.0 < 5.0) {
            r = x; g = 0.0; b = c;
        } else {
            r = c; g = 0.0; b = x;
        }
        // m lifts all three channels so that the midpoint of the largest and smallest equals the
        // lightness.
        double m = l - c * 0.5;
        return new double[]{r + m, g + m, b + m};
    }

    /**
     * Linearizes the sRGB channels first, then applies the linear-sRGB to XYZ matrix; xyzToSrgb
     * uses the inverse matrix and re-encodes.
     */
    private static double[] linearRgbToXyz(double r, double g, double b) {
        r = linear(r);
        g = linear(g);
        b = linear(b);
        return new double[]{
            r * 0.4123907993 + g * 0.3575843394 + b * 0.1804807884,
            r * 0.2126390059 + g * 0.7151686788 + b * 0.0721923154,
            r * 0.0193308187 + g * 0.1191947798 + b * 0.9505321522
        };
    }

    private static double[] xyzToSrgb(double[] xyz) {
        double r = xyz[0] * 3.2409699419 - xyz[1] * 1.5373831776 - xyz[2] * 0.4986107603;
        double g = -xyz[0] * 0.9692436363 + xyz[1] * 1.8759675015 + xyz[2] * 0.0415550574;
        double b = xyz[0] * 0.0556300797 - xyz[1] * 0.2039769589 + xyz[2] * 1.0569715142;
        return new double[]{srgb(r), srgb(g), srgb(b)};
    }

    private static double[] xyzToLab(double[] xyz) {
        // X and Z are divided by the reference white used here; Y is already relative to a white
        // of 1.
        double x = labRoot(xyz[0] / 0.95047);
        double y = labRoot(xyz[1]);
        double z = labRoot(xyz[2] / 1.08883);
        return new double[]{116.0 * y - 16.0, 500.0 * (x - y), 200.0 * (y - z)};
    }

    private static double[] labToXyz(double[] lab) {
        double fy = (lab[0] + 16.0) / 116.0;
        double fx = fy + lab[1] / 500.0;
        double fz = fy - lab[2] / 200.0;
        // Reverses xyzToLab, multiplying back by the same reference white.
        return new double[]{0.95047 * labCube(fx), labCube(fy), 1.08883 * labCube(fz)};
    }

    private static double[] linearRgbToOklab(double r, double g, double b) {
        r = linear(r);
        g = linear(g);
        b = linear(b);
        // Cube roots of the three cone-like responses; oklabToSrgb cubes them back before its
        // inverse matrix.
        double l = Math.cbrt(0.4122214708 * r + 0.5363325363 * g + 0.0514459929 * b);
        double m = Math.cbrt(0.2119034982 * r + 0.6806995451 * g + 0.1073969566 * b);
        double s = Math.cbrt(0.0883024619 * r + 0.2817188376 * g + 0.6299787005 * b);
        return new double[]{
            0.2104542553 * l + 0.7936177850 * m - 0.0040720468 * s,
            1.9779984951 * l - 2.4285922050 * m + 0.4505937099 * s,
            0.0259040371 * l + 0.7827717662 * m - 0.8086757660 * s
        };
    }

    private static double[] oklabToSrgb(double[] lab) {
        double l = cube(lab[0] + 0.3963377774 * lab[1] + 0.2158037573 * lab[2]);
        double m = cube(lab[0] - 0.1055613458 * lab[1] - 0.0638541728 * lab[2]);
        double s = cube(lab[0] - 0.0894841775 * lab[1] - 1.2914855480 * lab[2]);
        double r = 4.0767416621 * l - 3.3077115913 * m + 0.2309699292 * s;
        double g = -1.2684380046 * l + 2.6097574011 * m - 0.3413193965 * s;
        double b = -0.0041960863 * l - 0.7034186147 * m + 1.7076147010 * s;
        return new double[]{srgb(r), srgb(g), srgb(b)};
    }

    private static double[] labToLch(double[] lab) {
        double chroma = Math.hypot(lab[1], lab[2]);
        // Below 1e-12 chroma the atan2 angle is noise, so the hue becomes NaN.
        double hue = chroma <= 1.0e-12 ? Double.NaN : normalizeHue(Math.toDegrees(Math.atan2(lab[2], lab[1])));
        return new double[]{lab[0], chroma, hue};
    }

    private static double[] achromatic(double[] lch, double r, double g, double b) {
        // Equal channels are grey. Matrix rounding leaves tiny chroma, so clear it and mark the
        // hue as missing.
        if (r == g && g == b) {
            lch[1] = 0.0;
            lch[2] = Double.NaN;
        }
        return lch;
    }

    private static double[] lchToLab(double[] lch) {
        // NaN only survives to here when both endpoints lacked a hue, so chroma is near zero and
        // the chosen angle does not matter.
        double hue = Math.toRadians(Double.isFinite(lch[2]) ? lch[2] : 0.0);
        return new double[]{lch[0], lch[1] * Math.cos(hue), lch[1] * Math.sin(hue)};
    }

    /**
     * A missing hue at one end takes the other end's hue, so a fade from grey to red keeps red's
     * hue throughout. The raw difference is adjusted per direction before being scaled by
     * progress.
     */
    private static double interpolateHue(double from, double to, float progress, GuiGradient.HueDirection direction) {
        if (!Double.isFinite(from)) {
            return to;
        }
        if (!Double.isFinite(to)) {
            return from;
        }
        double delta = normalizeHue(to) - normalizeHue(from);
        switch (direction) {
            // Example: from 350 to 10, delta -340 becomes 20, and progress 0.5 gives 360,
            // normalized to 0.
            case SHORTER -> {
                if (delta > 180.0) {
                    delta -= 360.0;
                }
                if (delta < -180.0) {
                    delta += 360.0;
                }
            }
            case LONGER -> {
                // Forces the long arc. From 10 to 30, delta 20 becomes -340, and progress 0.5
                // gives -160, normalized to 200. Equal hues (delta 0) become a full 360-degree
                // turn.
                if (delta > 0.0 && delta < 180.0) {
                    delta -= 360.0;
                } else if (delta <= 0.0 && delta > -180.0) {
                    delta += 360.0;
                }
            }
            case INCREASING -> {
                if (delta < 0.0) {
                    delta += 360.0;
                }
            }
            case DECREASING -> {
                if (delta > 0.0) {
                    delta -= 360.0;
                }
            }
        }
        return normalizeHue(from + delta * progress);
    }

    /**
     * Averages the alpha-weighted values and divides by the mixed alpha, so a transparent endpoint
     * adds nothing. Example: value 1 at alpha 1 and value 0 at alpha 0, at progress 0.5, gives
     * alpha 0.5 and (1*1*0.5 + 0)/0.5 = 1, with no drift toward the transparent end's color.
     */
    private static double lerpPremultiplied(double from, float alphaFrom, double to, float alphaTo, float alpha, float progress) {
        // When both ends are nearly transparent the division would blow up, so the coordinate is
        // 0.
        if (alpha <= 1.0e-8f) {
            return 0.0;
        }
        return (from * alphaFrom * (1.0 - progress) + to * alphaTo * progress) / alpha;
    }

    private static double linear(double value) {
        // sRGB decoding curve: a linear segment near black and a 2.4 power above it.
        return value <= 0.04045 ? value / 12.92 : Math.pow((value + 0.055) / 1.055, 2.4);
    }

    private static double srgb(double value) {
        // Inverse of linear; negative inputs stay in the linear segment and are clipped later by
        // byteChannel.
        return value <= 0.0031308 ? value * 12.92 : 1.055 * Math.pow(Math.max(0.0, value), 1.0 / 2.4) - 0.055;
    }

    private static double labRoot(double value) {
        double epsilon = 216.0 / 24389.0;
        double kappa = 24389.0 / 27.0;
        // Piecewise Lab function: a cube root above epsilon and a straight segment below it, so
        // very dark values keep a finite slope.
        return value > epsilon ? Math.cbrt(value) : (kappa * value + 16.0) / 116.0;
    }

    private static double labCube(double value) {
        double cube = value * value * value;
        double epsilon = 216.0 / 24389.0;
        double kappa = 24389.0 / 27.0;
        // Inverse of labRoot, choosing the branch by the cubed value.
        return cube > epsilon ? cube : (116.0 * value - 16.0) / kappa;
    }

    private static double cube(double value) {
        return value * value * value;
    }

    private static int byteChannel(double value) {
        return (int) Math.round(Math.max(0.0, Math.min(1.0, value)) * 255.0);
    }

    private static float clamp01(float value) {
        return Math.max(0.0f, Math.min(1.0f, value));
    }

    private static float lerp(float from, float to, float progress) {
        return from + (to - from) * progress;
    }

    private static double normalizeHue(double value) {
        // Maps any finite angle into the range 0 inclusive to 360 exclusive; -30 becomes 330 and
        // 720 becomes 0.
        double result = value % 360.0;
        return result < 0.0 ? result + 360.0 : result;
    }
}
