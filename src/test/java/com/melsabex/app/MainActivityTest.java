/*
 * Runs MainActivity under Robolectric and checks what it does at launch and on later intents:
 * which URL its WebView loads, whether it asks for the camera, its user agent and timed play
 * scripts, and how shared files are delivered to the page. Page replaces WebView script evaluation
 * so that each test can read the scripts the activity sent and answer their callbacks by hand.
 * phone() resets that static state and sets up the phone before every test. pageAnswers() then
 * drives the share threads, the main looper clock and the page replies together.
 */
package com.melsabex.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Launches MainActivity as the app's start does, on a phone whose state is set first. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.Page.class)
public class MainActivityTest {
    /**
     * Expected scripts. RAW is the file the provider gives no name or type for, so the page
     * receives it under its last path segment as octet-stream.
     */
    private static final String READY = "!!window.__obShareReady", PLAY = "window.__OB_PLAY=true",
            RAW = "window.__obReceiveSharedFile(\"raw.bin\",\"application\\/octet-stream\",'aGk=')",
            COMMIT = "window.__obSharedCommit()";

    /** The page: keeps every script evaluated in it and the callbacks not yet answered. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * Static, so it outlives each activity and each test; phone() must clear it first or
         * earlier scripts leak into the next assertions.
         */
        static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());
        static final List<ValueCallback<String>> callbacks = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Scripts sent without a callback are recorded but never answered.
            if (callback != null) callbacks.add(callback);
        }
    }

    /** The sharing app: it gives a name and a type for content://sharer/named alone. */
    public static class Sharer extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // Only paths that have a type get a cursor; for every other path the activity receives
            // no row and must fall back on its own name and type.
            if (getType(uri) == null) return null;
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[]{ "photo.jpg" });
            return cursor;
        }
        public String getType(Uri uri) { return uri.getPath().equals("/named") ? "image/jpeg" : null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String where, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void phone() {
        Page.scripts.clear();
        Page.callbacks.clear();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // A null installer marks the app as not installed from the store, so the plain user agent
        // is the default.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), null, null);
        Robolectric.setupContentProvider(Sharer.class, "sharer");
        file("named", new byte[]{ 1, 2, 3 });
        file("dir/raw.bin", "hi".getBytes());
        // One byte over 15 MiB; the shared-files test expects this file to be left out.
        file("big", new byte[15 * 1024 * 1024 + 1]);
    }

    private void file(String path, byte[] bytes) {
        // A fresh stream is made on every open, so the same file can be read again by a later
        // share.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(
                Uri.parse("content://sharer/" + path), () -> new ByteArrayInputStream(bytes));
    }

    private static ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static String loaded(ActivityController<MainActivity> running) {
        // Idling first runs any queued load before the last loaded URL is read.
        shadowOf(getMainLooper()).idle();
        return shadowOf(running.get().getBridge().getWebView()).getLastLoadedUrl();
    }

    private static long count(String script) {
        return Page.scripts.stream().filter(script::equals).count();
    }

    /** Each round lets the share threads run, moves the clock on and answers the page. */
    private static void pageAnswers(String value, int rounds, long stepMs) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            // A real sleep, because idling the looper does not run the background share threads.
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            // Copied before answering, because a reply can make the activity evaluate more scripts
            // and add callbacks to the list being walked.
            List<ValueCallback<String>> asked = new ArrayList<>(Page.callbacks);
            Page.callbacks.clear();
            asked.forEach(callback -> callback.onReceiveValue(value));
        }
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void launchLoadsTheWebAppAndAsksForTheCameraUntilGranted() {
        ActivityController<MainActivity> launched = launch(null);
        assertEquals("https://primary-site.example", loaded(launched));
        assertArrayEquals(new String[]{ Manifest.permission.CAMERA },
                shadowOf(launched.get()).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // A second launch after the grant must not ask again.
        assertNull(shadowOf(launch(null).get()).getLastRequestedPermission());
    }

    @Test
    public void userAgentMarksTheShellAndFlagsPlayInstalls() {
        WebView webView = launch(null).get().getBridge().getWebView();
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" OBShell/5"));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(9));
        // Without a store install the play flag is never sent, even after 9 s.
        assertEquals(0, count(PLAY));

        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), null, "com.android.vending");
        long start = SystemClock.uptimeMillis();
        webView = launch(null).get().getBridge().getWebView();
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" OBShell/5 (play)"));
        for (long at : new long[]{ 1500, 4000, 8000 }) {
            long before = count(PLAY);
            // Idles to 1 ms before each due time, measured from launch; with start at 100 and the
            // clock at 1600, the 4000 step idles 2499 ms. The next 1 ms must then add exactly one
            // play script.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(start + at - 1 - SystemClock.uptimeMillis()));
            assertEquals(before, count(PLAY));
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
            assertEquals(before + 1, count(PLAY));
        }
    }

    @Test
    public void appLinksLoadOnlyOurDomainsAtStartAndWhileRunning() {
        ActivityController<MainActivity> running = launch(view("https://primary-site.example/a"));
        assertEquals("https://primary-site.example/a", loaded(running));
        for (String url : new String[]{ "https://regional-site.example/b", "https://shop.primary-site.example/c",
                "https://m.regional-site.example/d" }) {
            assertEquals(url, loaded(running.newIntent(view(url))));
        }
        for (String url : new String[]{ "https://notprimary-site.example/e", "http://primary-site.example/f",
                "https://other.example/g" }) {
            // A lookalike domain, plain http and a foreign host are all ignored, so the last
            // accepted URL stays loaded.
            assertEquals("https://m.regional-site.example/d", loaded(running.newIntent(view(url))));
        }
    }

    @Test
    public void sharedFilesReachTheReadyPageOnceOversizedAndPrivateOnesLeftOut() throws Exception {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : new String[]{ "named", "big", "dir/raw.bin" }) uris.add(Uri.parse("content://sharer/" + path));
        // These files are the app's own: one is reached through its file provider, the other by a
        // file URI. The test expects both to be left out.
        Files.write(app.getExternalFilesDir("Pictures").toPath().resolve("mine"), new byte[1]);
        Files.write(app.getFileStreamPath("mine").toPath(), new byte[1]);
        uris.add(Uri.parse("content://com.melsabex.app.fileprovider/pictures/mine"));
        uris.add(Uri.fromFile(app.getFileStreamPath("mine")));
        Intent multiple = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        ActivityController<MainActivity> running = launch(multiple);
        pageAnswers("true", 100, 0);
        // The page is asked if it is ready first, then sent each accepted file in intent order,
        // then the commit.
        assertEquals(List.of(READY, "window.__obReceiveSharedFile(\"photo.jpg\",\"image\\/jpeg\",'AQID')", RAW, COMMIT),
                Page.scripts);

        Page.scripts.clear();
        // A single share into the running activity repeats the same ready, receive and commit
        // sequence.
        running.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(2)));
        pageAnswers("true", 100, 0);
        assertEquals(List.of(READY, RAW, COMMIT), Page.scripts);
    }

    @Test
    public void aPageThatNeverGetsReadyIsPolled61TimesThenLeftAlone() throws Exception {
        launch(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://sharer/named")));
        // The page is asked 100 times at 500 ms steps and never ready; exactly 61 ready checks are
        // expected, with nothing after them.
        pageAnswers("false", 100, 500);
        assertEquals(Collections.nCopies(61, READY), Page.scripts);
    }
}
