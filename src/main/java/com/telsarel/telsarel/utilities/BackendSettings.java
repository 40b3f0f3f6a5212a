/*
 * Holds the backend root URL that the API client builders read when they are constructed. It is
 * public and mutable, so code can point the clients elsewhere before building them.
 */
package com.telsarel.telsarel.utilities;

/**
 * The one setting that holds the backend's root URL: every API client reads it. A run points it
 * at the backend on this machine (system property telsarel.backend.url, or set by the caller).
 */
public final class BackendSettings {

    /**
     * volatile makes a write on one thread visible to builders created on other threads. It is
     * read when a builder is made, so clients already built keep their URL.
     */
    public static volatile String rootUrl = System.getProperty("telsarel.backend.url", "http://localhost:8080/_ah/api/");

    private BackendSettings() {
    }
}
