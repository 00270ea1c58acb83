/*
 * Holds one immutable bundle of text settings: font choice, OpenType variation axes and feature
 * tags, paint, stroke, shadows, decorations, and line-layout rules. Callers fill a mutable nested
 * Builder, and build() passes it to the private constructor. The constructor rejects nulls and
 * non-finite numbers, clamps ranged values, and copies collections into unmodifiable ones.
 * toBuilder() and the with-methods copy a style's values into a fresh Builder and rebuild it, so
 * every derived style goes through the same validation. Builder helpers such as caps, numeric and
 * eastAsian turn high-level choices into entries of the four-character feature map.
 */
package com.lannonia.api.gui;

import com.lannonia.api.RenderColor;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Immutable typography and paint description. */
public final class GuiTextStyle {
    /**
     * Built from the Builder's field initialisers, so it carries size 18, weight 400, line height
     * 1.2, tab size 8, unlimited lines and every FontSynthesis kind enabled.
     */
    public static final GuiTextStyle DEFAULT = builder().build();

    private final GuiFontFamily family;
    private final float fontSize;
    private final float weight;
    private final float stretch;
    private final FontSlant slant;
    private final float obliqueAngleDegrees;
    private final OpticalSizing opticalSizing;
    private final Map<String,Float> variationAxes;
    private final Float sizeAdjust;
    private final Set<FontSynthesis> synthesis;
    private final Locale locale;
    private final boolean kerning;
    private final Map<String,Integer> features;
    private final GuiTextPaint paint;
    private final GuiTextStroke stroke;
    private final List<GuiTextShadow> shadows;
    private final List<GuiTextDecoration> decorations;
    private final Direction direction;
    private final WhiteSpace whiteSpace;
    private final WordBreak wordBreak;
    private final OverflowWrap overflowWrap;
    private final int tabSize;
    private final float letterSpacing;
    private final float wordSpacing;
    private final float lineHeight;
    private final float textIndent;
    private final TextTransform textTransform;
    private final TextAlign textAlign;
    private final TextAlignLast textAlignLast;
    private final int maxLines;
    private final boolean clip;
    private final String ellipsis;
    private final GuiTextAntialiasing antialiasing;

    /**
     * Checks run in field order and throw on the first bad value, so a builder with several errors
     * reports only the earliest one. Every reference field must be non-null except stroke and
     * sizeAdjust, which stay null when unset.
     */
    private GuiTextStyle(Builder builder) {
        this.family = Objects.requireNonNull(builder.family, "family");
        this.fontSize = finitePositive(builder.fontSize, "fontSize");
        // Out-of-range weights are pulled to the nearest bound instead of rejected: 1200 becomes
        // 1000 and 0 becomes 1. NaN or infinity still throws inside clamp before any clamping.
        this.weight = clamp(builder.weight, 1F, 1000F);
        // A stretch of 3 is stored as 2, and 0.25 is stored as 0.5.
        this.stretch = clamp(builder.stretch, 0.5F, 2F);
        this.slant = Objects.requireNonNull(builder.slant, "slant");
        // The angle is clamped even when slant is not OBLIQUE, so the value kept in a NORMAL or
        // ITALIC style is still within -90 to 90.
        this.obliqueAngleDegrees = clamp(builder.obliqueAngleDegrees, -90F, 90F);
        this.opticalSizing = Objects.requireNonNull(builder.opticalSizing, "opticalSizing");
        this.variationAxes = validateTagMap(builder.variationAxes, "variation axis");
        // Null means "not set" and is kept as null. A set value must be finite and above zero, so
        // 0 or -1 throws IllegalArgumentException.
        this.sizeAdjust = builder.sizeAdjust == null ? null : finitePositive(builder.sizeAdjust, "sizeAdjust");
        // The builder may hold any Set implementation, including the ArrayList-free default
        // EnumSet. The helper turns it into an unmodifiable copy.
        this.synthesis = immutableEnumSet(builder.synthesis, FontSynthesis.class);
        this.locale = Objects.requireNonNull(builder.locale, "locale");
        this.kerning = builder.kerning;
        this.features = validateFeatureMap(builder.features);
        this.paint = Objects.requireNonNull(builder.paint, "paint");
        this.stroke = builder.stroke;
        // List.copyOf throws NullPointerException on a null list or a null element, so a style
        // never holds null shadows or decorations.
        this.shadows = List.copyOf(builder.shadows);
        this.decorations = List.copyOf(builder.decorations);
        this.direction = Objects.requireNonNull(builder.direction, "direction");
        this.whiteSpace = Objects.requireNonNull(builder.whiteSpace, "whiteSpace");
        this.wordBreak = Objects.requireNonNull(builder.wordBreak, "wordBreak");
        this.overflowWrap = Objects.requireNonNull(builder.overflowWrap, "overflowWrap");
        // Clamped into 1 to 64, so 0 or a negative value becomes 1 and 100 becomes 64.
        this.tabSize = Math.max(1, Math.min(64, builder.tabSize));
        this.letterSpacing = finite(builder.letterSpacing, "letterSpacing");
        this.wordSpacing = finite(builder.wordSpacing, "wordSpacing");
        this.lineHeight = finitePositive(builder.lineHeight, "lineHeight");
        this.textIndent = finite(builder.textIndent, "textIndent");
        this.textTransform = Objects.requireNonNull(builder.textTransform, "textTransform");
        this.textAlign = Objects.requireNonNull(builder.textAlign, "textAlign");
        this.textAlignLast = Objects.requireNonNull(builder.textAlignLast, "textAlignLast");
        // Zero or any negative count means no limit and is stored as Integer.MAX_VALUE. Because of
        // this, maxLines(0) and maxLines(-5) build styles that are equal to each other.
        this.maxLines = builder.maxLines <= 0 ? Integer.MAX_VALUE : builder.maxLines;
        this.clip = builder.clip;
        // Only null is rejected. An empty string is accepted as it stands.
        this.ellipsis = Objects.requireNonNull(builder.ellipsis, "ellipsis");
        this.antialiasing = Objects.requireNonNull(builder.antialiasing, "antialiasing");
    }

