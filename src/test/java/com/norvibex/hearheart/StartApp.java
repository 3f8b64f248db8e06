package com.norvibex.hearheart;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start: launches MainActivity under Robolectric, then plays the site's login (a
 * token cookie and a page start under the service URL) and waits for the push-key answer or
 * failure. Not a test: surefire runs it only when asked with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws InterruptedException {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		CookieManager.getInstance().setCookie(activity.serviceUrl, "token=" + LoginCookieTest.JWT);
		shadowOf(activity.webView).getWebViewClient().onPageStarted(activity.webView, activity.serviceUrl, null);
		for (int i = 0; i < 300 && ShadowLog.getLogsForTag("WEBAPP").stream()
				.noneMatch(log -> log.msg.startsWith("pushkey ")); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}
}
