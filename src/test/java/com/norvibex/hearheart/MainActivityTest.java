/*
 * Drives MainActivity through Robolectric and checks only its outward effects. These are the URL
 * it loads for a given version code, the notification-permission request, inset padding, and how
 * its WebViewClient routes page starts and link clicks. The tests also cover back-key handling,
 * fullscreen video through its WebChromeClient, and popup windows. Each test builds fresh
 * activities with start(). Shadow state set on the Application, such as package info, granted
 * permissions and checkActivities, therefore applies to every activity built after it within that
 * test.
 */
package com.norvibex.hearheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Insets;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static ShadowWebView web(MainActivity activity) {
		return shadowOf(activity.webView);
	}

	@Test
	public void evenVersionLoadsProductionAndHidesActionBar() {
		MainActivity activity = start();
		// Without any change to the version code, the production URL is expected. The action bar
		// is hidden and the screen is locked to portrait.
		assertEquals(app.getString(R.string.prod_service_url), web(activity).getLastLoadedUrl());
		assertFalse(activity.getSupportActionBar().isShowing());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
	}

	@Test
	public void oddVersionLoadsTestServer() {
		// The version code is set before start(), because the activity picks its URL while it is
		// being created. The value 41 is odd, so the test-server URL is expected.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 41;
		assertEquals(app.getString(R.string.test_service_url), web(start()).getLastLoadedUrl());
	}

	@Test
	public void notificationPermissionIsRequestedOnlyWhenNotGranted() {
		// The first activity asks for POST_NOTIFICATIONS. Once that is granted, a second activity
		// asks for nothing.
		assertEquals(Manifest.permission.POST_NOTIFICATIONS,
				shadowOf(start()).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		assertNull(shadowOf(start()).getLastRequestedPermission());
	}

	@Test
	public void contentIsPaddedBySystemBarInsets() {
		View content = start().findViewById(android.R.id.content);
		// Insets.of takes left, top, right and bottom, so the padding must come back as 1, 2, 3, 4
		// in that order.
		content.dispatchApplyWindowInsets(new WindowInsets.Builder()
				.setSystemWindowInsets(Insets.of(1, 2, 3, 4)).build());
		assertEquals(List.of(1, 2, 3, 4), List.of(content.getPaddingLeft(), content.getPaddingTop(),
				content.getPaddingRight(), content.getPaddingBottom()));
	}

	@Test
	public void pageStartReturnsHomeAndRereadsCookieUnderServiceUrl() {
		MainActivity activity = start();
		WebViewClient client = web(activity).getWebViewClient();
		// Either marker anywhere in a started URL sends the WebView back to serviceUrl, with or
		// without a query string.
		for (String marker : new String[] {"auth/complete", "pg/finish"}) {
			activity.webView.loadUrl("https://pg.example/other");
			client.onPageStarted(activity.webView, "https://pg.example/" + marker + "?x=1", null);
			assertEquals(activity.serviceUrl, web(activity).getLastLoadedUrl());
		}
		// A page start outside serviceUrl that has no marker changes neither the loaded URL nor
		// the agent. A page start under serviceUrl rereads the cookie; with no login cookie set,
		// the agent becomes pcUserAgent.
		activity.webView.getSettings().setUserAgentString("custom");
		activity.webView.loadUrl("https://pg.example/other");
		client.onPageStarted(activity.webView, "https://pg.example/page", null);
		assertEquals("https://pg.example/other", web(activity).getLastLoadedUrl());
		assertEquals("custom", activity.webView.getSettings().getUserAgentString());
		client.onPageStarted(activity.webView, activity.serviceUrl + "mypage", null);
		assertEquals(activity.pcUserAgent, activity.webView.getSettings().getUserAgentString());
	}

	@Test
	public void linksOutGoToOtherAppsOrTheStore() {
		MainActivity activity = start();
		WebView webView = activity.webView;
		WebViewClient client = web(activity).getWebViewClient();
		// Drains anything started during setup, so later getNextStartedActivity calls return only
		// what the clicks launched.
		shadowOf(activity).getNextStartedActivity();

		assertTrue(client.shouldOverrideUrlLoading(webView, "intent://scan/#Intent;scheme=zxing;package=com.example.scan;end"));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("zxing://scan/", started.getDataString());
		assertEquals("com.example.scan", started.getPackage());
		assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertNull(started.getComponent());

		shadowOf(app).checkActivities(true);
		ComponentName store = new ComponentName("com.example.store", "com.example.store.Details");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
		IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
		market.addCategory(Intent.CATEGORY_DEFAULT);
		market.addDataScheme("market");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, market);
		String[][] fallbacks = {
				{"intent://scan/#Intent;scheme=zxing;package=com.example.scan;end", "com.example.scan"},
				{"nidlogin://access", "com.nhn.android.search"},
				{"kakaolink://send", "com.kakao.talk"}};
		for (String[] fallback : fallbacks) {
			assertTrue(client.shouldOverrideUrlLoading(webView, fallback[0]));
			assertEquals("market://details?id=" + fallback[1],
					shadowOf(activity).getNextStartedActivity().getDataString());
		}

		// A scheme with no known package and nothing that resolves still counts as handled, but
		// only a toast appears.
		assertTrue(client.shouldOverrideUrlLoading(webView, "unknownapp://open"));
		assertNotNull(ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// With resolution checks off, the Instagram link opens outside the app and the WebView
		// stays at serviceUrl. A link on the site's own domain returns false, so the WebView loads
		// it.
		shadowOf(app).checkActivities(false);
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.instagram.com/demoapp"));
		assertEquals("https://www.instagram.com/demoapp", shadowOf(activity).getNextStartedActivity().getDataString());
		assertEquals(activity.serviceUrl, web(activity).getLastLoadedUrl());
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.demoapp.example/shop"));
	}

	@Test
	public void backKeyLeavesHomeOnSecondPressAndGoesBackElsewhere() {
		MainActivity activity = start();
		// On the home page, the first back press only shows a toast. The second press finishes the
		// activity.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertNotNull(ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());

		activity = start();
		// Away from home, back uses the WebView history when there is any. Otherwise it reloads
		// serviceUrl instead of finishing.
		activity.webView.loadUrl(activity.serviceUrl + "shop");
		web(activity).setCanGoBack(true);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(1, web(activity).getGoBackInvocations());
		web(activity).setCanGoBack(false);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(activity.serviceUrl, web(activity).getLastLoadedUrl());
		assertFalse(activity.isFinishing());

		activity = start();
		// A fresh WebView that has loaded nothing is treated like the home page, so two presses
		// finish the activity.
		activity.webView = new WebView(activity);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void fullscreenVideoCoversDecorUntilHidden() {
		MainActivity activity = start();
		WebChromeClient chrome = web(activity).getWebChromeClient();
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		int uiBefore = decor.getSystemUiVisibility();
		int childrenBefore = decor.getChildCount();
		List<String> hidden = new ArrayList<>();
		View video = new View(activity);

		// The video is placed in a container added to the decor view. The screen turns landscape
		// and the UI flags become exactly the three immersive flags.
		chrome.onShowCustomView(video, () -> hidden.add("first"));
		assertEquals(decor, video.getParent().getParent());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		int immersive = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		assertEquals(immersive, decor.getSystemUiVisibility());

		// A second show while one is already showing is refused: its callback runs at once, and
		// only one container is added.
		chrome.onShowCustomView(new View(activity), () -> hidden.add("second"));
		assertEquals(List.of("second"), hidden);
		assertEquals(childrenBefore + 1, decor.getChildCount());

		// Hiding removes the container and restores both the earlier UI flags and portrait. Only
		// then does the first view's callback run, which gives the order second, first.
		chrome.onHideCustomView();
		assertEquals(childrenBefore, decor.getChildCount());
		assertEquals(uiBefore, decor.getSystemUiVisibility());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertEquals(List.of("second", "first"), hidden);
	}

	@Test
	public void popupWindowGetsNewWebViewThroughTransport() {
		MainActivity activity = start();
		List<Message> delivered = new ArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper(), msg -> delivered.add(msg));
		WebView.WebViewTransport transport = activity.webView.new WebViewTransport();
		Message message = Message.obtain(handler, 0, transport);

		// onCreateWindow returns true and puts a new WebView with JavaScript enabled into the
		// transport. It then sends the message, which is delivered once after the looper idles.
		assertTrue(web(activity).getWebChromeClient().onCreateWindow(activity.webView, false, true, message));
		WebView popup = transport.getWebView();
		assertTrue(popup != activity.webView && popup.getSettings().getJavaScriptEnabled());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, delivered.size());
	}
}
