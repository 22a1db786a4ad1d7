/*
 * Static helpers for a map app that read and write SharedPreferences, register the current Parse
 * installation for push, and download point-of-interest images. Biome lookups run as a chain:
 * getLegendForVersion asks getBiomeIdForVersion for an id from the "versions" store, then
 * getLegendForBiomeId resolves that id against the "biomes" store. syncImages reads the icon list
 * through getMapPois before it starts its worker thread.
 */
package com.evnenex.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Patterns;

import com.evnenex.objects.Biome;
import com.evnenex.objects.BiomeConfiguration;
import com.evnenex.objects.MapPoi;
import com.evnenex.sync.OnMapSyncListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class Utilities {
    /**
     * Plain static field, so it is shared by all callers in the process and starts again from zero
     * when the process restarts.
     */
    private static int requestCounter = 0;

    public static final boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            // matches() must cover the whole sequence, so text with extra characters around an
            // address fails.
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    public final static void showAlertMessage(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // A null listener still shows the button, and tapping it just dismisses the dialog.
        builder.setPositiveButton("OK", null);
        builder.show();
    }

    public final static void registerForPush() {
        // Without a logged-in user nothing is changed or saved.
        if (ParseUser.getCurrentUser() != null) {
            Log.v("Map", "Registered for push..." + ParseUser.getCurrentUser().getObjectId());
            String channel = String.format("user_%s", ParseUser.getCurrentUser().getObjectId());
            // addUnique keeps the "channels" array free of duplicates, so calling this again adds
            // no repeated channels.
            ParseInstallation.getCurrentInstallation().addUnique("channels", channel);

            channel = String.format("androiduser_%s", ParseUser.getCurrentUser().getObjectId());
            ParseInstallation.getCurrentInstallation().addUnique("channels", channel);
            ParseInstallation.getCurrentInstallation().addUnique("channels", "androiduser");
            ParseInstallation.getCurrentInstallation().addUnique("channels", "androidadsuser");
            ParseInstallation.getCurrentInstallation().put("show_ads", true);
            ParseInstallation.getCurrentInstallation().addUnique("channels", "androidnormaluser");
            ParseInstallation.getCurrentInstallation().put("is_priority", false);
            // The channels and the two flags are sent in one background save.
            ParseInstallation.getCurrentInstallation().saveInBackground();
        }
    }

    public static boolean hasFeature(Context context, String feature) {
        SharedPreferences features = context.getSharedPreferences("Purchases", Context.MODE_PRIVATE);

        // Only the key's presence counts; a purchase stored as false still reports the feature as
        // present.
        return features.contains(feature);
    }

    public static void setDidDisplayAdvert(Context context, boolean didDisplay) {
        SharedPreferences settings = context.getSharedPreferences("Advertising", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("displayed", didDisplay);
        // commit writes synchronously, so a read right after this sees the new value.
        editor.commit();
    }

    public static boolean getDidDisplayAdvert(Context context) {
        SharedPreferences settings = context.getSharedPreferences("Advertising", Context.MODE_PRIVATE);

        if( settings.contains("displayed")) {
            return settings.getBoolean("displayed", false);
        }

        // A missing key reads as not displayed.
        return false;
    }

    public final static void incrementRequestCounter() {
        requestCounter++;
    }

    public final static int getRequestCounter( ) {
        return requestCounter;
    }

    public static ArrayList<MapPoi> getMapPois(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("icons", Context.MODE_PRIVATE);

        String icons = "[]";
        if( prefs.contains("icons")) {
            icons = prefs.getString("icons", "[]");
        }

        // The TypeToken keeps the generic element type, which Gson needs to build MapPoi objects
        // instead of untyped maps.
        Type mapPoisType =
                new TypeToken<ArrayList<MapPoi>>() {
                }.getType();

        // With nothing stored, "[]" yields an empty list, so callers can loop without a null
        // check.
        ArrayList<MapPoi> mapPois = new Gson().fromJson(icons, mapPoisType);

        return mapPois;
    }
    public static String getBiomeIdForVersion(Context c, String version) {
        SharedPreferences prefs = c.getSharedPreferences("versions", Context.MODE_PRIVATE);
        String versions = "[{available=true, version=1.7.4}, {available=true, version=1.7.2}]";
        // The stored list is read under the "pc" key; each entry is a map with a "version" key and,
        // except in the fallback, a "biome_id" key.
        if( prefs.contains("pc")) {
            versions = prefs.getString("pc", "[]");
        }

        Type availableVersionsType =
                new TypeToken<ArrayList<HashMap<String, Object>>>() {
                }.getType();

        ArrayList<HashMap<String,Object>> availableVersions = new Gson().fromJson(versions, availableVersionsType);

        try {
            // The first entry with a matching version wins; e.g. stored
            // [{"version":"1.7.4","biome_id":"b1"}] and version "1.7.4" returns "b1".
            for (HashMap<String, Object> availableVersion : availableVersions) {
                // equals compares against the String argument, so a version parsed as a number
                // never matches; an entry without a "version" throws here and is caught below.
                if (availableVersion.get("version").equals(version)) {
                    return (String) availableVersion.get("biome_id");
                }
            }
        }
        catch (Exception ex) {
            Log.v("Map", "Exception! " + ex.toString());
        }

        // The empty string means "no match"; a matched entry without a "biome_id" gives null, and
        // getLegendForVersion finds no legend for either.
        return "";
    }
    public static Biome getLegendForVersion(Context c, String version) {
        String biomeId = getBiomeIdForVersion(c, version);

        // Only the empty string stops the chain; a null id is still passed on to the lookup.
        if( !"".equals(biomeId)) {
            return getLegendForBiomeId(c, biomeId);
        }

        return null;
    }
    public static Biome getLegendForBiomeId(Context c, String biomeId) {
        SharedPreferences prefs = c.getSharedPreferences("biomes", Context.MODE_PRIVATE);

        String biomes = "{}";
        // Biomes are stored as one JSON object keyed by biome id under "pc"; "{}" gives an empty
        // map and so a null result.
        if( prefs.contains("pc")) {
            biomes = prefs.getString("pc", "{}");
        }

        Log.v("Map", "About to Parse this..." + biomes);
        
        Type biomesType =
        new TypeToken<HashMap<String,Biome>>() {
        }.getType();

        HashMap<String,Biome> biomesById = new Gson().fromJson(biomes, biomesType);

        if( biomesById.containsKey(biomeId)) {

            Biome biome = biomesById.get(biomeId);
            Log.v("Map", "Biome name is " + biome.name);

            // The loop only logs each configuration's name and RGB values; the Biome is returned
            // unchanged.
            for(BiomeConfiguration config : biome.config) {
                Log.v("Map", String.format("%s %d %d %d", config.name, config.color.red, config.color.green, config.color.blue));
            }

            return biome;
        }

        return null;
    }

    public final static void syncImages(Context context, OnMapSyncListener listener) {
        // The list is read on the calling thread, so the worker only ever sees this snapshot.
        ArrayList<MapPoi> mapPois = getMapPois(context);

        // Network calls may not run on the main thread, so the images are fetched on another one.
        new Thread(() -> {
            for (MapPoi mapPoi : mapPois) {
                try (InputStream in = new URL(mapPoi.image).openStream();
                     OutputStream out = context.openFileOutput(mapPoi.name, Context.MODE_PRIVATE)) {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at end of stream; each chunk writes only the bytes actually
                    // read.
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, read);
                    }
                }
                catch (Exception ex) {
                    // A failed image is logged and the loop moves on, so one bad URL doesn't stop
                    // the rest.
                    Log.v("Map", "Exception! " + ex.toString());
                }
            }

            // The listener runs on the main thread once every image has been tried, whether or not
            // any downloads failed.
            new Handler(Looper.getMainLooper()).post(listener::onMapSyncComplete);
        }).start();
    }
}
