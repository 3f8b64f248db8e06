package common;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.messaging.FirebaseMessaging;

/** A Runnable that does the job its index names. */
public class IndexedRunnable implements Runnable {

	private final FirebaseMessaging messaging;
	private final int index;
	private final TaskCompletionSource<String> tokenSource;

	public IndexedRunnable(FirebaseMessaging messaging, int index, TaskCompletionSource<String> tokenSource) {
		this.messaging = messaging;
		this.index = index;
		this.tokenSource = tokenSource;
	}

	@Override
	public void run() {
		switch (index) {
			case 5:
				// Completes the source with the messaging token, or with the lookup's failure.
				try {
					tokenSource.setResult(messaging.lookUpToken());
				} catch (Exception e) {
					tokenSource.setException(e);
				}
				break;
		}
	}
}
