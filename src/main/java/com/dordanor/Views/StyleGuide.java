/*
 * Turns lightweight markup strings into styled Android Spannables and holds the app's shared
 * typefaces, pixel sizes, colours and elevations. initialize() must run first: it loads the two
 * typefaces and fills the pixel-size holders, and the styles and spans dereference those
 * typefaces. formatString() copies the text into a SpannableStringBuilder and gives the whole text
 * the REGULAR style. It then applies one Style per recognised tag and inserts icon and link spans,
 * and finally hides or deletes the tag text. Each Style scales its dp size by TEXT_SCALE at the
 * moment it is applied, so setSystemFontScale() affects only text formatted afterwards.
 */
package com.dordanor.Views;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LineHeightSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.ReplacementSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import com.dordanor.Application;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every member is static; the nested holder classes group constants, and the span and Style
 * classes do the actual text styling.
 */
public final class StyleGuide {

    /**
     * Current text multiplier applied to every dp size in Style. It is reset through
     * setSystemFontScale.
     */
    private static float TEXT_SCALE = 0.9f;
    /**
     * Reference scale that setSystemFontScale multiplies by the system factor to produce
     * TEXT_SCALE.
     */
    private static final float BASE_TEXT_SCALE = 0.9f;
    private static final float HEADER_RESIZE = 0.95f;

    /**
     * Each tag pattern uses a greedy (.*) without DOTALL, so a match stays on one line and runs
     * from the first opening tag to the last closing tag on that line.
     */
    private static final Pattern PATTERN_H = Pattern.compile("<h>(.*)</h>");
    private static final Pattern PATTERN_H2 = Pattern.compile("<h2>(.*)</h2>");
    private static final Pattern PATTERN_H3 = Pattern.compile("<h3>(.*)</h3>");
    private static final Pattern PATTERN_SC = Pattern.compile("<sc>(.*)</sc>");
    private static final Pattern PATTERN_S = Pattern.compile("<s>(.*)</s>");
    private static final Pattern PATTERN_F = Pattern.compile("<f>(.*)</f>");
    private static final Pattern PATTERN_B = Pattern.compile("<b>(.*)</b>");
    private static final Pattern PATTERN_U = Pattern.compile("<u>(.*)</u>");
    private static final Pattern PATTERN_A = Pattern.compile("<a>(.*)</a>");
    /**
     * Group 1 is everything between "href=" and the last '>' before "</href>" on the line;
     * formatString extracts the URI separately, up to the first '>'.
     */
    private static final Pattern PATTERN_LINK = Pattern.compile("<href=(.*)>(.*)</href>");
    /**
     * Matches self-closing icon tags such as "<icon=star />"; the lazy group stops before optional
     * whitespace, so group 1 is "star".
     */
    private static final Pattern PATTERN_ICON = Pattern.compile("<icon=(.+?)\\s*[/]>");
    private static final Pattern PATTERN_REMARK = Pattern.compile("<remark>(.*)</remark>");
    private static final Pattern PATTERN_SCREEN_TITLE = Pattern.compile("<screen_title>(.*)</screen_title>");
    private static final Pattern PATTERN_ITEM = Pattern.compile("<item>(.*)</item>");

    /**
     * The alternatives cover tags with one, two or four characters between the brackets, the
     * six-underscore-five form, and "</href>"; in formatString, any tag shape not listed here is
     * still removed by PATTERN_TAG.
     */
    private static final Pattern PATTERN_TAGS = Pattern.compile("(</.>|<.>)|<..>|</..>|<....>|</....>|<......_.....>|</......_.....>|</href>");

    /**
     * Any bracketed run without an inner '>', used for the last pass that deletes every remaining
     * tag from the text.
     */
    private static final Pattern PATTERN_TAG = Pattern.compile("<[^>]+>");

    /**
     * Asset paths of the two fonts; both fields stay null until initialize assigns them.
     */
    public static final class PATH {

        public static String FONT_DEFAULT;
        public static String FONT_DEFAULT_BOLD;

    }

    /**
     * Sizes in dp; initialize converts EDGE_PADDING and STATUS_BAR into the SIZE and SIZEI
     * holders.
     */
    public static final class SIZE_DP {

        public static final float FLOATING_ACTION = 56;
        public static final float FLOATING_ACTION_SMALL = 40;

        public static final float BOTTOM_TABS = 50;

        public static final float SPACE_SUPER_SMALL = 2f;

        public static final float EDGE_PADDING = 16f;
        public static final float STATUS_BAR = 24f;

    }

    /**
     * Integer pixel values filled by initialize through UIUtils.dpToPxi; all are 0 before that
     * call.
     */
    public static final class SIZEI {

