/*
 * Hosts a SurfaceView and the control strip in a frame whose height is tied to its width until
 * fullscreen is on. onCreateView must run before initialize. initialize builds the player on that
 * surface, hands it to the controls and reports success to the caller. onDestroyView releases the
 * player. Fullscreen state lives here: setFullscreen relabels the button, asks the listener, may
 * lock landscape and then lays the frame out again.
 */
package com.ralronia.aegis.ui.view;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.ralronia.aegis.R;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoPlayer;

/**
 * Shows a player with its controls; argument "showControls" tells whether the controls show.
 */
public class VdoPlayerUIFragment extends Fragment implements PlayerHost {
    private SurfaceView surfaceView;
    private VdoPlayerControlView controlView;
    private VdoPlayer player;
    private FullScreenActionListener fullscreenActionListener;
    private float aspectRatio = 16f / 9;
    private boolean fullscreen;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        // Outside fullscreen the view's height follows its width at the aspect ratio.
        FrameLayout root = new FrameLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Example: a 1080-pixel-wide spec at the default 16/9 gives 1080 / 1.777… = 607.5,
                // which is cut to 607.
                int height = (int) (MeasureSpec.getSize(widthMeasureSpec) / aspectRatio);
                // In fullscreen the parent's height spec passes through unchanged, so the frame
                // can fill whatever height it is given.
                super.onMeasure(widthMeasureSpec, fullscreen ? heightMeasureSpec : MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        };
        surfaceView = new SurfaceView(context);
        root.addView(surfaceView);
        controlView = new VdoPlayerControlView(context, this);
        controlView.setId(R.id.vdo_player_control_view);
        // A missing "showControls" key reads as false and hides the controls; requireArguments
        // throws when the fragment has no arguments at all.
        controlView.setVisibility(requireArguments().getBoolean("showControls") ? View.VISIBLE : View.GONE);
        root.addView(controlView);
        return root;
    }

    @Override
    public void onDestroyView() {
        // Tying release to the view ties the player's life to it; nulling the field stops a second
        // release on a later call.
        if (player != null) player.release();
        player = null;
        super.onDestroyView();
    }

    /**
     * Creates the player and answers the listener.
     */
    public void initialize(InitializationListener listener) {
        // Needs surfaceView and controlView from onCreateView; before that they are null and this
        // throws.
        player = new VdoPlayer(requireContext(), surfaceView);
        controlView.setPlayer(player);
        listener.onInitializationSuccess(this, player, false);
    }

    public void setFullscreenActionListener(FullScreenActionListener listener) {
        fullscreenActionListener = listener;
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        // Relayout makes onMeasure apply the new ratio at once; requireView throws if no view
        // exists.
        requireView().requestLayout();
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    /**
     * Enters or leaves fullscreen; the listener is told, and when it does not handle the change,
     * the fragment turns the screen to landscape while fullscreen is on.
     */
    public void setFullscreen(boolean on) {
        fullscreen = on;
        controlView.fullscreen.setText(on ? "Exit fullscreen" : "Fullscreen");
        // The argument is true when leaving. With no listener, or one that answers false, the
        // fragment locks sensor landscape on entry and unlocks orientation on exit.
        if (fullscreenActionListener == null || !fullscreenActionListener.onFullscreenAction(!on)) {
            requireActivity().setRequestedOrientation(on ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        // onMeasure reads the fullscreen flag, so the frame must be measured again to switch
        // between ratio-bound and free height.
        requireView().requestLayout();
    }

    /**
     * Leaves fullscreen when it is on.
     */
    public void setBackPressCalled() {
        // Outside fullscreen this does nothing, so the listener hears nothing either.
        if (fullscreen) setFullscreen(false);
    }
}
