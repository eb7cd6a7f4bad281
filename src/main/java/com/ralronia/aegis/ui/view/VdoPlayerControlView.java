/*
 * Builds a strip of two buttons at the bottom centre of the player. The play/pause button toggles
 * the attached player's playWhenReady. Once setPlayer registers this view, the player's state
 * events relabel that button. The fullscreen button toggles the owning fragment's fullscreen flag,
 * and the fragment relabels that button itself.
 */
package com.ralronia.aegis.ui.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ralronia.aegis.player.VdoPlayer;

/**
 * Playback controls of the player: a play/pause button and a fullscreen button, each showing in
 * its word what a press does.
 */
public class VdoPlayerControlView extends LinearLayout implements VdoPlayer.PlaybackEventListener {
    private final Button playPause;
    /**
     * Package-visible so the fragment can relabel it when fullscreen changes.
     */
    final Button fullscreen;
    private VdoPlayer player;

    public VdoPlayerControlView(Context context, VdoPlayerUIFragment fragment) {
        super(context);
        setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        playPause = addButton("Play");
        playPause.setOnClickListener(v -> {
            // Until setPlayer has run, a press does nothing.
            if (player != null) player.setPlayWhenReady(!player.getPlayWhenReady());
        });
        fullscreen = addButton("Fullscreen");
        fullscreen.setOnClickListener(v -> fragment.setFullscreen(!fragment.isFullscreen()));
    }

    private Button addButton(String word) {
        Button button = new Button(getContext());
        button.setText(word);
        addView(button);
        return button;
    }

    void setPlayer(VdoPlayer player) {
        this.player = player;
        // The player must be non-null; each call adds one more listener registration.
        player.addPlaybackEventListener(this);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // State 4 is the one MessageUtils names "ended", so a finished video shows Play even while
        // playWhenReady stays true.
        playPause.setText(playWhenReady && playbackState != 4 ? "Pause" : "Play");
    }
}
