package com.dratefen.app.azulao;

/**
 * Why a playlist moves to another track: the user asked, or the last one completed.
 */
public enum TrackAdvance {
	MANUAL, AUTOMATIC
}
