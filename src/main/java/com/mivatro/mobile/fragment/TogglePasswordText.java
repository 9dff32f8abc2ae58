/*
 * Compound view that pairs a password field with a checkbox that reveals or masks its text. Both
 * constructors inflate group_show_password into this layout and wire the checkbox to showPassword,
 * and setEnabled passes the enabled state on to both child views.
 */
package com.mivatro.mobile.fragment;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.mivatro.mobile.R;

public class TogglePasswordText extends LinearLayout {
    private CheckBox checkbox;
    private EditText password;

    public TogglePasswordText(Context context) {
        super(context);
        setup(context);
    }

    public TogglePasswordText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    private void setup(Context context) {
        LayoutInflater
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated views become children of this LinearLayout and the
        // findViewById calls below can find them.
        inflater.inflate(R.layout.group_show_password, this, true);
        this.checkbox = (CheckBox) this.findViewById(R.id.checkbox_show_password);
        this.password = (EditText) this.findViewById(R.id.password);
        this.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TogglePasswordText.this.showPassword(isChecked);
            }
        });
    }

    public CheckBox getCheckbox() {
        return checkbox;
    }

    public EditText getPassword() {
        return password;
    }

    public void showPassword(boolean shown) {
        // The variation is combined with TYPE_CLASS_TEXT because a variation alone has no input
        // class; checked gives visible text, unchecked gives masked text.
        this.password.setInputType((shown ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD) | InputType.TYPE_CLASS_TEXT);
        // Changing the input type can move the cursor, so it is put back at the end of the text.
        this.password.setSelection(password.getText().length());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.password.setEnabled(enabled);
        this.checkbox.setEnabled(enabled);
    }
}
