/*
 * Checks library code that runs on a plain JVM: the task helpers, the util.security encoders, the
 * QR barcode generator and the net packages built on OkHttp internals. Most checks compare against
 * an independent reference rather than against fixed outputs of the code under test. The
 * references are the JDK's Cipher and Base64, ZXing's QR reader, a real SSL socket and a local
 * HttpServer.
 */
package libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.UnknownServiceException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

import barcode.BarcodeGenerator;
import net.jalvovia.BridgeInterceptor;
import net.jalvovia.ConnectionSpecSelector;
import net.lorralin.FrameHandler;
import okhttp3.Address;
import okhttp3.Call;
import okhttp3.ConnectionSpec;
import okhttp3.EventListener;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.TlsVersion;
import okhttp3.internal.connection.StreamAllocation;
import okhttp3.internal.http.CallServerInterceptor;
import okhttp3.internal.http.RealInterceptorChain;
import okio.Buffer;
import org.junit.Test;
import taskimpl.TaskImpl;
import tasks.Task2;
import tasks.TaskCompletionSource;
import tasks.Tasks;
import util.security.Base64;
import util.security.CryptoUtils;
import util.security.DigestUtils;

/** Library parts with no Android dependency: tasks, util.security, barcode, net. */
public class PlainLibsTest {

