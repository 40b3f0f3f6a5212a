/*
 * Downloads the bytes at a URL in one blocking call, so callers must run it off the main thread.
 * An HTTP error status gives null rather than an exception. The connection is always closed,
 * whether the method returns bytes, returns null or throws.
 */
package app.mapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a business image (background, logo or group button) to store with the membership.
 */
public final class ImageByteDecoder {

    private ImageByteDecoder() {
    }

    /** The bytes at the URL, or null when the server answers with an error status. */
    public static byte[] downloadBytes(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status of 400 or above, such as 404 or 500, returns before the body is read, so
            // the caller gets null.
            if (connection.getResponseCode() >= 400) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Copies the stream in 8 KB chunks until read gives -1 at the end, so the whole
                // body ends up in memory.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            }
        } finally {
            // Runs in finally, so the connection is released on the null return and when reading
            // throws.
            connection.disconnect();
        }
    }
}
