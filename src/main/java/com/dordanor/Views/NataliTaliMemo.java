/*
 * Builds a whole screen from a JSON description and reports taps back as tag strings. The
 * constructor reads the JSON and passes the "Scroll" array to init, which creates a ScrollView
 * holding one vertical LinearLayout (mTableView). init then appends one row per item by
 * dispatching on its "Type" to the add* methods. Optional "Title", "Top" and "Bottom" sections are
 * added afterwards; Top and Bottom are nested instances of this same class pinned to the edges,
 * and onLayout moves the scroll view around them. Editable fields are tracked in mTextEditors,
 * which drives the keyboard slide-up animation and the enabling of one action button.
 */
package com.dordanor.Views;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dordanor.BaseActivity;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.WebViewController;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Direct children are the scroll view (or, when centered, a wrapper holding it) plus the optional
 * title bar, top view, bottom view and badge, all added after init has run.
 */
public class NataliTaliMemo extends RelativeLayout {

    /**
     * Chosen once in the constructor and reused by refreshContent; onLayout positions the scroll
     * view differently for each value.
     */
    private enum VerticalAlignment { ALIGN_TO_TOP, ALIGN_TO_CENTER }
    /**
     * Produced by stringToAlignment: only "Left" (any case) gives ALIGN_TO_LEFT, and any other
     * text centers.
     */
    private enum HorizontalAlignment { ALIGN_TO_LEFT, ALIGN_TO_CENTER }
    /**
     * Set at the start of init and used to turn every dp constant into pixels; e.g. at density 3,
     * the 15 dp margin becomes 45 px.
     */
    float mScreenDensity;
    /**
     * Created by the first init call only; later calls from refreshContent reuse it and only swap
     * the table inside it.
     */
    ScrollView mScrollView;
    /**
     * Every add* method appends to this list, so init must have run before any of them is called.
     */
    LinearLayout mTableView;

    VerticalAlignment mVerticalAlignment;

    /**
     * Turns a click into OnActionListener.onAction with the clicked view's tag; kept so
     * refreshContent can rebuild rows with the same routing.
     */
    View.OnClickListener mOnClickListener;
    /**
     * The editor that currently holds focus, or null; the delayed focus-loss check reads it to
     * decide whether the screen should slide back.
     */
    View mFocusedView;
    /**
     * Holds only editable fields, in the order they were added; it stays null until the first one
     * is created, and every reader checks for null.
     */
    ArrayList<EditText> mTextEditors;
    /**
     * While true, animateYTo ignores every non-zero offset; the constructor sets it and it is
     * cleared when the user taps or clicks an editor.
     */
    boolean mBlockAnim;
    int mTextMargin;
    int mControlsMargin;
    /**
     * The single ActionButton marked EnabledOnlyWhenEditorsNotEmpty; a later button with that flag
     * replaces an earlier one here.
     */
    Button mButtonToEnableDisable;
    /**
     * Once set by setHiding, afterKeyboardHide returns at once, so editors are never made
     * focusable again.
     */
    boolean mHiding;
    /**
     * True from the start of a translation until its end action runs, so a second animateYTo
     * during that time is dropped.
     */
    boolean mAnimInProgress;
    /**
     * One flag for every checkbox row in this view: tapping any checkbox image flips it, and
     * getCheckboxState reports it.
     */
    boolean mCheckboxOn;

    /**
     * A value in dp, multiplied by mScreenDensity wherever it is used.
     */
    private static final float CONTROLS_MARGIN = 15;
    /**
     * Scales the spacer types in init: BigSpace 32 × 0.7 = 22.4 rounds to 22 dp, MidSpace to 13 dp
     * and SmallSpace to 7 dp.
     */
    private static final float SPACE_SCALE = 0.7F;

    /**
     * Nested instances built from the "Bottom" and "Top" arrays, and the title bar; onLayout reads
     * their heights to place the scroll view.
     */
    View mBottomView;
    View mTopView;
    View mTitleView;

    /**
     * Lets the normal RelativeLayout pass run first, then sets the scroll view's edges directly,
     * so the final position depends on the heights the other children got in that pass.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);

        if (mVerticalAlignment == VerticalAlignment.ALIGN_TO_TOP)
        {
            //Aligning body to top: after being drawn, set the scrollview's top.
            int topWidth = mTopView != null ? mTopView.getHeight() : 0;
            if (mTitleView != null) {topWidth += mTitleView.getHeight();}
            // Keeps the larger of the header height and the top the layout pass already chose, so
            // the scroll view is never moved upward by this step.
            topWidth = topWidth < mScrollView.getTop() ? mScrollView.getTop() : topWidth;
            mScrollView.setTop(topWidth);
            if (mBottomView != null)
            {
                // The scroll view ends above the navigation bar, and its bottom padding equals the
                // bottom view's height, so the last rows can scroll out from under the pinned
                // bottom view.
                int navBarHeight = UIUtils.getNavBarHeight(BaseActivity.getCurrentActivity());
                mScrollView.setBottom(b - navBarHeight);
                mScrollView.setPadding(0, 0, 0, mBottomView.getHeight());
            }
            //let the content draw into the bottom padding
            mScrollView.setClipToPadding(false);
        }

        if (mVerticalAlignment == VerticalAlignment.ALIGN_TO_CENTER)
        {
            // Free height is b minus the top and bottom views, and the scroll view is centered in
            // it below the top view; e.g. b = 1000, bottom 200, top 100 and scroll 300 give free
            // 700 and top (700 − 300) / 2 + 100 = 300.
            int freeHeight = b;
            int yOfs = 0;
            if (mBottomView != null) {freeHeight -= mBottomView.getHeight();}
            if (mTopView != null) {freeHeight -= mTopView.getHeight(); yOfs = mTopView.getHeight();}

            int myHeight = mScrollView.getHeight();
            mScrollView.setTop((freeHeight - myHeight) / 2 + yOfs);
            mScrollView.setBottom(mScrollView.getTop() + myHeight);
        }
    }

    /**
     * Rebuilds only the scrolling rows from a new JSON string's "Scroll" array; the title, top and
     * bottom views stay as they are. A parse error is only logged and leaves the old rows in
     * place.
     */
    public void refreshContent(String json)
    {
        try
        {
            JSONObject jobj = new JSONObject(json);
            // The padding is read before init and written back after it, so the bottom padding
            // onLayout gave for the bottom view survives the rebuild.
            int paddingTop = mScrollView.getPaddingTop();
            int paddingBottom = mScrollView.getPaddingBottom();
            // The old rows' editors go with their rows; init adds the new ones.
            if (mTextEditors != null) {mTextEditors.clear();}

            init(mVerticalAlignment, jobj.getJSONArray("Scroll"), mOnClickListener);
            mScrollView.setPadding(0, paddingTop, 0, paddingBottom);
            this.forceLayout();
        }
        catch (Exception e)
        {
            Log.d("jdoe",e.toString());
        }
    }

    /**
     * Returns "" for null and puts a backslash before every double quote; e.g. say "hi" becomes
     * say \"hi\". No other character is changed.
     */
    public static String safeString(String s)
    {
        if (s == null)
        {
            return "";
        }
        else
        {
            return s.replace("\"", "\\\"");
        }
    }

    /**
     * Receives the tag of the tapped view; the title bar sends "CLOSE" or "SAVE", and other rows
     * send the "Tag" given in their JSON.
     */
    public interface OnActionListener
    {
        public void onAction(String tag);
    }

    /**
     * Draws a bitmap stretched to the padded area, then a white stroked rectangle over it; the
     * stroke is 5 dp wide with a border and 0 without one.
     */
    private static class BorderedImageView extends android.view.View {

        private Bitmap mBitmap;
        private Paint mBorderPaint;
        private int mBorderWidth;

        public BorderedImageView(Context context, boolean withBorder) {
            super(context);
            mBorderPaint = new Paint();
            mBorderPaint.setAntiAlias(true);
            mBorderPaint.setStyle(Paint.Style.STROKE);
            mBorderPaint.setColor(Color.WHITE);
            mBorderWidth = (int)(5 * getResources().getDisplayMetrics().density);
            if (!withBorder) {mBorderWidth = 0;}
            mBorderPaint.setStrokeWidth(mBorderWidth);
        }

        public void setBitmap(Bitmap b) {mBitmap = b;}

        protected void onDraw(android.graphics.Canvas canvas)
        {
            // A null source rect draws the whole bitmap, scaled to fit the padded destination
            // rectangle.
            if (mBitmap != null) {canvas.drawBitmap(mBitmap, null, new RectF(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom()), null);}
            // Each edge is moved inward by half the stroke width because a stroke is centered on
            // its path, so the full border lands inside the padded area.
            canvas.drawRect(getPaddingLeft() + mBorderWidth / 2, getPaddingTop() + mBorderWidth / 2, getWidth() - getPaddingRight() - mBorderWidth / 2, getHeight() - getPaddingBottom() - mBorderWidth / 2, mBorderPaint);
        }
    }

    /**
     * Draws a 1 dp line, either along the top edge or through the vertical middle, across the full
     * width or only the middle third.
     */
    private static class SeperatorView extends View
    {
        private Paint mBorderPaint;

        private boolean mLineOnTop;
        private boolean mSmall;

