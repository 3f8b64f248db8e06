// Stand-in for the Firebase app object: the push service and Play services can't be had here.
package com.google.firebase;

public class FirebaseApp {

	private static final FirebaseApp DEFAULT_APP = new FirebaseApp();

	public static FirebaseApp getInstance() {
		return DEFAULT_APP;
	}
}
