/*
 * Shared geometry, encoding and render-state helpers for rounded GUI drawing. The CPU fallbacks
 * draw rounded rectangles and two-color gradients as one-pixel fill strips. The math helpers map a
 * point to a gradient progress value. The nested GuiElementRenderState types emit quads whose z
 * coordinate carries packed radius, parameter and mode bits, whose UV and UV2 carry local position
 * and box size, and which go to the shader pipelines that resolveRoundedPipeline and
 * resolveGradientPipeline register lazily. Render states are submitted through addGuiElement,
 * which captures the current pose. Static fields hold the cached pipelines, one-shot log flags,
 * and the map, list and clocks for gradient lookup-texture entries.
 */
package com.lannonia.api.gui;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.lannonia.Renderlib;
import com.lannonia.api.gui.internal.GuiEffectBoundaryBridge;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Every field and method here is static, and the nested types are the render states and value
 * holders that those helpers build and pass around.
 */
abstract class RoundedGuiRendererGeometry {
   /**
    * encodeBoxDimension multiplies by this scale, so at 1.0 box sizes are stored as whole pixels
    * (for example, 12.6 becomes 13).
    */
   static final float BOX_SIZE_FIXED_POINT_SCALE = 1.0F;
   /**
    * Metadata uses 12 radius bits and then 10 parameter bits, so the masks are 2^12-1 and 2^10-1
    * and the mode starts at bit 22.
    */
   static final int META_RADIUS_BITS = 12;
   static final int META_PARAMETER_BITS = 10;
   static final int META_RADIUS_MASK = 4095;
   static final int META_PARAMETER_MASK = 1023;
   /**
    * Mode values fill the two top metadata bits; renderAnimatedBorder passes the literal 3, which
    * equals MODE_ANIMATED_BORDER.
    */
   static final int MODE_FILL = 0;
   static final int MODE_GAUSSIAN_EFFECT = 1;
   static final int MODE_BORDER_RING = 2;
   static final int MODE_ANIMATED_BORDER = 3;
   /**
    * The animated border adds phaseCode or lengthCode times this stride to the local UV, so code
    * and coordinate stay apart while the box is under 32768 pixels; phase 128 at localX 10 gives
    * 4194314.
    */
   static final float ANIMATED_UV_STRIDE = 32768.0F;
   static final int GRADIENT_LUT_PIXELS_PER_RESOLUTION = 256;
   static final int MAX_GRADIENT_TEXTURES = 128;
   /**
    * encodeGradientParameter clamps log2 of a radial radius to this range, written there as the
    * literals -10 and 16 (span 26).
    */
   static final float MIN_RADIAL_RADIUS_EXPONENT = -10.0F;
   static final float MAX_RADIAL_RADIUS_EXPONENT = 16.0F;
   /**
    * Identity keys mean two equal but distinct key objects get separate texture entries.
    */
   static final Map<Object, RoundedGuiRendererGeometry.GradientTextureEntry> GRADIENT_TEXTURES = new IdentityHashMap<>();
   static final List<RoundedGuiRendererGeometry.GradientTextureEntry> RETIRED_GRADIENT_TEXTURES = new ArrayList<>();
   static boolean bootstrapped;
   /**
    * Each flag makes its failure log only once; gradientTextureViewUnavailableLogged is cleared
    * again after a successful GradientTextureRenderState.create, so a later outage logs anew.
    */
   static boolean pipelineBootstrapUnavailableLogged;
   static boolean gradientPipelineBootstrapUnavailableLogged;
   static boolean gradientTextureUnavailableLogged;
   static boolean gradientTextureViewUnavailableLogged;
   static long gradientTextureAccessClock;
   static long gradientTextureIdClock;
   /**
    * Both pipelines stay null until registration succeeds, so a failed attempt is retried on the
    * next resolve call.
    */
   static RenderPipeline roundedPipeline;
   static RenderPipeline gradientPipeline;

   /**
    * Draws only the start and end colors of the gradient along its angle. Each one-pixel strip
    * takes the color found at the strip's center and is trimmed at the corners by rowInset. The
    * strip count is the box width or height, so the cost grows with size.
    */
   static void renderGradientFallback(
      GuiGraphicsExtractor graphics,
      int x0,
      int y0,
      int x1,
      int y1,
      int radius,
      GuiGradient gradient,
      float layerOpacity
   ) {
      int width = x1 - x0;
      int height = y1 - y0;
      float angle = GuiEffectMath.normalizeAngle(gradient.angleDegrees());
      double radians = Math.toRadians(angle);
      double dx = Math.cos(radians);
      double dy = Math.sin(radians);
      // When the direction is closer to horizontal, the color varies with x, so vertical one-pixel
      // columns are drawn. At exactly 45° the tie goes to columns.
      boolean horizontalBands = Math.abs(dx) >= Math.abs(dy);
      // The radius is limited to half the shorter side: a 10x6 box with radius 8 uses 3.
      int clampedRadius = Math.max(0, Math.min(radius, Math.min(width, height) / 2));

      if (horizontalBands) {
         for (int x = 0; x < width; x++) {
            float cx = x0 + x + 0.5F;
            float progress = gradientProgress(cx, y0 + height * 0.5F, x0, y0, x1, y1, angle);
            int color = GuiEffectMath.withOpacity(
               GuiEffectMath.lerpColor(gradient.startColor(), gradient.endColor(), progress), layerOpacity
            );
            // rowInset is reused with the column index and width, so each column is shortened at
            // its top and bottom to round the corners.
            int inset = rowInset(x, width, clampedRadius);
            graphics.fill(x0 + x, y0 + inset, x0 + x + 1, y1 - inset, color);
         }

         return;
      }

      // For the steep case, each row samples its color at the box's horizontal center and is inset
      // left and right.
      for (int y = 0; y < height; y++) {
         float cy = y0 + y + 0.5F;
         float progress = gradientProgress(x0 + width * 0.5F, cy, x0, y0, x1, y1, angle);
         int color = GuiEffectMath.withOpacity(
            GuiEffectMath.lerpColor(gradient.startColor(), gradient.endColor(), progress), layerOpacity
         );
         int inset = rowInset(y, height, clampedRadius);
         graphics.fill(x0 + inset, y0 + y, x1 - inset, y0 + y + 1, color);
      }
   }

