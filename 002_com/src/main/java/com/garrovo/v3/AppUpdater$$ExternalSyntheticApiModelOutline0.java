package com.garrovo.v3;

/**
 * Holds nothing and is not referenced in the code shown.
 */
public final class AppUpdater$$ExternalSyntheticApiModelOutline0 {}
