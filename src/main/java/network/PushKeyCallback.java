/*
 * Logs the outcome of the push-key request under the WEBAPP tag: either the transport failure, or
 * the response status code followed by its body.
 */
package network;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/** Logs the answer to the push-key registration, or its failure. */
public class PushKeyCallback implements Callback {

	@Override
	public void onFailure(Call call, IOException e) {
		Log.e("WEBAPP", "pushkey request failed: " + e);
	}

	@Override
	public void onResponse(Call call, Response response) throws IOException {
		try {
			Log.d("WEBAPP", "pushkey response: " + response.code() + " " + response.body().string());
		} finally {
			// Closing in finally releases the response even when reading the body throws.
			response.close();
		}
	}
}
