/*
 * Particle emitter that queues spawns from any thread and simulates and draws them when the scene
 * extracts it. simulate moves queued spawns into the active list up to capacity, then steps all
 * particles in fixed 0.05 second ticks driven by game time. extract then draws each live particle
 * as a camera-facing quad whose opacity fades with age. Finished particles go to a pool and are
 * reused by later spawns.
 */
package com.lannonia.api.world;

import com.lannonia.api.RenderColor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.world.phys.Vec3;

/** CPU simulated, bounded billboard particle emitter with optional soft depth occlusion. */
public final class WorldParticleSystem extends WorldObject<WorldParticleSystem> {
    /**
     * A spawn request; the compact constructor rejects null vectors or color, and non-finite or
     * non-positive lifetime or size.
     */
    public record Spawn(Vec3 position, Vec3 velocity, float lifetime, float size,
                        RenderColor color, long pickId) {
        public Spawn {
            if (position == null || velocity == null || color == null
                    || !Float.isFinite(lifetime) || !Float.isFinite(size)
                    || lifetime <= 0f || size <= 0f) {
                throw new IllegalArgumentException("particle");
            }
        }
    }

    private static final class Particle {
        Vec3 position;
        Vec3 velocity;
        float age;
        float lifetime;
        float size;
        RenderColor color;
        long pickId;
    }

    private final int capacity;
    /**
     * The concurrent queue lets spawn be called from any thread; spawns wait here until the next
     * simulate.
     */
    private final ConcurrentLinkedQueue<Spawn> pending = new ConcurrentLinkedQueue<>();
    /**
     * active and pool are changed only in simulate, which runs from extract.
     */
    private final ArrayList<Particle> active = new ArrayList<>();
    private final ArrayList<Particle> pool = new ArrayList<>();
    private volatile Vec3 acceleration = new Vec3(0.0, -0.04, 0.0);
    private volatile boolean soft = true;
    /**
     * Zero means no frame has run yet; the first frame only sets the baseline.
     */
    private double lastGameSeconds;
    private double accumulator;

    public WorldParticleSystem() {
        this(2048);
    }

    public WorldParticleSystem(int capacity) {
        // Capacity limits live particles, not queued spawns, which wait until space frees up.
        if (capacity < 1 || capacity > 100_000) throw new IllegalArgumentException("capacity");
        this.capacity = capacity;
    }

    public WorldParticleSystem spawn(Spawn value) {
        pending.add(value);
        return this;
    }

    public WorldParticleSystem acceleration(Vec3 value) {
        this.acceleration = Objects.requireNonNull(value);
        return this;
    }

    public WorldParticleSystem soft(boolean value) {
        this.soft = value;
        return this;
    }

    public int activeCount() {
        // Counts queued spawns too, so it can exceed capacity.
        return active.size() + pending.size();
    }

    @Override
    protected WorldBounds localBounds() {
        return null;
    }

    @Override
    protected void extract(WorldRenderContext context) {
        simulate(context.gameSeconds());
        WorldTransform system = effectiveTransform(context);
        boolean useSoft = soft && context.supports(WorldRenderCapability.SOFT_PARTICLES);
        // Soft particles were asked for but are not supported, so the context records a fallback
        // and they draw without soft blending.
        if (soft && !useSoft) context.addFallback();
        // Iterates a copy of the active list.
        for (Particle particle : List.copyOf(active)) {
            // Positions go through the system transform, but rotation comes from the camera so
            // each quad faces the viewer.
            WorldTransform billboard = new WorldTransform(
                    system.transformPoint(particle.position),
                    context.cameraRotation(),
                    system.scale());
            WorldMaterial m = material().toBuilder()
                    .color(particle.color.withOpacity(1f - particle.age / particle.lifetime))
                    .lighting(WorldLighting.FULL_BRIGHT)
                    .depthMode(WorldDepthMode.TEST_ONLY)
                    .build();
            context.emitMesh(WorldMeshes.billboard(particle.size, particle.size), billboard,
                    m, effects(), 0L, particle.pickId, false, useSoft);
        }
    }

    private void simulate(double gameSeconds) {
        if (lastGameSeconds == 0.0) lastGameSeconds = gameSeconds;
        // Elapsed time is clamped to 0..0.25 seconds so a backwards clock or a long pause neither
        // rewinds nor floods the simulation.
        double elapsed = Math.max(0.0, Math.min(.25, gameSeconds - lastGameSeconds));
        lastGameSeconds = gameSeconds;
        accumulator += elapsed;
        Spawn spawn;
        // Stops at capacity; spawns still queued stay there for later frames.
        while (active.size() < capacity && (spawn = pending.poll()) != null) {
            // Reuses a pooled particle when one is free.
            Particle p = pool.isEmpty() ? new Particle() : pool.removeLast();
            p.position = spawn.position;
            p.velocity = spawn.velocity;
            p.age = 0;
            p.lifetime = spawn.lifetime;
            p.size = spawn.size;
            p.color = spawn.color;
            p.pickId = spawn.pickId;
            active.add(p);
        }
        // Fixed 20 Hz steps with at most 5 per frame: an accumulator of 0.12 gives 2 ticks and
        // leaves 0.02 for the next frame.
        int ticks = Math.min(5, (int) Math.floor(accumulator * 20.0));
        accumulator -= ticks * .05;
        for (int tick = 0; tick < ticks; tick++) {
            // Walks backwards so remove(i) does not skip the element shifted into the freed slot.
            for (int i = active.size() - 1; i >= 0; i--) {
                Particle p = active.get(i);
                p.age += .05f;
                if (p.age >= p.lifetime) {
                    active.remove(i);
                    pool.add(p);
                } else {
                    // Velocity is updated before position, so each step moves by the new velocity.
                    p.velocity = p.velocity.add(acceleration.scale(.05));
                    p.position = p.position.add(p.velocity.scale(.05));
                }
            }
        }
    }
}