        public SeperatorView(Context context, boolean lineOnTop, boolean small)
        {
            super(context);
            mLineOnTop = lineOnTop;
            mSmall = small;
            mBorderPaint = new Paint();
            mBorderPaint.setAntiAlias(true);
            mBorderPaint.setStyle(Paint.Style.STROKE);
            mBorderPaint.setColor(StyleGuide.COLOR.SEPARATOR);
            mBorderPaint.setStrokeWidth(1 * getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {

            int y = mLineOnTop ? 0 : getHeight() / 2;

            if (mSmall)
            {
                // The short form covers the middle third; e.g. a width of 300 draws the line from
                // x 99 to x 198.
                canvas.drawLine((int) (getWidth() * 0.33), y, (int) (getWidth() * 0.66), y, mBorderPaint);
            }
            else
            {
                canvas.drawLine(0, y, getWidth(), y, mBorderPaint);
            }
        }
    }

    /**
     * Builds rows first, then the title, bottom and top sections. If anything throws, the error is
     * logged with the JSON and the view keeps whatever was built up to that point.
     */
    public NataliTaliMemo(Context context, String jsonStr, final OnActionListener clickListener)
    {
        super(context);

        try
        {
            JSONObject jobj = new JSONObject(jsonStr);

            // Any non-null value for "CenterVertically" selects centering, even "NO"; only a
            // missing key or a JSON null keeps top alignment.
            this.mVerticalAlignment = jobj.isNull("CenterVertically") ? VerticalAlignment.ALIGN_TO_TOP : VerticalAlignment.ALIGN_TO_CENTER;

                // A view whose tag is not set reports a null tag, and no callback happens when the
                // caller passed a null listener.
                mOnClickListener= new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (clickListener != null) {clickListener.onAction((String)v.getTag());}
                    }
                };

            this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            init(mVerticalAlignment, jobj.getJSONArray("Scroll"), mOnClickListener);

            // Blocking animation first lets afterKeyboardHide reset editor focus and re-check the
            // action button without sliding the view; the block lasts until the user first touches
            // an editor.
            mBlockAnim = true;
            afterKeyboardHide();
            if (!jobj.isNull("Title"))
            {
                JSONObject jTitle = jobj.getJSONObject("Title");
                // ShowClose and PrimaryColor default to on and ShowSave to off; an explicit value
                // counts as on only when it is "YES", so e.g. "true" turns them off.
                boolean showClose = jTitle.isNull("ShowClose") ? true : stringToBoolean(jTitle.getString("ShowClose"));
                boolean pColor = jTitle.isNull("PrimaryColor") ? true : stringToBoolean(jTitle.getString("PrimaryColor"));
                boolean showSave = jTitle.isNull("ShowSave") ? false : stringToBoolean(jTitle.getString("ShowSave"));
                addTitleBar(jTitle.getString("Text"), pColor, showClose, showSave, mOnClickListener);
            }
            if (!jobj.isNull("Bottom"))
            {
                // The "Bottom" array is wrapped as the "Scroll" of a new JSON object and built by
                // a nested instance with the same listener. That instance has no CenterVertically
                // key, so it is always top aligned.
                JSONObject jxpan = new JSONObject();
                jxpan.put("Scroll", jobj.getJSONArray("Bottom"));
                NataliTaliMemo myMemo = new NataliTaliMemo(context, jxpan.toString(), clickListener);
                myMemo.setId(View.generateViewId());
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                if (!jobj.isNull("BottomBg"))
                {
                    int bgColor = stringToColor(jobj.getString("BottomBg"));
                    myMemo.setBackgroundColor(bgColor);
                }
                RelativeLayout parent = this;
                // Pinned to the bottom on top of the scroll view; onLayout then pads the scroll
                // view by this view's height so content can scroll past it.
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                myMemo.setLayoutParams(params);
                parent.addView(myMemo);
                mBottomView = myMemo;
            }
            if (!jobj.isNull("Top"))
            {
                JSONObject jxpan = new JSONObject();
                jxpan.put("Scroll", jobj.getJSONArray("Top"));
                NataliTaliMemo myMemo = new NataliTaliMemo(context, jxpan.toString(), clickListener);
                myMemo.setId(View.generateViewId());
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                if (!jobj.isNull("TopBg"))
                {
                    int bgColor = stringToColor(jobj.getString("TopBg"));
                    myMemo.setBackgroundColor(bgColor);
                }
                RelativeLayout parent = this;
                // Pinned to the top; onLayout moves the scroll view's top below this view's
                // height.
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                myMemo.setLayoutParams(params);
                parent.addView(myMemo);
                mTopView = myMemo;
            }
        }
        catch (Exception e)
        {
            Log.d("jdoe","bad json: \n" + e.toString() + ":" + jsonStr);
        }
    }

    /**
     * Matches a color name case-insensitively against a fixed list. An unknown name falls back to
     * white, not transparent, and only "TRANSPARENT" gives a zero color.
     */
    private int stringToColor(String s)
    {
        int res = Color.WHITE;
        if (s.equalsIgnoreCase("PRIMARY"))
        {
            res = StyleGuide.COLOR.PRIMARY;
        }
        else if (s.equalsIgnoreCase("FACEBOOK"))
        {
            res = StyleGuide.COLOR.FACEBOOK;
        }
        else if (s.equalsIgnoreCase("WHITE"))
        {
            res = Color.WHITE;
        }
        else if (s.equalsIgnoreCase("BACKGROUND_DARK"))
        {
            res = StyleGuide.COLOR.BACKGROUND_DARK;
        }
        else if (s.equalsIgnoreCase("TITLE"))
        {
            res = StyleGuide.COLOR.TITLE;
        }
        else if (s.equalsIgnoreCase("SEPERATOR"))
        {
            res = StyleGuide.COLOR.SEPARATOR;
        }
        else if (s.equalsIgnoreCase("TEXT_BODY"))
        {
            res = StyleGuide.COLOR.TEXT_BODY;
        }
        else if (s.equalsIgnoreCase("TEXT_SECONDARY"))
        {
            res = StyleGuide.COLOR.TEXT_SECONDARY;
        }
        else if (s.equalsIgnoreCase("ELEMENT"))
        {
            res = StyleGuide.COLOR.ELEMENT;
        }
        else if (s.equalsIgnoreCase("BACKGROUND_TRANSPARENT"))
        {
            res = StyleGuide.COLOR.BACKGROUND_TRANSPARENT;
        }
        else if (s.equalsIgnoreCase("TRANSPARENT"))
        {
            res = Color.TRANSPARENT;
        }
        return res;
    }

    private HorizontalAlignment stringToAlignment(String s)
    {
        return s.equalsIgnoreCase("Left") ? HorizontalAlignment.ALIGN_TO_LEFT : HorizontalAlignment.ALIGN_TO_CENTER;
    }

    /**
     * Only "YES" in any case is true; "true", "1" and a missing optional value read as "" all give
     * false.
     */
    private boolean stringToBoolean(String s)
    {
        return s.equalsIgnoreCase("YES");
    }

    /**
     * Sets the margins and background, makes sure the scroll view exists, puts a fresh table into
     * it, and then appends one row per JSON item in order.
     */
    private void init(VerticalAlignment alignment, JSONArray jarray, View.OnClickListener onClickListener)
    {
        mScreenDensity = getContext().getResources().getDisplayMetrics().density;
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        mTextMargin = (int)(CONTROLS_MARGIN * mScreenDensity);
        mControlsMargin = (int)(CONTROLS_MARGIN * mScreenDensity);

        ViewGroup parentView = this;

        // Screen background; the labeled separator and the image badge circle use the same value,
        // so they blend with it.
        setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);

        // For centering, the scroll view sits inside a full-size RelativeLayout with centered
        // gravity instead of being a direct child of this view.
        if (alignment == VerticalAlignment.ALIGN_TO_CENTER)
        {
            RelativeLayout myLayout = new RelativeLayout(getContext());
            myLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            myLayout.setGravity(Gravity.CENTER);
            addView(myLayout);
            parentView = myLayout;
        }

        // Only the first call creates the scroll view; a rebuild keeps it, along with its scroll
        // state and padding.
        if (mScrollView == null)
        {
            ScrollView scroll = new ScrollView(getContext());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            mScrollView = scroll;
            scroll.setLayoutParams(params);
            parentView.addView(scroll);
            scroll.setForegroundGravity(Gravity.CENTER);
        }
        // A ScrollView accepts only one direct child, so the old table has to be removed before
        // the new one is added.
        if (mTableView != null) {mScrollView.removeView(mTableView);}
        LinearLayout table = new LinearLayout(getContext());

        table.setOrientation(LinearLayout.VERTICAL);
        // FrameLayout params because ScrollView is a FrameLayout, whose layout reads params of
        // that type.
        table.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        mScrollView.addView(table);
        mScrollView.setScrollContainer(true);

        // reading items list