    /**
     * Casts to TaskImpl, so it fits only tasks that are TaskImpl instances. It then blocks until
     * the completion listener releases the latch, failing after five seconds. The returned task is
     * complete, so its result or exception can be read directly.
     */
    private static <T> TaskImpl<T> awaited(Task2<T> task) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        TaskImpl<T> impl = (TaskImpl<T>) task;
        impl.addOnCompleteListener(t -> done.countDown());
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return impl;
    }

    @Test
    public void callAsyncCompletesWithValueOrException() throws Exception {
        // The value 42 comes back boxed, and a thrown exception is kept as the very same object,
        // checked with assertSame.
        assertEquals(Integer.valueOf(42), awaited(Tasks.callAsync(() -> 42)).getResult());
        IOException boom = new IOException("boom");
        assertSame(boom, awaited(Tasks.<String>callAsync(() -> { throw boom; })).getException());
    }

    @Test
    public void taskCompletionSourceCompletesItsTask() throws Exception {
        TaskCompletionSource<String> ok = new TaskCompletionSource<>();
        ok.setResult("done");
        assertEquals("done", awaited(ok.getTask()).getResult());
        TaskCompletionSource<String> failed = new TaskCompletionSource<>();
        Exception e = new IllegalStateException();
        failed.setException(e);
        assertSame(e, awaited(failed.getTask()).getException());
    }

    @Test
    public void aesPadsKeyWithSpacesAndGivesHex() throws Exception {
        // The expected string is built with the JDK. The key secret is padded with spaces to 16
        // bytes for AES-128, and the 20-byte plaintext pads to two blocks, which gives 64
        // lowercase hex characters. encryptAes must pad the short key the same way itself.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("secret          ".getBytes(), "AES"));
        StringBuilder hex = new StringBuilder();
        for (byte b : cipher.doFinal("1700000000000a=1&b=2".getBytes())) hex.append(String.format("%02x", b));
        assertEquals(hex.toString(), CryptoUtils.encryptAes("1700000000000a=1&b=2", "secret"));
    }

    @Test
    public void md5HexAndBase64() {
        // toHexString gives uppercase hex. The loop's inputs of 1, 2, 3 and 11 bytes cover Base64
        // output ending in two padding characters, one and none.
        MessageDigest md5 = DigestUtils.getMd5Digest();
        assertEquals("900150983CD24FB0D6963F7D28E17F72", DigestUtils.toHexString(md5.digest("abc".getBytes())));
        for (String s : new String[]{"a", "ab", "abc", "hello world"}) {
            assertEquals(java.util.Base64.getEncoder().encodeToString(s.getBytes()), Base64.encodeString(s));
        }
    }

    @Test
    public void barcodeGeneratorEncodesReadableQr() throws Exception {
        // writer and encode are used from an instance initialiser of an anonymous subclass, with
        // writer set before encode runs; the one-element array carries the matrix out.
        final BitMatrix[] out = new BitMatrix[1];
        new BarcodeGenerator() {
            {
                writer = new QRCodeWriter();
                out[0] = encode("TELSAREL-12345");
            }
        };
        BitMatrix m = out[0];
        assertEquals(125, m.getWidth());
        // Set modules become opaque black pixels and unset ones opaque white, stored row by row at
        // y * width + x. Decoding that image must give back the encoded text.
        int[] pixels = new int[m.getWidth() * m.getHeight()];
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++)
                pixels[y * m.getWidth() + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
        RGBLuminanceSource source = new RGBLuminanceSource(m.getWidth(), m.getHeight(), pixels);
        assertEquals("TELSAREL-12345",
                new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
    }

    @Test
    public void connectionSpecSelectorPicksCompatibleSpecAndFallsBack() throws Exception {
        new OkHttpClient(); // sets up okhttp3.internal.Internal.instance
        SSLSocket socket = (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket();
        ConnectionSpec tls12 = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).tlsVersions(TlsVersion.TLS_1_2).build();
        // The selector tries its specs in list order, and the first call picks MODERN_TLS. A
        // handshake failure is then recoverable because a spec remains, so the next call takes the
        // TLS 1.2 one. After that, a second handshake failure is not recoverable, since nothing is
        // left to try. A ProtocolException is not recoverable even with specs left.
        ConnectionSpecSelector selector = new ConnectionSpecSelector(Arrays.asList(ConnectionSpec.MODERN_TLS, tls12));
        assertSame(ConnectionSpec.MODERN_TLS, selector.configureSecureSocket(socket));
        assertFalse(selector.isRecoverableFailure(new ProtocolException()));
        assertTrue(selector.isRecoverableFailure(new SSLHandshakeException("handshake")));
        assertSame(tls12, selector.configureSecureSocket(socket));
        assertFalse(selector.isRecoverableFailure(new SSLHandshakeException("handshake")));
        // With only the cleartext spec, nothing fits a TLS socket, and configureSecureSocket
        // throws UnknownServiceException.
        try {
            new ConnectionSpecSelector(Collections.singletonList(ConnectionSpec.CLEARTEXT)).configureSecureSocket(socket);
            fail();
        } catch (UnknownServiceException expected) {
        }
    }

    @Test
    public void bridgeInterceptorOpensStreamForNextStep() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress. Every path
        // answers 200 with the two-byte body ok.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "ok".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        try {
            OkHttpClient client = new OkHttpClient();
            HttpUrl url = HttpUrl.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/");
            Request request = new Request.Builder().url(url).header("Host", url.host() + ":" + url.port()).build();
            // The Address is built from the client's own settings with no SSL socket factory,
            // hostname verifier or certificate pinner, as the URL is plain http.
            Address address = new Address(url.host(), url.port(), client.dns(), client.socketFactory(), null, null,
                    null, client.proxyAuthenticator(), client.proxy(), client.protocols(), client.connectionSpecs(),
                    client.proxySelector());
            Call call = client.newCall(request);
            StreamAllocation streams = new StreamAllocation(client.connectionPool(), address, call, EventListener.NONE, null);
            // The chain starts at index 0 with no codec or connection, so the test expects
            // BridgeInterceptor to open the stream through StreamAllocation before
            // CallServerInterceptor writes the request. The three 5000s are the connect, read and
            // write timeouts in milliseconds.
            Interceptor[] steps = {new BridgeInterceptor(client), new CallServerInterceptor(false)};
            Response response = new RealInterceptorChain(Arrays.asList(steps), streams, null, null, 0, request, call,
                    EventListener.NONE, 5000, 5000, 5000).proceed(request);
            assertEquals(200, response.code());
            assertEquals("ok", response.body().string());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void defaultFrameHandlerSkipsTheFrameData() throws Exception {
        // Given a length of 4 over the six bytes abcdef, the default handler returns true and
        // reads past exactly four of them, leaving ef.
        Buffer data = new Buffer().writeUtf8("abcdef");
        assertTrue(FrameHandler.DEFAULT.onData(3, data, 4, true));
        assertEquals("ef", data.readUtf8());
    }
}
