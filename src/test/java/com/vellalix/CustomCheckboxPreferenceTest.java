/*
 * Binds a CustomCheckboxPreference with a long title to the support library's stock preference
 * layout. It then checks that the title view shows the full text and is not held to a single line.
 */
package com.vellalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void longTitleSpansSeveralLines() {
        Context context = RuntimeEnvironment.getApplication();
        String title = "Download every track of the playlist before it is played, over any network";
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle(title);
        // Inflated with no parent, so the root stands alone as the holder's item view.
        View view = LayoutInflater.from(context)
                .inflate(android.support.v7.preference.R.layout.preference, null);

        // createInstanceForTests wraps the inflated view, so binding runs without a RecyclerView.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));

        TextView titleView = view.findViewById(android.R.id.title);
        assertEquals(title, titleView.getText().toString());
        assertFalse(titleView.isSingleLine());
    }
}
