/*
 * Builds vertex-colored quads for a rounded border ring: four straight edge quads plus an arc
 * strip per corner. tessellate scales the authored radii and widths, normalizes the radii to the
 * box, clamps each width to half the box extent and derives a per-side color, with beveled styles
 * lightened or darkened by side. Each corner arc splits its segments between the colors of the two
 * sides it joins. supports reports whether a border can be drawn here: no image, and every visible
 * side in a solid-like style.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.RoundedGuiRendererGeometry.ColorQuad;
import com.lannonia.api.gui.RoundedGuiRendererGeometry.ColorVertex;
import com.lannonia.api.gui.paint.GuiBorder;
import com.lannonia.api.gui.paint.GuiBorderSide;
import com.lannonia.api.gui.paint.GuiBorderStyle;
import com.lannonia.api.gui.paint.GuiCornerRadii;

import java.util.ArrayList;
import java.util.List;

/** CPU tessellator for multi-color border rings with eccentric corners. */
final class GuiBorderGeometry {
	private GuiBorderGeometry() {}

	static boolean supports(GuiBorder border) {
		// Sides of zero width count as supported whatever their style.
		return border.image() == null
				&& solidLike(border.top())
				&& solidLike(border.right())
				&& solidLike(border.bottom())
				&& solidLike(border.left());
	}

	static List<ColorQuad> tessellate(
			GuiBox box, GuiBorder border, float opacity, float geometryScale, float deviceScale) {
		// The absolute value keeps a negative scale from flipping the sign of radii and widths.
		float scale = Math.abs(geometryScale);
		GuiCornerRadii authored = border.radii();
		GuiCornerRadii radii = new GuiCornerRadii(
				authored.topLeftX() * scale, authored.topLeftY() * scale,
				authored.topRightX() * scale, authored.topRightY() * scale,
				authored.bottomRightX() * scale, authored.bottomRightY() * scale,
				authored.bottomLeftX() * scale, authored.bottomLeftY() * scale)
				.normalized(box.width, box.height);
		// Top and bottom widths are capped at half the height, left and right at half the width: a
		// top width of 30 in a 40-tall box becomes 20.
		float topWidth = clampWidth(border.top().width() * scale, box.height);
		float rightWidth = clampWidth(border.right().width() * scale, box.width);
		float bottomWidth = clampWidth(border.bottom().width() * scale, box.height);
		float leftWidth = clampWidth(border.left().width() * scale, box.width);
		int topColor = color(border.top(), Side.TOP, opacity);
		int rightColor = color(border.right(), Side.RIGHT, opacity);
		int bottomColor = color(border.bottom(), Side.BOTTOM, opacity);
		int leftColor = color(border.left(), Side.LEFT, opacity);
		List<ColorQuad> quads = new ArrayList<>();

		// Straight edges run between the corner radii; addCorner fills the arcs. Where a side is
		// wider than a corner's radius, the edge's inner end is mitred to the inner corner, so two
		// edges meet on a diagonal instead of overlapping.
		addQuad(quads, box.x + radii.topLeftX(), box.y,
				box.x + Math.max(radii.topLeftX(), leftWidth), box.y + topWidth,
				box.right() - Math.max(radii.topRightX(), rightWidth), box.y + topWidth,
				box.right() - radii.topRightX(), box.y, topColor);
		addQuad(quads, box.right() - rightWidth, box.y + Math.max(radii.topRightY(), topWidth),
				box.right() - rightWidth, box.bottom() - Math.max(radii.bottomRightY(), bottomWidth),
				box.right(), box.bottom() - radii.bottomRightY(),
				box.right(), box.y + radii.topRightY(), rightColor);
		addQuad(quads, box.x + Math.max(radii.bottomLeftX(), leftWidth), box.bottom() - bottomWidth,
				box.x + radii.bottomLeftX(), box.bottom(),
				box.right() - radii.bottomRightX(), box.bottom(),
				box.right() - Math.max(radii.bottomRightX(), rightWidth), box.bottom() - bottomWidth, bottomColor);
		addQuad(quads, box.x, box.y + radii.topLeftY(),
				box.x, box.bottom() - radii.bottomLeftY(),
				box.x + leftWidth, box.bottom() - Math.max(radii.bottomLeftY(), bottomWidth),
				box.x + leftWidth, box.y + Math.max(radii.topLeftY(), topWidth), leftColor);

		// Angles follow screen coordinates with y pointing down, so PI to 1.5 PI is the top-left
		// quadrant; the first color applies to the half of the arc starting at the start angle,
		// here the left side.
		addCorner(quads, box.x + radii.topLeftX(), box.y + radii.topLeftY(),
				radii.topLeftX(), radii.topLeftY(), leftWidth, topWidth,
				(float) Math.PI, (float) (Math.PI * 1.5), leftColor, topColor, deviceScale);
		addCorner(quads, box.right() - radii.topRightX(), box.y + radii.topRightY(),
				radii.topRightX(), radii.topRightY(), rightWidth, topWidth,
				(float) (Math.PI * 1.5), (float) (Math.PI * 2), topColor, rightColor, deviceScale);
		addCorner(quads, box.right() - radii.bottomRightX(), box.bottom() - radii.bottomRightY(),
				radii.bottomRightX(), radii.bottomRightY(), rightWidth, bottomWidth,
				0.0F, (float) (Math.PI * 0.5), rightColor, bottomColor, deviceScale);
		addCorner(quads, box.x + radii.bottomLeftX(), box.bottom() - radii.bottomLeftY(),
				radii.bottomLeftX(), radii.bottomLeftY(), leftWidth, bottomWidth,
				(float) (Math.PI * 0.5), (float) Math.PI, bottomColor, leftColor, deviceScale);
		return List.copyOf(quads);
	}