   /**
    * Progress always comes from the linear projection in gradientProgress along the gradient
    * angle, and colorAt also receives the reference length for this box.
    */
   static int sampleGradientColor(
      GuiGradient gradient, float centerX, float centerY, int x0, int y0, int x1, int y1, float layerOpacity
   ) {
      float progress = gradientProgress(centerX, centerY, x0, y0, x1, y1, gradient.angleDegrees());
      return GuiEffectMath.withOpacity(
         gradient.colorAt(progress, gradientReferenceLength(gradient, x0, y0, x1, y1)), layerOpacity
      );
   }

   /**
    * Returns the progress for a point. Linear gradients round the float box to ints and project
    * onto the angle. Conic gradients use the angle around the center as a fraction of 360. Radial
    * gradients use the distance divided by the farthest-corner distance times the gradient radius,
    * which is not clamped and can exceed 1.
    */
   static float gradientSampleProgress(GuiGradient gradient, float x, float y, float x0, float y0, float x1, float y1) {
      if (gradient.type() == GuiGradient.Type.LINEAR) {
         return gradientProgress(x, y, Math.round(x0), Math.round(y0), Math.round(x1), Math.round(y1), gradient.angleDegrees());
      }

      float centerX = x0 + (x1 - x0) * gradient.centerX();
      float centerY = y0 + (y1 - y0) * gradient.centerY();
      float dx = x - centerX;
      float dy = y - centerY;
      if (gradient.type() == GuiGradient.Type.CONIC) {
         // Adding 90 makes a point straight above the center read 0 (atan2 gives -90 there with y
         // down). A point to the right gives 90/360 = 0.25 at angle 0.
         float angle = (float)Math.toDegrees(Math.atan2(dy, dx)) + 90.0F - gradient.angleDegrees();
         return GuiEffectMath.normalizeAngle(angle) / 360.0F;
      }

      // In a 100x50 box centered at (0.5, 0.5), the farthest corner is sqrt(50²+25²) ≈ 55.9 away,
      // so a corner point with radius 1 maps to 1.0.
      float maxDistance = Math.max(
         Math.max(distance(centerX, centerY, x0, y0), distance(centerX, centerY, x1, y0)), Math.max(distance(centerX, centerY, x0, y1), distance(centerX, centerY, x1, y1))
      );
      // A zero-size box has no corner distance, so it returns 0 instead of dividing by zero.
      return maxDistance <= 0.0001F ? 0.0F : (float)Math.sqrt(dx * dx + dy * dy) / (maxDistance * gradient.radius());
   }

   static float distance(float x0, float y0, float x1, float y1) {
      float dx = x1 - x0;
      float dy = y1 - y0;
      return (float)Math.sqrt(dx * dx + dy * dy);
   }

   /**
    * Projects the point onto the angle's direction and divides by half the box's extent along that
    * direction, mapping the near edge to 0 and the far edge to 1. For a 100x40 box at 0°, halfSpan
    * is 50 and the left edge gives 0. At 90°, halfSpan is 20 and the top gives 0, because y grows
    * downward. Results are clamped to 0..1.
    */
   static float gradientProgress(float x, float y, int x0, int y0, int x1, int y1, float angleDegrees) {
      float angle = GuiEffectMath.normalizeAngle(angleDegrees);
      double radians = Math.toRadians(angle);
      float dirX = (float)Math.cos(radians);
      float dirY = (float)Math.sin(radians);
      float centerX = (x0 + x1) * 0.5F;
      float centerY = (y0 + y1) * 0.5F;
      float localX = x - centerX;
      float localY = y - centerY;
      float halfSpan = (Math.abs(dirX) * (x1 - x0) + Math.abs(dirY) * (y1 - y0)) * 0.5F;
      // A box with no extent along the direction has nothing to project onto, so it returns the
      // midpoint.
      if (halfSpan <= 0.0F) {
         return 0.5F;
      } else {
         float projection = localX * dirX + localY * dirY;
         return Math.max(0.0F, Math.min(1.0F, projection / halfSpan * 0.5F + 0.5F));
      }
   }

   /**
    * Gives the length the gradient runs over, and is never below 1. Linear uses the box projected
    * onto the angle, radial uses the farthest-corner distance times the radius, and any other type
    * uses the longer side.
    */
   static float gradientReferenceLength(GuiGradient gradient, float x0, float y0, float x1, float y1) {
      float width = Math.max(1.0F, x1 - x0);
      float height = Math.max(1.0F, y1 - y0);
      if (gradient.type() == GuiGradient.Type.LINEAR) {
         double radians = Math.toRadians(GuiEffectMath.normalizeAngle(gradient.angleDegrees()));
         return Math.max(1.0F, Math.abs((float)Math.cos(radians)) * width + Math.abs((float)Math.sin(radians)) * height);
      }

      if (gradient.type() == GuiGradient.Type.RADIAL) {
         float centerX = x0 + width * gradient.centerX();
         float centerY = y0 + height * gradient.centerY();
         float maxDistance = Math.max(
            Math.max(distance(centerX, centerY, x0, y0), distance(centerX, centerY, x1, y0)), Math.max(distance(centerX, centerY, x0, y1), distance(centerX, centerY, x1, y1))
         );
         return Math.max(1.0F, maxDistance * gradient.radius());
      }

      return Math.max(width, height);
   }

