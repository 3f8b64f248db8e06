// Stand-in for Firebase Cloud Messaging: the push service and Play services can't be had here.
// It hands out this install's registration token, made once at random and then kept.
package com.google.firebase.messaging;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FirebaseMessaging {

	private static final FirebaseMessaging DEFAULT_INSTANCE = new FirebaseMessaging();

	/** There is no instance-id service, so callers look the token up through initExecutor. */
	public final FirebaseInstanceIdInternal iid = null;

	public final Executor initExecutor = Executors.newSingleThreadExecutor();

	private String token;

	public static FirebaseMessaging getInstance(FirebaseApp app) {
		return DEFAULT_INSTANCE;
	}

	public synchronized String lookUpToken() {
		if (token == null) {
			byte[] bytes = new byte[32];
			new SecureRandom().nextBytes(bytes);
			token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
		}
		return token;
	}
}
