/*
 * Builds a full-screen showcase view for the GUI library: a navigation rail on the left, and on
 * the right a header above one page area, with one page for each Phase. build creates the shell
 * once and then calls select for the starting phase. Each rail button goes through transitionTo,
 * which runs select inside a view transition. select restyles the backdrop, cursor, buttons and
 * header, then swaps the phase's page into pageHost. createPage builds each page the first time it
 * is selected and caches it in the pages map, so the same component instances are reattached on
 * later visits. One static style sheet paints most surfaces through the style classes, typed
 * attributes and custom states set here, and tick refreshes a statistics line only while phase
 * four is shown.
 */
package com.lannonia.client.showcase;

import com.lannonia.api.RenderColor;
import com.lannonia.api.gui.ButtonComponent;
import com.lannonia.api.gui.ContainerComponent;
import com.lannonia.api.gui.GuiAnimatedBorder;
import com.lannonia.api.gui.GuiAnimationComposition;
import com.lannonia.api.gui.GuiAnimationDirection;
import com.lannonia.api.gui.GuiCaretAnimation;
import com.lannonia.api.gui.GuiCaretStyle;
import com.lannonia.api.gui.GuiCounterStyle;
import com.lannonia.api.gui.GuiEasing;
import com.lannonia.api.gui.GuiFontPolicy;
import com.lannonia.api.gui.GuiGeneratedContent;
import com.lannonia.api.gui.GuiGlow;
import com.lannonia.api.gui.GuiGradient;
import com.lannonia.api.gui.GuiImageFit;
import com.lannonia.api.gui.GuiKeyframes;
import com.lannonia.api.gui.GuiListMarkerImage;
import com.lannonia.api.gui.GuiListStylePosition;
import com.lannonia.api.gui.GuiMarkerSide;
import com.lannonia.api.gui.GuiMotionPreference;
import com.lannonia.api.gui.GuiOverflowMode;
import com.lannonia.api.gui.GuiOverscrollBehavior;
import com.lannonia.api.gui.GuiRect;
import com.lannonia.api.gui.GuiRenderCapability;
import com.lannonia.api.gui.GuiRenderStats;
import com.lannonia.api.gui.GuiScrollBehavior;
import com.lannonia.api.gui.GuiScrollMarkerGroup;
import com.lannonia.api.gui.GuiScrollSnapAlign;
import com.lannonia.api.gui.GuiScrollSnapStop;
import com.lannonia.api.gui.GuiScrollSnapType;
import com.lannonia.api.gui.GuiScrollbarGutter;
import com.lannonia.api.gui.GuiShadow;
import com.lannonia.api.gui.GuiStepPosition;
import com.lannonia.api.gui.GuiSvgAnimation;
import com.lannonia.api.gui.GuiSvgBuilder;
import com.lannonia.api.gui.GuiSvgDocument;
import com.lannonia.api.gui.GuiSvgSelector;
import com.lannonia.api.gui.GuiTextAntialiasing;
import com.lannonia.api.gui.GuiTextPaint;
import com.lannonia.api.gui.GuiTextStyle;
import com.lannonia.api.gui.GuiUiMode;
import com.lannonia.api.gui.GuiView;
import com.lannonia.api.gui.MultiColumnComponent;
import com.lannonia.api.gui.PagedContainerComponent;
import com.lannonia.api.gui.RectangleComponent;
import com.lannonia.api.gui.ScrollContainerComponent;
import com.lannonia.api.gui.SvgComponent;
import com.lannonia.api.gui.TableCaptionComponent;
import com.lannonia.api.gui.TableCellComponent;
import com.lannonia.api.gui.TableComponent;
import com.lannonia.api.gui.TableRowComponent;
import com.lannonia.api.gui.TableSectionComponent;
import com.lannonia.api.gui.TextComponent;
import com.lannonia.api.gui.TextInputComponent;
import com.lannonia.api.gui.effects.GuiClipPath;
import com.lannonia.api.gui.effects.GuiFilter;
import com.lannonia.api.gui.effects.GuiFilterChain;
import com.lannonia.api.gui.effects.GuiTransform;
import com.lannonia.api.gui.effects.GuiTransformOrigin;
import com.lannonia.api.gui.layout.GuiAlignment;
import com.lannonia.api.gui.layout.GuiAnchorPlacement;
import com.lannonia.api.gui.layout.GuiBorderCollapse;
import com.lannonia.api.gui.layout.GuiBoxSizing;
import com.lannonia.api.gui.layout.GuiBreakValue;
import com.lannonia.api.gui.layout.GuiCaptionSide;
import com.lannonia.api.gui.layout.GuiColumnFill;
import com.lannonia.api.gui.layout.GuiColumnSpan;
import com.lannonia.api.gui.layout.GuiDisplay;
import com.lannonia.api.gui.layout.GuiFlexDirection;
import com.lannonia.api.gui.layout.GuiFlexWrap;
import com.lannonia.api.gui.layout.GuiGridArea;
import com.lannonia.api.gui.layout.GuiGridPlacement;
import com.lannonia.api.gui.layout.GuiGridTemplate;
import com.lannonia.api.gui.layout.GuiGridTrack;
import com.lannonia.api.gui.layout.GuiLength;
import com.lannonia.api.gui.layout.GuiPositionArea;
import com.lannonia.api.gui.layout.GuiPositionType;
import com.lannonia.api.gui.pagination.GuiPageMargins;
import com.lannonia.api.gui.pagination.GuiPageSize;
import com.lannonia.api.gui.pagination.GuiPageTemplate;
import com.lannonia.api.gui.paint.GuiBackgroundLayer;
import com.lannonia.api.gui.paint.GuiBackgroundRepeat;
import com.lannonia.api.gui.paint.GuiBlendMode;
import com.lannonia.api.gui.paint.GuiBorder;
import com.lannonia.api.gui.paint.GuiBorderImage;
import com.lannonia.api.gui.paint.GuiBorderSide;
import com.lannonia.api.gui.paint.GuiBorderStyle;
import com.lannonia.api.gui.paint.GuiCornerRadii;
import com.lannonia.api.gui.paint.GuiImage;
import com.lannonia.api.gui.paint.GuiMeshGradient;
import com.lannonia.api.gui.paint.GuiSoftwareCursor;
import com.lannonia.api.gui.style.GuiPseudoClass;
import com.lannonia.api.gui.style.GuiPseudoElement;
import com.lannonia.api.gui.style.GuiSelector;
import com.lannonia.api.gui.style.GuiStyleAttribute;
import com.lannonia.api.gui.style.GuiStyleSheet;
import com.lannonia.client.RenderlibDemo;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.network.chat.Component;

/**
 * The view owns the chrome components, such as the header texts, pageHost and the navigation
 * buttons, as fields, because select and tick update them after build. Page contents are created
 * on demand and kept afterwards. Only the components that later callbacks must reach
 * (stateSurface, stateReadout and phaseFourStatsReadout) are held as fields.
 */
public final class RenderlibShowcaseView extends GuiView {
    /**
     * pageHost, the header and every pageGrid use PAGE_WIDTH, so the header and the swapped-in
     * page line up at the same width. PAGE_HEIGHT sizes both pageHost and every page, so a page
     * fills its host exactly.
     */
    private static final float PAGE_WIDTH = 1432.0F;
    private static final float PAGE_HEIGHT = 760.0F;
    /**
     * Together with the 16-pixel row gap in buildMain, this fixed header height sets where
     * pageHost starts inside the main column.
     */
    private static final float HEADER_HEIGHT = 156.0F;

    /**
     * Shared palette. The static fields below, the enum DeliveryStatus and the style sheet rules
     * all refer to these constants, so changing one recolours every place that uses it. Variants
     * are made with withAlpha at the call site rather than stored as new constants.
     */
    private static final RenderColor BACKDROP = RenderColor.hex("#FF050814");
    private static final RenderColor FRAME = RenderColor.hex("#F20A1020");
    private static final RenderColor PANEL = RenderColor.hex("#E610192B");
    private static final RenderColor PANEL_RAISED = RenderColor.hex("#F0162239");
    private static final RenderColor LINE = RenderColor.hex("#2FFFFFFF");
    private static final RenderColor TEXT = RenderColor.hex("#FFF4F8FF");
    private static final RenderColor MUTED = RenderColor.hex("#FF9AAAC4");
    private static final RenderColor QUIET = RenderColor.hex("#FF667590");
    private static final RenderColor CYAN = RenderColor.hex("#FF55D6FF");
    private static final RenderColor VIOLET = RenderColor.hex("#FFA98BFF");
    private static final RenderColor CORAL = RenderColor.hex("#FFFF8A78");
    private static final RenderColor GREEN = RenderColor.hex("#FF72E6B1");
    private static final RenderColor GOLD = RenderColor.hex("#FFFFC857");
    /**
     * Cursor image drawn by a worklet and anchored at its centre. select installs it only while
     * phase three is selected and passes null for every other phase.
     */
    private static final GuiSoftwareCursor PHASE_THREE_CURSOR =
            GuiSoftwareCursor.centered(GuiImage.worklet((context, recorder) -> {
                // The centre is half of whatever size the worklet context reports. For the 26 by
                // 26 cursor that is 13, so the vertical bar spans x 12 to 14 and y 1 to 25,
                // leaving a 1-pixel inset at each end.
                float centerX = context.width() * 0.5F;
                float centerY = context.height() * 0.5F;
                recorder.box(new GuiRect(centerX - 1.0F, 1.0F, 2.0F, context.height() - 2.0F), CYAN, 1.0F);
                recorder.box(new GuiRect(1.0F, centerY - 1.0F, context.width() - 2.0F, 2.0F), CYAN, 1.0F);
                // An 8 by 8 box with corner radius 4 (half its side) draws as a round dot over the
                // crossing of the two bars.
                recorder.box(new GuiRect(centerX - 4.0F, centerY - 4.0F, 8.0F, 8.0F), VIOLET, 4.0F);
            }), 26.0F, 26.0F);
    /**
     * Typed style attribute shared by the components that set it (toneChip and the phase six list
     * items) and by the style sheet rules that match on it or print it. Because every use refers
     * to this one key object, all of them agree on the name "phase-tone" and on the String value
     * type.
     */
    private static final GuiStyleAttribute<String> TONE = GuiStyleAttribute.of("phase-tone", String.class);
    /**
     * Built once when the class is initialised and shared by every instance of the view.
     * createStyleSheet refers to the palette and TONE, which are declared above this field, so
     * they are already initialised when it runs.
     */
    private static final GuiStyleSheet STYLES = createStyleSheet();

    /**
     * Filled in phase order by buildNavigation. select walks this map to mark the active button,
     * so the map is empty, and the loop does nothing, only if select runs before build.
     */
    private final Map<Phase, ButtonComponent> navigation = new EnumMap<>(Phase.class);
    /**
     * Cache of built pages, one per phase. An entry is never removed or rebuilt, so state held
     * inside a page persists across phase switches for the life of the view.
     */
    private final Map<Phase, ContainerComponent> pages = new EnumMap<>(Phase.class);
    /**
     * The id "phase-page" and the class "phase-page-host" are the names the view-transition rules
     * in createStyleSheet select on. Renaming either here without changing those rules would leave
     * the transition pseudo-elements unstyled.
     */
    private final ContainerComponent pageHost = new ContainerComponent()
            .id("phase-page")
            .styleClass("phase-page-host")
            .size(PAGE_WIDTH, PAGE_HEIGHT)
            .stack();
    private final TextComponent phaseKicker = new TextComponent()
            .font(RenderlibDemo.monoFont())
            .shadow(false);
    private final TextComponent phaseTitle = new TextComponent()
            .font(RenderlibDemo.displayFont())
            .shadow(false);
    private final TextComponent phaseDescription = new TextComponent()
            .font(RenderlibDemo.demoFont())
            .shadow(false);
    /**
     * Pill that shows the delivery status of the selected phase. select sets its text and its
     * status-derived colours on every switch, and buildMain gives it a fixed size.
     */
    private final TextComponent phaseStatus = new TextComponent()
            .font(RenderlibDemo.monoFont())
            .shadow(false)
            .centerText()
            .centerTextVertically();
    /**
     * Held as a field so toggleArmed can flip its "armed" custom state after phaseOne has attached
     * it to a page.
     */
    private final ContainerComponent stateSurface = new ContainerComponent().styleClass("state-surface");
    private final TextComponent stateReadout = body("CUSTOM STATE / IDLE");
    /**
     * Placeholder text shown until tick first runs with phase four selected and replaces it with
     * live figures.
     */
    private final TextComponent phaseFourStatsReadout =
            mono("RENDER GRAPH / WAITING FOR FIRST FRAME");

    /**
     * Null until build runs. select checks it for null because it can only retint the frame after
     * the frame exists.
     */
    private ContainerComponent shellFrame;
    private boolean armed;
    /**
     * Starts as ONE, so tick does nothing before the first selection even if it runs before build.
     */
    private Phase selected = Phase.ONE;

    /**
     * Configures the view before build: the modern UI mode, the shared style sheet, fonts from
     * resources only, the system motion preference, and devtools (the navigation footer refers to
     * them through F12).
     */
    public RenderlibShowcaseView() {
        uiMode(GuiUiMode.MODERN);
        styleSheet(STYLES);
        fontPolicy(GuiFontPolicy.RESOURCE_ONLY);
        motionPreference(GuiMotionPreference.SYSTEM);
        devtoolsEnabled(true);
    }