	private static void addCorner(List<ColorQuad> quads,
			float centerX, float centerY, float radiusX, float radiusY,
			float horizontalSideWidth, float verticalSideWidth,
			float startAngle, float endAngle, int firstColor, int secondColor, float deviceScale) {
		// A corner with either radius at zero gets no arc; the mitred edge quads meet there.
		if (radiusX <= 0.0F || radiusY <= 0.0F) {
			return;
		}
		// A side wider than the radius collapses the inner radius to 0, and the inner centre moves
		// in by the difference to the inner corner, where the mitred edges end.
		float innerRadiusX = Math.max(0.0F, radiusX - horizontalSideWidth);
		float innerRadiusY = Math.max(0.0F, radiusY - verticalSideWidth);
		float middle = (startAngle + endAngle) * 0.5F;
		// The signum of the mid-angle's cosine and sine points outward from the box, so
		// subtracting moves the centre inward: radius 4 with width 10 gives inner radius 0 and a
		// centre moved 6 inward, at the inner corner.
		float innerCenterX = centerX - Math.signum((float) Math.cos(middle))
				* Math.max(0.0F, horizontalSideWidth - radiusX);
		float innerCenterY = centerY - Math.signum((float) Math.sin(middle))
				* Math.max(0.0F, verticalSideWidth - radiusY);
		// Segments grow with the on-screen quarter-arc length, clamped to 6..64: radius 10 at
		// device scale 2 gives ceil(20.94) = 21, raised to 22 below.
		int segments = Math.max(6, Math.min(64,
				(int) Math.ceil((Math.PI * 0.5) * Math.max(radiusX, radiusY)
						* Math.max(0.01F, deviceScale) / 1.5)));
		// Even segment counts give a representable boundary exactly halfway
		// through the corner, so opaque paired sides meet without a seam.
		if ((segments & 1) == 1) {
			segments++;
		}
		for (int index = 0; index < segments; index++) {
			float t0 = (float) index / segments;
			float t1 = (float) (index + 1) / segments;
			float angle0 = startAngle + (endAngle - startAngle) * t0;
			float angle1 = startAngle + (endAngle - startAngle) * t1;
			// The first half of the segments takes the first side's color, the second half the
			// other's.
			int color = index < segments / 2 ? firstColor : secondColor;
			// Fully transparent segments, including those of zero-width sides, are left out.
			if ((color >>> 24) == 0) {
				continue;
			}
			ColorVertex outer0 = vertex(
					centerX + (float) Math.cos(angle0) * radiusX,
					centerY + (float) Math.sin(angle0) * radiusY, color);
			ColorVertex outer1 = vertex(
					centerX + (float) Math.cos(angle1) * radiusX,
					centerY + (float) Math.sin(angle1) * radiusY, color);
			ColorVertex inner1 = vertex(
					innerCenterX + (float) Math.cos(angle1) * innerRadiusX,
					innerCenterY + (float) Math.sin(angle1) * innerRadiusY, color);
			ColorVertex inner0 = vertex(
					innerCenterX + (float) Math.cos(angle0) * innerRadiusX,
					innerCenterY + (float) Math.sin(angle0) * innerRadiusY, color);
			quads.add(new ColorQuad(outer0, inner0, inner1, outer1));
		}
	}

