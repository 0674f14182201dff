package io.telrivo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.RendererCapabilities;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import media.decode.Mp3FrameHeader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

/** The audio part: volume, the view's audio renderer, software decoding, resampling, MP3 headers. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    @After
    public void disposeViews() {
        ViewHarness.disposeAll();
    }

    /** The view's player: the view keeps it in its own field and reports its volume in no event. */
    private static ExoPlayer player(ViewHarness h) throws Exception {
        Object view = h.activity.getFlutterEngine().getPlatformViewsController().getPlatformViewById(1);
        Field field = ExoVideoPlatformView.class.getDeclaredField("player");
        field.setAccessible(true);
        return (ExoPlayer) field.get(view);
    }

    @Test
    public void setVolumeTakesAClampedPercentage() throws Exception {
        ViewHarness h = new ViewHarness();
        h.view("open", Map.of("url", ViewHarness.clip("volume").getPath()));
        ViewHarness.settle(500);
        ExoPlayer player = player(h);
        assertEquals(1.0f, player.getVolume(), 0f);
        h.view("setVolume", Map.of("volume", 55));
        assertEquals(0.55f, player.getVolume(), 1e-6f);
        h.view("setVolume", Map.of("volume", 150));
        assertEquals(1.0f, player.getVolume(), 0f);
        h.view("setVolume", Map.of("volume", -5));
        assertEquals(0.0f, player.getVolume(), 0f);
    }

    private static void addDecoder(String name, String mimeType) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(mimeType, 48000, 2)).build())
                .build());
    }

    @Test
    public void viewsAudioRendererVetoesPassthroughFormatsAndAsksTheCodecsOtherwise() throws Exception {
        addDecoder("c2.test.aac.decoder", "audio/mp4a-latm");
        addDecoder("c2.test.ac3.decoder", "audio/ac3");
        ViewHarness h = new ViewHarness();
        ExoPlayer player = player(h);
        List<Renderer> audio = new ArrayList<>();
        for (int i = 0; i < player.getRendererCount(); i++) {
            if (player.getRenderer(i).getTrackType() == C.TRACK_TYPE_AUDIO) {
                audio.add(player.getRenderer(i));
            }
        }
        assertEquals(1, audio.size());
        assertTrue(audio.get(0) instanceof PassthroughAwareAudioRenderer);
        RendererCapabilities renderer = (RendererCapabilities) audio.get(0);
        // No audioPassthrough map was given, so ac3 is vetoed even though a decoder lists it.
        assertEquals(C.FORMAT_UNSUPPORTED_SUBTYPE, RendererCapabilities.getFormatSupport(
                renderer.supportsFormat(new Format(null, null, -1, null, "audio/ac3", 6))));
        assertEquals(C.FORMAT_HANDLED, RendererCapabilities.getFormatSupport(
                renderer.supportsFormat(new Format(null, null, -1, null, "audio/mp4a-latm", 2))));
        assertEquals(C.FORMAT_UNSUPPORTED_SUBTYPE, RendererCapabilities.getFormatSupport(
                renderer.supportsFormat(new Format(null, null, -1, null, "audio/opus", 2))));
    }

    /** Interleaved 16-bit little-endian stereo, both channels the same sine. */
    private static byte[] stereoSine(int frames, int sampleRate, double hz, double amplitude) {
        byte[] pcm = new byte[frames * 4];
        for (int i = 0; i < frames; i++) {
            short s = (short) Math.round(amplitude * 32767 * Math.sin(2 * Math.PI * hz * i / sampleRate));
            for (int ch = 0; ch < 2; ch++) {
                pcm[i * 4 + ch * 2] = (byte) s;
                pcm[i * 4 + ch * 2 + 1] = (byte) (s >> 8);
            }
        }
        return pcm;
    }

    /** A running bypass in tee mode at epoch 0; its error events go to events. */
    private static AudioBypass bypass(List<Map<?, ?>> events) {
        AudioBypass bypass = new AudioBypass(new AudioChunkCache(), new AudioTimestampProcessor(() -> 0L), event -> {
            events.add((Map<?, ?>) event);
            return kotlin.Unit.INSTANCE;
        }, null);
        bypass.running = true;
        bypass.mode = CacheMode.TEE;
        return bypass;
    }

    /** One chunk of epoch 0, timed at 2 s. */
    private static boolean decode(AudioBypass bypass, AudioResampler resampler, PcmAccumulator accumulator,
            Format format, byte[] data) {
        return AudioBypass.decodeFrame(bypass, new kotlin.jvm.internal.Ref.LongRef(),
                new kotlin.jvm.internal.Ref.ObjectRef(), resampler, accumulator, new kotlin.jvm.internal.Ref.ObjectRef(),
                new kotlin.jvm.internal.Ref.LongRef(), new EncodedChunk(0L, format, 2_000_000L, 0, data), 0L,
                CacheMode.TEE);
    }

    @Test
    public void rawPcmIsDecodedAndResampledFrom48kStereoTo16kMono() {
        List<Map<?, ?>> events = new ArrayList<>();
        AudioBypass bypass = bypass(events);
        AudioResampler resampler = new AudioResampler();
        PcmAccumulator accumulator = new PcmAccumulator();
        accumulator.sidecarBatchPcm = new float[4800];
        Format raw = new Format(null, null, -1, null, "audio/raw", 2);
        raw.sampleRate = 48000;
        raw.pcmEncoding = 2; // 16-bit PCM
        // 100 ms of a 1 kHz sine at 48 kHz goes through PcmDecoder and the resampler into the batch.
        assertTrue(decode(bypass, resampler, accumulator, raw, stereoSine(4800, 48000, 1000, 0.5)));
        // A third as many mono samples at 16 kHz, less the filter's half width (18 input samples)
        // held back for the next block.
        assertEquals(1594, accumulator.sidecarBatchSamples);
        assertEquals(2000, accumulator.sidecarBatchStartMs);
        // Output k lies at input sample 3k, so it is the same sine at 16 kHz (past the filter's start-up).
        for (int k = 20; k < accumulator.sidecarBatchSamples; k++) {
            assertEquals("sample " + k, 0.5 * Math.sin(2 * Math.PI * 1000 * k / 16000.0),
                    accumulator.sidecarBatchPcm[k], 0.01);
        }
        assertTrue(events.isEmpty());
    }

    @Test
    public void withoutFfmpegAnAc3ChunkReportsThatNoSoftwareDecoderOpened() {
        List<Map<?, ?>> events = new ArrayList<>();
        AudioBypass bypass = bypass(events);
        PcmAccumulator accumulator = new PcmAccumulator();
        accumulator.sidecarBatchPcm = new float[4800];
        Format ac3 = new Format(null, null, -1, null, "audio/ac3", 6);
        ac3.sampleRate = 48000;
        assertFalse(decode(bypass, new AudioResampler(), accumulator, ac3, new byte[1536]));
        assertEquals(1, events.size());
        assertEquals("audioBypass", events.get(0).get("type"));
        assertEquals("error", events.get(0).get("event"));
        assertEquals("Failed to initialize software decoder for audio/ac3", events.get(0).get("message"));
        // The ffmpeg decoder itself refuses the format and opens no session.
        FfmpegAudioDecoder ffmpeg = new FfmpegAudioDecoder();
        assertFalse(ffmpeg.supportsFormat(ac3));
        assertNull(ffmpeg.session);
    }

    @Test
    public void resamplerRestartsAtATimestampJumpAndRejectsPartialFrames() {
        AudioResampler resampler = new AudioResampler();
        resampler.decodePcm(stereoSine(4800, 48000, 1000, 0.5), 4800 * 4, 48000, 2, 2, 0L);
        // A block at the expected time continues from the samples given out so far (1594, held-back
        // input included in the next 1600).
        codec.DecodeResult next = resampler.decodePcm(stereoSine(4800, 48000, 1000, 0.5), 4800 * 4, 48000, 2, 2,
                100_000L);
        assertEquals(1600, next.samples.length);
        assertEquals(1594 * 1000 / 16000, next.ptsMs);
        // Expected next at 200 ms; a block at 500 ms is a jump: timing restarts at its stamp and the
        // filter is primed again.
        codec.DecodeResult jumped = resampler.decodePcm(stereoSine(4800, 48000, 1000, 0.5), 4800 * 4, 48000, 2, 2,
                500_000L);
        assertEquals(500, jumped.ptsMs);
        assertEquals(1594, jumped.samples.length);
        // Three bytes are less than one 16-bit stereo frame.
        assertEquals(AudioResampler.EMPTY_PACKET, resampler.decodePcm(new byte[3], 3, 48000, 2, 2, 600_000L));
    }

    @Test
    public void aCacheSideSampleSetsTheLoadersReadPositionInMicroseconds() throws Exception {
        AudioBypass bypass = bypass(new ArrayList<>());
        bypass.mode = CacheMode.DISK;
        ExtractorSession session = new ExtractorSession();
        CacheSideLoader loader = new CacheSideLoader(new CacheSource(), session, new LeadController(), null, null,
                new PacketFeeder(bypass, new AudioBypassStartRequest(0L, "u", null, null, null, true, 0L, "disk", false, null), 0),
                null, null, "cache-side");
        loader.start("u", null, null, 0L, 0L);
        // A queued sample at 1.5 s (the extractor's microseconds) of the session's track goes to the sink.
        session.seekTrack = 0;
        session.pendingSamples.addLast(new SessionSample(0, new Format(null, null, -1, null, "audio/raw", 2), 1_500_000L, 1, new byte[4]));
        session.readSample(null, new PacketSink(loader, 0L, new kotlin.jvm.internal.Ref.LongRef()));
        loader.stop();
        assertEquals(1, bypass.queue.size());
        assertEquals(1_500_000L, loader.lastReadUs.get());
    }

    @Test
    public void mp3FrameHeaderGivesBitrateAndSampleRate() {
        Mp3FrameHeader header = new Mp3FrameHeader();
        // FF FB 90 00: MPEG-1 Layer III, bitrate index 9, 44.1 kHz, no padding, stereo.
        assertTrue(header.parse(0xFFFB9000));
        assertEquals(128000, header.bitrate);
        assertEquals(44100, header.sampleRate);
        assertEquals(1152, header.samplesPerFrame);
        assertEquals(417, header.frameSize);
        assertEquals(2, header.channelCount);
        // MPEG-2 Layer III, bitrate index 8, sample-rate index 0 halved, padding, mono.
        assertTrue(header.parse(0xFFF380C0 | 1 << 9));
        assertEquals(64000, header.bitrate);
        assertEquals(22050, header.sampleRate);
        assertEquals(576, header.samplesPerFrame);
        assertEquals(72 * 64000 / 22050 + 1, header.frameSize);
        assertEquals(1, header.channelCount);
        // Bitrate index 15 is invalid: rejected, and the fields keep the last header's values.
        assertFalse(header.parse(0xFFFBF000));
        assertEquals(64000, header.bitrate);
    }
}
