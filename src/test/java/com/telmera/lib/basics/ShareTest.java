/*
 * Robolectric tests of Share: the chooser it starts, the MIME type and text of the inner
 * ACTION_SEND intent, and the FileProvider URI and read grant for attached files. They also cover
 * the fallback to text alone when copying fails, and how ImportRPL reads the launch intent once.
 * Each test gets a fresh Activity set as UnityPlayer.currentActivity. Share tests first register a
 * receiving activity. Helpers take the next started chooser from a queue, so each share call must
 * be matched by one shared(...) check, in call order.
 */
package com.telmera.lib.basics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.telmera.myres.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ShareTest
{
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // FileProvider caches its roots across tests, while each test gets a new cache folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is private and static, hence setAccessible and get(null).
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // The default launch intent carries no data, so ImportRPL finds no file unless a test
        // relaunches.
        launch(new Intent());
    }

    private void launch(Intent intent) {
        // setup() takes the Activity through create, start and resume. currentActivity must follow
        // every relaunch so Share sees the new Activity.
        activity = Robolectric.buildActivity(Activity.class, intent).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    // The phone's other app that takes ACTION_SEND of any type.
    static void addTaker(Activity activity) throws Exception {
        ComponentName taker = new ComponentName("com.example.taker", "com.example.taker.Receive");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(taker);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(taker, filter);
    }

    private Intent shared(String type, String text) {
        // Removes the chooser from the queue, so repeated calls check shares in order. With no
        // chooser, getAction throws NullPointerException.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(type, inner.getType());
        assertEquals(text, inner.getStringExtra(Intent.EXTRA_TEXT));
        return inner;
    }

    private File file(String name, String text) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    private void assertStreamReads(Intent inner, File file) throws Exception {
        Uri uri = inner.getParcelableExtra(Intent.EXTRA_STREAM);
        // The authority is the package name plus .fileprovider, the same one importsLaunchFileOnce
        // passes to getUriForFile.
        assertEquals(activity.getPackageName() + ".fileprovider", uri.getAuthority());
        // The mask isolates the read-grant bit, so other flags on the intent don't affect the
        // check.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, inner.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertArrayEquals(Files.readAllBytes(file.toPath()), Share.getByteArray(activity, uri));
    }

    // A folder where the copy goes makes FileSharer fail: the share falls back to the text alone.
    private File blockedCopy(String name) throws Exception {
        // A directory created at the copy's exact path, such as shared_files/Blocked.png, stops
        // FileSharer from opening it for writing.
        new File(activity.getCacheDir(), "shared_files/" + name).mkdirs();
        return file(name, "bytes");
    }

    private void assertTextOnly(Intent inner) {
        assertNull(inner.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(0, inner.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void sharesTextWithUrlOnItsOwnLine() throws Exception {
        addTaker(activity);
        // The photo path names a file that was never created, and the share is still expected as
        // text/plain: body, newline, URL.
        Share.ShowShare("Pick", "https://x", "Hi", new File(folder.getRoot(), "none.png").getPath());
        Intent chooser = shadowOf(activity).peekNextStartedActivity();
        assertEquals("Pick", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        shared("text/plain", "Hi\nhttps://x");
        // An empty URL adds no second line, leaving just Hi.
        Share.ShowShare("", "Hi", null);
        shared("text/plain", "Hi");
    }

    @Test
    public void startsNothingWithoutTaker() {
        Share.ShowShare("https://x", "Hi", null);
        // No activity takes ACTION_SEND here, so nothing is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sharesPhotoByExtension() throws Exception {
        addTaker(activity);
        // The upper-case .JPG still gives image/jpeg, so the extension match ignores case.
        File photo = file("Photo.JPG", "jpeg bytes");
        Share.ShowShare("https://x", "Hi", photo.getPath());
        assertStreamReads(shared("image/jpeg", "Hi\nhttps://x"), photo);
        // A null URL adds no line, and the failed copy leaves text/plain with no stream or grant.
        Share.ShowShare(null, "Hi", blockedCopy("Blocked.png").getPath());
        assertTextOnly(shared("text/plain", "Hi"));
    }

    @Test
    public void sharesDataFile() throws Exception {
        addTaker(activity);
        File data = file("save.dat", "data bytes");
        Share.ShowShareData("Hi", data.getPath());
        assertStreamReads(shared("application/octet-stream", "Hi"), data);
        Share.ShowShareData("Hi", blockedCopy("blocked.dat").getPath());
        assertTextOnly(shared("text/plain", "Hi"));
    }

    @Test
    public void importsLaunchFileOnce() throws Exception {
        File game = file("Game.RPL", "replay");
        launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(game)));
        // The first call returns the file's bytes and the second returns null, so one launch is
        // imported once.
        assertArrayEquals(Files.readAllBytes(game.toPath()), Share.ImportRPL("rpl"));
        assertNull(Share.ImportRPL("rpl"));

        launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(game)));
        // The extension RPL against txt does not match, so the result is an empty array, not null.
        assertArrayEquals(new byte[0], Share.ImportRPL("txt"));

        File copy = new FileSharer(activity).share(game, "shared_files");
        // A content URI from FileProvider is read like a file URI, and Rpl matches RPL.
        launch(new Intent(Intent.ACTION_VIEW, FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", copy)));
        assertArrayEquals(Files.readAllBytes(game.toPath()), Share.ImportRPL("Rpl"));

        launch(new Intent());
        // A launch intent without data gives null.
        assertNull(Share.ImportRPL("rpl"));
    }

    @Test
    public void resourcesStandAtRsIds() throws Exception {
        Resources res = activity.getResources();
        // These name checks confirm that the R ids of com.telmera.myres resolve to the expected
        // entries in the test's resources.
        assertEquals("com.telmera.myres:string/app_name", res.getResourceName(R.string.app_name));
        assertEquals("com.telmera.myres:string/vcl_screen_type", res.getResourceName(R.string.vcl_screen_type));
        assertEquals("com.telmera.myres:xml/network_security_config", res.getResourceName(R.xml.network_security_config));
        XmlResourceParser parser = res.getXml(R.xml.network_security_config);
        parser.next();
        parser.nextTag();
        // The XML's root element must be network-security-config.
        assertEquals("network-security-config", parser.getName());
    }
}
