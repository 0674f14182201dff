/*
 * Empty final class with no fields or methods.
 */
package io.telrivo.player;

public final class EmptyMarker {
}
