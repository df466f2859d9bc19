package com.elravo.cloudraiders;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.util.Patterns;

// The device's accounts for the game: the Google account to sign in with, and the e-mail addresses
class AccountHelper
{
	// The Google account the player signed in with if it is on the device, else the logged user's,
	// else (when firstIfNone) the first Google account; "" when there is none
	public static String GetPrefferedGoogleAccountID(boolean firstIfNone)
	{
		// Any failure while reading the accounts is logged and gives "", so callers only have to
		// handle the empty string.
		try
		{
			Account[] accounts = AccountManager.get(SDLActivity.mSingleton).getAccountsByType("com.google");
			// The order sets priority: the Google ID is tried before the logged user. A null entry
			// never matches, since equalsIgnoreCase(null) is false.
			for (String preferred : new String[] { MCAccountManager.getInst().GetGoogleID(), MCAccountManager.getInst().GetLoggedUser() })
			{
				for (Account account : accounts)
				{
					if (account.name.equalsIgnoreCase(preferred))
					{
						// Returns the device's own spelling of the name, which may differ in case
						// from the stored ID.
						return account.name;
					}
				}
			}
			if (firstIfNone && accounts.length > 0)
			{
				return accounts[0].name;
			}
		}
		catch (Exception e)
		{
			IntLog.d("gauth", "GetPrefferedGoogleAccountID failed: " + e.toString());
		}
		return "";
	}

	// The e-mail addresses of the device's accounts, comma separated
	public static String GetEmails()
	{
		// Each address is added once, in the device's account order; the result is "" when no
		// account name is an e-mail address.
		StringBuilder emails = new StringBuilder();
		// Every account type is read here, not only Google accounts; a name counts only if it
		// matches the e-mail pattern.
		for (Account account : AccountManager.get(SDLActivity.mSingleton).getAccounts())
		{
			if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches() && emails.indexOf(account.name) < 0)
			{
				if (emails.length() > 0)
				{
					emails.append(",");
				}
				emails.append(account.name);
			}
		}
		return emails.toString();
	}
}
