/*
 * Chooses TLS connection specs in list order across successive connection attempts and decides
 * whether a failed attempt may be retried with a later spec. configureSecureSocket takes the first
 * compatible spec at or after nextModeIndex, moves the index past it so a retry starts further on,
 * and records whether any later spec would also fit. isRecoverableFailure marks later attempts as
 * fallback and uses that record. Calls are expected to alternate: configure, then on failure ask
 * whether it is recoverable, then configure again.
 */
package net.jalvovia;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.net.UnknownServiceException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocket;

import okhttp3.ConnectionSpec;
import okhttp3.internal.Internal;

public final class ConnectionSpecSelector {
	private final List<ConnectionSpec> connectionSpecs;
	/**
	 * Index of the first spec not yet tried; it only grows, so each spec is tried at most once per
	 * selector.
	 */
	private int nextModeIndex = 0;
	private boolean isFallbackPossible;
	/**
	 * Set by the first failure and passed to apply, so every later configuration is made in
	 * fallback mode.
	 */
	private boolean isFallback;

	public ConnectionSpecSelector(List<ConnectionSpec> connectionSpecs) {
		this.connectionSpecs = connectionSpecs;
	}

	private boolean hasCompatibleLaterSpec(SSLSocket socket) {
		for (int i = nextModeIndex; i < connectionSpecs.size(); i++) {
			if (connectionSpecs.get(i).isCompatible(socket)) {
				return true;
			}
		}

		return false;
	}

	public ConnectionSpec configureSecureSocket(SSLSocket socket) throws IOException {
		ConnectionSpec configuration = null;
		// Example: specs [A, B, C] with nextModeIndex 0; A is incompatible and B compatible, so B
		// is chosen and the index becomes 2, so a retry starts at C.
		for (int i = nextModeIndex, size = connectionSpecs.size(); i < size; i++) {
			ConnectionSpec connectionSpec = connectionSpecs.get(i);
			if (connectionSpec.isCompatible(socket)) {
				configuration = connectionSpec;
				nextModeIndex = i + 1;
				break;
			}
		}

		if (configuration == null) {
			throw new UnknownServiceException("Unable to find acceptable protocols. isFallback=" + isFallback + ", modes=" + connectionSpecs + ", supported protocols=" + Arrays.toString(socket.getEnabledProtocols()));
		}

		// Computed after the index has moved, so only specs after the chosen one count.
		isFallbackPossible = hasCompatibleLaterSpec(socket);
		Internal.instance.apply(configuration, socket, isFallback);

		return configuration;
	}

	public boolean isRecoverableFailure(IOException e) {
		// Set before any check, so even an unrecoverable failure marks the next attempt as
		// fallback.
		isFallback = true;

		if (!isFallbackPossible) {
			return false;
		}

		if (e instanceof ProtocolException) {
			return false;
		}

		if (e instanceof InterruptedIOException) {
			return false;
		}

		if (e instanceof SSLHandshakeException) {
			// A handshake that failed on the certificate is not retried, since another spec would
			// present the same certificate.
			if (e.getCause() instanceof CertificateException) {
				return false;
			}
		}
		if (e instanceof SSLPeerUnverifiedException) {
			return false;
		}

		// Only TLS handshake and protocol errors are retried; any other IOException, such as a
		// plain socket error, returns false.
		boolean retryCause = (e instanceof SSLHandshakeException) || (e instanceof SSLProtocolException);
		return retryCause;
	}
}
