/*
 * Checks that TitleLinkUrls builds the store title link with the app's title id and appends the
 * given referrer as a query parameter.
 */
package com.dorvavo.magclonerreader.links;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TitleLinkUrlsTest {

    @Test
    public void linkCarriesTitleIdAndReferrer() {
        assertEquals("https://www.magazine-store.example/titlelink.aspx?titleid=1234&referrer=reader",
                TitleLinkUrls.getTitleLink(RuntimeEnvironment.getApplication(), "reader"));
    }
}
