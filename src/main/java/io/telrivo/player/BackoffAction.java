package io.telrivo.player;

/**
 * Whether to stop or to back off after a failure.
 */
public enum BackoffAction { STOP, BACKOFF }
