// Credential Manager stand-in: the first Google account on the device is picked, with an unsigned stand-in
// id token carrying the server client id, the e-mail and the nonce; no account, a NoCredentialException.
package androidx.credentials;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Executor;
import org.json.JSONObject;

public class CredentialManager {

    public static CredentialManager create(Context context) {
        return new CredentialManager();
    }

    /**
     * The cancellation signal is ignored and no picker is shown. The library shows a picker that
     * the person may close, which ends in a cancellation exception.
     */
    public void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        AccountManager accounts = AccountManager.get(context);
        Account[] google = accounts.getAccountsByType("com.google");
        for (CredentialOption option : request.getCredentialOptions()) {
            if (google.length == 0 || !(option instanceof GetGoogleIdOption)) continue;
            GetGoogleIdOption asked = (GetGoogleIdOption) option;
            String token = part(Map.of("alg", "none")) + "." + part(Map.of("aud", asked.getServerClientId(),
                "email", google[0].name, "nonce", asked.getNonce())) + ".";
            Credential picked = new GoogleIdTokenCredential(google[0].name, token,
                accounts.getUserData(google[0], "displayName"));
            executor.execute(() -> callback.onResult(new GetCredentialResponse(picked)));
            return;
        }
        executor.execute(() -> callback.onError(new NoCredentialException("No Google account on this device")));
    }

    private static String part(Map<String, String> claims) {
        byte[] json = new JSONObject(claims).toString().getBytes(StandardCharsets.UTF_8);
        return Base64.encodeToString(json, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
