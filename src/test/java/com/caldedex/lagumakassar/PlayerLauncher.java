package com.caldedex.lagumakassar;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Starts the app as Android would: Audioplayer_PlayerActivity with a VIEW intent for the audio file
 * named by -Daudio=..., then prints the title that the screen shows.
 * Run it with the README's start command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerLauncher {
    @Test
    public void launch() {
        File file = new File(System.getProperty("audio", "")).getAbsoluteFile();
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "audio/*");
        Activity activity = Robolectric.buildActivity(Audioplayer_PlayerActivity.class, intent).setup().get();
        System.out.println("Screen title: " + activity.getActionBar().getTitle());
    }
}
