// Credential Manager stand-in: there was no credential to offer.
package androidx.credentials.exceptions;

public class NoCredentialException extends GetCredentialException {
    public NoCredentialException(String message) {
        super(message);
    }
}
