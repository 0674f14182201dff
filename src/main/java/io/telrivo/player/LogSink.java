/*
 * The log sink that Logger.log takes; it has no members, so implementing it only adds a type.
 */
package io.telrivo.player;

public interface LogSink {}
