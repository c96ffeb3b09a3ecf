/*
 * Checks TrikonContacts.list against an in-memory contacts provider seeded with three people, one
 * of them without a phone number. It covers both the case where the READ_CONTACTS prompt is
 * answered and the case where the permission was granted before launch.
 */
package com.elvevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.android.providers.contacts.ContactsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /**
     * Carl's number is empty, so Carl is left out, and ada sorts before Bob, which shows that the
     * sort ignores letter case.
     */
    private static final String SORTED = "[{\"name\":\"ada\",\"phone\":\"+47 1\"},{\"name\":\"Bob\",\"phone\":\"+47 2\"}]";

    @Before
    public void phone() {
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        WebPage.contact("Bob", "+47 2");
        WebPage.contact("Carl", "");
        WebPage.contact("ada", "+47 1");
    }

    @Test
    public void listAsksThenGivesContactsWithAPhoneSortedByName() throws Exception {
        MainActivity app = WebPage.launch(null);
        assertEquals(SORTED, WebPage.call(app, true, "TrikonContacts", "list", "{}").data().getJSONArray("contacts").toString());
    }

    @Test
    public void listRefusedIsDeniedAndGrantedIsNotAskedAgain() throws Exception {
        // Launched without the permission and with allow false, the prompt is refused and the call
        // rejects with the message denied.
        assertEquals("denied", WebPage.call(WebPage.launch(null), false, "TrikonContacts", "list", "{}").message());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity app = WebPage.launch(null);
        assertEquals(SORTED, WebPage.call(app, false, "TrikonContacts", "list", "{}").data().getJSONArray("contacts").toString());
        // With READ_CONTACTS granted before launch, the call opens no prompt at all.
        assertNull(shadowOf(app).getLastRequestedPermission());
    }
}
