/*
 * Runs MainActivity under Robolectric against a MockWebServer that speaks HTTPS with a freshly
 * made certificate for api.demoapp.example. A temporary PKCS12 trust store holding only that
 * certificate, plus a default ProxySelector that sends every URI to the server, make the app's
 * outgoing requests arrive there. One test checks how the WebView user agent follows the login
 * cookie. The other reads the push-key POST that a JWT token cookie triggers. The activity is
 * built only after the trust and proxy settings are in place.
 */
package com.norvibex.hearheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The push-key host is reached through a local TLS tunnel proxy; nothing leaves this machine. */
@RunWith(RobolectricTestRunner.class)
public class LoginCookieTest {

	/**
	 * Three dot-separated parts, whose middle is URL-safe, unpadded Base64 of a small JSON object.
	 * StartApp reuses this constant as its login token.
	 */
	static final String JWT = "eyJhbGciOiJIUzI1NiJ9." + Base64.getUrlEncoder().withoutPadding()
			.encodeToString("{\"sub\":\"demo\",\"name\":\"user?\"}".getBytes()) + ".sig";

	private final MockWebServer server = new MockWebServer();
	/**
	 * ProxySelector.setDefault is JVM-wide, so the original selector is kept here for stopServer
	 * to put back.
	 */
	private final ProxySelector defaultSelector = ProxySelector.getDefault();
	private MainActivity activity;

	@Before
	public void startServerAndApp() throws Exception {
		// The subject alternative name matches the push-key host, so hostname checks pass even
		// though the socket really goes to the local server.
		HeldCertificate certificate = new HeldCertificate.Builder()
				.addSubjectAlternativeName("api.demoapp.example").build();
		// With the second argument true, the server acts as a tunnel proxy: it answers CONNECT
		// first and then switches to TLS.
		server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build()
				.sslSocketFactory(), true);
		server.start();
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		// Loading with null input creates an empty store, which then receives the one certificate.
		trusted.load(null, null);
		trusted.setCertificateEntry("api", certificate.certificate());
		File trustStore = File.createTempFile("trust", ".p12");
		trustStore.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(trustStore)) {
			trusted.store(out, "secret".toCharArray());
		}
		System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "secret");
		// Every URI, whatever its host, resolves to the mock server's proxy address.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return List.of(server.toProxyAddress());
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void stopServer() throws IOException {
		ProxySelector.setDefault(defaultSelector);
		server.shutdown();
	}

	/**
	 * Stores the cookie under serviceUrl, asks the activity to reread it, and returns the user
	 * agent that results.
	 */
	private String agentFor(String cookie) {
		CookieManager.getInstance().setCookie(activity.serviceUrl, cookie);
		activity.updateUserAgentFromCookie(activity.serviceUrl);
		return activity.webView.getSettings().getUserAgentString();
	}

	/**
	 * Polls at most 200 times, about 10 s at 50 ms each. Every round idles the main looper so
	 * posted callbacks run, then waits for a recorded request. It returns null if no POST arrives.
	 */
	private RecordedRequest awaitPushKeyPost() throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			RecordedRequest request = server.takeRequest(50, TimeUnit.MILLISECONDS);
			// The tunnel's CONNECT requests are recorded too, and they are skipped here.
			if (request != null && request.getMethod().equals("POST")) {
				return request;
			}
		}
		return null;
	}

	@Test
	public void userAgentFollowsTheLoginCookie() {
		assertEquals(activity.pcUserAgent, activity.webView.getSettings().getUserAgentString());
		// Resetting to "custom" before each call shows whether the call itself rewrote the agent.
		// A cookie with no token, or an opaque token, gives pcUserAgent. A token whose middle part
		// isn't Base64 leaves the agent untouched.
		activity.webView.getSettings().setUserAgentString("custom");
		assertEquals(activity.pcUserAgent, agentFor("session=1"));
		activity.webView.getSettings().setUserAgentString("custom");
		assertEquals(activity.pcUserAgent, agentFor("token=opaque"));
		activity.webView.getSettings().setUserAgentString("custom");
		assertEquals("custom", agentFor("token=a.!!not-base64!!.c"));
		assertEquals(activity.mobileUserAgent, agentFor("token=" + JWT));
	}

	@Test
	public void loginRegistersThePushKey() throws Exception {
		// Each exchange uses two queued responses: one answers CONNECT and upgrades to TLS, the
		// other answers the POST. Two pairs cover the first registration and the repeat at the
		// end.
		server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END));
		server.enqueue(new MockResponse().setBody("{\"result\":\"ok\"}"));
		server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END));
		server.enqueue(new MockResponse().setBody("{\"result\":\"ok\"}"));
		agentFor("token=" + JWT);
		RecordedRequest post = awaitPushKeyPost();
		assertNotNull(post);
		assertEquals("/api/v2/user/pushkey", post.getPath());
		assertEquals("application/json; charset=utf-8", post.getHeader("Content-Type"));
		assertEquals(activity.mobileUserAgent, post.getHeader("User-Agent"));
		assertEquals(JWT, post.getHeader("token"));
		JSONObject body = new JSONObject(post.getBody().readUtf8());
		// The stub keeps its token after the first lookup, so the test reads back the value that
		// was sent.
		assertEquals(FirebaseMessaging.getInstance(FirebaseApp.getInstance()).lookUpToken(), body.getString("pushkey"));
		assertEquals("1.6.20", body.getString("version"));

		// Rereading the same cookie posts again, and the test expects a different android_key in
		// the second body.
		activity.updateUserAgentFromCookie(activity.serviceUrl);
		JSONObject second = new JSONObject(awaitPushKeyPost().getBody().readUtf8());
		assertNotEquals(body.getString("android_key"), second.getString("android_key"));
	}
}
