// Stand-in for Google Play services' account chooser screen (not served here), opened by the Intent of
// com.google.android.gms.common.AccountPicker. It chooses at once: the given account, else the first account of
// the allowed type, else a new one named by the system property standin.google.account; and answers RESULT_OK
// with the account's name and type.
package standin.google;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AccountPickerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account account = getIntent().getParcelableExtra("selectedAccount");
        if (account == null) {
            String[] types = getIntent().getStringArrayExtra("allowableAccountTypes");
            String type = types != null && types.length > 0 ? types[0] : "com.google";
            AccountManager manager = AccountManager.get(this);
            Account[] accounts = manager.getAccountsByType(type);
            if (accounts.length > 0) {
                account = accounts[0];
            } else {
                account = new Account(System.getProperty("standin.google.account", "standin@example.com"), type);
                try {
                    // GoogleAccountCredential only takes a name the AccountManager knows
                    manager.addAccountExplicitly(account, null, null);
                } catch (SecurityException e) {
                    // not this app's account type on a device: the name is still answered
                }
            }
        }
        setResult(RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name)
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type));
        finish();
    }
}
