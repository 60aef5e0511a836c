package com.dratefen.app.azulao;

/**
 * The state of a background task such as a playlist store.
 */
public enum TaskState {
	PENDING, RUNNING, FINISHED, FAILED, CANCELLED
}
