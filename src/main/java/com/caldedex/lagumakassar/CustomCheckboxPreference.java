/*
 * Checkbox preference whose title wraps onto several lines instead of being held to one, which it
 * does by changing the bound title view; all four constructors pass straight through to the
 * parent.
 */
package com.caldedex.lagumakassar;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // The parent binds first, so the change is applied after its binding and again on every
        // rebind of a recycled holder.
        super.onBindViewHolder(holder);
        // Allow long titles to wrap
        TextView textView = (TextView) holder.findViewById(android.R.id.title);
        // A layout without a standard title view is left as it is.
        if (textView != null) {
            textView.setSingleLine(false);
        }
    }
}