   /**
    * Builds one AnimatedBorderRenderState covering the box plus glow margin. The phase, trail
    * length, thickness and glow are packed so that the shader can place a moving stroke along the
    * rounded perimeter. Nothing is added when the color is fully transparent or the perimeter is
    * empty.
    */
   static void renderAnimatedBorder(
      GuiGraphicsExtractor graphics,
      GuiRenderState renderState,
      RenderPipeline pipeline,
      RoundedGuiRendererGeometry.ScreenBox box,
      int radius,
      int borderWidth,
      ScreenRectangle scissorArea,
      com.lannonia.api.gui.GuiAnimatedBorder border,
      float layerOpacity,
      double animationTimeSeconds
   ) {
      int color = GuiEffectMath.withOpacity(border.color(), layerOpacity);
      // The unsigned shift isolates the alpha byte; an alpha of 0 means there is nothing to draw.
      if (color >>> 24 <= 0) {
         return;
      }

      // Thin borders are raised to 2 before the multiplier, so a 1-pixel border with multiplier 1
      // gives a control thickness of 2.
      float controlThickness = Math.max(1.0F, Math.max(borderWidth, 2) * border.widthMultiplier());
      // Thickness is compressed and capped at 31 to fit the low five bits of the parameter. A
      // control thickness of 6 becomes 2+sqrt(4)*0.65 = 3.3, which rounds to 3.
      int renderThickness = Math.max(1, Math.min(31, Math.round(compressSweepThickness(controlThickness))));
      // Glow extends with strength: thickness 3 at strength 0.5 gives 3*(0.75+0.875) = 4.875,
      // which rounds to 5. The cap of 31 keeps glow<<5|thickness at most 1023, which fits the
      // 10-bit parameter.
      int glowSupport = border.glowStrength() <= 0.001F ? 0 : Math.max(1, Math.min(31, Math.round(renderThickness * (0.75F + border.glowStrength() * 1.75F))));
      // The stroke follows a path centered inside the stroke, so its corner radius is reduced by
      // half the thickness.
      float strokeRadius = Math.max(0.0F, radius - renderThickness * 0.5F);
      float horizontalLength = Math.max(0.0F, box.width() - strokeRadius * 2.0F);
      float verticalLength = Math.max(0.0F, box.height() - strokeRadius * 2.0F);
      // Each corner is a quarter circle. For a 60x20 box with radius 6 and thickness 2:
      // strokeRadius is 5, the straight parts are 50 and 10, the corners are 7.85 each, and the
      // perimeter is about 151.4.
      float cornerLength = (float)(Math.PI / 2 * strokeRadius);
      float perimeter = horizontalLength * 2.0F + verticalLength * 2.0F + cornerLength * 4.0F;
      if (perimeter <= 0.0F) {
         return;
      }

      // This is the perimeter distance of the top-center point, added so that phase zero lands at
      // the top center.
      float topCenterDistance = GuiEffectMath.roundedPerimeterDistance(
         box.width() * 0.5F, 0.0F, box.width() * 0.5F, box.height() * 0.5F, strokeRadius
      );
      // The distance is wrapped into [0, perimeter) and then turned into a fraction of one lap.
      float phase = wrapDistance(GuiEffectMath.animatedBorderPhase(animationTimeSeconds, border.speed()) * perimeter + topCenterDistance, perimeter)
         / perimeter;
      // Phase is quantized to 0..255. Length is kept at 1 or more, so the trail never encodes as
      // empty.
      int phaseCode = Math.max(0, Math.min(255, Math.round(phase * 255.0F)));
      int lengthCode = Math.max(1, Math.min(255, Math.round(border.lengthFraction() * 255.0F)));
      // Glow support in the upper bits, stroke thickness in the low five bits.
      int parameter = glowSupport << 5 | renderThickness;
      // The quad grows by glowSupport on every side so the glow can draw outside the box.
      RoundedGuiRendererGeometry.AnimatedBorderRenderState state = new RoundedGuiRendererGeometry.AnimatedBorderRenderState(
         pipeline,
         box.x0 - glowSupport,
         box.y0 - glowSupport,
         box.x1 + glowSupport,
         box.y1 + glowSupport,
         encodeMetadata(radius, parameter, 3),
         scissorArea,
         color,
         phaseCode,
         lengthCode
      );
      addGuiElement(graphics, renderState, state);
   }

   /**
    * Wrapping with graphics.pose() records the transform current at submission, so later pose
    * changes do not affect this element.
    */
   static void addGuiElement(GuiGraphicsExtractor graphics, GuiRenderState renderState, GuiElementRenderState state) {
      renderState.addGuiElement(GuiTransformedRenderState.wrap(state, graphics.pose()));
   }

   /**
    * Thickness stays linear up to 2 and then grows with the square root: 11 becomes 2+3*0.65 =
    * 3.95.
    */
   static float compressSweepThickness(float requestedThickness) {
      return requestedThickness <= 2.0F ? requestedThickness : 2.0F + (float)Math.sqrt(requestedThickness - 2.0F) * 0.65F;
   }

   /**
    * Java's % keeps the sign of the dividend, so -10 % 100 is -10, and the fix-up returns 90.
    */
   static float wrapDistance(float distance, float perimeter) {
      float wrapped = distance % perimeter;
      return wrapped < 0.0F ? wrapped + perimeter : wrapped;
   }

   /**
    * The radius takes the low 12 bits and the gradient parameter the next 10, while the two mode
    * bits stay zero.
    */
   static int encodeGradientMetadata(float radius, GuiGradient gradient) {
      return Math.max(0, Math.min(4095, Math.round(radius))) | encodeGradientParameter(gradient) << 12;
   }

   /**
    * For non-radial gradients, the angle is mapped onto 0..1023, so 90° gives 255.75, which rounds
    * to 256. For radial gradients, log2 of the radius is clamped and normalized over 26 steps:
    * radius 1 gives 10/26*1023 ≈ 393. A radius of 0 or below gives 0, through -infinity clamping
    * or through NaN rounding to 0.
    */
   static int encodeGradientParameter(GuiGradient gradient) {
      if (gradient.type() != GuiGradient.Type.RADIAL) {
         return Math.max(0, Math.min(1023, Math.round(GuiEffectMath.normalizeAngle(gradient.angleDegrees()) / 360.0F * 1023.0F)));
      }

      float exponent = (float)(Math.log(gradient.radius()) / Math.log(2.0));
      float clamped = Math.max(-10.0F, Math.min(16.0F, exponent));
      float normalized = (clamped - -10.0F) / 26.0F;
      return Math.max(0, Math.min(1023, Math.round(normalized * 1023.0F)));
   }

