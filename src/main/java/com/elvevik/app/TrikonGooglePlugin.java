/*
 * Signs in with a Google account through Credential Manager and hands the web layer an id token,
 * email and display name. clientId reads the web client id from this plugin's config; isAvailable
 * reports whether one is set, and signIn refuses to start without it. signIn builds a Google id
 * option from that id and the caller's nonce, asks Credential Manager for a credential with
 * callbacks on the main thread, and turns the result or each kind of error into a resolve or a
 * reject with a short code.
 */
package com.elvevik.app;

import android.os.CancellationSignal;

import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

/**
 * Sign in with a Google account, for the Android build.
 *
 * Uses Credential Manager (androidx.credentials) and hands the site a Google
 * id token.
 */
@CapacitorPlugin(name = "TrikonGoogle")
public class TrikonGooglePlugin extends Plugin {

    /**
     * A missing, null or whitespace-only value comes back as empty text, which both methods treat
     * as not configured.
     */
    private String clientId() {
        // The OAuth 2.0 web client id, used as the server client id.
        String id = getConfig().getString("webClientId", "");
        return id == null ? "" : id.trim();
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        // Whether this build has a client id configured.
        JSObject ret = new JSObject();
        ret.put("available", !clientId().isEmpty());
        call.resolve(ret);
    }

    @PluginMethod
    public void signIn(PluginCall call) {
        String serverClientId = clientId();
        if (serverClientId.isEmpty()) {
            call.reject("Google sign-in is not set up in this copy of the app",
                        "NOT_CONFIGURED");
            return;
        }

        // When the caller sends no nonce, an empty one is passed.
        GetGoogleIdOption option = new GetGoogleIdOption.Builder()
            // Show every account on the device, including ones never signed in
            // to this app.
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(serverClientId)
            // Always let the person choose the account.
            .setAutoSelectEnabled(false)
            // The nonce is carried in the id token.
            .setNonce(call.getString("nonce", ""))
            .build();

        GetCredentialRequest request = new GetCredentialRequest.Builder()
            .addCredentialOption(option)
            .build();

        // Callbacks run on the main thread's executor; the CancellationSignal is not kept
        // anywhere, so nothing here can cancel the request once it starts.
        CredentialManager.create(getContext()).getCredentialAsync(
            getActivity(),
            request,
            new CancellationSignal(),
            ContextCompat.getMainExecutor(getContext()),
            new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                @Override
                public void onResult(GetCredentialResponse response) {
                    Credential credential = response.getCredential();
                    // Only a custom credential of the Google id token type is read; any other kind
                    // falls through to the reject below.
                    if (credential instanceof CustomCredential
                        && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                        try {
                            GoogleIdTokenCredential google =
                                GoogleIdTokenCredential.createFrom(((CustomCredential) credential).getData());
                            JSObject out = new JSObject();
                            out.put("idToken", google.getIdToken());
                            // For a Google id token credential, getId gives the account's email
                            // address.
                            out.put("email", google.getId());
                            out.put("name", google.getDisplayName());
                            call.resolve(out);
                            return;
                        } catch (Exception e) {
                            call.reject("Google returned a sign-in the app could not read", "ERROR");
                            return;
                        }
                    }
                    call.reject("Google returned an unexpected kind of sign-in", "ERROR");
                }

                @Override
                public void onError(GetCredentialException e) {
                    // The code cancelled matches the one the billing plugin uses for a user
                    // cancel, so the web layer can treat both alike.
                    if (e instanceof GetCredentialCancellationException) {
                        call.reject("Cancelled", "cancelled");
                        return;
                    }
                    if (e instanceof NoCredentialException) {
                        // The phone has no Google account to offer.
                        call.reject("There is no Google account on this phone. Add one in Android settings, or use the email code.",
                                    "NO_ACCOUNT");
                        return;
                    }
                    // Other errors pass on Credential Manager's own message, with a fixed fallback
                    // when it has none.
                    call.reject(e.getMessage() == null ? "Google sign-in failed" : e.getMessage(),
                                "ERROR");
                }
            }
        );
    }
}
