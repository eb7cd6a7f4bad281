/*
 * Wraps a native video player fragment as a Flutter platform view and links it to Dart through a
 * method channel and an event channel for each view. The constructor builds a LinearLayout that
 * holds a FrameLayout. When that frame attaches to a window, the fragment is committed into it and
 * given this object as its listener. After onInitializationSuccess stores the player, Dart calls
 * in onMethodCall drive it, and player callbacks flow back as method-channel calls and, while Dart
 * listens, as maps on the event sink. Without on-screen controls, a media session and audio focus
 * handle play and pause, and dispose tears all of it down.
 */
package com.ralronia.flutter.vdoplayer;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.app.PictureInPictureModeChangedInfo;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.media3.common.Player;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.ui.view.FullScreenActionListener;
import com.ralronia.aegis.ui.view.VdoPlayerControlView;
import com.ralronia.aegis.ui.view.VdoPlayerUIFragment;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * PlatformView used to initialize Player and VdoPlayerUIFragment
 * And VdoPlayer methods are called on this to interact with the Player
 */
class VdoPlayerUiPlatformView implements PlatformView, MethodChannel.MethodCallHandler,
        PlayerHost.InitializationListener, VdoPlayer.PlaybackEventListener, FullScreenActionListener {
    private static final String TAG = "VdoPlayerUiPlatformView";
    /**
     * Error code sent to Dart when the host activity cannot host fragments;
     * initializePlayerFragment pairs it with -1 as the third ErrorDescription argument.
     */
    private static final int IMPLEMENTATION_ERROR = -101;
    private final Activity activity;
    /**
     * Fetched once in the constructor from the activity's base context, held weakly, and read with
     * get() at each use.
     */
    private final WeakReference<AudioManager> audioManager;

    /**
     * Offset added to the view id to build the frameLayout id
     */
    private static int FRAME_LAYOUT_OFFSET = 30;

    /**
     * Flutter's platform view id; it ends both channel names and is sent back to Dart in
     * onPlatformPlayerCreated.
     */
    private final int viewId;
    /**
     * FRAME_LAYOUT_OFFSET plus viewId, so view 2 gets 32; the fragment transaction and the
     * fragment lookup in dispose both depend on this container id.
     */
    final int frameLayoutId;

    private MethodChannel methodChannel;
    private final EventChannel eventChannel;
    /**
     * Set by onListen and cleared by onCancel; every event send checks it for null, so events are
     * dropped while Dart is not listening.
     */
    private EventChannel.EventSink playerEventSink;
    /**
     * When false, this class handles playback control itself through mSession and audio focus;
     * when true, neither is created or released.
     */
    private final boolean showControls;
    private final double aspectRatio;
    /**
     * Created only in initializePlayerFragment's follow-up, initializeMediaSession, and so stays
     * null whenever controls are shown.
     */
    private MediaSessionCompat mSession;
    /**
     * The three play and pause action flags joined with bitwise OR; set as the session's allowed
     * actions when it starts.
     */
    public static final long MEDIA_ACTIONS_PLAY_PAUSE =
            PlaybackStateCompat.ACTION_PLAY_PAUSE
                    | PlaybackStateCompat.ACTION_PLAY
                    | PlaybackStateCompat.ACTION_PAUSE;

    /**
     * VdoPlayerControlView looked up from the view of VdoPlayerUIFragment
     */
    VdoPlayerControlView vdoPlayerControlView;

    /**
     * LinearLayout Which holds VdoPlayer ui and is returned for the platform View
     */
    private final LinearLayout linearLayout;

    /**
     * VdoPlayerUiFragment which we show in the platformView
     */
    VdoPlayerUIFragment vdoPlayerUIFragment;

    /**
     * Pending result of a "load" {@link MethodCall}, answered once the media is loaded
     */
    private MethodChannel.Result loadResult;
    /**
     * Null until onInitializationSuccess; onMethodCall, setTrack and setSubtitleLanguage all
     * return early while it is null.
     */
    private VdoPlayer vdoPlayer;

    /**
     * Consumer forwarding picture-in-picture mode changes to flutter
     */
    Consumer<PictureInPictureModeChangedInfo> pictureModeChangedInfoConsumer = info ->
        {
            // The same consumer instance is added and removed as a listener, so it must remain a
            // single object for the life of the view.
            if (methodChannel != null)
               methodChannel.invokeMethod("onPictureInPictureModeChanged", info.isInPictureInPictureMode());
        };

    /**
     * Handles audio focus changes
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Only full gain and full loss change playback; other focus changes, such as transient
            // losses, fall through with no action.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (vdoPlayer != null)
                        vdoPlayer.setPlayWhenReady(true);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (vdoPlayer != null)
                        vdoPlayer.setPlayWhenReady(false);
                    break;
            }
        }
    };

    /**
     * Reads UI options, builds the view tree and opens both channels; the fragment is placed
     * later, once the frame reaches a window, because initializePlayerFragment commits into the
     * frame by its id.
     */
    VdoPlayerUiPlatformView(Context context, int id, BinaryMessenger messenger, Map<String, Object> creationParams, Activity activity) {
        this.activity = activity;
        // pass viewId in methodChannel so flutter knows on which platformView to call a method
        viewId = id;

        // get ui setting from creation params
        showControls = creationParams != null && creationParams.containsKey("showControls") ?
                (boolean) creationParams.get("showControls") : false;

        // A missing map or key falls back to 16/9, about 1.778; a value that is present is cast
        // directly, so it must be a Double, just as showControls must be a Boolean.
        aspectRatio = creationParams != null && creationParams.containsKey("aspectRatio")
                ? (double) creationParams.get("aspectRatio") : 16. / 9;

        linearLayout = new LinearLayout(context);
        // Layout itself is not clickable
        linearLayout.setClickable(false);
        linearLayout.setGravity(Gravity.CENTER);

        // Create a new instance of VdoPlayerUIFragment, placed into the frameLayout in initializePlayerFragment
        vdoPlayerUIFragment = new VdoPlayerUIFragment();
        // The fragment receives showControls through its arguments bundle, set before it is ever
        // committed.
        Bundle b = new Bundle();
        b.putBoolean("showControls", showControls);
        vdoPlayerUIFragment.setArguments(b);

        FrameLayout frameLayout = new FrameLayout(context);
        // Keeps the screen on while this frame is displayed.
        frameLayout.setKeepScreenOn(true);

        // derive the frameLayout id from the view id
        frameLayoutId = FRAME_LAYOUT_OFFSET + viewId;
        frameLayout.setId(frameLayoutId);
        linearLayout.addView(frameLayout);

        // listen for a frameLayout attach to window
        // it is used to initialize playerFragment on our platformView
        frameLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Runs on every attach, so a frame that is detached and attached again commits the
                // fragment again and adds its listeners again.
                initializePlayerFragment();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });

        // Channel names end with the view id, e.g. view 2 uses
        // "com.ralronia.flutter.vdoplayer_2", so each Dart widget talks to its own view.
        methodChannel = new MethodChannel(messenger, "com.ralronia.flutter.vdoplayer_" + viewId);
        methodChannel.setMethodCallHandler(this);

        // The event channel carries maps that each have a name key; the method channel carries
        // calls in both directions.
        eventChannel = new EventChannel(messenger, "com.ralronia.flutter.vdoplayer.events_" + viewId);
        eventChannel
                .setStreamHandler(new EventChannel.StreamHandler() {

                    @Override
                    public void onListen(Object args, EventChannel.EventSink events) {
                        playerEventSink = events;
                    }

                    @Override
                    public void onCancel(Object args) {
                        playerEventSink = null;
                    }
                });

        // The activity must be non-null, since it is dereferenced here during construction.
        audioManager = new WeakReference<>(
                (AudioManager) activity.getBaseContext().getSystemService(Context.AUDIO_SERVICE));
    }

    /**
     * Initialize vdoPlayerUIFragment as an inflated fragment on our frameLayout
     */
    private void initializePlayerFragment() {
        // Hosting the fragment needs a FragmentActivity; any other activity takes the error path
        // below and gets no player.
        if (activity instanceof FragmentActivity) {

            FragmentActivity activity = (FragmentActivity) this.activity;
            FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
            // commitNow runs the replace synchronously, so requireView below already finds the
            // fragment's view; replace also drops any fragment that was in the same container.
            supportFragmentManager
                    .beginTransaction()
                    .replace(frameLayoutId, vdoPlayerUIFragment, VdoPlayerUIFragment.class.getName())
                    .commitNow();
            // requireView throws if the fragment has no view, which the synchronous commit above
            // prevents.
            vdoPlayerControlView = vdoPlayerUIFragment.requireView().findViewById(R.id.vdo_player_control_view);
            checkCurrentOrientationNotify();

            // Passes this object as the initialization listener, which receives
            // onInitializationSuccess or onInitializationFailure.
            vdoPlayerUIFragment.initialize(this);
            vdoPlayerUIFragment.setFullscreenActionListener(this);
            vdoPlayerUIFragment.setAspectRatio((float) aspectRatio);
            // Removed first, so a frame attached again keeps a single listener.
            activity.removeOnPictureInPictureModeChangedListener(pictureModeChangedInfoConsumer);
            activity.addOnPictureInPictureModeChangedListener(
                    pictureModeChangedInfoConsumer
            );
        } else {
            String classSimpleName;
            try {
                // Reads the class name by reflection; if the class cannot be found, the literal
                // name is used instead.
                classSimpleName = Class.forName("io.flutter.embedding.android.FlutterFragmentActivity").getSimpleName();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                classSimpleName = "FlutterFragmentActivity";
            }
            String errorMessage = this.activity.getClass().getSimpleName()
                    + " is not a subclass of " + classSimpleName +
                    ", try extending from " + classSimpleName + " instead";
            Log.e(TAG, errorMessage);
            // Built with IMPLEMENTATION_ERROR and -1, then sent through the same
            // onPlatformException call that onInitializationFailure uses.
            ErrorDescription errorDescription = new ErrorDescription(IMPLEMENTATION_ERROR, errorMessage, -1);

            Map<String, Object> map = new HashMap<>();
            map.put("errorDescription", MessageUtils.errorInfoMap(errorDescription));
            methodChannel.invokeMethod("onPlatformException", map);
        }
    }

    @Override
    public void onInitializationSuccess(PlayerHost playerHost, VdoPlayer player, boolean restored) {
        // Storing the player here enables onMethodCall, and registering this object as playback
        // listener starts callbacks flowing back to Dart.
        this.vdoPlayer = player;
        player.addPlaybackEventListener(this);
        // Tells Dart which view's channels now accept calls.
        methodChannel.invokeMethod("onPlatformPlayerCreated", viewId);
        // The media session reads vdoPlayer, so it is created only after the assignment above.
        if (!showControls) {
            initializeMediaSession();
        }
    }

    /**
     * Initialize mediaSession when controls are not shown
     */
    private void initializeMediaSession() {
        // Activated and registered as the activity's media controller, then given empty metadata
        // and a callback bound to the current player.
        mSession = new MediaSessionCompat(activity, this.getClass().getSimpleName());
        mSession.setActive(true);
        MediaControllerCompat.setMediaController(activity, mSession.getController());
        MediaMetadataCompat metadataCompat = new MediaMetadataCompat.Builder().build();
        mSession.setMetadata(metadataCompat);
        MediaSessionCallback mediaSessionCallback = new MediaSessionCallback(vdoPlayer);
        mSession.setCallback(mediaSessionCallback);
        // Playing means not idle, not ended and playWhenReady set: buffering with playWhenReady
        // true counts as playing, while ended with playWhenReady true counts as paused.
        boolean playing = vdoPlayer != null && vdoPlayer.getPlaybackState() != Player.STATE_IDLE && vdoPlayer.getPlaybackState() != Player.STATE_ENDED && vdoPlayer.getPlayWhenReady();
        int state = playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
        // This first state sets the actions to MEDIA_ACTIONS_PLAY_PAUSE; later updates through the
        // three-argument overload copy the actions from the controller's current state, so this
        // call has to come first.
        if (vdoPlayer != null && !showControls) {
            updatePlaybackState(state, MEDIA_ACTIONS_PLAY_PAUSE, vdoPlayer.getCurrentTime(), vdoPlayer.getPlaybackSpeed());
        }
    }

    /**
     * Update playback state
     *
     * @param state
     * @param position
     * @param speed
     */
    private void updatePlaybackState(int state, long position, float speed) {
        // Keeps whatever actions the session already advertises by reading them from its
        // controller's current playback state.
        long currentActions = mSession.getController().getPlaybackState().getActions();
        updatePlaybackState(state, currentActions, position, speed);
    }
    /**
     * Update Playback state
     *
     * @param state
     * @param actions
     * @param position
     * @param speed
     */
    private void updatePlaybackState(int state, long actions, long position, float speed) {
        // A fresh state is built each time, so actions, state, position and speed are all replaced
        // together.
        PlaybackStateCompat.Builder playBackStateBuilder = new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, position, speed);

        mSession.setPlaybackState(playBackStateBuilder.build());
    }

    /**
     * Notify flutter of the initial, non-fullscreen state
     */
    void checkCurrentOrientationNotify() {
        // Called right after the fragment is committed; it tells Dart the view starts out of
        // fullscreen, using the same message onFullscreenAction sends.
        if (vdoPlayerUIFragment != null) {
            methodChannel.invokeMethod("onFullscreenAction", false);
        }
    }

    @Override
    public View getView() {
        return linearLayout;
    }

    @Override
    public void dispose() {
        // vdoPlayerUIFragment is nulled at the end of this block, so a second dispose skips
        // fragment teardown.
        if (vdoPlayerUIFragment != null && activity instanceof FragmentActivity) {

            // Stop vdoPlayer when view is disposed
            if (vdoPlayer != null) {
                // The player is stopped and detached before the fragment goes, so no further
                // playback callbacks reach this view.
                vdoPlayer.stop();
                vdoPlayer.removePlaybackEventListener(this);
            }
            FragmentManager supportFragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
            // A destroyed manager cannot start transactions, so removal is skipped when the
            // activity is already gone.
            if (!supportFragmentManager.isDestroyed()) {
                FragmentTransaction transaction = supportFragmentManager
                        .beginTransaction();
                // A fragment's id equals the id of the container it was added to, so this looks
                // the fragment up by frameLayoutId; requireNonNull throws if it is no longer
                // attached. A fragment that was never placed, because the frame never reached the
                // window, has id 0 and nothing to remove.
                Fragment fragment = supportFragmentManager.findFragmentById(vdoPlayerUIFragment.getId());

                // commitAllowingStateLoss lets the removal go ahead even after the activity has
                // saved its state, where commit would throw.
                if (vdoPlayerUIFragment.isAdded())
                    transaction.remove(Objects.requireNonNull(fragment)).commitAllowingStateLoss();
            }
            vdoPlayerUIFragment = null;
        }
        // Audio focus and the session are only acquired without controls, so they are released
        // under the same condition.
        if (audioManager != null && !showControls) {
            audioManager.get().abandonAudioFocus(audioFocusChangeListener);
        }

        if (mSession != null && !showControls) {
            mSession.release();
        }

        // Removes the same consumer instance that initializePlayerFragment added.
        if (activity instanceof FragmentActivity) {
            ((FragmentActivity) activity).removeOnPictureInPictureModeChangedListener(pictureModeChangedInfoConsumer);
        }
        // Clearing both handlers stops Dart calls and listen requests from reaching this disposed
        // view.
        methodChannel.setMethodCallHandler(null);
        eventChannel.setStreamHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Calls are handled only after onInitializationSuccess has stored the player.
        if (vdoPlayer == null) return;
        switch (call.method) {
            case "load":
                Map<String, Object> params = call.arguments();
                // restore must arrive as a Boolean; when true, vdoPlayer.load is skipped and only
                // the result is kept for the next onLoaded.
                boolean restore = (boolean) params.get("restore");
                if (!restore) {
                    Map<String, Object> embedInfoMap = (Map<String, Object>) params.get("embedInfo");
                    EmbedInfoToVdoInitParams mapToInitParam = new EmbedInfoToVdoInitParams(embedInfoMap);
                    VdoInitParams vdoInitParams = mapToInitParam.convert();
                    // configMap is replaced by an empty map, whatever convert put there.
                    vdoInitParams.configMap = new HashMap<>();

                    vdoPlayer.load(vdoInitParams);
                }
                // answered in onLoaded
                this.loadResult = result;
                break;
            case "seek":
                // The argument must arrive as an Integer number of milliseconds; any other boxed
                // type throws on the cast.
                int msec = (int) call.arguments;
                vdoPlayer.seekTo(msec);
                result.success(null);
                break;
            case "stop":
                // no-op
                result.success(null);
                break;
            case "getDuration":
                long duration = vdoPlayer.getDuration();
                result.success(duration);
                break;
            case "setSubtitleLanguage":
                String language = (String) call.arguments;
                boolean select = this.setSubtitleLanguage(language);
                result.success(select);
                break;
            case "setPlaybackSpeed":
                // Dart numbers arrive as Double and are narrowed to float before being passed on,
                // so 1.5 stays 1.5.
                double speed = (double) call.arguments;
                vdoPlayer.setPlaybackSpeed((float) speed);
                result.success(null);
                break;
            case "getPlaybackAndBufferedPositions":
                Map<String, Object> positionMap = new HashMap<>();
                long position = vdoPlayer.getCurrentTime();
                long bufferedPosition = vdoPlayer.getBufferedTime();
                // Negative times are reported as 0, so a position of -5 becomes 0 and Dart never
                // receives a negative value.
                positionMap.put("position", position < 0 ? 0 : position);
                positionMap.put("bufferedPosition", bufferedPosition < 0 ? 0 : bufferedPosition);
                result.success(positionMap);
                break;
            case "getPlaybackProperty":
                String propertyName = (String) call.arguments;
                Object propertyValue = vdoPlayer.getPlaybackProperty(propertyName);
                result.success(propertyValue);
                break;
            case "getPlayWhenReady":
                result.success(vdoPlayer.getPlayWhenReady());
                break;
            case "setPlayWhenReady":
                boolean playWhenReady = (boolean) call.arguments;
                vdoPlayer.setPlayWhenReady(playWhenReady);
                result.success(null);
                break;
            case "setVideoTrack":
            case "setAudioTrack":
                // Video and audio share one path: the id is matched against all available tracks,
                // whatever their type.
                int trackId = (int) call.arguments;
                this.setTrack(trackId);
                result.success(null);
                break;
            case "setAdaptive":
                vdoPlayer.setSelectedTracks(new Track[]{Track.SET_ADAPTIVE});
                result.success(null);
                break;
            case "onBackPressed":
                // Forwards the back press to the fragment if it still exists; the reply is success
                // either way.
                if (vdoPlayerUIFragment != null)
                    vdoPlayerUIFragment.setBackPressCalled();
                result.success(null);
                break;
            case "packUp":
                // no-op
                result.success(null);
                break;
            default:
                // Unknown method names reply notImplemented, which the Dart side sees as a
                // MissingPluginException.
                result.notImplemented();
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Sent only while Dart listens; the state goes out as a name from MessageUtils, not as the
        // raw integer.
        if (playerEventSink != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("name", "onPlayerStateChanged");
            map.put("playWhenReady", playWhenReady);
            map.put("playbackState", MessageUtils.playerStateName(playbackState));
            playerEventSink.success(map);
        }

        boolean playing = playbackState != Player.STATE_IDLE
                && playbackState != Player.STATE_ENDED
                && playWhenReady;
        // Keeps the session's state, position and speed in step with the player while reusing its
        // existing actions.
        if (vdoPlayer != null && !showControls) {
            int state = playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
            updatePlaybackState(state, vdoPlayer.getCurrentTime(), vdoPlayer.getPlaybackSpeed());
        }
        // Audio focus is requested whenever playback is active and abandoned only when the state
        // is ended; a plain pause keeps the focus.
        if (!showControls) {
            if (playing) {
                // Focus is requested on every update that counts as playing; a refused request is
                // only logged, and playback is left as it is.
                boolean audioFocusGranted = requestAudioFocus(audioManager.get());
                if (!audioFocusGranted) {
                    Log.i(TAG, "Audio focus not granted");
                }
            } else if (playbackState == Player.STATE_ENDED) {
                audioManager.get().abandonAudioFocus(audioFocusChangeListener);
            }
        }
    }

    @Override
    public void onSeekTo(long millis) {
        // Seek, progress and buffer values use the method channel, not the event sink, so Dart
        // gets them even with no event listener.
        methodChannel.invokeMethod("onSeekTo", millis);
    }

    @Override
    public void onProgress(long millis) {
        methodChannel.invokeMethod("onProgress", millis);
    }

    @Override
    public void onBufferUpdate(long millis) {
        methodChannel.invokeMethod("onBufferUpdate", millis);
    }

    @Override
    public void onPlaybackSpeedChanged(float playbackSpeed) {
        if (playerEventSink != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("name", "onPlaybackSpeedChanged");
            map.put("value", playbackSpeed);
            playerEventSink.success(map);
        }
    }

    @Override
    public void onLoading(VdoInitParams vdoInitParams) {
        Log.i(TAG, "onLoading");
        // Dart receives the init params converted back into a map.
        methodChannel.invokeMethod("onLoading", VdoInitParamsToMap.convert(vdoInitParams));
    }

    @Override
    public void onLoaded(VdoInitParams vdoInitParams) {
        Log.i(TAG, "onLoaded");
        methodChannel.invokeMethod("onLoaded", VdoInitParamsToMap.convert(vdoInitParams));
        // Answers the pending load with the current media, then clears it so a later onLoaded does
        // not answer the same call twice; a second load before onLoaded replaces the pending
        // result, so only the latest call gets this reply.
        if (loadResult != null && vdoPlayer != null) {
            loadResult.success(MessageUtils.loadResultMap(vdoPlayer.getCurrentMedia()));
            loadResult = null;
        }
        // Sends a track snapshot as an onTracksChanged event, so Dart has the tracks right after
        // loading without waiting for a change.
        if (playerEventSink != null && vdoPlayer != null) {
            Track[] availableTracks = vdoPlayer.getAvailableTracks();
            Track[] selectedTracks = vdoPlayer.getSelectedTracks();
            Map<String, Object> map = new HashMap<>();
            map.put("name", "onTracksChanged");
            map.put("available", MessageUtils.trackMapList(availableTracks));
            map.put("selected", MessageUtils.trackMapList(selectedTracks));
            playerEventSink.success(map);
        }
    }

    @Override
    public void onInitializationFailure(PlayerHost playerHost, ErrorDescription errorDescription) {
        // Sent to Dart like the -101 failure, since no player exists to report it.
        Map<String, Object> map = new HashMap<>();
        map.put("errorDescription", MessageUtils.errorInfoMap(errorDescription));
        methodChannel.invokeMethod("onPlatformException", map);
    }

    @Override
    public void onLoadError(VdoInitParams vdoInitParams, ErrorDescription errorDescription) {
        // A load error goes both to the onLoadError method and, while Dart listens, out as a
        // generic onError event.
        Log.e(TAG, "onLoadError " + errorDescription);

        Map<String, Object> map = new HashMap<>();
        map.put("embedInfo", VdoInitParamsToMap.convert(vdoInitParams));
        map.put("errorDescription", MessageUtils.errorInfoMap(errorDescription));
        methodChannel.invokeMethod("onLoadError", map);

        if (playerEventSink != null) {
            Map<String, Object> eventMap = new HashMap<>();
            eventMap.put("name", "onError");
            eventMap.put("errorDescription", MessageUtils.errorInfoMap(errorDescription));
            playerEventSink.success(eventMap);
        }
    }

    @Override
    public void onMediaEnded(VdoInitParams vdoInitParams) {
        Log.i(TAG, "onMediaEnded");
        methodChannel.invokeMethod("onMediaEnded", VdoInitParamsToMap.convert(vdoInitParams));

        if (playerEventSink != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("name", "onMediaEnded");
            playerEventSink.success(map);
        }
    }

    @Override
    public void onError(VdoInitParams vdoInitParams, ErrorDescription errorDescription) {
        // Mirrors onLoadError: a method call with the init params, plus an onError event carrying
        // the same error map.
        Map<String, Object> map = new HashMap<>();
        map.put("embedInfo", VdoInitParamsToMap.convert(vdoInitParams));
        map.put("errorDescription", MessageUtils.errorInfoMap(errorDescription));
        methodChannel.invokeMethod("onError", map);

        if (playerEventSink != null) {
            Map<String, Object> eventMap = new HashMap<>();
            eventMap.put("name", "onError");
            eventMap.put("errorDescription", MessageUtils.errorInfoMap(errorDescription));
            playerEventSink.success(eventMap);
        }
    }


    @Override
    public void onTracksChanged(Track[] available, Track[] selected) {
        // Track changes go only to a listening event sink; no method-channel call is made for
        // them.
        if (playerEventSink != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("name", "onTracksChanged");
            map.put("available", MessageUtils.trackMapList(available));
            map.put("selected", MessageUtils.trackMapList(selected));
            playerEventSink.success(map);
        }
    }

    private void setTrack(int trackId) {
        if (vdoPlayer == null) return;
        Track trackMatch = null;
        // Linear scan in which the first track whose id equals trackId wins; if none matches, the
        // selection is left unchanged.
        for (Track track : vdoPlayer.getAvailableTracks()) {
            if (track.id == trackId) {
                trackMatch = track;
                break;
            }
        }
        if (trackMatch != null) {
            vdoPlayer.setSelectedTracks(new Track[]{trackMatch});
        }
    }

    private boolean setSubtitleLanguage(String language) {
        if (vdoPlayer == null) return false;
        // Null turns subtitles off by selecting DISABLE_CAPTIONS, and reports true.
        if (language == null) { // disable subtitle
            vdoPlayer.setSelectedTracks(new Track[]{Track.DISABLE_CAPTIONS});
            return true;
        }
        for (Track track : vdoPlayer.getAvailableTracks()) {
            // track type 3 is the subtitle track type
            if (track.type == 3) {
                // The language must match exactly, so en does not match en-US; the first matching
                // track is selected.
                if (language.equals(track.language)) { // select track
                    vdoPlayer.setSelectedTracks(new Track[]{track});
                    return true;
                }
            }
        }
        // Returned when no subtitle track has the language; the selection is left unchanged.
        return false;
    }

    @Override
    public boolean onFullscreenAction(boolean isExitingFullscreen) {
        // Forwards each fullscreen toggle to Dart and returns false in every case.
        methodChannel.invokeMethod("onFullscreenAction", isExitingFullscreen);
        return false;
    }

    private boolean requestAudioFocus(AudioManager audioManager) {
        int result = audioManager.requestAudioFocus(audioFocusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        // True only for AUDIOFOCUS_REQUEST_GRANTED; any other result counts as not granted.
        return (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result);
    }
    /**
     * Maps session play and pause onto the player's playWhenReady; the skip callbacks only call
     * the base class.
     */
    private static class MediaSessionCallback extends MediaSessionCompat.Callback {
        private final VdoPlayer player;

        /**
         * The player is fixed at construction, so the callback keeps the player that was current
         * when initializeMediaSession ran.
         */
        public MediaSessionCallback(VdoPlayer player) {
            this.player = player;
        }

        @Override
        public void onPlay() {
            super.onPlay();
            player.setPlayWhenReady(true);
        }

        @Override
        public void onPause() {
            super.onPause();
            player.setPlayWhenReady(false);
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
        }
    }

}