   /**
    * Bit value 4 marks a repeating gradient, and the type ordinal is ORed below it, so an ordinal
    * of 4 or more would overlap that bit.
    */
   static int encodeGradientFlags(GuiGradient gradient) {
      return gradient.type().ordinal() | (gradient.repeating() ? 4 : 0);
   }

   /**
    * Clamps to one byte; 0.5 gives 127.5, which rounds to 128.
    */
   static int encodeUnitByte(float value) {
      return Math.max(0, Math.min(255, Math.round(value * 255.0F)));
   }

   /**
    * Sizes are kept between 1 and 32767, the range of a signed 16-bit value.
    */
   static int encodeBoxDimension(float value) {
      return Math.max(1, Math.min(32767, Math.round(value * BOX_SIZE_FIXED_POINT_SCALE)));
   }

   // Packs radius (12 bits), parameter (10 bits) and mode (2 bits) into one value.
   static int encodeMetadata(float radius, int parameter, int mode) {
      // Every field is clamped rather than masked, so out-of-range input saturates instead of
      // spilling into the neighboring field.
      int encodedRadius = Math.max(0, Math.min(4095, Math.round(radius)));
      int encodedParameter = Math.max(0, Math.min(META_PARAMETER_MASK, parameter));
      int encodedMode = Math.max(0, Math.min(3, mode));
      // Radius 8, parameter 99 and mode 3 give 8 | 405504 | 12582912 = 12988424. The largest
      // result, 2^24-1, is still exact when render states store metadata as a float.
      return encodedRadius | encodedParameter << META_RADIUS_BITS | encodedMode << (META_RADIUS_BITS + META_PARAMETER_BITS);
   }

   /**
    * Registers the rounded pipeline on first use. On a RuntimeException it logs once and returns
    * null, so callers must handle null, and the next call tries again.
    */
   static RenderPipeline resolveRoundedPipeline() {
      if (roundedPipeline != null) {
         return roundedPipeline;
      }

      try {
         roundedPipeline = RenderPipelines.register(
            createBaseBuilder()
               .withLocation(Renderlib.id("pipeline/gui_rounded"))
               .withVertexShader(Renderlib.id("core/gui_rounded"))
               .withFragmentShader(Renderlib.id("core/gui_rounded"))
               .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
               .withVertexFormat(DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP, VertexFormat.Mode.QUADS)
               .build()
         );
         return roundedPipeline;
      } catch (RuntimeException exception) {
         if (!pipelineBootstrapUnavailableLogged) {
            pipelineBootstrapUnavailableLogged = true;
            Renderlib.LOGGER.error("Failed to register the rounded GUI shader pipeline", exception);
         }

         return null;
      }
   }

   /**
    * Matches the rounded pipeline but declares Sampler0 for the lookup texture that
    * GradientTextureRenderState binds.
    */
   static RenderPipeline resolveGradientPipeline() {
      if (gradientPipeline != null) {
         return gradientPipeline;
      }

      try {
         gradientPipeline = RenderPipelines.register(
            createBaseBuilder()
               .withLocation(Renderlib.id("pipeline/gui_gradient"))
               .withVertexShader(Renderlib.id("core/gui_gradient"))
               .withFragmentShader(Renderlib.id("core/gui_gradient"))
               .withSampler("Sampler0")
               .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
               .withVertexFormat(DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP, VertexFormat.Mode.QUADS)
               .build()
         );
         return gradientPipeline;
      } catch (RuntimeException exception) {
         if (!gradientPipelineBootstrapUnavailableLogged) {
            gradientPipelineBootstrapUnavailableLogged = true;
            Renderlib.LOGGER.error("Failed to register the GUI gradient shader pipeline", exception);
         }

         return null;
      }
   }

   /**
    * Both pipelines start from this builder, so they share the DynamicTransforms and Projection
    * uniform blocks.
    */
   static RenderPipeline.Builder createBaseBuilder() {
      return RenderPipeline.builder()
         .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
         .withUniform("Projection", UniformType.UNIFORM_BUFFER);
   }

   static GuiRenderState resolveGuiRenderState(GuiGraphicsExtractor graphics) {
      // The cast requires the graphics object to implement GuiEffectBoundaryBridge; otherwise a
      // ClassCastException is thrown.
      return ((GuiEffectBoundaryBridge)graphics).renderlib$renderState();
   }

   /**
    * Each converted box is at least one pixel wide and tall: x0 = x1 = 10 becomes 10..11.
    */
   static RoundedGuiRendererGeometry.ScreenBox toScreenBox(GuiScreenSpace screenSpace, GuiBox box) {
      int x0 = screenSpace.toScreenX(box.x);
      int y0 = screenSpace.toScreenY(box.y);
      int x1 = screenSpace.toScreenX(box.right());
      int y1 = screenSpace.toScreenY(box.bottom());
      if (x1 <= x0) {
         x1 = x0 + 1;
      }

      if (y1 <= y0) {
         y1 = y0 + 1;
      }

      return new RoundedGuiRendererGeometry.ScreenBox(x0, y0, x1, y1);
   }

   /**
    * The float box is floored and ceiled outward so that fractional edges are covered. The radius
    * is rounded, and a negative radius becomes 0.
    */
   static void fillRoundedRect(GuiGraphicsExtractor graphics, float x0, float y0, float x1, float y1, float radius, int color) {
      fillRoundedRect(graphics, (int)Math.floor(x0), (int)Math.floor(y0), (int)Math.ceil(x1), (int)Math.ceil(y1), Math.max(0, Math.round(radius)), color);
   }

   /**
    * Without rounding, a single fill covers the box. Otherwise, each pixel row is filled
    * separately and inset by the arc at that row.
    */
   static void fillRoundedRect(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, int radius, int color) {
      int width = x1 - x0;
      int height = y1 - y0;
      int clampedRadius = Math.max(0, Math.min(radius, Math.min(width, height) / 2));
      if (clampedRadius <= 0) {
         graphics.fill(x0, y0, x1, y1, color);
      } else {
         for (int row = 0; row < height; row++) {
            int inset = rowInset(row, height, clampedRadius);
            int rowX0 = x0 + inset;
            int rowX1 = x1 - inset;
            // Tiny boxes can lose a whole row to the insets: a 2x2 box with radius 1 has an inset
            // of 1 on both sides, so each row is kept one pixel wide.
            if (rowX1 <= rowX0) {
               rowX1 = rowX0 + 1;
            }

            graphics.fill(rowX0, y0 + row, rowX1, y0 + row + 1, color);
         }
      }
   }

