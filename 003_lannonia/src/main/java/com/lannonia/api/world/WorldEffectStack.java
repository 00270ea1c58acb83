/*
 * Holds an immutable, ordered set of per-object visual effects with at most one effect of each
 * `Type`. It is assembled through `Builder`, which rejects duplicate types and returns the shared
 * `NONE` instance when nothing was added. The constructor copies the list and indexes each effect
 * by its type's ordinal, so `first` and `has` are array lookups. `Effect` keeps three generic
 * floats whose meaning is set by the factory for each type. `silhouetteExpansion` derives an
 * outward margin from the outline and fresnel entries.
 */
package com.lannonia.api.world;

import com.lannonia.api.RenderColor;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

public final class WorldEffectStack {
   /**
    * Shared empty stack; `Builder.build` returns this same instance for an empty builder.
    */
   public static final WorldEffectStack NONE = new WorldEffectStack(List.of());
   private final List<WorldEffectStack.Effect> effects;
   /**
    * Indexed by `Type.ordinal()`; a null slot means the type is absent.
    */
   private final WorldEffectStack.Effect[] firstByType;

   private WorldEffectStack(List<WorldEffectStack.Effect> effects) {
      // `List.copyOf` makes later builder changes invisible to this stack and throws on null
      // elements.
      this.effects = List.copyOf(effects);
      this.firstByType = new WorldEffectStack.Effect[WorldEffectStack.Type.values().length];

      for (WorldEffectStack.Effect effect : this.effects) {
         // Duplicates are rejected here as well as in the Builder, so the one-per-type rule holds
         // for any list passed in.
         if (this.firstByType[effect.type().ordinal()] != null) {
            throw new IllegalArgumentException("Duplicate world effect type: " + effect.type());
         }

         this.firstByType[effect.type().ordinal()] = effect;
      }
   }

   public static WorldEffectStack.Builder builder() {
      return new WorldEffectStack.Builder();
   }

   public List<WorldEffectStack.Effect> effects() {
      return this.effects;
   }

   /**
    * Takes the outline width (clamped to at least 0) and, when a fresnel rim has positive
    * intensity in `secondary`, the larger of that and the fresnel width. For example, outline 0.02
    * with fresnel power 1 gives max(0.02, 0.09) = 0.09.
    */
   float silhouetteExpansion() {
      WorldEffectStack.Effect outline = this.first(WorldEffectStack.Type.OUTLINE);
      WorldEffectStack.Effect fresnel = this.first(WorldEffectStack.Type.FRESNEL_RIM);
      float expansion = outline == null ? 0.0F : Math.max(0.0F, outline.amount());
      return fresnel == null || fresnel.secondary() <= 0.0F ? expansion : Math.max(expansion, fresnelWidth(fresnel));
   }

   /**
    * Any power of 1 or below gives 0.035+0.055 = 0.09. Power 5 gives 0.035+0.011 = 0.046, and the
    * width approaches 0.035 as power grows.
    */
   static float fresnelWidth(WorldEffectStack.Effect fresnel) {
      return 0.035F + 0.055F / Math.max(1.0F, fresnel.amount());
   }

   public boolean isEmpty() {
      return this.effects.isEmpty();
   }

   public boolean has(WorldEffectStack.Type type) {
      return this.first(type) != null;
   }

   /**
    * Returns null for an absent type and throws NullPointerException for a null type.
    */
   public WorldEffectStack.Effect first(WorldEffectStack.Type type) {
      return this.firstByType[Objects.requireNonNull(type, "type").ordinal()];
   }

   /**
    * Keeps effects in insertion order. The EnumSet tracks the types already used.
    */
   public static final class Builder {
      private final List<WorldEffectStack.Effect> effects = new ArrayList<>();
      private final EnumSet<WorldEffectStack.Type> types = EnumSet.noneOf(WorldEffectStack.Type.class);

      public WorldEffectStack.Builder add(WorldEffectStack.Effect effect) {
         Objects.requireNonNull(effect, "effect");
         // A rejected duplicate is neither stored nor recorded, so the builder stays usable after
         // the exception.
         if (!this.types.add(effect.type())) {
            throw new IllegalArgumentException("Duplicate world effect type: " + effect.type());
         } else {
            this.effects.add(effect);
            return this;
         }
      }

      public WorldEffectStack.Builder glow(RenderColor color, float radius, float intensity) {
         return this.add(WorldEffectStack.Effect.glow(color, radius, intensity));
      }

      public WorldEffectStack.Builder fresnel(RenderColor color, float power, float intensity) {
         return this.add(WorldEffectStack.Effect.fresnel(color, power, intensity));
      }

      public WorldEffectStack.Builder outline(RenderColor color, float width) {
         return this.add(WorldEffectStack.Effect.outline(color, width));
      }