    /**
     * Runs every tick, but returns at once unless phase four is showing. When it is, it rewrites
     * the readout from the current render statistics and the compatibility report, for example "2D
     * LIVE · GRAPH 42 · LAYERS 3 · FALLBACKS 0". The text shows SAFE instead of LIVE when 2D
     * transforms are not supported.
     */
    @Override
    public void tick() {
        // The readout sits on the phase four page only, so there is nothing to update for other
        // phases and the statistics are not queried.
        if (selected != Phase.FOUR) return;
        GuiRenderStats stats = renderStats();
        phaseFourStatsReadout.text("2D "
                + (renderCompatibilityReport().supports(GuiRenderCapability.TRANSFORMS_2D) ? "LIVE" : "SAFE")
                + " \u00b7 GRAPH " + stats.graphNodes()
                + " \u00b7 LAYERS " + stats.layerNodes()
                + " \u00b7 FALLBACKS " + stats.degradedNodes());
    }

    /**
     * Creates the whole shell once. Background, frame, navigation rail and main column come first,
     * and select runs last. That order is needed because select writes into the header texts,
     * pageHost, the navigation buttons and shellFrame, all of which are created here.
     */
    @Override
    protected void build() {
        // Initial backdrop for a non-live phase. select sets it again on every switch, so phase
        // four can make the root transparent.
        root()
                .backgroundColor(BACKDROP)
                .gradient(showcaseBackdropGradient(false));

        // Outer frame: a two-column grid with a fixed 310-pixel track for the rail and one
        // flexible fraction track for the main column, separated by an 18-pixel column gap.
        shellFrame = new ContainerComponent()
                .position(60.0F, 52.0F)
                .size(1800.0F, 976.0F)
                .padding(18.0F)
                .display(GuiDisplay.GRID)
                .gridTemplate(GuiGridTemplate.builder()
                        .columns(GuiGridTrack.pixels(310.0F), GuiGridTrack.fraction(1.0F))
                        .rows(GuiGridTrack.fraction(1.0F))
                        .build())
                .columnGap(GuiLength.pixels(18.0F))
                .backgroundColor(FRAME)
                .borderColor(LINE)
                .borderWidth(1.0F)
                .cornerRadius(28.0F)
                .boxShadow(new GuiShadow()
                        .color(RenderColor.hex("#99000000"))
                        .blur(28.0F)
                        .offset(0.0F, 16.0F));

        // The rail and the main column are placed in separate cells of the single-row template
        // through GuiGridPlacement.cell, so they sit side by side in the two column tracks.
        shellFrame.add(buildNavigation().gridPlacement(GuiGridPlacement.cell(1, 1)));
        shellFrame.add(buildMain().gridPlacement(GuiGridPlacement.cell(1, 2)));
        root().add(shellFrame);
        // Must be the last step: it needs the populated navigation map and the attached pageHost
        // to show the first page.
        select(initialPhase());
    }

    /**
     * Chooses the starting phase from the system property renderlib.demo.phase and falls back to
     * ONE when the value matches no phase. For example, -Drenderlib.demo.phase=4 selects FOUR, and
     * 9 selects ONE.
     */
    private static Phase initialPhase() {
        // Integer.getInteger returns the default of 1 when the property is absent or cannot be
        // decoded as an integer. It decodes with Integer.decode, so hexadecimal forms are accepted
        // as well as plain digits.
        int requested = Integer.getInteger("renderlib.demo.phase", 1);
        for (Phase p : Phase.values()) {
            // Each Phase number is a two-digit string, so "04" parses to 4 and compares equal to a
            // requested 4. The loop returns the first match in declaration order.
            if (Integer.parseInt(p.number) == requested) return p;
        }
        return Phase.ONE;
    }

    /**
     * Builds the left rail: heading texts, one button per phase in declaration order, and a footer
     * with a close button. The buttons are also stored in navigation so select can restyle them
     * later.
     */
    private ContainerComponent buildNavigation() {
        ContainerComponent rail = new ContainerComponent()
                .styleClass("navigation-rail")
                .display(GuiDisplay.FLEX)
                .flexDirection(GuiFlexDirection.COLUMN)
                .rowGap(GuiLength.pixels(8.0F));
        rail.add(kicker("RENDERLIB / MODERN"));
        rail.add(title("Implementation phases"));
        rail.add(copy("A clean, isolated page for every delivery phase. Completed pages are executable; future pages are explicitly marked as previews."));

        // Phase.values follows declaration order, so the rail lists the phases in the order the
        // enum declares them.
        for (Phase phase : Phase.values()) {
            ButtonComponent button = new ButtonComponent();
            button.styleClass("phase-nav");
            button.text(phase.number + "  " + phase.shortTitle);
            button.font(RenderlibDemo.monoFont());
            // The lambda captures this iteration's phase, so each button requests its own phase.
            // transitionTo ignores a press on the phase that is already selected.
            button.onPress(() -> transitionTo(phase));
            // The label fills the button's width, and its height is auto with a 28-pixel minimum,
            // so a long short title can wrap inside the 62-pixel button height that the "phase
            // navigation" rule sets.
            button.labelComponent().width(GuiLength.percent(100.0F)).height(GuiLength.auto())
                    .minHeight(GuiLength.pixels(28.0F)).textScalePixels(11.0F);
            // Registering the button is what lets select toggle its "selected" state and label
            // colour. A button added to the rail but left out of this map would never show as
            // active.
            navigation.put(phase, button);
            rail.add(button);
        }

        ContainerComponent footer = new ContainerComponent()
                .styleClass("navigation-footer")
                .display(GuiDisplay.FLEX)
                .flexDirection(GuiFlexDirection.COLUMN)
                .rowGap(GuiLength.pixels(6.0F));
        footer.add(mono("F12  INSPECT FINAL FRAGMENTS"));
        footer.add(copy("Escape closes the menu. Future phases stay visible without pretending their APIs exist."));
        ButtonComponent close = new ButtonComponent();
        close.styleClass("close-demo");
        close.text("Close menu");
        close.font(RenderlibDemo.monoFont());
        // Closes the view directly. Unlike the phase buttons, this press runs no view transition.
        close.onPress(this::close);
        close.labelComponent().width(GuiLength.percent(100.0F)).height(GuiLength.auto())
                .textScalePixels(11.0F);
        footer.add(close);
        rail.add(footer);
        return rail;
    }

    /**
     * Builds the right-hand column: the fixed-size header and, below it, pageHost, stacked in a
     * flex column with a 16-pixel gap. The header texts are the shared fields, so this method only
     * sizes and places them.
     */
    private ContainerComponent buildMain() {
        ContainerComponent main = new ContainerComponent()
                .display(GuiDisplay.FLEX)
                .flexDirection(GuiFlexDirection.COLUMN)
                .rowGap(GuiLength.pixels(16.0F));

        // Border-box sizing keeps the header at exactly PAGE_WIDTH by HEADER_HEIGHT with its
        // padding and border inside, so it lines up with the page below it.
        ContainerComponent header = new ContainerComponent()
                .size(PAGE_WIDTH, HEADER_HEIGHT)
                .boxSizing(GuiBoxSizing.BORDER_BOX)
                .padding(20.0F, 26.0F, 20.0F, 26.0F)
                .display(GuiDisplay.FLEX)
                .flexDirection(GuiFlexDirection.ROW)
                .alignItems(GuiAlignment.STRETCH)
                .columnGap(GuiLength.pixels(24.0F))
                .backgroundColor(PANEL)
                .borderColor(LINE)
                .borderWidth(1.0F)
                .cornerRadius(22.0F);
        // flexGrow and flexShrink of 1 with a zero minimum width let the text block take the room
        // beside the status pill and shrink below its content width instead of pushing the pill
        // out of the header.
        ContainerComponent headerCopy = new ContainerComponent()
                .display(GuiDisplay.FLEX)
                .flexDirection(GuiFlexDirection.COLUMN)
                .justifyContent(GuiAlignment.CENTER)
                .rowGap(GuiLength.pixels(5.0F))
                .flexGrow(1.0F)
                .flexShrink(1.0F)
                .minWidth(GuiLength.pixels(0.0F));
        phaseKicker.width(GuiLength.percent(100.0F)).height(GuiLength.auto());
        phaseTitle.width(GuiLength.percent(100.0F)).height(GuiLength.auto());
        phaseDescription.width(GuiLength.percent(100.0F)).height(GuiLength.auto());
        headerCopy.add(phaseKicker).add(phaseTitle).add(phaseDescription);
        // The status pill does not shrink, so it keeps its 224 by 38 size. A corner radius of 19
        // is half the 38-pixel height, which rounds the short sides into semicircles.
        phaseStatus.size(224.0F, 38.0F)
                .boxSizing(GuiBoxSizing.BORDER_BOX)
                .flexShrink(0.0F)
                .cornerRadius(19.0F);
        header.add(headerCopy).add(phaseStatus);
        main.add(header);

        main.add(pageHost);
        return main;
    }

    /**
     * Applies a phase to every shared surface: root backdrop, frame tint, cursor, button states,
     * header texts, status pill and finally the page itself. Both build and the view-transition
     * callback in transitionTo call it, and it is safe to call again for the phase already
     * selected.
     */
    private void select(Phase phase) {
        // A null argument falls back to ONE, so the selected field and all lookups below never see
        // null.
        selected = phase == null ? Phase.ONE : phase;
        // Phase four shows the game through the UI. Its root becomes transparent, and
        // showcaseBackdropGradient returns null, which clears the gradient that other phases draw.
        boolean liveGameBackdrop = selected == Phase.FOUR;
        root().backgroundColor(liveGameBackdrop ? RenderColor.TRANSPARENT : BACKDROP)
                .gradient(showcaseBackdropGradient(liveGameBackdrop));
        // During the live backdrop the frame keeps its colour at a lower alpha, so the game shows
        // through the frame. The null check covers any call before build has created shellFrame.
        if (shellFrame != null) shellFrame.backgroundColor(liveGameBackdrop
                ? FRAME.withAlpha(28) : FRAME);
        // Passing null removes the custom cursor again when leaving phase three.
        softwareCursor(selected == Phase.THREE ? PHASE_THREE_CURSOR : null);
        // Every button's state and colour are set on each call, not only the old and new ones, so
        // one pass leaves exactly one button selected whatever state the buttons were in before.
        for (Map.Entry<Phase, ButtonComponent> entry : navigation.entrySet()) {
            boolean active = entry.getKey() == selected;
            entry.getValue().styleState("selected", active);
            entry.getValue().labelComponent().color(active ? TEXT : MUTED);
        }
        // The kicker joins the padded number and the status label, for example "PHASE 04 /
        // FOUNDATION".
        phaseKicker.text("PHASE " + selected.number + " / " + selected.status.label);
        phaseTitle.text(selected.title);
        phaseDescription.text(selected.description);
        phaseStatus.text(selected.status.label)
                .color(selected.status.color)
                .backgroundColor(selected.status.color.withAlpha(24))
                .borderColor(selected.status.color.withAlpha(105))
                .borderWidth(1.0F);
        // The page is built only on the phase's first selection and reused after that, so
        // createPage runs at most once per phase for this view.
        ContainerComponent page = pages.computeIfAbsent(selected, this::createPage);
        // Clearing the host first keeps only the selected page attached. Because pages are cached,
        // detaching a page keeps its components for the next visit.
        pageHost.clearChildren();
        pageHost.add(page);
    }

    /**
     * Wraps select in a 0.32-second ease-in-out view transition, so the page swap and header
     * changes run inside the transition's start callback.
     */
    private void transitionTo(Phase phase) {
        // Pressing the active phase's button starts no transition, so no redundant animation
        // plays.
        if (phase == selected) return;
        viewTransition().duration(0.32).easing(GuiEasing.EASE_IN_OUT).start(() -> select(phase));
    }

    /**
     * Maps a phase to its builder and tags the result with the id "phase-content". Every page
     * carries the same id, and only one page is attached to pageHost at a time.
     */
    private ContainerComponent createPage(Phase phase) {
        // A switch expression over the enum must cover every constant, so adding a Phase without a
        // case here fails to compile instead of returning null at run time.
        ContainerComponent page = switch (phase) {
            case ONE -> phaseOne();
            case TWO -> phaseTwo();
            case THREE -> phaseThree();
            case FOUR -> phaseFour();
            case FIVE -> phaseFive();
            case SIX -> phaseSix();
            case SEVEN -> phaseSeven();
        };
        return page.id("phase-content");
    }

