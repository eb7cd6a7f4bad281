/*
 * Only declares the listener that receives the player and a restored flag when initialization
 * succeeds, or an ErrorDescription when it fails.
 */
package com.ralronia.aegis.player;

import com.ralronia.aegis.media.ErrorDescription;

/**
 * Hosts a {@link VdoPlayer} and hands it out once initialized.
 */
public interface PlayerHost {
    interface InitializationListener {
        void onInitializationSuccess(PlayerHost playerHost, VdoPlayer player, boolean restored);

        void onInitializationFailure(PlayerHost playerHost, ErrorDescription errorDescription);
    }
}
