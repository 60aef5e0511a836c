/*
 * Holds four lookup tables, for PlayOrder, PlaylistStatus, PlayerState and RepeatMode, that turn
 * an enum constant's ordinal into a fixed small case number. The static initializer fills every
 * table once, when the class is first used. A switch can then index a table by ordinal() and
 * branch on 1, 2, 3 or 4.
 */
package com.dratefen.app.azulao;

final class EnumSwitchMaps2 {
	/**
	 * Each table is sized by values().length, so every ordinal has a slot, and a slot that is
	 * never assigned stays 0, which matches no case number.
	 */
	static final int[] $SwitchMap$com$dratefen$app$azulao$PlayOrder = new int[PlayOrder.values().length];
	static final int[] $SwitchMap$com$dratefen$app$azulao$PlaylistError;
	static final int[] $SwitchMap$com$dratefen$app$azulao$PlayerState;
	static final int[] $SwitchMap$com$dratefen$app$azulao$RepeatMode;

	static {
		// Each assignment sits in its own try, so a constant missing at run time leaves only its
		// own slot at 0 while the rest still fill.
		try {
			$SwitchMap$com$dratefen$app$azulao$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
		} catch (NoSuchFieldError error) {
		}

		try {
			$SwitchMap$com$dratefen$app$azulao$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
		} catch (NoSuchFieldError error) {
		}

		$SwitchMap$com$dratefen$app$azulao$PlaylistError = new int[PlaylistStatus.values().length];

		try {
			$SwitchMap$com$dratefen$app$azulao$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError error) {
		}

		try {
			$SwitchMap$com$dratefen$app$azulao$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError error) {
		}

		try {
			$SwitchMap$com$dratefen$app$azulao$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError error) {
		}

		$SwitchMap$com$dratefen$app$azulao$PlayerState = new int[PlayerState.values().length];

		try {
			// For example, PlayerState.Paused.ordinal() indexes a slot holding 4.
			$SwitchMap$com$dratefen$app$azulao$PlayerState[PlayerState.Preparing.ordinal()] = 1;
		} catch (NoSuchFieldError error) {
		}

		try {
			$SwitchMap$com$dratefen$app$azulao$PlayerState[PlayerState.Stopped.ordinal()] = 2;
		} catch (NoSuchFieldError error) {
		}

		try {
			$SwitchMap$com$dratefen$app$azulao$PlayerState[PlayerState.Playing.ordinal()] = 3;
		} catch (NoSuchFieldError error) {
		}

		try {
			$SwitchMap$com$dratefen$app$azulao$PlayerState[PlayerState.Paused.ordinal()] = 4;
		} catch (NoSuchFieldError error) {
		}

		$SwitchMap$com$dratefen$app$azulao$RepeatMode = new int[RepeatMode.values().length];

		try {
			$SwitchMap$com$dratefen$app$azulao$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
		} catch (NoSuchFieldError error) {
		}

		try {
			$SwitchMap$com$dratefen$app$azulao$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch (NoSuchFieldError error) {
		}

		try {
			$SwitchMap$com$dratefen$app$azulao$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch (NoSuchFieldError error) {
		}
	}
}