   /**
    * Rows inside the top or bottom radius band measure the distance from the arc center to the
    * row's pixel center (hence ±0.5), and middle rows get 0. With radius 4, row 0 gets 3 and row 3
    * gets 1.
    */
   static int rowInset(int row, int height, int radius) {
      if (row < radius) {
         return arcInset(radius - row - 0.5F, radius);
      } else {
         return row >= height - radius ? arcInset(row - (height - radius) + 0.5F, radius) : 0;
      }
   }

   /**
    * The inset is the radius minus the half chord at that distance, rounded up so the fill stays
    * inside the arc. Negative chords, which happen when the distance exceeds the radius, count as
    * zero width.
    */
   static int arcInset(float distanceFromCenter, int radius) {
      float chord = radius * radius - distanceFromCenter * distanceFromCenter;
      float chordWidth = (float)Math.sqrt(Math.max(0.0F, chord));
      return Math.max(0, (int)Math.ceil(radius - chordWidth));
   }

   /**
    * The corner order top-left, bottom-left, bottom-right, top-right is the order in which
    * ColorQuadRenderState emits the vertices.
    */
   record ColorQuad(
      RoundedGuiRendererGeometry.ColorVertex topLeft,
      RoundedGuiRendererGeometry.ColorVertex bottomLeft,
      RoundedGuiRendererGeometry.ColorVertex bottomRight,
      RoundedGuiRendererGeometry.ColorVertex topRight
   ) {
      RoundedGuiRendererGeometry.ColorQuad map(GuiScreenSpace screenSpace) {
         return new RoundedGuiRendererGeometry.ColorQuad(
            this.topLeft.map(screenSpace),
            this.bottomLeft.map(screenSpace),
            this.bottomRight.map(screenSpace),
            this.topRight.map(screenSpace)
         );
      }

      boolean transparent() {
         // ORing the four colors leaves the alpha byte zero only when all four alphas are zero;
         // one alpha of 1 makes the quad non-transparent.
         return (this.topLeft.color | this.bottomLeft.color | this.bottomRight.color | this.topRight.color) >>> 24 == 0;
      }
   }

   record ColorVertex(float x, float y, int color) {
      RoundedGuiRendererGeometry.ColorVertex map(GuiScreenSpace screenSpace) {
         // The position is mapped to screen space and the color is kept unchanged.
         return new RoundedGuiRendererGeometry.ColorVertex(screenSpace.toScreenX(this.x), screenSpace.toScreenY(this.y), this.color);
      }
   }

   /**
    * A single quad whose z coordinate holds the packed metadata and whose UV holds local position
    * plus encoded phase and length. It carries no texture.
    */
   static final class AnimatedBorderRenderState implements GuiElementRenderState {
      final RenderPipeline pipeline;
      final float x0;
      final float y0;
      final float x1;
      final float y1;
      final float metadata;
      final ScreenRectangle scissorArea;
      final ScreenRectangle bounds;
      final int color;
      final int phaseCode;
      final int lengthCode;

      AnimatedBorderRenderState(
         RenderPipeline pipeline,
         float x0,
         float y0,
         float x1,
         float y1,
         int metadata,
         ScreenRectangle scissorArea,
         int color,
         int phaseCode,
         int lengthCode
      ) {
         this.pipeline = pipeline;
         this.x0 = x0;
         this.y0 = y0;
         this.x1 = x1;
         this.y1 = y1;
         this.metadata = metadata;
         this.scissorArea = scissorArea;
         this.color = color;
         this.phaseCode = phaseCode;
         this.lengthCode = lengthCode;
         int boundsX0 = (int)Math.floor(x0);
         int boundsY0 = (int)Math.floor(y0);
         int boundsX1 = (int)Math.ceil(x1);
         int boundsY1 = (int)Math.ceil(y1);
         // Bounds are widened to whole pixels by flooring and ceiling, and their size is never
         // negative.
         this.bounds = new ScreenRectangle(boundsX0, boundsY0, Math.max(0, boundsX1 - boundsX0), Math.max(0, boundsY1 - boundsY0));
      }

      @Override
      public void buildVertices(VertexConsumer vertexConsumer) {
         float width = Math.max(1.0F, this.x1 - this.x0);
         float height = Math.max(1.0F, this.y1 - this.y0);
         this.addVertex(vertexConsumer, this.x0, this.y0, 0.0F, 0.0F, width, height);
         this.addVertex(vertexConsumer, this.x0, this.y1, 0.0F, height, width, height);
         this.addVertex(vertexConsumer, this.x1, this.y1, width, height, width, height);
         this.addVertex(vertexConsumer, this.x1, this.y0, width, 0.0F, width, height);
      }

      void addVertex(VertexConsumer vertexConsumer, float screenX, float screenY, float localX, float localY, float width, float height) {
         // Phase and trail length ride along in the UV channel, offset by a fixed stride.
         vertexConsumer.addVertex(screenX, screenY, this.metadata)
            .setColor(this.color)
            .setUv(
               localX + this.phaseCode * RoundedGuiRendererGeometry.ANIMATED_UV_STRIDE,
               localY + this.lengthCode * RoundedGuiRendererGeometry.ANIMATED_UV_STRIDE
            )
            .setUv2(RoundedGuiRendererGeometry.encodeBoxDimension(width), RoundedGuiRendererGeometry.encodeBoxDimension(height));
      }

      @Override
      public RenderPipeline pipeline() {
         return this.pipeline;
      }

      @Override
      public TextureSetup textureSetup() {
         return TextureSetup.noTexture();
      }

      @Override
      public ScreenRectangle scissorArea() {
         return this.scissorArea;
      }

      @Override
      public ScreenRectangle bounds() {
         return this.bounds;
      }
   }

