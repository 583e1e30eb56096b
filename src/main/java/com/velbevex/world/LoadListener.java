/*
 * Reports through one boolean whether a load finished successfully.
 */
package com.velbevex.world;

public interface LoadListener {

	void onLoadFinished(boolean isSuccessful);
}
