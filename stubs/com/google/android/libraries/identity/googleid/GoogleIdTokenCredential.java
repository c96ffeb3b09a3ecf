// Google ID stand-in: the picked Google account and its id token, carried in a Bundle.
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

import androidx.credentials.CustomCredential;

public class GoogleIdTokenCredential extends CustomCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
        "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";

    public GoogleIdTokenCredential(String id, String idToken, String displayName) {
        super(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, new Bundle());
        getData().putString("id", id);
        getData().putString("idToken", idToken);
        getData().putString("displayName", displayName);
    }

    public static GoogleIdTokenCredential createFrom(Bundle data) {
        // No checks are made, so a Bundle without these keys gives nulls, where the real
        // createFrom throws GoogleIdTokenParsingException.
        return new GoogleIdTokenCredential(data.getString("id"), data.getString("idToken"), data.getString("displayName"));
    }

    public String getIdToken() {
        return getData().getString("idToken");
    }

    public String getId() {
        return getData().getString("id");
    }

    public String getDisplayName() {
        return getData().getString("displayName");
    }
}