   /**
    * Nearest filtering keeps neighboring lookup texels from blending, and clamp-to-edge repeats
    * the end texels outside 0..1.
    */
   static final class GradientDynamicTexture extends DynamicTexture {
      GradientDynamicTexture(NativeImage pixels) {
         super(() -> "RenderLib GUI gradient", pixels);
         this.sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
      }
   }

   /**
    * Evaluates the gradient on the CPU at each grid vertex and stores the result as vertex color,
    * relying on interpolation between vertices. The grid density follows the gradient's resolution
    * and, for linear gradients, its angle.
    */
   static final class GradientMeshRenderState implements GuiElementRenderState {
      final RenderPipeline pipeline;
      final float x0;
      final float y0;
      final float x1;
      final float y1;
      final float metadata;
      final ScreenRectangle scissorArea;
      final ScreenRectangle bounds;
      final GuiGradient gradient;
      final float opacity;
      final int columns;
      final int rows;

      GradientMeshRenderState(
         RenderPipeline pipeline,
         float x0,
         float y0,
         float x1,
         float y1,
         int metadata,
         ScreenRectangle scissorArea,
         GuiGradient gradient,
         float opacity
      ) {
         this.pipeline = pipeline;
         this.x0 = x0;
         this.y0 = y0;
         this.x1 = x1;
         this.y1 = y1;
         this.metadata = metadata;
         this.scissorArea = scissorArea;
         this.gradient = gradient;
         this.opacity = opacity;
         int resolution = gradient.resolution();
         if (gradient.type() == GuiGradient.Type.LINEAR) {
            double radians = Math.toRadians(GuiEffectMath.normalizeAngle(gradient.angleDegrees()));
            float dx = Math.abs((float)Math.cos(radians));
            float dy = Math.abs((float)Math.sin(radians));
            // A |cos| above 0.92 is within about 23° of horizontal. There the color mostly varies
            // along x, so a single row of columns is enough.
            if (dx > 0.92F) {
               this.columns = resolution;
               this.rows = 1;
            } else if (dy > 0.92F) {
               this.columns = 1;
               this.rows = resolution;
            } else {
               // For diagonal linear gradients, both axes use half the resolution, with at least 4
               // each: resolution 16 gives an 8x8 grid of 64 quads.
               this.columns = Math.max(4, resolution / 2);
               this.rows = Math.max(4, resolution / 2);
            }
         } else {
            this.columns = resolution;
            this.rows = resolution;
         }

         int boundsX0 = (int)Math.floor(x0);
         int boundsY0 = (int)Math.floor(y0);
         int boundsX1 = (int)Math.ceil(x1);
         int boundsY1 = (int)Math.ceil(y1);
         this.bounds = new ScreenRectangle(boundsX0, boundsY0, Math.max(0, boundsX1 - boundsX0), Math.max(0, boundsY1 - boundsY0));
      }

      @Override
      public void buildVertices(VertexConsumer vertexConsumer) {
         float width = Math.max(1.0F, this.x1 - this.x0);
         float height = Math.max(1.0F, this.y1 - this.y0);

         for (int row = 0; row < this.rows; row++) {
            // Edges are computed from fractions of the size, so the last row ends exactly at
            // height, without accumulated error.
            float v0 = height * row / this.rows;
            float v1 = height * (row + 1) / this.rows;

            for (int column = 0; column < this.columns; column++) {
               float u0 = width * column / this.columns;
               float u1 = width * (column + 1) / this.columns;
               this.addVertex(vertexConsumer, this.x0 + u0, this.y0 + v0, u0, v0, width, height);
               this.addVertex(vertexConsumer, this.x0 + u0, this.y0 + v1, u0, v1, width, height);
               this.addVertex(vertexConsumer, this.x0 + u1, this.y0 + v1, u1, v1, width, height);
               this.addVertex(vertexConsumer, this.x0 + u1, this.y0 + v0, u1, v0, width, height);
            }
         }
      }

      void addVertex(VertexConsumer vertexConsumer, float screenX, float screenY, float localX, float localY, float width, float height) {
         // Each vertex is sampled at its own screen position, so a vertex shared by neighboring
         // cells gets the same color each time it is emitted.
         float progress = RoundedGuiRendererGeometry.gradientSampleProgress(this.gradient, screenX, screenY, this.x0, this.y0, this.x1, this.y1);
         int color = GuiEffectMath.withOpacity(
            this.gradient.colorAt(progress, RoundedGuiRendererGeometry.gradientReferenceLength(this.gradient, this.x0, this.y0, this.x1, this.y1)), this.opacity
         );
         vertexConsumer.addVertex(screenX, screenY, this.metadata).setColor(color).setUv(localX, localY).setUv2(
            RoundedGuiRendererGeometry.encodeBoxDimension(width), RoundedGuiRendererGeometry.encodeBoxDimension(height)
         );
      }

      @Override
      public RenderPipeline pipeline() {
         return this.pipeline;
      }

      @Override
      public TextureSetup textureSetup() {
         return TextureSetup.noTexture();
      }

      @Override
      public ScreenRectangle scissorArea() {
         return this.scissorArea;
      }

      @Override
      public ScreenRectangle bounds() {
         return this.bounds;
      }
   }

   /**
    * A success entry holds a texture and id with retryAfterNanos 0. A failure entry leaves both
    * null and records when a retry is allowed. Only the fingerprint and lastAccess can change
    * after construction.
    */
   static final class GradientTextureEntry {
      long fingerprint;
      final int width;
      final Identifier textureId;
      final RoundedGuiRendererGeometry.GradientDynamicTexture texture;
      final long retryAfterNanos;
      long lastAccess;

      GradientTextureEntry(
         long fingerprint, int width, Identifier textureId, RoundedGuiRendererGeometry.GradientDynamicTexture texture, long lastAccess, long retryAfterNanos
      ) {
         this.fingerprint = fingerprint;
         this.width = width;
         this.textureId = textureId;
         this.texture = texture;
         this.lastAccess = lastAccess;
         this.retryAfterNanos = retryAfterNanos;
      }

