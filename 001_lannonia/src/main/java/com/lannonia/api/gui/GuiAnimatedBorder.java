/*
 * Holds the settings for an animated border as a fluent builder: each setter null-checks or clamps
 * its input and returns the same instance, and copy() rebuilds a new instance through those
 * setters.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import java.util.Objects;

public final class GuiAnimatedBorder {
   private RenderColor color = RenderColor.WHITE;
   private float speed = 0.16F;
   private float widthMultiplier = 1.0F;
   private float glowStrength = 0.65F;
   private float lengthFraction = 0.18F;

   public RenderColor color() {
      return this.color;
   }

   public GuiAnimatedBorder color(RenderColor color) {
      this.color = Objects.requireNonNull(color, "color");
      return this;
   }

   public float speed() {
      return this.speed;
   }

   public GuiAnimatedBorder speed(float speed) {
      // Negative speeds become zero, so -0.5 is stored as 0.
      this.speed = Math.max(0.0F, speed);
      return this;
   }

   public float widthMultiplier() {
      return this.widthMultiplier;
   }

   public GuiAnimatedBorder widthMultiplier(float widthMultiplier) {
      // The width has a floor of 0.25, so 0.1 is stored as 0.25.
      this.widthMultiplier = Math.max(0.25F, widthMultiplier);
      return this;
   }

   public float glowStrength() {
      return this.glowStrength;
   }

   public GuiAnimatedBorder glowStrength(float glowStrength) {
      this.glowStrength = Math.max(0.0F, glowStrength);
      return this;
   }

   public float lengthFraction() {
      return this.lengthFraction;
   }

   public GuiAnimatedBorder lengthFraction(float lengthFraction) {
      // Clamps the value to the range 0.02 to 1, so 1.5 becomes 1.0 and 0 becomes 0.02.
      this.lengthFraction = Math.max(0.02F, Math.min(1.0F, lengthFraction));
      return this;
   }

   /**
    * The stored values already lie within range, so the setters' clamps leave them unchanged, and
    * the new border holds the same color reference.
    */
   public GuiAnimatedBorder copy() {
      return new GuiAnimatedBorder()
         .color(this.color)
         .speed(this.speed)
         .widthMultiplier(this.widthMultiplier)
         .glowStrength(this.glowStrength)
         .lengthFraction(this.lengthFraction);
   }
}
