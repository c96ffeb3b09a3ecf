// Credential Manager stand-in: the kinds of credential asked for.
package androidx.credentials;

import java.util.ArrayList;
import java.util.List;

public class GetCredentialRequest {
    private final List<CredentialOption> options = new ArrayList<>();

    public List<CredentialOption> getCredentialOptions() {
        return options;
    }

    public static class Builder {
        private final GetCredentialRequest request = new GetCredentialRequest();

        public Builder addCredentialOption(CredentialOption option) {
            request.options.add(option);
            return this;
        }

        /**
         * Unlike the library, build hands back the one shared request instead of a new one.
         */
        public GetCredentialRequest build() {
            return request;
        }
    }
}
