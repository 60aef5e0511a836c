/*
 * Builds, once at class load, arrays that map each enum constant's ordinal to a case number
 * starting at 1, so switches elsewhere can branch on fixed numbers. A constant not listed keeps 0.
 */
package com.dratefen.app.azulao;

/** Ordinal lookup tables for switches over these enums. */
final class EnumSwitchMaps3 {
	/**
	 * Each array is sized from values().length, so every ordinal of its enum is a valid index.
	 */
	static final int[] playOrderMap = new int[PlayOrder.values().length];
	static final int[] playlistErrorMap;
	static final int[] playerStateMap;
	static final int[] repeatModeMap;

	static {
		// Each assignment has its own try, so a constant missing from the enum at run time throws
		// a NoSuchFieldError that is swallowed, leaving that slot at 0 and the other entries
		// intact.
		try {
			playOrderMap[PlayOrder.SEQUENTIAL.ordinal()] = 1;
		} catch (final NoSuchFieldError ignored) {
		}
		try {
			playOrderMap[PlayOrder.SHUFFLE.ordinal()] = 2;
		} catch (final NoSuchFieldError ignored) {
		}
		playlistErrorMap = new int[PlaylistStatus.values().length];
		try {
			playlistErrorMap[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		} catch (final NoSuchFieldError ignored) {
		}
		try {
			playlistErrorMap[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		} catch (final NoSuchFieldError ignored) {
		}
		try {
			playlistErrorMap[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		} catch (final NoSuchFieldError ignored) {
		}
		playerStateMap = new int[PlayerState.values().length];
		try {
			// Preparing maps to 1, Stopped to 2, Playing to 3 and Paused to 4, so
			// playerStateMap[PlayerState.Paused.ordinal()] is 4 whatever Paused's ordinal is.
			playerStateMap[PlayerState.Preparing.ordinal()] = 1;
		} catch (final NoSuchFieldError ignored) {
		}
		try {
			playerStateMap[PlayerState.Stopped.ordinal()] = 2;
		} catch (final NoSuchFieldError ignored) {
		}
		try {
			playerStateMap[PlayerState.Playing.ordinal()] = 3;
		} catch (final NoSuchFieldError ignored) {
		}
		try {
			playerStateMap[PlayerState.Paused.ordinal()] = 4;
		} catch (final NoSuchFieldError ignored) {
		}
		repeatModeMap = new int[RepeatMode.values().length];
		try {
			repeatModeMap[RepeatMode.OFF.ordinal()] = 1;
		} catch (final NoSuchFieldError ignored) {
		}
		try {
			repeatModeMap[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch (final NoSuchFieldError ignored) {
		}
		try {
			repeatModeMap[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch (final NoSuchFieldError ignored) {
		}
	}
}