	private static void addQuad(List<ColorQuad> quads, float x0, float y0, float x1, float y1,
			float x2, float y2, float x3, float y3, int color) {
		// Empty or fully transparent quads are skipped. Every edge lists its corners in the same
		// turning order, so a quad with area has a negative shoelace sum here.
		float twiceArea = (x0 * y1 - x1 * y0) + (x1 * y2 - x2 * y1) + (x2 * y3 - x3 * y2) + (x3 * y0 - x0 * y3);
		if (twiceArea >= 0.0F || (color >>> 24) == 0) {
			return;
		}
		quads.add(new ColorQuad(
				vertex(x0, y0, color), vertex(x1, y1, color),
				vertex(x2, y2, color), vertex(x3, y3, color)));
	}

	private static ColorVertex vertex(float x, float y, int color) {
		return new ColorVertex(x, y, color);
	}

	private static boolean solidLike(GuiBorderSide side) {
		// A zero-width side short-circuits to true before its style is checked.
		return side.width() <= 0.0F || switch (side.style()) {
			case SOLID, GROOVE, RIDGE, INSET, OUTSET -> true;
			default -> false;
		};
	}

	private static int color(GuiBorderSide side, Side edge, float opacity) {
		// Zero has alpha 0, so addQuad and addCorner drop this side's geometry.
		if (side.width() <= 0.0F) {
			return 0;
		}
		RenderColor color = side.color();
		// GROOVE and INSET lighten the bottom and right sides; RIDGE and OUTSET lighten the top
		// and left; the other sides are darkened.
		boolean lighten = switch (side.style()) {
			case GROOVE, INSET -> edge == Side.BOTTOM || edge == Side.RIGHT;
			case RIDGE, OUTSET -> edge == Side.TOP || edge == Side.LEFT;
			default -> false;
		};
		if (side.style() == GuiBorderStyle.GROOVE || side.style() == GuiBorderStyle.RIDGE
				|| side.style() == GuiBorderStyle.INSET || side.style() == GuiBorderStyle.OUTSET) {
			// Channels are scaled by 1.25 or 0.72, keeping alpha: a red of 200 darkened becomes
			// 144.
			float factor = lighten ? 1.25F : 0.72F;
			color = RenderColor.argb(
					color.alpha(),
					Math.round(color.red() * factor),
					Math.round(color.green() * factor),
					Math.round(color.blue() * factor));
		}
		// The border opacity is applied after any bevel shading.
		return GuiEffectMath.withOpacity(color, opacity);
	}

	private static float clampWidth(float width, float extent) {
		// A negative extent is treated as zero, so the width becomes zero as well.
		return Math.max(0.0F, Math.min(width, Math.max(0.0F, extent) * 0.5F));
	}

	private enum Side { TOP, RIGHT, BOTTOM, LEFT }
}
