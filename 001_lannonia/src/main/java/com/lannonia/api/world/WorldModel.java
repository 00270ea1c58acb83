/*
 * Holds an immutable list of named mesh-and-material parts together with their bounds, and sums
 * triangle counts over the parts.
 */
package com.lannonia.api.world;

import java.util.List;
import java.util.Objects;

public record WorldModel(List<WorldModel.Part> parts, WorldBounds bounds) {
	public WorldModel {
		// List.copyOf makes an unmodifiable copy and throws on a null list or a null element.
		parts = List.copyOf(parts);
		bounds = Objects.requireNonNull(bounds, "bounds");
	}

	public static WorldModel of(WorldMesh mesh, WorldMaterial material) {
		return new WorldModel(List.of(new Part("", mesh, material)), mesh.bounds());
	}

	/**
	 * The total is kept as a long, so many large meshes do not overflow an int.
	 */
	public long triangleCount() {
		long total = 0L;
		for (Part part : parts) total += part.mesh().triangleCount();
		return total;
	}

	public record Part(String name, WorldMesh mesh, WorldMaterial material) {
		public Part {
			// A null name becomes empty, while a null mesh or material throws.
			name = name == null ? "" : name;
			mesh = Objects.requireNonNull(mesh, "part");
			material = Objects.requireNonNull(material, "part");
		}
	}
}
