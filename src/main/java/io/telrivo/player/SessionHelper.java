/*
 * One shared instance of a b_2 subclass that adds no members.
 */
package io.telrivo.player;

public final class SessionHelper extends android.support.v4.media.session.b_2 {
    public static final SessionHelper INSTANCE = new SessionHelper();
}
