package com.ralronia.aegis.ui.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Playback controls of the player: play/pause and fullscreen.
 */
public class VdoPlayerControlView extends FrameLayout {
    public VdoPlayerControlView(Context context) {
        super(context);
    }
}