    /**
     * Page for the style-tree phase: three cards in a 3 by 1 grid, for typed attributes and
     * inheritance, custom states, and generated pseudo-elements. Most of the paint comes from
     * style sheet rules matched on the classes, the attribute and the states set here.
     */
    private ContainerComponent phaseOne() {
        ContainerComponent page = pageGrid(3, 1);

        ContainerComponent cascade = card("TYPED CASCADE", "Rules own these surfaces",
                "Classes, typed attributes, inheritance, specificity, and source order resolve before layout.");
        // The strings "cyan" and "violet" must equal the values in the "cyan typed tone" and
        // "violet typed tone" rules exactly. Any other value falls back to the plain "tone chips"
        // rule.
        cascade.add(toneChip("cyan", "CYAN ATTRIBUTE", "One selector shape, typed token value."));
        cascade.add(toneChip("violet", "VIOLET ATTRIBUTE", "The declaration changes without inline paint."));
        // The "inheritance sample" rule gives this panel a colour and a text size. The two
        // children set neither, so what they show comes from the parent through inheritance.
        ContainerComponent inherited = samplePanel().styleClass("inherit-demo");
        inherited.add(new TextComponent().font(RenderlibDemo.demoFont())
                .text("Inherited foreground and text metrics")
                .width(GuiLength.percent(100.0F)).shadow(false));
        inherited.add(new TextComponent().font(RenderlibDemo.monoFont())
                .text("CHILD DECLARES NEITHER VALUE")
                .width(GuiLength.percent(100.0F)).shadow(false));
        cascade.add(inherited);

        ContainerComponent states = card("LIVE STATES", "Semantic state without rebuilding",
                "Hover the action, use keyboard focus, or toggle a component-defined custom state.");
        // stateSurface is a field shared with toggleArmed. Size, padding and flex layout are set
        // here, while its colours come from the "state surface" and "armed state" rules.
        stateSurface.size(GuiLength.percent(100.0F), GuiLength.pixels(166.0F))
                .padding(18.0F)
                .display(GuiDisplay.FLEX)
                .flexDirection(GuiFlexDirection.COLUMN)
                .rowGap(GuiLength.pixels(8.0F));
        // Clearing the children first means a second run of this method would not stack duplicate
        // children on the shared surface. The page cache normally runs it only once.
        stateSurface.clearChildren();
        stateSurface.add(title("State surface"));
        stateSurface.add(copy("Only computed paint changes; retained identity and fragments stay stable."));
        stateSurface.add(stateReadout);
        states.add(stateSurface);
        // The "state-action" class links the button to the hover glow rule. Pressing it calls
        // toggleArmed, which changes state and text without rebuilding anything.
        ButtonComponent toggle = action("Toggle custom state", this::toggleArmed);
        toggle.styleClass("state-action");
        states.add(toggle);

        ContainerComponent generated = card("PSEUDO-ELEMENTS", "Stable generated participants",
                "BEFORE, AFTER, and MARKER are separate retained slots with inherited style and stable identity.");
        // The "generated-demo" class is what the BEFORE and AFTER accent rules select, so this row
        // gains two generated boxes around its single source text.
        ContainerComponent generatedRow = samplePanel().styleClass("generated-demo")
                .size(GuiLength.percent(100.0F), GuiLength.pixels(86.0F))
                .display(GuiDisplay.FLEX)
                .flexDirection(GuiFlexDirection.ROW)
                .alignItems(GuiAlignment.CENTER)
                .columnGap(GuiLength.pixels(12.0F));
        generatedRow.add(mono("SOURCE COMPONENT"));
        generated.add(generatedRow);
        // markerRow applies "marker-demo", which the "marker accent" rule styles through the
        // MARKER pseudo-element.
        generated.add(markerRow("Marker inherits foreground"));
        generated.add(markerRow("Generated nodes survive restyles"));
        generated.add(mono("F12 \u2192 MATCHED RULES / SOURCES / IDENTITIES"));

        page.add(cascade).add(states).add(generated);
        return page;
    }

    /**
     * Page for the layout phase: a 2 by 2 grid of cards showing box sizing, flexbox, grid tracks
     * and areas, and anchored absolute positioning, each inside a fixed-size demoStage.
     */
    private ContainerComponent phaseTwo() {
        ContainerComponent page = pageGrid(2, 2);

        ContainerComponent sizing = card("INTRINSIC SIZING", "Typed lengths and box models",
                "The inner surface is 65% wide with content-box padding and a max constraint.");
        ContainerComponent sizingStage = demoStage(620.0F, 154.0F).display(GuiDisplay.BLOCK);
        // 65% of the stage's inner width is more than 360 pixels whether or not the stage's
        // 14-pixel padding counts. For example, 65% of about 590 is about 384, so the 360-pixel
        // maximum applies. With content-box sizing, that 360 limits only the content, and the
        // 12-pixel padding and 2-pixel border are added outside it.
        ContainerComponent percentage = new ContainerComponent()
                .size(GuiLength.percent(65.0F), GuiLength.pixels(76.0F))
                .maxWidth(GuiLength.pixels(360.0F))
                .boxSizing(GuiBoxSizing.CONTENT_BOX)
                .padding(12.0F)
                .display(GuiDisplay.FLEX)
                .alignItems(GuiAlignment.CENTER)
                .backgroundColor(CYAN.withAlpha(22))
                .borderColor(CYAN)
                .borderWidth(2.0F)
                .cornerRadius(16.0F);
        percentage.add(mono("65% / CONTENT-BOX / MAX 360"));
        sizingStage.add(percentage);
        sizing.add(sizingStage);
        sizing.add(metricStrip("MIN-CONTENT", "MAX-CONTENT", "FIT-CONTENT", "CALC()"));

        ContainerComponent flex = card("FLEXBOX", "Grow, wrap, order, and alignment",
                "Three items share one line using 1:2:1 grow factors and a definite gap.");
        // Flex items start from a 74-pixel basis and share the remaining space in the ratio of
        // their grow factors. If about 590 pixels remain inside the stage, the free space is 590 -
        // 3*74 - 2*12 = 344, split 86/172/86, so the items come out about 160, 246 and 160 wide.
        ContainerComponent flexStage = demoStage(620.0F, 170.0F)
                .display(GuiDisplay.FLEX)
                .flexDirection(GuiFlexDirection.ROW)
                .flexWrap(GuiFlexWrap.WRAP)
                .alignItems(GuiAlignment.STRETCH)
                .columnGap(GuiLength.pixels(12.0F));
        // Wrapping is allowed, but the three 74-pixel bases and the two gaps need only about 246
        // pixels, so all items stay on one line, as the caption under the stage states.
        flexStage.add(flexItem("01", CYAN, 1.0F));
        flexStage.add(flexItem("02", VIOLET, 2.0F));
        flexStage.add(flexItem("03", CORAL, 1.0F));
        flex.add(flexStage);
        flex.add(mono("FINAL FRAGMENTS RECORD FLEX LINE 0"));

        ContainerComponent grid = card("GRID", "Tracks, areas, spans, and gaps",
                "The hero occupies two named columns; the lower item spans the complete second row.");
        // Three column tracks (120 pixels, then two equal fractions) and two row tracks (70
        // pixels, then one fraction). The named area "hero" is declared here so that a child can
        // be placed by name.
        GuiGridTemplate template = GuiGridTemplate.builder()
                .columns(GuiGridTrack.pixels(120.0F), GuiGridTrack.repeat(2, GuiGridTrack.fraction(1.0F)))
                .rows(GuiGridTrack.pixels(70.0F), GuiGridTrack.fraction(1.0F))
                .area("hero", new GuiGridArea(1, 2, 1, 2))
                .build();
        ContainerComponent gridStage = demoStage(620.0F, 210.0F)
                .display(GuiDisplay.GRID)
                .gridTemplate(template)
                .columnGap(GuiLength.pixels(10.0F))
                .rowGap(GuiLength.pixels(10.0F));
        // gridCell provides only the look. Each cell's position comes from the GuiGridPlacement
        // added on the next call, either by explicit cell, by the "hero" area name or by span.
        gridStage.add(gridCell("FIXED", GOLD).gridPlacement(GuiGridPlacement.cell(1, 1)));
        gridStage.add(gridCell("NAMED HERO / 2fr", VIOLET).gridPlacement(GuiGridPlacement.area("hero")));
        gridStage.add(gridCell("SPAN 3 COLUMNS", CYAN).gridPlacement(GuiGridPlacement.span(2, 1, 1, 3)));
        grid.add(gridStage);

        ContainerComponent positioned = card("POSITIONING", "Containing blocks and anchors",
                "The violet callout is absolutely positioned against a named cyan anchor with ordered fallbacks.");
        // Relative positioning makes this stage the containing block that the absolutely
        // positioned callout below is laid out against.
        ContainerComponent positionStage = demoStage(620.0F, 210.0F)
                .display(GuiDisplay.BLOCK)
                .position(GuiPositionType.RELATIVE);
        ContainerComponent anchor = new ContainerComponent()
                .size(190.0F, 70.0F)
                .display(GuiDisplay.FLEX)
                .alignItems(GuiAlignment.CENTER)
                .padding(12.0F)
                .anchorName("phase-two-anchor")
                .backgroundColor(CYAN.withAlpha(28))
                .borderColor(CYAN)
                .borderWidth(2.0F)
                .cornerRadius(16.0F);
        anchor.add(mono("NAMED ANCHOR"));
        // The callout is absolute and anchored by the name "phase-two-anchor", which must equal
        // the anchor's anchorName exactly. It is placed to the right of the anchor with a 14-pixel
        // horizontal offset, and if that does not fit it tries bottom-right and then top-right, in
        // that order.
        ContainerComponent callout = new ContainerComponent()
                .position(GuiPositionType.ABSOLUTE)
                .size(220.0F, 68.0F)
                .padding(12.0F)
                .display(GuiDisplay.FLEX)
                .alignItems(GuiAlignment.CENTER)
                .anchorPlacement(GuiAnchorPlacement.of("phase-two-anchor", GuiPositionArea.RIGHT)
                        .withFallbacks(GuiPositionArea.BOTTOM_RIGHT, GuiPositionArea.TOP_RIGHT)
                        .withOffset(GuiLength.pixels(14.0F), GuiLength.pixels(0.0F)))
                .backgroundColor(VIOLET.withAlpha(30))
                .borderColor(VIOLET)
                .borderWidth(2.0F)
                .cornerRadius(16.0F);
        callout.add(mono("ABSOLUTE / RIGHT"));
        positionStage.add(anchor).add(callout);
        positioned.add(positionStage);
        positioned.add(mono("STATIC \u00b7 RELATIVE \u00b7 ABSOLUTE \u00b7 FIXED \u00b7 STICKY"));

        page.add(sizing).add(flex).add(grid).add(positioned);
        return page;
    }

