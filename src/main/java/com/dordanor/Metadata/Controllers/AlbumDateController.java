/*
 * Builds the date-entry screen for a photo or album: a "From" row of day, month and year fields
 * and, for albums only, a matching "To" row. Each field is prefilled from the shared mData
 * dictionary through getInt and fillEditor. Each field also gets a DateValidator whose setVal
 * writes the accepted number back into mData under Day, Month, Year or their To counterparts as
 * the user types. Years of one or two digits are widened by correctYear before they are stored.
 * mData and mIsAlbum come from setModel in BaseController, so that call must precede view
 * creation.
 */
package com.dordanor.Metadata.Controllers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dordanor.BaseActivity;
import com.dordanor.Metadata.DateValidator;
import com.dordanor.R;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.StyleGuide;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class AlbumDateController extends BaseController {

    public AlbumDateController(@NonNull BaseActivity activity) {
        super(activity);
    }

    /**
     * A value of 0 means that date part is not stored, so the field is left empty rather than
     * showing 0; DateValidator writes 0 back when a field is emptied, which keeps the two sides
     * consistent.
     */
    void fillEditor(EditText edit, int val) {
        edit.setTypeface(StyleGuide.TYPEFACE.DEFAULT);
        edit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

        if (val != 0) {
            edit.setText(Integer.toString(val));
        }
    }

    /**
     * Widens short years: 1 to 20 become 2001 to 2020 and 21 to 99 become 1921 to 1999, so 85 is
     * stored as 1985 and 15 as 2015. 0 (no year) and values of 100 or more pass through unchanged.
     */
    int correctYear(int year){
        if (year == 0) {
            year = 0;
        } else if (year < 100) {
            if (year > 20) {
                year += 1900;
            } else {
                year += 2000;
            }
        }
        return year;
    }

    /**
     * Yields 0 when the key is absent, which fillEditor shows as an empty field; a present entry
     * is cast to NSNumber.
     */
    private static int getInt(NSDictionary dict, String key) {
        return dict.containsKey(key) ? ((NSNumber)dict.get(key)).intValue() : 0;
    }

    @Nullable
    @Override
    protected View createView() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.fragment_photo_date, null, false);

        Spannable title = StyleGuide.formatString(getActivity(), StringsLocalizer.Localize("Add a date"), "screen_title", -1);
        ((TextView) v.findViewById(android.R.id.title)).setText(title);

        // "From"
        View fromView = v.findViewById(R.id.from);

        ((TextView) fromView.findViewById(R.id.title)).setText(StyleGuide.formatString(getActivity(), mIsAlbum ? StringsLocalizer.Localize("From") : "", "Item", StyleGuide.COLOR.TITLE));
        ((TextView) fromView.findViewById(R.id.label_day)).setText(StringsLocalizer.Localize("Day"));
        ((TextView) fromView.findViewById(R.id.label_month)).setText(StringsLocalizer.Localize("Month"));
        ((TextView) fromView.findViewById(R.id.label_year)).setText(StringsLocalizer.Localize("Year"));

        // Created once per view; the year validators below reject any year later than this
        // calendar's current year.
        final Calendar cal = new GregorianCalendar();

        EditText year = (EditText) fromView.findViewById(R.id.year);
        fillEditor(year, getInt(mData, "Year"));
        year.addTextChangedListener(new DateValidator() {
            @Override
            public boolean validate(int val) {
                // Checked against the raw number as typed, before correctYear, and on every
                // keystroke: typing 85 first stores 2008 for the 8, then 1985.
                return (val >= 0) && (val <= cal.get(Calendar.YEAR));
            }

            @Override
            public void setVal(int val) {
                mData.put("Year", correctYear(val));
            }
        });
        EditText month = (EditText) fromView.findViewById(R.id.month);
        fillEditor(month, getInt(mData, "Month"));
        month.addTextChangedListener(new DateValidator() {
            @Override
            public boolean validate(int val) {
                return (val >= 0) && (val <= 12);
            }

            @Override
            public void setVal(int val) {
                mData.put("Month", val);
            }
        });
        EditText day = (EditText) fromView.findViewById(R.id.day);
        fillEditor(day, getInt(mData, "Day"));
        day.addTextChangedListener(new DateValidator() {
            @Override
            public boolean validate(int val) {
                // The upper bound is 31 whatever the month.
                return (val >= 0) && (val <= 31);
            }

            @Override
            public void setVal(int val) {
                mData.put("Day", val);
            }
        });

        // "To"
        if (mIsAlbum) {
            // The "To" row is made visible only for albums; for single photos ToYear, ToMonth and
            // ToDay are never written here.
            View toView = v.findViewById(R.id.to);
            toView.setVisibility(View.VISIBLE);
            ((TextView) toView.findViewById(R.id.title)).setText(StyleGuide.formatString(getActivity(), StringsLocalizer.Localize("To"), "Item", StyleGuide.COLOR.TITLE));

            // The same local variables are reused for the "To" row; the listeners already attached
            // to the "From" fields stay in place.
            year = (EditText) toView.findViewById(R.id.year);
            fillEditor(year, getInt(mData, "ToYear"));
            year.addTextChangedListener(new DateValidator() {
                @Override
                public boolean validate(int val) {
                    return (val >= 0) && (val <= cal.get(Calendar.YEAR));
                }

                @Override
                public void setVal(int val) {
                    // Same widening as the "From" year, so a range typed as 85 to 92 is stored as
                    // 1985 to 1992.
                    mData.put("ToYear", correctYear(val));
                }
            });
            month = (EditText) toView.findViewById(R.id.month);
            fillEditor(month, getInt(mData, "ToMonth"));
            month.addTextChangedListener(new DateValidator() {
                @Override
                public boolean validate(int val) {
                    return (val >= 0) && (val <= 12);
                }

                @Override
                public void setVal(int val) {
                    mData.put("ToMonth", val);
                }
            });
            day = (EditText) toView.findViewById(R.id.day);
            fillEditor(day, getInt(mData, "ToDay"));
            day.addTextChangedListener(new DateValidator() {
                @Override
                public boolean validate(int val) {
                    return (val >= 0) && (val <= 31);
                }

                @Override
                public void setVal(int val) {
                    mData.put("ToDay", val);
                }
            });

            ((TextView) toView.findViewById(R.id.label_day)).setText(StringsLocalizer.Localize("Day"));
            ((TextView) toView.findViewById(R.id.label_month)).setText(StringsLocalizer.Localize("Month"));
            ((TextView) toView.findViewById(R.id.label_year)).setText(StringsLocalizer.Localize("Year"));
        }

        // The hint matches the mode: albums invite a range, while single photos say that partial
        // dates are fine.
        String s = mIsAlbum ? "Feel free to add a range of dates for your album." : "Don't remember the exact date? That's fine.<br>Fill out only the fields you do remember.";
        ((TextView) v.findViewById(R.id.hintLabel)).setText(StyleGuide.formatString(getActivity(), StringsLocalizer.Localize(s), "", StyleGuide.COLOR.TEXT_SECONDARY));

        return v;
    }

}
