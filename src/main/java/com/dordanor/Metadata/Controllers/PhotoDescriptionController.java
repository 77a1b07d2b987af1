/*
 * Edits a text stored under the "Title" key of mData. createView fills the field from the current
 * value, and onSaveData writes the trimmed text back or removes the key.
 */
package com.dordanor.Metadata.Controllers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dd.plist.NSObject;
import com.dordanor.BaseActivity;
import com.dordanor.R;
import com.dordanor.Views.StyleGuide;

/**
 * Edits the model's "Title"; an empty text removes it.
 */
public class PhotoDescriptionController extends BaseController {

    private final String mTitle;
    private EditText mText;

    public PhotoDescriptionController(@NonNull BaseActivity activity, String title) {
        super(activity);
        mTitle = title;
    }

    @Nullable
    @Override
    protected View createView() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.fragment_photo_description, null, false);

        Spannable title = StyleGuide.formatString(getActivity(), mTitle, "screen_title", -1);
        ((TextView) v.findViewById(android.R.id.title)).setText(title);

        mText = v.findViewById(R.id.text);
        mText.setTypeface(StyleGuide.TYPEFACE.DEFAULT);
        // A missing key leaves the field empty; an existing value is shown through the toString of
        // its Java form.
        NSObject current = mData.get("Title");
        if (current != null) {
            mText.setText(current.toJavaObject().toString());
        }

        return v;
    }

    @Override
    protected void onSaveData() {
        // Trimming makes a text of only spaces count as empty, so it removes the key instead of
        // storing blanks; this reads mText, so createView must have run first.
        String text = mText.getText().toString().trim();
        if (text.isEmpty()) {
            mData.remove("Title");
        } else {
            mData.put("Title", text);
        }
    }
}
