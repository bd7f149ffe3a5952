package com.garrovo.v3;

public final class PlaybackUiPolicy {
    private PlaybackUiPolicy(){}
    /** Returns the controller timeout in milliseconds for compact/full mode. */
    public static int controllerTimeoutMs(boolean compact){return compact?1500:5000;}
}
