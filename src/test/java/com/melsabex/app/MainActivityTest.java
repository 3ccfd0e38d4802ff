package com.melsabex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Launches MainActivity as the app's start does, with what a phone has set first. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void phone() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    private static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void launchLoadsTheWebAppAndAsksForTheCamera() {
        MainActivity activity = launch(null);
        assertEquals("https://primary-site.example", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        assertArrayEquals(new String[]{ Manifest.permission.CAMERA },
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void launchWithTheCameraGrantedDoesNotAskAgain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertNull(shadowOf(launch(null)).getLastRequestedPermission());
    }
}
