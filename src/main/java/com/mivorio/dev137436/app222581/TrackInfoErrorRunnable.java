/*
 * Removes dialog 3 from radio and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev137436.app222581;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  final Radio20162 radio;

  TrackInfoErrorRunnable(Radio20162 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
