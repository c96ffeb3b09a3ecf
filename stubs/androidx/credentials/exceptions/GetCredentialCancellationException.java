// Credential Manager stand-in: the person closed the picker.
package androidx.credentials.exceptions;

public class GetCredentialCancellationException extends GetCredentialException {
    public GetCredentialCancellationException(String message) {
        super(message);
    }
}
