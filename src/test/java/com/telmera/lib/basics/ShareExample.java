/*
 * Runs Share by hand inside a Robolectric Activity and picks one path from system properties. With
 * import set, it relaunches on a VIEW intent for that file and calls ImportRPL twice. With data
 * set, it shares a data file, and otherwise it shares text, URL and photo. After a share it takes
 * the started chooser and prints its title, the inner intent's type and text, and how many bytes
 * any stream URI yields.
 */
package com.telmera.lib.basics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

// The game's part, run by hand (see README): calls Share with what the user passes and prints the result.
@RunWith(RobolectricTestRunner.class)
public class ShareExample
{
    @Test
    public void run() throws Exception {
        String body = System.getProperty("body"), url = System.getProperty("url"), photo = System.getProperty("photo");
        String data = System.getProperty("data"), opened = System.getProperty("import");
        // With import set, the file becomes the launch intent's data, which is where ImportRPL
        // reads from.
        Intent launch = opened == null ? new Intent() : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(opened)));
        Activity activity = Robolectric.buildActivity(Activity.class, launch).setup().get();
        // Share reads this static field, so it must hold the built Activity before any Share call.
        UnityPlayer.currentActivity = activity;
        // Without a registered ACTION_SEND receiver no chooser starts;
        // ShareTest.startsNothingWithoutTaker expects that.
        ShareTest.addTaker(activity);

        if (opened != null) {
            // Two calls show whether the file is consumed: ShareTest expects the bytes first and
            // null on the second call.
            for (int call = 1; call <= 2; call++) {
                // ext defaults to rpl; a name whose extension differs gives an empty array in
                // ShareTest.
                byte[] bytes = Share.ImportRPL(System.getProperty("ext", "rpl"));
                System.out.println("ImportRPL call " + call + ": " + (bytes == null ? "null" : bytes.length == 0 ? "empty array" : bytes.length + " bytes"));
            }
            return;
        }
        if (data != null) {
            Share.ShowShareData(body, data);
        } else if (body != null || url != null || photo != null) {
            Share.ShowShare(System.getProperty("title"), url, body, photo);
        } else {
            System.out.println("Usage: mvn -q test -Dtest=ShareExample with -Dbody= -Durl= -Dtitle= -Dphoto=FILE, or -Dbody= -Ddata=FILE, or -Dimport=FILE -Dext=rpl");
            return;
        }
        // getNextStartedActivity removes the intent from the shadow's queue, so it can be read
        // only once.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        if (chooser == null) {
            System.out.println("No chooser started");
            return;
        }
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT, and type, text and stream
        // are read from that inner intent.
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = inner.getParcelableExtra(Intent.EXTRA_STREAM);
        System.out.println("Chooser title: " + chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        System.out.println("Type: " + inner.getType());
        System.out.println("Text: " + inner.getStringExtra(Intent.EXTRA_TEXT));
        if (stream != null) {
            System.out.println("Stream: " + stream + " reads " + Share.getByteArray(activity, stream).length + " bytes");
        }
    }
}
