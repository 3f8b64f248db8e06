/*
 * Hosts the service's web front end in a portrait WebView and adds native behaviour around it.
 * onCreate picks the test or production address from the version code, configures the WebView,
 * asks for notification permission on newer Android and loads the page. A chrome client handles
 * popup windows and full-screen video. A view client sends certain return pages back home and
 * hands non-web links to other apps. updateUserAgentFromCookie runs at launch and on page starts
 * under the service address: it reads the login cookie, picks a desktop or mobile user agent, and
 * once a token parses, posts the Firebase messaging token to the backend with OkHttp.
 */
package com.norvibex.hearheart;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;
import com.google.firebase.messaging.FirebaseMessaging;

import common.IndexedRunnable;

import java.nio.charset.Charset;
import java.util.UUID;

import network.PushKeyCallback;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

	/**
	 * Assigned in onCreate before updateUserAgentFromCookie is first called, which reads cookies
	 * through it.
	 */
	public CookieManager cookieManager;

	/**
	 * Milliseconds of the last back press on the start page; starting at 0 means the first press
	 * always falls outside the two-second window.
	 */
	public long lastBackPressTime = 0;

	/**
	 * Set once in onCreate; it is the home page, the target of every redirect below and the page
	 * the back key treats as the start.
	 */
	public String serviceUrl;

	public WebView webView;

	/**
	 * pcUserAgent is applied when no usable login token is found; mobileUserAgent is applied once
	 * a token payload parses as JSON and is also sent with the push-key request.
	 */
	public String pcUserAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/92.0.4515.159 Safari/537.36 V DEMO_APP/v1.6.20";
	public String mobileUserAgent = "Mozilla/5.0 (Linux; Android 4.4.2; sdk Build/KK) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36 DEMO_APP/v1.6.20";

	/**
	 * Created as a field initializer because result launchers must be registered before the
	 * activity starts; the result callback is empty, so the user's answer changes nothing here.
	 */
	public final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
			new ActivityResultContracts.RequestPermission(),
			isGranted -> {
			});

	/**
	 * Passed to getPackageInfo to ask for no optional package details; only versionCode is read.
	 */
	public static final int NO_FLAGS = 0;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Becomes 1 only for test builds, and later decides whether WebView remote debugging is
		// turned on.
		int isTestApp = 0;

		// 상태바 아이콘을 어둡게 표시
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

		String prodServiceUrl = getString(R.string.prod_service_url);
		String testServiceUrl = getString(R.string.test_service_url);

		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), NO_FLAGS);
			int versionCode = packageInfo.versionCode;

			// Odd version codes select the test server and even ones production, e.g. 15 gives the
			// test URL, 16 the production URL.
			if (versionCode % 2 != 0) {
				// 테스트 앱
				this.serviceUrl = testServiceUrl;
				isTestApp = 1;
			} else {
				// 운영 앱
				this.serviceUrl = prodServiceUrl;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// If the package lookup fails, production is used and isTestApp stays 0.
			this.serviceUrl = prodServiceUrl;
		}

		// Must come before findViewById, which looks the WebView up in this layout.
		setContentView(R.layout.activity_main);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		cookieManager = CookieManager.getInstance();

		webView = findViewById(R.id.webView);

		// Keeps the display awake for as long as this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// WebView 설정
		webView.getSettings().setJavaScriptEnabled(true);
		// DOM storage and database storage let the page keep its own local data between loads.
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setVisibility(View.VISIBLE);

		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setBlockNetworkImage(false);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setSupportMultipleWindows(false);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setRenderPriority(android.webkit.WebSettings.RenderPriority.HIGH);
		webView.getSettings().setLayoutAlgorithm(android.webkit.WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webView.getSettings().setEnableSmoothTransition(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.getSettings().setAllowFileAccess(true);

		// setWebContentsDebuggingEnabled is static, so it applies to every WebView in the process,
		// not just this one.
		if (isTestApp != 0) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
		// POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); older versions
		// skip the prompt.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
			}
		}
		webView.loadUrl(serviceUrl);

		// Runs once at launch with the service address so the user agent and push registration are
		// attempted right away; onPageStarted repeats it for later loads.
		updateUserAgentFromCookie(serviceUrl);

		webView.setWebChromeClient(new WebChromeClient() {
			// customView is non-null exactly while full-screen video is shown; the saved
			// orientation and UI flags are restored when it is hidden.
			private View customView;
			private FrameLayout customViewContainer;
			private WebChromeClient.CustomViewCallback customViewCallback;
			private int originalOrientation;
			private int originalUiVisibility;

			@Override
			public void onCloseWindow(WebView window) {
				super.onCloseWindow(window);

			}

			// The new WebView gets JavaScript and this same chrome client, is handed back through
			// the WebViewTransport in resultMsg, and sending the message completes creation; true
			// tells WebView a window was supplied.
			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
				// If a popup window is requested, create a new WebView

				WebView newWebView = new WebView(MainActivity.this);
				newWebView.getSettings().setJavaScriptEnabled(true);
				newWebView.setWebChromeClient(this);
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(newWebView);
				resultMsg.sendToTarget();
				return true;
			}

			@Override
			public void onHideCustomView() {
				// Nothing is shown, so there is nothing to remove or restore.
				if (customView == null) {
					return;
				}

				FrameLayout decor = (FrameLayout) getWindow().getDecorView();
				decor.removeView(customViewContainer);
				customViewContainer = null;
				customView = null;

				// 원래의 뷰 복원
				getWindow().getDecorView().setSystemUiVisibility(originalUiVisibility);
				setRequestedOrientation(originalOrientation);
				customViewCallback.onCustomViewHidden();
				customViewCallback = null;
			}

			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				// 이미 비디오가 재생 중인 경우 처리
				if (customView != null) {
					// A second request while video is already full screen is declined at once
					// through its own callback.
					callback.onCustomViewHidden();
					return;
				}

				// 풀스크린 비디오 재생
				customView = view;
				// Saved before any change so onHideCustomView can put them back.
				originalUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
				originalOrientation = getRequestedOrientation();
				customViewCallback = callback;

				// The container is laid over the whole decor view, covering the WebView until it
				// is removed.
				FrameLayout decor = (FrameLayout) getWindow().getDecorView();
				customViewContainer = new FrameLayout(MainActivity.this);
				customViewContainer.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				customViewContainer.addView(customView, new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				decor.addView(customViewContainer, new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

				getWindow().getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_FULLSCREEN
								| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				);
				// Video is forced to landscape; onHideCustomView reverts to the saved orientation.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		});

		// 액션바 숨기기
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// WebView가 페이지 로딩을 시작할 때 호출

				Log.d("WEBAPP", "onPageStarted url: " + url);

				// 특정 URL을 포함하면 서비스 첫 화면으로 이동
				if (url.contains("auth/complete")) {
					// The first matching fragment replaces the load with a fresh load of
					// serviceUrl; the serviceUrl check below still runs for the original URL.
					webView.loadUrl(serviceUrl);
				} else if (url.contains("pg/cancel")) {
					webView.loadUrl(serviceUrl);
				} else if (url.contains("cancel.do")) {
					webView.loadUrl(serviceUrl);
				} else if (url.contains("pg/finish")) {
					webView.loadUrl(serviceUrl);
				}
				else if (url.contains("static/chunks/pages")) {
					webView.loadUrl(serviceUrl);
				}

				// A substring test, so every address under the service, such as serviceUrl
				// followed by a path, re-reads the cookie on each page start.
				if (url.contains(serviceUrl)) {
					// 해당 URL로 접속하면서 유저 에이전트를 설정
					updateUserAgentFromCookie(serviceUrl);
				}

				super.onPageStarted(view, url, favicon);
			}

			// Three outcomes: non-web schemes go to other apps, listed social sites open
			// externally, and everything else is loaded by the WebView.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// URL 로딩을 가로채거나 수정하려면 이 메서드를 사용
				// true를 반환하면 새로운 URL은 로드되지 않음
				// false를 반환하면 정상적으로 로드됨
				Log.d("WEBAPP", "shouldOverrideUrlLoading url : " + url);
				// Any URL not beginning with http: or https: is turned into an Intent; this branch
				// always returns true, so the WebView never loads it.
				if (!url.startsWith("http:")
						&& !url.startsWith("https:")) {

					// Can use Intent Scheme & Custom Scheme
					Intent intent = null;
					try {
						// Intent 추출
						if (url.startsWith("market://")
								|| url.startsWith("intent:kakaolink://")
								|| url.startsWith("android-app://")
								|| url.startsWith("line://")) {
							// These prefixes are parsed with the android-app flag; intent: style
							// links use the intent-scheme flag, and any other scheme becomes a
							// plain VIEW intent.
							intent = Intent.parseUri(url, Intent.URI_ANDROID_APP_SCHEME);
						} else {
							if (url.startsWith("intent://")) { // Intent Scheme
								Log.d("WEBAPP", "url: " + url + ", INTENT_SCHEME: " + Intent.URI_INTENT_SCHEME);
								intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
							} else if (url.startsWith("intent:hdcard")) {
								Log.d("WEBAPP", "url: " + url + ",현대카드 INTENT_SCHEME: " + Intent.URI_INTENT_SCHEME);
								intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
							} else if (url.startsWith("nidlogin://")) {
								intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
							} else {
								intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							}
						}
						// Adding BROWSABLE and clearing component and selector means the intent
						// resolves only to browsable activities, not to an explicit component
						// named in the link.
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						intent.setSelector(null);
						// Intent 실행
						Log.d("WEBAPP", "@@@@@@@@@@@트라이 에서 시작 " + url);
						// parseUri can throw URISyntaxException and startActivity throws
						// ActivityNotFoundException when no app handles it; both land in the catch
						// below.
						startActivity(intent);
						return true;
					} catch (Exception e) {
						Log.d("WEBAPP", "@@@@@@@@@@@캐치 에서 시작" + url);
						// intent 추출 실패 or 실행 오류
						if (intent != null && intent.getPackage() != null) { // Intent Scheme에서만 Package 추출
							// 앱 실행 실패 -> 마켓으로 이동
							String packageName = intent.getPackage();
							String marketLaunch = "market://details?id=" + packageName;
							Intent intentMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(marketLaunch));
							startActivity(intentMarket);
						} else {
							// Custom Scheme (ex : naversearchapp://..., smartxpay-transfer://...)
							Uri uri = Uri.parse(url);
							Intent intentMarket;
							if ("nidlogin".equals(uri.getScheme())) {
								intentMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.nhn.android.search"));
							} else if ("kakaolink".equals(uri.getScheme())
									|| url.startsWith("intent:kakaolink://")
							) {
								intentMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kakao.talk"));
							} else if ("intent".equals(uri.getScheme())
									|| url.startsWith("#Intent;action=com.kakao.talk.intent.action.CAPRI_LOGGED_IN_ACTIVITY")) {
								if (url.startsWith("intent:hdcardappcardansimclick")) {
									intentMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.hyundaicard.appcard"));
								} else {
									intentMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kakao.talk"));
								}
							} else {
								Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();

								return true;
							}
							startActivity(intentMarket);
						}
					}
					return true;
				} else if (url.contains("twitter.com") || url.contains("youtube.com/@demoapp") || url.contains("facebook.com") ||
						url.contains("instagram.com") || url.contains("tiktok.com") || url.contains("blog.naver.com")) {
					// Links containing one of these site names are opened by an external app
					// through a VIEW intent instead of the WebView.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
					return true;
				}
				super.shouldOverrideUrlLoading(view, url);

				// Returning false lets the WebView load the URL itself.
				return false; // WebView가 URL을 로딩합니다.
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// WebView가 페이지 로딩을 완료했을 때 호출
				Log.d("WEBAPP", "onPageFinished url: " + url);

				super.onPageFinished(view, url);
			}

		});
		// Pads the content root by the system bar insets so the page is not drawn under the status
		// or navigation bar; insets are returned unconsumed.
		View rootView = findViewById(android.R.id.content);
		if (rootView != null) {
			rootView.setOnApplyWindowInsetsListener((v, insets) -> {
				applySystemInsets(v, insets);
				return insets;
			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 뒤로 버튼 클릭시 확인 로직 START
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			Log.d("WEBAPP", "뒤로가기 현재 url: " + webView.getUrl());
			// This is a whole-string, case-insensitive comparison, so a trailing slash or a query
			// string counts as a different page. With no page committed yet, it is the first page.
			if (webView.getUrl() == null || webView.getUrl().equalsIgnoreCase(serviceUrl)) {
				// 첫화면에서는 두 번 클릭 후 종료되도록 START
				if (System.currentTimeMillis() > lastBackPressTime + 2000) {
					// Outside the window, this press is recorded and the user warned; e.g. a press
					// at 10000 ms followed by one at 11500 ms exits, one at 12500 ms warns again.
					lastBackPressTime = System.currentTimeMillis();

					Toast.makeText(MainActivity.this, "'뒤로' 버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT).show();
					return true;
				} else if (System.currentTimeMillis() <= lastBackPressTime + 2000) {
					// A second press within two seconds sends the task to the background and
					// finishes the activity; the key is still reported as handled.
					moveTaskToBack(true);
					finish();
				}
				// 첫화면에서는 두 번 클릭 후 종료되도록 END
			} else {
				// 첫화면이 아닌 경우 이전 페이지로 이동
				Log.d("WEBAPP", "화면 뒤로가기 실행");
				// With no history, e.g. after a redirect replaced the page, the home page is
				// reloaded instead of leaving the app.
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					Log.d("WEBAPP", "뒤로 갈 수 없음");
					webView.loadUrl(serviceUrl);
				}
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
		// 뒤로 버튼 클릭 시 확인 로직 END
	}

	/**
	 * Reads cookies for url and sets the user agent: no cookie, no token cookie or a token without
	 * a dot gives the desktop agent; a token whose second part decodes to JSON gives the mobile
	 * agent and starts push registration. A decode or JSON error is logged and leaves the agent as
	 * it was.
	 */
	public void updateUserAgentFromCookie(String url) {

        Log.d("WEBAPP", "getCookie: " + url);
        String cookies = cookieManager.getCookie(url);
        Log.d("WEBAPP", "COOKIES: " + (cookies != null ? "present" : "null"));

		if (cookies != null) {
			// 쿠키에서 토큰 추출
			String token = null;
			// Cookies come as one string separated by semicolons, e.g. "a=1; token=xx.yy.zz"
			// yields "token=xx.yy.zz" after trimming, and substring(6) gives "xx.yy.zz".
			for (String cookie : cookies.split(";")) {
				cookie = cookie.trim();
				if (cookie.startsWith("token=")) {
					// Only the first token cookie counts; an empty value "token=" gives "", which
					// splits into one part and takes the desktop path.
					token = cookie.substring(6); // "token=" 이후의 값 추출
					break;
				}
			}

			if (token != null) {
				try {
					// JWT 토큰의 Payload 부분 디코딩
					String[] tokenParts = token.split("\\.");
					if (tokenParts.length < 2) {
						Log.d("WEBAPP", "token 이 JWT 형식이 아님. 미로그인 상태로 처리.");
						webView.getSettings().setUserAgentString(pcUserAgent);
						return;
					}

					// The middle part of a dot-separated token, e.g. "yy" in "xx.yy.zz", is
					// decoded with the URL-safe Base64 alphabet; bad input throws and reaches the
					// catch below.
					byte[] decodedBytes = android.util.Base64.decode(tokenParts[1], android.util.Base64.URL_SAFE);
					String payload = new String(decodedBytes);

					// Payload를 JSON 객체로 변환
					JSONObject jsonPayload = new JSONObject(payload);
					Log.d("WEBAPP", "Token Payload: " + jsonPayload.toString());

					// Set only after the payload parsed as JSON, so a malformed token never
					// switches to the mobile agent.
					webView.getSettings().setUserAgentString(mobileUserAgent);
					Log.d("WEBAPP", "full agent: " + mobileUserAgent);
					Log.d("WEBAPP", "로그인이 완료되어 모바일 에이전트로 변경.");

					Intent intent = getIntent();
					if (intent != null) {
						String test = intent.getStringExtra("test");
						if (test != null) {
							Log.d("FCM_TEST", test);
						}
					}

					// FCM 토큰 조회
					FirebaseMessaging messaging;
					// Uses the instance-id provider's token task when present; otherwise
					// IndexedRunnable is run on the messaging init executor with the completion
					// source, and the source's task is awaited.
					synchronized (FirebaseMessaging.class) {
						messaging = FirebaseMessaging.getInstance(FirebaseApp.getInstance());
					}
					FirebaseInstanceIdInternal iid = messaging.iid;
					Task<String> tokenTask;
					if (iid != null) {
						tokenTask = iid.getTokenTask();
					} else {
						TaskCompletionSource<String> tokenSource = new TaskCompletionSource<>();
						messaging.initExecutor.execute(new IndexedRunnable(messaging, 5, tokenSource));
						tokenTask = tokenSource.getTask();
					}
					// Copied into a final local so the anonymous listener can capture it.
					String cookieToken = token;
					tokenTask.addOnCompleteListener(new OnCompleteListener<String>() {
								@Override
								public void onComplete(Task<String> task) {
									// A failed token lookup is only logged; nothing is retried.
									if (!task.isSuccessful()) {
										Log.d("WEBAPP", "FCM TOKEN 조회 실패");
										return;
									}
									// Get new FCM registration token
									String fcmToken = task.getResult();
									Log.d("WEBAPP", "FCM TOKEN: " + fcmToken);

									String url = "https://api.demoapp.example/api/v2/user/pushkey";

									// userAgent와 로그인 토큰으로 pushkey 등록 요청
									String userAgent = mobileUserAgent;
									String usertoken = cookieToken;

									// A fresh random UUID is generated on every call, so each
									// registration sends a different android_key.
									String android_key = UUID.randomUUID().toString();
									String appVer = "1.6.20";

									Log.d("WEBAPP", "PostRequestTask value URL: " + url);
									Log.d("WEBAPP", "PostRequestTask value userAgent: " + userAgent);
									Log.d("WEBAPP", "PostRequestTask value usertoken: [masked]");
									Log.d("WEBAPP", "PostRequestTask value fcmToken: " + fcmToken);
									Log.d("WEBAPP", "PostRequestTask value appVer: " + appVer);
									Log.d("WEBAPP", "PostRequestTask value android_key: " + android_key);
									OkHttpClient httpClient = new OkHttpClient();

									String jsonBody = String.format("{\"pushkey\": \"%s\", \"version\": \"%s\", \"android_key\": \"%s\"}", fcmToken, appVer, android_key);
									Log.d("WEBAPP", "sendPostRequest json: " + jsonBody);

									// JSON 요청 본문 생성 (charset 이 없으면 utf-8 지정)
									MediaType contentType = MediaType.parse("application/json; charset=utf-8");
									Charset charset = Util.UTF_8;
									if (contentType != null) {
										Charset contentCharset = contentType.charset();
										if (contentCharset == null) {
											contentType = MediaType.parse(contentType + "; charset=utf-8");
										} else {
											charset = contentCharset;
										}
									}
									byte[] bytes = jsonBody.getBytes(charset);
									int length = bytes.length;
									// The whole encoded array, from offset 0 to its length,
									// becomes the request body.
									RequestBody body = RequestBody.create(contentType, bytes, 0, length);

									// 요청 URL 파싱 (ws/wss 는 http/https 로 변환)
									Request.Builder requestBuilder = new Request.Builder();
									// HttpUrl.parse accepts only http and https, so websocket
									// schemes are mapped first; it returns null for anything it
									// cannot parse.
									if (url.regionMatches(true, 0, "ws:", 0, 3)) {
										url = "http:" + url.substring(3);
									} else if (url.regionMatches(true, 0, "wss:", 0, 4)) {
										url = "https:" + url.substring(4);
									}
									HttpUrl parsedUrl = HttpUrl.parse(url);
									if (parsedUrl == null) {
										// Thrown inside the listener, outside the surrounding try,
										// so the catch below does not see it.
										throw new IllegalArgumentException("unexpected url: " + url);
									}
									requestBuilder.url(parsedUrl);
									requestBuilder.method("POST", body);
									requestBuilder.addHeader("User-Agent", userAgent);
									// The login cookie's token is sent as a header named token,
									// alongside the mobile user agent.
									requestBuilder.addHeader("token", usertoken);
									Request request = requestBuilder.build();

									// Execute the request
									PushKeyCallback callback = new PushKeyCallback();
									// The call runs asynchronously on OkHttp's threads; the
									// response is handled by PushKeyCallback.
									httpClient.newCall(request).enqueue(callback);
								}
							});
				} catch (Exception e) {
					Log.e("WEBAPP", "Error parsing token payload: " + e.getMessage());
				}

			} else {

                // 쿠키에 토큰이 없을 때 PC 사이트로 변경
				Log.d("WEBAPP", "Token not found in cookies");
				// A cookie string without a token cookie counts as logged out.
				webView.getSettings().setUserAgentString(pcUserAgent);
				Log.d("WEBAPP", "미로그인 상태여서 PC에이전트로 변경.");

			}
		} else {
			// 쿠키가 없을 때 PC 사이트로 변경
			webView.getSettings().setUserAgentString(pcUserAgent);
			Log.d("WEBAPP", "쿠키 없음. 미로그인 상태여서 PC에이전트로 변경.");
		}
	}

	/**
	 * From API 30 (R) the insets are read as one Insets object, earlier through the per-side
	 * getters; either way, e.g. a 24 px status bar and 48 px navigation bar give padding 0, 24, 0,
	 * 48.
	 */
	public static void applySystemInsets(View view, WindowInsets insets) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			view.setPadding(
					insets.getSystemWindowInsets().left,
					insets.getSystemWindowInsets().top,
					insets.getSystemWindowInsets().right,
					insets.getSystemWindowInsets().bottom
			);
		} else {
			view.setPadding(
					insets.getSystemWindowInsetLeft(),
					insets.getSystemWindowInsetTop(),
					insets.getSystemWindowInsetRight(),
					insets.getSystemWindowInsetBottom()
			);
		}
	}
}
