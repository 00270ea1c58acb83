/*
 * Checks what a managed view asks of the GUI renderer when it paints. All but one @Test method
 * hands a package-private body to GuiHost.run, which calls it on a fresh instance loaded through
 * the host's class loader and rethrows the body's own exception. Each body opens a view with
 * GuiHost.open, then either draws one frame or, for assets that load off-thread, keeps drawing
 * with frameUntil. It matches the logged lines with GuiHost.drew, which needs every given fragment
 * on one line. The @AfterEach hook closes the open screen so the next body starts from the game,
 * and the URL check opens no view at all.
 */
package com.lannonia.gui;

import static com.lannonia.gui.GuiHost.drew;
import static com.lannonia.gui.GuiHost.frame;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannonia.api.RenderColor;
import com.lannonia.api.RenderLibGui;
import com.lannonia.api.gui.CircleComponent;
import com.lannonia.api.gui.ContainerComponent;
import com.lannonia.api.gui.EntityModelComponent;
import com.lannonia.api.gui.GuiAssetManager;
import com.lannonia.api.gui.GuiFont;
import com.lannonia.api.gui.GuiGradient;
import com.lannonia.api.gui.GuiImageSource;
import com.lannonia.api.gui.GuiRect;
import com.lannonia.api.gui.GuiShadow;
import com.lannonia.api.gui.GuiSvgSource;
import com.lannonia.api.gui.GuiTextEngine;
import com.lannonia.api.gui.GuiView;
import com.lannonia.api.gui.GuiViewTransition;
import com.lannonia.api.gui.ImageComponent;
import com.lannonia.api.gui.ItemModelComponent;
import com.lannonia.api.gui.ShapeComponent;
import com.lannonia.api.gui.SvgComponent;
import com.lannonia.api.gui.TextComponent;
import com.lannonia.api.gui.effects.GuiFilter;
import com.lannonia.api.gui.effects.GuiFilterChain;
import com.lannonia.api.gui.effects.GuiTransform;
import com.lannonia.api.gui.paint.GuiBackgroundLayer;
import com.lannonia.api.gui.paint.GuiBackgroundRepeat;
import com.lannonia.api.gui.paint.GuiBorder;
import com.lannonia.api.gui.paint.GuiBorderImage;
import com.lannonia.api.gui.paint.GuiImage;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** GUI painting jobs: what a managed view asks of the stand-in GUI renderer. */
class GuiPaintTest {
    /**
     * Goes through closeScreen rather than reset() itself, because GuiHost.run loads GuiHost again
     * through the host's class loader and calls reset there, on the classes the bodies opened
     * their screens with.
     */
    @AfterEach
    void reset() throws Throwable {
        GuiHost.closeScreen();
    }

    @Test
    void paintsARoundedGradientBoxWithBorderAndShadow() throws Throwable {
        // The body is found by name with getDeclaredMethod, so renaming roundedGradientBox without
        // this string fails the test with NoSuchMethodException.
        GuiHost.run(getClass(), "roundedGradientBox");
    }

    void roundedGradientBox() {
        // One 200x80 box at 100,100 with 12 px corners, a two-stop gradient fill, a 2 px border
        // and an 8 px blurred shadow, so fill, border and shadow all pass through one frame.
        GuiHost.open(root -> root.add(new ContainerComponent().position(100, 100).size(200, 80).cornerRadius(12)
                .gradient(new GuiGradient().startColor(RenderColor.argb(0xFF0000FF)).endColor(RenderColor.argb(0xFFFF0000)))
                .borderWidth(2).borderColor(RenderColor.argb(0xFFFFFFFF))
                .boxShadow(new GuiShadow().blur(8).color(RenderColor.argb(0x80000000)))));
        List<String> drawn = frame();
        // The gradient is baked into a runtime texture whose id starts with gui_gradient_, and the
        // gradient pipeline then draws it.
        assertTrue(drew(drawn, "texture register render-lib:runtime/gui_gradient_"), drawn.toString());
        assertTrue(drew(drawn, "pipeline/gui_gradient"), drawn.toString());
        // Counts every logged line naming the rounded pipeline; two or more are required, so a
        // frame with a single rounded pass fails.
        assertTrue(drawn.stream().filter(line -> line.contains("pipeline/gui_rounded")).count() >= 2, drawn.toString());
    }

