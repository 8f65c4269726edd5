package com.dorvavo.magclonerreader.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AppHelperTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private Context packaged(String name) {
        return new ContextWrapper(app) {
            public String getPackageName() {
                return name;
            }
        };
    }

    @Test
    public void factsAndStoreListingsFollowPackageResourcesAndStore() {
        // For this build every flag is false and the title id is 1234, the same title the search
        // and library tests request.
        assertEquals("false false false false false false 1234 6f1d2c3b-4a59-4e6d-8c7b-1a2b3c4d5e6f", AppHelper.isProofingApp(app) + " "
                + AppHelper.isSpecialTitle(app) + " " + AppHelper.isStoreApp(app) + " " + AppHelper.isSubscriptionOnly(app) + " "
                + AppHelper.isPartnerApp(app) + " " + AppHelper.isAmazonPartnerApp(app) + " " + AppHelper.getTitleId(app) + " "
                + AppHelper.getCurrentMagazine(app).getTitleGuid());
        Context store = packaged("com.dorvavo.pocketmags");
        assertTrue(AppHelper.isStoreApp(store) && AppHelper.isSpecialTitle(store));
        // The partner package counts as a partner app, but not for isAmazonPartnerApp until the
        // manufacturer changes. A null context is not a partner.
        Context partner = packaged("air.com.pixelmags.reader.managed.android_amazon.acevilleX");
        Context futurenet = packaged("com.futurenet.mag");
        assertTrue(AppHelper.isPartnerApp(partner));
        assertFalse(AppHelper.isPartnerApp(null) || AppHelper.isAmazonPartnerApp(partner) || AppHelper.isAmazonPartnerApp(futurenet));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppHelper.openStoreListingWithReferral(activity, "market://details?id=com.x", "ref");
        AppHelper.openStoreAppListing(activity, "r");

        ShadowBuild.setManufacturer("Amazon");
        assertTrue(AppHelper.isAmazonPartnerApp(partner) && AppHelper.isAmazonPartnerApp(futurenet));
        assertFalse(AppHelper.isAmazonPartnerApp(app));
        AppHelper.openStoreListingWithReferral(activity, "amzn://apps/android?p=com.x", "ref");
        AppHelper.openStoreAppListing(activity, "r");
        for (String uri : new String[]{"amzn://apps/android?p=com.triactivemedia.pocketmags", "amzn://apps/android?p=com.x",
                "market://details?id=com.triactivemedia.pocketmags&referrer=r", "market://details?id=com.x&referrer=ref"}) {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW + " " + uri, intent.getAction() + " " + intent.getDataString());
        }
        // With a null referrer, buildStoreUri adds no referrer parameter.
        assertEquals("market://details?id=com.x", AppHelper.buildStoreUri("com.x", null).toString());
    }
}