      static RoundedGuiRendererGeometry.GradientTextureEntry success(
         long fingerprint, int width, Identifier textureId, RoundedGuiRendererGeometry.GradientDynamicTexture texture, long lastAccess
      ) {
         return new RoundedGuiRendererGeometry.GradientTextureEntry(fingerprint, width, textureId, texture, lastAccess, 0L);
      }

      static RoundedGuiRendererGeometry.GradientTextureEntry failure(
         long fingerprint, int width, long lastAccess, long retryAfterNanos
      ) {
         return new RoundedGuiRendererGeometry.GradientTextureEntry(fingerprint, width, null, null, lastAccess, retryAfterNanos);
      }
   }

   static final class GradientTextureRenderState implements GuiElementRenderState {
      final RenderPipeline pipeline;
      final float x0;
      final float y0;
      final float x1;
      final float y1;
      final float metadata;
      final ScreenRectangle scissorArea;
      final ScreenRectangle bounds;
      final TextureSetup textureSetup;
      final int flags;
      final int centerX;
      final int centerY;
      final int opacity;

      /**
       * Returns null when the constructor's texture-view lookup throws IllegalStateException,
       * logging at most once per outage. The entry must be a success entry, because a failure
       * entry's null texture throws a NullPointerException here that is not caught.
       */
      static RoundedGuiRendererGeometry.GradientTextureRenderState create(
         RenderPipeline pipeline,
         float x0,
         float y0,
         float x1,
         float y1,
         float radius,
         ScreenRectangle scissorArea,
         GuiGradient gradient,
         float opacity,
         RoundedGuiRendererGeometry.GradientTextureEntry entry
      ) {
         try {
            RoundedGuiRendererGeometry.GradientTextureRenderState state = new RoundedGuiRendererGeometry.GradientTextureRenderState(
               pipeline, x0, y0, x1, y1, radius, scissorArea, gradient, opacity, entry
            );
            // Clearing the flag after a success lets the next outage be logged again.
            RoundedGuiRendererGeometry.gradientTextureViewUnavailableLogged = false;
            return state;
         } catch (IllegalStateException exception) {
            if (!RoundedGuiRendererGeometry.gradientTextureViewUnavailableLogged) {
               RoundedGuiRendererGeometry.gradientTextureViewUnavailableLogged = true;
               Renderlib.LOGGER.warn("A GUI gradient lookup texture became unavailable; using the mesh fallback for this frame", exception);
            }

            return null;
         }
      }

      GradientTextureRenderState(
         RenderPipeline pipeline,
         float x0,
         float y0,
         float x1,
         float y1,
         float radius,
         ScreenRectangle scissorArea,
         GuiGradient gradient,
         float opacity,
         RoundedGuiRendererGeometry.GradientTextureEntry entry
      ) {
         this.pipeline = pipeline;
         this.x0 = x0;
         this.y0 = y0;
         this.x1 = x1;
         this.y1 = y1;
         this.metadata = RoundedGuiRendererGeometry.encodeGradientMetadata(radius, gradient);
         this.scissorArea = scissorArea;
         // The texture view and sampler are taken when the state is built, not when vertices are
         // drawn.
         this.textureSetup = TextureSetup.singleTexture(entry.texture.getTextureView(), entry.texture.getSampler());
         this.flags = RoundedGuiRendererGeometry.encodeGradientFlags(gradient);
         // The gradient center and opacity are stored as bytes (0..255) so they fit the four color
         // channels.
         this.centerX = RoundedGuiRendererGeometry.encodeUnitByte(gradient.centerX());
         this.centerY = RoundedGuiRendererGeometry.encodeUnitByte(gradient.centerY());
         this.opacity = RoundedGuiRendererGeometry.encodeUnitByte(opacity);
         int boundsX0 = (int)Math.floor(x0);
         int boundsY0 = (int)Math.floor(y0);
         int boundsX1 = (int)Math.ceil(x1);
         int boundsY1 = (int)Math.ceil(y1);
         this.bounds = new ScreenRectangle(boundsX0, boundsY0, Math.max(0, boundsX1 - boundsX0), Math.max(0, boundsY1 - boundsY0));
      }

      /**
       * Emits one quad. The shader gets the gradient inputs from the metadata, the color channels,
       * the local UV and the UV2 box size.
       */
      @Override
      public void buildVertices(VertexConsumer vertexConsumer) {
         float width = Math.max(1.0F, this.x1 - this.x0);
         float height = Math.max(1.0F, this.y1 - this.y0);
         this.addVertex(vertexConsumer, this.x0, this.y0, 0.0F, 0.0F, width, height);
         this.addVertex(vertexConsumer, this.x0, this.y1, 0.0F, height, width, height);
         this.addVertex(vertexConsumer, this.x1, this.y1, width, height, width, height);
         this.addVertex(vertexConsumer, this.x1, this.y0, width, 0.0F, width, height);
      }

      void addVertex(VertexConsumer vertexConsumer, float screenX, float screenY, float localX, float localY, float width, float height) {
         // The color channel carries gradient flags, center and opacity instead of a color.
         vertexConsumer.addVertex(screenX, screenY, this.metadata)
            .setColor(this.flags, this.centerX, this.centerY, this.opacity)
            .setUv(localX, localY)
            .setUv2(RoundedGuiRendererGeometry.encodeBoxDimension(width), RoundedGuiRendererGeometry.encodeBoxDimension(height));
      }

      @Override
      public RenderPipeline pipeline() {
         return this.pipeline;
      }

      @Override
      public TextureSetup textureSetup() {
         return this.textureSetup;
      }

      @Override
      public ScreenRectangle scissorArea() {
         return this.scissorArea;
      }

      @Override
      public ScreenRectangle bounds() {
         return this.bounds;
      }
   }

   /**
    * A single quad whose four corner colors are interpolated across the box, while the metadata in
    * z carries the radius, parameter and mode.
    */
   static final class RoundedRectRenderState implements GuiElementRenderState {
      final RenderPipeline pipeline;
      final float x0;
      final float y0;
      final float x1;
      final float y1;
      final float metadata;
      final ScreenRectangle scissorArea;
      final ScreenRectangle bounds;
      final int topLeftColor;
      final int bottomLeftColor;
      final int bottomRightColor;
      final int topRightColor;

