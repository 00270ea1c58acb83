/*
 * Maps normalized positions inside a text box of a given size to gradient progress for linear,
 * radial and conic gradients. referenceLength gives the length against which distances are
 * measured, progress projects a point and then wraps it into the stop range for repeating
 * gradients or clamps it to [0, 1], stopRange resolves the first and last stop positions, and
 * encodeCoordinate packs a value into a clamped 16-bit fixed-point integer.
 */
package com.lannonia.api.gui;

record GuiTextGradientGeometry(float width, float height) {
	GuiTextGradientGeometry {
		// A small floor keeps later divisions by the reference length finite.
		width = Math.max(0.0001f, width);
		height = Math.max(0.0001f, height);
	}

	float referenceLength(GuiTextPaint.Gradient gradient) {
		if (gradient.type() == GuiGradient.Type.LINEAR) {
			double radians = Math.toRadians(gradient.angleDegrees());
			// Projects the box onto the gradient direction: width 100, height 20 gives 100 at 0
			// degrees and 20 at 90.
			return (float) (Math.abs(Math.cos(radians)) * width + Math.abs(Math.sin(radians)) * height);
		}
		// Distance from the centre to the farther side per axis; centerX 0.25 with width 100 gives
		// 75.
		float sideX = Math.max(gradient.centerX(), 1.0f - gradient.centerX()) * width;
		float sideY = Math.max(gradient.centerY(), 1.0f - gradient.centerY()) * height;
		return (float) Math.hypot(sideX, sideY) * gradient.radius();
	}

	float progress(GuiTextPaint.Gradient gradient, float x, float y) {
		float raw;
		if (gradient.type() == GuiGradient.Type.LINEAR) {
			double radians = Math.toRadians(gradient.angleDegrees());
			// Measured from the box centre, so the centre reads 0.5 and at 0 degrees x = 1 reads
			// 1.
			raw = 0.5f + (float) ((x - 0.5f) * width * Math.cos(radians)
				+ (y - 0.5f) * height * Math.sin(radians)) / referenceLength(gradient);
		} else {
			float offsetX = (x - gradient.centerX()) * width;
			float offsetY = (y - gradient.centerY()) * height;
			// Conic progress is the rotated angle as a fraction of a full turn; radial progress is
			// distance over the reference radius.
			raw = gradient.type() == GuiGradient.Type.CONIC
				? GuiEffectMath.normalizeAngle((float) Math.toDegrees(Math.atan2(offsetY, offsetX)) + 90.0f - gradient.angleDegrees()) / 360.0f
				: (float) Math.hypot(offsetX, offsetY) / referenceLength(gradient);
		}
		if (gradient.repeating()) {
			float[] range = stopRange(gradient);
			float cycle = range[1] - range[0];
			if (cycle > 0.000001f) {
				// Wrapped into the stop range; not clamped to [0, 1]
				return raw - (float) Math.floor((raw - range[0]) / cycle) * cycle;
			}
		}
		return Math.max(0.0f, Math.min(1.0f, raw));
	}

	float[] stopRange(GuiTextPaint.Gradient gradient) {
		// Without steps the first and last entries of the stops list give the range directly.
		if (gradient.steps().isEmpty()) {
			return new float[] {gradient.stops().getFirst().position(), gradient.stops().getLast().position()};
		}
		float start = Float.NaN;
		float end = Float.NEGATIVE_INFINITY;
		float reference = referenceLength(gradient);
		for (GuiGradient.Step step : gradient.steps()) {
			if (step instanceof GuiGradient.ColorStop stop) {
				// Positions resolve against the reference length; start is the first color stop
				// met and end the largest position, second positions included.
				float position = stop.position().resolve(reference);
				end = Math.max(end, position);
				if (Float.isNaN(start)) {
					start = position;
				}
				if (stop.secondPosition() != null) {
					end = Math.max(end, stop.secondPosition().resolve(reference));
				}
			}
		}
		return new float[] {start, end};
	}

	static int encodeCoordinate(float value) {
		// Scales by 4096 and clamps to the signed 16-bit range, so 1.5 becomes 6144 and values
		// above about 8 saturate.
		return Math.max(-32768, Math.min(32767, Math.round(value * 4096.0f)));
	}
}
