/*
 * Holds the owner screen so it can close the owner's dialog and also use the activity as the
 * toast's context.
 */
package com.vellalix;

import android.widget.Toast;

/**
 * Runnable used to report that the track info could not be fetched.
 */
final class Audioplayer_1604257916_b44b094a1f_ToastRunnable implements Runnable
{
    /**
     * The screen that this reports to.
     */
    final Audioplayer_1604257916_b44b094a1f owner;

    Audioplayer_1604257916_b44b094a1f_ToastRunnable(
            Audioplayer_1604257916_b44b094a1f owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        // Only dismisses dialog 3 and shows a toast. The info fields stay unchanged and dialog 2
        // is not shown.
        this.owner.removeDialog(3);

        // The text comes from a string resource, so it follows the app's resources.
        Toast.makeText(this.owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