    /**
     * Page for the images and paint phase: layered gradients and a mesh, a styled and animated SVG
     * with a worklet stripe tile, and a card of border variants.
     */
    private ContainerComponent phaseThree() {
        ContainerComponent page = pageGrid(3, 1);

        ContainerComponent gradients = card("LIVE / PHASE 3", "Reusable images and layers",
                "Gradient, mesh, raster, SVG, and worklet values now share GuiImage and ordered background layers.");
        ContainerComponent gradientStack = samplePanel()
                .size(GuiLength.percent(100.0F), GuiLength.pixels(390.0F))
                .display(GuiDisplay.FLEX)
                .flexDirection(GuiFlexDirection.COLUMN)
                .rowGap(GuiLength.pixels(12.0F));
        // The stops deliberately go past the 0 to 100 percent range (-20% and 125%). A hint at 38%
        // moves the midpoint between cyan and violet, and violet is held from 72% to 88% as a
        // double-position stop. Interpolation uses OKLCH with the longer hue direction at a
        // 132-degree angle.
        ContainerComponent layered = gradientTile("2 LAYERS / OKLCH / HINT",
                new GuiGradient().linear()
                        .steps(new GuiGradient.ColorStop(GuiGradient.Position.percent(-20.0F), CYAN),
                                new GuiGradient.Hint(GuiGradient.Position.percent(38.0F)),
                                GuiGradient.ColorStop.between(
                                        GuiGradient.Position.percent(72.0F),
                                        GuiGradient.Position.percent(88.0F), VIOLET),
                                new GuiGradient.ColorStop(GuiGradient.Position.percent(125.0F), CORAL))
                        .interpolation(GuiGradient.InterpolationSpace.OKLCH, GuiGradient.HueDirection.LONGER)
                        .angleDegrees(132.0F));
        // Two image layers are added on top of the tile's base gradient: a radial gold glow near
        // the top-left, and a conic layer drawn at 0.72 opacity with SCREEN blending.
        layered.backgroundLayers(
                GuiBackgroundLayer.image(GuiImage.gradient(new GuiGradient().radial()
                        .center(0.18F, 0.12F)
                        .stops(new GuiGradient.Stop(0.0F, GOLD.withAlpha(220)),
                                new GuiGradient.Stop(0.55F, GOLD.withAlpha(30)),
                                new GuiGradient.Stop(1.0F, RenderColor.TRANSPARENT)))),
                GuiBackgroundLayer.image(GuiImage.gradient(new GuiGradient().conic()
                        .center(0.72F, 0.45F)
                        .stops(new GuiGradient.Stop(0.0F, CYAN.withAlpha(25)),
                                new GuiGradient.Stop(0.5F, VIOLET.withAlpha(150)),
                                new GuiGradient.Stop(1.0F, CYAN.withAlpha(25))))
                ).withOpacity(0.72F).withBlendMode(GuiBlendMode.SCREEN));
        gradientStack.add(layered);
        // One controlled patch with four corner colours and eight control points. Several points
        // lie outside the 0 to 1 range, for example (0.18, -0.16) and (1.16, 0.22), which bends
        // the patch edges past the tile's box.
        GuiMeshGradient mesh = GuiMeshGradient.single(GuiMeshGradient.Patch.controlled(
                CYAN, VIOLET, CORAL, GOLD,
                new GuiMeshGradient.Point(0.18F, -0.16F), new GuiMeshGradient.Point(0.78F, 0.20F),
                new GuiMeshGradient.Point(1.16F, 0.22F), new GuiMeshGradient.Point(0.82F, 0.78F),
                new GuiMeshGradient.Point(0.20F, 0.82F), new GuiMeshGradient.Point(0.76F, 1.16F),
                new GuiMeshGradient.Point(-0.14F, 0.24F), new GuiMeshGradient.Point(0.16F, 0.76F)));
        ContainerComponent meshTile = new ContainerComponent()
                .size(GuiLength.percent(100.0F), GuiLength.pixels(150.0F))
                .padding(14.0F)
                .display(GuiDisplay.FLEX)
                .alignItems(GuiAlignment.CENTER)
                .backgroundLayer(GuiBackgroundLayer.image(GuiImage.mesh(mesh)))
                .borderColor(LINE)
                .borderWidth(1.0F)
                .cornerRadius(16.0F);
        meshTile.add(mono("ADAPTIVE MESH IMAGE"));
        gradientStack.add(meshTile);
        gradients.add(gradientStack);

        ContainerComponent assets = card("LIVE / PHASE 3", "Retained SVG and worklets",
                "SVG nodes keep identity across style mutations; trusted worklets record into a hard-bounded command buffer.");
        // Builds the SVG tree in code: a 220 by 220 viewBox holding a disc with id
        // "phase-three-disc" and class "surface", and a check-mark path with class "accent". These
        // id and class strings are what the document rules and the byId lookup below select on.
        GuiSvgBuilder builder = new GuiSvgBuilder().size(220.0F, 220.0F).viewBox(0.0F, 0.0F, 220.0F, 220.0F)
                .circle(110.0F, 110.0F, 92.0F, element -> element
                        .attr("id", "phase-three-disc").attr("class", "surface")
                        .attr("fill", "#111A2C").attr("stroke", "#55D6FF")
                        .attr("stroke-width", "10"))
                .element("path", element -> element.attr("class", "accent")
                        .attr("d", "M64 118 L100 154 L162 72").attr("fill", "none")
                        .attr("stroke", "#A98BFF").attr("stroke-width", "14")
                        .attr("stroke-linecap", "round").attr("stroke-linejoin", "round"));
        // The style rules select by class, so they reach the disc and the path through the
        // "surface" and "accent" classes set in the builder above.
        GuiSvgDocument document = GuiSvgDocument.builder(builder)
                .rule(GuiSvgSelector.styleClass("surface"), style -> style
                        .backgroundColor(PANEL_RAISED).borderColor(CYAN).borderWidth(10.0F))
                .rule(GuiSvgSelector.styleClass("accent"), style -> style
                        .borderColor(VIOLET).borderWidth(14.0F));
        // orElseThrow throws NoSuchElementException if no element has this id, so the id here and
        // the one in the builder must stay equal. The stroke width animates between 6 and 14 over
        // 1.4 seconds, back and forth, without end.
        document.byId("phase-three-disc").orElseThrow().animate("stroke-width",
                GuiSvgAnimation.number(6.0F, 14.0F, 1.4).alternating().repeating()
                        .withEasing(GuiEasing.SINE_IN_OUT).withSampleRate(20.0F));
        SvgComponent svg = new SvgComponent().document(document)
                .fit(GuiImageFit.CONTAIN).size(250.0F, 250.0F);
        assets.add(svg);
        // Tile whose background is painted by a worklet that records boxes from the size it is
        // given, so the stripes follow the tile's width.
        ContainerComponent worklet = new ContainerComponent()
                .size(GuiLength.percent(100.0F), GuiLength.pixels(112.0F))
                .padding(12.0F)
                .display(GuiDisplay.FLEX)
                .alignItems(GuiAlignment.CENTER)
                .backgroundLayer(GuiBackgroundLayer.image(GuiImage.worklet((context, recorder) -> {
                    // The stripe width is a twelfth of the tile width, with a 12-pixel minimum: a
                    // 400-pixel tile gives about 33.3, and a 120-pixel tile gives 12 instead of
                    // 10.
                    float stripe = Math.max(12.0F, context.width() / 12.0F);
                    int index = 0;
                    // Stripes start at minus the tile height and advance by two stripe widths, so
                    // they leave gaps as wide as themselves, and the index alternates the colour.
                    // For a 400 by 112 tile, x runs -112, -45.3, 21.3 and so on up to 354.7, which
                    // is eight stripes.
                    for (float x = -context.height(); x < context.width(); x += stripe * 2.0F, index++) {
                        recorder.box(new GuiRect(x, 0.0F, stripe, context.height()),
                                (index % 2 == 0 ? CYAN : VIOLET).withAlpha(90), 4.0F);
                    }
                })));
        worklet.add(mono("BOUNDED PAINT WORKLET"));
        assets.add(worklet);

        ContainerComponent target = card("LIVE / PHASE 3", "Per-side borders and shadows",
                "Independent sides keep practical UI weights; each decorative line style is shown separately so the frame stays calm.");
        // A GuiBorder with four separately coloured 2-pixel solid sides, and a corner-radius value
        // that rounds only the top-left corner, matching the label shown inside.
        ContainerComponent borderSample = new ContainerComponent()
                .size(GuiLength.percent(100.0F), GuiLength.pixels(92.0F))
                .padding(14.0F)
                .display(GuiDisplay.FLEX)
                .alignItems(GuiAlignment.CENTER)
                .justifyContent(GuiAlignment.CENTER)
                .backgroundColor(PANEL_RAISED)
                .border(new GuiBorder(
                        GuiBorderSide.solid(2.0F, CYAN.withAlpha(190)),
                        GuiBorderSide.solid(2.0F, VIOLET.withAlpha(190)),
                        GuiBorderSide.solid(2.0F, CORAL.withAlpha(190)),
                        GuiBorderSide.solid(2.0F, GOLD.withAlpha(190)),
                        null, null, null, null,
                        GuiCornerRadii.onlyTopLeft(22.0F), null));
        borderSample.add(mono("2PX INDEPENDENT SIDES \u00b7 ONLY TOP-LEFT ROUNDED"));
        target.add(borderSample);
        ContainerComponent lineStyles = new ContainerComponent()
                .size(GuiLength.percent(100.0F), GuiLength.pixels(72.0F))
                .display(GuiDisplay.FLEX).flexDirection(GuiFlexDirection.ROW)
                .columnGap(GuiLength.pixels(7.0F));
        lineStyles.add(borderStyleChip("DASH", GuiBorderStyle.DASHED, CYAN, 1.5F));
        lineStyles.add(borderStyleChip("DOUBLE", GuiBorderStyle.DOUBLE, VIOLET, 3.0F));
        lineStyles.add(borderStyleChip("DOT", GuiBorderStyle.DOTTED, CORAL, 1.5F));
        lineStyles.add(borderStyleChip("GROOVE", GuiBorderStyle.GROOVE, GOLD, 2.0F));
        target.add(lineStyles);
        // The gradient is used as a border image with a 0.12 slice on each edge and no repeat,
        // painted over a 3-pixel solid base border with zero radius.
        GuiGradient borderImageGradient = new GuiGradient().angleDegrees(90.0F).stops(
                new GuiGradient.Stop(0.0F, CYAN.withAlpha(180)),
                new GuiGradient.Stop(0.42F, VIOLET.withAlpha(180)),
                new GuiGradient.Stop(0.72F, CORAL.withAlpha(180)),
                new GuiGradient.Stop(1.0F, CYAN.withAlpha(180)));
        ContainerComponent borderImageSample = new ContainerComponent()
                .size(GuiLength.percent(100.0F), GuiLength.pixels(76.0F))
                .padding(14.0F).display(GuiDisplay.FLEX)
                .alignItems(GuiAlignment.CENTER).justifyContent(GuiAlignment.CENTER)
                .backgroundColor(PANEL_RAISED)
                .border(GuiBorder.solid(3.0F, CYAN, 0.0F).withImage(new GuiBorderImage(
                        GuiImage.gradient(borderImageGradient), 0.12F, 0.12F, 0.12F, 0.12F,
                        false, GuiBackgroundRepeat.NO_REPEAT)));
        borderImageSample.add(mono("3PX NINE-SLICE GUIIMAGE BORDER"));
        target.add(borderImageSample);
        target.add(checklist(
                "Stops outside 0..1, pixels, double positions, and hints",
                "sRGB / linear / HSL / Lab / LCH / OKLab / OKLCH",
                "Ordered outer and inset shadow values",
                "Exact nine-slice border-image paint and elliptical joins",
                "SVG animations sample only changed retained values",
                "Any GuiImage can become the managed software cursor"));

        page.add(gradients).add(assets).add(target);
        return page;
    }

    /**
     * Page for the compositing phase. The page is a translucent glass sheet with a backdrop blur,
     * and its cards show shadow, glow and an animated ring, plus a nested surface with a
     * projective transform and its own clipped backdrop. select also makes the root transparent
     * for this phase, so the game itself is what the backdrop filters sample.
     */
    private ContainerComponent phaseFour() {
        // The inset clip's 22-pixel radius equals the corner radius pageGrid gives the page, so
        // the blurred backdrop is cut to the same rounded outline as the border.
        ContainerComponent page = pageGrid(3, 1)
                .styleClass("backdrop-demo-page")
                .backgroundColor(RenderColor.argb(0x48F7FBFF))
                .gradient(new GuiGradient().angleDegrees(155.0F).stops(
                        new GuiGradient.Stop(0.0F, RenderColor.argb(0x5AFFFFFF)),
                        new GuiGradient.Stop(0.52F, RenderColor.argb(0x38EDF7FF)),
                        new GuiGradient.Stop(1.0F, RenderColor.argb(0x2CDDEEFF))))
                .borderColor(RenderColor.argb(0xB8FFFFFF))
                .clipPath(GuiClipPath.inset(0.0F, 0.0F, 0.0F, 0.0F, 22.0F))
                .backdropFilters(GuiFilterChain.of(
                        GuiFilter.blur(18.0F),
                        GuiFilter.saturate(1.25F),
                        GuiFilter.brightness(1.06F)));

        // Each card here overrides the background and gradient that the "phase-card" rule gives
        // it, using a more transparent fill so the page glass shows through. phaseFourCardGradient
        // returns a new gradient for each card.
        ContainerComponent shadow = card("AVAILABLE FOUNDATION", "Analytic shadow",
                "Current rounded shadows use one expanded render state and bounded Gaussian falloff.")
                .backgroundColor(RenderColor.hex("#A010192B"))
                .gradient(phaseFourCardGradient());
        shadow.add(effectTile("SHADOW", CYAN).boxShadow(new GuiShadow()
                .color(RenderColor.hex("#CC000000")).blur(24.0F).spread(3.0F)
                .offset(0.0F, 14.0F)));
        shadow.add(mono("ONE EXPANDED QUAD"));

        ContainerComponent glow = card("AVAILABLE FOUNDATION", "Glow and animated ring",
                "The same rounded distance field drives uniform corners, glow, and an animated perimeter.")
                .backgroundColor(RenderColor.hex("#A010192B"))
                .gradient(phaseFourCardGradient());
        glow.add(effectTile("GLOW", VIOLET).boxGlow(new GuiGlow()
                .color(VIOLET.withAlpha(130)).blur(20.0F).spread(2.0F))
                .animatedBorder(new GuiAnimatedBorder()
                        .color(CYAN).speed(0.8F).widthMultiplier(1.4F)
                        .glowStrength(0.4F).lengthFraction(0.28F)));
        glow.add(mono("ISOTROPIC CORNER ANTIALIASING"));

        // Besides its own background and gradient, the target card gets the "backdrop-demo-card"
        // class, which the "live game backdrop card" rule in the components layer also styles.
        ContainerComponent target = card("LIVE / PHASE 4 FOUNDATION", "Backdrop glass and render graph",
                "The full menu page uses the HUD glass backdrop; this transformed nested surface independently tests projective clipping.")
                .styleClass("backdrop-demo-card")
                .backgroundColor(RenderColor.hex("#9010192B"))
                .gradient(phaseFourCardGradient());
        ContainerComponent transformStage = new ContainerComponent()
                .size(GuiLength.percent(100.0F), GuiLength.pixels(210.0F))
                .padding(18.0F).display(GuiDisplay.FLEX)
                .alignItems(GuiAlignment.CENTER).justifyContent(GuiAlignment.CENTER)
                .backgroundColor(RenderColor.TRANSPARENT)
                .borderColor(RenderColor.hex("#28FFFFFF")).borderWidth(1.0F).cornerRadius(16.0F);
        // Transforms are listed in the order they are declared: perspective, a 5-degree rotation
        // about the x axis, translate, a 2D rotation, skew and a 0.94 scale, all around the centre
        // origin. The 14-pixel inset clip matches the 14-pixel corner radius, so the surface's own
        // backdrop blur keeps its rounded shape.
        ContainerComponent transformed = new ContainerComponent()
                .size(GuiLength.percent(92.0F), GuiLength.pixels(126.0F))
                .padding(14.0F).display(GuiDisplay.FLEX).flexDirection(GuiFlexDirection.COLUMN)
                .alignItems(GuiAlignment.CENTER).justifyContent(GuiAlignment.CENTER)
                .rowGap(GuiLength.pixels(8.0F)).backgroundLayer(GuiBackgroundLayer.image(
                        GuiImage.gradient(new GuiGradient().angleDegrees(112.0F)
                                .startColor(RenderColor.argb(0x72FFFFFF))
                                .endColor(RenderColor.argb(0x46E4F2FF)))))
                .borderColor(RenderColor.argb(0xCCFFFFFF)).borderWidth(1.0F)
                .cornerRadius(14.0F)
                .transform(GuiTransform.of(new GuiTransform.Perspective(720.0F),
                        new GuiTransform.Rotate3d(1.0F, 0.0F, 0.0F, 5.0F),
                        new GuiTransform.Translate(12.0F, -3.0F),
                        new GuiTransform.Rotate(-3.5F),
                        new GuiTransform.Skew(-1.5F, 0.0F),
                        new GuiTransform.Scale(0.94F, 0.94F)))
                .transformOrigin(GuiTransformOrigin.CENTER)
                .clipPath(GuiClipPath.inset(0.0F, 0.0F, 0.0F, 0.0F, 14.0F))
                .backdropFilters(GuiFilterChain.of(
                        GuiFilter.blur(20.0F),
                        GuiFilter.saturate(1.22F),
                        GuiFilter.brightness(1.06F)));
        transformed.add(mono("PERSPECTIVE + ROTATE + INVERSE HIT REGION"));
        // The button's action does nothing. It only gives the transformed surface a pressable
        // target.
        transformed.add(action("CLIPPED BACKDROP GLASS ACTIVE", () -> {}));
        transformStage.add(transformed);
        target.add(transformStage);
        // Adds the field that tick rewrites, so the statistics appear on this card only.
        target.add(phaseFourStatsReadout);
        target.add(checklist(
                "Live projective 3D subtree transforms and inverse pointer mapping",
                "Live curved SVG motion paths and painted shape clips",
                "Exact circle, ellipse, rounded-inset, polygon, and path clipping",
                "Full-page HUD-equivalent frosted game backdrop",
                "Draw-order backdrop capture includes the game and earlier UI",
                "Sharp glass foreground over high-quality clipped Gaussian blur",
                "Per-view capability report and render-graph statistics",
                "128 MiB transient budget with safe frame-boundary retirement"));

        page.add(shadow).add(glow).add(target);
        return page;
    }

