/*
 * Robolectric test of AccountData's stored login. It saves login fields and an Android id, reads
 * them back through getDetails, and checks how isAccountValid judges the saved username against
 * the store the app was installed from. login builds a GetLogin fixture that AnalyticsTest also
 * uses. The steps must run in this order because each builds on the preferences saved before it.
 */
package com.dorvavo.magclonerreader.account;

import static org.junit.Assert.*;

import android.content.Context;

import com.dorvavo.magclonerreader.datamodel.v5.GetLogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AccountDataTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * UserId is fixed at "7" and FreeIssueReceived at true, which is where "7" and "true" in the
     * read-back string below come from.
     */
    public static GetLogin login(String email, String guid) {
        GetLogin login = new GetLogin();
        login.value = new GetLogin.Login();
        login.value.Email = email;
        login.value.UserId = "7";
        login.value.UserGuid = guid;
        login.value.FreeIssueReceived = true;
        return login;
    }

    @Test
    public void savedLoginReadsBackAndIsJudgedPerStore() {
        // With nothing saved, and again with only the manufacturer changed, no account counts as
        // valid.
        assertFalse(AccountData.isAccountValid(app));
        ShadowBuild.setManufacturer("Amazon");
        assertFalse(AccountData.isAccountValid(app));
        ShadowBuild.setManufacturer("unknown");
        AccountData.saveLogin(app, login("ann_temp", "g-1"));
        AccountData.saveAndroidId(app, "a-1");
        AccountData.AccountDetails d = AccountData.getDetails(app);
        assertEquals("ann_temp 7 g-1 true a-1", d.getUsername() + " " + d.getUserId() + " " + d.getUserGuid() + " " + d.getHadFreeIssue() + " " + d.getAndroidId());
        assertTrue(AccountData.isAccountValid(app));
        // Same guid but a username without the _temp suffix: under the default installer the
        // suffixed name was valid and this one is not.
        AccountData.saveLogin(app, login("ann", "g-1"));
        assertFalse(AccountData.isAccountValid(app));

        // from the Amazon store the username must be the saved Amazon id
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");
        assertFalse(AccountData.isAccountValid(app));
        AccountData.saveAmazonId(app, "ann");
        assertTrue(AccountData.isAccountValid(app));

        // a missing context or value changes nothing
        AccountData.saveLogin(app, new GetLogin());
        AccountData.saveLogin(app, null);
        AccountData.saveLogin(null, login("bob", "g-2"));
        AccountData.saveAmazonId(null, "x");
        AccountData.saveAndroidId(null, "x");
        assertEquals("ann ann a-1", AccountData.getDetails(app).getUsername() + " " + AccountData.getAmazonId(app) + " " + AccountData.getDetails(app).getAndroidId());
        // A null context yields null details, no valid account and an empty Amazon id rather than
        // an exception.
        assertNull(AccountData.getDetails(null));
        assertFalse(AccountData.isAccountValid(null));
        assertEquals("", AccountData.getAmazonId(null));
    }
}
