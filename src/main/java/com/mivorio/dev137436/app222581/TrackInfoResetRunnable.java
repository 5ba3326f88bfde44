/*
 * Shows dialog 2 with only the item's title and description, after removing dialog 3 and stopping
 * the refresh animation. Artist, album, year and shoutcast are set to empty strings before the
 * views refresh.
 */
package com.mivorio.dev137436.app222581;

final class TrackInfoResetRunnable implements Runnable {
  final Radio20162 radio;
  final AudioItem item;

  TrackInfoResetRunnable(Radio20162 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.resetTrackInfo();
    radio.stopRefreshAnimation();

    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;

    radio.updateTrackInfoViews();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
