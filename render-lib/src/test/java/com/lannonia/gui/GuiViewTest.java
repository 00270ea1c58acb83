/*
 * Drives whole managed views on the client: each @Test runs its body through GuiHost.run in the
 * host's class loader. Each body opens a view, draws frames and checks layout results, logged
 * draws or view state. Several bodies pin the GUI clock with the
 * renderlib.ui.fixedAnimationTimeSeconds property and clear it in finally, so later tests run on
 * the normal clock. Input arrives through GuiHost.click, GuiHost.key and the view's own calls, and
 * @AfterEach closes the screen on the host's side.
 */
package com.lannonia.gui;

import static com.lannonia.gui.GuiHost.click;
import static com.lannonia.gui.GuiHost.drew;
import static com.lannonia.gui.GuiHost.frame;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannonia.api.RenderColor;
import com.lannonia.api.RenderLibGui;
import com.lannonia.api.gui.ButtonComponent;
import com.lannonia.api.gui.ContainerComponent;
import com.lannonia.api.gui.DialogModalComponent;
import com.lannonia.api.gui.GuiAnimations;
import com.lannonia.api.gui.GuiAssetManager;
import com.lannonia.api.gui.GuiImageSource;
import com.lannonia.api.gui.GuiRect;
import com.lannonia.api.gui.GuiUiMode;
import com.lannonia.api.gui.GuiView;
import com.lannonia.api.gui.TextComponent;
import com.lannonia.api.gui.ToastComponent;
import com.lannonia.api.gui.ToastHandle;
import com.lannonia.api.gui.effects.GuiClipPath;
import com.lannonia.api.gui.layout.GuiAlignment;
import com.lannonia.api.gui.layout.GuiDisplay;
import com.lannonia.api.gui.layout.GuiLength;
import com.lannonia.api.gui.paint.GuiImage;
import com.lannonia.api.gui.style.GuiSelector;
import com.lannonia.api.gui.style.GuiStyleProperties;
import com.lannonia.api.gui.style.GuiStyleSheet;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** GUI jobs on whole views, through RenderLibGui and GuiView on the stand-in client. */
class GuiViewTest {
    @AfterEach
    void reset() throws Throwable {
        GuiHost.closeScreen();
    }

    @Test
    void opensVetoesAndClosesAManagedView() throws Throwable {
        GuiHost.run(getClass(), "managedView");
    }

    void managedView() {
        Minecraft client = Minecraft.getInstance();
        // Scale 3 is set first so the test can see the managed view force scale 1 while open and
        // put 3 back on close.
        client.options.guiScale().set(3);
        boolean[] mayClose = {false};
        GuiView view = new GuiView() {
            @Override
            protected void build() {
                root().add(new ContainerComponent().size(100, 50).backgroundColor(RenderColor.argb(0xFF336699)));
            }

            @Override
            public boolean requestClose() {
                return mayClose[0];
            }
        };
        view.open();
        Screen managed = client.screen;
        assertTrue(view.isOpen());
        assertEquals(1, client.options.guiScale().get());
        assertFalse(managed.isPauseScreen());
        assertTrue(drew(frame(), "gui_rounded", "0,0 100x50"));
        // Esc reaches the view's requestClose, which returns false here, so the same screen must
        // stay open.
        GuiHost.key(GLFW.GLFW_KEY_ESCAPE);
        assertSame(managed, client.screen, "the view vetoed Esc");
        mayClose[0] = true;
        view.close();
        assertFalse(view.isOpen());
        assertEquals(null, client.screen);
        // Closing restores the scale that was set before the view opened.
        assertEquals(3, client.options.guiScale().get());
    }

    @Test
    void laysOutAFlexRowInDesignSpace() throws Throwable {
        GuiHost.run(getClass(), "flexRow");
    }

    void flexRow() {
        ContainerComponent first = new ContainerComponent().width(GuiLength.pixels(200)).height(GuiLength.pixels(40));
        ContainerComponent second = new ContainerComponent().flexGrow(1).height(GuiLength.pixels(40));
        GuiHost.open(root -> root.add(new ContainerComponent().display(GuiDisplay.FLEX).width(GuiLength.pixels(600))
                .columnGap(GuiLength.pixels(20)).add(first).add(second)));
        // Layout runs during the frame, so fragments exist only after it.
        frame();
        assertEquals(new GuiRect(0, 0, 200, 40), first.layoutFragments().getFirst().borderBox());
        // Worked through: the 200 px first box plus the 20 px gap puts the second at 220, and
        // flexGrow 1 gives it the rest of the 600 px row, 600 - 200 - 20 = 380.
        assertEquals(new GuiRect(220, 0, 380, 40), second.layoutFragments().getFirst().borderBox());
    }

    @Test
    void flexBaselineAlignmentLowersTheSmallerText() throws Throwable {
        GuiHost.run(getClass(), "flexBaseline");
    }

