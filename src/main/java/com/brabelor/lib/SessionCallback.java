package com.brabelor.lib;

import android.content.Context;

/**
 * Result of a BrabelorSession call; resultData is null when the server gave no answer.
 */
public interface SessionCallback {

	void onResult(Context context, Object resultData);
}
