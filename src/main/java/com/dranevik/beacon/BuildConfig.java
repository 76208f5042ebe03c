package com.dranevik.beacon;

public final class BuildConfig {
	public static final boolean DEBUG = true;
}
