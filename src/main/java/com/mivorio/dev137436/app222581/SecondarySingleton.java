/*
 * Single instance, built when SecondaryHolder.instance is first read; the constructor is private.
 */
package com.mivorio.dev137436.app222581;

public final class SecondarySingleton {
	private SecondarySingleton() {
	}

	static final class SecondaryHolder {
		public static final SecondarySingleton instance = new SecondarySingleton();
	}
}
