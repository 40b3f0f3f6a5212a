package net.jalvovia;

import java.io.IOException;

import httpclient.HttpClient;
import httpclient.Interceptor;
import httpclient.Request;
import httpclient.Response;
import pipeline.RealChain;

/**
 * Opens a stream through the chain's stream allocation and passes it on to the
 * next step of the chain. New connections are health-checked unless the
 * request is a GET.
 */
public final class BridgeInterceptor implements Interceptor {
	public final HttpClient client;

	public BridgeInterceptor(HttpClient client) {
		this.client = client;
	}

	@Override
	public Response intercept(Chain chain) throws IOException {
		RealChain realChain = (RealChain) chain;
		Request request = realChain.request();
		StreamAllocation streamAllocation = realChain.streamAllocation();

		boolean healthCheckNewConnections = !request.method().equals("GET");

		return realChain.proceed(request, streamAllocation,
				streamAllocation.newStream(client, chain, healthCheckNewConnections), streamAllocation.connection());
	}
}
