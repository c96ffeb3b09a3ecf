// Google ID stand-in: asks Credential Manager for a Google account's id token.
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

public class GetGoogleIdOption extends CredentialOption {
    private String serverClientId;
    private String nonce;

    public String getServerClientId() {
        return serverClientId;
    }

    public String getNonce() {
        return nonce;
    }

    public static class Builder {
        private final GetGoogleIdOption option = new GetGoogleIdOption();

        /**
         * This option and auto-select below are ignored here; the real option keeps both to shape
         * the account picker.
         */
        public Builder setFilterByAuthorizedAccounts(boolean filter) {
            return this;
        }

        public Builder setServerClientId(String serverClientId) {
            option.serverClientId = serverClientId;
            return this;
        }

        public Builder setAutoSelectEnabled(boolean autoSelect) {
            return this;
        }

        public Builder setNonce(String nonce) {
            option.nonce = nonce;
            return this;
        }

        public GetGoogleIdOption build() {
            return option;
        }
    }
}
