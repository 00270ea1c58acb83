/*
 * Runs a pixel smoke test from client ticks through three lighting phases: dark, block-light and
 * sky-light. For each phase it edits a sealed test chamber on the integrated server and waits for
 * the server's light work to finish. It then probes until server and client agree on blocks and
 * light, resending the fixture chunks along the way, and forces one more mesh rebuild. After that
 * it reads back screenshots until three samples in a row are stable and visible. Server-thread
 * work reports back through `client.execute` tasks, and each task checks `phase` and `finished` so
 * a stale callback does nothing. A passing phase saves a PNG and a checkpoint, then moves to the
 * next phase; any failure writes a partial JSON report and stops the client.
 */
package com.lannonia.client;

import com.google.gson.GsonBuilder;
import com.mojang.blaze3d.platform.NativeImage;
import com.lannonia.Renderlib;
import com.lannonia.api.RenderLibWorld;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * `close` only sets `finished`, which makes later ticks and any pending server or screenshot
 * callbacks return without effect.
 */
final class WorldIrisTerrainPixelSmoke implements AutoCloseable {
  /**
   * The index into this list is the `phase` field. Phase 0 expects sky 0 and block 0 at the tile
   * faces, phase 1 expects block light 15, and phase 2 expects sky light 15.
   */
  private static final List<String> PHASES = List.of("dark", "block-light", "sky-light");
  /**
   * X coordinates of the five tiles, all placed at z=8 and y=baseY+3. They pair by index with
   * `TILES`, so index 4 (x=4) is the leaves tile.
   */
  private static final int[] TILE_X = {-4, -2, 0, 2, 4};
  /**
   * The first four tiles are opaque concrete sampled at their centers. The azalea leaves are
   * sampled at corners and center to observe cutout.
   */
  private static final Block[] TILES = {Blocks.RED_CONCRETE, Blocks.GREEN_CONCRETE,
      Blocks.BLUE_CONCRETE, Blocks.GRAY_CONCRETE, Blocks.AZALEA_LEAVES};

  private final Minecraft client;
  private final Consumer<Vec3> moveCamera;
  private final Path directory;
  private final int baseY;
  private final Vec3 playerPosition;
  /**
   * Holds one entry per captured phase; the whole list is rewritten into the report each time.
   */
  private final List<Map<String, Object>> checkpoints = new ArrayList<>();
  /**
   * Every assertion result is appended here, including a failing one just before it throws.
   */
  private final List<Map<String, Object>> assertions = new ArrayList<>();
  /**
   * Cleared by each `preparePhase` call and set only from the client-thread task that
   * `probeServerState` schedules.
   */
  private volatile boolean serverReady;
  private boolean lightBarrierComplete;
  private boolean serverProbePending;
  private boolean terrainMeshRebuildScheduled;
  /**
   * Counts the probes in the current phase that found the server ready and resent the four fixture
   * chunks.
   */
  private int chunkRefreshes;
  private Map<String, Object> serverState = Map.of();
  private int phase;
  /**
   * Counts ticks since the phase began; `tick` fails the run once it passes 900.
   */
  private int waitTicks;
  /**
   * Counts consecutive readbacks that were both stable against the previous one and judged
   * visible; three in a row capture the phase.
   */
  private int stableSamples;
  /**
   * The frame id from which the 45-frame settle delay is counted. It is reset when the camera
   * moves and again when the extra mesh rebuild is scheduled.
   */
  private long readyFrame;
  private long lastSampleFrame;
  private int[] previousPixels;
  /**
   * Holds the most recent readback's evidence, whether or not it was stable, so a timeout report
   * still shows what was last seen.
   */
  private Map<String, Object> lastCandidate = Map.of();
  /**
   * Stays true while a screenshot callback is outstanding, so only one readback is ever in flight.
   */
  private boolean readback;
  private boolean finished;

