// Stand-in for Minecraft's render pipeline (the host's part, not render-lib's): a named pipeline holding its shaders, defines,
// samplers, uniforms, states and vertex format; nothing is compiled.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.PolygonMode;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public class RenderPipeline {
    private final Identifier location;
    private final Identifier vertexShader;
    private final Identifier fragmentShader;
    private final List<String> shaderDefines;
    private final List<String> samplers;
    private final List<UniformDescription> uniforms;
    private final ColorTargetState colorTargetState;
    private final DepthStencilState depthStencilState;
    private final PolygonMode polygonMode;
    private final boolean cull;
    private final VertexFormat vertexFormat;
    private final VertexFormat.Mode vertexFormatMode;

    private RenderPipeline(Builder builder) {
        this.location = builder.location.orElseThrow(() -> new IllegalStateException("Pipeline without a location"));
        this.vertexShader = builder.vertexShader.orElseThrow(() -> new IllegalStateException(location + " has no vertex shader"));
        this.fragmentShader = builder.fragmentShader.orElseThrow(() -> new IllegalStateException(location + " has no fragment shader"));
        this.vertexFormat = builder.vertexFormat.orElseThrow(() -> new IllegalStateException(location + " has no vertex format"));
        this.vertexFormatMode = builder.vertexFormatMode.orElseThrow(() -> new IllegalStateException(location + " has no vertex mode"));
        // Defines here are a plain list of strings, whereas Minecraft's pipeline holds them as a
        // ShaderDefines object of values and flags.
        this.shaderDefines = List.copyOf(builder.shaderDefines);
        this.samplers = List.copyOf(builder.samplers);
        this.uniforms = List.copyOf(builder.uniforms);
        this.colorTargetState = builder.colorTargetState.orElse(ColorTargetState.DEFAULT);
        this.depthStencilState = builder.depthStencilState.orElse(null);
        this.polygonMode = builder.polygonMode.orElse(PolygonMode.FILL);
        this.cull = builder.cull.orElse(true);
    }

    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) {
            builder.withSnippet(snippet);
        }
        return builder;
    }

    public Identifier getLocation() {
        return location;
    }

    public Identifier getVertexShader() {
        return vertexShader;
    }

    public Identifier getFragmentShader() {
        return fragmentShader;
    }

    public List<String> getShaderDefines() {
        return shaderDefines;
    }

    public List<String> getSamplers() {
        return samplers;
    }

    public List<UniformDescription> getUniforms() {
        return uniforms;
    }

    public ColorTargetState getColorTargetState() {
        return colorTargetState;
    }

    public DepthStencilState getDepthStencilState() {
        return depthStencilState;
    }

    public PolygonMode getPolygonMode() {
        return polygonMode;
    }

    public boolean isCull() {
        return cull;
    }

    public VertexFormat getVertexFormat() {
        return vertexFormat;
    }

    public VertexFormat.Mode getVertexFormatMode() {
        return vertexFormatMode;
    }

    @Override
    public String toString() {
        return location.toString();
    }

    public record UniformDescription(String name, UniformType type) {
    }

    /** A partial pipeline that builders start from. */
    public record Snippet(
            Optional<Identifier> vertexShader,
            Optional<Identifier> fragmentShader,
            Optional<List<String>> shaderDefines,
            Optional<List<String>> samplers,
            Optional<List<UniformDescription>> uniforms,
            Optional<ColorTargetState> colorTargetState,
            Optional<DepthStencilState> depthStencilState,
            Optional<PolygonMode> polygonMode,
            Optional<Boolean> cull,
            Optional<VertexFormat> vertexFormat,
            Optional<VertexFormat.Mode> vertexFormatMode) {
    }

    public static class Builder {
        private Optional<Identifier> location = Optional.empty();
        private Optional<Identifier> vertexShader = Optional.empty();
        private Optional<Identifier> fragmentShader = Optional.empty();
        private final List<String> shaderDefines = new ArrayList<>();
        private final List<String> samplers = new ArrayList<>();
        private final List<UniformDescription> uniforms = new ArrayList<>();
        private Optional<ColorTargetState> colorTargetState = Optional.empty();
        private Optional<DepthStencilState> depthStencilState = Optional.empty();
        private Optional<PolygonMode> polygonMode = Optional.empty();
        private Optional<Boolean> cull = Optional.empty();
        private Optional<VertexFormat> vertexFormat = Optional.empty();
        private Optional<VertexFormat.Mode> vertexFormatMode = Optional.empty();

        private Builder() {
        }

        void withSnippet(Snippet snippet) {
            snippet.vertexShader().ifPresent(value -> vertexShader = Optional.of(value));
            snippet.fragmentShader().ifPresent(value -> fragmentShader = Optional.of(value));
            snippet.shaderDefines().ifPresent(shaderDefines::addAll);
            snippet.samplers().ifPresent(samplers::addAll);
            snippet.uniforms().ifPresent(uniforms::addAll);
            snippet.colorTargetState().ifPresent(value -> colorTargetState = Optional.of(value));
            snippet.depthStencilState().ifPresent(value -> depthStencilState = Optional.of(value));
            snippet.polygonMode().ifPresent(value -> polygonMode = Optional.of(value));
            snippet.cull().ifPresent(value -> cull = Optional.of(value));
            snippet.vertexFormat().ifPresent(value -> vertexFormat = Optional.of(value));
            snippet.vertexFormatMode().ifPresent(value -> vertexFormatMode = Optional.of(value));
        }

        public Builder withLocation(Identifier location) {
            this.location = Optional.of(location);
            return this;
        }

        public Builder withVertexShader(Identifier shader) {
            this.vertexShader = Optional.of(shader);
            return this;
        }

        public Builder withFragmentShader(Identifier shader) {
            this.fragmentShader = Optional.of(shader);
            return this;
        }

        public Builder withShaderDefine(String define) {
            shaderDefines.add(define);
            return this;
        }

        public Builder withSampler(String sampler) {
            samplers.add(sampler);
            return this;
        }

        public Builder withUniform(String name, UniformType type) {
            uniforms.add(new UniformDescription(name, type));
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            this.colorTargetState = Optional.of(state);
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            this.depthStencilState = Optional.of(state);
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = Optional.of(cull);
            return this;
        }

        public Builder withVertexFormat(VertexFormat format, VertexFormat.Mode mode) {
            this.vertexFormat = Optional.of(format);
            this.vertexFormatMode = Optional.of(mode);
            return this;
        }

        public Snippet buildSnippet() {
            return new Snippet(vertexShader, fragmentShader, Optional.of(List.copyOf(shaderDefines)),
                    Optional.of(List.copyOf(samplers)), Optional.of(List.copyOf(uniforms)), colorTargetState,
                    depthStencilState, polygonMode, cull, vertexFormat, vertexFormatMode);
        }

        public RenderPipeline build() {
            return new RenderPipeline(this);
        }
    }
}
