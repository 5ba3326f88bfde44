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
    // Only a malformed or unreachable status page keeps the html on radio.lastHtml; all other
    // statuses are ignored.
    switch (status) {
      case StreamCallbacks.STATUS_MALFORMED:
      case StreamCallbacks.STATUS_UNREACHABLE:
        radio.lastHtml = html;
        break;
    }
  }
}
