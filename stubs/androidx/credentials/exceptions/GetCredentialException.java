// Credential Manager stand-in: a request that ended without a credential.
package androidx.credentials.exceptions;

public class GetCredentialException extends Exception {
    public GetCredentialException(String message) {
        super(message);
    }
}