      RoundedRectRenderState(
         RenderPipeline pipeline, float x0, float y0, float x1, float y1, int metadata, ScreenRectangle scissorArea, int topLeftColor, int bottomLeftColor, int bottomRightColor, int topRightColor
      ) {
         this.pipeline = pipeline;
         this.x0 = x0;
         this.y0 = y0;
         this.x1 = x1;
         this.y1 = y1;
         this.metadata = metadata;
         this.scissorArea = scissorArea;
         this.topLeftColor = topLeftColor;
         this.bottomLeftColor = bottomLeftColor;
         this.bottomRightColor = bottomRightColor;
         this.topRightColor = topRightColor;
         int boundsX0 = (int)Math.floor(x0);
         int boundsY0 = (int)Math.floor(y0);
         int boundsX1 = (int)Math.ceil(x1);
         int boundsY1 = (int)Math.ceil(y1);
         this.bounds = new ScreenRectangle(boundsX0, boundsY0, Math.max(0, boundsX1 - boundsX0), Math.max(0, boundsY1 - boundsY0));
      }

      @Override
      public void buildVertices(VertexConsumer vertexConsumer) {
         float width = Math.max(1.0F, this.x1 - this.x0);
         float height = Math.max(1.0F, this.y1 - this.y0);
         this.addVertex(vertexConsumer, this.x0, this.y0, 0.0F, 0.0F, width, height, this.topLeftColor);
         this.addVertex(vertexConsumer, this.x0, this.y1, 0.0F, height, width, height, this.bottomLeftColor);
         this.addVertex(vertexConsumer, this.x1, this.y1, width, height, width, height, this.bottomRightColor);
         this.addVertex(vertexConsumer, this.x1, this.y0, width, 0.0F, width, height, this.topRightColor);
      }

      void addVertex(VertexConsumer vertexConsumer, float screenX, float screenY, float localX, float localY, float width, float height, int color) {
         vertexConsumer.addVertex(screenX, screenY, this.metadata)
            .setColor(color)
            .setUv(localX, localY)
            .setUv2(RoundedGuiRendererGeometry.encodeBoxDimension(width), RoundedGuiRendererGeometry.encodeBoxDimension(height));
      }

      @Override
      public RenderPipeline pipeline() {
         return this.pipeline;
      }

      @Override
      public TextureSetup textureSetup() {
         return TextureSetup.noTexture();
      }

      @Override
      public ScreenRectangle scissorArea() {
         return this.scissorArea;
      }

      @Override
      public ScreenRectangle bounds() {
         return this.bounds;
      }
   }

   /**
    * Holds integer screen edges. toScreenBox ensures a size of at least one pixel, but this
    * constructor accepts any values.
    */
   static final class ScreenBox {
      final int x0;
      final int y0;
      final int x1;
      final int y1;

      ScreenBox(int x0, int y0, int x1, int y1) {
         this.x0 = x0;
         this.y0 = y0;
         this.x1 = x1;
         this.y1 = y1;
      }

      int width() {
         return this.x1 - this.x0;
      }

      int height() {
         return this.y1 - this.y0;
      }
   }

   /**
    * Draws arbitrary colored quads with position and color only. The given pipeline must accept
    * that vertex layout.
    */
   static final class ColorQuadRenderState implements GuiElementRenderState {
      final RenderPipeline pipeline;
      final List<RoundedGuiRendererGeometry.ColorQuad> quads;
      final ScreenRectangle scissorArea;
      final ScreenRectangle bounds;

      ColorQuadRenderState(RenderPipeline pipeline, List<RoundedGuiRendererGeometry.ColorQuad> quads, ScreenRectangle scissorArea) {
         this.pipeline = pipeline;
         // List.copyOf keeps later changes to the caller's list out of this state and rejects null
         // elements.
         this.quads = List.copyOf(quads);
         this.scissorArea = scissorArea;
         float x0 = Float.POSITIVE_INFINITY;
         float y0 = Float.POSITIVE_INFINITY;
         float x1 = Float.NEGATIVE_INFINITY;
         float y1 = Float.NEGATIVE_INFINITY;

         // The bounds come from the extreme x and y over every vertex, floored and ceiled outward.
         for (RoundedGuiRendererGeometry.ColorQuad quad : quads) {
            for (RoundedGuiRendererGeometry.ColorVertex vertex : List.of(quad.topLeft(), quad.bottomLeft(), quad.bottomRight(), quad.topRight())) {
               x0 = Math.min(x0, vertex.x());
               y0 = Math.min(y0, vertex.y());
               x1 = Math.max(x1, vertex.x());
               y1 = Math.max(y1, vertex.y());
            }
         }

         this.bounds = new ScreenRectangle((int)Math.floor(x0), (int)Math.floor(y0), Math.max(0, (int)Math.ceil(x1) - (int)Math.floor(x0)), Math.max(0, (int)Math.ceil(y1) - (int)Math.floor(y0)));
      }

      @Override
      public void buildVertices(VertexConsumer vertexConsumer) {
         for (RoundedGuiRendererGeometry.ColorQuad quad : this.quads) {
            add(vertexConsumer, quad.topLeft());
            add(vertexConsumer, quad.bottomLeft());
            add(vertexConsumer, quad.bottomRight());
            add(vertexConsumer, quad.topRight());
         }
      }

      static void add(VertexConsumer vertexConsumer, RoundedGuiRendererGeometry.ColorVertex vertex) {
         // Every vertex is emitted at z 0 with no UV data, unlike the other render states, which
         // pack metadata into z.
         vertexConsumer.addVertex(vertex.x(), vertex.y(), 0.0F).setColor(vertex.color());
      }

      @Override
      public RenderPipeline pipeline() {
         return this.pipeline;
      }

      @Override
      public TextureSetup textureSetup() {
         return TextureSetup.noTexture();
      }

      @Override
      public ScreenRectangle scissorArea() {
         return this.scissorArea;
      }

      @Override
      public ScreenRectangle bounds() {
         return this.bounds;
      }
   }
}
