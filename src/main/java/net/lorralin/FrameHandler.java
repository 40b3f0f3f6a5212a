/*
 * Per-stream callbacks for received HTTP/2 request headers, response headers, stream resets and
 * data, using OkHttp's header and error types and an Okio source for payloads. DEFAULT implements
 * them all and returns true from each boolean one.
 */
package net.lorralin;

import java.io.IOException;
import java.util.List;

import okhttp3.internal.http2.ErrorCode;
import okhttp3.internal.http2.Header;
import okio.BufferedSource;

/**
 * callback interface
 */
public interface FrameHandler {
  boolean onRequest(int streamId, List<Header> requestHeaders);
  boolean onHeaders(int streamId, List<Header> responseHeaders, boolean last);
  void onRstStream(int streamId, ErrorCode errorCode);
  boolean onData(int streamId, BufferedSource inFinished, int length, boolean last) throws IOException;
  /** Accepts every stream and skips all received data. */
  FrameHandler DEFAULT = new FrameHandler() {
    @Override public boolean onRequest(int streamId, List<Header> requestHeaders) {
      return true;
    }

    @Override public boolean onHeaders(int streamId, List<Header> responseHeaders, boolean last) {
      return true;
    }

    @Override public void onRstStream(int streamId, ErrorCode errorCode) {
    }

    @Override public boolean onData(int streamId, BufferedSource inFinished, int length, boolean last)
        throws IOException {
      // Consumes the payload bytes even though they are discarded, so the source is left at the
      // end of this frame's data.
      inFinished.skip(length);
      return true;
    }
  };
}
