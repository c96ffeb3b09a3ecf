/*
 * Starts the app without a config override and checks that each of the six bridge names resolves
 * to its plugin class, then that TrikonGoogle.isAvailable resolves with available false.
 */
package com.elvevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startLoadsTheSixPluginsUnderTheirNamesAndAnswersACall() throws Exception {
        MainActivity app = WebPage.launch(null);
        for (String name : new String[] {"Billing", "Print", "Google", "Voice", "Contacts", "Lock"}) {
            // For example, Billing must give the bridge name TrikonBilling and the class
            // TrikonBillingPlugin.
            assertEquals("Trikon" + name + "Plugin", app.getPlugin("Trikon" + name).getClass().getSimpleName());
        }
        // The shipped capacitor.config.json has no web client id.
        assertFalse(WebPage.call(app, false, "TrikonGoogle", "isAvailable", "{}").data().getBoolean("available"));
    }
}