        mTableView = table;
        // One try covers the whole loop: an item missing a required key such as "Type" or "Tag"
        // stops all later items, and the rows added before it stay.
        try
        {
            for (int i=0;i<jarray.length();i++)
            {
                JSONObject line = jarray.getJSONObject(i);
                // Types are matched case-insensitively with independent ifs; a type that matches
                // none of them adds nothing and raises no error.
                String type = line.getString("Type");

                if (type.equalsIgnoreCase("EmailField"))
                {
                    String icon = line.getString("Icon");
                    String text = line.isNull("Text") ? "" : line.getString("Text");
                    // "Icon", "Placeholder" and "Tag" are required here, and a missing one throws
                    // into the loop's catch.
                    addEmailField(line.getString("Placeholder"), text, icon, line.getString("Tag"), onClickListener);
                }
                if (type.equalsIgnoreCase("TextField"))
                {
                    String text = line.isNull("Text") ? "" : line.getString("Text");
                    // A missing "Editable" key means editable, which registers the field in
                    // mTextEditors.
                    boolean editable = line.isNull("Editable") ? true : stringToBoolean(line.getString("Editable"));
                    addTextField(line.getString("Placeholder"), text, line.getString("Tag"), editable);
                }
                if (type.equalsIgnoreCase("Checkbox"))
                {
                    addCheckboxButton(line.getString("Text"));
                }
                if (type.equalsIgnoreCase("Text"))
                {
                    String text = line.getString("Text");
                    String style = line.isNull("Style") ? "" : line.getString("Style");
                    // "Color" is tried first and "TextColor" only if it gave transparent; e.g.
                    // {"Color":"WHITE"} uses white, while no Color but TextColor "TITLE" uses the
                    // title color.
                    int c = line.isNull("Color") ? Color.TRANSPARENT : stringToColor(line.getString("Color"));
                    if (c == Color.TRANSPARENT)
                    {
                        c = line.isNull("TextColor") ? Color.TRANSPARENT : stringToColor(line.getString("TextColor"));
                    }
                    HorizontalAlignment alignmentHorizontal = line.isNull("Align") ? HorizontalAlignment.ALIGN_TO_CENTER : stringToAlignment(line.getString("Align"));
                    // A row is clickable only when it has a "Tag" key; a non-clickable row gets a
                    // null listener and, in addClickableText, no vertical padding.
                    boolean clickable = !line.isNull("Tag");
                    String tag = line.isNull("Tag") ? "" : line.getString("Tag");
                    // Empty text skips the row entirely, even when the item has an icon or a tag.
                    if (text == null || text.length() == 0) {continue;}
                    int iconColor = line.isNull("IconColor") ? Color.TRANSPARENT : stringToColor(line.getString("IconColor"));
                    String icon = line.optString("Icon", null);
                    addClickableText(text, style, c, alignmentHorizontal, tag, clickable ? onClickListener : null, icon, iconColor);
                }
                if (type.equalsIgnoreCase("Seperator"))
                {
                    // An "Icon" key gives an icon separator; otherwise "Text" gives a labeled line
                    // and no Text gives a plain line.
                    if (!line.isNull("Icon"))
                    {
                        addFancySeperator(line.getString("Icon"));
                    }
                    else
                    {
                        String txt = line.isNull("Text") ? null : line.getString("Text");
                        boolean padding = line.isNull("Padding") ? true : stringToBoolean(line.getString("Padding"));
                        boolean small = line.isNull("Small") ? false : stringToBoolean(line.getString("Small"));
                        addLineSeperator(txt, padding, small);
                    }
                }
                if (type.equalsIgnoreCase("BigSpace"))
                {
                    addSpace(Math.round(32 * SPACE_SCALE));
                }
                if (type.equalsIgnoreCase("MidSpace"))
                {
                    addSpace(Math.round(18 * SPACE_SCALE));
                }
                if (type.equalsIgnoreCase("SmallSpace"))
                {
                    addSpace(Math.round(10 * SPACE_SCALE));
                }
                if (type.equalsIgnoreCase("Image"))
                {
                    String image = line.getString("Image");
                    String icon = line.optString("Icon", null);
                    boolean withBorder = stringToBoolean(line.optString("WithBorder", ""));
                    // A fraction of the screen height; the default 0 means the image height is not
                    // capped.
                    float maxHeight = (float)line.optDouble("MaxHeight", 0);
                    boolean keepRatio = stringToBoolean(line.optString("KeepRatio", ""));
                    addImage(image, withBorder, icon, maxHeight, keepRatio);
                }
                if (type.equalsIgnoreCase("Icon"))
                {
                    // Defaults to the same value stringToColor returns for "PRIMARY".
                    int color = line.isNull("Color") ? StyleGuide.COLOR.PRIMARY : stringToColor(line.getString("Color"));
                    addIcon(line.getString("Icon"), color);
                }
                if (type.equalsIgnoreCase("Table"))
                {
                    ArrayList<String> array = new ArrayList<String>();
                    JSONArray jarray1 = line.getJSONArray("Texts");
                    for (int k=0;k<jarray1.length();k++)
                    {
                        array.add(jarray1.getString(k));
                    }
                    addTable(array);
                }
                if (type.equalsIgnoreCase("ButtonsTable"))
                {
                    // Any value for "IconOnTop", even "NO", puts the icon above the text.
                    boolean raised = !line.isNull("IconOnTop");
                    int borderColor = line.isNull("BorderColor") ? Color.TRANSPARENT : stringToColor(line.getString("BorderColor"));
                    boolean withSpaces = line.isNull("WithSpaces") ? false : stringToBoolean(line.getString("WithSpaces"));
                    addButtonsTable(line.getJSONArray("Buttons"), borderColor, raised, withSpaces, onClickListener);
                }
                if (type.equalsIgnoreCase("Bullet"))
                {
                    String iconName = (line.isNull("Icon") ? null : line.getString("Icon"));
                    addBullet(iconName, line.getString("Text"));
                }
                if (type.equalsIgnoreCase("ActionButton"))
                {
                    // When set, this button starts disabled until every editable field added so
                    // far has text.
                    boolean enableDisable = line.isNull("EnabledOnlyWhenEditorsNotEmpty") ? false : stringToBoolean(line.getString("EnabledOnlyWhenEditorsNotEmpty"));
                    boolean fullWidth = line.isNull("FullWidth") ? false : stringToBoolean(line.getString("FullWidth"));
                    int bgColor = line.isNull("Color") ? StyleGuide.COLOR.PRIMARY : stringToColor(line.getString("Color"));
                    String icon = line.isNull("Icon") ? null : line.getString("Icon");
                    addActionBtn(line.getString("Text"), line.getString("Tag"), enableDisable, fullWidth, bgColor, icon, onClickListener);
                }
                if (type.equalsIgnoreCase("StaticTextField"))
                {
                    String iconName = line.isNull("Icon") ? null : line.getString("Icon");
                    String tag = line.isNull("Tag") ? "" : line.getString("Tag");
                    String tagForClear = line.isNull("TagForClear") ? "" : line.getString("TagForClear");
                    String placeholder = line.isNull("Placeholder") ? null : line.getString("Placeholder");
                    String text = line.isNull("Text") ? null : line.getString("Text");
                    addStaticTextField(iconName, placeholder, text, tag, tagForClear, onClickListener);
                }
                if (type.equalsIgnoreCase("Button"))
                {
                    String iconName =  line.isNull("Icon") ? null : line.getString("Icon");
                    String webImage =  line.isNull("WebImage") ? null : line.getString("WebImage");
                    boolean inverse = line.isNull("InverseColors") ? false : stringToBoolean(line.getString("InverseColors"));
                    String action = line.isNull("Action") ? null : line.getString("Action");
                    String link = line.isNull("Link") ? null : line.getString("Link");
                    int iconColor =  line.isNull("IconColor") ? Color.TRANSPARENT : stringToColor(line.getString("IconColor"));
                    int color =  line.isNull("Color") ? StyleGuide.COLOR.TEXT_BODY : stringToColor(line.getString("Color"));
                    String tag = line.isNull("Tag") ? "" : line.getString("Tag");
                    HorizontalAlignment alignment2 = line.isNull("Align") ? HorizontalAlignment.ALIGN_TO_LEFT : stringToAlignment(line.getString("Align"));
                    boolean extraHigh = line.isNull("ExtraHigh") ? false : stringToBoolean(line.getString("ExtraHigh"));
                    boolean iconRight = line.isNull("IconOnRight") ? false : stringToBoolean(line.getString("IconOnRight"));
                    String style = line.isNull("Style") ? "" : line.getString("Style");
                    String badge =  line.isNull("Badge") ? null : line.getString("Badge");
                    // InverseColors YES with no "ExtraHigh" key forces the taller padding; an
                    // explicit ExtraHigh value always wins.
                    extraHigh = inverse && line.isNull("ExtraHigh") ? true : extraHigh;

                    // "Action" takes priority over "Link", and an item with neither becomes a
                    // general button; "Text" is required in all three cases.
                    if (action != null)
                    {
                        addTwoComponentsButton(iconName, line.getString("Text"), tag, action, extraHigh, onClickListener);
                    }
                    else if (link != null)
                    {
                        addLinkButton(iconName, line.getString("Text"), color, alignment2, style, link, extraHigh);
                    }
                    else
                    {
                        addGeneralButton(iconName, webImage, line.getString("Text"), alignment2, tag, iconColor, color, style, inverse, extraHigh, iconRight, badge, onClickListener);
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.d("jdoe","invalid json:" + e.toString());
            Log.d("jdoe",jarray.toString());
            e.printStackTrace();
        }
    }

    /**
     * Searches the editable fields case-insensitively, keeping the last match, then falls back to
     * findViewWithTag, which compares tags with equals. The fallback finds non-editable fields;
     * nothing found gives null.
     */
    public String getTextFromTextField(String tag)
    {
        TextView e = null;
        if (mTextEditors == null){return null;}
        for (int i=0;i<mTextEditors.size();i++)
        {
            // Checking the editors first matters for email fields: their icon ImageView has the
            // same tag, so findViewWithTag alone could find the icon first, and casting it to
            // TextView would fail.
            if (((String) mTextEditors.get(i).getTag()).equalsIgnoreCase(tag)) {e = mTextEditors.get(i);}
        }
        if (e == null){e = (TextView) findViewWithTag(tag);}

        if (e != null) {return e.getText().toString();}
        return null;
    }

    /**
     * Adds one text row formatted by StyleGuide, with an optional icon drawn inline before the
     * text. The row reports its tag only when a listener is given.
     */
    void addClickableText(String text, String style, int color, HorizontalAlignment alignment, String tag, View.OnClickListener onClickListener, String icon, int iconColor)
    {
        text = StringsLocalizer.Localize(text);

        // Only clickable rows get 8 dp of vertical padding; plain text rows have none above or
        // below.
        int vpadding = onClickListener != null ? (int)(8 * mScreenDensity) : 0;

        TextView titleView = new TextView(getContext());
        titleView.setGravity(alignment == HorizontalAlignment.ALIGN_TO_CENTER ? Gravity.CENTER : Gravity.LEFT);
        titleView.setText(StyleGuide.formatString(getContext(), text, style, color));
        titleView.setPadding(mTextMargin, vpadding, mTextMargin, vpadding);

        if (icon != null)
        {
            Drawable d = getTintedDrawable(icon, iconColor);

            // The ImageSpan replaces the first three characters with the drawable, and the two
            // trailing spaces remain as a gap before the text.
            SpannableString ss = new SpannableString("abc  ");
            ImageSpan span = new ImageSpan(d, DynamicDrawableSpan.ALIGN_BASELINE);
            ss.setSpan(span, 0,3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);


            Spannable spannableString = StyleGuide.formatString(getContext(), text, style, color);
            CharSequence cs = TextUtils.concat(ss,spannableString);
            titleView.setText(cs);

        }

        // Left-aligned rows take mControlsMargin on the left; it has the same value as
        // mTextMargin, so the visible padding does not change.
        if (alignment == HorizontalAlignment.ALIGN_TO_LEFT) {titleView.setPadding(mControlsMargin, vpadding, mTextMargin, vpadding);}

        if (onClickListener != null)
        {
            titleView.setTag(tag);
            titleView.setClickable(true);
            titleView.setOnClickListener(onClickListener);
        }
        mTableView.addView(titleView);
    }

    /**
     * size is in dp; e.g. 22 at density 2 gives a 44 px spacer.
     */
    void addSpace(int size)
    {
        View v = new View(getContext());
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(size * mScreenDensity)));
        mTableView.addView(v);
    }

