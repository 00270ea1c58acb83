/*
 * Builds and caches triangle meshes for primitive shapes and camera-facing stroke ribbons through
 * WorldMesh.Builder. Each primitive method keys a shared concurrent map on its shape name and
 * clamped parameters, so equal requests get back the same WorldMesh instance. Ribbon is rebuilt on
 * every call because its output depends on the camera in the render context. Shapes are centred on
 * the origin and every vertex is white. The private helpers face, triFan and disc append vertices
 * and triangles to whatever builder they are given. Ribbon splits a polyline into segments,
 * optionally cuts them into dashes, clips each one in front of the camera, then fills the corners
 * with joins.
 */
package com.lannonia.api.world;

import com.lannonia.api.RenderColor;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.phys.Vec3;

final class WorldMeshes {
	/**
	 * Keys combine a shape prefix with the parameters after clamping, so sphere(1, 2, 4) and
	 * sphere(1, 3, 6) share one entry because both clamp to 3 rings and 6 segments.
	 */
	private static final Map<String, WorldMesh> CACHE = new ConcurrentHashMap<>();

	private WorldMeshes() {}

	/**
	 * Each of the six faces gets its own four vertices with an outward normal, so edges stay
	 * flat-shaded. For example, box(2, 4, 6) has half extents 1, 2 and 3 and spans -1..1, -2..2
	 * and -3..3.
	 */
	static WorldMesh box(double x, double y, double z) {
		return CACHE.computeIfAbsent("box:" + x + ":" + y + ":" + z, key -> {
			double hx = x / 2.0D;
			double hy = y / 2.0D;
			double hz = z / 2.0D;
			WorldMesh.Builder b = WorldMesh.builder();
			face(b, new Vec3(-hx, -hy, -hz), new Vec3(-hx, hy, -hz), new Vec3(hx, hy, -hz), new Vec3(hx, -hy, -hz), new Vec3(0.0D, 0.0D, -1.0D));
			face(b, new Vec3(hx, -hy, hz), new Vec3(hx, hy, hz), new Vec3(-hx, hy, hz), new Vec3(-hx, -hy, hz), new Vec3(0.0D, 0.0D, 1.0D));
			face(b, new Vec3(-hx, hy, -hz), new Vec3(-hx, hy, hz), new Vec3(hx, hy, hz), new Vec3(hx, hy, -hz), new Vec3(0.0D, 1.0D, 0.0D));
			face(b, new Vec3(-hx, -hy, hz), new Vec3(-hx, -hy, -hz), new Vec3(hx, -hy, -hz), new Vec3(hx, -hy, hz), new Vec3(0.0D, -1.0D, 0.0D));
			face(b, new Vec3(-hx, -hy, hz), new Vec3(-hx, hy, hz), new Vec3(-hx, hy, -hz), new Vec3(-hx, -hy, -hz), new Vec3(-1.0D, 0.0D, 0.0D));
			face(b, new Vec3(hx, -hy, -hz), new Vec3(hx, hy, -hz), new Vec3(hx, hy, hz), new Vec3(hx, -hy, hz), new Vec3(1.0D, 0.0D, 0.0D));
			return b.build();
		});
	}

	/**
	 * Lies in the y = 0 plane facing +y, with width along x and height along z.
	 */
	static WorldMesh plane(double width, double height) {
		return CACHE.computeIfAbsent("plane:" + width + ":" + height, key -> {
			WorldMesh.Builder b = WorldMesh.builder();
			double x = width / 2.0D;
			double z = height / 2.0D;
			face(b, new Vec3(-x, 0.0D, z), new Vec3(x, 0.0D, z), new Vec3(x, 0.0D, -z), new Vec3(-x, 0.0D, -z), new Vec3(0.0D, 1.0D, 0.0D));
			return b.build();
		});
	}

	/**
	 * Stands in the z = 0 plane facing +z, with width along x and height along y.
	 */
	static WorldMesh billboard(double width, double height) {
		return CACHE.computeIfAbsent("billboard:" + width + ":" + height, key -> {
			WorldMesh.Builder b = WorldMesh.builder();
			double x = width / 2.0D;
			double y = height / 2.0D;
			face(b, new Vec3(-x, -y, 0.0D), new Vec3(x, -y, 0.0D), new Vec3(x, y, 0.0D), new Vec3(-x, y, 0.0D), new Vec3(0.0D, 0.0D, 1.0D));
			return b.build();
		});
	}

