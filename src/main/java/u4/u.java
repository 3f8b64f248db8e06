package u4;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/** The push-key request's body: the given bytes, of the given length and content type. */
public class u extends RequestBody {

	private final int length;
	private final MediaType contentType;
	private final byte[] bytes;

	public u(int length, MediaType contentType, byte[] bytes) {
		this.length = length;
		this.contentType = contentType;
		this.bytes = bytes;
	}

	@Override
	public MediaType contentType() {
		return contentType;
	}

	@Override
	public long contentLength() {
		return length;
	}

	@Override
	public void writeTo(BufferedSink sink) throws IOException {
		sink.write(bytes, 0, length);
	}
}
