/*
 * Builds four static int tables, one each for PlayOrder, PlaylistStatus, PlayerState and
 * RepeatMode. Each table is sized to its enum's constant count and indexed by a constant's
 * ordinal, and holds a 1-based case number for each named constant. Code that switches on these
 * enums can look up a constant's ordinal and branch on the small number it finds. The static
 * initializer fills every table once, when the class is first used, and nothing here writes them
 * afterwards.
 */
package com.dratefen.app.azulao;

// Ordinal lookup tables for switches over the player enums.
final class AudioEnumSwitchMap
{

    /**
     * PlayOrder table: SEQUENTIAL reads 1 and SHUFFLE reads 2. Any other constant keeps the
     * array's default 0.
     */
    static final int[] $SwitchMap$com$dratefen$app$azulao$PlayOrder = new int[PlayOrder.values().length];
    /**
     * This table is sized and indexed by PlaylistStatus ordinals, as the assignments below show.
     */
    static final int[] $SwitchMap$com$dratefen$app$azulao$PlaylistError;
    static final int[] $SwitchMap$com$dratefen$app$azulao$PlayerState;
    static final int[] $SwitchMap$com$dratefen$app$azulao$RepeatMode;

    static
    {
        // Each assignment has its own try block. A NoSuchFieldError for one absent constant then
        // skips only that slot, which stays 0, and the remaining entries are still filled.
        try
        {
            $SwitchMap$com$dratefen$app$azulao$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$dratefen$app$azulao$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
        // Allocated here, after the PlayOrder entries. A new int array starts all zero, so
        // statuses other than the three error ones read 0.
        $SwitchMap$com$dratefen$app$azulao$PlaylistError = new int[PlaylistStatus.values().length];
        try
        {
            $SwitchMap$com$dratefen$app$azulao$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$dratefen$app$azulao$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$dratefen$app$azulao$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
        // PlayerState mapping: Preparing 1, Stopped 2, Playing 3, Paused 4. For example,
        // Paused.ordinal() indexes a slot holding 4.
        $SwitchMap$com$dratefen$app$azulao$PlayerState = new int[PlayerState.values().length];
        try
        {
            $SwitchMap$com$dratefen$app$azulao$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$dratefen$app$azulao$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$dratefen$app$azulao$PlayerState[PlayerState.Playing.ordinal()] = 3;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$dratefen$app$azulao$PlayerState[PlayerState.Paused.ordinal()] = 4;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
        // RepeatMode mapping: OFF 1, ONE_TRACK 2, ALL_TRACKS 3.
        $SwitchMap$com$dratefen$app$azulao$RepeatMode = new int[RepeatMode.values().length];
        try
        {
            $SwitchMap$com$dratefen$app$azulao$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$dratefen$app$azulao$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
        try
        {
            $SwitchMap$com$dratefen$app$azulao$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch (NoSuchFieldError nosuchfielderror) { }
    }
}
