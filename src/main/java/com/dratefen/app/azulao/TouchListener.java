package com.dratefen.app.azulao;

/**
 * The listener that a TouchHandler holds.
 */
interface TouchListener {
}
