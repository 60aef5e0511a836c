package com.dratefen.app.azulao;

/**
 * A flag that is marked once something is done.
 */
public interface Resettable {
    void markDone();

    boolean isDone();
}