	/**
	 * Rings are clamped to at least 3 and segments to at least 6. Theta runs from 0 (the +y pole)
	 * to pi, and phi runs once around y.
	 */
	static WorldMesh sphere(double radius, int rings, int segments) {
		int ringCount = Math.max(3, rings);
		int segmentCount = Math.max(6, segments);
		String key = "sphere:" + radius + ":" + ringCount + ":" + segmentCount;
		return CACHE.computeIfAbsent(key, k -> {
			WorldMesh.Builder b = WorldMesh.builder();
			// The grid has one extra row and column, so the seam column at phi = 2*pi repeats the
			// first with u = 1, and both poles are rows of coincident vertices. With 3 rings and 6
			// segments this makes 4 x 7 = 28 vertices.
			int[][] v = new int[ringCount + 1][segmentCount + 1];
			for (int y = 0; y <= ringCount; y++) {
				double theta = Math.PI * y / ringCount;
				double sy = Math.cos(theta);
				double sr = Math.sin(theta);
				for (int x = 0; x <= segmentCount; x++) {
					double phi = Math.PI * 2.0D * x / segmentCount;
					// On a unit sphere the position is its own normal, so the same vector is
					// scaled by the radius to place the vertex.
					Vec3 n = new Vec3(Math.cos(phi) * sr, sy, Math.sin(phi) * sr);
					v[y][x] = b.vertex(n.scale(radius), n, x / (float) segmentCount, y / (float) ringCount, RenderColor.WHITE);
				}
			}
			for (int y = 0; y < ringCount; y++) {
				for (int x = 0; x < segmentCount; x++) {
					int a = v[y][x];
					int c = v[y + 1][x + 1];
					// Splits each grid cell into two triangles that share the diagonal from a to
					// c.
					b.triangle(a, c, v[y + 1][x]).triangle(a, v[y][x + 1], c);
				}
			}
			return b.build();
		});
	}

	/**
	 * Height is centred on the origin, and segments are clamped to at least 3. Each segment gets
	 * its own four side vertices with smooth radial normals.
	 */
	static WorldMesh cylinder(double radius, double height, int segments, boolean capped) {
		int segmentCount = Math.max(3, segments);
		String key = "cylinder:" + radius + ":" + height + ":" + segmentCount + ":" + capped;
		return CACHE.computeIfAbsent(key, k -> {
			WorldMesh.Builder b = WorldMesh.builder();
			double h = height / 2.0D;
			for (int i = 0; i < segmentCount; i++) {
				double a = Math.PI * 2.0D * i / segmentCount;
				double n = Math.PI * 2.0D * (i + 1) / segmentCount;
				Vec3 bottom0 = new Vec3(Math.cos(a) * radius, -h, Math.sin(a) * radius);
				Vec3 bottom1 = new Vec3(Math.cos(n) * radius, -h, Math.sin(n) * radius);
				Vec3 top1 = new Vec3(bottom1.x, h, bottom1.z);
				Vec3 top0 = new Vec3(bottom0.x, h, bottom0.z);
				Vec3 na = new Vec3(Math.cos(a), 0.0D, Math.sin(a));
				Vec3 nb = new Vec3(Math.cos(n), 0.0D, Math.sin(n));
				int v0 = b.vertex(bottom0, na, i / (float) segmentCount, 1.0F, RenderColor.WHITE);
				int v1 = b.vertex(bottom1, nb, (i + 1) / (float) segmentCount, 1.0F, RenderColor.WHITE);
				int v2 = b.vertex(top1, nb, (i + 1) / (float) segmentCount, 0.0F, RenderColor.WHITE);
				int v3 = b.vertex(top0, na, i / (float) segmentCount, 0.0F, RenderColor.WHITE);
				b.quad(v0, v3, v2, v1);
				// Each cap slice is one triangle from the axis to the segment's edge, with its own
				// three vertices. The top slice lists its rim points in reverse so it winds
				// opposite to the bottom one.
				if (capped) {
					triFan(b, new Vec3(0.0D, -h, 0.0D), bottom0, bottom1, new Vec3(0.0D, -1.0D, 0.0D));
					triFan(b, new Vec3(0.0D, h, 0.0D), top1, top0, new Vec3(0.0D, 1.0D, 0.0D));
				}
			}
			return b.build();
		});
	}

