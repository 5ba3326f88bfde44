package com.mivorio.dev137436.app222581;

/**
 * Empty class with no fields or methods.
 */
public final class UnusedStub {
}
