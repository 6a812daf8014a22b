/*
 * Robolectric tests of the news module: the News and Twitter pages in a pager, the news list and
 * its detail, the detail read from local storage, the offline message, and the photo lightbox.
 * Most tests open the News tile from the inherited launcher, wait for asynchronous loads with
 * `await`, and follow taps through the intents they start into new screens. The gallery test
 * builds its own `GalleryHost` and calls `PhotoGallery` without any screen around it.
 */
package app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;

import app.gallery.GalleryHost;
import app.gallery.Photo;
import app.gallery.PhotoGallery;
import backend.Backend;
import io.reactivex.disposables.CompositeDisposable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Start.await;
import static start.Start.nextStarted;
import static start.Start.open;
import static start.Start.splash;
import static start.Start.startBackend;
import static start.Start.texts;

/** News: the tabs, the news list and detail, the twitter feed, the photo viewer. */
@Config(qualifiers = "h800dp")
public class NewsTest extends AppTest {




    @Test
    public void newsTileShowsTheTabsAndTheNewsNewestFirstThenTheDetail() throws Exception {
        Activity news = tile("News");
        // Both pages of the pager can hold title views, so the wait below reads titles only from
        // the news page's own list.
        ViewPager pager = news.findViewById(R.id.pager);
        // The news page's own list: the twitter page beside it has titles too.
        await(() -> pager.getAdapter() != null && news.findViewById(R.id.rv_data) != null
                && texts(news.findViewById(R.id.rv_data), R.id.tvTitle).size() >= 2);
        assertEquals(Arrays.asList("News", "Twitter"), Arrays.asList(pager.getAdapter().getPageTitle(0), pager.getAdapter().getPageTitle(1)));
        RecyclerView list = news.findViewById(R.id.rv_data);
        // Newest first, so the keynote item comes before the programme item.
        assertEquals(Arrays.asList("Keynote announced", "Programme online"), texts(list, R.id.tvTitle).subList(0, 2));
        // The time column shows a relative age: digits then `h` or `d`, such as `3h` or `2d`.
        assertTrue(texts(list, R.id.tvTime).get(0).matches("\\d+[hd]"));

        // Tapping the second row opens its detail through the generic activity, with the fragment
        // named in the `clazz` extra.
        list.getChildAt(1).performClick();
        Intent detail = nextStarted(news);
        assertEquals("app.news.NewsDetailFragment", detail.getStringExtra("clazz"));
        Activity shown = screen(detail);
        // The detail shows only the chosen item's title, and its body text.
        assertEquals(Arrays.asList("Programme online"), texts(shown.getWindow().getDecorView(), R.id.tvTitle));
        assertEquals("The full programme is online.", texts(shown.getWindow().getDecorView(), R.id.description).get(0).trim());

        // Tapping the picture opens a dialog as the image viewer.
        shown.findViewById(R.id.ivPicture).performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
    }

    @Test
    public void detailReadsTheStoredNewsAndTwitterPostsOpenTheirLink() throws Exception {
        // The list is opened and loaded first, so the stored news exist when the detail is asked
        // for item 42 with `showDataFromDB`.
        Activity news = tile("News");
        await(() -> texts(news.getWindow().getDecorView(), R.id.tvTitle).size() >= 2);

        Activity detail = screen(new Intent(launcher, TCActivity.class).putExtra("clazz", "app.news.NewsDetailFragment")
                .putExtra("id", "42").putExtra("showDataFromDB", true));
        await(() -> texts(detail.getWindow().getDecorView(), R.id.tvTitle).contains("Keynote announced"));

        ((ViewPager) news.findViewById(R.id.pager)).setCurrentItem(1);
        // Switching to the second page builds the Twitter feed only after the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> texts(news.getWindow().getDecorView(), R.id.tvTitle).contains("See you at the summit! #summit"));
        // Tapping a post starts an intent whose data is the post's link.
        StartTest.click(news.getWindow().getDecorView(), "See you at the summit! #summit");
        Intent link = nextStarted(news);
        assertEquals("https://twitter.com/summit/status/1790000000000000043", link.getDataString());
    }

    @Test
    public void offlineTheListSaysSo() {
        // Reporting the active network as disconnected makes the list show its no-connection
        // message instead of loading.
        ConnectivityManager cm = (ConnectivityManager) TCApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        Activity list = screen("app.news.NewsListFragment");
        assertEquals(Arrays.asList("No internet connection"), texts(list.getWindow().getDecorView(), R.id.tv_message));
    }

    @Test
    public void galleryOpensThePhotosAtTheIndexWithMessageAndShare() {
        final ImageView start = new ImageView(launcher);
        // A minimal host: the launcher as the activity, a fresh disposable, and the same image
        // view for every index as the starting view.
        GalleryHost host = new GalleryHost() {
            public Activity getActivity() { return launcher; }
            public CompositeDisposable getDisposable() { return new CompositeDisposable(); }
            public ImageView getImageView(int index) { return start; }
        };
        // Image URLs are derived from the backend's base URL by replacing its `api/` part with an
        // image path.
        ArrayList<Photo> photos = new ArrayList<>(Arrays.asList(new Photo(backend.url().replace("api/", "images/ad1.png"), "Stage"),
                new Photo(backend.url().replace("api/", "images/ad2.png"), "Hall")));
        // Opening at index 1 shows the second photo first, so its caption, "Hall", is the message.
        new PhotoGallery(host, true).openGallery(photos, 1);
        Dialog lightbox = ShadowDialog.getLatestDialog();
        View root = lightbox.getWindow().getDecorView();
        assertEquals(Arrays.asList("Hall"), texts(root, R.id.message));
        // The share button starts another activity, presumably a share chooser or intent.
        root.findViewById(R.id.share).performClick();
        assertNotNull(shadowOf(launcher).getNextStartedActivity());
    }
}
