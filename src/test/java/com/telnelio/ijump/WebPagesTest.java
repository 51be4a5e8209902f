package com.telnelio.ijump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.telnelio.ijump.fragment.StaticWebFragment;
import com.telnelio.ijump.service.FeedService;
import com.telnelio.ijump.service.GrowlService;
import com.telnelio.ijump.storage.Datastore;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Map;

/**
 * The app's web pages: terms from the sign-in form, the Activity tab's news since the
 * latest growl, and the in-app links of its pages.
 */
public class WebPagesTest extends StandInTest {

    @BeforeClass
    public static void seed() {
        sServer.addUser("viewer", "viewer@example.com", "secret1");
        sServer.addUser("alice", "alice@example.com", "secret2");
        sServer.follow("alice", "viewer");
        sServer.addVideo("alice", "Beach day");
    }

    /** Signs in, opens the start screen, runs the growl request, then shows the Activity tab. */
    private WebView activityTab() throws Exception {
        TestData.freshProviders();
        TestData.signIn("viewer@example.com", "secret1");
        AppStartPoint start = Play.start(AppStartPoint.class);
        Datastore ds = TelneLioApplication.getApplication().getDatastore();
        // Polls, letting GrowlService run, until the growl request has stored a last_news_at above
        // 0. Opening the tab earlier would give it no timestamp to ask for.
        Play.until(() -> ds.getLong("last_news_at", 0) > 0, GrowlService.class);
        ((ViewGroup) start.findViewById(R.id.bottom_bar)).getChildAt(3).performClick();
        // Runs the work the click posted, so the tab's fragment and its WebView exist before the
        // lookup below.
        Play.idle();
        return (WebView) start.findViewById(R.id.main_content).findViewById(R.id.explore_webview);
    }

    @Test
    public void termsOpenFromTheSignInFormUnsigned() {
        // No sign-in happens in this test: the terms link must work from the login form alone.
        Play.start(UserLoginActivity.class).findViewById(R.id.terms_of_service).performClick();
        StaticWebActivity web = Play.open();

        assertEquals(web.getString(R.string.tos), ((TextView) web.findViewById(R.id.header_title)).getText().toString());
        WebView view = (WebView) web.findViewById(R.id.explore_webview);
        assertEquals(StaticWebFragment.TOS_URL, shadowOf(view).getLastLoadedUrl());
        // No extra headers are sent, so the terms page goes out without the Authorization header
        // that the news page carries.
        assertTrue(shadowOf(view).getLastAdditionalHttpHeaders().isEmpty());
    }

    @Test
    public void theActivityTabAsksForTheNewsSinceTheLatestGrowl() throws Exception {
        WebView news = activityTab();

        String url = shadowOf(news).getLastLoadedUrl();
        // The query must end in last_news_at followed by digits only.
        assertTrue(url, url.matches("http://feeds\\.example/users/news_feed\\.html\\?last_news_at=\\d+"));
        Map<String, String> headers = shadowOf(news).getLastAdditionalHttpHeaders();
        assertTrue(headers.toString(), headers.get("Authorization").startsWith("TelneLio token=\""));
        // Once the tab has used the timestamp, the datastore holds 0 again.
        assertEquals(0, TelneLioApplication.getApplication().getDatastore().getLong("last_news_at", 0));
    }

    @Test
    public void linksOfAPageOpenAppScreensMailOrTheWebView() throws Exception {
        WebView news = activityTab();
        WebViewClient client = shadowOf(news).getWebViewClient();
        Activity host = (Activity) news.getContext();

        // True means the client handled the link instead of letting the WebView load it. Here the
        // app-scheme link starts SearchActivity.
        assertTrue(client.shouldOverrideUrlLoading(news, "telnelio://app/feeds?name=Recent&url=recent"));
        SearchActivity search = Play.open();
        assertEquals(2, search.getIntent().getIntExtra("type", 0));
        // Waits, with FeedService let run, until the "videos" list has exactly one row. The null
        // check covers the time before the feed has set an adapter.
        Play.until(() -> {
            ListFragment videos = (ListFragment) search.getSupportFragmentManager().findFragmentByTag("videos");
            return videos.getListAdapter() != null && videos.getListAdapter().getCount() == 1;
        }, FeedService.class);
        // The header shows the link's name parameter.
        assertEquals("Recent", ((TextView) search.findViewById(R.id.header_title)).getText().toString());

        // The mailto link becomes an ACTION_SEND started from the activity hosting the WebView,
        // with the address as the first EXTRA_EMAIL entry.
        assertTrue(client.shouldOverrideUrlLoading(news, "mailto:help@app-site.example?subject=Hi"));
        Intent mail = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("help@app-site.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // False: an ordinary http page is loaded by the WebView itself.
        assertFalse(client.shouldOverrideUrlLoading(news, "http://feeds.example/users/other.html"));
    }
}