      public WorldEffectStack.Builder scanlines(RenderColor color, float density, float speed) {
         return this.add(WorldEffectStack.Effect.scanlines(color, density, speed));
      }

      public WorldEffectStack.Builder dissolve(float threshold, float edgeWidth, RenderColor edgeColor) {
         return this.add(WorldEffectStack.Effect.dissolve(threshold, edgeWidth, edgeColor));
      }

      public WorldEffectStack.Builder pulse(float minimum, float maximum, float speed) {
         return this.add(WorldEffectStack.Effect.pulse(minimum, maximum, speed));
      }

      public WorldEffectStack.Builder fade(float near, float far) {
         return this.add(WorldEffectStack.Effect.fade(near, far));
      }

      public WorldEffectStack.Builder uvScroll(float uSpeed, float vSpeed) {
         return this.add(WorldEffectStack.Effect.uvScroll(uSpeed, vSpeed));
      }

      public WorldEffectStack.Builder dashScroll(float speed) {
         return this.add(WorldEffectStack.Effect.dashScroll(speed));
      }

      public WorldEffectStack build() {
         return this.effects.isEmpty() ? WorldEffectStack.NONE : new WorldEffectStack(this.effects);
      }
   }

   /**
    * The meaning of `amount`, `secondary` and `speed` depends on the type; for glow they are
    * radius, intensity and 0. NaN and infinite values are rejected. Only some factories clamp
    * values to be non-negative.
    */
   public record Effect(WorldEffectStack.Type type, RenderColor color, float amount, float secondary, float speed) {
      public Effect {
         Objects.requireNonNull(type, "type");
         Objects.requireNonNull(color, "color");
         if (!(Float.isFinite(amount) && Float.isFinite(secondary) && Float.isFinite(speed))) {
            throw new IllegalArgumentException("effect values must be finite");
         }
      }

      public static WorldEffectStack.Effect glow(RenderColor color, float radius, float intensity) {
         // Negative radius or intensity is clamped to 0.
         return new WorldEffectStack.Effect(
            WorldEffectStack.Type.GLOW, color, Math.max(0.0F, radius), Math.max(0.0F, intensity), 0.0F
         );
      }

      public static WorldEffectStack.Effect fresnel(RenderColor color, float power, float intensity) {
         return new WorldEffectStack.Effect(
            WorldEffectStack.Type.FRESNEL_RIM, color, Math.max(0.0F, power), Math.max(0.0F, intensity), 0.0F
         );
      }

      public static WorldEffectStack.Effect outline(RenderColor color, float width) {
         return new WorldEffectStack.Effect(WorldEffectStack.Type.OUTLINE, color, Math.max(0.0F, width), 0.0F, 0.0F);
      }

      public static WorldEffectStack.Effect scanlines(RenderColor color, float density, float speed) {
         return new WorldEffectStack.Effect(WorldEffectStack.Type.SCANLINES, color, Math.max(0.0F, density), 0.0F, speed);
      }

      /**
       * The threshold is stored unclamped, and `edgeColor` fills the `color` slot.
       */
      public static WorldEffectStack.Effect dissolve(float threshold, float edgeWidth, RenderColor edgeColor) {
         return new WorldEffectStack.Effect(
            WorldEffectStack.Type.DISSOLVE, edgeColor, threshold, Math.max(0.0F, edgeWidth), 0.0F
         );
      }

      /**
       * `color` must be non-null, so effects without a color of their own store WHITE. Minimum and
       * maximum are not checked for order.
       */
      public static WorldEffectStack.Effect pulse(float minimum, float maximum, float speed) {
         return new WorldEffectStack.Effect(WorldEffectStack.Type.PULSE, RenderColor.WHITE, minimum, maximum, speed);
      }

      public static WorldEffectStack.Effect fade(float near, float far) {
         return new WorldEffectStack.Effect(WorldEffectStack.Type.FADE, RenderColor.WHITE, near, far, 0.0F);
      }

      public static WorldEffectStack.Effect uvScroll(float uSpeed, float vSpeed) {
         // The U and V speeds go in `amount` and `secondary`, while `speed` is fixed at 1.
         return new WorldEffectStack.Effect(WorldEffectStack.Type.UV_SCROLL, RenderColor.WHITE, uSpeed, vSpeed, 1.0F);
      }

      public static WorldEffectStack.Effect dashScroll(float speed) {
         return new WorldEffectStack.Effect(WorldEffectStack.Type.DASH_SCROLL, RenderColor.WHITE, 0.0F, 0.0F, speed);
      }
   }

   /**
    * Ordinals index `firstByType`, whose length is the number of constants.
    */
   public static enum Type {
      GLOW,
      FRESNEL_RIM,
      OUTLINE,
      SCANLINES,
      DISSOLVE,
      PULSE,
      FADE,
      UV_SCROLL,
      DASH_SCROLL;
   }
}
