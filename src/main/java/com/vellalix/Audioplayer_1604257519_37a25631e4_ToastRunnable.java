/*
 * Reports a failed track-info request. The owner's info fields and infoDialogShowing stay as they
 * were, and dialog 2 is not shown.
 */
package com.vellalix;

import android.widget.Toast;

final class Audioplayer_1604257519_37a25631e4_ToastRunnable
  implements Runnable
{
  final Audioplayer_1604257519_37a25631e4 owner;

  Audioplayer_1604257519_37a25631e4_ToastRunnable(Audioplayer_1604257519_37a25631e4 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Removes dialog 3 and shows a long toast in place of the info dialog.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
