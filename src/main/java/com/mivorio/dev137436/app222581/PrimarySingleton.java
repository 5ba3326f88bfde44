/*
 * Single instance, created when PrimaryHolder.instance is first read.
 */
package com.mivorio.dev137436.app222581;

public final class PrimarySingleton {
	private PrimarySingleton() {
	}

	static final class PrimaryHolder {
		public static final PrimarySingleton instance = new PrimarySingleton();
	}
}