	/**
	 * The base sits at -height/2 and the tip at +height/2. Each side facet gets a flat normal from
	 * the cross product of its two edges.
	 */
	static WorldMesh cone(double radius, double height, int segments, boolean capped) {
		int segmentCount = Math.max(3, segments);
		String key = "cone:" + radius + ":" + height + ":" + segmentCount + ":" + capped;
		return CACHE.computeIfAbsent(key, k -> {
			WorldMesh.Builder b = WorldMesh.builder();
			double h = height / 2.0D;
			Vec3 tip = new Vec3(0.0D, h, 0.0D);
			for (int i = 0; i < segmentCount; i++) {
				double a = Math.PI * 2.0D * i / segmentCount;
				double n = Math.PI * 2.0D * (i + 1) / segmentCount;
				Vec3 p0 = new Vec3(Math.cos(a) * radius, -h, Math.sin(a) * radius);
				Vec3 p1 = new Vec3(Math.cos(n) * radius, -h, Math.sin(n) * radius);
				Vec3 normal = tip.subtract(p0).cross(p1.subtract(p0)).normalize();
				int v0 = b.vertex(p0, normal, i / (float) segmentCount, 1.0F, RenderColor.WHITE);
				int v1 = b.vertex(p1, normal, (i + 1) / (float) segmentCount, 1.0F, RenderColor.WHITE);
				// The tip is added again for every segment, with u at the segment's middle, so
				// each facet keeps its own normal and texture span.
				int vt = b.vertex(tip, normal, (float) (i + 0.5D) / segmentCount, 0.0F, RenderColor.WHITE);
				b.triangle(v0, vt, v1);
				if (capped) {
					triFan(b, new Vec3(0.0D, -h, 0.0D), p0, p1, new Vec3(0.0D, -1.0D, 0.0D));
				}
			}
			return b.build();
		});
	}

	/**
	 * Start and sweep are angles passed to cos and sin, so they are in radians. The ring lies in
	 * the y = 0 plane facing +y.
	 */
	static WorldMesh circle(double inner, double outer, double start, double sweep, int segments) {
		int segmentCount = Math.max(3, segments);
		String key = "circle:" + inner + ":" + outer + ":" + start + ":" + sweep + ":" + segmentCount;
		return CACHE.computeIfAbsent(key, k -> {
			WorldMesh.Builder b = WorldMesh.builder();
			// A real ring is split into 8 radial bands, while inner >= outer gives a single band.
			// For example, inner 1 and outer 3 give bands 0.25 wide: 1..1.25, 1.25..1.5 and so on.
			int radialBands = inner < outer ? 8 : 1;
			for (int band = 0; band < radialBands; band++) {
				double innerBand = inner + (outer - inner) * band / radialBands;
				double outerBand = inner + (outer - inner) * (band + 1) / radialBands;
				for (int i = 0; i < segmentCount; i++) {
					double a = start + sweep * i / segmentCount;
					double n = start + sweep * (i + 1) / segmentCount;
					Vec3 o0 = new Vec3(Math.cos(a) * outerBand, 0.0D, Math.sin(a) * outerBand);
					Vec3 o1 = new Vec3(Math.cos(n) * outerBand, 0.0D, Math.sin(n) * outerBand);
					Vec3 i0 = new Vec3(Math.cos(a) * innerBand, 0.0D, Math.sin(a) * innerBand);
					Vec3 i1 = new Vec3(Math.cos(n) * innerBand, 0.0D, Math.sin(n) * innerBand);
					face(b, i0, i1, o1, o0, new Vec3(0.0D, 1.0D, 0.0D));
				}
			}
			return b.build();
		});
	}