    /**
     * Page for the typography phase: a shaped and highlighted headline with samples, two text
     * inputs styled through pseudo-element rules, and a card about the font policy.
     */
    private ContainerComponent phaseFive() {
        ContainerComponent page = pageGrid(3, 1);

        ContainerComponent typography = card("PHASE 5 / LIVE", "Shaping, LCD intent, and highlights",
                "The typed text style requests LCD RGB. Eligible opaque axis-aligned runs use RGB coverage; other targets report a grayscale fallback.");
        // This text style asks for LCD RGB antialiasing. The text on this card says the renderer
        // uses it only where eligible and otherwise reports a grayscale fallback.
        GuiTextStyle highlightedStyle = GuiTextStyle.builder()
                .family(RenderlibDemo.displayFont().family())
                .fontSize(31.0F)
                .paint(GuiTextPaint.solid(TEXT))
                .antialiasing(GuiTextAntialiasing.LCD_RGB)
                .build();
        // The highlight named "feature" covers offsets 0 to 9 of the text, the nine UTF-16 units
        // of "RenderLib". The "phase five named highlight" rule paints it by that same name and
        // the "phase-five-highlight" class.
        typography.add(new TextComponent()
                .styleClass("phase-five-highlight")
                .text("RenderLib retained typography")
                .textStyle(highlightedStyle)
                .highlight("feature", 0, 9)
                .width(GuiLength.percent(100.0F)).shadow(false));
        // A sample line mixing several scripts, written as Unicode escapes, at 20 pixels in cyan.
        typography.add(new TextComponent()
                .font(RenderlibDemo.demoFont())
                .text("Latin \u00b7 \u0627\u0644\u0639\u0631\u0628\u064a\u0629 \u00b7 \u0939\u093f\u0928\u094d\u0926\u0940 \u00b7 \u05e2\u05d1\u05e8\u05d9\u05ea")
                .textScalePixels(20.0F).color(CYAN)
                .width(GuiLength.percent(100.0F)).shadow(false));
        typography.add(new TextComponent()
                .font(RenderlibDemo.monoFont())
                .text("LCD_RGB ACTIVE WHEN ELIGIBLE / MEASURED FALLBACK OTHERWISE")
                .textScalePixels(11.0F).color(MUTED)
                .width(GuiLength.percent(100.0F)).shadow(false));
        typography.add(checklist(
                "Stable named UTF-16 highlight ranges",
                "Selected and highlighted foreground glyph repaint",
                "ICU grapheme and bidi-aware geometry",
                "WOFF/WOFF2 plus family-selective remote lifecycle"));

        ContainerComponent editing = card("PHASE 5 / LIVE", "Pseudo-element editing paint",
                "Focus the fields: placeholder, selection, and caret paint resolve through typed pseudo-element rules.");
        TextInputComponent placeholderInput = new TextInputComponent()
                .styleClass("phase-five-input")
                .size(GuiLength.percent(100.0F), GuiLength.pixels(52.0F))
                .font(RenderlibDemo.demoFont())
                .placeholder("Styled ::placeholder \u2014 type here\u2026")
                .textScalePixels(13.0F)
                .backgroundColor(RenderColor.hex("#CC09111F"))
                .borderColor(CYAN.withAlpha(90))
                .borderWidth(1.0F).cornerRadius(14.0F);
        // Two classes on one input: "phase-five-input" picks up the placeholder and selection
        // rules shared with the first field, and "phase-five-block-caret" adds the block caret
        // rule that only this field gets.
        TextInputComponent caretInput = new TextInputComponent()
                .styleClass("phase-five-input")
                .styleClass("phase-five-block-caret")
                .size(GuiLength.percent(100.0F), GuiLength.pixels(52.0F))
                .font(RenderlibDemo.monoFont())
                .value("Select me; then type")
                .textScalePixels(13.0F)
                .backgroundColor(RenderColor.hex("#CC09111F"))
                .borderColor(VIOLET.withAlpha(110))
                .borderWidth(1.0F).cornerRadius(14.0F);
        editing.add(placeholderInput);
        editing.add(caretInput);
        editing.add(mono("BLOCK CARET / CUSTOM BLINK / ::SELECTION"));

        ContainerComponent target = card("PHASE 5 / POLICY", "External fonts stay opt-in",
                "This demo intentionally uses RESOURCE_ONLY. Mods can authorize system roots and allowlisted HTTPS hosts per view.");
        target.add(checklist(
                "Bounded operating-system font discovery",
                "Remote source revalidation and 128 MiB disk LRU",
                "32 MiB source cap and OpenType validation",
                "Styled bar, block, and underscore carets",
                "Selection, placeholder, and named highlights"));
        target.add(mono("RESOURCE_ONLY / NO NETWORK / NO SYSTEM ROOTS"));

        page.add(typography).add(editing).add(target);
        return page;
    }

    /**
     * Page for the interaction phase: list items with automatic, custom-formatted markers, a
     * two-axis scroll container with snapping and marker navigation, and a keyframe animation
     * using stepped easing.
     */
    private ContainerComponent phaseSix() {
        ContainerComponent page = pageGrid(3, 1);

        GuiCounterStyle additive = GuiCounterStyle.builder(GuiCounterStyle.System.ADDITIVE)
                .additiveSymbols(new GuiCounterStyle.AdditiveSymbol(5, "V"),
                        new GuiCounterStyle.AdditiveSymbol(1, "I"))
                .ranges(new GuiCounterStyle.Range(1, 4), new GuiCounterStyle.Range(6, 12))
                .fallback(GuiCounterStyle.DECIMAL).build();
        ContainerComponent generated = card("PHASE 6 / LIVE", "Automatic list formatting",
                "list-item creates and numbers retained markers automatically. This sample mixes outside/inside placement, additive formatting, marker-side, and an image marker.");
        ContainerComponent numbered = new ContainerComponent().styleClass("phase-six-list")
                .display(GuiDisplay.FLEX).flexDirection(GuiFlexDirection.COLUMN)
                .rowGap(GuiLength.pixels(9.0F));
        // Four list items that vary on purpose: even indices set the tone "LIVE" and odd ones
        // "RETAINED", index 2 puts its marker inside the box, index 1 matches the parent's marker
        // side, and index 3 also gets an image marker.
        for (int index = 0; index < 4; index++) {
            ContainerComponent item = new ContainerComponent().styleClass("phase-six-item")
                    .styleAttribute(TONE, index % 2 == 0 ? "LIVE" : "RETAINED")
                    .display(GuiDisplay.LIST_ITEM)
                    .listStyleType(additive)
                    .listStylePosition(index == 2
                            ? GuiListStylePosition.INSIDE : GuiListStylePosition.OUTSIDE)
                    .markerSide(index == 1
                            ? GuiMarkerSide.MATCH_PARENT : GuiMarkerSide.MATCH_SELF)
                    .markerGap(10.0F).padding(9.0F, 12.0F, 9.0F, 12.0F)
                    .backgroundColor(RenderColor.hex("#8A091321")).cornerRadius(10.0F);
            // Only the last item gets an image marker: a 10 by 10 cyan-to-violet gradient set on
            // top of the additive list style type.
            if (index == 3) {
                item.listStyleImage(new GuiListMarkerImage(GuiImage.gradient(
                        new GuiGradient().startColor(CYAN).endColor(VIOLET).angleDegrees(135.0F)),
                        10.0F, 10.0F));
            }
            // The text's width is set back to auto and its display to inline, replacing the 100
            // percent width that body sets, so the generated AFTER suffix can follow the text on
            // the same line.
            item.add(body(switch (index) {
                case 0 -> "Typed strings and attributes";
                case 1 -> "Scoped counter chains";
                case 2 -> "Images and trusted factories";
                default -> "Quotes and stable pseudo boxes";
            }).width(GuiLength.auto()).display(GuiDisplay.INLINE));
            numbered.add(item);
        }
        generated.add(numbered);
        generated.add(mono("LIST-ITEM / AUTO COUNTER / OUTSIDE + INSIDE / IMAGE MARKER"));

        ContainerComponent overflow = card("PHASE 6 / LIVE", "Independent overflow axes",
                "Wheel, arrows, Page keys, or either thumb. Smooth movement honors chaining, snap padding, and mandatory child targets.");
        // Scrolls on both axes with contained overscroll, smooth 0.32-second ease-out motion, a
        // stable gutter, marker navigation along the bottom, and mandatory snapping on both axes.
        // The rounded thumbs, track and markers come from the "phase six" scrollbar and marker
        // rules.
        ScrollContainerComponent scroll = new ScrollContainerComponent();
        scroll.styleClass("phase-six-scroll");
        scroll.size(GuiLength.percent(100.0F), GuiLength.pixels(250.0F))
                .overflow(GuiOverflowMode.AUTO, GuiOverflowMode.AUTO)
                .overscrollBehavior(GuiOverscrollBehavior.CONTAIN, GuiOverscrollBehavior.CONTAIN)
                .scrollBehavior(GuiScrollBehavior.SMOOTH)
                .smoothScroll(0.32, GuiEasing.EASE_OUT)
                .scrollPadding(10.0F)
                .scrollbarGutter(GuiScrollbarGutter.STABLE)
                .scrollMarkerGroup(new GuiScrollMarkerGroup()
                        .placement(GuiScrollMarkerGroup.Placement.BOTTOM)
                        .markerSize(10.0F).gap(6.0F).offset(8.0F).buttons(true))
                .scrollSnapType(new GuiScrollSnapType(GuiScrollSnapType.Axis.BOTH,
                        GuiScrollSnapType.Strictness.MANDATORY))
                .showScrollIndicator(true).showHorizontalScrollIndicator(true)
                .padding(0.0F)
                .backgroundColor(RenderColor.hex("#B2070E19"))
                .borderColor(LINE).borderWidth(1.0F).cornerRadius(13.0F);
        // A tab index of 0 lets the container take keyboard focus, so the arrow and Page keys
        // mentioned in the card text can reach it.
        scroll.tabIndex(0);
        for (int index = 0; index < 6; index++) {
            // Tiles are placed absolutely in a 3-column layout: x = 14 + (index % 3) * 215 and y =
            // 14 + (index / 3) * 185. Index 4 lands at (229, 199). The second row ends at y 357,
            // past the 250-pixel height, so there is content to scroll vertically.
            ContainerComponent tile = new ContainerComponent()
                    .position(14.0F + index % 3 * 215.0F, 14.0F + index / 3 * 185.0F)
                    .size(190.0F, 158.0F).scrollMargin(8.0F)
                    .scrollSnapStop(index == 4
                            ? GuiScrollSnapStop.ALWAYS : GuiScrollSnapStop.NORMAL)
                    .padding(13.0F).backgroundColor(index % 2 == 0
                            ? CYAN.withAlpha(24) : VIOLET.withAlpha(24))
                    .borderColor(index % 2 == 0
                            ? CYAN.withAlpha(110) : VIOLET.withAlpha(110))
                    .borderWidth(1.0F).cornerRadius(12.0F);
            tile.add(mono("SNAP TARGET 0" + (index + 1)));
            scroll.add(tile);
            // Each tile is registered as a snap target aligned to the start on both axes. Tile
            // index 4, labelled 05, uses snap stop ALWAYS, so scrolling cannot pass it without
            // stopping.
            scroll.snapChild(tile, GuiScrollSnapAlign.START, GuiScrollSnapAlign.START);
        }
        overflow.add(scroll);
        overflow.add(mono("EXACT ROUNDED MASK \u00b7 STABLE GUTTER \u00b7 SNAP-STOP 05 \u00b7 MARKER NAV"));

        ContainerComponent motion = card("PHASE 6 / LIVE", "All-property animation + view transitions",
                "Modern typed properties transition alongside named ranges. ID-paired phase cards morph; new details fade in, retired details fade out, and the persistent shell stays continuously live.");
        // A keyframe animation registered under "phase-six-steps" and started with play under the
        // same name. It alternates without end over 2.4 seconds, moving translateX from 0 to 150
        // to 300 while opacity goes 0.45, 1, 0.65, and the middle keyframe carries a 6-step
        // jump-end easing.
        RectangleComponent stepped = new RectangleComponent().size(72.0F, 72.0F)
                .backgroundColor(CYAN).cornerRadius(18.0F)
                .animation("phase-six-steps", new GuiKeyframes().duration(2.4).infinite()
                        .direction(GuiAnimationDirection.ALTERNATE)
                        .composition(GuiAnimationComposition.REPLACE)
                        .from(frame -> frame.translateX(0.0F).opacity(0.45F))
                        .at(0.5F, GuiEasing.steps(6, GuiStepPosition.JUMP_END),
                                frame -> frame.translateX(150.0F).opacity(1.0F))
                        .to(frame -> frame.translateX(300.0F).opacity(0.65F)))
                .play("phase-six-steps");
        ContainerComponent motionStage = demoStage(390.0F, 150.0F);
        motionStage.add(stepped);
        motion.add(motionStage);
        motion.add(checklist(
                "Continuous, discrete, and allow-discrete transitions",
                "Typed starting styles and nonnumeric add/accumulate",
                "Cover, contain, entry, and exit view-progress ranges",
                "SYSTEM / NO_PREFERENCE / REDUCE per-view policy",
                "View-transition root, group, image-pair, old, and new pseudos"));

        page.add(generated).add(overflow).add(motion);
        return page;
    }

