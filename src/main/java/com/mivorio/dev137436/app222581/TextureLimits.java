package com.mivorio.dev137436.app222581;

/**
 * The largest bitmap a hardware canvas takes, as MaxTextureSizeLinearLayout last read it.
 */
public final class TextureLimits {
    public static int maxWidth = 2048;
    public static int maxHeight = 2048;

    private TextureLimits() {
    }
}