	/**
	 * Returns an empty mesh for fewer than two points or a disabled stroke. Points are transformed
	 * before any width or clipping is worked out.
	 */
	static WorldMesh ribbon(List<Vec3> source, WorldTransform transform, WorldRenderContext context, WorldStroke stroke, boolean closed) {
		if (source.size() < 2 || !stroke.enabled()) return WorldMesh.builder().build();
		WorldMesh.Builder b = WorldMesh.builder();
		// An open line of n points has n - 1 segments. A closed one adds the segment from the last
		// point back to the first through the modulo below.
		int count = closed ? source.size() : source.size() - 1;
		for (int i = 0; i < count; i++) {
			Vec3 a = transform.transformPoint(source.get(i));
			Vec3 c = transform.transformPoint(source.get((i + 1) % source.size()));
			addRibbonSegment(b, a, c, context, stroke);
		}
		// Joins are added only for solid strokes. For an open line they sit at the interior points
		// 1..n-2; for a closed line they sit at every point, with neighbours taken by wrapping.
		if (stroke.dashPattern().length == 0) {
			int first = closed ? 0 : 1;
			int last = closed ? source.size() : source.size() - 1;
			for (int i = first; i < last; i++) {
				Vec3 previous = transform.transformPoint(source.get((i - 1 + source.size()) % source.size()));
				Vec3 center = transform.transformPoint(source.get(i % source.size()));
				Vec3 next = transform.transformPoint(source.get((i + 1) % source.size()));
				addJoin(b, previous, center, next, context, stroke);
			}
		}
		return b.build();
	}

	private static void addRibbonSegment(WorldMesh.Builder b, Vec3 start, Vec3 end, WorldRenderContext context, WorldStroke stroke) {
		Vec3 delta = end.subtract(start);
		double length = delta.length();
		// Skips zero-length segments, which would otherwise divide by zero when dash positions are
		// turned into fractions.
		if (length < 1.0E-6D) return;
		float[] pattern = stroke.dashPattern();
		if (pattern.length == 0) {
			addSolidSegment(b, start, end, context, stroke);
			return;
		}
		Vec3 midpoint = start.add(end).scale(0.5D);
		// In pixel mode, pattern lengths are converted to world units at the segment midpoint, and
		// the scale is kept above zero.
		double unitScale = stroke.widthMode() == WorldWidthMode.PIXELS ? Math.max(1.0E-6D, context.pixelsToWorld(midpoint, 1.0F)) : 1.0D;
		double cycle = 0.0D;
		for (float value : pattern) cycle += value * unitScale;
		// Adding the cycle and taking the modulo again keeps the phase in [0, cycle) even for a
		// negative offset.
		double phase = ((stroke.dashOffset() * unitScale) % cycle + cycle) % cycle;
		int dash = 0;
		// Skips the dashes and gaps the offset has already passed. For example, pattern [4, 2]
		// with offset 5 gives a cycle of 6 and a phase of 5, which skips the 4 and leaves phase 1
		// at index 1, a gap.
		while (dash < pattern.length - 1 && phase >= pattern[dash] * unitScale) {
			phase -= pattern[dash] * unitScale;
			dash++;
		}
		// Starts before the segment by the leftover phase. In the example above, the gap runs from
		// -1 to 1 and the next dash covers 1..5.
		double cursor = -phase;
		while (cursor < length) {
			double next = cursor + pattern[dash % pattern.length] * unitScale;
			// Even indices are dashes and odd ones are gaps. Each dash is clipped to [0, length]
			// and turned into points by its fraction of the segment.
			if ((dash & 1) == 0 && next > 0.0D && cursor < length) {
				double from = Math.max(0.0D, cursor);
				double to = Math.min(length, next);
				addSolidSegment(b, start.add(delta.scale(from / length)), start.add(delta.scale(to / length)), context, stroke);
			}
			cursor = next;
			dash++;
		}
	}

