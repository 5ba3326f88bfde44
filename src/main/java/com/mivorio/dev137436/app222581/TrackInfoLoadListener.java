/*
 * When track info arrives, it removes dialog 3, fills radio's track info fields from the item and
 * the result, refreshes the views, stops the refresh animation and shows dialog 2.
 */
package com.mivorio.dev137436.app222581;

final class TrackInfoLoadListener implements TrackInfoCallback {
  final Radio20162 radio;
  final AudioItem item;

  TrackInfoLoadListener(Radio20162 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    radio.removeDialog(3);
    radio.resetTrackInfo();

    radio.trackInfoTitle = item.title;
    // A null info leaves artist, album and year as empty strings, so the views never get null.
    if (info != null) {
      radio.trackInfoArtist = info.artist;
      radio.trackInfoAlbum = info.album;
      radio.trackInfoYear = info.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;

    radio.updateTrackInfoViews();
    radio.showingTrackInfo = true;
    radio.stopRefreshAnimation();
    radio.showDialog(2);
  }
}
