/*
 * Callbacks for restarting or advancing a fallback sequence, implemented by AdNetworkManager.
 */
package com.dratefen.app.azulao;

import android.app.Activity;
import android.view.View;

public interface FallbackListener {

    void resetFallbackIndex();

    void loadFallbackNetwork(Activity activity, View view);
}