	/**
	 * Builds one quad whose width lies across both the segment and the view, so it faces the
	 * camera.
	 */
	private static void addSolidSegment(WorldMesh.Builder b, Vec3 start, Vec3 end, WorldRenderContext context, WorldStroke stroke) {
		Vec3 forward = context.cameraForward();
		double startDepth = start.subtract(context.cameraPosition()).dot(forward);
		double endDepth = end.subtract(context.cameraPosition()).dot(forward);
		double near = 0.05D;
		// Depth is the distance along the camera's forward axis. A segment entirely within 0.05 of
		// the camera or behind it is dropped.
		if (startDepth <= near && endDepth <= near) return;
		if (startDepth <= near) {
			// Moves the clipped end onto the near depth by interpolation. For example, depths -1
			// and 1 give t = (0.05 + 1) / 2 = 0.525.
			double t = (near - startDepth) / (endDepth - startDepth);
			start = start.add(end.subtract(start).scale(t));
		} else if (endDepth <= near) {
			double t = (near - startDepth) / (endDepth - startDepth);
			end = start.add(end.subtract(start).scale(t));
		}
		Vec3 direction = end.subtract(start);
		double length = direction.length();
		if (length < 1.0E-6D) return;
		direction = direction.scale(1.0D / length);
		Vec3 midpoint = start.add(end).scale(0.5D);
		Vec3 view = context.cameraPosition().subtract(midpoint);
		Vec3 side = direction.cross(view);
		// When the segment points at the camera, the side falls back to world up and then to the x
		// axis.
		if (side.lengthSqr() < 1.0E-8D) side = direction.cross(new Vec3(0.0D, 1.0D, 0.0D));
		if (side.lengthSqr() < 1.0E-8D) side = new Vec3(1.0D, 0.0D, 0.0D);
		float width = stroke.widthMode() == WorldWidthMode.PIXELS ? context.pixelsToWorld(midpoint, stroke.width()) : stroke.width();
		side = side.normalize().scale(width * 0.5D);
		// Square caps lengthen both ends by half the width before the quad is placed.
		if (stroke.cap() == WorldLineCap.SQUARE) {
			Vec3 extend = direction.scale(width * 0.5D);
			start = start.subtract(extend);
			end = end.add(extend);
		}
		Vec3 normal = side.cross(direction).normalize();
		int a = b.vertex(start.subtract(side), normal, 0.0F, 0.0F, RenderColor.WHITE);
		int c = b.vertex(end.subtract(side), normal, 1.0F, 0.0F, RenderColor.WHITE);
		int d = b.vertex(end.add(side), normal, 1.0F, 1.0F, RenderColor.WHITE);
		int e = b.vertex(start.add(side), normal, 0.0F, 1.0F, RenderColor.WHITE);
		b.quad(a, e, d, c);
		// Round caps add a full disc of half the width at each end, over the quad's corners.
		if (stroke.cap() == WorldLineCap.ROUND) {
			disc(b, start, side, direction, width * 0.5D, normal);
			disc(b, end, side, direction, width * 0.5D, normal);
		}
	}

