package com.mivorio.dev137436.app222581;

final class StreamSourceListener implements StreamCallbacks.StreamListener {
  final Radio20162 radio;
  final AudioItem item;

  StreamSourceListener(Radio20162 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onStreamSourceReady(StreamSource source) {
    radio.showTrackInfo(item, source);
  }

  @Override
  public final void onStreamStatus(String html, int status) {
    // Only statuses -3 and -1 keep the html on radio.lastHtml; all other statuses are ignored.
    switch (status) {
      case -3:
      case -1:
        radio.lastHtml = html;
        break;
    }
  }
}
