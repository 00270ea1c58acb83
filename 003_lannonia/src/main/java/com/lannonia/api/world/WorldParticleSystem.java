/*
 * CPU particle system: spawns from any thread go into a bounded queue, and the render-side
 * updateState drains them into the active list and steps at a fixed 20 Hz. extract then emits one
 * camera-facing billboard per particle at a position blended between its previous and current
 * step. Spawns are counted as dropped when the system is closed, the queue is full or the active
 * list is at capacity. Expired particles go to a pool and are reused for later spawns.
 */
package com.lannonia.api.world;

import com.lannonia.api.RenderColor;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.phys.Vec3;

public final class WorldParticleSystem extends WorldObject<WorldParticleSystem> {
    
    /**
     * Rejects null vectors or color, and non-finite or non-positive lifetime and size.
     */
    public record Spawn(Vec3 position, Vec3 velocity, float lifetime, float size, RenderColor color, long pickId) {
        public Spawn {
            if (position == null || velocity == null || color == null || !Float.isFinite(lifetime)
                    || !Float.isFinite(size) || lifetime <= 0F || size <= 0F) throw new IllegalArgumentException("particle");
        }
    }
    private static final class Particle {
        Vec3 position; Vec3 previousPosition; Vec3 velocity; float age; float lifetime; float size;
        RenderColor color; long pickId;
    }
    /**
     * Pending and active are each bounded by capacity, so up to twice capacity particles can exist
     * at once.
     */
    private final ArrayBlockingQueue<Spawn> pending; private final AtomicLong dropped = new AtomicLong();
    private final int capacity;
    private final ArrayList<Particle> active = new ArrayList<>(); private final ArrayList<Particle> pool = new ArrayList<>();
    private volatile Vec3 acceleration = new Vec3(0, -0.04, 0); private volatile boolean soft = true;
    /**
     * NaN marks the first update, which then sees zero elapsed time.
     */
    private double lastGameSeconds = Double.NaN;
    /**
     * Seconds not yet consumed by 0.05 s steps; extract also uses it as the blend fraction between
     * steps.
     */
    private double accumulator;
    
    public WorldParticleSystem() { this(2048); }
    
    public WorldParticleSystem(int capacity) {
        if (capacity < 1 || capacity > 100000) throw new IllegalArgumentException("capacity");
        this.capacity = capacity;
        pending = new ArrayBlockingQueue<>(capacity);
        // Default material, which can be replaced through material().
        material(WorldMaterial.builder().blendMode(WorldBlendMode.ALPHA).depthMode(WorldDepthMode.TEST_ONLY).build());
    }
    
    public synchronized WorldParticleSystem spawn(Spawn value) {
        Objects.requireNonNull(value, "spawn");
        // A rejected spawn only increments the counter; the caller gets no error.
        if (closed() || !pending.offer(value)) dropped.incrementAndGet();
        return this;
    }
    public WorldParticleSystem acceleration(Vec3 value) { acceleration = Objects.requireNonNull(value); return this; }
    public WorldParticleSystem soft(boolean value) { soft = value; return this; }
    /**
     * Includes queued spawns, so the result can exceed capacity.
     */
    public synchronized int activeCount() { return active.size() + pending.size(); }
    public long droppedCount() { return dropped.get(); }
    public int capacity() { return capacity; }

    @Override protected synchronized void updateState(WorldRenderContext context) { simulate(context.gameSeconds()); }
    @Override protected WorldBounds localBounds() { return null; }
    
    @Override
    protected synchronized void extract(WorldRenderContext context) {
        WorldTransform system = effectiveTransform(context);
        boolean useSoft = soft && context.supports(WorldRenderCapability.SOFT_PARTICLES);
        // Soft rendering was requested but is unsupported, so a fallback is recorded and particles
        // are drawn without it.
        if (soft && !useSoft) context.addFallback();
        // An accumulator of 0.03 s gives 0.6. When the 5-step cap leaves more than 0.05 s, the
        // value clamps to 1.
        float interpolation = (float) Math.max(0D, Math.min(1D, accumulator * 20D));
        for (Particle particle : active) {
            // Positions are local to the system and go through the system transform after
            // blending.
            Vec3 renderPosition = particle.previousPosition.lerp(particle.position, interpolation);
            WorldTransform billboard = new WorldTransform(system.transformPoint(renderPosition), context.cameraRotation(), system.scale());
            // Opacity fades linearly with age: age 0.5 of lifetime 2 gives 0.75. OPAQUE is swapped
            // for ALPHA so the fade stays visible.
            WorldMaterial particleMaterial = material().toBuilder()
                    .color(particle.color.withOpacity(1F - particle.age / particle.lifetime))
                    .lighting(WorldLighting.FULL_BRIGHT).depthMode(WorldDepthMode.TEST_ONLY)
                    .blendMode(material().blendMode() == WorldBlendMode.OPAQUE ? WorldBlendMode.ALPHA : material().blendMode())
                    .build();
            context.emitMesh(WorldMeshes.billboard(particle.size, particle.size), billboard, particleMaterial,
                effects(), 0L, particle.pickId, false, useSoft);
        }
    }
    @Override protected synchronized void releaseResources() { pending.clear(); active.clear(); pool.clear(); }
    
    private void simulate(double gameSeconds) {
        if (Double.isNaN(lastGameSeconds)) lastGameSeconds = gameSeconds;
        // Backwards time gives 0, and a long pause counts as at most 0.25 s, which is 5 steps.
        double elapsed = Math.max(0D, Math.min(0.25D, gameSeconds - lastGameSeconds));
        lastGameSeconds = gameSeconds;
        accumulator += elapsed;
        Spawn spawn;
        // Drains the whole queue, counting each spawn that finds the active list full as dropped.
        while ((spawn = pending.poll()) != null) {
            if (active.size() >= capacity) {
                dropped.incrementAndGet();
                continue;
            }
            Particle particle = pool.isEmpty() ? new Particle() : pool.removeLast();
            particle.position = spawn.position; particle.previousPosition = spawn.position;
            particle.velocity = spawn.velocity;
            particle.age = 0F; particle.lifetime = spawn.lifetime; particle.size = spawn.size;
            particle.color = spawn.color; particle.pickId = spawn.pickId;
            active.add(particle);
        }
        // Fixed 20 steps per second, at most 5 steps per update.
        int ticks = Math.min(5, (int) Math.floor(accumulator * 20D));
        // Only consumed steps are subtracted: 0.13 s gives floor(2.6) = 2 steps and leaves 0.03 s.
        accumulator -= ticks * 0.05D;
        for (int tick = 0; tick < ticks; tick++) {
            // Iterating backwards means a swapped-in last element has already been stepped this
            // tick, so none is skipped or stepped twice.
            for (int i = active.size() - 1; i >= 0; i--) {
                Particle particle = active.get(i); particle.age += 0.05F;
                // A particle ages before the check and does not move on the step it expires.
                if (particle.age >= particle.lifetime) {
                    // Swap-remove: move the last particle into this slot and recycle the expired one.
                    Particle last = active.removeLast();
                    if (i < active.size()) active.set(i, last);
                    pool.add(particle);
                    continue;
                }
                // The position before this step is saved for blending; velocity updates before
                // position.
                particle.previousPosition = particle.position;
                particle.velocity = particle.velocity.add(acceleration.scale(0.05));
                particle.position = particle.position.add(particle.velocity.scale(0.05));
            }
        }
    }
}
