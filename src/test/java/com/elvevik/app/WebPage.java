/*
 * Runs a script of calls against the app and holds the helpers the other tests share. Each script
 * line either sets up config, contacts, Google accounts, Play plans or the prompt answer, or makes
 * a call. The first call line launches the activity, so only config lines before it take effect.
 * call makes one bridge call the way the web bundle does, answers any permission prompt it opens
 * and waits for the answer.
 */
package com.elvevik.app;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.ProductDetails;
import com.android.providers.contacts.ContactsProvider;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/** The start example (README): plays Android, the phone and the web bundle. */
@RunWith(RobolectricTestRunner.class)
public class WebPage {

    /** The data a call resolved with, or none and the message and code it was rejected with. */
    record Answer(JSObject data, String message, String code) {
        @Override
        public String toString() {
            return data != null ? "resolved " + data : "rejected " + code + ": " + message;
        }
    }

    @Test
    public void run() throws Exception {
        PlayStore.reset();
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        String config = null;
        boolean allow = false;
        BridgeActivity app = null;
        // Each line is a keyword followed by the rest of the line. Blank lines, # comment lines
        // and unknown keywords fall through to the empty default.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            String[] w = line.trim().split("\\s+", 2);
            String rest = w.length > 1 ? w[1] : "";
            switch (w[0]) {
                case "config" -> config = rest;
                // contact name, phone: the text after the first comma is the phone. The extra
                // comma gives an empty phone when none is written, so Carl gives name Carl and
                // phone "".
                case "contact" -> contact(rest.split(",")[0].trim(), (rest + ",").split(",", -1)[1].trim());
                // account email name: the first space ends the e-mail and the rest is the display
                // name. The padding space gives an empty name when none follows.
                case "account" -> account(rest.split(" ")[0], (rest + " ").split(" ", 2)[1].trim());
                case "plan" -> {
                    // plan productId basePlanId period micros currency price, for example plus
                    // monthly P1M 49000000 NOK kr 49,00. The price takes the rest of the line and
                    // may hold spaces. Fewer than six fields throws.
                    String[] p = rest.split("\\s+", 6);
                    PlayStore.add(new ProductDetails(p[0], new ProductDetails.SubscriptionOfferDetails(p[1], null,
                        new ProductDetails.PricingPhase(p[5], Long.parseLong(p[3]), p[4], p[2]))));
                }
                // The latest allow or deny line decides how prompts opened by later calls are
                // answered; before any such line, prompts are denied.
                case "allow", "deny" -> allow = w[0].equals("allow");
                case "call" -> {
                    if (app == null) app = launch(config);
                    String[] c = rest.split("\\s+", 3);
                    System.out.println(c[0] + "." + c[1] + " -> " + call(app, allow, c[0], c[1], c.length > 2 ? c[2] : "{}"));
                }
                default -> { } // # comments
            }
        }
    }

    /** Android starts the app; config, when given, stands in for capacitor.config.json. */
    static MainActivity launch(String config) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (config != null) intent.putExtra(BridgeActivity.CONFIG, config);
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static void contact(String name, String phone) {
        ContentValues values = new ContentValues();
        values.put(Phone.DISPLAY_NAME, name);
        values.put(Phone.NUMBER, phone);
        // Rows go into the phone data URI, so the contacts provider must be registered first, as
        // ContactsTest's setup and run both do.
        RuntimeEnvironment.getApplication().getContentResolver().insert(Phone.CONTENT_URI, values);
    }

    static void account(String email, String name) {
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        // com.google is the account type the Credential Manager stub looks for, and it returns the
        // displayName user data as the name.
        Account account = new Account(email, "com.google");
        accounts.addAccountExplicitly(account, null, null);
        accounts.setUserData(account, "displayName", name);
    }

    /** A call as the web bundle makes it; a permission prompt it opens is answered as allow says. */
    static Answer call(BridgeActivity app, boolean allow, String plugin, String method, String options) throws Exception {
        AtomicReference<Answer> answer = new AtomicReference<>();
        // The last request from before the call is kept, so a new prompt is recognised by
        // identity.
        PermissionsRequest before = shadowOf(app).getLastRequestedPermission();
        app.call(plugin, method, new JSONObject(options), (data, message, code) -> answer.set(new Answer(data, message, code)));
        PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
        if (asked != before) {
            // When allowing, the permissions are also granted to the shadow application, so later
            // permission checks see them too.
            if (allow) shadowOf(app.getApplication()).grantPermissions(asked.requestedPermissions);
            int[] results = new int[asked.requestedPermissions.length];
            Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            app.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        }
        // The main looper is idled to run answers posted to it. The wait ends after 500 rounds of
        // 10 ms, about five seconds, and a call that never answers gives null.
        for (int i = 0; answer.get() == null && i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answer.get();
    }
}
