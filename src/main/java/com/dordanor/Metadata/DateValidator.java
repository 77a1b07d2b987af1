/*
 * Text watcher for numeric date fields: after each change it parses the text and passes the number
 * to setVal when validate accepts it. Otherwise it puts back the text saved in beforeTextChanged.
 * An emptied field is reported as 0.
 */
package com.dordanor.Metadata;

import android.text.Editable;
import android.text.TextWatcher;

public abstract class DateValidator implements TextWatcher {

    private String oldVal;

    public abstract boolean validate(int val);
    public abstract void setVal(int val);

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        oldVal = s.toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable edit) {
        if (edit.length() == 0) {
            setVal(0);
        } else {
            int val = Integer.parseInt(edit.toString());
            if (validate(val)) {
                setVal(val);
            } else {
                edit.replace(0, edit.length(), oldVal);
            }
        }
    }
}
