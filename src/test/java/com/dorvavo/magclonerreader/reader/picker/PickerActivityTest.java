/*
 * Checks that PickerActivity, launched from a bare Activity through its static start overloads,
 * shows either the picker's hyperlink in a web view or a row of gallery images, depending on the
 * Picker it receives. Each launch is captured with shadowOf(reader).getNextStartedActivity(), and
 * the popup is then built from that intent, so every start call must come before the build that
 * reads it. The MagazineServer returned by StandIn.start records the URLs requested from it and is
 * stopped in finally, so a failed assertion does not leave it running.
 */
package com.dorvavo.magclonerreader.reader.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.StandIn;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import magazineserver.MagazineServer;

@RunWith(RobolectricTestRunner.class)
public class PickerActivityTest {

    /**
     * Builds a Picker whose LinkTypeId is the given kind, with a fixed name and hyperlink and one
     * gallery entry per image name; every image URL sits under the page path of issue 101, so a
     * gallery fetch can be matched in the server's request log.
     */
    private static Picker picker(int kind, String... images) {
        Picker picker = new Picker();
        picker.LinkTypeId = kind;
        picker.Name = "Boats";
        picker.Hyperlink = "http://www.magazine-store.example/subscribe";
        for (String image : images) {
            Picker.GalleryImage galleryImage = new Picker.GalleryImage();
            galleryImage.ImageUrl = "http://api.magazine-server.example/pages/101/low/" + image;
            picker.ListIssueGalleryImageAppData.add(galleryImage);
        }
        return picker;
    }

    @Test
    public void popupShowsLinkOrGallery() throws Exception {
        MagazineServer server = StandIn.start();
        try {
            Activity reader = Robolectric.buildActivity(Activity.class).setup().get();
            Issue issue = StandIn.issue(101);

            // A picker of kind 4096 with no images: the popup takes its action bar title from
            // Name, gets a positive window height and loads Hyperlink into its web view.
            PickerActivity.start(reader, issue, picker(4096), false);
            PickerActivity popup = Robolectric.buildActivity(PickerActivity.class, shadowOf(reader).getNextStartedActivity()).setup().get();
            assertEquals("Boats", popup.getSupportActionBar().getTitle());
            assertTrue(popup.getWindow().getAttributes().height > 0);
            assertEquals("http://www.magazine-store.example/subscribe",
                    shadowOf((WebView) popup.findViewById(R.id.pickerWebView)).getLastLoadedUrl());

            // The second overload, with two image names: the gallery layout gets one child per
            // image. The second image's drawable is set only after loading, so StandIn.await polls
            // for it, and the request log confirms the first image was fetched by its URL.
            PickerActivity.start(reader, issue, picker(8, "0.png", "1.png"), 2, false, reader.getWindow().getDecorView());
            popup = Robolectric.buildActivity(PickerActivity.class, shadowOf(reader).getNextStartedActivity()).setup().get();
            LinearLayout gallery = popup.findViewById(R.id.pickerGallery);
            assertEquals(2, gallery.getChildCount());
            assertTrue(StandIn.await(() -> ((ImageView) gallery.getChildAt(1)).getDrawable() != null));
            assertTrue(server.requests().stream().anyMatch(url -> url.endsWith("/pages/101/low/0.png")));
        } finally {
            server.stop();
        }
    }
}
