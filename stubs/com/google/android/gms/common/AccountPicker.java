// Stand-in for Google Play services (com.google.android.gms, not served here): the account chooser Intent, as the served
// GoogleAccountCredential.newChooseAccountIntent() asks for it. Its action opens standin.google.AccountPickerActivity
// (declared in the app's manifest), which chooses at once.
package com.google.android.gms.common;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public final class AccountPicker {
    private AccountPicker() {
    }

    public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
                                                String[] allowableAccountTypes, boolean alwaysPromptForAccount,
                                                String descriptionOverrideText, String addAccountAuthTokenType,
                                                String[] addAccountRequiredFeatures, Bundle addAccountOptions) {
        // Only the selected account and the account types go into the Intent; the other arguments
        // are ignored, unlike Play services.
        return new Intent("com.google.android.gms.common.account.CHOOSE_ACCOUNT")
                .putExtra("selectedAccount", selectedAccount)
                .putExtra("allowableAccountTypes", allowableAccountTypes);
    }
}
