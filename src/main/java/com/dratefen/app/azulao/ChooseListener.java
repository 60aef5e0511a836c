package com.dratefen.app.azulao;

/**
 * Asked by IntentTargetModel.chooseTarget before it hands out the chosen target's intent.
 */
interface ChooseListener {

    /**
     * True takes the choice over: chooseTarget then returns null and records nothing.
     */
    boolean onChoose();
}
