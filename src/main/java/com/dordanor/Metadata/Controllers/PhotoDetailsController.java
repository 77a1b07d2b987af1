/*
 * Summary screen for a photo or album: recreateMemo reads the title, date range, place name and
 * Friends names from mData and inserts them into a JSON layout. That layout is shown as a
 * NataliTaliMemo inside a FrameLayout, with the photo on top if one was set. Tapping a field
 * pushes the matching editor controller, handing it the same mData, and each clear button deletes
 * that field's keys and rebuilds the screen. willAppear rebuilds the memo every time the screen is
 * shown, so values changed by an editor appear once it is popped.
 */
package com.dordanor.Metadata.Controllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dordanor.BaseActivity;
import com.dordanor.ControllerStack;
import com.dordanor.Utilities.Formatter;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.NataliTaliMemo;

import java.util.HashSet;
import java.util.Set;

public class PhotoDetailsController extends BaseController {

    /**
     * The memo currently in the frame, removed before a new one is added so only one is shown at a
     * time.
     */
    private NataliTaliMemo mOldMemo;
    private Bitmap mPhoto;
    /**
     * Held only for getPeopleSuggestions and setPeopleSuggestions; the names picker opened from
     * this screen receives the set built in recreateMemo.
     */
    private Set<String> mPeopleSuggestions;

    public PhotoDetailsController(@NonNull BaseActivity activity) {
        super(activity);
    }

    public void setPhoto(Bitmap photo) {
        mPhoto =  photo;
    }

