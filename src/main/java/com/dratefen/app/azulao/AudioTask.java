package com.dratefen.app.azulao;

/**
 * A running metadata task, as the screens keep it to cancel it.
 */
interface AudioTask {

	boolean cancel(boolean mayInterruptIfRunning);
}
