// Stand-in for Google Play services' GoogleAuthUtil. There is no Google sign-in server here:
// for a Google account that is on the device (AccountManager, type "com.google") it makes a
// local, unsigned ID token (a JWT with alg "none") whose audience is the client id named by an
// "audience:server:client_id:<id>" scope; other scopes get an opaque local access token.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    private static final String AUDIENCE_PREFIX = "audience:server:client_id:";
    private static final long TOKEN_LIFETIME_S = 3600;

    private GoogleAuthUtil() {
    }

    /**
     * Works on the main thread here; the real call throws there.
     */
    public static String getToken(Context context, String accountName, String scope) throws IOException {
        if (accountName == null || accountName.isEmpty()) {
            throw new IllegalArgumentException("Account name must not be empty");
        }
        if (!hasAccount(context, accountName)) {
            throw new IOException("No Google account " + accountName + " on this device");
        }
        // sub is a UUID of the account name here, not Google's numeric account id.
        String subject = UUID.nameUUIDFromBytes(accountName.getBytes(StandardCharsets.UTF_8)).toString();
        if (scope == null || !scope.startsWith(AUDIENCE_PREFIX)) {
            return "local-access-" + subject;
        }
        long now = System.currentTimeMillis() / 1000;
        try {
            JSONObject header = new JSONObject().put("alg", "none").put("typ", "JWT");
            JSONObject payload = new JSONObject()
                    .put("iss", "accounts.google.com")
                    .put("aud", scope.substring(AUDIENCE_PREFIX.length()))
                    .put("sub", subject)
                    .put("email", accountName)
                    .put("iat", now)
                    .put("exp", now + TOKEN_LIFETIME_S);
            return encode(header) + "." + encode(payload) + ".";
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static boolean hasAccount(Context context, String accountName) {
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (accountName.equals(account.name)) {
                return true;
            }
        }
        return false;
    }

    private static String encode(JSONObject json) {
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
