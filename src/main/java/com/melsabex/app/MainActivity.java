/*
 * Wires a Capacitor bridge WebView to Android intents. On creation it asks for the camera
 * permission and appends an OBShell token to the WebView user agent. When the installer is the
 * Play store package, it also sets a page flag. Each later intent goes to two handlers: one
 * reloads https links on the listed hosts into the running WebView, the other reads shared files
 * on a worker thread. The shared files are then polled into the page from the main looper once the
 * page reports it is ready.
 */
package com.melsabex.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    /**
     * 15 × 1024 × 1024 = 15,728,640 bytes; a file whose running byte total passes this is dropped
     * whole, not truncated.
     */
    private static final int MAX_SHARE_BYTES   = 15 * 1024 * 1024;
    /**
     * Attempts run from 0 through 60, so the page is checked up to 61 times about 500 ms apart,
     * roughly 30 seconds in all.
     */
    private static final int READY_POLL_MAX    = 60;
    private static final int READY_POLL_MS     = 500;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Request the CAMERA runtime permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous; onCreate carries on without waiting for the user's
            // answer.
            ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.CAMERA }, 1001);
        }

        // Mark the browser engine so the web app can detect OBShell, and flag
        // Google Play installs with an extra " (play)" user agent token.
        try {
            // API 30 and later use getInstallSourceInfo, older releases the deprecated
            // getInstallerPackageName; putting the constant first makes a null installer compare
            // false, and a lookup exception falls to the catch, leaving the user agent unchanged.
            boolean playInstall = "com.android.vending".equals(
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                            ? getPackageManager().getInstallSourceInfo(getPackageName()).getInstallingPackageName()
                            : getPackageManager().getInstallerPackageName(getPackageName()));
            if (bridge != null && bridge.getWebView() != null) {
                android.webkit.WebSettings s = bridge.getWebView().getSettings();
                // For a Play install the agent ends in " OBShell/5 (play)", otherwise in "
                // OBShell/5".
                s.setUserAgentString(s.getUserAgentString() + " OBShell/5" + (playInstall ? " (play)" : ""));
                // Also expose the Play install flag on the JS side.
                if (playInstall) {
                    Handler h = new Handler(Looper.getMainLooper());
                    // The same assignment runs at 1.5, 4 and 8 seconds, giving several chances to
                    // reach a page that is still loading.
                    for (int d : new int[]{1500, 4000, 8000}) {
                        h.postDelayed(() -> bridge.getWebView().evaluateJavascript("window.__OB_PLAY=true", null), d);
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The two handlers act on disjoint actions (VIEW versus SEND or SEND_MULTIPLE), so at most
        // one does anything for a given intent.
        forwardAppLink(intent);
        handleShareIntent(intent);
    }

    /**
     * Reads the files of a SEND / SEND_MULTIPLE intent on a background thread,
     * base64-encodes each one (files above MAX_SHARE_BYTES are skipped) and hands
     * them to the page once it is ready.
     */
    private void handleShareIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        final List<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND.equals(action)) {
            Uri u = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (u != null) uris.add(u);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (list != null) uris.addAll(list);
        } else {
            return;
        }
        if (uris.isEmpty()) return;
        // Reading and base64-encoding up to 15 MiB per file happens off the main thread; only the
        // finished payload list is handed back.
        new Thread(() -> {
            List<String[]> payloads = new ArrayList<>();
            for (Uri u : uris) {
                try {
                    // Another app may not share this app's own private files.
                    android.content.pm.ProviderInfo provider = "content".equals(u.getScheme())
                            ? getPackageManager().resolveContentProvider(u.getAuthority(), 0) : null;
                    // Because && binds tighter than ||, a URI is skipped when its content provider
                    // belongs to this package, or when a file path resolves canonically inside the
                    // data directory; the trailing "/" stops a sibling such as dataDir plus "x"
                    // from matching.
                    if (provider != null && getPackageName().equals(provider.packageName)
                            || "file".equals(u.getScheme()) && new java.io.File(u.getPath()).getCanonicalPath()
                                    .startsWith(new java.io.File(getApplicationInfo().dataDir).getCanonicalPath() + "/")) continue;
                    String mime = getContentResolver().getType(u);
                    String name = queryDisplayName(u);
                    java.io.InputStream in = getContentResolver().openInputStream(u);
                    if (in == null) continue;
                    try {
                        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
                        byte[] buf = new byte[65536];
                        int len, total = 0;
                        while ((len = in.read(buf)) > 0) {
                            total += len;
                            // With a 15,728,641-byte running total, bos is nulled and the loop
                            // ends, so this file is skipped while the other URIs are still
                            // processed.
                            if (total > MAX_SHARE_BYTES) { bos = null; break; }
                            bos.write(buf, 0, len);
                        }
                        if (bos != null) {
                            String b64 = android.util.Base64.encodeToString(bos.toByteArray(), android.util.Base64.NO_WRAP);
                            // Index order is name, MIME type, base64, which injectWhenReady reads
                            // as p[0], p[1] and p[2].
                            payloads.add(new String[]{ name != null ? name : "shared", mime != null ? mime : "application/octet-stream", b64 });
                        }
                    } finally { in.close(); }
                } catch (Exception ignore) {}
            }
            if (payloads.isEmpty()) return;
            new Handler(Looper.getMainLooper()).post(() -> injectWhenReady(payloads, 0));
        }).start();
    }

    private String queryDisplayName(Uri u) {
        try (android.database.Cursor c = getContentResolver().query(u,
                new String[]{ android.provider.OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            // Only the first row's display name is used; a null cursor, an empty result or an
            // exception falls back to the last path segment, which may itself be null.
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (Exception ignore) {}
        return u.getLastPathSegment();
    }

    /** Wait until the loaded page has marked itself shell-ready (window.__obShareReady),
        then deliver each shared file and commit once. */
    private void injectWhenReady(final List<String[]> payloads, final int attempt) {
        if (bridge == null || bridge.getWebView() == null) return;
        if (attempt > READY_POLL_MAX) return; // give up on this share
        // The callback gets the result serialised as JSON, so "!!" turns an undefined flag into
        // false and a ready page yields the string "true".
        bridge.getWebView().evaluateJavascript("!!window.__obShareReady", value -> {
            if ("true".equals(value)) {
                for (String[] p : payloads) {
                    // Name and MIME go through JSONObject.quote as string literals; NO_WRAP base64
                    // holds only letters, digits, "+", "/" and "=", so single quotes can enclose
                    // it.
                    String js = "window.__obReceiveSharedFile(" + JSONObject.quote(p[0])
                              + "," + JSONObject.quote(p[1]) + ",'" + p[2] + "')";
                    bridge.getWebView().evaluateJavascript(js, null);
                }
                // The commit runs once, after every file has been delivered.
                bridge.getWebView().evaluateJavascript("window.__obSharedCommit()", null);
            } else {
                new Handler(Looper.getMainLooper()).postDelayed(
                        () -> injectWhenReady(payloads, attempt + 1), READY_POLL_MS);
            }
        });
    }

    /**
     * If an https App Link brought us in, load it in the already-running
     * WebView. Only touches intent URLs on the OB domains.
     */
    private void forwardAppLink(Intent intent) {
        if (intent == null) return;
        if (!Intent.ACTION_VIEW.equals(intent.getAction())) return;
        Uri data = intent.getData();
        if (data == null) return;
        if (!"https".equals(data.getScheme())) return;
        // A null host becomes empty and fails every check below.
        String host = data.getHost() == null ? "" : data.getHost();
        // The leading dot in endsWith accepts subdomains while rejecting names like
        // "xprimary-site.example".
        boolean ours = host.equals("primary-site.example") || host.endsWith(".primary-site.example")
                || host.equals("regional-site.example") || host.endsWith(".regional-site.example");
        if (!ours) return;
        if (bridge == null || bridge.getWebView() == null) return;
        final String url = data.toString();
        // loadUrl is posted to the WebView's own thread.
        bridge.getWebView().post(() -> bridge.getWebView().loadUrl(url));
    }
}
