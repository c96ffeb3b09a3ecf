/*
 * Tests TrikonGoogle sign-in against the stubbed Credential Manager, with Google accounts added to
 * AccountManager beforehand and the client id given through a config override.
 */
package com.elvevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleTest {
    /**
     * The client id is padded with spaces, and a token audience of web-client shows that the
     * plugin trims it.
     */
    private static final String CONFIGURED = "{\"plugins\": {\"TrikonGoogle\": {\"webClientId\": \" web-client \"}}}";

    @Test
    public void signInAnswersWithThePickedAccountAndATokenForTheNonce() throws Exception {
        WebPage.account("kari@example.com", "Kari Nordmann");
        MainActivity app = WebPage.launch(CONFIGURED);
        assertTrue(WebPage.call(app, false, "TrikonGoogle", "isAvailable", "{}").data().getBoolean("available"));
        JSONObject out = WebPage.call(app, false, "TrikonGoogle", "signIn", "{\"nonce\": \"n-1\"}").data();
        assertEquals("kari@example.com", out.getString("email"));
        assertEquals("Kari Nordmann", out.getString("name"));
        // The id token's middle, dot-separated part is decoded from URL-safe base64 to read its
        // claims.
        JSONObject claims = new JSONObject(new String(Base64.decode(out.getString("idToken").split("\\.")[1], Base64.URL_SAFE)));
        assertEquals("n-1", claims.getString("nonce"));
        assertEquals("web-client", claims.getString("aud"));
    }

    @Test
    public void signInNeedsAClientIdAndAnAccount() throws Exception {
        // Without a client id, the call rejects with NOT_CONFIGURED. With a client id but no
        // account on the device, it rejects with NO_ACCOUNT.
        assertEquals("NOT_CONFIGURED", WebPage.call(WebPage.launch(null), false, "TrikonGoogle", "signIn", "{}").code());
        assertEquals("NO_ACCOUNT", WebPage.call(WebPage.launch(CONFIGURED), false, "TrikonGoogle", "signIn", "{}").code());
    }
}
