/*
 * When run, removes the owner's dialog 3 and shows unable_to_get_track_info as a long toast, so it
 * must run on the owner's UI thread.
 */
package com.vellalix;

import android.widget.Toast;

final class ToastRunnable implements Runnable {
    final Audioplayer_1604259958_fda822cc5c owner;

    ToastRunnable(Audioplayer_1604259958_fda822cc5c owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