    void flexBaseline() {
        TextComponent big = new TextComponent().text("Big").textScalePixels(40);
        TextComponent small = new TextComponent().text("small").textScalePixels(12);
        GuiHost.open(root -> root.add(new ContainerComponent().display(GuiDisplay.FLEX).alignItems(GuiAlignment.BASELINE)
                .width(GuiLength.pixels(600)).add(big).add(small)));
        frame();
        assertEquals(0f, big.layoutFragments().getFirst().borderBox().y());
        // Baseline alignment leaves the 40 px text at the top and pushes the 12 px text down; 20
        // is a loose bound, not an exact offset.
        assertTrue(small.layoutFragments().getFirst().borderBox().y() > 20, small.layoutFragments().toString());
    }

    @Test
    void resolvesStyleSheetRulesByClass() throws Throwable {
        GuiHost.run(getClass(), "styleSheet");
    }

    void styleSheet() {
        GuiStyleSheet sheet = new GuiStyleSheet();
        sheet.rule(GuiSelector.styleClass("warning"), style -> style.backgroundColor(RenderColor.argb(0xFFCC3300)));
        ContainerComponent box = new ContainerComponent().size(80, 30).styleClass("warning");
        // The sheet is attached after open; the next frame still resolves it, giving the computed
        // background and a drawn box.
        GuiHost.open(root -> root.add(box)).styleSheet(sheet);
        List<String> drawn = frame();
        assertEquals(RenderColor.argb(0xFFCC3300), box.computedStyle().orElseThrow().get(GuiStyleProperties.BACKGROUND_COLOR));
        assertTrue(drew(drawn, "gui_rounded", "0,0 80x30"), drawn.toString());
    }

    @Test
    void paddingBoxClipRefusesClicksOnTheBorder() throws Throwable {
        GuiHost.run(getClass(), "paddingBoxClip");
    }

    void paddingBoxClip() {
        int[] presses = {0};
        GuiHost.open(root -> root.add(new ButtonComponent().text("Go").onPress(() -> presses[0]++).size(100, 30)
                .borderWidth(6).clipPath(new GuiClipPath.Inset(0, 0, 0, 0, 0, GuiClipPath.ReferenceBox.PADDING_BOX))));
        // x 3 lies inside the 6 px left border, outside the padding-box clip, so onPress must not
        // run; click draws a frame first so hit-testing has a layout.
        click(3, 15);
        assertEquals(0, presses[0], "a click on the 6 px border lies outside the padding box");
        // x 50 is well inside the padding box, so this click counts.
        click(50, 15);
        assertEquals(1, presses[0]);
    }

    @Test
    void showsADialogAndAToastThatDismissesItself() throws Throwable {
        GuiHost.run(getClass(), "dialogAndToast");
    }

    void dialogAndToast() {
        GuiView view = GuiHost.open(root -> { });
        DialogModalComponent dialog = new DialogModalComponent();
        dialog.contentRoot().add(new TextComponent().text("Delete world?"));
        view.showDialog(dialog);
        // The dialog's text is the only text in the view, so the browser text pipeline shows up
        // only while the dialog is open.
        assertTrue(drew(frame(), "pipeline/gui_browser_text"));
        view.closeDialog(dialog);
        assertFalse(drew(frame(), "pipeline/gui_browser_text"));
        boolean[] dismissed = {false};
        try {
            // The GUI clock is pinned at 20 s while the toast is shown, so it must be visible on
            // the first frame.
            System.setProperty("renderlib.ui.fixedAnimationTimeSeconds", "20");
            ToastHandle toast = RenderLibGui.showToast(view, new ToastComponent().durationSeconds(1)
                    .enterDurationSeconds(0).exitDurationSeconds(0).onDismissed(() -> dismissed[0] = true));
            frame();
            assertTrue(toast.visible());
            // Moving to 22 s puts the toast 2 s in, past its 1 s duration with no exit time, so it
            // must be hidden and onDismissed must have run.
            System.setProperty("renderlib.ui.fixedAnimationTimeSeconds", "22");
            frame();
            frame();
            assertFalse(toast.visible());
            assertTrue(dismissed[0]);
        } finally {
            System.clearProperty("renderlib.ui.fixedAnimationTimeSeconds");
        }
        // In the legacy layout too, the content root keeps its 712x432 inside the centred panel (at 604,324) when its
        // content changes.
        DialogModalComponent legacy = new DialogModalComponent();
        legacy.contentRoot().add(new ContainerComponent().centered().size(100, 40).backgroundColor(RenderColor.argb(0xFF22C55E)));
        view.uiMode(GuiUiMode.LEGACY).showDialog(legacy);
        frame();
        legacy.contentRoot().add(new TextComponent().text("Saves stay on disk"));
        List<String> drawn = frame();
        // Worked through: a 100x40 box centred in the 712x432 content root at 604,324 lands at 604
        // + 306 = 910 and 324 + 196 = 520, unchanged after the text is added.
        assertTrue(drew(drawn, "910,520 100x40"), drawn.toString());
    }

