/*
 * Names editor built on AbstractPickerController: the search box holds a comma-separated list of
 * names, prefilled from the Friends array in mData. As the user types, updateSuggestions offers
 * the fragment after the last comma plus every name from m_people that contains it and is not
 * already listed. Picking a suggestion replaces that fragment through onItemClicked. onSaveData
 * splits the box into unique trimmed names, refills m_people with them and writes them back to
 * mData as Friends entries with a name key. setPeople must be called before suggestions are built.
 */
package com.dordanor.Metadata.Controllers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Spannable;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dordanor.BaseActivity;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.StyleGuide;

import java.util.HashSet;
import java.util.Set;

public class PeoplePickerController extends AbstractPickerController<String> {

    public static final char DELIM = ',';

    /**
     * Source of suggestions; the same set is overwritten on save and emptied by onSearchCleared,
     * so the set passed to setPeople changes too.
     */
    Set<String> m_people;

   public PeoplePickerController(@NonNull BaseActivity activity) {
        super(activity);
   }

    public void setPeople(Set<String> people) {
        m_people = people;
    }


    @Nullable
    @Override
    protected View createView(){
        View v = super.createView();

        Spannable title = StyleGuide.formatString(getActivity(), StringsLocalizer.Localize("Add names"), "screen_title", -1);
        ((TextView)v.findViewById(android.R.id.title)).setText(title);

        searchBox.setTypeface(StyleGuide.TYPEFACE.DEFAULT);
        searchBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        searchBox.setHint(StyleGuide.formatString(getActivity(), StringsLocalizer.Localize("Add names"), "", StyleGuide.COLOR.TEXT_SECONDARY));
        searchBox.setCompoundDrawablesRelativeWithIntrinsicBounds(IconFactory.getIconDrawable("Item/search_item",StyleGuide.COLOR.TEXT_SECONDARY), null, null, null);
        searchBox.setSingleLine();
        searchBox.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean panic = false;
                // The Next action appends a delimiter and moves the cursor to the end; returning
                // true reports the action as handled.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    searchBox.setText(searchBox.getText().toString() + ", ");
                    searchBox.setSelection(searchBox.getText().length());
                    panic = true;
                }

                return panic;
            }
        });

        emptyView.setText(StringsLocalizer.Localize("No name suggestions to show"));

        // get the names from the model
        try {
            // Each stored name is followed by ", " so the user can type the next one; if Friends
            // is missing or malformed the exception is swallowed and the box is not prefilled.
            StringBuffer buffer = new StringBuffer();
            NSArray friends = (NSArray)mData.get("Friends");
            for (int i = 0; i < friends.count(); i++) {
                NSDictionary f = (NSDictionary) friends.objectAtIndex(i);
                buffer.append(f.get("name").toString()); buffer.append(", ");
            }

            searchBox.setText(buffer.toString());
            searchBox.setSelection(searchBox.getText().length());
        }

        catch (Exception e) {

        }

        return v;
    }

    @Override
    public void onItemClicked(int i) {
        String name = m_adapter.getItem(i);
        Editable text = searchBox.getText();
        String s = text.toString();
        // Only the text after the last comma is replaced: "Ann, Bo" with Bob picked becomes "Ann,
        // Bob, ". With no comma, pos is -1 and the whole text is replaced.
        int pos = s.lastIndexOf(DELIM);
        text.replace(pos+1, text.length(), " " + name + ", ");

        // move the cursor to the end
        searchBox.setSelection(searchBox.getText().length());

    }

    @Override
    public void updateSuggestions(Editable edit) {
        // start with a clean slate
        if (edit == null) {
            searchBox.setText("");
            searchBox.setSelection(searchBox.getText().length());
            searchBox.requestFocus();
        }

        m_suggestions.clear();
        // The query is the trimmed text after the last comma, e.g. "jo" for "Ann, jo"; it is
        // offered as typed first, so a name absent from m_people can still be chosen.
        String query = (edit != null ? edit.toString().substring(edit.toString().lastIndexOf(DELIM) + 1) : "").trim();
        if (!query.isEmpty()) {
            m_suggestions.add(query);
        }

        query = query.toLowerCase();

        // build a set of lowercase items from the current text
        String s = searchBox.getText().toString().trim();
        // Every name already in the box, lowercased, including the fragment being typed; with
        // people {Ann, John, Joan} and text "Ann, jo", Ann is skipped and John and Joan follow
        // "jo".
        String[] tokens = s.split(String.valueOf(DELIM));
        Set<String> currentFriends = new HashSet<String>();
        for (String t : tokens)
        {
            currentFriends.add(t.trim().toLowerCase());
        }


        for (String name : m_people) {
            if (!currentFriends.contains(name.toLowerCase())) {
                if (query.isEmpty() || name.toLowerCase().contains(query)) {
                    m_suggestions.add(name);
                }
            }
        }


        m_adapter.notifyDataSetChanged();
    }

    @Override
    protected void onSaveData(){
        // create a unique list of friends
        String s = searchBox.getText().toString().trim();
        // Blank tokens are dropped and the Set removes exact duplicates, while names differing
        // only in case are both kept; the NSArray follows the set's iteration order.
        String[] tokens = s.split(String.valueOf(DELIM));
        m_people.clear();
        for (String t : tokens)
        {
            if (!t.trim().equals("")) {
                m_people.add(t.trim());
            }
        }
        Object[] p = m_people.toArray();

        // convert to NSArray
        NSArray friends = new NSArray(p.length);
        for (int i=0; i<p.length; i++) {
            NSDictionary f = new NSDictionary();
            f.put("name", p[i]);
            friends.setValue(i, f);
        }

        mData.put("Friends", friends);
    }

    @Override
    protected void onSearchCleared() {
       m_people.clear();
    }
}