    /**
     * Page for the documents phase: a semantic table with a caption, header and body sections and
     * a spanning cell, a three-column balanced flow with a forced break and a spanning band, and a
     * paged container with named templates and page navigation buttons.
     */
    private ContainerComponent phaseSeven() {
        ContainerComponent page = pageGrid(3, 1);

        ContainerComponent table = card("PHASE 7 / LIVE", "Semantic retained table",
                "Automatic shared tracks, row groups, a caption, spans, baselines, and collapsed borders are laid out by the table formatting context.");
        // The caption, header section and body section are added in that order. The caption is
        // placed at the top and borders are collapsed.
        TableComponent liveTable = new TableComponent();
        liveTable.size(GuiLength.percent(100.0F), GuiLength.pixels(280.0F))
                .borderCollapse(GuiBorderCollapse.COLLAPSE)
                .captionSide(GuiCaptionSide.TOP)
                .backgroundColor(RenderColor.hex("#A8091120"));
        TableCaptionComponent caption = new TableCaptionComponent();
        caption.height(GuiLength.pixels(34.0F)).padding(8.0F);
        caption.add(mono("RETAINED RENDER PASSES").color(CYAN));
        // TableSectionComponent.header and body create the row groups. The heading row gives three
        // columns, and the later rows are sized against those tracks.
        TableSectionComponent header = TableSectionComponent.header();
        TableRowComponent headings = new TableRowComponent();
        headings.add(phaseSevenCell("PASS", true));
        headings.add(phaseSevenCell("ROLE", true));
        headings.add(phaseSevenCell("FRAGMENTS", true));
        header.add(headings);
        TableSectionComponent bodySection = TableSectionComponent.body();
        TableRowComponent rowOne = new TableRowComponent();
        rowOne.add(phaseSevenCell("Measure", false));
        rowOne.add(phaseSevenCell("Intrinsic", false));
        rowOne.add(phaseSevenCell("1", false));
        TableRowComponent rowTwo = new TableRowComponent();
        // The first cell of the second row spans, so this row fills the three heading columns with
        // only two cells.
        rowTwo.add(phaseSevenCell("Arrange + paint", false).span(1, 2));
        rowTwo.add(phaseSevenCell("N", false));
        bodySection.add(rowOne).add(rowTwo);
        liveTable.add(caption).add(header).add(bodySection);
        table.add(liveTable);
        table.add(mono("AUTO TRACKS / CAPTION / ROW GROUPS / COLSPAN / COLLAPSE"));

        ContainerComponent columns = card("PHASE 7 / LIVE", "Balanced multicolumn flow",
                "Retained children balance across three columns. A spanning band interrupts the flow and the source-to-fragment projection remains queryable.");
        // Three columns in balanced fill: the children are spread across the columns by height
        // instead of filling the first column first.
        MultiColumnComponent liveColumns = new MultiColumnComponent();
        liveColumns.columns(3).fillColumns(GuiColumnFill.BALANCE);
        liveColumns.size(GuiLength.percent(100.0F), GuiLength.pixels(350.0F))
                .columnGap(GuiLength.pixels(14.0F))
                .columnRule(new GuiBorderSide(1.0F, GuiBorderStyle.SOLID, CYAN.withAlpha(90)))
                .padding(10.0F).backgroundColor(RenderColor.hex("#A8091120"))
                .cornerRadius(14.0F);
        liveColumns.add(columnBlock("01", "Track widths resolve from count and gap.", 72.0F));
        // Forces a column break after block 02, so the next content in the flow starts in a new
        // column.
        liveColumns.add(columnBlock("02", "Forced breaks advance to the next fragmentainer.", 92.0F)
                .breakAfter(GuiBreakValue.COLUMN));
        // A column span of ALL lets this block cross every column and interrupt the balanced flow,
        // as its own text says.
        liveColumns.add(columnBlock("SPAN", "One retained band spans every column.", 48.0F)
                .columnSpan(GuiColumnSpan.ALL));
        liveColumns.add(columnBlock("03", "Rules paint between independently balanced columns.", 84.0F));
        liveColumns.add(columnBlock("04", "Fragment identity maps back to this source.", 68.0F));
        columns.add(liveColumns);
        columns.add(mono("BALANCE / RULES / COLUMN BREAKS / SPANNING ELEMENTS"));

        ContainerComponent pages = card("PHASE 7 / LIVE", "Virtualized on-screen pages",
                "Named templates supply margins and running furniture. Keyboard arrows/PageUp/PageDown or these controls navigate retained page fragments.");
        // A 340 by 250 page with 18-pixel gaps, and overscan 0, so only the current page stays
        // paint-active. The "report" template adds margins, a header built from the page number,
        // and a footer in the form "N OF M" built from the number and the count.
        PagedContainerComponent document = new PagedContainerComponent()
                .pageSize(GuiPageSize.of(340.0F, 250.0F)).pageGap(18.0F).overscanPages(0)
                .template(GuiPageTemplate.named("report", new GuiPageMargins(30.0F, 24.0F, 30.0F, 24.0F))
                        .withHeader(context -> Component.literal("RENDERLIB / " + context.pageNumber()))
                        .withFooter(context -> Component.literal(context.pageNumber()
                                + " OF " + context.pageCount())))
                .pagePaint(RenderColor.hex("#FFF2F6FF"), CYAN.withAlpha(155),
                        RenderColor.hex("#FF42506A"));
        document.size(GuiLength.percent(100.0F), GuiLength.pixels(290.0F));
        // pageName("report") must equal the name given in GuiPageTemplate.named, so that this
        // content uses the template's margins and furniture.
        document.add(pageParagraph("FRAGMENT TREE",
                "Every painted page points back to one retained application identity.", 78.0F)
                .pageName("report"));
        // breakBefore PAGE starts this paragraph on a new page, so the first two paragraphs never
        // share a page.
        document.add(pageParagraph("BREAK CONTROLS",
                "break-before starts this content on a new on-screen page.", 82.0F)
                .breakBefore(GuiBreakValue.PAGE));
        document.add(pageParagraph("VIRTUALIZED",
                "Only the current page and configured overscan window remain paint-active.", 72.0F));
        ContainerComponent pageControls = new ContainerComponent()
                .size(GuiLength.percent(100.0F), GuiLength.pixels(44.0F))
                .display(GuiDisplay.FLEX).flexDirection(GuiFlexDirection.ROW)
                .columnGap(GuiLength.pixels(8.0F));
        // The buttons share the row equally through flexGrow 1 and call previousPage and nextPage
        // on this paged container.
        pageControls.add(action("PREVIOUS PAGE", document::previousPage).flexGrow(1.0F));
        pageControls.add(action("NEXT PAGE", document::nextPage).flexGrow(1.0F));
        pages.add(document).add(pageControls);
        pages.add(mono("ON-SCREEN PAGES ONLY / PDF AND OS PRINTING EXCLUDED"));

        page.add(table).add(columns).add(pages);
        return page;
    }

    /**
     * Flips the armed flag and pushes it to the surface's "armed" custom state, which the "armed
     * state" rule turns green. The readout text changes with it. The surface keeps its identity,
     * so nothing is rebuilt.
     */
    private void toggleArmed() {
        armed = !armed;
        stateSurface.styleState("armed", armed);
        stateReadout.text(armed ? "CUSTOM STATE / ARMED" : "CUSTOM STATE / IDLE");
    }

    /**
     * Common page frame: a grid of equal fraction tracks with 14-pixel gaps inside the fixed page
     * size. For a 3-column page, if the 18-pixel padding is inside the 1432-pixel width, each
     * column is (1432 - 36 - 28) / 3 = 456 pixels wide.
     */
    private static ContainerComponent pageGrid(int columns, int rows) {
        return new ContainerComponent()
                .size(PAGE_WIDTH, PAGE_HEIGHT)
                .padding(18.0F)
                .display(GuiDisplay.GRID)
                .gridTemplate(GuiGridTemplate.builder()
                        .columns(GuiGridTrack.repeat(columns, GuiGridTrack.fraction(1.0F)))
                        .rows(GuiGridTrack.repeat(rows, GuiGridTrack.fraction(1.0F)))
                        .build())
                .columnGap(GuiLength.pixels(14.0F))
                .rowGap(GuiLength.pixels(14.0F))
                .backgroundColor(RenderColor.hex("#85070C17"))
                .borderColor(LINE)
                .borderWidth(1.0F)
                .cornerRadius(22.0F);
    }

    /**
     * Radial wash centred near the top-left that fades from cyan and violet into BACKDROP at its
     * edge, so it blends into the root's solid background colour.
     */
    private static GuiGradient showcaseBackdropGradient(boolean liveGameBackdrop) {
        // Returning null clears the gradient when select applies it, which the transparent
        // live-game backdrop needs.
        if (liveGameBackdrop) return null;
        return new GuiGradient().radial()
                .center(0.12F, 0.0F).radius(1.35F).stops(
                        new GuiGradient.Stop(0.0F, CYAN.withAlpha(36)),
                        new GuiGradient.Stop(0.38F, VIOLET.withAlpha(18)),
                        new GuiGradient.Stop(1.0F, BACKDROP));
    }

    /**
     * Returns a new gradient each time it is called, so the three phase four cards each get their
     * own instance.
     */
    private static GuiGradient phaseFourCardGradient() {
        return new GuiGradient()
                .startColor(RenderColor.hex("#A0142035"))
                .endColor(RenderColor.hex("#8809101E"))
                .angleDegrees(155.0F);
    }

    /**
     * Standard card: kicker, title and copy texts under the "phase-card" class. Padding, flex
     * column layout, paint and shadow all come from the "phase cards" rule, so the cards can be
     * restyled in the style sheet alone.
     */
    private static ContainerComponent card(String kicker, String title, String copy) {
        ContainerComponent card = new ContainerComponent().styleClass("phase-card");
        card.add(kicker(kicker));
        card.add(title(title));
        card.add(copy(copy));
        return card;
    }

    /**
     * Padded flex-column panel used by several phase one samples. Callers chain extra classes or
     * sizes onto the returned panel.
     */
    private static ContainerComponent samplePanel() {
        return new ContainerComponent()
                .padding(14.0F)
                .display(GuiDisplay.FLEX)
                .flexDirection(GuiFlexDirection.COLUMN)
                .rowGap(GuiLength.pixels(7.0F))
                .backgroundColor(RenderColor.hex("#A8091120"))
                .borderColor(LINE)
                .borderWidth(1.0F)
                .cornerRadius(15.0F);
    }

    /**
     * Fixed-size box with padding, border and rounded corners. It has no display mode, so each
     * caller sets the layout mode it demonstrates.
     */
    private static ContainerComponent demoStage(float width, float height) {
        return new ContainerComponent()
                .size(width, height)
                .padding(14.0F)
                .backgroundColor(RenderColor.hex("#B8080E1A"))
                .borderColor(LINE)
                .borderWidth(1.0F)
                .cornerRadius(16.0F);
    }

    /**
     * Tinted panel holding a title and copy. The tone string goes into TONE, and the tone rules in
     * createStyleSheet colour the chip by matching on that attribute.
     */
    private static ContainerComponent toneChip(String tone, String title, String copy) {
        ContainerComponent chip = samplePanel().styleClass("tone-chip")
                .styleAttribute(TONE, tone)
                .size(GuiLength.percent(100.0F), GuiLength.pixels(94.0F));
        chip.add(new TextComponent().font(RenderlibDemo.monoFont()).text(title)
                .width(GuiLength.percent(100.0F)).shadow(false));
        chip.add(new TextComponent().font(RenderlibDemo.demoFont()).text(copy)
                .width(GuiLength.percent(100.0F)).shadow(false));
        return chip;
    }

    /**
     * A row carrying "marker-demo", the class the "marker accent" rule matches to draw a coral
     * MARKER box before the label.
     */
    private static ContainerComponent markerRow(String label) {
        ContainerComponent row = samplePanel().styleClass("marker-demo")
                .size(GuiLength.percent(100.0F), GuiLength.pixels(62.0F))
                .display(GuiDisplay.FLEX)
                .flexDirection(GuiFlexDirection.ROW)
                .alignItems(GuiAlignment.CENTER)
                .columnGap(GuiLength.pixels(12.0F));
        row.add(mono(label));
        return row;
    }

    /**
     * One equal-growth chip per argument, so the chips share the strip's width evenly. With no
     * arguments the strip is empty.
     */
    private static ContainerComponent metricStrip(String... metrics) {
        ContainerComponent strip = new ContainerComponent()
                .size(GuiLength.percent(100.0F), GuiLength.pixels(58.0F))
                .display(GuiDisplay.FLEX)
                .flexDirection(GuiFlexDirection.ROW)
                .columnGap(GuiLength.pixels(7.0F));
        for (String metric : metrics) {
            ContainerComponent chip = new ContainerComponent()
                    .flexGrow(1.0F)
                    .height(50.0F)
                    .display(GuiDisplay.FLEX)
                    .alignItems(GuiAlignment.CENTER)
                    .justifyContent(GuiAlignment.CENTER)
                    .backgroundColor(RenderColor.hex("#990B1425"))
                    .borderColor(LINE).borderWidth(1.0F).cornerRadius(12.0F);
            chip.add(mono(metric));
            strip.add(chip);
        }
        return strip;
    }

