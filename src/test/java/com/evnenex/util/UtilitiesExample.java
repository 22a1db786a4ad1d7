/*
 * Extends UtilitiesTest to reuse its setUp, context and waitFor, so it runs under Robolectric
 * against the same in-process server.
 */
package com.evnenex.util;

import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.junit.Test;

// The app's part (the tests' setUp, then a user signs up), then the jobs, printed.
public class UtilitiesExample extends UtilitiesTest {
    @Test
    public void run() throws Exception {
        setUp();
        ParseUser user = new ParseUser();
        user.setUsername("mapper");
        user.setPassword("secret");
        user.signUp();
        Utilities.registerForPush();
        // A one-element array lets the callback hand back the file list; it stays null until the
        // sync calls back, which is what waitFor polls for.
        String[] icons = {null};
        Utilities.syncImages(context, () -> icons[0] = String.join(" ", context.fileList()));
        waitFor(() -> icons[0] != null);
        System.out.println("icons: " + icons[0] + "\nlegend of 1.7.4: " + Utilities.getLegendForVersion(context, "1.7.4").name
                + "\nchannels: " + ParseInstallation.getCurrentInstallation().getList("channels"));
    }
}
