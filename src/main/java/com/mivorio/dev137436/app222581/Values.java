package com.mivorio.dev137436.app222581;

/** Null-safe comparison of field values. */
public final class Values {
    private Values() {
    }

    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
