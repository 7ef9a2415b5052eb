/*
 * Checks ads on the post list, on the details page and on bare Advertisement objects, reusing
 * DetailsJobsTest's data and its log of requested URLs. The list's ad request must name the
 * placement, category and query, and its web view must show only after its page reports full
 * progress. A future next_ad_show must leave the container empty and send no ad request. Other
 * tests point an Advertisement at a chosen ad-server page to check request parameters, recovery
 * after failing pages, and opening a stored ad that has only content.
 */
package com.sellevik.craigslist.notification.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.sellevik.android.helper.Advertisement;
import com.sellevik.android.helper.GAHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephonyManager;

/** The lists and the details show the ad the ad server gives them. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AdsJobTest {
	/**
	 * A plain instance, not a runner: its data and close are called by hand, so these tests get
	 * the same search, posts and cleared URL log.
	 */
	final DetailsJobsTest base = new DetailsJobsTest();

	@Before
	public void data() {
		base.data();
	}

	@After
	public void close() {
		base.close();
	}

	@Test
	public void theListShowsItsAdOnceTheAdPageHasLoaded() throws Exception {
		AnnounceListing a = PostListJobsTest.list(base.search.id);
		ViewGroup ads = (ViewGroup) a.findViewById(R.id.ads);
		Jobs.await(() -> ads.getVisibility() == View.VISIBLE);
		WebView ad = (WebView) ads.findViewById(Advertisement.WEBVIEW_AD_VIEW_ID);
		assertTrue(shadowOf(ad).getLastLoadDataWithBaseURL().data.contains("<a href=\"http://notifier.example/\">Stand-in ad</a>"));
		assertTrue(DetailsJobsTest.asked.stream().anyMatch(u -> u.startsWith("http://ads.notifier.example/ads/get/announce.action?&sdk=")
				&& u.contains("&p=alist&") && u.contains("&c=bik&") && u.endsWith("&q=bike")));
		// The ad view stays GONE until its chrome client reports progress 100, which the next line
		// plays by hand.
		assertEquals(View.GONE, ad.getVisibility());
		shadowOf(ad).getWebChromeClient().onProgressChanged(ad, 100);
		Jobs.await(() -> ad.getVisibility() == View.VISIBLE);
		shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, "http://notifier.example/");
		assertEquals("http://notifier.example/", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void noAdDueLeavesTheContainerHiddenAndEmpty() throws Exception {
		// One hour past now, so no ad is due when the list opens.
		PreferenceManager.getDefaultSharedPreferences(base.app).edit()
				.putLong("next_ad_show", System.currentTimeMillis() + 3600000).commit();
		AnnounceListing a = PostListJobsTest.list(base.search.id);
		ViewGroup ads = (ViewGroup) a.findViewById(R.id.ads);
		Jobs.await(() -> a.ad != null && a.ad.placement != null);
		// The sleep and the empty await give any late ad request time to land in the log before
		// the test asserts that none was made.
		Thread.sleep(300);
		Jobs.await(() -> true);
		assertEquals(View.GONE, ads.getVisibility());
		assertEquals(0, ads.getChildCount());
		assertFalse(DetailsJobsTest.asked.stream().anyMatch(u -> u.contains("ads.notifier.example")));
	}

	@Test
	public void theDetailsPageGetsItsAdAndItsLinkOpens() throws Exception {
		AnnounceDetails d = DetailsJobsTest.details(base.road, 0, 3).get();
		DetailsJobsTest.pageLoaded(d);
		WebView w = DetailsJobsTest.web(d);
		String js = DetailsJobsTest.awaitJs(w, "setAndExecute(['ad_bottom']");
		assertTrue(js, js.contains("Stand-in ad"));
		shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "http://notifier.example/");
		assertEquals("http://notifier.example/", DetailsJobsTest.next(d).getDataString());
	}

	static final String AD_SERVER = "http://ads.notifier.example/ads/get/";

	/** An ad of a bare screen, asked of the given page of the ad server. */
	static Advertisement ad(Activity screen, String page) {
		return new Advertisement(screen, new GAHelper(screen, "test"), new Handler(Looper.getMainLooper()),
				new Advertisement.AdEventHandler(screen) {
					// getHost is the only override, so the page passed to ad decides the prefix of
					// every request this Advertisement sends.
					@Override
					public String getHost() {
						return AD_SERVER + page;
					}
				});
	}

	@Test
	public void theAdRequestNamesCarrierUserAndScreenApart() throws Exception {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowTelephonyManager phone = shadowOf(screen.getSystemService(TelephonyManager.class));
		// With a ready SIM and an operator name, the request must carry the name form-encoded in
		// non, and the user id in h exactly once.
		phone.setSimState(TelephonyManager.SIM_STATE_READY);
		phone.setNetworkOperatorName("T Mobile");
		Advertisement ad = ad(screen, "announce.action?");
		ad.refresh("alist", null, "");
		assertTrue(ad.content, ad.content.contains("Stand-in ad"));
		assertTrue(DetailsJobsTest.asked.stream().anyMatch(u -> u.startsWith(AD_SERVER) && u.contains("&non=T+Mobile&")
				&& u.contains("&h=test-user&") && u.indexOf("&h=") == u.lastIndexOf("&h=")));
	}

	@Test
	public void adServerErrorsLeaveLaterAdsComing() throws Exception {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		// Both requests go to a page that gives no ad; the later refresh runs on its own thread,
		// joined for up to ten seconds, and must still end with content.
		ad(screen, "none.action?").refresh("alist", null, "");
		ad(screen, "none.action?").refresh("details", null, "");
		Advertisement ad = ad(screen, "announce.action?");
		Thread asking = new Thread(() -> ad.refresh("nlist", null, ""));
		asking.start();
		asking.join(10000);
		assertTrue(String.valueOf(ad.content), ad.content != null && ad.content.contains("Stand-in ad"));
	}

	@Test
	public void tappingAnAdWithoutCampaignOrNameOpensIt() throws Exception {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		// A load time of now and one stored entry holding only cnt; the test expects refresh to
		// show this entry and its link to open.
		PreferenceManager.getDefaultSharedPreferences(screen).edit()
				.putString("ad.extras.x.xads_lmt", String.valueOf(System.currentTimeMillis()))
				.putString("ad.extras.x.xads", "[{\"cnt\":\"<a href='http://notifier.example/'>Ad</a>\"}]").commit();
		Advertisement ad = ad(screen, "announce.action?");
		ad.refresh("x", null, "");
		LinearLayout box = new LinearLayout(screen);
		ad.setupAdBrowserContainer(box);
		// The container gets its web view after setup returns, so the test waits for a child.
		Jobs.await(() -> box.getChildCount() > 0);
		WebView w = (WebView) box.getChildAt(0);
		shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "http://notifier.example/");
		assertEquals("http://notifier.example/", shadowOf(screen).getNextStartedActivity().getDataString());
	}
}
