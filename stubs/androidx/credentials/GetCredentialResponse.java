// Credential Manager stand-in: the credential that was picked.
package androidx.credentials;

public record GetCredentialResponse(Credential credential) {

    public Credential getCredential() {
        return credential;
    }
}
