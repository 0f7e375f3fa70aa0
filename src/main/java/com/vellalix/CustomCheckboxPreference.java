/*
 * Checkbox preference that behaves like the library one, except that its title can wrap onto
 * several lines.
 */
package com.vellalix;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    // Standard constructors - basically default code
    public CustomCheckboxPreference(Context context) { super(context); }
    public CustomCheckboxPreference(Context context, AttributeSet attrs) { super(context, attrs); }
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    //  Lets the title span multiple lines
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder)
    {
        // The library binding runs first, and the title change is applied on top of it each time a
        // row is bound.
        super.onBindViewHolder(holder);
        // Layouts without a title view are left unchanged.
        TextView titleView = (TextView)(holder.findViewById(android.R.id.title));
        if (titleView != null)
            titleView.setSingleLine(false);
    }

}