    @Test
    void shapesTextWithTheBundledFont() throws Throwable {
        GuiHost.run(getClass(), "bundledFont");
    }

    void bundledFont() {
        // No font is set, so the text uses the bundled font brought in by the resource reload on
        // the first GuiHost.open.
        GuiHost.open(root -> root.add(new TextComponent().text("Hello, render-lib")));
        List<String> drawn = frame();
        // The text engine is up only after that start-up reload has run.
        assertTrue(GuiTextEngine.available());
        // Shaped glyphs are uploaded to the text atlas and drawn with the browser text pipeline.
        assertTrue(drew(drawn, "texture: upload RenderLib browser text atlas"), drawn.toString());
        assertTrue(drew(drawn, "pipeline/gui_browser_text"), drawn.toString());
    }

    @Test
    void laysOutTextInAResourceTtfFace() throws Throwable {
        GuiHost.run(getClass(), "resourceFace");
    }

    void resourceFace() {
        // A TTF face read from the mod's resources instead of the bundled default; the first check
        // shows it registered as a dynamic font set.
        GuiFont font = GuiFont.ttf(Identifier.fromNamespaceAndPath("render-lib", "font/noto-sans-symbols2-regular.ttf"));
        GuiHost.open(root -> root.add(new TextComponent().font(font).text("Symbols")));
        List<String> drawn = frame();
        assertTrue(drew(drawn, "font set render-lib:dynamic_font/"), drawn.toString());
        // The laid-out run is logged with its text in quotes.
        assertTrue(drew(drawn, "text 'Symbols'"), drawn.toString());
    }

    @Test
    void showsAResourceImageAndInlineSvg() throws Throwable {
        GuiHost.run(getClass(), "imageAndSvg");
    }

    void imageAndSvg() {
        Identifier icon = Identifier.fromNamespaceAndPath("render-lib", "icon.png");
        // A 16 px image sliced at 4 px: the top edge's 8x4 px slice repeats as 16x8 tiles along its 40 px.
        GuiBorderImage repeated = new GuiBorderImage(GuiImage.raster(GuiImageSource.resource(icon)), 0.25f, 0.25f, 0.25f,
                0.25f, false, GuiBackgroundRepeat.REPEAT);
        // Three draws: a 32x32 raster at the origin, an inline SVG scaled to 40x40 at 0,100, and a
        // 56x56 box at 200,0 whose 8 px border is painted by the repeated border image.
        GuiHost.open(root -> root.add(new ImageComponent().resource(icon).size(32, 32))
                .add(new SvgComponent().svg("<svg xmlns='http://www.w3.org/2000/svg' width='10' height='10'>"
                        + "<rect width='10' height='10' fill='red'/></svg>").position(0, 100).size(40, 40))
                .add(new ContainerComponent().position(200, 0).size(56, 56)
                        .border(GuiBorder.solid(8, RenderColor.WHITE, 0).withImage(repeated))));
        // The SVG is rasterised off-thread, so frames are drawn and the client ticked until its
        // texture shows at 0,100; after 500 tries the last frame is returned and the checks below
        // fail.
        List<String> drawn = GuiHost.frameUntil(-1, -1, frame -> drew(frame, "texture render-lib:dynamic/", "0,100 40x40"));
        assertTrue(drew(drawn, "texture render-lib:dynamic/", "32x32"), drawn.toString());
        assertTrue(drew(drawn, "texture render-lib:dynamic/", "0,100 40x40"), drawn.toString());
        // Repeated tiles are centred on the edge: a whole tile in the middle, two 12 px part tiles at its ends.
        assertTrue(drew(drawn, "texture render-lib:dynamic/", "208,0 12x8"), drawn.toString());
        // Worked through: the top edge runs between the 8 px corners from x 208 to 248, 40 px; a
        // centred 16 px tile covers 220 to 236, and the 12 px left on each side becomes the part
        // tiles at 208 and 236.
        assertTrue(drew(drawn, "texture render-lib:dynamic/", "220,0 16x8"), drawn.toString());
    }

    @Test
    void urlImagesDownloadAndOversizedOnesAreRefused() throws Throwable {
        GuiHost.run(getClass(), "urlImages");
    }

