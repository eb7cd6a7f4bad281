package com.ralronia.aegis.ui.view;

import androidx.fragment.app.Fragment;

import com.ralronia.aegis.player.PlayerHost;

/**
 * Shows a player with its controls; argument "showControls" tells whether the controls show.
 */
public class VdoPlayerUIFragment extends Fragment implements PlayerHost {
    /**
     * Creates the player and answers the listener.
     */
    public void initialize(InitializationListener listener) {
        throw new UnsupportedOperationException("initialize");
    }

    public void setFullscreenActionListener(FullScreenActionListener listener) {
        throw new UnsupportedOperationException("setFullscreenActionListener");
    }

    public void setAspectRatio(float aspectRatio) {
        throw new UnsupportedOperationException("setAspectRatio");
    }

    /**
     * Leaves fullscreen when it is on.
     */
    public void setBackPressCalled() {
        throw new UnsupportedOperationException("setBackPressCalled");
    }
}
