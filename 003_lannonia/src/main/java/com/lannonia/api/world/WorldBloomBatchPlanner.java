/*
 * Turns world-space bounding boxes into screen rectangles and packs bloom items into batches.
 * `projected` projects the eight corners of a box, relative to the camera, and keeps their
 * pixel-space bounds. `groups` then assigns items greedily: an item joins an earlier batch only
 * when the batch has the same `Key` and none of the batch's rectangles overlap the item's
 * rectangle. `supportRadius` gives a pixel margin that grows with the blur pass count.
 */
package com.lannonia.api.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4fc;
import org.joml.Vector4f;

final class WorldBloomBatchPlanner {
   private WorldBloomBatchPlanner() {
   }

   /**
    * The margin is linear in the pass count: 2 passes give 4*2*14+16 = 128 pixels, and 0 passes
    * still give 16.
    */
   static double supportRadius(int blurPasses) {
      return 4.0 * (double)blurPasses * 14.0 + 16.0;
   }

   /**
    * Returns null when any corner is not finite or lies too close to or behind the camera.
    * Otherwise it returns the min/max of all eight projected corners. The y axis is not flipped,
    * so `top` holds the smallest mapped y.
    */
   static WorldBloomBatchPlanner.Rect projected(WorldBounds bounds, Vec3 cameraPosition, Matrix4fc worldToClip, int width, int height) {
      double minX = Double.POSITIVE_INFINITY;
      double minY = Double.POSITIVE_INFINITY;
      double maxX = Double.NEGATIVE_INFINITY;
      double maxY = Double.NEGATIVE_INFINITY;

      // Bits 0, 1 and 2 of `corner` choose min or max on x, y and z. For example, corner 5 (binary
      // 101) takes max x, min y and max z.
      for (int corner = 0; corner < 8; corner++) {
         Vec3 local = new Vec3(
            (corner & 1) == 0 ? bounds.min().x : bounds.max().x,
            (corner & 2) == 0 ? bounds.min().y : bounds.max().y,
            (corner & 4) == 0 ? bounds.min().z : bounds.max().z
         );
         // The matrix is applied to camera-relative coordinates, so the camera position is removed
         // before narrowing to float.
         Vec3 relative = local.subtract(cameraPosition);
         Vector4f clip = worldToClip.transform(new Vector4f((float)relative.x, (float)relative.y, (float)relative.z, 1.0F));
         // A w at or below 0.05 would make the perspective divide flip sign or blow up, so a box
         // that crosses the near plane gets no rectangle at all.
         if (!Float.isFinite(clip.w) || clip.w <= 0.05F) {
            return null;
         }

         // NDC -1..1 is mapped to 0..width. For example, clip.x=0.5 and w=1 with width 800 give
         // (0.25+0.5)*800 = 600.
         double screenX = ((double)clip.x / (double)clip.w * 0.5 + 0.5) * (double)width;
         double screenY = ((double)clip.y / (double)clip.w * 0.5 + 0.5) * (double)height;
         if (!Double.isFinite(screenX) || !Double.isFinite(screenY)) {
            return null;
         }

         minX = Math.min(minX, screenX);
         minY = Math.min(minY, screenY);
         maxX = Math.max(maxX, screenX);
         maxY = Math.max(maxY, screenY);
      }

      return new WorldBloomBatchPlanner.Rect(minX, minY, maxX, maxY);
   }

   /**
    * First-fit grouping. Group order and the order within each group follow input order, and empty
    * input yields an empty list. An item with null support always starts its own group. No later
    * item can join that group, because `allMatch` requires every member to have non-null support.
    */
   static <T> List<List<T>> groups(List<WorldBloomBatchPlanner.Item<T>> items) {
      List<List<WorldBloomBatchPlanner.Item<T>>> groups = new ArrayList<>();

      for (WorldBloomBatchPlanner.Item<T> item : items) {
         List<WorldBloomBatchPlanner.Item<T>> target = null;
         if (item.support() != null) {
            // Only the first 32 groups are searched. An item that would fit a later group opens a
            // new one instead.
            int searched = Math.min(32, groups.size());

            for (int index = 0; index < searched; index++) {
               List<WorldBloomBatchPlanner.Item<T>> candidate = groups.get(index);
               // Comparing against the first member is enough, because only items with an equal
               // key are ever added.
               if (candidate.size() < 64
                  && candidate.getFirst().key().equals(item.key())
                  && candidate.stream().allMatch(member -> member.support() != null && !member.support().overlaps(item.support()))) {
                  target = candidate;
                  break;
               }
            }
         }

         if (target == null) {
            target = new ArrayList<>();
            groups.add(target);
         }

         target.add(item);
      }

      return groups.stream().map(group -> group.stream().map(WorldBloomBatchPlanner.Item::value).toList()).toList();
   }

   record Item<T>(T value, WorldBloomBatchPlanner.Key key, WorldBloomBatchPlanner.Rect support) {
   }

   record Key(int blurPasses, int composites, boolean graphEmission) {
   }

   /**
    * Pixel-space rectangle as produced by `projected`, with left<=right and top<=bottom.
    */
   record Rect(double left, double top, double right, double bottom) {
      boolean overlaps(WorldBloomBatchPlanner.Rect other) {
         // Edges are inclusive, so (0,0,10,10) and (10,0,20,10) count as overlapping and cannot
         // share a batch.
         return this.left <= other.right && this.right >= other.left && this.top <= other.bottom && this.bottom >= other.top;
      }

      /**
       * Grows every side by `pixels`, so the width and height each increase by 2*pixels.
       */
      WorldBloomBatchPlanner.Rect inflate(double pixels) {
         return new WorldBloomBatchPlanner.Rect(this.left - pixels, this.top - pixels, this.right + pixels, this.bottom + pixels);
      }
   }
}