  /**
   * Must run with a loaded client level and player, since it reads `client.level` and later
   * `client.player`.
   */
  WorldIrisTerrainPixelSmoke(Minecraft client, Consumer<Vec3> moveCamera) {
    this.client = client;
    this.moveCamera = moveCamera;
    // Places the fixture 64 blocks below the level's top. For example, a max Y of 320 gives baseY
    // 256, a chamber from y 256 to 264, and the player standing at y 258.
    this.baseY = client.level.getMaxY() - 64;
    playerPosition = new Vec3(0.5, baseY + 2, 0.5);
    // The capture directory comes from a required system property; if it is unset, `getProperty`
    // returns null and `Path.of` throws.
    directory = Path.of(System.getProperty("renderlib.world.smoke.irisTerrainCapture"))
        .toAbsolutePath().normalize();
    // FOV effects are zeroed here, and the sampling gate later insists on an exact 70-degree FOV.
    // The other four options are recorded in every checkpoint's `options` map.
    client.options.fovEffectScale().set(0.0);
    client.options.ambientOcclusion().set(false);
    client.options.cutoutLeaves().set(true);
    client.options.mipmapLevels().set(0);
    client.options.gamma().set(0.0);
    client.setScreen(null);
    // Only the first phase builds the chamber; later phases pass false and change only the emitter
    // and the roof.
    preparePhase(true);
  }

  /**
   * Driven once per client tick. It enforces the timeout, retries server probes, and then tries to
   * capture.
   */
  void tick(Minecraft ignored) {
    if (finished) {
      return;
    }
    // `fail` throws after stopping the client, so a timed-out tick never reaches the probe or the
    // capture below.
    if (++waitTicks > 900) {
      fail("Terrain phase timed out: " + PHASES.get(phase)
          + ", serverReady=" + serverReady
          + ", stableSamples=" + stableSamples
          + ", lighting=" + lightingEvidence()
          + ", serverState=" + serverState
          + ", clientChamber=" + chamberEvidence(client.level)
          + ", compiledTileSections=" + compiledTileSections()
          + ", overlay=" + client.getOverlay()
          + ", screen=" + client.screen);
    }
    // After the light barrier, keep probing the server until both sides agree
    // on the fixture state.
    if (lightBarrierComplete && !serverProbePending && waitTicks % 10 == 0 && (!serverReady || !stateReady())) {
      probeServerState();
    }
    captureCompletedFrame();
  }