    /**
     * The row is as tall as the icon's minimum height plus 10 dp above and below; if loading the
     * icon throws, the error is logged and no row is added.
     */
    void addIcon(String icon, int color)
    {
        ImageView imageView = new ImageView(getContext());

        int p = (int)(10 * mScreenDensity);
        try
        {
            Drawable iconDr;
            iconDr = getTintedDrawable(icon, color);
            imageView.setImageDrawable(iconDr);
            iconDr.setTint(color);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setPadding(mControlsMargin, p, mControlsMargin, p);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, iconDr.getMinimumHeight() + p * 2));
            mTableView.addView(imageView);
        }
        catch (Exception e)
        {
            Log.d("jdoe",e.toString());
        }
    }

    /**
     * An icon row tinted with the separator color, used for "Seperator" items that have an "Icon".
     */
    void addFancySeperator(String icon)
    {
        addIcon(icon, StyleGuide.COLOR.SEPARATOR);
    }

    /**
     * The line is drawn through the middle of a row 20 dp tall with padding or 2 dp tall without
     * it.
     */
    void addLineSeperator(boolean padding, boolean small)
    {
        SeperatorView imageView = new SeperatorView(getContext(), false, small);
        int p = padding ? (int)(20 * mScreenDensity) : (int)(2 * mScreenDensity);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, p));
        mTableView.addView(imageView);
    }

    /**
     * With a label, the line runs behind the uppercased text; the label's background matches the
     * screen background, so the line looks cut where the text sits.
     */
    void addLineSeperator(String text, boolean padding, boolean small)
    {
        if (text == null)
        {
            addLineSeperator(padding, small);
            return;
        }

        text = StringsLocalizer.Localize(text).toUpperCase();

        FrameLayout layout = new FrameLayout(getContext());
        layout.setPadding(mControlsMargin, 0, mControlsMargin, 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(25 * mScreenDensity));
        layout.setLayoutParams(params);
        mTableView.addView(layout);

        SeperatorView imageView = new SeperatorView(getContext(), false, false);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(25 * mScreenDensity)));
        layout.addView(imageView);

        TextView textView = new TextView(getContext());
        textView.setText(StyleGuide.formatString(getContext(), text, "", StyleGuide.COLOR.TEXT_SECONDARY));
        FrameLayout.LayoutParams pms2 = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int)(20 * mScreenDensity));
        pms2.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
        textView.setLayoutParams(pms2);
        textView.setPadding((int)(10 * mScreenDensity), 0, (int)(10 * mScreenDensity), 0);
        textView.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        layout.addView(textView);
    }

    /**
     * Tries an absolute file path first, then the assets folder, and for "http" names starts a
     * network load. It sizes the row from the bitmap's aspect ratio, or as a square while the
     * bitmap is unknown, and can overlay a round icon at the bottom.
     */
    void addImage(String image, boolean withBorder, String icon, float maxHeight, boolean keepRatio)
    {
        Bitmap bmp = null;

        try
        {
            File f = new File(image);
            if (f.isAbsolute()) {bmp = BitmapFactory.decodeFile(image);}
        }
        catch (Exception e) {}

        if (bmp == null)
        {
            try
            {
                String imageName = image;
                // Names without ".png" or ".jpg" get ".jpg" added; e.g. "intro" opens "intro.jpg",
                // while "a.jpeg" becomes "a.jpeg.jpg".
                if (!image.endsWith(".png") && !image.endsWith(".jpg")) {imageName += ".jpg";}
                AssetManager am = getContext().getAssets();
                InputStream is = am.open(imageName);
                bmp = BitmapFactory.decodeStream(is);
                is.close();
            } catch (Exception e) {}
        }

        try
        {
            float ratio;
            if (bmp == null) {ratio = 1.f;} // default ratio while the bitmap is unknown (e.g. before it is loaded from the network)
            else {ratio = (float) bmp.getHeight() / (float) bmp.getWidth();}

            // The bitmap is scaled to the screen width minus both side margins; e.g. 1080 − 2 × 45
            // = 990 px at density 3.
            int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels - mControlsMargin * 2;
            View iView;

            if (withBorder)
            {
                 iView = new BorderedImageView(getContext(), withBorder);
                iView.setPadding(mControlsMargin, 0, mControlsMargin, 0);

                if (bmp != null) {((BorderedImageView)iView).setBitmap(Bitmap.createScaledBitmap(bmp, screenWidth, (int) (screenWidth * ratio), true));}
            }
            else
            {
                iView = new ImageView(getContext());
                iView.setPadding(mControlsMargin, mControlsMargin, mControlsMargin, 0);

                if (bmp != null) {((ImageView)iView).setImageBitmap(Bitmap.createScaledBitmap(bmp, screenWidth, (int) (screenWidth * ratio), true));}

                ((ImageView)iView).setScaleType(ImageView.ScaleType.CENTER);
                if (keepRatio) {((ImageView)iView).setScaleType(ImageView.ScaleType.CENTER_INSIDE);}
            }

            //load image from network as a fallback to assets
            if (bmp==null && image.toLowerCase().startsWith("http"))
            {
                iView.setBackgroundColor(StyleGuide.COLOR.SEPARATOR); //placeholder color while the image loads
                //load on a background thread
                final String finalImageName = image;
                final View finalImg = iView;
                // The Handler belongs to the thread calling addImage, normally the UI thread, so
                // the posted runnable updates the view there.
                final Handler mainThreadHandler = new Handler();

                Thread thread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            InputStream in = new URL(finalImageName).openStream();
                            final Bitmap bitmap = BitmapFactory.decodeStream(in);
                            in.close();

                            //resize here, then update the ImageView on the main thread
                            final float bmpRatio = (float) bitmap.getHeight() / (float) bitmap.getWidth();
                            // The size is taken from the downloaded bitmap's own ratio; the row
                            // height, fixed earlier from the placeholder ratio of 1, is not
                            // changed.
                            final Bitmap scaledBmp = Bitmap.createScaledBitmap(bitmap, screenWidth, (int) (screenWidth * bmpRatio), true);
                            mainThreadHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    finalImg.setBackgroundColor(Color.TRANSPARENT); //clear the placeholder color
                                    // A bordered image is a plain view that draws its own bitmap.
                                    if (finalImg instanceof BorderedImageView) {((BorderedImageView) finalImg).setBitmap(scaledBmp); finalImg.invalidate();}
                                    else {((ImageView) finalImg).setImageBitmap(scaledBmp); ((ImageView) finalImg).setScaleType(ImageView.ScaleType.CENTER_CROP);}
                                }
                            });

                        }
                        catch (Exception e)
                        {
                            Log.e("Error", e.getMessage());
                            e.printStackTrace();
                        }
                    }

                });

                thread.start();

            }

            // Height is the usable width times the ratio, capped by MaxHeight × screen height;
            // e.g. 990 × 0.75 = 742, and a 0.3 cap on a 1920 px screen lowers it to 576.
            int height = (int)((getContext().getResources().getDisplayMetrics().widthPixels - mControlsMargin * 2) * ratio);
            if (maxHeight > 0)
            {
                int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
                int maxHeightPixels = (int)(screenHeight * maxHeight);
                if (height > maxHeightPixels) {height = maxHeightPixels;}
            }

            // The extra mControlsMargin in the height makes room for the top padding.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mControlsMargin + height);
            if (!withBorder) {params.setMargins(0, mControlsMargin, 0, 0);}
            iView.setLayoutParams(params);
            if (icon != null)
            {
                final Drawable iconDr = getTintedDrawable(icon, 0);
                ImageView ic = new ImageView(getContext());
                ic.setImageDrawable(iconDr);
                ic.setScaleType(ImageView.ScaleType.CENTER);
                // The circle is 1.5 times the icon's larger side, and a radius of half that makes
                // it fully round; e.g. a 48 px icon gets a 72 px circle with radius 36.
                int s = (int) (Math.max(iconDr.getIntrinsicWidth(), iconDr.getIntrinsicHeight()) * 1.5);

                int r = s / 2;
                RoundRectShape shape = new RoundRectShape(new float[]{r, r, r, r, r, r, r, r},null,null);
                ShapeDrawable d = new ShapeDrawable(shape);
                d.getPaint().setColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
                ic.setBackground(d);

                RelativeLayout rl = new RelativeLayout(getContext());
                // The wrapper is taller than the image by r plus two margins, and the circle is
                // aligned to the wrapper's bottom. Without a border, the circle is then centered
                // on the image's lower edge.
                rl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height + r + mControlsMargin * 2));

                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(s, s);
                params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
                ic.setLayoutParams(params2);

                rl.addView(iView);
                rl.addView(ic);
                mTableView.addView(rl);
            }
            else {mTableView.addView(iView);}
        }
        catch (Exception e) {}
    }

    /**
     * A general button whose click opens the link in WebViewController instead of reporting a tag;
     * a context that is not a BaseActivity only logs an error.
     */
    void addLinkButton(String iconName, String text, int color, HorizontalAlignment alignment, String style, String href, boolean extraHigh)
    {
        final String url = href;
        // Only a color explicitly named "TRANSPARENT" is swapped for the default body text color;
        // unknown names had already become white.
        addGeneralButton(iconName, null, text, alignment, "__", 0, color == Color.TRANSPARENT ? StyleGuide.COLOR.TEXT_BODY : color, style, false, extraHigh, false, null,  new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    WebViewController.showUrl((BaseActivity) getContext(), url);
                }
                catch (Exception e)
                {
                    Log.d("jdoe",e.toString());
                }
            }
        });

    }

    /**
     * Enabled at full opacity only when every editable field has text, and disabled at half
     * opacity otherwise; with no editors at all, the button stays enabled.
     */
    void enableDisableButton()
    {
        if (mButtonToEnableDisable == null) return;
        boolean ok = true;

        if (mTextEditors != null)
        {
            for (EditText editor : mTextEditors)
            {
                if (editor.getText().length() == 0) {ok = false;}
            }
        }
        mButtonToEnableDisable.setAlpha(ok ? 1.f : 0.5f);
        mButtonToEnableDisable.setEnabled(ok);
    }

    /**
     * Adds a centered colored button inside its own horizontal row. The optional icon goes at the
     * start, and the button can be tied to the editors' state.
     */
    void addActionBtn(String text, String tag, boolean enableDisable, boolean fullWidth, int bgColor, String icon, View.OnClickListener onClickListener)
    {
        text = StringsLocalizer.Localize(text);

        LinearLayout btn = new LinearLayout(getContext());
        btn.setOrientation(LinearLayout.HORIZONTAL);
        btn.setPadding(mControlsMargin,0,mControlsMargin,0);
        mTableView.addView(btn);
        btn.setGravity(Gravity.CENTER_HORIZONTAL);

        ShapeDrawable spacer = new ShapeDrawable(new RectShape());
        spacer.setIntrinsicWidth((int)(40 * mScreenDensity));
        spacer.setIntrinsicHeight(1);
        spacer.getPaint().setColor(Color.TRANSPARENT);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(fullWidth ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        Button btn_stat = new Button(getContext());
        btn_stat.setAllCaps(false);
        // Transparent 40 dp drawables on both sides widen the button; an icon, when given,
        // replaces both of them.
        btn_stat.setCompoundDrawablesWithIntrinsicBounds(spacer,null,spacer,null);
        btn_stat.setText(StyleGuide.formatStringForButton(getContext(), text, Color.WHITE));
        btn_stat.setLayoutParams(lp);
        btn_stat.setClickable(true);
        btn_stat.setOnClickListener(onClickListener);
        btn_stat.setTag(tag);
        btn_stat.setPadding(mControlsMargin, 0, mControlsMargin, 0);
        btn_stat.setMinimumWidth((int)(180 * mScreenDensity));
        int margin = (int)(10 * mScreenDensity);
        btn_stat.setPaddingRelative(margin, margin, margin, margin);
        if (icon != null) {btn_stat.setCompoundDrawablesWithIntrinsicBounds(IconFactory.getIconDrawable(icon, Color.WHITE), null,null,null);}

        // A button that is not full width always gets rounded corners in the fixed accent color
        // and ignores bgColor; only full-width buttons use bgColor.
        if (!fullWidth)
        {
            float r = 2 * mScreenDensity;
            RoundRectShape shape = new RoundRectShape(new float[] { r, r, r, r, r, r, r, r }, null, null);
            ShapeDrawable d = new ShapeDrawable(shape);
            d.getPaint().setColor(StyleGuide.COLOR.PRIMARY);
            btn_stat.setBackground(d);
        }
        else
        {
            btn_stat.setBackgroundColor(bgColor);
        }

        // Checked right away, but only against the editors created so far; the constructor's
        // afterKeyboardHide checks again once all rows exist.
        if (enableDisable)
        {
            mButtonToEnableDisable = btn_stat;
            enableDisableButton();
        }

        // The ripple wraps whatever background was set above, so this has to come after the
        // background is chosen.
        btn_stat.setBackground(new RippleDrawable(ColorStateList.valueOf(StyleGuide.COLOR.TOUCH_INDICATOR_DARK), btn_stat.getBackground(), null));

        btn.addView(btn_stat);
    }

    /**
     * Makes all editors unfocusable and marks the view as hiding, after which afterKeyboardHide
     * does nothing.
     */
    public void setHiding()
    {
        if (mTextEditors != null)
        {
            for (EditText editor : mTextEditors)
            {
                editor.setFocusable(false);
                editor.setFocusableInTouchMode(false);
            }
        }
        mHiding = true;
    }

    /**
     * A non-zero y is an offset added to the current translation, while 0 means back to rest; e.g.
     * at −100, a call with −50 moves to −150. Nothing starts while an animation runs or while the
     * block is set.
     */
    void animateYTo(int y)
    {
        if (mAnimInProgress) {return;}
        if (mBlockAnim && y != 0) {return;}

        if (y != 0) {y += getTranslationY();} // if 0 => back to 0
        if (y != getTranslationY())
        {
            mAnimInProgress = true;
            animate().translationY(y).withEndAction(new Runnable()
            {
                @Override
                public void run()
                {
                    mAnimInProgress = false;
                }
            });
        }
    }

    /**
     * Clears the focus record, slides back to rest and makes editors unfocusable so none keeps the
     * keyboard, then re-checks the action button.
     */
    void afterKeyboardHide()
    {
        if (mHiding) {return;}

            mFocusedView = null;
            animateYTo(0);

            if (mTextEditors != null)
            {
                for (EditText editor : mTextEditors)
                {
                    editor.setFocusable(false);
                    editor.setFocusableInTouchMode(false);
                }
            }

            mTableView.clearFocus(); //drop focus from the editor that currently has it
            // Touch focus comes back after 100 ms only when there are two or more editors; a
            // single editor regains it through its own click listener.
            if (mTextEditors!=null && mTextEditors.size()>1)
            {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        for (EditText t : mTextEditors) {
                            t.setFocusableInTouchMode(true);
                        }
                    }
                }, 100);
            }

            enableDisableButton();

    }

    /**
     * An EditText that shares the outer view's state: touching it lifts the animation block and
     * keeps it in view, and the back key before the keyboard closes triggers afterKeyboardHide.
     */
    private class EditTextBackEvent extends EditText
    {

        public EditTextBackEvent(Context context)
        {
            super(context);
        }

        /**
         * Finds the editor's bottom in the window, with the current translation taken out and 50
         * dp added. If that point is below half the root height, the view slides up by the
         * difference; e.g. root 2000 and point 1300 give −300.
         */
        public void makeSureEditTextIsVisible()
        {
            Rect r = new Rect();
            int location[] = new int[2];

            int controlsHeight = (int)(50 * mScreenDensity);
            int rootHeight = getRootView().getHeight();
            getLocationInWindow(location);
            int y = location[1] - (int)getTranslationY() + controlsHeight;

            int ofs = (rootHeight / 2 - y);
            if (ofs < 0) {animateYTo(ofs);}
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {

            // The animation block is lifted on finger up, so the first touch on an editor can
            // slide the screen.
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                mBlockAnim = false;
                makeSureEditTextIsVisible();
            }
            return super.onTouchEvent(event);
        }

        @Override
        public boolean onKeyPreIme(int keyCode, @NonNull final KeyEvent event)
        {
            // The reset is posted so it runs after the back key has been handled, once the
            // keyboard is closing.
            if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
            {
                new Handler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        afterKeyboardHide();
                    }
                });
            }
            return super.onKeyPreIme(keyCode, event);
        }
    }

    public boolean getCheckboxState()
    {
        return mCheckboxOn;
    }

    /**
     * Builds a single-line field with a white, bordered background that starts unfocusable, so no
     * field grabs focus or opens the keyboard when the screen appears. Only editable fields are
     * registered and can gain focus.
     */
    EditText createEditText(String placeholder, String text, final String tag, boolean editable)
    {
        GradientDrawable d = new GradientDrawable();
        d.setStroke( (int)(1 * mScreenDensity), StyleGuide.COLOR.SEPARATOR);
        d.setColor(Color.WHITE);

        final EditTextBackEvent editText = new EditTextBackEvent(getContext());
        editText.setBackground(d);
        editText.setHint(StyleGuide.formatString(getContext(), placeholder, "", StyleGuide.COLOR.TEXT_SECONDARY));
        editText.setSingleLine();
        editText.setPadding((int)(10 * mScreenDensity), 0, 0, 0);
        editText.setText(StyleGuide.formatString(getContext(), text, "", StyleGuide.COLOR.TEXT_ACCENT));
        editText.setClickable(editable);
        editText.setTag(tag);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setTypeface(StyleGuide.TYPEFACE.DEFAULT);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

        editText.setFocusable(false);
        editText.setFocusableInTouchMode(false);

        // A non-editable field is never put in mTextEditors, so the action button check and the
        // keyboard logic ignore it; getTextFromTextField still finds it by tag.
        if (!editable)
        {
            editText.setCursorVisible(false);
        }
        else
        {
            if (mTextEditors == null) {mTextEditors = new ArrayList<EditText>();}
            mTextEditors.add(editText);

            editText.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mBlockAnim = false;

                    // Touch focus is turned on only at this click, and the keyboard is then
                    // requested for this field.
                    v.setFocusableInTouchMode(true);
                    InputMethodManager imm =
                            (InputMethodManager)getContext().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, 1);
                }
            });
        }

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // The Done action runs the keyboard reset, and every editor action re-checks the
                // button.
                if (actionId == EditorInfo.IME_ACTION_DONE) {afterKeyboardHide();}
                enableDisableButton();
                return false;
            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(final View v, boolean hasFocus)
            {

                // Focus loss waits 100 ms; if another editor took focus meanwhile, mFocusedView is
                // set again and the view stays up instead of bouncing between fields.
                if (!hasFocus)
                {
                    mFocusedView = null;
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {public void run() {
                        if (mFocusedView==null) {animateYTo(0);}
                    } }, 100);
                }
                else
                {
                    ((EditTextBackEvent)v).makeSureEditTextIsVisible();
                    mFocusedView = v;
                }
            }
        });

        return editText;

    }

    /**
     * One 50 dp editor row; a tag equal to "PASSWORD" in any case masks the input.
     */
    void addTextField(String placeholder, String text, String tag, boolean editable)
    {
        LinearLayout cell = new LinearLayout(getContext());
        cell.setOrientation(LinearLayout.HORIZONTAL);
        cell.setPadding(mControlsMargin, 0, mControlsMargin, 0);
        mTableView.addView(cell);

        LinearLayout.LayoutParams params =  new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(50 * mScreenDensity));

        EditText editText = createEditText(placeholder, text, tag, editable);
        editText.setLayoutParams(params);
        if (tag!=null && tag.equalsIgnoreCase("PASSWORD"))
        {
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        cell.addView(editText);
    }

    /**
     * An email field leaves a 50 dp gap on the right for a square icon with the same tag. The
     * keyboard done action or a tap on the icon hides the keyboard and reports through the
     * listener.
     */
    void addEmailField(String placeholder, String text, String icon, final String tag, final View.OnClickListener listener)
    {
        Drawable d = getTintedDrawable(icon, Color.WHITE);
        RelativeLayout cell = new RelativeLayout(getContext());
        cell.setPadding(mControlsMargin, 0, mControlsMargin, 0);
        RelativeLayout.LayoutParams params =  new  RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)(50 * mScreenDensity));
        params.setMargins(0, 0, (int)(50 * mScreenDensity), 0);

        final EditText editText = createEditText(placeholder, text, tag, true);
        editText.setId(View.generateViewId());
        editText.setLayoutParams(params);

        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // This replaces the editor action listener set in createEditText, so done on this field no
        // longer calls afterKeyboardHide or re-checks the action button.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    // v is the editor itself, so the listener reports the field's tag.
                    listener.onClick(v);
                    handled = true;
                }
                return handled;
            }
        });

        RelativeLayout.LayoutParams paramsForIcon = new RelativeLayout.LayoutParams((int)(50 * mScreenDensity),RelativeLayout.LayoutParams.MATCH_PARENT);
        paramsForIcon.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        paramsForIcon.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The editor's id, set above, lets the icon stretch exactly to the editor's bottom edge.
        paramsForIcon.addRule(RelativeLayout.ALIGN_BOTTOM, editText.getId());

        ImageView img = new ImageView(getContext());
        img.setImageDrawable(d);
        img.setTag(tag);
        img.setBackgroundColor(StyleGuide.COLOR.PRIMARY);
        img.setScaleType(ImageView.ScaleType.CENTER);
        img.setLayoutParams(paramsForIcon);
        img.setClickable(true);
        img.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                listener.onClick(v);
            }
        });

        cell.addView(img);
        cell.addView(editText);

        mTableView.addView(cell);
    }

    /**
     * A centered row with a toggle image and a formatted label. Tapping the image flips the shared
     * mCheckboxOn, and tapping the label follows the first link in its text.
     */
    void addCheckboxButton(String text)
    {
        final Drawable iconOff = IconFactory.getIconDrawable("Item/checkbox_off_item",StyleGuide.COLOR.TEXT_BODY);
        final Drawable iconOn = IconFactory.getIconDrawable("Item/checkbox_on_item",StyleGuide.COLOR.TEXT_BODY);

        LinearLayout btn = new LinearLayout(getContext());
        btn.setOrientation(LinearLayout.HORIZONTAL);
        btn.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout.LayoutParams params = new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;

        // The image column is 30 dp plus two margins; e.g. at density 2 that is 60 + 60 = 120 px.
        int iconSize = (int)(30 * mScreenDensity) + mControlsMargin * 2;
        LinearLayout.LayoutParams paramsForIcon = new LinearLayout.LayoutParams(iconSize, (int)(50 * mScreenDensity));
        paramsForIcon.gravity = Gravity.CENTER;
        ImageView img = new ImageView(getContext());
        img.setImageDrawable(iconOff);
        img.setScaleType(ImageView.ScaleType.CENTER);
        img.setLayoutParams(paramsForIcon);
        btn.addView(img);
        img.setClickable(true);

        final TextView btn_stat = new TextView(getContext());

        final Spannable s = StyleGuide.formatString(getContext(), text, "", StyleGuide.COLOR.TEXT_BODY);

        btn_stat.setText(s);
        // Right padding of half the icon column shifts the label to offset the icon's width on the
        // left.
        btn_stat.setPadding(0,0,iconSize / 2,0);
        btn_stat.setLayoutParams(params);
        btn_stat.setGravity(Gravity.CENTER_VERTICAL);
        btn_stat.setClickable(true);

        btn.addView(btn_stat);

        btn_stat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Only the first URLSpan found is followed; a label with no link does nothing when
                // tapped.
                URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
                if (spans.length>0)
                {
                    spans[0].onClick(btn_stat);
                }
            }
        });

        View.OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                mCheckboxOn = !mCheckboxOn;
                img.setImageDrawable(mCheckboxOn ? iconOn : iconOff);
            }
        };

        img.setOnClickListener(clickListener);

        mTableView.addView(btn);

    }
    /**
     * Fetches an icon, tints it unless the tint is 0, and sets its bounds to the intrinsic size,
     * which an ImageSpan needs in order to draw it.
     */
    Drawable getTintedDrawable(String resName, int tint)
    {
        Drawable iconDr = IconFactory.getIconDrawable(resName);
        if (tint!=0)
        {
            iconDr.setTint(tint);
        }

        int h = iconDr.getIntrinsicHeight();
        int w = iconDr.getIntrinsicWidth();

        iconDr.setBounds(0,0,w,h);

        return iconDr;
    }

    /**
     * A bullet row with an icon in the accent color on the left and formatted text on the right;
     * any failure is logged and the row is skipped.
     */
    void addBullet(String resName, String text)
    {
        try
        {
            Drawable d = getTintedDrawable(resName, StyleGuide.COLOR.PRIMARY);

            text = StringsLocalizer.Localize(text);
            int pos = text.contains("<br>") ? text.indexOf("<br>") : -1;
            // Only the first "<br>" is changed; e.g. "Save<br>Keep photos" becomes
            // "<h3>Save</h3>Keep photos".
            if (pos != -1) {text = "<h3>" + text.replaceFirst("<br>", "</h3>");}

            int vpadding = (int)((15) * mScreenDensity);
            LinearLayout btn = new LinearLayout(getContext());
            btn.setOrientation(LinearLayout.HORIZONTAL);
            btn.setPadding(0,vpadding,0, vpadding);

            LinearLayout.LayoutParams params = new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.LEFT;

            // The icon column is (40 + 2 × 15) dp, i.e. 70 dp wide.
            int iconSize = (int)((40 + CONTROLS_MARGIN * 2) * mScreenDensity);
            LinearLayout.LayoutParams paramsForIcon = new LinearLayout.LayoutParams(iconSize, LinearLayout.LayoutParams.MATCH_PARENT);
            paramsForIcon.gravity = Gravity.CENTER;

            LinearLayout c = new LinearLayout(getContext());
            c.setPadding(mControlsMargin,mControlsMargin,0,0);

            c.setOrientation(LinearLayout.VERTICAL);

            c.setLayoutParams(paramsForIcon);
            btn.addView(c);

            ImageView img = new ImageView(getContext());
            img.setImageDrawable(d);
            img.setScaleType(ImageView.ScaleType.CENTER);
            c.addView(img);

            final Button btn_stat = new Button(getContext());
            btn_stat.setLinkTextColor(StyleGuide.COLOR.TEXT_BODY);
            btn_stat.setAllCaps(false);
            btn_stat.setPadding(mControlsMargin, 0, mControlsMargin, 0);
            btn_stat.setBackgroundColor(Color.TRANSPARENT);
            btn_stat.setText(StyleGuide.formatString(getContext(), text, "", Color.TRANSPARENT));
            btn_stat.setLayoutParams(params);
            btn_stat.setGravity(Gravity.CENTER_VERTICAL);
            btn.addView(btn_stat);

            mTableView.addView(btn);
        }
        catch (Exception e)
        {
            Log.d("jdoe",e.toString());
        }
    }

    /**
     * Lays out one row of buttons with equal weights, so they share the width evenly whatever
     * their count. A button with a "Link" opens a browser, and any other button reports its tag.
     */
    void addButtonsTable(JSONArray jButtons, int borderColor, boolean raised, boolean withSpaces, View.OnClickListener onClickListener)
    {
        LinearLayout table = new LinearLayout(getContext());
        table.setOrientation(LinearLayout.HORIZONTAL);
        table.setPadding(mControlsMargin, 0, mControlsMargin, 0);
        LinearLayout.LayoutParams mListLayoutParams = new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        table.setLayoutParams(mListLayoutParams);

        LinearLayout.LayoutParams params = new  LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        params.weight = 33.f;
        for (int i=0;i<jButtons.length();i++)
        {
            try
            {
                JSONObject line = jButtons.getJSONObject(i);
                final String tag = line.isNull("Tag") ? "" : line.getString("Tag");
                int bgColor = line.isNull("BgColor") ? Color.TRANSPARENT : stringToColor(line.getString("BgColor"));
                int color = line.isNull("Color") ? Color.WHITE : stringToColor(line.getString("Color"));
                Button btn_stat = new Button(getContext());

                if (!line.isNull("Icon"))
                {
                    Drawable d = getTintedDrawable(line.getString("Icon"), color);
                    if (!raised)
                    {
                        btn_stat.setCompoundDrawablesWithIntrinsicBounds(d,null,null,null);
                        // An icon with text sits at the start with double-margin padding; an icon
                        // without text moves above with only a quarter margin.
                        int margin = !line.isNull("Text") ? mControlsMargin * 2 :  mControlsMargin / 4;
                        btn_stat.setPadding(margin,0,margin,0);
                        if (line.isNull("Text")) {btn_stat.setCompoundDrawablesWithIntrinsicBounds(null,d,null,null);}
                    }
                    else
                    {
                        int vpadding = (int)((16 * 2) * mScreenDensity);
                        btn_stat.setCompoundDrawablePadding((int)(10 * mScreenDensity));
                        btn_stat.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
                        btn_stat.setPadding((int)(10 * mScreenDensity),vpadding,(int)(10 * mScreenDensity),vpadding);
                    }
                }

                GradientDrawable d = new GradientDrawable();
                // A border of about 1 dp is added only when the row has a border color.
                if (borderColor != Color.TRANSPARENT) {d.setStroke((int) (mScreenDensity), borderColor);}
                d.setColor(bgColor);
                btn_stat.setBackground(d);
                btn_stat.setAllCaps(false);
                if (!line.isNull("Text")) {btn_stat.setText(StyleGuide.formatString(getContext(), StringsLocalizer.localize(line.getString("Text")), "", color));}
                btn_stat.setGravity(Gravity.CENTER);
                btn_stat.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                btn_stat.setLayoutParams(params);
                btn_stat.setTag(tag);
                btn_stat.setClickable(true);

                // Each button moves left by i dp so neighboring borders overlap into one line;
                // e.g. the third button moves 2 dp.
                btn_stat.setTranslationX(-i * mScreenDensity);

                if (!line.isNull("Link"))
                {
                    final String url = line.getString("Link");
                    btn_stat.setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            try
                            {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                // Opens the link through an ACTION_VIEW intent; a failure such as
                                // no app handling the link is only logged.
                                getContext().startActivity(browserIntent);
                            }
                            catch (Exception e)
                            {
                                Log.d("jdoe", e.toString());
                            }
                        }
                    });
                }
                else
                {
                    btn_stat.setOnClickListener(onClickListener);
                }

                table.addView(btn_stat);

                // With spaces, the background becomes a rounded rectangle in bgColor with no
                // border, and a weight-1 transparent gap goes between buttons, next to their
                // weight of 33.
                if (withSpaces)
                {
                    float r = 2 * mScreenDensity;
                    RoundRectShape shape = new RoundRectShape(new float[] { r, r, r, r, r, r, r, r }, null, null);
                    ShapeDrawable sd = new ShapeDrawable(shape);
                    sd.getPaint().setColor(bgColor);
                    btn_stat.setBackground(sd);

                    if (i<jButtons.length() - 1)
                    {
                        LinearLayout.LayoutParams params2 = new  LinearLayout.LayoutParams(mControlsMargin /2, LinearLayout.LayoutParams.MATCH_PARENT);
                        params2.gravity = Gravity.CENTER;
                        params2.weight = 1.f;
                        View v = new View(getContext());
                        v.setBackgroundColor(Color.TRANSPARENT);
                        v.setLayoutParams(params2);
                        table.addView(v);
                    }
                }
            }
            catch (Exception e)
            {

            }
        }
       mTableView.addView(table);
    }

    /**
     * One row of plain text cells with equal weights; the cells are Buttons but get no click
     * listener.
     */
    void addTable(ArrayList<String> texts)
    {
        LinearLayout table = new LinearLayout(getContext());
        table.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params = new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.LEFT;
        params.weight = 33.f;
        for (int i=0;i<texts.size();i++)
        {
            String text = StringsLocalizer.Localize(texts.get(i));

            Button btn_stat = new Button(getContext());
            btn_stat.setAllCaps(false);
            btn_stat.setPadding(mControlsMargin, 0, 0, mControlsMargin);
            btn_stat.setBackgroundColor(Color.TRANSPARENT);
            btn_stat.setText(StyleGuide.formatString(getContext(), StringsLocalizer.localize(text)));
            btn_stat.setLayoutParams(params);
            btn_stat.setGravity(Gravity.CENTER_VERTICAL);
            table.addView(btn_stat);
        }
        mTableView.addView(table);
    }

    /**
     * A row with an optional accent icon, the main label, and the action text on the right in the
     * accent color. Both labels carry the tag and report through the same listener.
     */
    void addTwoComponentsButton(String icon, String text, String tag, String action, boolean raised, View.OnClickListener onClickListener)
    {
        // Raised rows get 10 dp of vertical padding and the others 1 dp; e.g. at density 2, 20 × 2
        // / 2 = 20 px.
        int margin = raised ? (int)(20 * mScreenDensity / 2) : (int)(2 * mScreenDensity / 2);

        RelativeLayout btn = new RelativeLayout(getContext());
        btn.setPadding(mControlsMargin, margin, mControlsMargin, margin);

        if (icon != null)
        {
            try
            {
                Drawable d = getTintedDrawable(icon, StyleGuide.COLOR.PRIMARY);

                int iconSize = Math.max(d.getMinimumWidth(),(int)(30 * mScreenDensity)) + mControlsMargin * 2;
                RelativeLayout.LayoutParams paramsForIcon = new RelativeLayout.LayoutParams(iconSize, LinearLayout.LayoutParams.MATCH_PARENT);
                paramsForIcon.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                ImageView img = new ImageView(getContext());
                img.setImageDrawable(d);
                img.setScaleType(ImageView.ScaleType.CENTER);
                img.setLayoutParams(paramsForIcon);
                btn.addView(img);
            }
            catch (Exception e){}
        }

        text = StringsLocalizer.Localize(text);
        action = StringsLocalizer.Localize(action);
        RelativeLayout.LayoutParams paramsForLabel1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout.LayoutParams paramsForLabel2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        paramsForLabel2.addRule(ALIGN_PARENT_RIGHT);

        Button btn_stat = new Button(getContext());
        btn_stat.setAllCaps(false);
        btn_stat.setBackgroundColor(Color.TRANSPARENT);
        btn_stat.setPadding(0, 0, mControlsMargin, 0);
        btn_stat.setText(StyleGuide.formatString(getContext(), text));
        btn_stat.setLayoutParams(paramsForLabel1);
        btn_stat.setGravity(Gravity.CENTER_VERTICAL);
        btn.addView(btn_stat);

        Button btn_stat2 = new Button(getContext());
        btn_stat2.setAllCaps(false);
        btn_stat2.setBackgroundColor(Color.TRANSPARENT);
        btn_stat2.setPadding(0, 0, 0, 0);
        btn_stat2.setText(StyleGuide.formatString(getContext(), action, "b", StyleGuide.COLOR.PRIMARY));
        btn_stat2.setLayoutParams(paramsForLabel2);
        btn_stat2.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        btn.addView(btn_stat2);

        btn_stat2.setId(View.generateViewId());
        // The left label ends where the right label starts, so long text does not run under the
        // action text.
        paramsForLabel1.addRule(LEFT_OF, btn_stat2.getId());

        paramsForLabel2.addRule(ALIGN_TOP, btn_stat.getId());
        paramsForLabel2.addRule(ALIGN_BOTTOM, btn_stat.getId());

        btn_stat2.setTag(tag);
        btn_stat2.setClickable(true);
        btn_stat2.setOnClickListener(onClickListener);

        btn_stat.setTag(tag);
        btn_stat.setClickable(true);
        btn_stat.setOnClickListener(onClickListener);

        mTableView.addView(btn);
    }

    /**
     * Returns a new ARGB_8888 copy clipped to a circle. The circle is drawn first, and SRC_IN then
     * keeps bitmap pixels only where it is opaque. The radius is half the width.
     */
    static Bitmap getclip(Bitmap bitmap){

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);

        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Builds the general tappable row. The icon sits in a left column, inline before centered
     * text, or after the text. An optional web image replaces the left icon, and a badge can be
     * overlaid. Any failure is logged and no row is added.
     */
    void addGeneralButton(String icon, String webIcon,  String text, HorizontalAlignment alignment, String tag, int iconColor, int textColor, String style, boolean inverse, boolean raised, boolean rightIcon, String badge, View.OnClickListener onClickListener)
    {
        try
        {
            // Raised rows get 16 dp of vertical padding, and other rows get none.
            int margin = raised ? (int) ((20 - 4) * mScreenDensity) : 0;

            LinearLayout btn = new LinearLayout(getContext());
            btn.setOrientation(LinearLayout.HORIZONTAL);
            btn.setBackgroundColor(inverse ? StyleGuide.COLOR.PRIMARY : Color.TRANSPARENT);
            btn.setPadding(0, margin, 0, margin);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;

            // The icon column is used only for a left icon with non-centered text; centered and
            // right icons are handled further down.
            if (icon != null && !rightIcon && alignment != HorizontalAlignment.ALIGN_TO_CENTER)
            {
                Drawable d = getTintedDrawable(icon, inverse ? Color.WHITE : StyleGuide.COLOR.PRIMARY);
                if (iconColor != Color.TRANSPARENT) {d.setTint(iconColor);}

                // The column is at least 30 dp wide plus two margins; e.g. a 24 dp icon gets a 30
                // dp slot and a 60 dp column.
                int iconXSize = Math.max(d.getMinimumWidth(), (int) (30 * mScreenDensity));

                int iconSize = iconXSize + mControlsMargin * 2;
                LinearLayout.LayoutParams paramsForIcon = new LinearLayout.LayoutParams(iconSize, LinearLayout.LayoutParams.MATCH_PARENT);

                ImageView img = new ImageView(getContext());
                img.setImageDrawable(d);
                img.setScaleType(ImageView.ScaleType.CENTER);
                img.setLayoutParams(paramsForIcon);
                btn.addView(img);

                final int is=iconXSize;
                //the web icon is used on non-central alignment only
                final Handler mainThreadHandler = new Handler();
                // The web image is loaded on its own thread, scaled to the slot width, clipped to
                // a circle, and then replaces the tinted icon on the UI thread.
                if (webIcon != null && webIcon.length()>0)
                {
                    final String finalWebIcon = webIcon;

                    Thread thread = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                InputStream in = new URL(finalWebIcon).openStream();
                                Bitmap webicon = BitmapFactory.decodeStream(in);
                                final Bitmap bitmap = getclip(Bitmap.createScaledBitmap(webicon, is, is, true));

                                //update the ImageView on the main thread
                                mainThreadHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        img.setImageBitmap(bitmap);
                                    }
                                });

                            }
                            catch (Exception e)
                            {
                                Log.e("Error", e.getMessage());
                                e.printStackTrace();
                            }
                        }

                    });

                    thread.start();

                }
            }
            else
            {
                // With no icon column, the row gets side margins instead.
                btn.setPadding(mControlsMargin, margin, mControlsMargin, margin);
            }
            text = StringsLocalizer.Localize(text);

            Button btn_stat = new Button(getContext());
            btn_stat.setAllCaps(false);
            btn_stat.setPadding(0, 0, mControlsMargin, 0);
            btn_stat.setBackgroundColor(Color.TRANSPARENT);
            int finalTextColor = inverse ? Color.WHITE : textColor;
            if (text.contains("<a>")) {finalTextColor = Color.TRANSPARENT;}
            btn_stat.setText(StyleGuide.formatString(getContext(), text, style, finalTextColor));
            btn_stat.setLayoutParams(params);
            btn_stat.setGravity(alignment == HorizontalAlignment.ALIGN_TO_LEFT ? Gravity.CENTER_VERTICAL : Gravity.CENTER);
            btn_stat.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            btn.addView(btn_stat);

            // A centered icon is put inline before the text with an ImageSpan, and the row padding
            // becomes 5 dp top and bottom, replacing the raised padding.
            if (icon != null && !rightIcon && alignment == HorizontalAlignment.ALIGN_TO_CENTER)
            {
                btn.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
                Drawable d = getTintedDrawable(icon, StyleGuide.COLOR.PRIMARY);

                SpannableString ss = new SpannableString("abc  ");
                ImageSpan span = new ImageSpan(d, DynamicDrawableSpan.ALIGN_BASELINE);
                ss.setSpan(span, 0,3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                Spannable spannableString = StyleGuide.formatString(getContext(), text, style, inverse ? Color.WHITE : textColor);
                CharSequence cs = TextUtils.concat(ss,spannableString);
                btn_stat.setText(cs);
                btn.setPadding(mControlsMargin, (int)(5 * mScreenDensity), mControlsMargin, (int)(5 * mScreenDensity));
            }

            // The label is not clickable so taps fall through to the row, which carries the tag,
            // the listener and the ripple.
            btn_stat.setClickable(false);
            btn.setTag(tag);
            btn.setClickable(true);
            btn.setOnClickListener(onClickListener);
            // The ripple draws over the row's existing background, and the ColorDrawable mask sets
            // where the ripple can show.
            RippleDrawable rb = new RippleDrawable(ColorStateList.valueOf(StyleGuide.COLOR.TOUCH_INDICATOR_DARK), btn.getBackground(), new ColorDrawable(StyleGuide.COLOR.BACKGROUND_LIGHT));
            btn.setBackground(rb);


            // A right icon becomes an end compound drawable on the label, and the label's padding
            // is cleared.
            if (rightIcon)
            {
                Drawable d = getTintedDrawable(icon, inverse ? Color.WHITE : StyleGuide.COLOR.PRIMARY);

                btn_stat.setPadding(0, 0, 0, 0);
                btn_stat.setCompoundDrawablePadding(mControlsMargin);
                btn_stat.setCompoundDrawablesWithIntrinsicBounds(null,null,d,null);
            }

            // The badge is laid over the row's top-right corner inside a FrameLayout; here the row
            // keeps its clickable state even with an empty tag.
            if (badge != null)
            {
                FrameLayout frameLayout = new FrameLayout(getContext());
                ImageView badgeImage = new ImageView(getContext());
                Drawable badgeIcon = getTintedDrawable(badge, 0);
                badgeImage.setImageDrawable(badgeIcon);
                badgeImage.setScaleType(ImageView.ScaleType.CENTER);
                badgeImage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.RIGHT|Gravity.TOP));
                frameLayout.addView(btn);
                frameLayout.addView(badgeImage);
                mTableView.addView(frameLayout);
            }
            else
            {
                // A row with an empty tag is made non-clickable, because the listener would report
                // an empty tag.
                if (tag.length() == 0) {btn.setClickable(false);}
                mTableView.addView(btn);
            }
        }
        catch (Exception e)
        {
            Log.d("jdoe",e.toString());
        }
    }

    /**
     * A white row with a muted icon, then either placeholder text or the value with a clear icon
     * on the right, followed by a 10 dp row whose line is drawn at its top.
     */
    void addStaticTextField(String icon, String placeholder, String text, final String tag, String tagForClear, View.OnClickListener onClickListener)
    {
        try
        {

            RelativeLayout btn = new RelativeLayout(getContext());
            btn.setBackgroundColor(Color.WHITE);
            btn.setPadding(0, 0, 0, 0);

            Drawable d = getTintedDrawable(icon, StyleGuide.COLOR.ELEMENT);

            int iconSize = Math.max(d.getMinimumWidth(), (int) (30 * mScreenDensity));
            RelativeLayout.LayoutParams paramsForIcon = new RelativeLayout.LayoutParams(iconSize + mControlsMargin * 2, iconSize + mControlsMargin * 2);
            paramsForIcon.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            paramsForIcon.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            ImageView img = new ImageView(getContext());
            img.setPadding(0, 0, 0, 0);
            img.setImageDrawable(d);
            img.setScaleType(ImageView.ScaleType.CENTER);
            img.setLayoutParams(paramsForIcon);
            btn.addView(img);

            img.setId(View.generateViewId());

            String placeholderText = StringsLocalizer.Localize(placeholder);

            Button btn_stat = new Button(getContext());
            btn_stat.setAllCaps(false);
            btn_stat.setPadding(0, 0, mControlsMargin, 0);
            btn_stat.setBackgroundColor(Color.TRANSPARENT);
            btn_stat.setGravity(Gravity.CENTER_VERTICAL);
            btn_stat.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            btn.addView(btn_stat);

            btn_stat.setTag(tag);
            btn_stat.setClickable(true);
            btn_stat.setOnClickListener(onClickListener);

            // A zero width plus anchors on both sides makes the label stretch from the icon to the
            // right edge or to the clear icon.
            RelativeLayout.LayoutParams paramsForBtn = new RelativeLayout.LayoutParams(0, RelativeLayout.LayoutParams.WRAP_CONTENT);
            paramsForBtn.addRule(RelativeLayout.RIGHT_OF, img.getId());
            paramsForBtn.addRule(RelativeLayout.CENTER_VERTICAL);

            // An empty or null value shows the placeholder in the muted color, with no clear icon.
            if (text == null || text.length() == 0)
            {
                paramsForBtn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                btn_stat.setText(StyleGuide.formatString(getContext(), placeholderText, "", StyleGuide.COLOR.ELEMENT));
            }
            else
            {
                Drawable d2 = getTintedDrawable("Item/cancel_item",StyleGuide.COLOR.ELEMENT);

                int iconSize2 = Math.max(d2.getMinimumWidth(), (int) (30 * mScreenDensity));
                RelativeLayout.LayoutParams paramsForIcon2 = new RelativeLayout.LayoutParams(iconSize2 + mControlsMargin * 2, iconSize2 + mControlsMargin * 2);
                paramsForIcon2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                paramsForIcon2.addRule(RelativeLayout.CENTER_VERTICAL);

                ImageView img2 = new ImageView(getContext());
                img2.setImageDrawable(d2);
                img2.setScaleType(ImageView.ScaleType.CENTER);
                img2.setLayoutParams(paramsForIcon2);
                img2.setId(View.generateViewId());
                btn.addView(img2);
                img2.setClickable(true);

                // The clear icon reports tagForClear instead of the field's tag, so the listener
                // can tell the two taps apart.
                img2.setTag(tagForClear);
                img2.setOnClickListener(onClickListener);

               paramsForBtn.addRule(RelativeLayout.LEFT_OF, img2.getId());
                btn_stat.setText(StyleGuide.formatString(getContext(), text, "", StyleGuide.COLOR.TEXT_ACCENT));
            }

            btn_stat.setLayoutParams(paramsForBtn);

            mTableView.addView(btn);

            SeperatorView sep = new SeperatorView(getContext(), true, false);
            sep.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(10 * mScreenDensity)));
            mTableView.addView(sep);

        }
        catch (Exception e)
        {
            Log.d("jdoe",e.toString());
        }
    }

    /**
     * Puts an 80 dp tinted drawable in the top-right corner of this view. mutate keeps the tint
     * from changing other users of the same resource. A spacer of 30 dp when top aligned, or 0
     * when centered, is inserted at the start of the list.
     */
    public void addBadge(int resId)
    {
        ImageView img = new ImageView(getContext());
        Drawable bmp = getContext().getDrawable(resId).mutate();
        bmp.setTint(StyleGuide.COLOR.TITLE);

        img.setImageDrawable(bmp);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(80 * mScreenDensity), (int)(80 * mScreenDensity));
        params.addRule(ALIGN_PARENT_RIGHT);
        params.addRule(ALIGN_PARENT_TOP);
        img.setLayoutParams(params);

        this.addView(img);

        View v = new View(getContext());
        int height = mVerticalAlignment == VerticalAlignment.ALIGN_TO_CENTER ? 0 : 30;
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(height * mScreenDensity)));
        mTableView.addView(v,0);
    }

    /**
     * Inserts a caller's view with side padding and a fixed pixel height, either at the end or at
     * the start; the spacer for useMargins is added only when inserting at the start, and it then
     * comes first.
     */
    public void addView(View v, boolean useMargins, int height, boolean append)
    {
        v.setPadding(mControlsMargin, 0, mControlsMargin, 0);
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        if (append)
        {
            mTableView.addView(v);
        }
        else
        {
            mTableView.addView(v,0);
            if (useMargins)
            {
                View vS = new View(getContext());
                vS.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mControlsMargin));
                mTableView.addView(vS, 0);
            }
        }
    }

    /**
     * Adds a title bar as tall as the activity's toolbar. The close icon is tagged "CLOSE" and
     * sits on the left, and the save icon is tagged "SAVE" and sits on the right; both report
     * through the shared listener.
     */
    private void addTitleBar(String title, boolean primaryColor, boolean addClose, boolean addSave, final OnClickListener closeHandler)
    {
        try
    {
        FrameLayout cell = new FrameLayout(getContext());

        // The context must be a BaseActivity; otherwise the cast throws, the error is logged and
        // no title bar is added.
        int toolbarHeight = ((BaseActivity)getContext()).getWindowLayout().getToolbar().getHeight();

        cell.setBackgroundColor(primaryColor ? StyleGuide.COLOR.PRIMARY : StyleGuide.COLOR.BACKGROUND_LIGHT);
        FrameLayout.LayoutParams paramsForButton = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        if (addClose)
        {
            Drawable d = getTintedDrawable("Item/close_item", primaryColor ? Color.WHITE : StyleGuide.COLOR.TITLE);

            int iconSize = Math.max(d.getMinimumWidth(),(int)(30 * mScreenDensity)) + mControlsMargin * 2;
            FrameLayout.LayoutParams paramsForIcon = new FrameLayout.LayoutParams(iconSize, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT);
            ImageView img = new ImageView(getContext());
            // Icons and the title get 24 dp of top padding, which moves them down inside the bar.
            img.setPadding(0, (int)(24 * mScreenDensity), 0, 0);
            img.setImageDrawable(d);
            img.setScaleType(ImageView.ScaleType.CENTER);
            img.setLayoutParams(paramsForIcon);
            cell.addView(img);

            img.setTag("CLOSE");
            img.setClickable(true);
            img.setOnClickListener(closeHandler);
        }

        if (addSave)
        {
            Drawable d = getTintedDrawable("Navigation/done_stroke_navigation", primaryColor ? Color.WHITE : StyleGuide.COLOR.TITLE);

            int iconSize = Math.max(d.getMinimumWidth(),(int)(30 * mScreenDensity)) + mControlsMargin * 2;
            FrameLayout.LayoutParams paramsForIcon = new FrameLayout.LayoutParams(iconSize, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT);
            ImageView img = new ImageView(getContext());
            img.setPadding(0, (int)(24 * mScreenDensity), 0, 0);
            img.setImageDrawable(d);
            img.setScaleType(ImageView.ScaleType.CENTER);
            img.setLayoutParams(paramsForIcon);
            cell.addView(img);

            img.setTag("SAVE");
            img.setClickable(true);
            img.setOnClickListener(closeHandler);
        }
        title = StringsLocalizer.Localize(title).toUpperCase();

        Button btn_stat = new Button(getContext());
        btn_stat.setAllCaps(false);
        btn_stat.setPadding(0, 0, 0, 0);
        btn_stat.setBackgroundColor(Color.TRANSPARENT);
        btn_stat.setPadding(0, (int)(24 * mScreenDensity), 0, 0);

        SpannableString titleSpan = new SpannableString(title);
        StyleGuide.Style.SCREEN_TITLE.apply(titleSpan, primaryColor ? Color.WHITE : StyleGuide.COLOR.TITLE);
        btn_stat.setText(titleSpan);

        btn_stat.setLayoutParams(paramsForButton);
        btn_stat.setGravity(Gravity.CENTER);
        btn_stat.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        cell.addView(btn_stat);

        // Only the light variant gets a 1 dp bottom line in the separator color.
        if (!primaryColor)
        {
            View vS = new View(getContext());
            vS.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (1 * mScreenDensity), Gravity.BOTTOM));
            vS.setBackgroundColor(StyleGuide.COLOR.SEPARATOR);
            cell.addView(vS);
        }

        cell.setId(View.generateViewId());
        RelativeLayout.LayoutParams params =new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, toolbarHeight);
        params.addRule(ALIGN_PARENT_TOP);
        cell.setLayoutParams(params);

        RelativeLayout.LayoutParams params2 =new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The scroll view is made full height here; onLayout then moves its top below the title.
        mScrollView.setLayoutParams(params2);

        // Recorded so onLayout adds the title bar's height when placing a top-aligned scroll view.
        mTitleView = cell;
        this.addView(cell);
    }
        catch (Exception e)
        {
            Log.d("jdoe",e.toString());
        }
    }
}
