/*
 * Text view whose text always passes through a StyleGuide style, which turns it into spans
 * coloured either with a colour set on the label or with the style's default. setText wraps plain
 * text as a SpannableString before the style applies it, and setStyle and setColor reapply by
 * setting the current text again. When styled spans already exist, setColor recolours them in
 * place instead. Font size comes only from the style, so setTextSize throws.
 */
package com.dordanor.Views;

import android.content.Context;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.TextView;

public class Label
    extends TextView
{
    /**
     * Not null once construction ends; setText falls back to REGULAR.
     */
    private StyleGuide.Style mStyle;
    /**
     * When false, setText uses the style's default colour and mColor is ignored.
     */
    private boolean mHasColor = false;
    private int mColor;
    private Paint.Align mAlign = null;

    public Label(Context _context,
                 AttributeSet _attrs,
                 int _defStyleAttr,
                 int _defStyleRes)
    {
        super(_context, _attrs, _defStyleAttr, _defStyleRes);
        
        // A null style falls back to REGULAR and the current text is restyled.
        setStyle(null);

        setHorizontalFadingEdgeEnabled(true);
    }

    public Label(Context context) {
        this(context, null);
    }

    public Label(Context _context,
                 AttributeSet _attrs)
    {
        this(_context, _attrs, 0);
    }

    public Label(Context _context,
                 AttributeSet _attrs,
                 int _defStyleAttr)
    {
        this(_context, _attrs, _defStyleAttr, 0);
    }

    @NonNull
    public StyleGuide.Style getStyle() { return mStyle; }
    public void setStyle(@NonNull StyleGuide.Style _style)
    {
        StyleGuide.Style style = _style;
        if(style == null) {
            style = StyleGuide.Style.REGULAR;
        }

        if(mStyle != style) {
            mStyle = style;
            // Setting the current text again sends it through the overridden setText, which
            // applies the new style.
            setText(getText());
        }
    }

    public int getColor() { return mColor; }
    public void setColor(int color)
    {
        // A colour equal to the last one still applies after clearColor, or when none was set.
        if(mColor != color || !mHasColor) {
            mColor = color;
            mHasColor = true;
    
            // Recolouring existing spans keeps the text as it is; only text without them is
            // restyled.
            StyleGuide.CustomTypefaceSpan[] actualText = getCustomSpans();
            if(actualText != null) {
                for(StyleGuide.CustomTypefaceSpan s : actualText) {
                    s.setColor(mColor);
                }
                // The spans changed in place, so the text view redraws on its own request.
                invalidate();
            }
            else {
                setText(getText());
            }
        }
    }

    private StyleGuide.CustomTypefaceSpan[] getCustomSpans()
    {
        CharSequence text = getText();
        if(text != null && text instanceof Spanned) {
            Spanned span = (Spanned)text;
            StyleGuide.CustomTypefaceSpan[] spans = span.getSpans(0, span.length(), StyleGuide.CustomTypefaceSpan.class);
            if(spans != null && spans.length > 0) {
                return spans;
            }
        }
        return null;
    }
    
    @Override
    public void setTextSize(float _ts)
    {
        // Size belongs to the style, so any call fails.
        throw new RuntimeException("Must not set label's size. Apply the correct style instead.");
    }
    
    @Override
    public void setText(CharSequence _text,
                        BufferType _bufferType)
    {
        Spannable text = null;

        // Null or empty text reaches the style as null.
        if(_text != null && _text.length() > 0) {
            if(_text instanceof Spannable) {
                text = (Spannable)_text;
            }
            else {
                text = new SpannableString(_text);
            }
        }

        // TextView's constructor can call setText before setStyle runs, so the style may still be
        // unset here.
        if(mStyle == null) {
            mStyle = StyleGuide.Style.REGULAR;
        }

        // The buffer is always spannable, so setColor can later change the spans in place.
        super.setText(mStyle.apply(text, mHasColor ? getColor() : mStyle.defaultColor()), BufferType.SPANNABLE);
    }

    public void clearColor()
    {
        // Only drops the flag: the default colour shows the next time text is set, and getColor
        // still returns the old value.
        mHasColor = false;
    }
}