    public enum FontSlant { NORMAL, ITALIC, OBLIQUE }
    public enum OpticalSizing { AUTO, NONE }
    public enum FontSynthesis { WEIGHT, STYLE, SMALL_CAPS, POSITION }
    public enum Direction { AUTO, LTR, RTL }
    public enum WhiteSpace { NORMAL, NOWRAP, PRE, PRE_WRAP, PRE_LINE, BREAK_SPACES }
    public enum WordBreak { NORMAL, BREAK_ALL, KEEP_ALL }
    public enum OverflowWrap { NORMAL, ANYWHERE }
    public enum TextTransform { NONE, UPPERCASE, LOWERCASE, CAPITALIZE }
    public enum TextAlign { START, END, LEFT, RIGHT, CENTER, JUSTIFY }
    public enum TextAlignLast { AUTO, START, END, LEFT, RIGHT, CENTER, JUSTIFY }
    public enum Caps { NORMAL, SMALL, ALL_SMALL, PETITE, ALL_PETITE, UNICASE, TITLING }
    public enum NumericFigure { NORMAL, LINING, OLDSTYLE }
    public enum NumericSpacing { NORMAL, PROPORTIONAL, TABULAR }
    public enum NumericFraction { NORMAL, DIAGONAL, STACKED }
    public enum EastAsianVariant { NORMAL, JIS78, JIS83, JIS90, JIS04, SIMPLIFIED, TRADITIONAL }
    public enum EastAsianWidth { NORMAL, FULL, PROPORTIONAL }

    public static Builder builder() { return new Builder(); }
    public Builder toBuilder() { return new Builder(this); }