        public static int PADDING;
        public static int PADDING_EDGE;

        public static int STATUS_BAR;
        public static int NAVIGATION_BAR;

    }

    /**
     * Float pixel counterparts of SIZEI, filled by initialize through UIUtils.dpToPx.
     */
    public static final class SIZE {

        public static float PADDING;
        public static float PADDING_EDGE;

        public static float STATUS_BAR;
        public static float NAVIGATION_BAR;

    }

    /**
     * Loaded from assets by initialize; CustomTypefaceSpan.chooseHeight compares against
     * DEFAULT_BOLD by reference to pick the bold line spacing.
     */
    public static final class TYPEFACE {

        public static Typeface DEFAULT;
        public static Typeface DEFAULT_BOLD;

    }

    /**
     * ARGB values, with the high byte as alpha.
     */
    public static final class COLOR {

        @ColorInt public static final int WHITE_TRANSPARENT = 0xE8FFFFFF; // 0.9
        @ColorInt public static final int BLACK_TRANSPARENT = 0x7F000000; // 0.5
        @ColorInt public static final int POPUP_BACKGROUND = 0xB2000000; // 0.7

        @ColorInt public static final int BACKGROUND_TRANSPARENT = 0xE0FBF9F4; // 0.875
        @ColorInt public static final int BACKGROUND_LIGHT = 0xFFFBF9F4;
        @ColorInt public static final int BACKGROUND_DARK = 0xFF111111;

        @ColorInt public static final int TITLE = 0xFF0A2A50;
        @ColorInt public static final int PRIMARY = 0xFFFF434B;
        @ColorInt public static final int TEXT_BODY = 0xFF666666;
        @ColorInt public static final int ELEMENT = 0xFFB1B1B1;
        @ColorInt public static final int TEXT_SECONDARY = 0xFF999999;
        @ColorInt public static final int TEXT_ACCENT = 0xFF111111;

        @ColorInt public static final int SEPARATOR = 0xFFD9D9D9;

        @ColorInt public static final int DELETE = 0xFFF34637;

        @ColorInt public static final int FACEBOOK = 0xFF3B5998;

        @ColorInt public static final int TOUCH_INDICATOR_DARK = 0x40000000;
        @ColorInt public static final int TOUCH_INDICATOR_LIGHT = 0x64FFFFFF;

    }

    /**
     * Letter spacing in em units, passed to TextPaint.setLetterSpacing; every entry is currently
     * -0.02.
     */
    public static final class KERNING {

        public static final float DEFAULT = -.02f;

        public static final float DEFAULT_MEDIUM = -.02f;

        public static final float DEFAULT_BOLD = -.02f;

        public static final float FANCY = -.02f;

    }

    /**
     * Fallback descent in dp used by CustomTypefaceSpan.chooseHeight when a span was built with
     * zero line spacing.
     */
    public static final class LINE_SPACING {

        public static final float DEFAULT = 5;
        public static final float DEFAULT_BOLD = 7;

    }

    /**
     * Elevation values in dp.
     */
    public static final class ELEVATION_DP {

        public static final float SWITCH = 1f;
        public static final float CARD = 2f;
        public static final float RAISED_BUTTON = 2f;
        public static final float SEARCH_BAR_OFF = 2f;
        public static final float REFRESH_INDICATOR = 3f;
        public static final float SEARCH_BAR_ON = 3f;
        public static final float APP_BAR = 4f;
        public static final float FLOATING_ACTION = 5f;
        public static final float SNACKBAR = 5f;
        public static final float BOTTOM_NAVIGATION_BAR = 8f;
        public static final float BUTTON_RAISED = 8f;
        public static final float CARD_PICKED = 8f;
        public static final float MENU = 8f;
        public static final float SUB_MENU = 9f;
        public static final float FLOATING_ACTION_PRESSED = 12f;
        public static final float MODAL_BOTTOM_SHEET = 16f;
        public static final float NAV_DRAWER = 16f;
        public static final float RIGHT_DRAWER = 16f;
        public static final float DIALOG = 24f;
        public static final float PICKER = 24f;

    }

    /**
     * Replaces its character range with a drawable that sits on the text baseline; formatString
     * uses it for icon tags, each of which becomes a single space.
     */
    public static class DrawableSpan extends ReplacementSpan {

        private final Drawable mDrawable;

        public DrawableSpan(@NonNull Drawable drawable) {

            mDrawable = drawable;
            // Bounds are fixed once at the intrinsic size; getSize and draw both read these
            // bounds.
            mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());

        }