    /**
     * Chip with a uniform border of the given style and width, a 10-pixel radius and the colour at
     * a fixed alpha, so each line style can be compared on its own.
     */
    private static ContainerComponent borderStyleChip(
            String label, GuiBorderStyle style, RenderColor color, float width) {
        ContainerComponent chip = new ContainerComponent().flexGrow(1.0F).height(64.0F)
                .padding(8.0F).display(GuiDisplay.FLEX)
                .alignItems(GuiAlignment.CENTER).justifyContent(GuiAlignment.CENTER)
                .backgroundColor(color.withAlpha(12))
                .border(GuiBorder.uniform(width, style, color.withAlpha(185), 10.0F));
        chip.add(mono(label));
        return chip;
    }

    /**
     * Flex item with a 74-pixel basis, the given grow factor and shrink 1. Its colour fills the
     * faint background and the border.
     */
    private static ContainerComponent flexItem(String label, RenderColor color, float grow) {
        ContainerComponent item = new ContainerComponent()
                .flexBasis(GuiLength.pixels(74.0F))
                .flexGrow(grow)
                .flexShrink(1.0F)
                .padding(12.0F)
                .display(GuiDisplay.FLEX)
                .alignItems(GuiAlignment.CENTER)
                .justifyContent(GuiAlignment.CENTER)
                .backgroundColor(color.withAlpha(28))
                .borderColor(color)
                .borderWidth(2.0F)
                .cornerRadius(16.0F);
        // The cast truncates the grow factor for the label, so 2.0 prints as "GROW 2". A
        // fractional factor such as 1.5 would print as 1.
        item.add(mono(label + " / GROW " + (int) grow));
        return item;
    }

    /**
     * Centred, tinted cell. It has no grid placement, which the caller adds.
     */
    private static ContainerComponent gridCell(String label, RenderColor color) {
        ContainerComponent cell = new ContainerComponent()
                .padding(10.0F)
                .display(GuiDisplay.FLEX)
                .alignItems(GuiAlignment.CENTER)
                .justifyContent(GuiAlignment.CENTER)
                .backgroundColor(color.withAlpha(24))
                .borderColor(color.withAlpha(150))
                .borderWidth(1.0F)
                .cornerRadius(12.0F);
        cell.add(mono(label));
        return cell;
    }

    /**
     * Full-width 104-pixel tile painted by the given gradient. Callers can add background layers
     * on top, as the phase three layered tile does.
     */
    private static ContainerComponent gradientTile(String label, GuiGradient gradient) {
        ContainerComponent tile = new ContainerComponent()
                .size(GuiLength.percent(100.0F), GuiLength.pixels(104.0F))
                .padding(14.0F)
                .display(GuiDisplay.FLEX)
                .alignItems(GuiAlignment.CENTER)
                .gradient(gradient)
                .borderColor(LINE)
                .borderWidth(1.0F)
                .cornerRadius(16.0F);
        tile.add(mono(label));
        return tile;
    }

    /**
     * 260-pixel tile with a large label, coloured border and 28-pixel radius. Callers attach the
     * effect being shown, such as a shadow or a glow, to the returned tile.
     */
    private static ContainerComponent effectTile(String label, RenderColor color) {
        ContainerComponent tile = new ContainerComponent()
                .size(GuiLength.percent(100.0F), GuiLength.pixels(260.0F))
                .padding(18.0F)
                .display(GuiDisplay.FLEX)
                .alignItems(GuiAlignment.CENTER)
                .justifyContent(GuiAlignment.CENTER)
                .backgroundColor(PANEL_RAISED)
                .borderColor(color)
                .borderWidth(2.0F)
                .cornerRadius(28.0F);
        tile.add(new TextComponent().font(RenderlibDemo.displayFont()).text(label)
                .textScalePixels(30.0F).color(color).shadow(false));
        return tile;
    }

    /**
     * Stacked rows, one per line, each 54 pixels tall with a dot and body text. The list height is
     * auto, so it grows with the number of lines, and no arguments give an empty list.
     */
    private static ContainerComponent checklist(String... lines) {
        ContainerComponent list = new ContainerComponent()
                .size(GuiLength.percent(100.0F), GuiLength.auto())
                .display(GuiDisplay.FLEX)
                .flexDirection(GuiFlexDirection.COLUMN)
                .rowGap(GuiLength.pixels(9.0F));
        for (String line : lines) {
            ContainerComponent row = new ContainerComponent()
                    .size(GuiLength.percent(100.0F), GuiLength.pixels(54.0F))
                    .padding(10.0F, 12.0F)
                    .display(GuiDisplay.FLEX)
                    .flexDirection(GuiFlexDirection.ROW)
                    .alignItems(GuiAlignment.CENTER)
                    .columnGap(GuiLength.pixels(10.0F))
                    .backgroundColor(RenderColor.hex("#890A1222"))
                    .cornerRadius(12.0F);
            // An 8 by 8 rectangle with a 4-pixel radius, half its side, so the bullet draws as a
            // circle.
            RectangleComponent mark = new RectangleComponent()
                    .size(8.0F, 8.0F).backgroundColor(CYAN).cornerRadius(4.0F);
            row.add(mark);
            row.add(body(line));
            list.add(row);
        }
        return list;
    }

    private static TextComponent textSample(String value, float size, RenderColor color) {
        return new TextComponent().font(RenderlibDemo.demoFont()).text(value)
                .textScalePixels(size).color(color).shadow(false);
    }

    private static ContainerComponent tableCell(String value, boolean header) {
        ContainerComponent cell = new ContainerComponent()
                .padding(8.0F).display(GuiDisplay.FLEX)
                .alignItems(GuiAlignment.CENTER).justifyContent(GuiAlignment.CENTER)
                .backgroundColor(header ? CYAN.withAlpha(30) : RenderColor.hex("#A80A1324"))
                .borderColor(header ? CYAN.withAlpha(120) : LINE).borderWidth(1.0F)
                .cornerRadius(8.0F);
        cell.add(header ? mono(value).color(CYAN) : body(value));
        return cell;
    }

    /**
     * Table cell for phase seven. Header cells are 48 pixels tall with cyan paint and mono text,
     * body cells 56 pixels with body text. cell.header marks the cell as a heading, beyond how it
     * looks.
     */
    private static TableCellComponent phaseSevenCell(String value, boolean header) {
        TableCellComponent cell = new TableCellComponent();
        cell.height(GuiLength.pixels(header ? 48.0F : 56.0F)).padding(8.0F)
                .backgroundColor(header ? CYAN.withAlpha(30) : RenderColor.hex("#A80A1324"))
                .borderColor(header ? CYAN.withAlpha(120) : LINE).borderWidth(1.0F);
        cell.header(header);
        cell.add(header ? mono(value).color(CYAN) : body(value));
        return cell;
    }

    /**
     * Column-flow block of a fixed height with a cyan number and small body text. The heights
     * differ per block so that balancing has uneven content to distribute.
     */
    private static ContainerComponent columnBlock(String number, String value, float height) {
        ContainerComponent block = new ContainerComponent()
                .height(GuiLength.pixels(height)).padding(8.0F)
                .backgroundColor(RenderColor.hex("#8A12203A")).borderColor(LINE)
                .borderWidth(1.0F).cornerRadius(9.0F);
        block.add(mono(number).color(CYAN));
        block.add(body(value).textScalePixels(11.0F));
        return block;
    }

    /**
     * Fixed-height paragraph for the paged container, with dark text on the light page paint.
     * Callers chain break or page-name settings onto it.
     */
    private static ContainerComponent pageParagraph(String heading, String value, float height) {
        ContainerComponent paragraph = new ContainerComponent()
                .height(GuiLength.pixels(height)).padding(7.0F);
        paragraph.add(new TextComponent().font(RenderlibDemo.monoFont()).text(heading)
                .textScalePixels(9.0F).color(RenderColor.hex("#FF247A99")).shadow(false));
        paragraph.add(new TextComponent().font(RenderlibDemo.demoFont()).text(value)
                .width(GuiLength.percent(100.0F)).textScalePixels(11.0F)
                .color(RenderColor.hex("#FF27344B")).shadow(false));
        return paragraph;
    }

    private static ContainerComponent pageSheet(String number, RenderColor accent) {
        ContainerComponent sheet = new ContainerComponent()
                .size(170.0F, 250.0F)
                .padding(16.0F)
                .display(GuiDisplay.FLEX)
                .flexDirection(GuiFlexDirection.COLUMN)
                .rowGap(GuiLength.pixels(10.0F))
                .backgroundColor(RenderColor.hex("#FFE9EEF8"))
                .borderColor(accent)
                .borderWidth(2.0F)
                .cornerRadius(8.0F)
                .boxShadow(new GuiShadow()
                        .color(RenderColor.hex("#88000000"))
                        .blur(14.0F).offset(0.0F, 8.0F));
        sheet.add(new TextComponent().font(RenderlibDemo.monoFont()).text("PAGE " + number)
                .textScalePixels(10.0F).color(RenderColor.hex("#FF172033")).shadow(false));
        for (int line = 0; line < 5; line++) {
            sheet.add(new RectangleComponent()
                    .size(GuiLength.percent(line == 4 ? 58.0F : 100.0F), GuiLength.pixels(8.0F))
                    .backgroundColor(line == 0 ? accent : RenderColor.hex("#4435415A"))
                    .cornerRadius(4.0F));
        }
        return sheet;
    }

    /**
     * Full-width 54-pixel cyan button with dark label text. The Runnable is passed to onPress as
     * given, and phase four passes one that does nothing.
     */
    private static ButtonComponent action(String label, Runnable action) {
        ButtonComponent button = new ButtonComponent();
        button.text(label);
        button.font(RenderlibDemo.demoFont());
        button.onPress(action);
        button.size(GuiLength.percent(100.0F), GuiLength.pixels(54.0F));
        button.backgroundColor(CYAN);
        button.borderColor(CYAN.withAlpha(170));
        button.borderWidth(1.0F);
        button.cornerRadius(14.0F);
        button.labelComponent().textScalePixels(12.0F).color(RenderColor.hex("#FF06111B"));
        return button;
    }

    /**
     * The text helpers below differ only in their style class and font. Colour, size and spacing
     * come from the matching "foundation" rule.
     */
    private static TextComponent kicker(String value) {
        return new TextComponent().styleClass("phase-kicker").font(RenderlibDemo.monoFont())
                .text(value).width(GuiLength.percent(100.0F)).shadow(false);
    }

    private static TextComponent title(String value) {
        return new TextComponent().styleClass("phase-title").font(RenderlibDemo.displayFont())
                .text(value).width(GuiLength.percent(100.0F)).shadow(false);
    }

    private static TextComponent copy(String value) {
        return new TextComponent().styleClass("phase-copy").font(RenderlibDemo.demoFont())
                .text(value).width(GuiLength.percent(100.0F)).shadow(false);
    }

    /**
     * Both helpers fill their parent's width. Callers such as the phase six list items change the
     * width afterwards.
     */
    private static TextComponent body(String value) {
        return new TextComponent().styleClass("phase-body").font(RenderlibDemo.demoFont())
                .text(value).width(GuiLength.percent(100.0F)).shadow(false);
    }

    private static TextComponent mono(String value) {
        return new TextComponent().styleClass("phase-mono").font(RenderlibDemo.monoFont())
                .text(value).width(GuiLength.percent(100.0F)).shadow(false);
    }

