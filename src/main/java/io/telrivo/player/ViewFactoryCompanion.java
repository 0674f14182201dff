/*
 * Declares an empty final class that has no members of its own.
 */
package io.telrivo.player;

public final class ViewFactoryCompanion {
}
