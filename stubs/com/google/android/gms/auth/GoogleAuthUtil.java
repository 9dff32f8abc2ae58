package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' GoogleAuthUtil: hands out tokens for the Google accounts the
 * AccountManager holds. A token reads "token-" + generation + "-" + account name, so a local server
 * stand-in maps it back to the account by taking the text after the second '-'. The generation
 * starts at 0 and grows when a token of that account is invalidated, so the next token differs.
 */
public final class GoogleAuthUtil {

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private static final String TOKEN_PREFIX = "token-";

    /** Current token generation per account name; absent means 0. */
    private static final Map<String, Integer> generations = new HashMap<String, Integer>();

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                synchronized (generations) {
                    Integer generation = generations.get(accountName);
                    return TOKEN_PREFIX + (generation == null ? 0 : generation) + "-" + accountName;
                }
            }
        }
        throw new GoogleAuthException("Unknown account: " + accountName);
    }

    /**
     * Same as getToken: the stand-in never needs user action, so no notification is ever posted.
     */
    public static String getTokenWithNotification(Context context, String accountName, String scope,
            Bundle extras, String authority, Bundle syncBundle) throws GoogleAuthException {
        return getToken(context, accountName, scope);
    }

    /**
     * Moves the token's account to a new generation if the token is the account's current one.
     */
    public static void invalidateToken(Context context, String token) {
        String accountName = token.substring(token.indexOf('-', TOKEN_PREFIX.length()) + 1);
        synchronized (generations) {
            Integer generation = generations.get(accountName);
            int current = generation == null ? 0 : generation;
            if (token.equals(TOKEN_PREFIX + current + "-" + accountName)) {
                generations.put(accountName, current + 1);
            }
        }
    }
}
