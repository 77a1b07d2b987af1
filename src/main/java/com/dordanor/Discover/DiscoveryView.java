/*
 * Builds a static placeholder page. A localized heading and body are taken from one marked-up
 * string and inserted into a JSON layout description. NataliTaliMemo renders that description, and
 * the result gets a coming-soon badge. All of this happens once, from the constructor through
 * init.
 */
package com.dordanor.Discover;

import android.content.Context;
import android.widget.FrameLayout;

import com.dordanor.R;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.NataliTaliMemo;

public class DiscoveryView extends FrameLayout {

    public DiscoveryView(Context context) {
        super(context);
        init();
    }

    void init()
    {
        // Being clickable, the frame consumes touches so they do not fall through to views beneath
        // it.
        super.setClickable(true);

        String str = "<h3>Discover Dordanor moments</h3>View beautiful, revived memories of other " +
                "Dordanor users, tailored especially to you.<brs><a>Start discovering</a>";

        str = StringsLocalizer.localize(str);

        // The closing heading tag is turned into the same break marker, so the shown text splits
        // into three parts: heading, body and link. Only the first two parts are used, and the
        // localized string must keep at least one marker or strs[1] is out of range.
        String[] strs = str.replace("<h3>", "").replace("</h3>", "<brs>").split("<brs>");


        str = "{ " +
                "\"Scroll\" : [ " +
                "{ \"Type\" : \"BigSpace\" }, " +
                "{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"h\" }, " +
                "{ \"Type\" : \"Seperator\", \"Icon\" : \"Elements/divider_elements\" }, " +
                "{ \"Type\" : \"Text\", \"Text\" : \"%s\" }, " +
                "{ \"Type\" : \"BigSpace\" }, " +
                "{ \"Type\" : \"SmallSpace\" }, " +
                "{ \"Type\" : \"Text\", \"Text\" : \"See photos of your friends\", \"Style\" : \"sc\" }, " +
                "{ \"Type\" : \"SmallSpace\" }, " +
                "{ \"Type\" : \"Image\", \"Image\" : \"discover_freinds\", \"WithBorder\" : \"YES\" }, " +
                "{ \"Type\" : \"SmallSpace\" }, " +
                "{ \"Type\" : \"Seperator\", \"Icon\" : \"Elements/divider_elements\" }, " +
                "{ \"Type\" : \"SmallSpace\" }, " +
                "{ \"Type\" : \"Text\", \"Text\" : \"See photos from your neighborhood\", \"Style\" : \"sc\" }, " +
                "{ \"Type\" : \"SmallSpace\" }, " +
                "{ \"Type\" : \"Image\", \"Image\" : \"discover_neighborhood\", \"WithBorder\" : \"YES\" }, " +
                "{ \"Type\" : \"SmallSpace\" }, " +
                "{ \"Type\" : \"Seperator\", \"Icon\" : \"Elements/divider_elements\" }, " +
                "{ \"Type\" : \"SmallSpace\" }, " +
                "{ \"Type\" : \"Text\", \"Text\" : \"See photos from events you care about\", \"Style\" : \"sc\" }, " +
                "{ \"Type\" : \"SmallSpace\" }, " +
                "{ \"Type\" : \"Image\", \"Image\" : \"discover_care_about\", \"WithBorder\" : \"YES\" }, " +
                "{ \"Type\" : \"SmallSpace\" }, " +
                "{ \"Type\" : \"BigSpace\" } " +
                "] " +
                "}";

        // The first %s in the layout receives the heading, styled h, and the second receives the
        // body text. The three captions below are written directly into the layout and do not go
        // through the localizer.
        str = String.format(str, strs[0], strs[1]);

        NataliTaliMemo memo = new NataliTaliMemo(getContext(), str, null);
        addView(memo);

        memo.addBadge(R.drawable.coming_soon);

    }
}
