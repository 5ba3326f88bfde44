package com.mivorio.dev137436.app222581;

/** When an interstitial's caller gets its callback: before or after showing, or on closing. */
public enum DisplayTiming {
    RUN_BEFORE_SHOWING, RUN_AFTER_SHOWING, RUN_ON_CLOSED, RUN_ON_CLOSED_OR_FAILED
}
