/*
 * Opens the network stream for the current call and hands the request, stream allocation, new
 * stream and connection to the next interceptor in the OkHttp chain.
 */
package net.jalvovia;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.connection.StreamAllocation;
import okhttp3.internal.http.RealInterceptorChain;

/**
 * Opens a stream through the chain's stream allocation and passes it on to the
 * next step of the chain. New connections are health-checked unless the
 * request is a GET.
 */
public final class BridgeInterceptor implements Interceptor {
	public final OkHttpClient client;

	public BridgeInterceptor(OkHttpClient client) {
		this.client = client;
	}

	@Override
	public Response intercept(Chain chain) throws IOException {
		// The cast assumes OkHttp's own chain type; any other Chain implementation throws
		// ClassCastException here.
		RealInterceptorChain realChain = (RealInterceptorChain) chain;
		Request request = realChain.request();
		StreamAllocation streamAllocation = realChain.streamAllocation();

		// Only GET requests skip the health check, so every other method, such as POST, gets the
		// check.
		boolean healthCheckNewConnections = !request.method().equals("GET");

		// Java evaluates arguments left to right, so newStream runs before connection(), and
		// connection() returns the connection the stream was just opened on.
		return realChain.proceed(request, streamAllocation,
				streamAllocation.newStream(client, chain, healthCheckNewConnections), streamAllocation.connection());
	}
}
