/*
 * Holds the server endpoints as static string constants in a class that cannot be instantiated.
 */
package com.garrovo.v3;

/**
 * Central server configuration. Single source of truth for the default
 * server endpoint.
 */
public final class ServerConfig {

    /**
     * Default server, reached over TLS.
     */
    public static final String DEFAULT_SERVER = "https://app-server.example";

    /**
     * Legacy plain-HTTP server addresses, with and without the explicit port.
     */
    public static final String LEGACY_SERVER = "http://203.0.113.42:8788";
    /**
     * As compile-time constants, these strings are inlined into the classes that use them, so
     * those classes need recompiling after a change here.
     */
    public static final String LEGACY_FALLBACK = "http://203.0.113.42";

    /**
     * The private constructor plus final class leaves only static access to the constants.
     */
    private ServerConfig() { /* not instantiable */ }
}