    void urlImages() throws Exception {
        byte[] icon;
        // The real icon bytes serve both as the valid download and as the start of the padded one.
        try (InputStream in = getClass().getResourceAsStream("/assets/render-lib/icon.png")) {
            icon = in.readAllBytes();
        }
        // Wider than the 8192-pixel limit of GUI images.
        ByteArrayOutputStream wide = new ByteArrayOutputStream();
        // A valid PNG one pixel over the limit, so its refusal depends on its width alone.
        ImageIO.write(new BufferedImage(8193, 1, BufferedImage.TYPE_INT_ARGB), "png", wide);
        byte[] huge = wide.toByteArray();
        // A valid icon padded past the 32 MiB cap on remote assets.
        byte[] padded = Arrays.copyOf(icon, 32 * 1024 * 1024 + 1);
        // Starts from an empty asset cache so the images below are fetched rather than served from
        // what earlier tests loaded.
        RenderLibGui.clearAssetCache();
        // Bound to loopback on port 0, so the system picks a free port, read back below through
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Routes by path; every path other than the two oversized ones gets the icon.
            byte[] body = path.equals("/huge.png") ? huge : path.equals("/padded.png") ? padded : icon;
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://localhost:" + server.getAddress().getPort();
            GuiHost.open(root -> root.add(new ImageComponent().url(base + "/icon.png").size(24, 24))
                    .add(new ImageComponent().url(base + "/huge.png").position(100, 0).size(24, 24))
                    .add(new ImageComponent().url(base + "/padded.png").position(200, 0).size(24, 24)));
            // Waits until both refusals are counted and the good image is drawn, since the three
            // downloads finish in any order.
            List<String> drawn = GuiHost.frameUntil(-1, -1, frame -> GuiAssetManager.failedFirstPublications() > 1
                    && drew(frame, "texture render-lib:dynamic/"));
            assertTrue(drew(drawn, "texture render-lib:dynamic/", "0,0 24x24"), drawn.toString());
            // Neither refused image may be drawn at its position, and the count below must be
            // exactly two, so the valid icon was not counted as a failure.
            assertFalse(drew(drawn, "texture render-lib:dynamic/", "100,0"), drawn.toString());
            assertFalse(drew(drawn, "texture render-lib:dynamic/", "200,0"), drawn.toString());
            assertEquals(2, GuiAssetManager.failedFirstPublications());
        } finally {
            // Stopped with no delay in finally, so the server closes even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    void remoteImagesAndSvgAcceptOnlyHttpUrls() {
        // A file URL and a relative path are both refused when the source is built, before
        // anything loads.
        assertThrows(IllegalArgumentException.class, () -> GuiImageSource.url("file:///etc/hosts"));
        assertThrows(IllegalArgumentException.class, () -> GuiSvgSource.url("icons/logo.svg"));
        // The leading space is trimmed and the a/.. segment collapsed, so both spellings share one
        // cache key.
        assertEquals("url:https://example.com/b.png", GuiImageSource.url(" https://example.com/a/../b.png").cacheKey());
    }

    @Test
    void drawsAnItemAndAnEntityModel() throws Throwable {
        GuiHost.run(getClass(), "itemAndEntity");
    }

    void itemAndEntity() {
        // Item and entity models need a loaded level; a world is joined only when none is loaded,
        // since the client instance persists between test bodies.
        if (Minecraft.getInstance().level == null) {
            Minecraft.getInstance().joinStandInWorld();
        }
        GuiHost.open(root -> root.add(new ItemModelComponent().item(Items.DIAMOND).size(32, 32))
                .add(new EntityModelComponent().entityType(EntityType.MANNEQUIN).position(100, 0).size(60, 120)));
        List<String> drawn = frame();
        // Loose checks: some line must mention item and some line entity, with no positions.
        assertTrue(drew(drawn, "item") && drew(drawn, "entity"), drawn.toString());
    }

    @Test
    void tessellatesShapes() throws Throwable {
        GuiHost.run(getClass(), "shapes");
    }