        /**
         * Reports the drawable width as the advance, and makes the line reserve the drawable
         * height above the baseline.
         */
        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {

            final Rect rect = mDrawable.getBounds();

            if (fm != null) {

                // A negative ascent equal to the drawable height, with zero descent, keeps the
                // line tall enough for the whole image above the baseline.
                fm.ascent = -rect.height();
                fm.descent = 0;

                fm.top = fm.ascent;
                fm.bottom = 0;

            }

            return rect.width();

        }

        /**
         * Draws the drawable with its bottom edge on the baseline y at horizontal offset x.
         */
        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {

            final Rect rect = mDrawable.getBounds();

            final int saveCount = canvas.save();
            // Bounds start at 0,0, so translating by y minus the height puts the drawable's bottom
            // on the baseline.
            canvas.translate(x, y - rect.height());

            mDrawable.draw(canvas);

            // Restoring to the saved count undoes the translation before later spans draw.
            canvas.restoreToCount(saveCount);

        }

    }

    /**
     * Sets the text size in dp and, when the spacing is non-negative, forces the line descent;
     * formatString places it on the gap that replaces a closing h3 tag, with size 8 and spacing 0.
     */
    public static final class TextSizeSpan extends MetricAffectingSpan implements LineHeightSpan.WithDensity {

        private float mSize;
        private float mLineSpacing;

        public TextSizeSpan(float dpSize, float dpLineSpacing) {

            mSize = dpSize;
            mLineSpacing = dpLineSpacing;

        }

        @Override
        public void updateMeasureState(TextPaint p) {

            // The size is stored in dp; multiplying by the paint density gives pixels, e.g. 8 dp
            // at density 2 is 16 px.
            p.setTextSize(p.density * mSize);

        }

        @Override
        public void updateDrawState(TextPaint tp) {

            tp.setTextSize(tp.density * mSize);

        }

        /**
         * A spacing of 0 sets the descent to 0, which pulls the next line up against this one.
         */
        @Override
        public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm, TextPaint paint) {

            if (mLineSpacing >= 0) {

                fm.descent = Math.round(paint.density * mLineSpacing);

            }

        }

        /**
         * Variant without a TextPaint, so the dp value is converted through UIUtils with the
         * application context rather than the paint density.
         */
        @Override
        public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm) {

            if (mLineSpacing >= 0) {

                fm.descent = UIUtils.dpToPxi(mLineSpacing, Application.get());

            }

        }

    }

    /**
     * Applies a typeface and letter spacing, and optionally a colour and a dp size, and controls
     * the line descent; the Style constants create one for each styled range.
     */
    public static class CustomTypefaceSpan extends MetricAffectingSpan implements LineHeightSpan.WithDensity {

        private Typeface mTypeface;
        private float mLetterSpacing;

        @ColorInt private int mColor;
        private boolean mAppliesColor;

        private float mSize;
        private boolean mAppliesSize;

        private float mLineSpacing;
        /**
         * Reused scratch object that receives the paint's font metrics in chooseHeight.
         */
        private Paint.FontMetricsInt mFontMetricsInt = new Paint.FontMetricsInt();

        public CustomTypefaceSpan(Typeface tf, float letterSpacing, @ColorInt int color, float dp, float descent) {

            mTypeface = tf;
            mLetterSpacing = letterSpacing;

            mColor = color;
            mAppliesColor = true;

            mSize = dp;
            mAppliesSize = true;

            mLineSpacing = descent;

        }

        public CustomTypefaceSpan(Typeface tf, float letterSpacing, @ColorInt int color, float dp) {

            this(tf, letterSpacing, color, dp, 0f);

        }

        /**
         * Only typeface and letter spacing are applied: the chained constructor stores colour 0
         * and size 0, and the two flags are then cleared so those values are ignored.
         */
        public CustomTypefaceSpan(Typeface tf, float letterSpacing) {

            this(tf, letterSpacing, 0, 0f);

            // These assignments must come after the this(...) call, which sets both flags to true.
            mAppliesColor = false;
            mAppliesSize = false;

        }

        /**
         * Shared by the draw and measure callbacks so that measured and drawn text use the same
         * typeface, spacing and size; a null paint is ignored.
         */
        private void applyCustomTypeFace(TextPaint paint) {

            if (paint != null) {

                final Typeface oldTypeface = paint.getTypeface();
                final int oldStyle = oldTypeface == null ? 0 : oldTypeface.getStyle();
                // The style bits the old typeface had but the new one lacks are simulated; e.g. an
                // old BOLD with a new NORMAL typeface gives fakeStyle BOLD, so fake bold is
                // switched on.
                final int fakeStyle = oldStyle & ~mTypeface.getStyle();

                if ((fakeStyle & Typeface.BOLD) != 0) {

                    paint.setFakeBoldText(true);

                }

                if ((fakeStyle & Typeface.ITALIC) != 0) {

                    // A negative skew slants glyphs to the right to imitate italic.
                    paint.setTextSkewX(-0.25f);

                }

                paint.setTypeface(mTypeface);
                paint.setLetterSpacing(mLetterSpacing);
                paint.setSubpixelText(true);

                // When the flag is false, the colour set by earlier spans or the view stays in
                // effect.
                if (mAppliesColor) {

                    paint.setColor(mColor);

                }

                if (mAppliesSize) {

                    paint.setTextSize(paint.density * mSize);

                }

            }

        }

        @Override
        public void updateDrawState(TextPaint ds) {

            applyCustomTypeFace(ds);

        }

        @Override
        public void updateMeasureState(TextPaint paint) {

            applyCustomTypeFace(paint);

        }

        @ColorInt
        public int getColor() {

            return mColor;

        }

        public void setColor(@ColorInt int color) {

            mColor = color;

        }

        /**
         * A non-zero spacing sets the descent in pixels, e.g. 7.5 dp at density 2 becomes 15. With
         * zero spacing, a line that starts at offset 0 gets the paint's own font descent back.
         */
        @Override
        public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm, TextPaint paint) {

            if (mLineSpacing != 0) {

                fm.descent = Math.round(paint.density * mLineSpacing);

            } else if (start == 0) {

                // Fills the reused metrics object from the paint that carries this span's typeface
                // and size.
                paint.getFontMetricsInt(mFontMetricsInt);

                fm.descent = mFontMetricsInt.descent;

            }

        }

        /**
         * With no stored spacing this falls back to LINE_SPACING, 7 dp for the bold typeface and 5
         * dp otherwise, and always overwrites the descent.
         */
        @Override
        public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm) {

            float size = mLineSpacing;

            if (size == 0) {

                // This is a reference comparison, so it only holds for the exact Typeface instance
                // loaded by initialize.
                if (mTypeface == TYPEFACE.DEFAULT_BOLD) {

                    size = LINE_SPACING.DEFAULT_BOLD;

                } else {

                    size = LINE_SPACING.DEFAULT;

                }

            }

            fm.descent = UIUtils.dpToPxi(size, Application.get());

        }

    }

    /**
     * Each constant styles a character range of a Spannable; the public apply overloads fill in
     * the colour (defaultColor() when omitted) and the range (the whole text when omitted), and
     * return null for a null span.
     */
    public abstract static class Style {

        public static final Style REGULAR = new Style() {

            @Override
            @Nullable
            public Spannable apply_internal(@NonNull Spannable span, @ColorInt int color, int start, int end) {

                // 16 dp times the default TEXT_SCALE of 0.9 gives 14.4 dp, with a 7.5 dp line
                // descent.
                span.setSpan(new CustomTypefaceSpan(TYPEFACE.DEFAULT, KERNING.DEFAULT_MEDIUM, color, 16 * TEXT_SCALE, 7.5f), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                return span;

            }

        };

        public static final Style H = new Style() {

            @Override
            protected Spannable apply_internal(@NonNull Spannable span, @ColorInt int color, int start, int end) {

                // 26.6 × 0.9 is about 23.9 dp; the 4-argument constructor leaves the spacing at 0,
                // so chooseHeight falls back to LINE_SPACING.
                span.setSpan(new CustomTypefaceSpan(TYPEFACE.DEFAULT_BOLD, KERNING.DEFAULT_BOLD, color, 26.6f * TEXT_SCALE), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                return span;

            }

            @Override
            @ColorInt
            public int defaultColor() {

                return COLOR.TITLE;

            }

        };

        public static final Style H2 = new Style() {

            @Override
            protected Spannable apply_internal(@NonNull Spannable span, @ColorInt int color, int start, int end) {

                span.setSpan(new CustomTypefaceSpan(TYPEFACE.DEFAULT_BOLD, KERNING.DEFAULT_BOLD, color, 20.9f * TEXT_SCALE), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                return span;

            }

            @Override
            @ColorInt
            public int defaultColor() {

                return COLOR.TITLE;

            }

        };

        public static final Style H3 = new Style() {

            @Override
            protected Spannable apply_internal(@NonNull Spannable span, @ColorInt int color, int start, int end) {

                span.setSpan(new CustomTypefaceSpan(TYPEFACE.DEFAULT_BOLD, KERNING.DEFAULT_BOLD, color, 18 * TEXT_SCALE), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                return span;

            }

            @Override
            @ColorInt
            public int defaultColor() {

                return COLOR.TITLE;

            }

        };

        public static final Style SC = new Style() {

            @Override
            protected Spannable apply_internal(@NonNull Spannable span, @ColorInt int color, int start, int end) {


                // AbsoluteSizeSpan with dip true takes dp; Math.round(12 × 0.9) = Math.round(10.8)
                // = 11 dp.
                span.setSpan(
                        new AbsoluteSizeSpan(Math.round(12 * TEXT_SCALE), true), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                // Upper-casing only happens when the span is editable, as the
                // SpannableStringBuilder used by formatString is; other Spannables keep their
                // case.
                if (span instanceof Editable) {

                    final Editable e = (Editable) span;

                    // toUpperCase() without a Locale follows the default locale, and for some
                    // characters the result is longer than end - start, which shifts later
                    // offsets.
                    e.replace(start, end, e.subSequence(start, end).toString().toUpperCase());

                }

                return span;

            }

        };

        public static final Style EXTRA_S = new Style() {

            @Override
            protected Spannable apply_internal(@NonNull Spannable span, @ColorInt int color, int start, int end) {

                // Colour 0 is applied as given, making the range fully transparent; 4 dp text with
                // an 8 dp descent (both times TEXT_SCALE) produces a thin spacer line.
                span.setSpan(new CustomTypefaceSpan(TYPEFACE.DEFAULT_BOLD, KERNING.DEFAULT_BOLD, 0, 4 * TEXT_SCALE, 8 * TEXT_SCALE), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                return span;

            }

        };

        public static final Style S = new Style() {

            @Override
            protected Spannable apply_internal(@NonNull Spannable span, @ColorInt int color, int start, int end) {

                span.setSpan(
                        new AbsoluteSizeSpan(Math.round(12 * TEXT_SCALE), true), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                return span;

            }

        };

        public static final Style B = new Style() {

            @Override
            protected Spannable apply_internal(@NonNull Spannable span, @ColorInt int color, int start, int end) {

                span.setSpan(new CustomTypefaceSpan(TYPEFACE.DEFAULT_BOLD, KERNING.DEFAULT_BOLD, color, 16 * TEXT_SCALE), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                return span;

            }

        };

        public static final Style F = new Style() {

            @Override
            protected Spannable apply_internal(@NonNull Spannable span, @ColorInt int color, int start, int end) {

                // Applies the REGULAR span first and then adds the underline; the colour comes
                // from F's defaultColor unless the caller passes one.
                REGULAR.apply(span, color, start, end);

                span.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                return span;

            }

            @Override
            @ColorInt
            public int defaultColor() {

                return COLOR.TEXT_SECONDARY;

            }

        };

        public static final Style A = new Style() {

            @Override
            protected Spannable apply_internal(@NonNull Spannable span, @ColorInt int color, int start, int end) {

                // The colour argument is ignored; this style always underlines and uses PRIMARY.
                span.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                span.setSpan(new ForegroundColorSpan(COLOR.PRIMARY), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                return span;

            }

        };

        public static final Style U = new Style() {

            @Override
            protected Spannable apply_internal(@NonNull Spannable span, @ColorInt int color, int start, int end) {

                span.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                return span;

            }
        };

        public static final Style REMARK = new Style() {

            @Override
            @Nullable
            public Spannable apply_internal(@NonNull Spannable span, @ColorInt int color, int start, int end) {

                span.setSpan(new CustomTypefaceSpan(TYPEFACE.DEFAULT, KERNING.DEFAULT_MEDIUM, color, 12 * TEXT_SCALE), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                return span;

            }

        };

        public static final Style SCREEN_TITLE = new Style() {

            @Override
            protected Spannable apply_internal(@NonNull Spannable span, @ColorInt int color, int start, int end) {

                // Base dp before scaling; with a language starting with "ru" it becomes 16.2, then
                // 14.58 after the default 0.9 TEXT_SCALE.
                float size = 18;

                if (StringsLocalizer.getLang().startsWith("ru")) {

                    size *= 0.9;

                }

                span.setSpan(new CustomTypefaceSpan(TYPEFACE.DEFAULT, KERNING.DEFAULT_MEDIUM, color, size * TEXT_SCALE), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                // Same editable-only upper-casing as SC, with the same default-locale caveat.
                if (span instanceof Editable) {

                    final Editable e = (Editable) span;

                    e.replace(start, end, e.subSequence(start, end).toString().toUpperCase());

                }

                return span;

            }

            @Override
            @ColorInt
            public int defaultColor() {

                return COLOR.TITLE;

            }
        };

        public static final Style ITEM = new Style() {

            @Override
            protected Spannable apply_internal(@NonNull Spannable span, @ColorInt int color, int start, int end) {

                span.setSpan(new CustomTypefaceSpan(TYPEFACE.DEFAULT, KERNING.DEFAULT_MEDIUM, color, 18 * TEXT_SCALE), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                return span;

            }
        };

        /**
         * Callers go through apply, which has already rejected a null span.
         */
        @Nullable
        protected abstract Spannable apply_internal(@NonNull Spannable span, @ColorInt int color, int start, int end);

        /**
         * The colour is applied as given, so 0 means transparent in the styles that set a colour.
         */
        @Nullable
        public Spannable apply(@Nullable Spannable span, @ColorInt int color, int start, int end) {

            return span == null ? null : apply_internal(span, color, start, end);

        }

        /**
         * Uses this style's own default colour, so formatString's tag passes ignore the caller's
         * colour unless an override is applied at the end.
         */
        @Nullable
        public Spannable apply(@Nullable Spannable span, int start, int end) {

            return apply(span, defaultColor(), start, end);

        }

        /**
         * Covers the whole text, from 0 to length().
         */
        @Nullable
        public Spannable apply(@Nullable Spannable span, @ColorInt int color) {

            return span == null ? null : apply(span, color, 0, span.length());

        }

        @Nullable
        public Spannable apply(@Nullable Spannable span) {

            return apply(span, defaultColor());

        }

        /**
         * Copies the text into a new SpannableStringBuilder, so the caller's CharSequence is not
         * modified.
         */
        @Nullable
        Spannable apply(@Nullable CharSequence text, @ColorInt int color) {

            if (text == null) {

                return null;

            } else {

                final Spannable span = new SpannableStringBuilder(text);

                return apply(span, color);

            }

        }

        /**
         * TEXT_BODY unless a style overrides it; H, H2, H3 and SCREEN_TITLE use TITLE, and F uses
         * TEXT_SECONDARY.
         */
        @ColorInt
        public int defaultColor() {

            return COLOR.TEXT_BODY;

        }

    }

    /**
     * Must run before any Style that builds a CustomTypefaceSpan is applied, because
     * applyCustomTypeFace calls getStyle() on the stored typeface.
     */
    public static void initialize(Context context) {

        final AssetManager mgr = context.getAssets();

        PATH.FONT_DEFAULT = "fonts/GothamSSm-Light.otf";
        PATH.FONT_DEFAULT_BOLD = "fonts/GothamSSm-Book.otf";

        // Loads each typeface from the app assets using the paths set just above.
        TYPEFACE.DEFAULT = Typeface.createFromAsset(mgr, PATH.FONT_DEFAULT);
        TYPEFACE.DEFAULT_BOLD = Typeface.createFromAsset(mgr, PATH.FONT_DEFAULT_BOLD);

        SIZE.PADDING = UIUtils.dpToPx(SIZE_DP.EDGE_PADDING, context);
        // Edge padding is half the main padding; in SIZEI the integer division drops the
        // remainder, e.g. 45 becomes 22.
        SIZE.PADDING_EDGE = SIZE.PADDING / 2;
        SIZE.STATUS_BAR = UIUtils.dpToPx(SIZE_DP.STATUS_BAR, context);
        // The navigation bar height is a literal 56 dp rather than an entry of SIZE_DP.
        SIZE.NAVIGATION_BAR = UIUtils.dpToPx(56f, context);

        SIZEI.PADDING = UIUtils.dpToPxi(SIZE_DP.EDGE_PADDING, context);
        SIZEI.PADDING_EDGE = SIZEI.PADDING / 2;
        SIZEI.STATUS_BAR = UIUtils.dpToPxi(SIZE_DP.STATUS_BAR, context);
        SIZEI.NAVIGATION_BAR = UIUtils.dpToPxi(56f, context);

    }

    /**
     * Text containing a closing "</" is treated as markup and run through formatString. Plain text
     * is styled as H3 over its whole length with the given colour. The text must be non-null,
     * since toString() is called on it.
     */
    public static Spannable formatStringForButton(Context context, CharSequence text, @ColorInt int color) {

        Spannable formatted;

        if (text.toString().contains("</")) {

            formatted = formatString(context, text, color);

        } else {

            final Spannable spannable = new SpannableStringBuilder(text);

            formatted = Style.H3.apply(spannable, color);

        }

        return formatted;

    }

    public static Spannable formatString(Context context, CharSequence text) {

        return formatString(context, text, null, 0);

    }

    public static Spannable formatString(Context context, CharSequence text, @ColorInt int color) {

        return formatString(context, text, null, color);

    }

    /**
     * Besides the text, this takes an optional outer tag name and an override colour where 0 means
     * no override. The result is a new SpannableStringBuilder with styles applied, icons inserted
     * and all tag text removed.
     */
    public static Spannable formatString(Context context, CharSequence text, CharSequence style, @ColorInt int color) {

        // The style name is lower-cased and wrapped around the text, e.g. style "B" with text "Hi"
        // becomes "<b>Hi</b>".
        if (style != null && style.length() > 0) {

            final String stl = style.toString().toLowerCase();

            // Because this wraps the entire text, the matching pattern later styles everything,
            // including any nested tags.
            text = ("<").concat(stl).concat(">").concat(text.toString()).concat("</").concat(stl).concat(">");

        }

        // replaceAll takes regular expressions, but these tag strings contain no special
        // characters, so they match literally.
        text = text.toString().replaceAll("<br>", "\n").toString();
        // Each "<brs>" becomes a marker on its own line, which the loop below turns into a thin
        // spacer line.
        text = text.toString().replaceAll("<brs>", "\n#brs#\n").toString();
        text = text.toString().replaceAll("<tab>", "  ");

        int colorOverride = color;
        // The base REGULAR span uses the caller's colour, or TEXT_BODY when the colour is 0, while
        // colorOverride keeps the raw value for the final pass.
        color = color == 0 ? Style.REGULAR.defaultColor() : color;

        SpannableStringBuilder spannable = new SpannableStringBuilder(text);

        // Every character gets the regular typeface and size first, and the tag passes below layer
        // further spans on top.
        Style.REGULAR.apply(spannable, color);

        // Each icon tag is replaced by one space carrying a DrawableSpan. A fresh matcher is
        // created after every change because the text has shrunk, and the search resumes one past
        // the inserted space.
        Matcher m = PATTERN_ICON.matcher(spannable);

        // find embedded icons tags

        for (int pos = 0; m.find(pos); pos = m.start() + 1, m = PATTERN_ICON.matcher(spannable)) {

            final String tag = spannable.subSequence(m.start(), m.end()).toString();

            // The group must be read before the replacement, which changes the text the matcher
            // refers to.
            final String name = m.group(1);

            spannable.replace(m.start(), m.end(), " ");
            // start() still reports the match position after the replace, so the span covers
            // exactly the inserted space.
            spannable.setSpan(new DrawableSpan(IconFactory.getIconDrawable(name)), m.start(), m.start() + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        }

        // header

        m = PATTERN_H.matcher(spannable);

        // Each tag pass styles only its first match, including the tag characters themselves;
        // those are hidden or deleted later.
        if (m.find()) {

            Style.H.apply(spannable, m.start(0), m.end(0));

        }

        m = PATTERN_H2.matcher(spannable);

        if (m.find()) {

            Style.H2.apply(spannable, m.start(0), m.end(0));

        }

        m = PATTERN_H3.matcher(spannable);

        if (m.find()) {

            Style.H3.apply(spannable, m.start(0), m.end(0));

        }

        // small caps

        m = PATTERN_SC.matcher(spannable);

        if (m.find()) {

            Style.SC.apply(spannable, m.start(0), m.end(0));

        }

        // extra small line after "brs"

        int lastIndex = spannable.toString().indexOf("#brs#", 0);

        // Each "#brs#" (5 characters) becomes five spaces. EXTRA_S then covers the newline before
        // it, the spaces and the newline after it, 7 characters from lastIndex - 1. Any exception,
        // such as a start of -1 when the marker opens the text, ends the loop.
        while (lastIndex >= 0) {

            final int nextIndex = lastIndex + 5;

            try {

                spannable.replace(lastIndex, nextIndex, "     ");

                Style.EXTRA_S.apply(spannable, lastIndex - 1, lastIndex + 6);

                // Searching from lastIndex + 1 skips the marker just replaced.
                lastIndex = spannable.toString().indexOf("#brs#", (lastIndex + 1));

            } catch (Exception e) {

                break;

            }

        }

        // small

        m = PATTERN_S.matcher(spannable);

        // The remaining tag passes follow the same first-match rule, in a fixed order, so later
        // spans are added over earlier ones on overlapping ranges.
        if (m.find()) {

            Style.S.apply(spannable, m.start(0), m.end(0));

        }

        // bold

        m = PATTERN_B.matcher(spannable);

        if (m.find()) {

            Style.B.apply(spannable, m.start(0), m.end(0));

        }

        // font

        m = PATTERN_F.matcher(spannable);

        if (m.find()) {

            Style.F.apply(spannable, m.start(0), m.end(0));

        }

        // underline

        m = PATTERN_U.matcher(spannable);

        if (m.find()) {

            Style.U.apply(spannable, m.start(0), m.end(0));

        }

        // a

        m = PATTERN_A.matcher(spannable);

        if (m.find()) {

            Style.A.apply(spannable, m.start(0), m.end(0));

        }

        // remark

        m = PATTERN_REMARK.matcher(spannable);

        if (m.find()) {

            Style.REMARK.apply(spannable, m.start(0), m.end(0));

        }

        // screen title

        m = PATTERN_SCREEN_TITLE.matcher(spannable);

        if (m.find()) {

            Style.SCREEN_TITLE.apply(spannable, m.start(0), m.end(0));

        }

        // item

        m = PATTERN_ITEM.matcher(spannable);

        if (m.find()) {

            Style.ITEM.apply(spannable, m.start(0), m.end(0));

        }

        // href

        m = PATTERN_LINK.matcher(spannable);

        if (m.find()) {

            final String href = spannable.subSequence(m.start(0), m.end(0)).toString();
            final String uri = href.substring(6, href.indexOf(">"));

            spannable.setSpan(new URLSpan("https://" + uri), m.start(0), m.end(0), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new AbsoluteSizeSpan(0, true), m.start(0), m.start(0) + uri.length() + 7, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        }

        // tags remove

        Matcher tagsMatcher = PATTERN_TAGS.matcher(spannable);

        // A closing h, h2 or h3 tag that ends before the last character becomes a five-character
        // line break with a small size span, giving 5 dp, 2 dp or a TextSizeSpan(8, 0) gap. Other
        // matched tags only get a zero-size span.
        while (tagsMatcher.find()) {

            if (tagsMatcher.group().contains("</h>") && tagsMatcher.end() < spannable.length() - 1) {

                final String replacement = "\n   \n";

                // The replacement is one character longer than "</h>" and the same length as
                // "</h2>" or "</h3>". The span below is placed from the match start over all five
                // new characters.
                spannable.replace(tagsMatcher.start(), tagsMatcher.end(), replacement);
                spannable.setSpan(
                        new AbsoluteSizeSpan(5, true), tagsMatcher.start(0), tagsMatcher.start(0) + replacement.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            } else if (tagsMatcher.group().contains("</h2>") && tagsMatcher.end() < spannable.length() - 1) {

                final String replacement = "\n   \n";

                spannable.replace(tagsMatcher.start(), tagsMatcher.end(), replacement);
                spannable.setSpan(
                        new AbsoluteSizeSpan(2, true), tagsMatcher.start(0), tagsMatcher.start(0) + replacement.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            } else if (tagsMatcher.group().contains("</h3>") && tagsMatcher.end() < spannable.length() - 1) {

                final String replacement = "\n   \n";

                spannable.replace(tagsMatcher.start(), tagsMatcher.end(), replacement);
                spannable.setSpan(
                        new TextSizeSpan(8, 0), tagsMatcher.start(0), tagsMatcher.start(0) + replacement.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            } else {

                spannable.setSpan(new AbsoluteSizeSpan(0, true), tagsMatcher.start(0), tagsMatcher.end(0), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            }

        }

        // Deletes every remaining tag. After each deletion the matcher is reset on the shorter
        // text, so scanning restarts from the beginning, e.g. "<b>x</b>" ends as "x".
        Matcher tag = PATTERN_TAG.matcher(spannable);

        while (tag.find()) {

            spannable.replace(tag.start(), tag.end(), "");

            tag.reset(spannable);

        }

        // A non-zero colour passed by the caller is laid over the whole finished text as a
        // ForegroundColorSpan.
        if (colorOverride != 0) {

            spannable.setSpan(new ForegroundColorSpan(colorOverride), 0, spannable.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        }

        return spannable;

    }

    /**
     * TEXT_SCALE is recomputed from the base each time, so repeated calls do not compound: a scale
     * of 1.2 gives 0.9 × 1.2 = 1.08.
     */
    public static void setSystemFontScale(float scale) {

        TEXT_SCALE = BASE_TEXT_SCALE * scale;

    }

    /**
     * Builds a RippleDrawable with no content and no mask, in a dark or light translucent colour.
     */
    @NonNull
    public static Drawable createTouchIndicator(boolean dark) {

        return new RippleDrawable(ColorStateList.valueOf(dark ? COLOR.TOUCH_INDICATOR_DARK : COLOR.TOUCH_INDICATOR_LIGHT), null, null);

    }

}