  /**
   * Resets the per-phase synchronization flags, then does all world edits on the server thread.
   * Two continuations follow: a light barrier that triggers the first probe, and a client task
   * that moves the camera and rebuilds terrain.
   */
  private void preparePhase(boolean build) {
    serverReady = false;
    serverProbePending = false;
    lightBarrierComplete = false;
    terrainMeshRebuildScheduled = false;
    serverState = Map.of();
    chunkRefreshes = 0;
    IntegratedServer server = client.getSingleplayerServer();
    if (server == null) {
      // This throws directly rather than through `fail`, so no report is written for a missing
      // server.
      throw new IllegalStateException("Terrain smoke requires the disposable integrated server");
    }
    UUID playerId = client.player.getUUID();
    // Captures the phase being prepared, so the server lambda and its callbacks keep using it even
    // if the field changes later.
    int nextPhase = phase;
    server.execute(() -> {
      try {
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player == null) {
          throw new IllegalStateException("Disposable integrated player is unavailable");
        }
        ServerLevel level = player.level();
        // Chunks -1..0 on both axes span x and z from -16 to 15, which contains the whole chamber
        // (x -8..8, z -3..12).
        for (int chunkX = -1; chunkX <= 0; chunkX++) {
          for (int chunkZ = -1; chunkZ <= 0; chunkZ++) {
            // Load the fixture chunks before writing blocks into them.
            level.getChunk(chunkX, chunkZ);
          }
        }
        // Builds a 17×16×9 box whose outer layer is black concrete and whose inside is air. The
        // shell check in `chamberMismatches` uses the same bounds.
        if (build) {
          for (int x = -8; x <= 8; x++) {
            for (int z = -3; z <= 12; z++) {
              for (int y = 0; y <= 8; y++) {
                boolean wall = x == -8 || x == 8 || z == -3 || z == 12 || y == 0 || y == 8;
                level.setBlock(new BlockPos(x, baseY + y, z),
                    (wall ? Blocks.BLACK_CONCRETE : Blocks.AIR).defaultBlockState(), Block.UPDATE_ALL);
              }
            }
          }
          for (int index = 0; index < TILES.length; index++) {
            level.setBlock(tile(index), tileState(index), Block.UPDATE_ALL);
          }
          // A cyan block wall at z=10 covering x 3..6, placed behind the leaves tile at x=4 as
          // seen from the player at z=0.5, so gaps in the leaves show cyan.
          for (int x = 3; x <= 6; x++) {
            for (int y = 2; y <= 5; y++) {
              level.setBlock(new BlockPos(x, baseY + y, 10), Blocks.CYAN_CONCRETE.defaultBlockState(),
                  Block.UPDATE_ALL);
            }
          }
        }
        // Fill the emitter volume with level-15 light blocks for the block-light
        // phase and clear it for every other phase.
        for (int x = -6; x <= 6; x++) {
          for (int y = 2; y <= 5; y++) {
            // The emitter plane at z=7 is the block just north of each tile. That is exactly the
            // face position `stateReady` checks, so in phase 1 it must read block light 15 there.
            level.setBlock(new BlockPos(x, baseY + y, 7),
                nextPhase == 1 ? Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 15)
                    : Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
          }
        }
        // The black concrete roof is removed only for the sky-light phase.
        for (int x = -8; x <= 8; x++) {
          for (int z = -3; z <= 12; z++) {
            level.setBlock(new BlockPos(x, baseY + 8, z),
                (nextPhase == 2 ? Blocks.AIR : Blocks.BLACK_CONCRETE).defaultBlockState(),
                Block.UPDATE_ALL);
          }
        }
        // Rotation 0/0 faces the player toward +z, at the tiles' north faces on the z=8 plane.
        player.teleportTo(level, playerPosition.x, playerPosition.y, playerPosition.z,
            Set.of(), 0.0F, 0.0F, true);
        // Wait for pending light work on the fixture chunks before probing the
        // server state.
        List<CompletableFuture<?>> lightBarriers = new ArrayList<>();
        for (int chunkX = -1; chunkX <= 0; chunkX++) {
          for (int chunkZ = -1; chunkZ <= 0; chunkZ++) {
            lightBarriers.add(level.getChunkSource().getLightEngine()
                .waitForPendingTasks(chunkX, chunkZ));
          }
        }
        // Completion hops back to the client thread. A barrier that completes after a phase change
        // or after finishing is ignored.
        CompletableFuture.allOf(lightBarriers.toArray(CompletableFuture[]::new))
            .whenComplete((ignored, failure) -> client.execute(() -> {
              if (finished || phase != nextPhase) {
                return;
              }
              if (failure != null) {
                fail("Controlled terrain lighting barrier failed: " + failure);
                return;
              }
              lightBarrierComplete = true;
              probeServerState();
            }));
        // `setOldPosAndRot` makes the previous position equal the new one, so render interpolation
        // does not blend in the pre-teleport camera.
        client.execute(() -> {
          moveCamera.accept(playerPosition);
          client.player.setOldPosAndRot();
          // Rebuild all terrain so the new fixture and lighting reach the section meshes.
          client.levelRenderer.allChanged();
          readyFrame = RenderLibWorld.stats().frameId();
          lastSampleFrame = readyFrame;
        });
      } catch (Exception error) {
        // Any server-side setup exception is reported through `fail` on the client thread.
        client.execute(() -> fail("Controlled terrain setup failed: " + error));
      }
    });
  }

  /**
   * Checks blocks and light on the server. When they are ready, it resends the fixture chunks with
   * their light data so the client level matches. The client-thread task then publishes the
   * verdict and clears the pending flag, unless the phase has moved on.
   */
  private void probeServerState() {
    serverProbePending = true;
    IntegratedServer server = client.getSingleplayerServer();
    if (server == null) {
      throw new IllegalStateException("Terrain smoke lost its disposable integrated server");
    }
    UUID playerId = client.player.getUUID();
    int expectedPhase = phase;
    server.execute(() -> {
      try {
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player == null) {
          throw new IllegalStateException("Disposable integrated player is unavailable");
        }
        ServerLevel level = player.level();
        boolean ready = stateReady(level);
        // Evidence is built on the server thread and stored as `serverState` for reports and
        // failure messages.
        Map<String, Object> evidence = Map.of("phase", PHASES.get(expectedPhase),
            "ready", ready,
            "lighting", lightingEvidence(level),
            "chamber", chamberEvidence(level));
        // Chunks are resent only when the server state is correct, so the client never receives a
        // half-built fixture.
        if (ready) {
          for (int chunkX = -1; chunkX <= 0; chunkX++) {
            for (int chunkZ = -1; chunkZ <= 0; chunkZ++) {
              player.connection.send(new ClientboundLevelChunkWithLightPacket(
                  level.getChunk(chunkX, chunkZ), level.getLightEngine(), null, null));
            }
          }
        }
        client.execute(() -> {
          if (finished || phase != expectedPhase) {
            return;
          }
          serverProbePending = false;
          serverState = evidence;
          serverReady = ready;
          if (ready) {
            // Incremented only for ready probes, so the count matches the number of chunk resends
            // in this phase.
            chunkRefreshes++;
          }
        });
      } catch (Exception error) {
        client.execute(() -> fail("Controlled terrain state synchronization failed: " + error));
      }
    });
  }

  /**
   * Each call advances through a small state machine. It waits for agreement, then waits for the
   * tile sections to compile, then dirties the fixture sections once. After a settle delay, it
   * requests a screenshot and judges it in the callback.
   */
  private void captureCompletedFrame() {
    // Overlays and screens would cover the world in the framebuffer, so no capture happens while
    // either is shown.
    if (finished || readback || !serverReady || client.getOverlay() != null || client.screen != null) {
      return;
    }
    long frame = RenderLibWorld.stats().frameId();
    // When client and server disagree, the rebuild step and the stability streak are reset, and
    // the sequence restarts once they agree again.
    if (!stateReady()) {
      terrainMeshRebuildScheduled = false;
      stableSamples = 0;
      previousPixels = null;
      return;
    }
    if (!terrainMeshRebuildScheduled) {
      for (int index = 0; index < TILES.length; index++) {
        // Wait until every tile section is compiled before marking the fixture
        // sections dirty for one more rebuild.
        if (!client.levelRenderer.isSectionCompiledAndVisible(tile(index))) {
          return;
        }
      }
      for (int chunkX = -1; chunkX <= 0; chunkX++) {
        for (int chunkZ = -1; chunkZ <= 0; chunkZ++) {
          // Dirties every section that holds the chamber's y range. For example, baseY 256 gives
          // section 16 only, while baseY 252 gives sections 15 and 16.
          for (int sectionY = baseY >> 4; sectionY <= (baseY + 8) >> 4; sectionY++) {
            client.level.setSectionDirtyWithNeighbors(chunkX, sectionY, chunkZ);
          }
        }
      }
      // Moving `readyFrame` to this frame restarts the 45-frame wait, so sampling starts only
      // after the forced rebuild has had time to render.
      terrainMeshRebuildScheduled = true;
      lastSampleFrame = frame;
      readyFrame = frame;
      stableSamples = 0;
      previousPixels = null;
      return;
    }
    // Sample only once the rebuild has had time to reach the screen, and at most
    // every five frames.
    if (frame < readyFrame + 45 || frame < lastSampleFrame + 5
        || Math.abs(client.gameRenderer.getMainCamera().getFov() - 70.0F) >= 0.001 || !stateReady()) {
      return;
    }
    // For example, with readyFrame 1000 the first sample comes no earlier than frame 1045 and the
    // next no earlier than 1050.
    readback = true;
    lastSampleFrame = frame;
    // Camera, projection, lighting and the Iris snapshot are taken when the screenshot is
    // requested, so the samples are projected with the view that was rendered.
    Vec3 camera = client.gameRenderer.getMainCamera().position();
    Matrix4f projection = client.gameRenderer.getMainCamera().getViewRotationProjectionMatrix(new Matrix4f());
    Map<String, Object> lighting = lightingEvidence();
    Map<String, Object> iris = WorldIrisProgramSmoke.snapshot(false);
    // The callback's `NativeImage` is closed by try-with-resources. Its outcome is passed back to
    // the client thread through the final locals set below.
    Screenshot.takeScreenshot(client.getMainRenderTarget(), image -> {
      String problem = null;
      boolean captured = false;
      try (image) {
        Files.createDirectories(directory);
        List<Map<String, Object>> samples = samples(image, camera, projection);
        lastCandidate = Map.of("phase", PHASES.get(phase), "frame", frame, "camera", camera,
            "projection", projection.get(new float[16]), "lighting", lighting,
            "samples", samples, "irisProgram", iris,
            "serverState", serverState, "clientChamber", chamberEvidence(client.level));
        int[] pixels = samples.stream().mapToInt(sample -> (int) sample.get("argb")).toArray();
        boolean visible = WorldIrisTerrainAtlasSamples.visible(pixels, phase == 0);
        // The comparison stops before the last sample, the fixed screen marker, and allows up to 3
        // per channel. Because `previousPixels` is null after a reset, capturing takes at least
        // four readbacks.
        boolean stable = previousPixels != null && pixels.length == previousPixels.length;
        if (stable) {
          for (int index = 0; index < pixels.length - 1; index++) {
            stable &= distance(pixels[index], previousPixels[index]) <= 3;
          }
        }
        stableSamples = stable && visible ? stableSamples + 1 : 0;
        previousPixels = pixels;
        // This overwrites a single file each time, so it always holds the latest readback of any
        // phase.
        image.writeToFile(directory.resolve("last-candidate.png"));
        if (stableSamples >= 3) {
          String label = PHASES.get(phase);
          Path png = directory.resolve(label + ".png");
          image.writeToFile(png);
          Map<String, Object> checkpoint = new LinkedHashMap<>();
          checkpoint.put("phase", label);
          checkpoint.put("file", png.toString());
          checkpoint.put("frame", frame);
          checkpoint.put("captureStage", "END_CLIENT_TICK_AFTER_COMPLETED_WORLD_FRAME");
          checkpoint.put("capturedAt", Instant.now().toString());
          checkpoint.put("viewportWidth", image.getWidth());
          checkpoint.put("viewportHeight", image.getHeight());
          checkpoint.put("camera", camera);
          checkpoint.put("projection", projection.get(new float[16]));
          checkpoint.put("verticalFovDegrees", client.gameRenderer.getMainCamera().getFov());
          checkpoint.put("lighting", lighting);
          checkpoint.put("serverState", serverState);
          checkpoint.put("clientChamber", chamberEvidence(client.level));
          checkpoint.put("authoritativeChunkRefreshes", chunkRefreshes);
          checkpoint.put("lightBarrierComplete", lightBarrierComplete);
          checkpoint.put("terrainMeshRebuildScheduled", terrainMeshRebuildScheduled);
          checkpoint.put("terrainMeshRebuildFrame", readyFrame);
          checkpoint.put("compiledTileSections", compiledTileSections());
          checkpoint.put("samples", samples);
          checkpoint.put("irisProgram", iris);
          // Log the full Iris program snapshot alongside the checkpoint.
          WorldIrisProgramSmoke.logSnapshot(iris);
          checkpoint.put("options", Map.of(
              "ambientOcclusion", (Serializable) client.options.ambientOcclusion().get(),
              "cutoutLeaves", (Serializable) client.options.cutoutLeaves().get(),
              "mipmapLevels", (Serializable) client.options.mipmapLevels().get(),
              "gamma", (Serializable) client.options.gamma().get()));
          checkpoints.add(checkpoint);
          // Each assertion throws on failure; the catch below turns that into a `fail` on the
          // client thread, after it has been recorded in `assertions`.
          assertion(label + "/viewport", image.getWidth() == 1280 && image.getHeight() == 720);
          assertion(label + "/camera", camera.distanceTo(playerPosition
              .add(0.0, client.player.getEyeHeight(), 0.0)) < 0.001);
          assertion(label + "/block-and-light-state", stateReady());
          assertion(label + "/stable-rendered-samples", stableSamples >= 3);
          // The final-marker sample must match a fixed ARGB value to within 3 per channel.
          assertion(label + "/final-witness", distance(pixels[pixels.length - 1], -14631072) <= 3);
          assertion(label + "/atlas-visible", visible);
          // The report is rewritten after every captured phase, so earlier checkpoints survive a
          // later failure.
          writeReport(false, null);
          captured = true;
        }
      } catch (Exception | AssertionError error) {
        problem = error.toString();
      }
      String error = problem;
      boolean advance = captured;
      // Back on the client thread, `readback` is cleared before failing or advancing, so the next
      // phase can start sampling.
      client.execute(() -> {
        readback = false;
        if (error != null) {
          fail(error);
        } else if (advance) {
          advance();
        }
      });
    });
  }

  /**
   * Requires both the last server verdict and a matching client level.
   */
  private boolean stateReady() {
    return serverReady && stateReady(client.level);
  }

  private List<Boolean> compiledTileSections() {
    List<Boolean> result = new ArrayList<>();
    for (int index = 0; index < TILES.length; index++) {
      result.add(client.levelRenderer.isSectionCompiledAndVisible(tile(index)));
    }
    return result;
  }

  /**
   * Requires each tile's exact block state, the phase's expected sky and block light at the block
   * north of each tile, and the full chamber check. In phase 1, for example, every face must read
   * sky 0 and block 15.
   */
  private boolean stateReady(Level level) {
    for (int index = 0; index < TILES.length; index++) {
      if (!level.getBlockState(tile(index)).equals(tileState(index))) {
        return false;
      }
      BlockPos face = tile(index).north();
      if (level.getBrightness(LightLayer.SKY, face) != (phase == 2 ? 15 : 0)
          || level.getBrightness(LightLayer.BLOCK, face) != (phase == 1 ? 15 : 0)) {
        return false;
      }
    }
    return chamberReady(level);
  }

  private Map<String, Object> lightingEvidence() {
    return lightingEvidence(client.level);
  }

  private Map<String, Object> lightingEvidence(Level level) {
    Map<String, Object> result = new LinkedHashMap<>();
    for (int index = 0; index < TILES.length; index++) {
      BlockPos face = tile(index).north();
      result.put("tile-" + index, Map.of("x", face.getX(), "y", face.getY(), "z", face.getZ(),
          "sky", level.getBrightness(LightLayer.SKY, face),
          "block", level.getBrightness(LightLayer.BLOCK, face)));
    }
    return result;
  }

  private boolean chamberReady(Level level) {
    return chamberMismatches(level).isEmpty();
  }

  /**
   * Reports which roof block is expected in this phase, the first mismatches, and the actual state
   * of every tile.
   */
  private Map<String, Object> chamberEvidence(Level level) {
    List<Map<String, Object>> mismatches = chamberMismatches(level);
    return Map.of("roofExpected", phase == 2 ? "air" : "black_concrete",
        "roofBlocks", 272,
        "ready", mismatches.isEmpty(),
        "mismatches", mismatches,
        "tiles", tileEvidence(level));
  }

  /**
   * Leaves get `PERSISTENT=true` and every other property keeps its default. Since tile checks
   * compare whole states, any other property change counts as a mismatch.
   */
  private static BlockState tileState(int index) {
    BlockState state = TILES[index].defaultBlockState();
    return TILES[index] == Blocks.AZALEA_LEAVES
        ? state.setValue(LeavesBlock.PERSISTENT, true)
        : state;
  }

  private Map<String, Object> tileEvidence(Level level) {
    Map<String, Object> result = new LinkedHashMap<>();
    for (int index = 0; index < TILES.length; index++) {
      BlockPos pos = tile(index);
      BlockState actual = level.getBlockState(pos);
      Map<String, String> properties = new LinkedHashMap<>();
      // Records each property by name and value so a mismatched tile state can be read in the
      // report.
      actual.getValues().forEach(value -> properties.put(value.property().getName(), value.valueName()));
      result.put("tile-" + index, Map.of("x", pos.getX(), "y", pos.getY(), "z", pos.getZ(),
          "block", BuiltInRegistries.BLOCK.getKey(actual.getBlock()).toString(),
          "properties", properties));
    }
    return result;
  }

  /**
   * Checks the five tiles, then the shell with its phase-dependent roof, the emitter plane and the
   * cyan wall. Tile mismatches are always added; the other checks stop adding once the list holds
   * 32.
   */
  private List<Map<String, Object>> chamberMismatches(Level level) {
    List<Map<String, Object>> mismatches = new ArrayList<>();
    for (int index = 0; index < TILES.length; index++) {
      BlockState actual = level.getBlockState(tile(index));
      if (!actual.equals(tileState(index))) {
        mismatches.add(Map.of("position", tile(index).toShortString(),
            "expected", tileState(index).toString(), "actual", actual.toString()));
      }
    }
    for (int x = -8; x <= 8; x++) {
      for (int z = -3; z <= 12; z++) {
        for (int y = 0; y <= 8; y++) {
          if (x == -8 || x == 8 || z == -3 || z == 12 || y == 0 || y == 8) {
            BlockPos pos = new BlockPos(x, baseY + y, z);
            // Only the roof layer (y=8) changes with the phase; the floor and walls stay black
            // concrete in every phase.
            Block expected = y == 8 && phase == 2 ? Blocks.AIR : Blocks.BLACK_CONCRETE;
            chamberMismatch(level, pos, expected, mismatches);
          }
        }
      }
    }
    for (int x = -6; x <= 6; x++) {
      for (int y = 2; y <= 5; y++) {
        chamberMismatch(level, new BlockPos(x, baseY + y, 7),
            phase == 1 ? Blocks.LIGHT : Blocks.AIR, mismatches);
      }
    }
    for (int x = 3; x <= 6; x++) {
      for (int y = 2; y <= 5; y++) {
        chamberMismatch(level, new BlockPos(x, baseY + y, 10), Blocks.CYAN_CONCRETE, mismatches);
      }
    }
    return mismatches;
  }

  /**
   * For light blocks, the emission level must also be 15; for every other expected block, only the
   * block type is compared.
   */
  private static void chamberMismatch(Level level, BlockPos pos, Block expected,
      List<Map<String, Object>> mismatches) {
    BlockState actual = level.getBlockState(pos);
    if ((!actual.is(expected)
        || expected == Blocks.LIGHT && actual.getValue(LightBlock.LEVEL) != 15)
        && mismatches.size() < 32) {
      mismatches.add(Map.of("position", pos.toShortString(),
          "expected", expected.toString(), "actual", actual.toString()));
    }
  }

  /**
   * Returns 11 samples in a fixed order: four concrete centers, four leaf corners, the leaf
   * center, a sky point, and the final marker. The stability check and the final-witness assertion
   * both rely on the marker being last.
   */
  private List<Map<String, Object>> samples(NativeImage image, Vec3 camera, Matrix4f projection) {
    List<Map<String, Object>> result = new ArrayList<>();
    for (int index = 0; index < 4; index++) {
      // Center of each concrete tile face.
      result.add(pixel(image, camera, projection, "tile-" + index,
          new Vec3(TILE_X[index] + 0.5, baseY + 3.5, 8.0)));
    }
    // Offsets 0.22 and 0.78 fall inside the leaf face, which spans x 4..5 and y baseY+3..+4 on the
    // z=8 plane.
    for (double y : new double[] {0.22, 0.78}) {
      for (double x : new double[] {0.22, 0.78}) {
        // Points near the corners of the leaf tile face.
        result.add(pixel(image, camera, projection, "cutout-" + x + "-" + y,
            new Vec3(4.0 + x, baseY + 3 + y, 8.0)));
      }
    }
    // Center of the leaf tile face.
    result.add(pixel(image, camera, projection, "cutout-hole", new Vec3(4.5, baseY + 3.5, 8.0)));
    // On a 1280×720 frame, this probe lands at pixel (640, 129).
    result.add(screenPixel(image, "sky", (int) (0.5 * image.getWidth()),
        (int) (0.18 * image.getHeight())));
    // Fixed screen-space probe for the final marker.
    result.add(screenPixel(image, "final-marker", (int) (0.045 * image.getWidth()),
        (int) (0.08 * image.getHeight())));
    return result;
  }

  /**
   * Projects a camera-relative world point to normalized device coordinates, then maps those to
   * pixels with y flipped because image rows run top-down. NDC (0, 0) on 1280×720, for example,
   * maps to (640, 360).
   */
  private static Map<String, Object> pixel(NativeImage image, Vec3 camera, Matrix4f projection,
      String name, Vec3 point) {
    Vec3 relative = point.subtract(camera);
    Vector3f projected = projection.transformProject(new Vector3f(
        (float) relative.x, (float) relative.y, (float) relative.z));
    int x = (int) Math.floor((projected.x * 0.5 + 0.5) * image.getWidth());
    int y = (int) Math.floor((0.5 - projected.y * 0.5) * image.getHeight());
    return screenPixel(image, name, x, y);
  }

  private static Map<String, Object> screenPixel(NativeImage image, String name, int x, int y) {
    // Points on the outermost pixel ring or outside the image throw, which fails the readback
    // instead of sampling a clamped pixel.
    if (x < 1 || y < 1 || x >= image.getWidth() - 1 || y >= image.getHeight() - 1) {
      throw new AssertionError("Terrain probe outside actual framebuffer: " + name + " " + x + "," + y);
    }
    return Map.of("name", name, "x", x, "y", y, "argb", image.getPixel(x, y));
  }

  private BlockPos tile(int index) {
    return new BlockPos(TILE_X[index], baseY + 3, 8);
  }

  /**
   * Returns the largest absolute difference across the four 8-bit channels. For example,
   * 0xFF102030 against 0xFF132030 gives 3.
   */
  private static int distance(int a, int b) {
    int result = 0;
    for (int shift = 0; shift <= 24; shift += 8) {
      result = Math.max(result, Math.abs(((a >>> shift) & 255) - ((b >>> shift) & 255)));
    }
    return result;
  }

  private void assertion(String name, boolean passed) {
    assertions.add(Map.of("name", name, "passed", passed));
    if (!passed) {
      throw new AssertionError(name);
    }
  }

  /**
   * Starts the next phase without rebuilding the chamber. After the last phase, it writes the
   * passing report, logs the pass line, and stops the client.
   */
  private void advance() {
    if (++phase < PHASES.size()) {
      stableSamples = 0;
      waitTicks = 0;
      previousPixels = null;
      preparePhase(false);
      return;
    }
    finished = true;
    try {
      writeReport(true, null);
    } catch (IOException error) {
      // `fail` throws, so the pass log below is not reached when the final report cannot be
      // written.
      fail(error.toString());
    }
    Renderlib.LOGGER.info("RENDERLIB_SMOKE_PASS profile={} irisTerrain=true variant={} assertions={} evidence={}",
        System.getProperty("renderlib.world.smoke.profile"),
        System.getProperty("renderlib.world.smoke.irisTerrainVariant"),
        assertions.size(), directory);
    client.stop();
  }

  /**
   * Overwrites one pretty-printed JSON report; missing system properties are recorded as empty
   * strings.
   */
  private void writeReport(boolean passed, String error) throws IOException {
    Map<String, Object> report = new LinkedHashMap<>();
    report.put("schemaVersion", 1);
    report.put("requestId", System.getProperty("renderlib.world.smoke.irisTerrainRequestId", ""));
    report.put("variant", System.getProperty("renderlib.world.smoke.irisTerrainVariant", ""));
    report.put("profile", System.getProperty("renderlib.world.smoke.profile", ""));
    report.put("fixtureBaseY", baseY);
    report.put("passed", passed);
    report.put("capturedAt", Instant.now().toString());
    report.put("checkpoints", checkpoints);
    report.put("assertions", assertions);
    report.put("lastCandidate", lastCandidate);
    report.put("preparation", Map.of("lightBarrierComplete", lightBarrierComplete,
        "serverState", serverState,
        "authoritativeChunkRefreshes", chunkRefreshes,
        "clientChamber", chamberEvidence(client.level),
        "clientLighting", lightingEvidence(),
        "terrainMeshRebuildScheduled", terrainMeshRebuildScheduled,
        "terrainMeshRebuildFrame", readyFrame,
        "compiledTileSections", compiledTileSections()));
    report.put("error", error);
    report.put("scope", "Untinted authored block atlas, alpha-cross cutout, "
        + "actual 0/15 block/sky light; independent stage attribution requires "
        + "the four saved-run matrix; no scene-target capability promotion");
    Files.createDirectories(directory);
    Files.writeString(directory.resolve("iris-terrain-pixel-report.json"),
        new GsonBuilder().setPrettyPrinting().create().toJson(report));
  }

  /**
   * Marks the run finished first, so pending callbacks become no-ops. It stops the client even if
   * the report write fails, then always throws.
   */
  private void fail(String message) {
    finished = true;
    try {
      // Write the partial report before stopping the client.
      writeReport(false, message);
    } catch (IOException error) {
      Renderlib.LOGGER.error("Could not preserve terrain failure", error);
    } finally {
      client.stop();
    }
    throw new IllegalStateException("RenderLib Iris terrain pixels failed: " + message);
  }

  @Override
  public void close() {
    finished = true;
  }
}