    @Test
    void viewToastComesToRestAtItsLaneX() throws Throwable {
        GuiHost.run(getClass(), "toastEnters");
    }

    void toastEnters() {
        GuiView view = GuiHost.open(root -> { });
        List<String> drawn = List.of();
        try {
            // The GUI clock follows the game ticks, 20 a second; the toast enters from offscreen right over 1 s.
            for (int tick = 0; tick <= 25; tick++) {
                // Each tick sets the clock to tick / 20 s, so tick 25 is 1.25 s.
                System.setProperty("renderlib.ui.fixedAnimationTimeSeconds", Double.toString(tick / 20.0));
                if (tick == 1) {
                    // Shown at tick 1, 0.05 s, its 1 s entry ends by tick 21, leaving four more
                    // ticks for it to settle.
                    RenderLibGui.showToast(view, new ToastComponent().enterDurationSeconds(1).durationSeconds(10));
                }
                // The GUI clock follows the client ticks, so a tick runs before each frame.
                Minecraft.getInstance().tick();
                drawn = frame();
            }
        } finally {
            System.clearProperty("renderlib.ui.fixedAnimationTimeSeconds");
        }
        // At rest the 360 px toast starts at x 1504, so it ends at 1864 on the 1920 px window.
        assertTrue(drew(drawn, "gui_rounded 1504,24 360x30"), drawn.toString());
    }

    @Test
    void slidesAKeyframedBoxOnTheFixedAnimationClock() throws Throwable {
        GuiHost.run(getClass(), "keyframedBox");
    }

    void keyframedBox() {
        ContainerComponent box = new ContainerComponent().size(40, 40)
                .animation("slide", GuiAnimations.slideX(0f, 100f, 2.0)).play("slide");
        try {
            // The clock is pinned at 10 s when the box first draws, then moved to 11 s: one second
            // into the 2 s slide from 0 to 100 puts x at 50, within 0.5.
            System.setProperty("renderlib.ui.fixedAnimationTimeSeconds", "10");
            GuiHost.open(root -> root.add(box));
            frame();
            System.setProperty("renderlib.ui.fixedAnimationTimeSeconds", "11");
            frame();
            assertEquals(50f, box.layoutFragments().getFirst().borderBox().x(), 0.5f);
        } finally {
            System.clearProperty("renderlib.ui.fixedAnimationTimeSeconds");
        }
    }

    @Test
    void drawsTheSoftwareCursorAtThePointer() throws Throwable {
        GuiHost.run(getClass(), "softwareCursor");
    }

    void softwareCursor() {
        GuiView view = GuiHost.open(root -> { });
        // The cursor image is set after open; frameUntil then draws with the pointer at 300,200
        // until the image's texture has loaded.
        view.softwareCursor(GuiImage.raster(GuiImageSource.resource(Identifier.fromNamespaceAndPath("render-lib", "icon.png"))), 16, 16, 0, 0);
        List<String> drawn = GuiHost.frameUntil(300, 200, frame -> drew(frame, "texture render-lib:dynamic/"));
        // The 16x16 cursor's top-left lands on the pointer position.
        assertTrue(drew(drawn, "texture render-lib:dynamic/", "300,200 16x16"), drawn.toString());
    }

    @Test
    void togglesTheDevtoolsInspectorWithF12() throws Throwable {
        GuiHost.run(getClass(), "devtools");
    }

    void devtools() {
        GuiView view = GuiHost.open(root -> root.add(new ContainerComponent().id("panel").size(200, 100)));
        view.devtoolsEnabled(true);
        // Line count without the inspector, kept to compare with the frame after F12.
        int before = frame().size();
        GuiHost.key(GLFW.GLFW_KEY_F12);
        List<String> drawn = frame();
        // The inspector adds draws, at least one of them quoted text.
        assertTrue(drawn.size() > before && drew(drawn, "text '"), drawn.toString());
    }

    @Test
    void reportsStatisticsAndClearsTheAssetCache() throws Throwable {
        GuiHost.run(getClass(), "statistics");
    }

    void statistics() {
        GuiView view = GuiHost.open(root -> root.add(new ContainerComponent().size(50, 50)
                .backgroundColor(RenderColor.argb(0xFF00FF00))));
        // Two frames are drawn so the frame id is past zero.
        frame();
        frame();
        assertTrue(view.renderStats().frameId() > 0, view.renderStats().toString());
        RenderLibGui.clearAssetCache();
        // Clearing empties the cache entirely, whatever earlier tests loaded.
        assertEquals(0, GuiAssetManager.stats().cachedEntries());
    }
}