    void recreateMemo(){
        // people becomes the display text such as "Ann, Bob" and peopleSet the suggestions handed
        // to the names picker; a missing or malformed Friends entry leaves both as far as the loop
        // got.
        StringBuilder people = new StringBuilder();
        final Set<String> peopleSet = new HashSet<String>();
        try {
            if (mData.containsKey("Friends")) {
                NSArray friends = (NSArray) mData.get("Friends");
                for (int i = 0; i <friends.count(); i++) {
                    NSDictionary f = (NSDictionary)friends.objectAtIndex(i);
                    String name = (String)f.get("name").toJavaObject();
                    people.append(name); people.append(", ");
                    peopleSet.add(name);
                }
            }
        } catch (Exception e) {
        }

        // Drops the trailing ", " left by the loop, so "Ann, Bob, " becomes "Ann, Bob"; an empty
        // builder is left alone.
        if (people.length() > 1) {
            people.delete(people.length() - 2, people.length());
        }

        // Built from the date keys and may be null, which the format call below turns into an
        // empty field.
        String date = Formatter.formatDateRangeAndReturnNullIfEmpty(mData);
        String location = "";
        try {
            if (mData.containsKey("Place")) {
                location = (String) ((NSDictionary) mData.get("Place")).get("name").toJavaObject();
            }
        } catch (Exception e) {

        }

        String title = "";
        if (mData.containsKey("Title")) {
            title = (String)mData.get("Title").toJavaObject();
        }

        // The four %s slots receive title, date, location and people in that order, each passed
        // through safeString before it goes into the JSON text; the photo variant below differs
        // only in its fixed texts.
        String json = String.format("{ \"Title\" : { \"Text\" : \"ALBUM DETAILS\", \"ShowClose\" : \"YES\" }, \"Scroll\" : [{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"What is the story of this album?\", \"Color\" : \"Title\", \"Style\" : \"item\", \"Align\" : \"Left\" },{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"StaticTextField\", \"Placeholder\" : \"Give your album a title\", \"Text\" : \"%s\", \"Icon\" : \"Item/tag_item\", \"Tag\" : \"TITLE\", \"TagForClear\" : \"TITLE_CLEAR\" },{ \"Type\" : \"StaticTextField\", \"Placeholder\" : \"When was the album taken?\", \"Text\" : \"%s\", \"Icon\" : \"Item/calender_item\", \"Tag\" : \"DATE\", \"TagForClear\" : \"DATE_CLEAR\" },{ \"Type\" : \"StaticTextField\", \"Placeholder\" : \"Add a location\", \"Text\" : \"%s\", \"Icon\" : \"Item/location_item\", \"Tag\" : \"LOCATION\", \"TagForClear\" : \"LOCATION_CLEAR\" },{ \"Type\" : \"StaticTextField\", \"Placeholder\" : \"Who is in this album?\", \"Text\" : \"%s\", \"Icon\" : \"Item/names_item\", \"Tag\" : \"NAMES\", \"TagForClear\" : \"NAMES_CLEAR\" } ] }",
                title == null? "" : NataliTaliMemo.safeString(title), date == null ? "" : NataliTaliMemo.safeString(date.toString()), NataliTaliMemo.safeString(location), NataliTaliMemo.safeString(people.toString()));

        if (!mIsAlbum){
            json = String.format("{ \"Title\" : { \"Text\" : \"PHOTO DETAILS\", \"ShowClose\" : \"YES\" }, \"Scroll\" : [{ \"Type\" : \"BigSpace\" },{ \"Type\" : \"Text\", \"Text\" : \"What is the story of this photo?\", \"Color\" : \"Title\", \"Style\" : \"item\", \"Align\" : \"Left\" },{ \"Type\" : \"SmallSpace\" },{ \"Type\" : \"StaticTextField\", \"Placeholder\" : \"Add a description\", \"Text\" : \"%s\", \"Icon\" : \"Item/tag_item\", \"Tag\" : \"TITLE\", \"TagForClear\" : \"TITLE_CLEAR\" },{ \"Type\" : \"StaticTextField\", \"Placeholder\" : \"When was the photo taken?\", \"Text\" : \"%s\", \"Icon\" : \"Item/calender_item\", \"Tag\" : \"DATE\", \"TagForClear\" : \"DATE_CLEAR\" },{ \"Type\" : \"StaticTextField\", \"Placeholder\" : \"Add a location\", \"Text\" : \"%s\", \"Icon\" : \"Item/location_item\", \"Tag\" : \"LOCATION\", \"TagForClear\" : \"LOCATION_CLEAR\" },{ \"Type\" : \"StaticTextField\", \"Placeholder\" : \"Who is in this photo?\", \"Text\" : \"%s\", \"Icon\" : \"Item/names_item\", \"Tag\" : \"NAMES\", \"TagForClear\" : \"NAMES_CLEAR\" } ] }",
                    title == null? "" : NataliTaliMemo.safeString(title), date == null ? "" : NataliTaliMemo.safeString(date.toString()), NataliTaliMemo.safeString(location), NataliTaliMemo.safeString(people.toString()));
        }

        // Created on the thread building the memo, so clear actions can schedule the rebuild on
        // that thread's looper.
        final Handler mainThreadHandler = new Handler();
        NataliTaliMemo memo = new NataliTaliMemo(getActivity(), json, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String tag) {
                BaseController f = null;

                // deal with clear buttons
                if (tag.contains("CLEAR")) {
                    // Each clear tag removes only its own keys; DATE_CLEAR removes all six keys
                    // written by AlbumDateController, both ends of the range.
                    if (tag.equalsIgnoreCase("TITLE_CLEAR")) {
                        mData.remove("Title");
                    }
                    if (tag.equalsIgnoreCase("DATE_CLEAR")) {
                        mData.remove("Year");
                        mData.remove("ToYear");
                        mData.remove("Month");
                        mData.remove("ToMonth");
                        mData.remove("Day");
                        mData.remove("ToDay");
                    }
                    if (tag.equalsIgnoreCase("LOCATION_CLEAR")) {
                        mData.remove("Place");
                    }
                    if (tag.equalsIgnoreCase("NAMES_CLEAR")) {
                        mData.remove("Friends");
                    }

                    // Posting runs the rebuild after this listener returns, since the rebuild
                    // removes the memo that invoked it.
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            recreateMemo();
                        }
                    });
                } else {
                    if (tag.equalsIgnoreCase("TITLE")){
                        f = new PhotoDescriptionController(getActivity(), StringsLocalizer.Localize(mIsAlbum ? "Add a title" : "Add a description"));
                    }
                    if (tag.equalsIgnoreCase("DATE")){
                        f = new AlbumDateController(getActivity());
                    }
                    if (tag.equalsIgnoreCase("LOCATION")){
                        f = new PlacePickerController(getActivity());
                    }
                    if (tag.equalsIgnoreCase("NAMES")){
                        f = new PeoplePickerController(getActivity());
                        ((PeoplePickerController) f).setPeople(peopleSet);
                    }
                    // CLOSE pops this screen. Any other tag that created an editor pushes it with
                    // the same mData, so its edits go straight into this dictionary and its back
                    // button can roll them back to the snapshot taken by setModel. Unknown tags do
                    // nothing.
                    if (tag.equalsIgnoreCase("CLOSE")) {
                        getControllerStack().pop();
                    } else {
                        if (f != null) {
                            f.setModel(mData, mIsAlbum);
                            getControllerStack().push(f, ControllerStack.wizardScreenTransition());
                        }
                    }
                }
            }
        });

        if (mPhoto != null) {
            // The header keeps the photo's aspect ratio at full screen width but is capped at a
            // quarter of the screen height: a 4000x3000 photo on a 1080x1920 screen gives min(810,
            // 480) = 480 pixels.
            float ratio = (float) mPhoto.getHeight() / (float) mPhoto.getWidth();
            int screenWidth = getActivity().getResources().getDisplayMetrics().widthPixels;
            int screenHeight = getActivity().getResources().getDisplayMetrics().heightPixels;

            ImageView img = new ImageView(getActivity());
            img.setImageBitmap(mPhoto);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);

            memo.addView(img, true, Math.min((int) ((screenWidth * ratio)), screenHeight / 4), false);
        }

        FrameLayout view = (FrameLayout)getView();
        if (mOldMemo != null) {
            view.removeView(mOldMemo);
        }

        view.addView(memo);
        mOldMemo = memo;
    }

    @Nullable
    @Override
    protected View createView() {
        return new FrameLayout(getActivity());
    }

    @Override
    public void willAppear() {
        super.willAppear();
        recreateMemo();

        // hide the keyboard
        InputMethodManager mgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    public Set<String> getPeopleSuggestions() {
        return mPeopleSuggestions;
    }

    public void setPeopleSuggestions(Set<String> peopleSuggestions) {
        mPeopleSuggestions = peopleSuggestions;
    }
}
