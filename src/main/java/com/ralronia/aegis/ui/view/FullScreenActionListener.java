/*
 * Callback told of each fullscreen change; answering true stops the player's own orientation
 * change.
 */
package com.ralronia.aegis.ui.view;

public interface FullScreenActionListener {
    /**
     * @return true when the listener handles the change itself
     */
    boolean onFullscreenAction(boolean isExitingFullscreen);
}
