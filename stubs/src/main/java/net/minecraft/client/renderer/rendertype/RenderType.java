// Stand-in for Minecraft's render type (the host's part, not render-lib's): a named render setup; drawing records the mesh.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.vertex.MeshData;

import net.minecraft.client.main.FrameLog;

public class RenderType {
    private final String name;
    private final RenderSetup setup;

    private RenderType(String name, RenderSetup setup) {
        this.name = name;
        this.setup = setup;
    }

    public static RenderType create(String name, RenderSetup setup) {
        return new RenderType(name, setup);
    }

    public void draw(MeshData mesh) {
        try (mesh) {
            FrameLog.record("render", "draw " + name + " (" + setup.pipeline().getLocation() + ") " + mesh.vertexCount() + " vertices");
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
