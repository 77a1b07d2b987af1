/*
 * Shows a search field above a list backed by m_suggestions, with an optional done button. Every
 * edit of the field calls updateSuggestions, and it calls onSearchCleared first when the field
 * becomes empty. Subclasses override these hooks and onItemClicked to fill the list and act on a
 * pick.
 */
package com.dordanor.Metadata.Controllers;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dordanor.BaseActivity;
import com.dordanor.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A detail editor that picks from suggestions: a search box over a list of them, with an empty
 * view while there are none. Subclasses refill m_suggestions as the search changes.
 */
public class AbstractPickerController<T> extends BaseController {

    protected EditText searchBox;
    /**
     * The adapter wraps this very list, so subclasses change it in place and then notify m_adapter
     * for the rows to update.
     */
    protected final List<T> m_suggestions = new ArrayList<>();
    protected ArrayAdapter<T> m_adapter;
    protected TextView emptyView;

    public AbstractPickerController(@NonNull BaseActivity activity) {
        super(activity);
    }

    @Nullable
    @Override
    protected View createView() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.fragment_picker, null, false);

        v.findViewById(R.id.save).setVisibility(usesDoneButton() ? View.VISIBLE : View.GONE);

        searchBox = v.findViewById(R.id.search);
        emptyView = v.findViewById(R.id.empty);
        // Created after the field initializers have run, so the adapter wraps the existing
        // suggestion list; subclasses may override createAdapter to supply their own rows.
        m_adapter = createAdapter(getActivity());

        ListView list = v.findViewById(R.id.list);
        list.setAdapter(m_adapter);
        // The list hides itself and shows emptyView whenever the adapter has no rows.
        list.setEmptyView(emptyView);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is an index into m_suggestions, since the list has no header rows.
                onItemClicked(position);
            }
        });

        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Emptying the field runs onSearchCleared before updateSuggestions, so any reset
                // happens ahead of the refill with the empty text.
                if (s.length() == 0) {
                    onSearchCleared();
                }
                updateSuggestions(s);
            }
        });

        return v;
    }

    protected ArrayAdapter<T> createAdapter(Context context) {
        return new ArrayAdapter<>(context, R.layout.picker_line, m_suggestions);
    }

    public void onItemClicked(int i) {
    }

    /**
     * Called with the search box's text on every change.
     */
    public void updateSuggestions(@Nullable Editable edit) {
    }

    protected void onSearchCleared() {
    }
}