	/**
	 * Fills the corner between two segments on the side away from the bend. It returns without
	 * drawing if either segment or either side offset has no length.
	 */
	private static void addJoin(WorldMesh.Builder b, Vec3 previous, Vec3 center, Vec3 next, WorldRenderContext context, WorldStroke stroke) {
		Vec3 in = center.subtract(previous);
		Vec3 out = next.subtract(center);
		if (in.lengthSqr() < 1.0E-8D || out.lengthSqr() < 1.0E-8D) return;
		in = in.normalize();
		out = out.normalize();
		Vec3 view = context.cameraPosition().subtract(center);
		if (view.lengthSqr() < 1.0E-8D) view = context.cameraForward().scale(-1.0D);
		view = view.normalize();
		float width = stroke.widthMode() == WorldWidthMode.PIXELS ? context.pixelsToWorld(center, stroke.width()) : stroke.width();
		double radius = width * 0.5D;
		Vec3 sideIn = in.cross(view);
		Vec3 sideOut = out.cross(view);
		if (sideIn.lengthSqr() < 1.0E-8D || sideOut.lengthSqr() < 1.0E-8D) return;
		sideIn = sideIn.normalize().scale(radius);
		sideOut = sideOut.normalize().scale(radius);
		if (stroke.join() == WorldLineJoin.ROUND) {
			// A round join is a full disc in the plane facing the view, covering both segment
			// ends.
			disc(b, center, sideIn, view.cross(sideIn), radius, view);
			return;
		}
		// The sign of the turn decides the side. For in = +x, out = +y and view = +z, turn is 1,
		// sideIn is -y and sideOut is +x, which is the outer corner of that left turn. A right
		// turn flips both offsets.
		double turn = in.cross(out).dot(view);
		if (turn < 0.0D) {
			sideIn = sideIn.scale(-1.0D);
			sideOut = sideOut.scale(-1.0D);
		}
		int middle = b.vertex(center, view, 0.5F, 0.5F, RenderColor.WHITE);
		int a = b.vertex(center.add(sideIn), view, 0.0F, 0.0F, RenderColor.WHITE);
		int c = b.vertex(center.add(sideOut), view, 1.0F, 0.0F, RenderColor.WHITE);
		if (stroke.join() == WorldLineJoin.BEVEL) {
			b.triangle(middle, a, c);
			return;
		}
		Vec3 sum = sideIn.add(sideOut);
		// Offsets pointing in opposite directions (the line doubles back) have no bisector, so
		// this falls back to a bevel.
		if (sum.lengthSqr() < 1.0E-8D) {
			b.triangle(middle, a, c);
			return;
		}
		Vec3 miter = sum.normalize();
		// The denominator is the cosine of half the angle between the offsets. A 90-degree turn
		// gives about 0.707, so the tip sits about 1.414 radii out. The miter length never exceeds
		// 4 radii.
		double denominator = Math.abs(miter.dot(sideOut.normalize()));
		double length = Math.min(radius * 4.0D, denominator < 1.0E-4D ? radius : radius / denominator);
		int tip = b.vertex(center.add(miter.scale(length)), view, 0.5F, 1.0F, RenderColor.WHITE);
		b.triangle(middle, a, tip).triangle(middle, tip, c);
	}

	/**
	 * Builds a fan of 12 triangles around the centre. The vertices at angles 0 and 2*pi share a
	 * position, so the fan closes, and UVs map the disc onto the unit square.
	 */
	private static void disc(WorldMesh.Builder b, Vec3 center, Vec3 side, Vec3 along, double radius, Vec3 normal) {
		Vec3 s = side.normalize().scale(radius);
		Vec3 a = along.normalize().scale(radius);
		int middle = b.vertex(center, normal, 0.5F, 0.5F, RenderColor.WHITE);
		int previous = -1;
		int first = -1;
		for (int i = 0; i <= 12; i++) {
			double angle = Math.PI * 2.0D * i / 12.0D;
			Vec3 p = center.add(s.scale(Math.cos(angle))).add(a.scale(Math.sin(angle)));
			int vertex = b.vertex(p, normal, (float) (0.5D + 0.5D * Math.cos(angle)), (float) (0.5D + 0.5D * Math.sin(angle)), RenderColor.WHITE);
			if (i == 0) first = vertex;
			else b.triangle(middle, previous, vertex);
			previous = vertex;
		}
	}

	/**
	 * Adds the four corners in the order given as one quad, with UVs (0,1), (1,1), (1,0) and
	 * (0,0), so the caller's point order sets the winding.
	 */
	private static void face(WorldMesh.Builder b, Vec3 a, Vec3 c, Vec3 d, Vec3 e, Vec3 normal) {
		int v0 = b.vertex(a, normal, 0.0F, 1.0F, RenderColor.WHITE);
		int v1 = b.vertex(c, normal, 1.0F, 1.0F, RenderColor.WHITE);
		int v2 = b.vertex(d, normal, 1.0F, 0.0F, RenderColor.WHITE);
		int v3 = b.vertex(e, normal, 0.0F, 0.0F, RenderColor.WHITE);
		b.quad(v0, v1, v2, v3);
	}

	/**
	 * Adds one triangle with fresh vertices: the centre at UV (0.5, 0.5) and the two rim points on
	 * the top edge of the texture.
	 */
	private static void triFan(WorldMesh.Builder b, Vec3 center, Vec3 a, Vec3 c, Vec3 normal) {
		int v0 = b.vertex(center, normal, 0.5F, 0.5F, RenderColor.WHITE);
		int v1 = b.vertex(a, normal, 1.0F, 0.0F, RenderColor.WHITE);
		int v2 = b.vertex(c, normal, 0.0F, 0.0F, RenderColor.WHITE);
		b.triangle(v0, v1, v2);
	}
}
