package io.telrivo.player;

public final class MediaSessionHelper extends android.support.v4.media.session.b_2 {
    public static final MediaSessionHelper INSTANCE = new MediaSessionHelper();
}