    void shapes() {
        // A radius of 20 makes a 40x40 circle at the origin, drawn as a fully rounded box; the
        // plus shape at 100,0 goes through a path mask instead.
        GuiHost.open(root -> root.add(new CircleComponent().radius(20).backgroundColor(RenderColor.argb(0xFF00AA00)))
                .add(new ShapeComponent().plus(0.3f).position(100, 0).size(40, 40).backgroundColor(RenderColor.argb(0xFFAA0000))));
        List<String> drawn = frame();
        assertTrue(drew(drawn, "pipeline/gui_rounded 0,0 40x40"), drawn.toString());
        assertTrue(drew(drawn, "texture RenderLib path-clip layer mask"), drawn.toString());
    }

    @Test
    void compositesAFilteredLayer() throws Throwable {
        GuiHost.run(getClass(), "filteredLayer");
    }

    void filteredLayer() {
        // Blur and grayscale as one filter chain, so the box is composited through the effect
        // pipeline.
        GuiHost.open(root -> root.add(new ContainerComponent().size(100, 100).backgroundColor(RenderColor.argb(0xFF3366FF))
                .filters(GuiFilterChain.of(GuiFilter.blur(4), GuiFilter.grayscale(1)))));
        List<String> drawn = frame();
        assertTrue(drew(drawn, "pipeline/gui_effect"), drawn.toString());
    }

    @Test
    void recordsAPaintWorkletAsBackground() throws Throwable {
        GuiHost.run(getClass(), "paintWorklet");
    }

    void paintWorklet() {
        // The worklet records one 10x10 fill at the origin, in the box's own coordinates.
        GuiImage worklet = GuiImage.worklet((context, recorder) ->
                recorder.fill(new GuiRect(0, 0, 10, 10), RenderColor.argb(0xFFFF00FF)));
        GuiHost.open(root -> root.add(new ContainerComponent().size(50, 50).backgroundLayer(GuiBackgroundLayer.image(worklet))));
        List<String> drawn = frame();
        // The recorded fill is replayed with the plain GUI pipeline and clipped to the 50x50 box
        // it paints.
        assertTrue(drew(drawn, "minecraft:pipeline/gui 0,0 10x10 clip 0,0 50x50"), drawn.toString());
    }

    @Test
    void aRemovedBoxKeepsFadingWhenItsTransitionIsInterruptedTwice() throws Throwable {
        GuiHost.run(getClass(), "interruptedTransition");
    }

    void interruptedTransition() {
        // The id becomes the snapshot name checked at the end.
        ContainerComponent box = new ContainerComponent().id("box").size(50, 50).backgroundColor(RenderColor.argb(0xFF3366FF));
        GuiView view = GuiHost.open(root -> root.add(box));
        // A first frame lays out the box, so the transition has an old tree to capture.
        frame();
        GuiViewTransition transition = view.viewTransition().duration(10);
        // The update removes the box; the transition keeps an OLD snapshot of it for the fade-out.
        transition.start(() -> view.root().remove(box));
        // Restarted before the new tree was captured, then once more while running.
        transition.start(() -> { });
        frame();
        // After one frame the twice-started transition must be RUNNING rather than stalled.
        assertEquals(GuiViewTransition.State.RUNNING, transition.state());
        transition.start(() -> { });
        // After the third start the removed box must still be listed as an OLD snapshot, so its
        // fade was not dropped.
        assertTrue(transition.snapshots().stream().anyMatch(snapshot -> snapshot.name().equals("box")
                && snapshot.phase() == GuiViewTransition.SnapshotPhase.OLD), transition.snapshots().toString());
    }

    @Test
    void aGradientBackgroundLayerIsClippedWhereItsMovedBoxIs() throws Throwable {
        GuiHost.run(getClass(), "movedGradientLayer");
    }

    void movedGradientLayer() {
        GuiGradient gradient = new GuiGradient().startColor(RenderColor.argb(0xFF0000FF)).endColor(RenderColor.argb(0xFFFF0000));
        // Translated 100 px right, the 50x50 box must carry both its gradient layer and its clip
        // along.
        GuiHost.open(root -> root.add(new ContainerComponent().size(50, 50).transform(GuiTransform.translate(100, 0))
                .backgroundLayer(GuiBackgroundLayer.image(GuiImage.gradient(gradient)))));
        List<String> drawn = frame();
        // Both the draw rect and the clip rect sit at 100,0, not at the untranslated origin.
        assertTrue(drew(drawn, "pipeline/gui_gradient 100,0 50x50 clip 100,0 50x50"), drawn.toString());
    }
}
