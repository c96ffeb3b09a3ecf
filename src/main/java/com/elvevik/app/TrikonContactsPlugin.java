/*
 * Lists the contacts that have a phone number for the web layer, asking for the contacts
 * permission first when it is not granted. list either reads at once or asks, and afterAsk then
 * reads or rejects once the person has answered. read runs the query on a new thread and resolves
 * with name and number pairs.
 */
package com.elvevik.app;

import android.database.Cursor;
import android.provider.ContactsContract;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Reads the phone's contacts that have a phone number, in one query sorted by
 * name, and hands them across the bridge whole.
 */
@CapacitorPlugin(
    name = "TrikonContacts",
    permissions = {
        @Permission(
            strings = { "android.permission.READ_CONTACTS" },
            alias = "contacts"
        )
    }
)
public class TrikonContactsPlugin extends Plugin {

    // Cap so a very large address book cannot produce one oversized bridge
    // response.
    private static final int MAX_ROWS = 20000;

    @PluginMethod
    public void list(PluginCall call) {
        // Any state but GRANTED, including an earlier refusal, leads to a request; Capacitor then
        // calls afterAsk with this same call.
        if (getPermissionState("contacts") != PermissionState.GRANTED) {
            requestPermissionForAlias("contacts", call, "afterAsk");
            return;
        }
        read(call);
    }

    // Capacitor finds this method by the name given to requestPermissionForAlias, so the two must
    // match.
    @PermissionCallback
    private void afterAsk(PluginCall call) {
        if (getPermissionState("contacts") == PermissionState.GRANTED) {
            read(call);
            return;
        }
        call.reject("denied");
    }

    private void read(PluginCall call) {
        new Thread(() -> {
            JSArray out = new JSArray();
            String[] projection = new String[] {
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
            };
            // NOCASE makes anna and Bob sort as a then b, rather than capitals first.
            String order = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE NOCASE ASC";
            try (Cursor c = getContext().getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, order)) {
                int n = 0;
                // Each row is one number, so a contact with two numbers appears twice; the cap
                // counts only rows kept, and a null cursor gives an empty list.
                while (c != null && c.moveToNext() && n < MAX_ROWS) {
                    String phone = c.getString(1);
                    if (phone == null || phone.isEmpty()) continue; // no phone, no entry
                    JSObject o = new JSObject();
                    o.put("name", c.getString(0) == null ? "" : c.getString(0));
                    o.put("phone", phone);
                    out.put(o);
                    n++;
                }
            } catch (Exception e) {
                // The call is answered from the background thread, either here or by the resolve
                // below.
                call.reject("Could not read the contacts: " + e.getMessage());
                return;
            }
            JSObject ret = new JSObject();
            ret.put("contacts", out);
            call.resolve(ret);
        }).start(); // off the bridge thread: a real address book is slow to read
    }
}
