/*
 * Holds four lookup tables indexed by enum ordinal that map enum constants to fixed case numbers
 * starting at 1. Switches on PlayOrder, PlaylistStatus, PlayerState and RepeatMode use them. A
 * constant not listed keeps entry 0.
 */
package com.dratefen.app.azulao;

final class PlayerSwitchMaps {
    /**
     * Sized by the PlayOrder constant count; entry SEQUENTIAL maps to 1 and SHUFFLE to 2.
     */
    static final int[] $SwitchMap$com$dratefen$app$azulao$ShuffleMode = new int[PlayOrder.values().length];
    static final int[] $SwitchMap$com$dratefen$app$azulao$PlaylistError;
    static final int[] $SwitchMap$com$dratefen$app$azulao$PlaybackState;
    static final int[] $SwitchMap$com$dratefen$app$azulao$RepeatMode;

    static  {
        // Each store sits in its own try block, so a constant absent at run time throws
        // NoSuchFieldError, is swallowed, and leaves that slot at 0 without stopping the remaining
        // entries.
        try {
            $SwitchMap$com$dratefen$app$azulao$ShuffleMode[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        }
        catch(NoSuchFieldError nosuchfielderror) { }
        try {
            $SwitchMap$com$dratefen$app$azulao$ShuffleMode[PlayOrder.SHUFFLE.ordinal()] = 2;
        }
        catch(NoSuchFieldError nosuchfielderror1) { }
        // Each array is created right before its entries are filled, sized to its enum's value
        // count, so every ordinal is a valid index.
        $SwitchMap$com$dratefen$app$azulao$PlaylistError = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$com$dratefen$app$azulao$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch(NoSuchFieldError nosuchfielderror2) { }
        try {
            $SwitchMap$com$dratefen$app$azulao$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch(NoSuchFieldError nosuchfielderror3) { }
        try {
            $SwitchMap$com$dratefen$app$azulao$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch(NoSuchFieldError nosuchfielderror4) { }
        // Preparing, Stopped, Playing and Paused map to 1 through 4; for example the slot at
        // Paused's ordinal holds 4.
        $SwitchMap$com$dratefen$app$azulao$PlaybackState = new int[PlayerState.values().length];
        try {
            $SwitchMap$com$dratefen$app$azulao$PlaybackState[PlayerState.Preparing.ordinal()] = 1;
        }
        catch(NoSuchFieldError nosuchfielderror5) { }
        try {
            $SwitchMap$com$dratefen$app$azulao$PlaybackState[PlayerState.Stopped.ordinal()] = 2;
        }
        catch(NoSuchFieldError nosuchfielderror6) { }
        try {
            $SwitchMap$com$dratefen$app$azulao$PlaybackState[PlayerState.Playing.ordinal()] = 3;
        }
        catch(NoSuchFieldError nosuchfielderror7) { }
        try {
            $SwitchMap$com$dratefen$app$azulao$PlaybackState[PlayerState.Paused.ordinal()] = 4;
        }
        catch(NoSuchFieldError nosuchfielderror8) { }
        // OFF, ONE_TRACK and ALL_TRACKS map to 1, 2 and 3.
        $SwitchMap$com$dratefen$app$azulao$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$dratefen$app$azulao$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        }
        catch(NoSuchFieldError nosuchfielderror9) { }
        try {
            $SwitchMap$com$dratefen$app$azulao$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch(NoSuchFieldError nosuchfielderror10) { }
        try {
            $SwitchMap$com$dratefen$app$azulao$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch(NoSuchFieldError nosuchfielderror11) { }
    }
}
