/*
 * Fetches download options from a local MediaHost stub and checks both callback outcomes. The SDK
 * reads the stub's URL from the aegis.mediaHost system property. Each request answers
 * asynchronously through the main looper, so tests drive the looper with MainLooper until the
 * shared answers list has an entry. They then inspect the first DownloadOptions or
 * ErrorDescription recorded.
 */
package com.ralronia.aegis.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralronia.aegis.MainLooper;
import com.ralronia.aegis.core.support.OptionsRequest;
import com.ralronia.aegis.core.util.Utils;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.Track;
import com.ralronia.stubs.MediaHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OptionsDownloaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MediaHost host;
    private final List<Object> answers = new ArrayList<>();
    /**
     * Records either outcome in arrival order, so one list serves both success and failure checks.
     */
    private final OptionsDownloader.Callback callback = new OptionsDownloader.Callback() {
        @Override
        public void onOptionsReceived(DownloadOptions options) {
            answers.add(options);
        }

        @Override
        public void onOptionsNotReceived(ErrorDescription e) {
            answers.add(e);
        }
    };

    @Before
    public void startHost() throws Exception {
        // A fresh stub for every test, serving the library folder.
        host = new MediaHost(new File("stubs/mediahost/library"));
        System.setProperty("aegis.mediaHost", host.url());
    }

    @After
    public void stopHost() {
        host.stop();
        // Clearing the property keeps later tests from reaching a stopped host.
        System.clearProperty("aegis.mediaHost");
    }

    private Object fetch(String videoId, String otp) throws Exception {
        // Cleared first, so an answer from an earlier fetch is never read as this one's.
        answers.clear();
        new OptionsDownloader(RuntimeEnvironment.getApplication()).downloadOptionsWithToken("lib", videoId, otp, callback);
        assertTrue(MainLooper.idleUntil(() -> !answers.isEmpty()));
        return answers.get(0);
    }

    private void assertError(int code, int httpStatus, Object answer) {
        // The cast throws if the answer was options, so an unexpected success fails the test.
        assertEquals(code, ((ErrorDescription) answer).errorCode);
        assertEquals(httpStatus, ((ErrorDescription) answer).httpStatusCode);
    }

    @Test
    public void optionsListTheVideosTracks() throws Exception {
        // Uses playback info derived from the video id plus an OTP, instead of the token path that
        // fetch uses.
        new OptionsDownloader(RuntimeEnvironment.getApplication()).downloadOptionsWithOtp("lib",
                Utils.getPlaybackInfoFromVideoId("sunrise"), "otp-sunrise-2", callback);
        assertTrue(MainLooper.idleUntil(() -> !answers.isEmpty()));
        DownloadOptions options = (DownloadOptions) answers.get(0);
        assertEquals("sunrise", options.mediaInfo.mediaId);
        assertEquals("Sunrise over the bay", options.mediaInfo.title);
        assertEquals(3000, options.mediaInfo.duration);
        Track[] tracks = options.availableTracks;
        assertEquals(3, tracks.length);
        // Tracks keep the host's order: one type-2 track with bitrate and size first, then two
        // type-3 tracks, English then French.
        assertEquals(2, tracks[0].type);
        assertEquals(128000, tracks[0].bitrate);
        assertEquals(48044, tracks[0].size);
        assertEquals(3, tracks[1].type);
        assertEquals("en", tracks[1].language);
        assertEquals("fr", tracks[2].language);
    }

    @Test
    public void failuresMapToErrorCodes() throws Exception {
        // An unknown video maps to 404 and a wrong or missing OTP to 403, all under code 5127.
        assertError(5127, 404, fetch("nope", "otp-sunrise-1"));
        assertError(5127, 403, fetch("sunrise", "wrong"));
        assertError(5127, 403, fetch("sunrise", null));

        // An empty "broken" folder served by a new host makes the host answer 500, which is
        // reported as 5128.
        new File(folder.getRoot(), "broken").mkdir();
        host.stop();
        host = new MediaHost(folder.getRoot());
        System.setProperty("aegis.mediaHost", host.url());
        assertError(5128, 500, fetch("broken", null));

        host.stop();
        // With no host listening there is no HTTP status, so 0 is reported with code 5129 along
        // with an ErrorLogger entry.
        assertError(5129, 0, fetch("sunrise", null));
        assertFalse(ShadowLog.getLogsForTag("ErrorLogger").isEmpty());
    }

    @Test
    public void unreadableMetadataIsNotReceived() throws Exception {
        // Drives OptionsRequest directly with metadata that holds only an id; it fails with 5130
        // and HTTP status -1.
        new OptionsRequest().start(RuntimeEnvironment.getApplication(), "", "lib", "{\"id\":\"x\"}", null, callback);
        assertTrue(MainLooper.idleUntil(() -> !answers.isEmpty()));
        assertError(5130, -1, answers.get(0));
    }

    @Test
    public void invalidPlaybackInfoIsRefused() {
        // Playback info that cannot be read is refused synchronously, before any request or
        // callback.
        assertThrows(IllegalArgumentException.class, () -> new OptionsDownloader(RuntimeEnvironment.getApplication())
                .downloadOptionsWithOtp("lib", "bm90IGpzb24=", null, callback));
    }

    @Test
    public void cancelledRequestIsNotAnswered() throws Exception {
        OptionsDownloader downloader = new OptionsDownloader(RuntimeEnvironment.getApplication());
        downloader.downloadOptionsWithToken("lib", "sunrise", "otp-sunrise-1", callback);
        // Cancelled right after the request starts.
        downloader.cancel();
        // Runs the looper for a full second of real time, long enough for a late answer to arrive.
        long end = System.currentTimeMillis() + 1000;
        MainLooper.idleUntil(() -> System.currentTimeMillis() > end);
        assertTrue(answers.isEmpty());
    }
}