    /**
     * Builds the shared sheet. Four layers are declared in order, and every rule names one of
     * them, so a misspelled layer name would put a rule in the wrong place or none. Selectors
     * refer to the style classes, the TONE attribute, the custom states "selected" and "armed",
     * and the "phase-page" transition name used elsewhere in this class.
     */
    private static GuiStyleSheet createStyleSheet() {
        // The layer order is fixed here once. Base text rules, component rules, state rules and
        // generated-content rules are kept in the four layers in that order.
        GuiStyleSheet sheet = new GuiStyleSheet()
                .layer("foundation").layer("components").layer("states").layer("generated");

        // The root rule sets the default text colour and 12-pixel scale, which text without its
        // own rule inherits.
        sheet.rule("foundation", "root typography", GuiSelector.any().pseudoClass(GuiPseudoClass.ROOT),
                style -> style.color(TEXT).textScalePixels(12.0F));
        sheet.rule("foundation", "kicker", GuiSelector.styleClass("phase-kicker"),
                style -> style.color(CYAN).textScalePixels(9.0F).letterSpacing(1.2F));
        sheet.rule("foundation", "title", GuiSelector.styleClass("phase-title"),
                style -> style.color(TEXT).textScalePixels(25.0F).lineHeight(1.06F));
        sheet.rule("foundation", "copy", GuiSelector.styleClass("phase-copy"),
                style -> style.color(MUTED).textScalePixels(10.5F).lineHeight(1.28F));
        sheet.rule("foundation", "body", GuiSelector.styleClass("phase-body"),
                style -> style.color(MUTED).textScalePixels(11.0F).lineHeight(1.20F));
        sheet.rule("foundation", "mono", GuiSelector.styleClass("phase-mono"),
                style -> style.color(QUIET).textScalePixels(9.0F).letterSpacing(0.6F));

        // The rail and footer rules use border-box sizing with 100 percent width, so their padding
        // and border stay inside the rail's grid column.
        sheet.rule("components", "navigation rail", GuiSelector.styleClass("navigation-rail"),
                style -> style.width(GuiLength.percent(100.0F))
                        .boxSizing(GuiBoxSizing.BORDER_BOX)
                        .padding(18.0F)
                        .backgroundColor(RenderColor.hex("#B20A1120"))
                        .borderColor(LINE).borderWidth(1.0F).cornerRadius(22.0F));
        sheet.rule("components", "navigation footer", GuiSelector.styleClass("navigation-footer"),
                style -> style.width(GuiLength.percent(100.0F))
                        .boxSizing(GuiBoxSizing.BORDER_BOX)
                        .padding(12.0F)
                        .backgroundColor(RenderColor.hex("#78070D19"))
                        .borderColor(LINE).borderWidth(1.0F).cornerRadius(15.0F));
        sheet.rule("components", "phase navigation", GuiSelector.styleClass("phase-nav"),
                style -> style.width(GuiLength.percent(100.0F))
                        .height(GuiLength.pixels(62.0F))
                        .boxSizing(GuiBoxSizing.BORDER_BOX)
                        .padding(13.0F, 16.0F, 13.0F, 16.0F)
                        .backgroundColor(RenderColor.hex("#990B1424"))
                        .borderColor(RenderColor.hex("#26FFFFFF"))
                        .borderWidth(1.0F).cornerRadius(14.0F));
        sheet.rule("components", "close action", GuiSelector.styleClass("close-demo"),
                style -> style.width(GuiLength.percent(100.0F))
                        .height(GuiLength.pixels(48.0F))
                        .boxSizing(GuiBoxSizing.BORDER_BOX)
                        .backgroundColor(CORAL.withAlpha(24))
                        .borderColor(CORAL.withAlpha(95))
                        .borderWidth(1.0F).cornerRadius(13.0F));
        sheet.rule("components", "phase cards", GuiSelector.styleClass("phase-card"),
                style -> style.padding(20.0F)
                        .display(GuiDisplay.FLEX)
                        .flexDirection(GuiFlexDirection.COLUMN)
                        .rowGap(GuiLength.pixels(12.0F))
                        .backgroundColor(PANEL)
                        .gradient(new GuiGradient()
                                .startColor(RenderColor.hex("#F0142035"))
                                .endColor(RenderColor.hex("#F009101E"))
                                .angleDegrees(155.0F))
                        .borderColor(LINE).borderWidth(1.0F).cornerRadius(20.0F)
                        .boxShadow(new GuiShadow()
                                .color(RenderColor.hex("#5C000000"))
                                .blur(14.0F)
                                .offset(0.0F, 8.0F)));
        // Matches only the phase four target card, which also sets its own background and gradient
        // on the component itself.
        sheet.rule("components", "live game backdrop card",
                GuiSelector.styleClass("backdrop-demo-card"),
                style -> style.backgroundColor(RenderColor.hex("#08000000")).gradient(null));
        sheet.rule("components", "state surface", GuiSelector.styleClass("state-surface"),
                style -> style.color(MUTED)
                        .backgroundColor(RenderColor.hex("#A70A1324"))
                        .borderColor(LINE).borderWidth(1.0F).cornerRadius(16.0F));
        sheet.rule("components", "tone chips", GuiSelector.styleClass("tone-chip"),
                style -> style.color(MUTED));
        // The attribute rules add a condition to the "tone-chip" selector, so the chips they match
        // also match the plain "tone chips" rule above.
        sheet.rule("components", "cyan typed tone",
                GuiSelector.styleClass("tone-chip").attributeEquals(TONE, "cyan"),
                style -> style.color(CYAN).backgroundColor(CYAN.withAlpha(18)).borderColor(CYAN.withAlpha(90)));
        sheet.rule("components", "violet typed tone",
                GuiSelector.styleClass("tone-chip").attributeEquals(TONE, "violet"),
                style -> style.color(VIOLET).backgroundColor(VIOLET.withAlpha(18)).borderColor(VIOLET.withAlpha(90)));
        sheet.rule("components", "inheritance sample", GuiSelector.styleClass("inherit-demo"),
                style -> style.color(GREEN).textScalePixels(13.0F));

        // Matches the "selected" custom state that select sets on exactly one navigation button at
        // a time. The hover rule below matches the same class on pointer hover.
        sheet.rule("states", "selected navigation", GuiSelector.styleClass("phase-nav").customState("selected"),
                style -> style.backgroundColor(CYAN.withAlpha(24))
                        .borderColor(CYAN)
                        .boxGlow(new GuiGlow().color(CYAN.withAlpha(45)).blur(9.0F)));
        sheet.rule("states", "navigation hover", GuiSelector.styleClass("phase-nav").pseudoClass(GuiPseudoClass.HOVER),
                style -> style.backgroundColor(VIOLET.withAlpha(20)).borderColor(VIOLET.withAlpha(120)));
        // Matches the "armed" state that toggleArmed sets on stateSurface, switching its text,
        // fill, border and glow to green.
        sheet.rule("states", "armed state", GuiSelector.styleClass("state-surface").customState("armed"),
                style -> style.color(GREEN)
                        .backgroundColor(GREEN.withAlpha(22))
                        .borderColor(GREEN)
                        .boxGlow(new GuiGlow().color(GREEN.withAlpha(52)).blur(12.0F)));
        sheet.rule("states", "state action hover",
                GuiSelector.styleClass("state-action").pseudoClass(GuiPseudoClass.HOVER),
                style -> style.boxGlow(new GuiGlow().color(CYAN.withAlpha(72)).blur(10.0F)));
        sheet.rule("states", "phase five placeholder",
                GuiSelector.styleClass("phase-five-input").pseudoElement(GuiPseudoElement.PLACEHOLDER),
                style -> style.color(CYAN.withAlpha(150)));
        sheet.rule("states", "phase five selection",
                GuiSelector.styleClass("phase-five-input").pseudoElement(GuiPseudoElement.SELECTION),
                style -> style.backgroundColor(VIOLET.withAlpha(145)).color(TEXT));
        // Applies only to the block-caret input: a 9-pixel green block caret with a custom blink
        // given as a GuiCaretAnimation.
        sheet.rule("states", "phase five block caret",
                GuiSelector.styleClass("phase-five-block-caret").pseudoElement(GuiPseudoElement.CARET),
                style -> style.caretStyle(GuiCaretStyle.DEFAULT
                        .shape(GuiCaretStyle.Shape.BLOCK)
                        .paint(GuiTextPaint.solid(GREEN.withAlpha(185)))
                        .width(9.0F)
                        .animation(new GuiCaretAnimation(0.90, 0.62F, 0.0))));
        // The highlight pseudo-element is selected by the name "feature", which must equal the
        // name given to highlight in phaseFive.
        sheet.rule("states", "phase five named highlight",
                GuiSelector.styleClass("phase-five-highlight")
                        .pseudoElement(GuiPseudoElement.highlight("feature")),
                style -> style.backgroundColor(CYAN.withAlpha(72)).color(TEXT));

        // BEFORE and AFTER rules give the generated-demo row a glowing 16-pixel dot and a 48 by 4
        // violet bar around its source text.
        sheet.rule("generated", "before accent",
                GuiSelector.styleClass("generated-demo").pseudoElement(GuiPseudoElement.BEFORE),
                style -> style.size(16.0F, 16.0F)
                        .backgroundColor(CYAN)
                        .cornerRadius(8.0F)
                        .boxGlow(new GuiGlow().color(CYAN.withAlpha(90)).blur(7.0F)));
        sheet.rule("generated", "after accent",
                GuiSelector.styleClass("generated-demo").pseudoElement(GuiPseudoElement.AFTER),
                style -> style.size(48.0F, 4.0F).backgroundColor(VIOLET).cornerRadius(2.0F));
        sheet.rule("generated", "marker accent",
                GuiSelector.styleClass("marker-demo").pseudoElement(GuiPseudoElement.MARKER),
                style -> style.size(10.0F, 10.0F)
                        .backgroundColor(CORAL)
                        .cornerRadius(5.0F));
        // Styles the automatic markers of the phase six list. The marker text comes from the
        // additive counter style.
        sheet.rule("generated", "phase six automatic marker",
                GuiSelector.styleClass("phase-six-item").pseudoElement(GuiPseudoElement.MARKER),
                style -> style.color(CYAN).textScalePixels(11.0F));
        // The AFTER content is " / " followed by the item's TONE value, or "READY" when the
        // attribute is not set. With the values set in phaseSix, items read " / LIVE" and " /
        // RETAINED".
        sheet.rule("generated", "phase six generated attribute suffix",
                GuiSelector.styleClass("phase-six-item").pseudoElement(GuiPseudoElement.AFTER),
                style -> style.content(GuiGeneratedContent.builder()
                                .text(" / ").attribute(TONE, "READY").build())
                        .display(GuiDisplay.INLINE)
                        .color(QUIET).textScalePixels(8.0F));
        // The radius of 999 is far larger than any of these small parts, so tracks, thumbs and
        // markers draw with fully rounded ends.
        sheet.rule("generated", "phase six scrollbar track",
                GuiSelector.styleClass("phase-six-scroll").pseudoElement(GuiPseudoElement.SCROLLBAR_TRACK),
                style -> style.backgroundColor(RenderColor.hex("#661D2A3E")).cornerRadius(999.0F));
        sheet.rule("generated", "phase six scrollbar thumb",
                GuiSelector.styleClass("phase-six-scroll").pseudoElement(GuiPseudoElement.SCROLLBAR_THUMB),
                style -> style.backgroundColor(CYAN).cornerRadius(999.0F));
        sheet.rule("generated", "phase six marker group",
                GuiSelector.styleClass("phase-six-scroll").pseudoElement(GuiPseudoElement.SCROLL_MARKER_GROUP),
                style -> style.backgroundColor(RenderColor.hex("#66121D2C")).cornerRadius(999.0F));
        sheet.rule("generated", "phase six markers",
                GuiSelector.styleClass("phase-six-scroll").pseudoElement(GuiPseudoElement.SCROLL_MARKER),
                style -> style.backgroundColor(VIOLET.withAlpha(170)).cornerRadius(999.0F));
        sheet.rule("generated", "phase six marker buttons",
                GuiSelector.styleClass("phase-six-scroll").pseudoElement(GuiPseudoElement.SCROLL_BUTTON),
                style -> style.backgroundColor(CYAN.withAlpha(110)).cornerRadius(999.0F));
        // These four rules target the view-transition pseudo-elements named "phase-page" under the
        // "phase-page-host" class, both taken from pageHost. Each sets opacity to 1.
        sheet.rule("generated", "phase page view transition old",
                GuiSelector.styleClass("phase-page-host")
                        .pseudoElement(GuiPseudoElement.viewTransitionOld("phase-page")),
                style -> style.opacity(1.0F));
        sheet.rule("generated", "phase page view transition group",
                GuiSelector.styleClass("phase-page-host")
                        .pseudoElement(GuiPseudoElement.viewTransitionGroup("phase-page")),
                style -> style.opacity(1.0F));
        sheet.rule("generated", "phase page view transition image pair",
                GuiSelector.styleClass("phase-page-host")
                        .pseudoElement(GuiPseudoElement.viewTransitionImagePair("phase-page")),
                style -> style.opacity(1.0F));
        sheet.rule("generated", "phase page view transition new",
                GuiSelector.styleClass("phase-page-host")
                        .pseudoElement(GuiPseudoElement.viewTransitionNew("phase-page")),
                style -> style.opacity(1.0F));

        return sheet;
    }

    /**
     * One constant per showcase page, in navigation order. Each holds the number that initialPhase
     * parses, the rail label, the header title and description, and a delivery status that sets
     * the status pill's text and colour.
     */
    private enum Phase {
        ONE("01", "Style tree", "Style tree, inheritance, states, and pseudo-elements",
                "Typed cascade, semantic state, generated boxes, and invalidation tracing.", DeliveryStatus.COMPLETE),
        TWO("02", "Layout", "Intrinsic sizing, layout, and positioning",
                "Block/inline formatting, Flexbox, Grid, containing blocks, anchors, and final fragments.", DeliveryStatus.COMPLETE),
        THREE("03", "Images + paint", "Unified images, gradients, borders, and retained SVG",
                "Current gradient and asset foundations beside the next immutable paint-model targets.", DeliveryStatus.FOUNDATION),
        FOUR("04", "Compositing", "Transforms, masks, filters, and backdrops",
                "Projective transforms, curved paths, pooled masks/filters/backdrops, painted clips, and graph statistics.", DeliveryStatus.FOUNDATION),
        FIVE("05", "Typography", "Fonts, text rasterization, carets, and highlights",
                "WOFF/WOFF2, real LCD coverage, selective remote lifecycle, and foreground-aware editing paint.", DeliveryStatus.FOUNDATION),
        SIX("06", "Interaction", "Generated content, scrolling, and animation completion",
                "Typed generated data, counter scope, two-axis scrolling, timelines, composition, and motion policy.", DeliveryStatus.COMPLETE),
        SEVEN("07", "Documents", "Tables, columns, fragmentation, and on-screen pages",
                "Explicit structural previews for the future fragment-tree and paged-container phase.", DeliveryStatus.PLANNED);

        /**
         * Two-digit strings such as "01". initialPhase parses them with Integer.parseInt, so each
         * must stay numeric, and each should be unique, because the first match wins.
         */
        private final String number;
        private final String shortTitle;
        private final String title;
        private final String description;
        private final DeliveryStatus status;

        Phase(String number, String shortTitle, String title, String description, DeliveryStatus status) {
            this.number = number;
            this.shortTitle = shortTitle;
            this.title = title;
            this.description = description;
            this.status = status;
        }
    }

    /**
     * The label shows in the header kicker and the status pill. The colour tints the pill's text,
     * fill and border through withAlpha in select.
     */
    private enum DeliveryStatus {
        COMPLETE("IMPLEMENTED", GREEN),
        FOUNDATION("FOUNDATION", GOLD),
        PLANNED("PLANNED", VIOLET);

        private final String label;
        private final RenderColor color;

        DeliveryStatus(String label, RenderColor color) {
            this.label = label;
            this.color = color;
        }
    }
}
