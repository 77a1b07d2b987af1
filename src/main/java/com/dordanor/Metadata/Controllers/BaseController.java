/*
 * Shared base for the metadata editing screens: setModel hands in the dictionary being edited plus
 * the album flag and keeps a snapshot of it. getView pads the view above the navigation area and
 * wires the back button and the optional done button. When usesDoneButton is true, back restores
 * the snapshot and done calls onSaveData; when a subclass returns false, back saves instead.
 * Subclasses override onSaveData to move their widgets' state into mData.
 */
package com.dordanor.Metadata.Controllers;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dd.plist.NSDictionary;
import com.dordanor.BaseActivity;
import com.dordanor.Controller;
import com.dordanor.R;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Views.WindowLayout;

public class BaseController extends Controller {

    protected boolean mIsAlbum;
    /**
     * Dictionary shared with whoever called setModel; edits made here are visible to that caller.
     */
    protected NSDictionary mData;
    private NSDictionary mDataCopy;

    public BaseController(@NonNull BaseActivity activity) {
        super(activity);

        setStatusBarColor(0);
    }

    public void setModel(NSDictionary data, boolean isAlbum) {
        mIsAlbum = isAlbum;
        mData = data;

        // Snapshot taken at setModel time, used by the back button to undo edits.
        mDataCopy = new NSDictionary();
        mDataCopy.putAll(mData);
    }

    public View getView(){
        ViewGroup v = (ViewGroup)super.getView();

        if (v != null) {
            WindowLayout wl = getWindowLayout();
            v.setPadding(0, 0, 0, wl.getNavigationHeight());

            // Any exception while wiring the buttons, such as a null from findViewById when the
            // layout has no back or save view, is swallowed and the padded view is still returned.
            try {
                ImageView backBtn = v.findViewById(R.id.back);
                backBtn.setImageDrawable(IconFactory.getIconDrawable("Navigation/back_navigation", -1));
                backBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (usesDoneButton()) {
                            // Restored in place rather than reassigned, so a caller holding the
                            // same dictionary sees the rollback.
                            mData.clear();
                            mData.putAll(mDataCopy);
                        } else {
                            onSaveData();
                        }

                        performBack();
                    }
                });

                if (usesDoneButton()) {
                    ImageView saveBtn = v.findViewById(R.id.save);
                    saveBtn.setImageDrawable(IconFactory.getIconDrawable("Navigation/done_stroke_navigation", -1));
                    saveBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onSaveData();
                            performBack();
                        }
                    });
                }
            }

            catch (Exception e) {

            }
        }

        return v;
    }

    protected boolean usesDoneButton(){
        return true;
    }

    protected void onSaveData(){

    }
}
