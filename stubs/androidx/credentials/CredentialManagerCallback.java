// Credential Manager stand-in: receives the answer to a request.
package androidx.credentials;

public interface CredentialManagerCallback<R, E> {
    void onResult(R result);

    void onError(E e);
}
