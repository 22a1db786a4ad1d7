/*
 * Robolectric tests for the static helpers in Utilities, checked mostly through what they leave in
 * shared preferences, the Parse installation and the in-process ParseServer. setUp connects Parse
 * to that server and seeds the preferences that the map and legend helpers read. Tests that need
 * this data first check the empty case and then call setUp themselves. waitFor pumps the main
 * looper so that asynchronous callbacks and saves finish before the assertions run.
 */
package com.evnenex.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.parse.Parse;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.function.BooleanSupplier;

import parseserver.ParseServer;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    /**
     * Shared across test instances, so later setUp calls reuse the first server along with its
     * stored objects and files.
     */
    private static ParseServer server;
    final Context context = RuntimeEnvironment.getApplication();

    // Points Parse at the stand-in server (once: Parse keeps it in static fields), signs the user
    // out and stores what the map sync would: versions, biomes and icons, one of them lost.
    void setUp() throws Exception {
        if (server == null) {
            server = new ParseServer();
            Parse.initialize(new Parse.Configuration.Builder(context).applicationId("map").clientKey("key").server(server.url).build());
        }
        ParseUser.logOut();
        // The lost icon points at a file that is never uploaded, so its download gets a 404.
        String icons = "{name:'lost', image:'" + server.url + "files/lost.png'}";
        // Each pass puts its icon in front, so the list ends as castle, village, lost, which is
        // why castle is the first POI.
        for (String name : new String[] {"village", "castle"}) {
            ParseFile icon = new ParseFile(name + ".png", name.getBytes());
            icon.save();
            icons = String.format("{name:'%s', image:'%s'}, %s", name, icon.getUrl(), icons);
        }
        // commit writes synchronously, so the helpers can read the values straight after.
        context.getSharedPreferences("icons", Context.MODE_PRIVATE).edit().putString("icons", "[" + icons + "]").commit();
        // Version 1.7.4 names biome b1 under the pc key, and the biome store holds b1 under the
        // same key, so the legend tests can resolve Forest.
        context.getSharedPreferences("versions", Context.MODE_PRIVATE).edit().putString("pc", "[{version:'1.7.4', biome_id:'b1'}]").commit();
        context.getSharedPreferences("biomes", Context.MODE_PRIVATE).edit()
                .putString("pc", "{b1:{name:'Forest', config:[{name:'Grass', color:{red:1, green:200, blue:3}}]}}").commit();
    }

    /**
     * Polls up to 1000 times at 10 ms, about 10 seconds, idling the main looper each round so
     * posted callbacks run; on timeout it returns silently and the next assertion fails.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void isValidEmail() {
        assertTrue(Utilities.isValidEmail("a@b.com"));
        assertFalse(Utilities.isValidEmail("a.b.com"));
        assertFalse(Utilities.isValidEmail(null));
    }

    @Test
    public void showAlertMessage() {
        Utilities.showAlertMessage(Robolectric.setupActivity(Activity.class), "Title", "Message");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(dialog).getTitle());
        assertEquals("Message", shadowOf(dialog).getMessage());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
    }

    @Test
    public void registerForPush() throws Exception {
        setUp();
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        Utilities.registerForPush();
        // With no user signed in, registration sets no channels.
        assertNull(installation.getList("channels"));

        ParseUser user = new ParseUser();
        user.setUsername("mapper");
        user.setPassword("secret");
        user.signUp();
        Utilities.registerForPush();
        String id = user.getObjectId();
        // The channels are expected in this order, built from the signed-up user's objectId.
        List<String> channels = List.of("user_" + id, "androiduser_" + id, "androiduser", "androidadsuser", "androidnormaluser");
        assertEquals(channels, installation.getList("channels"));
        // The installation is saved in the background; waiting for its objectId makes sure the
        // server holds it before it is read.
        waitFor(() -> installation.getObjectId() != null);
        JsonObject stored = server.objects.get("_Installation/" + installation.getObjectId());
        assertEquals(new Gson().toJsonTree(channels), stored.get("channels"));
        assertTrue(stored.get("show_ads").getAsBoolean());
        assertFalse(stored.get("is_priority").getAsBoolean());
    }

    @Test
    public void purchasesAndAdverts() {
        assertFalse(Utilities.hasFeature(context, "remove_ads"));
        context.getSharedPreferences("Purchases", Context.MODE_PRIVATE).edit().putBoolean("remove_ads", true).commit();
        assertTrue(Utilities.hasFeature(context, "remove_ads"));

        assertFalse(Utilities.getDidDisplayAdvert(context));
        Utilities.setDidDisplayAdvert(context, true);
        assertTrue(Utilities.getDidDisplayAdvert(context));
    }

    @Test
    public void requestCounter() {
        // Compares against the starting value rather than zero, so the test does not depend on the
        // counter's initial state.
        int count = Utilities.getRequestCounter();
        Utilities.incrementRequestCounter();
        Utilities.incrementRequestCounter();
        assertEquals(count + 2, Utilities.getRequestCounter());
    }

    @Test
    public void mapPoisAndImages() throws Exception {
        // Nothing is stored before setUp, so the list is empty.
        assertTrue(Utilities.getMapPois(context).isEmpty());
        setUp();
        assertEquals("castle", Utilities.getMapPois(context).get(0).name);

        int[] calls = {0};
        Utilities.syncImages(context, () -> calls[0]++);
        waitFor(() -> calls[0] > 0);
        // The callback runs once even though the lost icon fails to download.
        assertEquals(1, calls[0]);
        // Each icon is saved under its POI name with the uploaded bytes.
        assertArrayEquals("village".getBytes(), context.openFileInput("village").readAllBytes());
        assertArrayEquals("castle".getBytes(), context.openFileInput("castle").readAllBytes());
        // The failed download leaves no file behind.
        assertFalse(context.getFileStreamPath("lost").exists());
    }

    @Test
    public void legends() throws Exception {
        // All three lookups give null while no versions or biomes are stored.
        assertNull(Utilities.getLegendForVersion(context, "1.7.4"));
        assertNull(Utilities.getLegendForVersion(context, "9.9"));
        assertNull(Utilities.getLegendForBiomeId(context, "x"));

        setUp();
        assertEquals("Forest", Utilities.getLegendForVersion(context, "1.7.4").name);
        assertEquals(200, Utilities.getLegendForBiomeId(context, "b1").config.get(0).color.green);
    }
}
