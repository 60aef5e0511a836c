/*
 * Resettable flag that starts false and stays true once markDone is called.
 */
package com.dratefen.app.azulao;

public final class OneShotFlag implements Resettable {
    private boolean flag;

    @Override
    public final void markDone() {
        flag = true;
    }

    @Override
    public final boolean isDone() {
        return flag;
    }
}
