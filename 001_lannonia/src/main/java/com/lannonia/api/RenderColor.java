/*
 * Packs a color into one 32-bit int laid out as alpha, red, green, blue from the high byte down.
 * It can be built from packed ints, separate channels, unit floats, hex text or a named preset.
 * Every channel-based factory funnels into argb(alpha, red, green, blue), which clamps each
 * channel to 0–255 before shifting, and the accessors undo the same shifts. Instances are never
 * changed: withAlpha and withOpacity return new ones.
 */
package com.lannonia.api;

import java.util.Locale;
import java.util.Objects;

/**
 * Immutable ARGB color value used by the public RenderLib APIs.
 */
public record RenderColor(int argb) {
	public static final RenderColor TRANSPARENT = new RenderColor(0x00000000);
	public static final RenderColor BLACK = new RenderColor(0xFF000000);
	public static final RenderColor WHITE = new RenderColor(0xFFFFFFFF);
	public static final RenderColor RED = new RenderColor(0xFFFF0000);
	public static final RenderColor GREEN = new RenderColor(0xFF00FF00);
	public static final RenderColor BLUE = new RenderColor(0xFF0000FF);
	public static final RenderColor YELLOW = new RenderColor(0xFFFFFF00);
	public static final RenderColor ORANGE = new RenderColor(0xFFFFA500);
	public static final RenderColor CYAN = new RenderColor(0xFF00FFFF);
	public static final RenderColor MAGENTA = new RenderColor(0xFFFF00FF);

	/**
	 * The first ten entries reuse the static constants above, so preset(Preset.RED) returns the
	 * same instance as RED.
	 */
	public enum Preset {
		TRANSPARENT(RenderColor.TRANSPARENT),
		BLACK(RenderColor.BLACK),
		WHITE(RenderColor.WHITE),
		RED(RenderColor.RED),
		GREEN(RenderColor.GREEN),
		BLUE(RenderColor.BLUE),
		YELLOW(RenderColor.YELLOW),
		ORANGE(RenderColor.ORANGE),
		CYAN(RenderColor.CYAN),
		MAGENTA(RenderColor.MAGENTA),
		SLATE(new RenderColor(0xFF334155)),
		SKY(new RenderColor(0xFF7DD3FC)),
		EMERALD(new RenderColor(0xFF10B981)),
		AMBER(new RenderColor(0xFFF59E0B)),
		ROSE(new RenderColor(0xFFF43F5E));

		private final RenderColor color;

		Preset(RenderColor color) {
			this.color = color;
		}

		public RenderColor color() {
			return this.color;
		}
	}

	public static RenderColor argb(int argb) {
		return new RenderColor(argb);
	}

	public static RenderColor rgb(int rgb) {
		// Forces alpha to 0xFF and drops whatever was in the top byte, e.g. rgb(0x7F123456) yields
		// 0xFF123456.
		return new RenderColor(0xFF000000 | (rgb & 0x00FFFFFF));
	}

	public static RenderColor argb(int alpha, int red, int green, int blue) {
		// Each channel is clamped before shifting so an out-of-range value cannot spill into a
		// neighbouring byte, e.g. red 300 becomes 255 and -5 becomes 0.
		return new RenderColor(
				clampByte(alpha) << 24
						| clampByte(red) << 16
						| clampByte(green) << 8
						| clampByte(blue)
		);
	}

	public static RenderColor rgba(int red, int green, int blue, int alpha) {
		return argb(alpha, red, green, blue);
	}

	public static RenderColor rgb(int red, int green, int blue) {
		return argb(255, red, green, blue);
	}

	public static RenderColor rgba(float red, float green, float blue, float alpha) {
		// Floats are clamped to 0–1, then scaled and rounded, e.g. 0.5 gives round(127.5) = 128.
		return argb(
				Math.round(clampUnit(alpha) * 255.0F),
				Math.round(clampUnit(red) * 255.0F),
				Math.round(clampUnit(green) * 255.0F),
				Math.round(clampUnit(blue) * 255.0F)
		);
	}

	public static RenderColor rgb(float red, float green, float blue) {
		return rgba(red, green, blue, 1.0F);
	}

	public static RenderColor hex(String value) {
		Objects.requireNonNull(value, "value");
		// Upper-casing lets a lower-case 0x prefix match the 0X check; # is stripped first, so
		// both prefixes together are accepted too.
		String normalized = value.trim().toUpperCase(Locale.ROOT);
		if (normalized.startsWith("#")) {
			normalized = normalized.substring(1);
		}
		if (normalized.startsWith("0X")) {
			normalized = normalized.substring(2);
		}
		if (normalized.length() == 6) {
			// Six digits carry no alpha, so rgb supplies full opacity.
			return rgb(Integer.parseUnsignedInt(normalized, 16));
		}
		if (normalized.length() == 8) {
			// Parsed as a long because eight digits above 7FFFFFFF overflow an int parse; the cast
			// keeps the low 32 bits, so 80FF0000 becomes the negative int with the same bits.
			return argb((int) Long.parseLong(normalized, 16));
		}
		throw new IllegalArgumentException("Expected RRGGBB or AARRGGBB hex color but got: " + value);
	}

	public static RenderColor preset(Preset preset) {
		return Objects.requireNonNull(preset, "preset").color();
	}

	public int toArgb() {
		return this.argb;
	}

	public int alpha() {
		// The unsigned shift avoids sign extension when the top bit is set.
		return (this.argb >>> 24) & 0xFF;
	}

	public int red() {
		return (this.argb >>> 16) & 0xFF;
	}

	public int green() {
		return (this.argb >>> 8) & 0xFF;
	}

	public int blue() {
		return this.argb & 0xFF;
	}

	public RenderColor withAlpha(int alpha) {
		return argb(alpha, red(), green(), blue());
	}

	public RenderColor withOpacity(float opacity) {
		// Scales the existing alpha rather than replacing it, e.g. alpha 200 at opacity 0.5 gives
		// 100.
		return withAlpha(Math.round(alpha() * clampUnit(opacity)));
	}

	private static int clampByte(int value) {
		return Math.max(0, Math.min(255, value));
	}

	private static float clampUnit(float value) {
		return Math.max(0.0F, Math.min(1.0F, value));
	}
}