    public GuiFontFamily family() { return family; }
    public float fontSize() { return fontSize; }
    public float weight() { return weight; }
    public float stretch() { return stretch; }
    public FontSlant slant() { return slant; }
    public float obliqueAngleDegrees() { return obliqueAngleDegrees; }
    public OpticalSizing opticalSizing() { return opticalSizing; }
    public Map<String,Float> variationAxes() { return variationAxes; }
    public Float sizeAdjust() { return sizeAdjust; }
    public Set<FontSynthesis> synthesis() { return synthesis; }
    public Locale locale() { return locale; }
    public boolean kerning() { return kerning; }
    public Map<String,Integer> features() { return features; }
    public GuiTextPaint paint() { return paint; }
    public GuiTextStroke stroke() { return stroke; }
    public List<GuiTextShadow> shadows() { return shadows; }
    public List<GuiTextDecoration> decorations() { return decorations; }
    public Direction direction() { return direction; }
    public WhiteSpace whiteSpace() { return whiteSpace; }
    public WordBreak wordBreak() { return wordBreak; }
    public OverflowWrap overflowWrap() { return overflowWrap; }
    public int tabSize() { return tabSize; }
    public float letterSpacing() { return letterSpacing; }
    public float wordSpacing() { return wordSpacing; }
    public float lineHeight() { return lineHeight; }
    public float textIndent() { return textIndent; }
    public TextTransform textTransform() { return textTransform; }
    public TextAlign textAlign() { return textAlign; }
    public TextAlignLast textAlignLast() { return textAlignLast; }
    public int maxLines() { return maxLines; }
    public boolean clip() { return clip; }
    public String ellipsis() { return ellipsis; }
    public GuiTextAntialiasing antialiasing() { return antialiasing; }

    public GuiTextStyle withFamily(GuiFontFamily value) { return toBuilder().family(value).build(); }
    public GuiTextStyle withFontSize(float value) { return toBuilder().fontSize(value).build(); }
    public GuiTextStyle withWeight(float value) { return toBuilder().weight(value).build(); }
    public GuiTextStyle withPaint(GuiTextPaint value) { return toBuilder().paint(value).build(); }
    public GuiTextStyle withLetterSpacing(float value) { return toBuilder().letterSpacing(value).build(); }
    public GuiTextStyle withLineHeight(float value) { return toBuilder().lineHeight(value).build(); }

    /**
     * Floats go through Float.compare, which treats 0.0 and -0.0 as different values. NaN cannot
     * reach these fields because the constructor rejects it.
     */
    @Override public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof GuiTextStyle other)) return false;
        // Font families are compared by identity; everything else by value.
        return family == other.family
                && Float.compare(fontSize, other.fontSize) == 0 && Float.compare(weight, other.weight) == 0
                && Float.compare(stretch, other.stretch) == 0 && slant == other.slant
                && Float.compare(obliqueAngleDegrees, other.obliqueAngleDegrees) == 0
                && opticalSizing == other.opticalSizing && variationAxes.equals(other.variationAxes)
                && Objects.equals(sizeAdjust, other.sizeAdjust) && synthesis.equals(other.synthesis)
                && locale.equals(other.locale) && kerning == other.kerning && features.equals(other.features)
                && paint.equals(other.paint) && Objects.equals(stroke, other.stroke)
                && shadows.equals(other.shadows) && decorations.equals(other.decorations)
                && direction == other.direction && whiteSpace == other.whiteSpace
                && wordBreak == other.wordBreak && overflowWrap == other.overflowWrap && tabSize == other.tabSize
                && Float.compare(letterSpacing, other.letterSpacing) == 0
                && Float.compare(wordSpacing, other.wordSpacing) == 0
                && Float.compare(lineHeight, other.lineHeight) == 0
                && Float.compare(textIndent, other.textIndent) == 0 && textTransform == other.textTransform
                && textAlign == other.textAlign && textAlignLast == other.textAlignLast
                && maxLines == other.maxLines && clip == other.clip && ellipsis.equals(other.ellipsis)
                && antialiasing == other.antialiasing;
    }

    @Override public int hashCode() {
        // Hashes the family's identity hash instead of its own hashCode, matching the identity
        // comparison in equals. Otherwise two equal styles could get different hashes. Floats are
        // boxed here, and Float.hashCode agrees with Float.compare equality.
        return Objects.hash(System.identityHashCode(family), fontSize, weight, stretch, slant,
                obliqueAngleDegrees, opticalSizing, variationAxes, sizeAdjust, synthesis, locale, kerning,
                features, paint, stroke, shadows, decorations, direction, whiteSpace, wordBreak, overflowWrap,
                tabSize, letterSpacing, wordSpacing, lineHeight, textIndent, textTransform, textAlign,
                textAlignLast, maxLines, clip, ellipsis, antialiasing);
    }

    /**
     * Each tag is checked with validateTag and each value must be non-null and finite. For
     * example, {"wght": 700} passes, while {"wght": NaN} or {"wg": 1} throws. The first bad entry
     * met during iteration aborts the whole map. The result comes from Map.copyOf, so it is
     * unmodifiable and its iteration order is unspecified.
     */
    static Map<String,Float> validateTagMap(Map<String,Float> input, String label) {
        Objects.requireNonNull(input, label + " map");
        LinkedHashMap<String,Float> result = new LinkedHashMap<>();
        input.forEach((tag, value) -> {
            String normalized = validateTag(tag);
            if (value == null || !Float.isFinite(value)) throw new IllegalArgumentException(label + " value must be finite: " + tag);
            result.put(normalized, value);
        });
        return Map.copyOf(result);
    }

    /**
     * Same tag checks as validateTagMap, but any integer value is allowed, including 0 and
     * negatives. Only a null value is rejected.
     */
    private static Map<String,Integer> validateFeatureMap(Map<String,Integer> input) {
        Objects.requireNonNull(input, "feature map");
        LinkedHashMap<String,Integer> result = new LinkedHashMap<>();
        input.forEach((tag, value) -> result.put(validateTag(tag), Objects.requireNonNull(value, "feature value")));
        return Map.copyOf(result);
    }

    /**
     * Length and content checks only: "liga" passes unchanged, while "lig", "ligas" or a tag
     * containing a tab or a non-ASCII letter throws. The tag is returned as given, with no case
     * folding or padding, so "LIGA" and "liga" stay distinct keys.
     */
    static String validateTag(String tag) {
        Objects.requireNonNull(tag, "OpenType tag");
        if (tag.length() != 4 || tag.chars().anyMatch(value -> value < 0x20 || value > 0x7E)) {
            throw new IllegalArgumentException("OpenType tags must contain exactly four printable ASCII characters: " + tag);
        }
        return tag;
    }

    /**
     * EnumSet.copyOf throws IllegalArgumentException when handed an empty collection that is not
     * already an EnumSet, because it cannot infer the element type. The isEmpty branch avoids that
     * case. A null source or null element ends in NullPointerException.
     */
    private static <E extends Enum<E>> Set<E> immutableEnumSet(Set<E> source, Class<E> type) {
        return source.isEmpty() ? Set.of() : Set.copyOf(EnumSet.copyOf(source));
    }

    private static float finite(float value, String name) {
        if (!Float.isFinite(value)) throw new IllegalArgumentException(name + " must be finite");
        return value;
    }

    private static float finitePositive(float value, String name) {
        if (!Float.isFinite(value) || value <= 0F) throw new IllegalArgumentException(name + " must be finite and positive");
        return value;
    }

    /**
     * NaN and infinities throw before the bounds apply, so clamping never has to handle them. With
     * min 1 and max 1000, an input of 1500 becomes 1000.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, finite(value, "numeric style value")));
    }

    /**
     * Setters store values as given without checking them. Every rule is applied only in build(),
     * so a bad value shows up there and not at the setter call. A Builder is plain mutable state
     * with no synchronisation.
     */
    public static final class Builder {
        private GuiFontFamily family = GuiFontFamily.bundledDefault();
        private float fontSize = 18F;
        private float weight = 400F;
        private float stretch = 1F;
        private FontSlant slant = FontSlant.NORMAL;
        private float obliqueAngleDegrees = 14F;
        private OpticalSizing opticalSizing = OpticalSizing.AUTO;
        private Map<String,Float> variationAxes = Map.of();
        private Float sizeAdjust;
        /**
         * Every synthesis kind is allowed by default. Passing an empty set to synthesis() disables
         * them all.
         */
        private Set<FontSynthesis> synthesis = EnumSet.allOf(FontSynthesis.class);
        private Locale locale = Locale.ROOT;
        private boolean kerning = true;
        private Map<String,Integer> features = Map.of();
        private GuiTextPaint paint = GuiTextPaint.solid(RenderColor.WHITE);
        private GuiTextStroke stroke;
        private List<GuiTextShadow> shadows = List.of();
        private List<GuiTextDecoration> decorations = List.of();
        private Direction direction = Direction.AUTO;
        private WhiteSpace whiteSpace = WhiteSpace.NORMAL;
        private WordBreak wordBreak = WordBreak.NORMAL;
        private OverflowWrap overflowWrap = OverflowWrap.NORMAL;
        private int tabSize = 8;
        private float letterSpacing;
        private float wordSpacing;
        private float lineHeight = 1.2F;
        private float textIndent;
        private TextTransform textTransform = TextTransform.NONE;
        private TextAlign textAlign = TextAlign.START;
        private TextAlignLast textAlignLast = TextAlignLast.AUTO;
        private int maxLines = Integer.MAX_VALUE;
        private boolean clip = true;
        private String ellipsis = "\u2026";
        private GuiTextAntialiasing antialiasing = GuiTextAntialiasing.AUTO;

        private Builder() {}
        /**
         * Takes the style's already-validated, unmodifiable collections directly. The single-entry
         * adders (variation, feature, shadow, decoration) each copy into a new collection before
         * adding, so editing the builder never alters the source style.
         */
        private Builder(GuiTextStyle source) {
            family = source.family; fontSize = source.fontSize; weight = source.weight;
            stretch = source.stretch; slant = source.slant; obliqueAngleDegrees = source.obliqueAngleDegrees;
            opticalSizing = source.opticalSizing; variationAxes = source.variationAxes;
            sizeAdjust = source.sizeAdjust; synthesis = source.synthesis; locale = source.locale;
            kerning = source.kerning; features = source.features; paint = source.paint;
            stroke = source.stroke; shadows = source.shadows; decorations = source.decorations;
            direction = source.direction; whiteSpace = source.whiteSpace; wordBreak = source.wordBreak;
            overflowWrap = source.overflowWrap; tabSize = source.tabSize; letterSpacing = source.letterSpacing;
            wordSpacing = source.wordSpacing; lineHeight = source.lineHeight; textIndent = source.textIndent;
            textTransform = source.textTransform; textAlign = source.textAlign;
            textAlignLast = source.textAlignLast; maxLines = source.maxLines; clip = source.clip;
            ellipsis = source.ellipsis; antialiasing = source.antialiasing;
        }

        public Builder family(GuiFontFamily value) { family = value; return this; }
        public Builder fontSize(float value) { fontSize = value; return this; }
        public Builder weight(float value) { weight = value; return this; }
        public Builder stretch(float value) { stretch = value; return this; }
        public Builder slant(FontSlant value) { slant = value; return this; }
        /**
         * Also forces slant to OBLIQUE, so a later slant(...) call can override that. The angle is
         * only clamped to -90 to 90 at build time.
         */
        public Builder obliqueAngle(float value) { obliqueAngleDegrees = value; slant = FontSlant.OBLIQUE; return this; }
        public Builder opticalSizing(OpticalSizing value) { opticalSizing = value; return this; }
        public Builder variationAxes(Map<String,Float> value) { variationAxes = value; return this; }
        /**
         * Copies before inserting, so a map passed earlier to variationAxes(...) is left
         * untouched. Neither the tag nor the value is checked until build(): variation("wdth",
         * NaN) only throws there.
         */
        public Builder variation(String tag, float value) { LinkedHashMap<String,Float> copy = new LinkedHashMap<>(variationAxes); copy.put(tag, value); variationAxes = copy; return this; }
        public Builder sizeAdjust(Float value) { sizeAdjust = value; return this; }
        public Builder synthesis(Set<FontSynthesis> value) { synthesis = value; return this; }
        public Builder locale(Locale value) { locale = value; return this; }
        /**
         * The tag is parsed with Locale.forLanguageTag, which does not throw on ill-formed input.
         * Only a null tag is rejected here.
         */
        public Builder language(String languageTag) { locale = Locale.forLanguageTag(Objects.requireNonNull(languageTag, "languageTag")); return this; }
        public Builder kerning(boolean value) { kerning = value; return this; }
        public Builder features(Map<String,Integer> value) { features = value; return this; }
        /**
         * Replaces any earlier value for the same tag, so the last call touching a tag wins. That
         * includes calls made through helpers like smallCaps and caps, which both write "smcp".
         */
        public Builder feature(String tag, int value) { LinkedHashMap<String,Integer> copy = new LinkedHashMap<>(features); copy.put(tag, value); features = copy; return this; }
        /**
         * Writes both "liga" and "clig" with the same 0 or 1 value.
         */
        public Builder standardLigatures(boolean value) { return feature("liga", value ? 1 : 0).feature("clig", value ? 1 : 0); }
        public Builder discretionaryLigatures(boolean value) { return feature("dlig", value ? 1 : 0); }
        public Builder historicalLigatures(boolean value) { return feature("hlig", value ? 1 : 0); }
        public Builder contextualAlternates(boolean value) { return feature("calt", value ? 1 : 0); }
        public Builder smallCaps(boolean value) { return feature("smcp", value ? 1 : 0); }
        /**
         * The flag picks which of the two tags is set to 1: true writes "tnum" and false writes
         * "pnum".
         */
        public Builder tabularNumbers(boolean value) { return feature(value ? "tnum" : "pnum", 1); }
        /**
         * Likewise, true writes "onum" and false writes "lnum", each with the value 1.
         */
        public Builder oldstyleNumbers(boolean value) { return feature(value ? "onum" : "lnum", 1); }
        /** Maps portable CSS-like caps intent onto standard OpenType features. */
        public Builder caps(Caps value) {
            // All six caps tags are written on every call, so a new choice fully replaces an
            // earlier one. ALL_SMALL gives smcp=1 and c2sc=1 with the other four 0. NORMAL writes
            // all six as 0.
            Caps resolved = Objects.requireNonNull(value, "value");
            return feature("smcp", resolved == Caps.SMALL || resolved == Caps.ALL_SMALL ? 1 : 0)
                    .feature("c2sc", resolved == Caps.ALL_SMALL ? 1 : 0)
                    .feature("pcap", resolved == Caps.PETITE || resolved == Caps.ALL_PETITE ? 1 : 0)
                    .feature("c2pc", resolved == Caps.ALL_PETITE ? 1 : 0)
                    .feature("unic", resolved == Caps.UNICASE ? 1 : 0)
                    .feature("titl", resolved == Caps.TITLING ? 1 : 0);
        }
        /**
         * Eight tags are written on every call, which resets earlier numeric settings. For
         * example, (OLDSTYLE, TABULAR, NORMAL, false, true) yields onum=1, tnum=1 and zero=1, with
         * lnum, pnum, frac, afrc and ordn set to 0.
         */
        public Builder numeric(NumericFigure figure, NumericSpacing spacing, NumericFraction fraction,
                               boolean ordinal, boolean slashedZero) {
            NumericFigure resolvedFigure = Objects.requireNonNull(figure, "figure");
            NumericSpacing resolvedSpacing = Objects.requireNonNull(spacing, "spacing");
            NumericFraction resolvedFraction = Objects.requireNonNull(fraction, "fraction");
            return feature("lnum", resolvedFigure == NumericFigure.LINING ? 1 : 0)
                    .feature("onum", resolvedFigure == NumericFigure.OLDSTYLE ? 1 : 0)
                    .feature("pnum", resolvedSpacing == NumericSpacing.PROPORTIONAL ? 1 : 0)
                    .feature("tnum", resolvedSpacing == NumericSpacing.TABULAR ? 1 : 0)
                    .feature("frac", resolvedFraction == NumericFraction.DIAGONAL ? 1 : 0)
                    .feature("afrc", resolvedFraction == NumericFraction.STACKED ? 1 : 0)
                    .feature("ordn", ordinal ? 1 : 0)
                    .feature("zero", slashedZero ? 1 : 0);
        }
        /**
         * Nine tags are written on every call: at most one variant tag and one width tag get 1,
         * plus "ruby" from the flag. (SIMPLIFIED, FULL, false) gives smpl=1 and fwid=1 with the
         * rest 0. NORMAL for variant or width leaves all of that group's tags at 0.
         */
        public Builder eastAsian(EastAsianVariant variant, EastAsianWidth width, boolean ruby) {
            EastAsianVariant resolvedVariant = Objects.requireNonNull(variant, "variant");
            EastAsianWidth resolvedWidth = Objects.requireNonNull(width, "width");
            return feature("jp78", resolvedVariant == EastAsianVariant.JIS78 ? 1 : 0)
                    .feature("jp83", resolvedVariant == EastAsianVariant.JIS83 ? 1 : 0)
                    .feature("jp90", resolvedVariant == EastAsianVariant.JIS90 ? 1 : 0)
                    .feature("jp04", resolvedVariant == EastAsianVariant.JIS04 ? 1 : 0)
                    .feature("smpl", resolvedVariant == EastAsianVariant.SIMPLIFIED ? 1 : 0)
                    .feature("trad", resolvedVariant == EastAsianVariant.TRADITIONAL ? 1 : 0)
                    .feature("fwid", resolvedWidth == EastAsianWidth.FULL ? 1 : 0)
                    .feature("pwid", resolvedWidth == EastAsianWidth.PROPORTIONAL ? 1 : 0)
                    .feature("ruby", ruby ? 1 : 0);
        }
        public Builder paint(GuiTextPaint value) { paint = value; return this; }
        /**
         * Replaces the whole paint with the result of GuiTextPaint.solid, so an earlier paint(...)
         * setting is discarded.
         */
        public Builder color(RenderColor value) { paint = GuiTextPaint.solid(value); return this; }
        /**
         * Null is accepted and kept as null, since the constructor does not require a stroke.
         */
        public Builder stroke(GuiTextStroke value) { stroke = value; return this; }
        /**
         * Copied on entry, so later changes to the caller's list do not reach the builder. Null
         * elements throw here rather than at build().
         */
        public Builder shadows(List<GuiTextShadow> value) { shadows = List.copyOf(value); return this; }
        /**
         * Appends to a fresh copy instead of mutating the current list, which may be a list shared
         * with the style this builder came from.
         */
        public Builder shadow(GuiTextShadow value) { ArrayList<GuiTextShadow> copy = new ArrayList<>(shadows); copy.add(Objects.requireNonNull(value, "shadow")); shadows = copy; return this; }
        /** Convenience helper that adds a glow shadow. */
        public Builder glow(float blur, float spread, RenderColor color) {
            // Goes through shadow(), so the glow is added after any shadows already present, not
            // in place of them.
            return shadow(GuiTextShadow.glow(blur, spread, color));
        }
        /**
         * Copied immediately like shadows(...). Null lists or elements throw at this call.
         */
        public Builder decorations(List<GuiTextDecoration> value) { decorations = List.copyOf(value); return this; }
        /**
         * Appends to a fresh copy for the same reason as shadow(...). A null decoration is
         * rejected right away.
         */
        public Builder decoration(GuiTextDecoration value) { ArrayList<GuiTextDecoration> copy = new ArrayList<>(decorations); copy.add(Objects.requireNonNull(value, "decoration")); decorations = copy; return this; }
        public Builder direction(Direction value) { direction = value; return this; }
        public Builder whiteSpace(WhiteSpace value) { whiteSpace = value; return this; }
        public Builder wordBreak(WordBreak value) { wordBreak = value; return this; }
        public Builder overflowWrap(OverflowWrap value) { overflowWrap = value; return this; }
        public Builder tabSize(int value) { tabSize = value; return this; }
        public Builder letterSpacing(float value) { letterSpacing = value; return this; }
        public Builder wordSpacing(float value) { wordSpacing = value; return this; }
        /**
         * Must end up finite and greater than zero, or build() throws. With the default 1.2, a
         * size-18 style keeps 1.2 as given. The constructor does not convert it to a pixel height.
         */
        public Builder lineHeight(float multiplier) { lineHeight = multiplier; return this; }
        public Builder textIndent(float value) { textIndent = value; return this; }
        public Builder textTransform(TextTransform value) { textTransform = value; return this; }
        public Builder textAlign(TextAlign value) { textAlign = value; return this; }
        public Builder textAlignLast(TextAlignLast value) { textAlignLast = value; return this; }
        /**
         * Not checked here. At build time, zero or negative is turned into Integer.MAX_VALUE.
         */
        public Builder maxLines(int value) { maxLines = value; return this; }
        public Builder clip(boolean value) { clip = value; return this; }
        /**
         * Only null is rejected at build, so an empty string can be stored.
         */
        public Builder ellipsis(String value) { ellipsis = value; return this; }
        public Builder antialiasing(GuiTextAntialiasing value) { antialiasing = value; return this; }
        /**
         * Each call makes a new, independently validated style. The builder can be changed and
         * built again without affecting styles it built earlier.
         */
        public GuiTextStyle build() { return new GuiTextStyle(this); }
    }
}
