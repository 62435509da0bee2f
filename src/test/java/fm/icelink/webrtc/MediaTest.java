/*
 * Tests local media capture, two loopback peers carrying PCM audio and JPEG video, and the parts
 * beneath them: resampler, PCM and JPEG codecs, RED with ULP FEC, and the jitter buffer. A Side
 * starts a LocalMediaStream over test capture providers, points its render-provider factories at a
 * fixed AudioSink and VideoSink, and initializes a link with an audio and a video stream. connect
 * negotiates two Sides, then waits until link up has attached senders to the local tracks. Media
 * then runs from one Side's capture provider over the link into the other Side's sinks, where take
 * reads it with a ten-second limit. Audio is checked by a constant sample level and video by the
 * colour of the middle pixel.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import fm.icelink.AcceptArgs;
import fm.icelink.CloseArgs;
import fm.icelink.CreateArgs;
import fm.icelink.Link;
import fm.icelink.LinkDownArgs;
import fm.icelink.OfferAnswer;
import fm.icelink.RTCPPacket;
import fm.icelink.RTPPacket;
import fm.icelink.Stream;

public class MediaTest {
    /**
     * Seconds for each take and latch wait; eventually also polls for about this long.
     */
    static final int wait = 10;

    static <T> T take(BlockingQueue<T> queue) throws Exception {
        T value = queue.poll(wait, TimeUnit.SECONDS);
        assertNotNull("timed out", value);
        return value;
    }

    /** 20 ms of 48 kHz stereo audio (one PCM packet), every sample the same. */
    static AudioBuffer tone(int value) {
        // At 48 kHz, 20 ms is 960 samples per channel; times 2 channels and 2 bytes per sample
        // that is 3840 bytes. Writing the value at every 2-byte step fills both channels.
        byte[] data = new byte[3840];
        for (int i = 0; i < data.length; i += 2) {
            SoundUtility.writePcmShort((short)value, data, i);
        }
        return new AudioBuffer(data);
    }

    /** The single value of every sample of the buffer, or fails. */
    static int level(AudioBuffer buffer) {
        // Reads only from the buffer's index over its length, so it works on a slice of a larger
        // array; any differing sample fails the assertion.
        int first = SoundUtility.readPcmShort(buffer.getData(), buffer.getIndex());
        for (int i = 0; i < buffer.getLength(); i += 2) {
            assertEquals(first, SoundUtility.readPcmShort(buffer.getData(), buffer.getIndex() + i));
        }
        return first;
    }

    /** Blue, green and red of the middle pixel of a BGR buffer. */
    static int[] middle(VideoBuffer buffer) {
        VideoPlane plane = buffer.getPlane();
        // Assumes packed rows of 3 bytes per pixel with no padding. For 160x120 the middle pixel
        // is row 60, column 80, at offset (60 * 160 + 80) * 3 = 29040.
        int i = plane.getIndex() + ((buffer.getHeight() / 2) * buffer.getWidth() + buffer.getWidth() / 2) * 3;
        // Masking with 0xFF maps the signed bytes to 0 to 255.
        return new int[] { plane.getData()[i] & 0xFF, plane.getData()[i + 1] & 0xFF, plane.getData()[i + 2] & 0xFF };
    }

    static class AudioSink extends AudioRenderProvider {
        final BlockingQueue<AudioBuffer> frames = new LinkedBlockingQueue<AudioBuffer>();
        /**
         * Set when the library tears the renderer down and read by the test thread after close,
         * hence volatile.
         */
        volatile boolean destroyed;
        public void initialize(AudioRenderInitializeArgs renderArgs) { }
        public void render(AudioBuffer buffer) { frames.add(buffer); }
        public void destroy() { destroyed = true; }
    }

    static class VideoSink extends VideoRenderProvider {
        final BlockingQueue<VideoBuffer> frames = new LinkedBlockingQueue<VideoBuffer>();
        public Object getControl() { return null; }
        public void initialize(VideoRenderInitializeArgs renderArgs) { }
        public void render(VideoBuffer buffer) { frames.add(buffer); }
        public void destroy() { }
    }

    /** Starts a local media stream over the providers; returns the success or failure args. */
    static Object start(LocalMediaStream stream, AudioCaptureProvider audio, VideoCaptureProvider video) throws Exception {
        // One slot is enough because start reports through exactly one of the two callbacks;
        // callers tell success from failure by the returned object's type.
        BlockingQueue<Object> result = new ArrayBlockingQueue<Object>(1);
        stream.setAudioCaptureProvider(audio);
        stream.setVideoCaptureProvider(video);
        LocalStartArgs args = new LocalStartArgs();
        args.setOnSuccess(result::add);
        args.setOnFailure(result::add);
        stream.start(args);
        return take(result);
    }

    @Test
    public void localMediaStartsClipsLoudAudioAndStops() throws Exception {
        LocalMediaStream stream = new LocalMediaStream();
        try {
            // Calling start on a stream that was never initialized must throw.
            stream.start(new LocalStartArgs());
            fail("started before initialize");
        }
        catch (Exception expected) {
        }
        stream.initialize();
        OutgoingAudioCaptureProvider audio = new OutgoingAudioCaptureProvider();
        OutgoingVideoCaptureProvider video = new OutgoingVideoCaptureProvider();
        assertTrue(start(stream, audio, video) instanceof LocalStartSuccessArgs);
        assertTrue(audio.getIsRunning() && video.getIsRunning());
        BlockingQueue<AudioFrameCapturedArgs> audioFrames = new LinkedBlockingQueue<AudioFrameCapturedArgs>();
        BlockingQueue<VideoFrameCapturedArgs> videoFrames = new LinkedBlockingQueue<VideoFrameCapturedArgs>();
        stream.addOnAudioCaptured((s, e) -> audioFrames.add(e));
        stream.addOnVideoCaptured((s, e) -> videoFrames.add(e));

        audio.addFrame(tone(1000));
        assertEquals(1000, level(take(audioFrames).getBuffer()));
        // A loud volume clips instead of wrapping.
        stream.setAudioVolume(100f);
        audio.addFrame(tone(1000));
        assertEquals(32767, level(take(audioFrames).getBuffer()));

        // The first captured frame also sets the stream's reported video width and height.
        video.addFrame(VideoBuffer.createRed(64, 48));
        assertEquals(64, take(videoFrames).getBuffer().getWidth());
        assertEquals(64, stream.getVideoWidth());
        assertEquals(48, stream.getVideoHeight());
        assertTrue(stream.muteVideo() && stream.getVideoIsMuted());
        assertTrue(stream.unmuteVideo());
        assertTrue(stream.muteVideoPreview() && stream.getVideoPreviewIsMuted());
        assertTrue(stream.unmuteVideoPreview());
        assertTrue(stream.pauseAudio() && stream.getAudioIsPaused());
        assertTrue(stream.resumeAudio() && !stream.getAudioIsPaused());

        CountDownLatch ended = new CountDownLatch(1);
        stream.addOnEnded(s -> ended.countDown());
        // Stopping fires ended, leaves no audio tracks and destroys both capture providers.
        stream.stop();
        assertTrue(ended.await(wait, TimeUnit.SECONDS));
        assertEquals(0, stream.getAudioTracks().length);
        assertTrue(audio.getIsDestroyed() && video.getIsDestroyed());

        // A device that will not start fails the whole start and drops both providers; a device
        // that never started is not stopped.
        AtomicInteger stops = new AtomicInteger();
        // Each start below fails on one device. The overridden stop counts calls, so the end can
        // check that the failing device was never stopped.
        LocalMediaStream failing = new LocalMediaStream();
        failing.initialize();
        Object result = start(failing, new OutgoingAudioCaptureProvider() {
            public boolean start() { return false; }
            public void stop() { stops.incrementAndGet(); }
        }, new OutgoingVideoCaptureProvider());
        assertTrue(result instanceof LocalStartFailureArgs);
        assertEquals("Could not access audio device. Audio device is unavailable.", ((LocalStartFailureArgs)result).getException().getMessage());
        // The failed audio start also leaves no video capture provider, even though that video
        // device was fine.
        assertNull(failing.getVideoCaptureProvider());
        failing = new LocalMediaStream();
        failing.initialize();
        result = start(failing, new OutgoingAudioCaptureProvider(), new OutgoingVideoCaptureProvider() {
            public boolean start() { return false; }
            public void stop() { stops.incrementAndGet(); }
        });
        assertEquals("Could not access video device. Video device is unavailable.", ((LocalStartFailureArgs)result).getException().getMessage());
        assertEquals(0, stops.get());
    }

    /** One peer: local media from test providers, an audio and a video stream, a link pinned to 127.0.0.1. */
    static class Side {
        final Link link = new Link();
        final LocalMediaStream local = new LocalMediaStream();
        final OutgoingAudioCaptureProvider audio = new OutgoingAudioCaptureProvider();
        final OutgoingVideoCaptureProvider video = new OutgoingVideoCaptureProvider();
        final AudioSink audioSink = new AudioSink();
        final VideoSink videoSink = new VideoSink();
        final CountDownLatch up = new CountDownLatch(1);
        final BlockingQueue<LinkDownArgs> down = new ArrayBlockingQueue<LinkDownArgs>(2);
        final BlockingQueue<OfferAnswer> offerAnswer = new ArrayBlockingQueue<OfferAnswer>(2);
        final BlockingQueue<Integer> payloadTypes = new LinkedBlockingQueue<Integer>();
        final AudioStream audioStream;
        final VideoStream videoStream;

        Side() throws Exception {
            local.initialize();
            // Every render provider the link asks for is this Side's sink, so whatever the remote
            // peer sends lands in these queues.
            local.setCreateAudioRenderProvider(e -> audioSink);
            local.setCreateVideoRenderProvider(e -> videoSink);
            // Local media must be running before the audio and video streams are built over it.
            assertTrue(start(local, audio, video) instanceof LocalStartSuccessArgs);
            audioStream = new AudioStream(local);
            videoStream = new VideoStream(local);
            link.addOnLocalAddresses(e -> e.setLocalAddresses(new String[] { "127.0.0.1" }));
            link.addOnUp(e -> up.countDown());
            link.addOnDown(down::add);
            // Records every received RTP payload type, so the FEC check can see which formats
            // actually arrived.
            link.addOnReceiveRTP(e -> payloadTypes.add((int)e.getPacket().getPayloadType()));
            CountDownLatch initialized = new CountDownLatch(1);
            // Stream order fixes the negotiated indices: audio is 0 and video is 1, which the FEC
            // check relies on.
            link.initialize(null, null, null, null, new Stream[] { audioStream, videoStream }, l -> initialized.countDown());
            assertTrue(initialized.await(wait, TimeUnit.SECONDS));
        }

        CreateArgs createArgs() {
            CreateArgs args = new CreateArgs();
            args.setOnSuccess(e -> offerAnswer.add(e.getOfferAnswer()));
            args.setOnFailure(e -> fail("create: " + e.getException()));
            return args;
        }

        /** Waits until link up has attached the senders to the local tracks. */
        void awaitSenders() throws Exception {
            // Senders are render providers attached to the local tracks some time after link up.
            // Until both exist, captured frames would not be sent.
            eventually(() -> local.getAudioTrack().getAudioRenders().length > 0 && local.getVideoTrack().getVideoRenders().length > 0);
        }
    }

    /**
     * The handshake matches DataTest's connect. It also waits for both Sides' senders, so the
     * first test frames are not lost.
     */
    static void connect(Side a, Side b) throws Exception {
        a.link.addOnCandidate(e -> addCandidate(b.link, e.getCandidate()));
        b.link.addOnCandidate(e -> addCandidate(a.link, e.getCandidate()));
        a.link.createOffer(a.createArgs());
        b.link.accept(new AcceptArgs(take(a.offerAnswer)));
        b.link.createAnswer(b.createArgs());
        a.link.accept(new AcceptArgs(take(b.offerAnswer)));
        assertTrue("a up", a.up.await(wait, TimeUnit.SECONDS));
        assertTrue("b up", b.up.await(wait, TimeUnit.SECONDS));
        a.awaitSenders();
        b.awaitSenders();
    }

    static void addCandidate(Link link, fm.icelink.Candidate candidate) {
        // Handler lambdas cannot throw checked exceptions, so a failure here is rethrown
        // unchecked.
        try {
            link.addRemoteCandidate(candidate);
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /** Sends a tone from a and returns the level b plays. */
    static int sendTone(Side a, Side b, int value) throws Exception {
        a.audio.addFrame(tone(value));
        return level(take(b.audioSink.frames));
    }

    /** Sends a red frame from a and returns the middle pixel b shows. */
    static int[] sendRed(Side a, Side b) throws Exception {
        a.video.addFrame(VideoBuffer.createRed(160, 120));
        VideoBuffer frame = take(b.videoSink.frames);
        // The frame must arrive at its sent size of 160x120 before its colour is checked.
        assertEquals(160, frame.getWidth());
        assertEquals(120, frame.getHeight());
        return middle(frame);
    }

    static boolean isRed(int[] bgr) {
        // Bounds are loose because JPEG is lossy: red above 200 with green and blue below 60 still
        // counts as red.
        return bgr[2] > 200 && bgr[1] < 60 && bgr[0] < 60;
    }

    @Test
    public void linksCarryPcmAudioAndJpegVideoWithFecAndCleanUpOnClose() throws Exception {
        // JPEG is registered before either Side exists, so both links' video streams can offer it
        // and agree on it.
        VideoStream.registerCodec(VideoStream.getJpegEncodingName(), 90000, VideoStream.getJpegPayloadType(), () -> new JpegCodec(), true);
        Side a = new Side();
        Side b = new Side();
        connect(a, b);

        // Audio and video, both ways.
        assertEquals(1000, sendTone(a, b, 1000));
        assertEquals(-2000, sendTone(b, a, -2000));
        assertTrue(isRed(sendRed(a, b)));
        assertTrue(isRed(sendRed(b, a)));

        // Reports of loss turn on FEC: video then travels as RED (with ULP FEC) and still plays.
        RemoteVideoRenderProvider sender = (RemoteVideoRenderProvider)a.local.getVideoTrack().getVideoRenders()[0];
        // Each report claims 64 of 256 packets lost, which is 25 percent. Three of them are enough
        // for the sender to turn FEC on.
        for (int i = 0; i < 3; i++) {
            sender.enqueueRtcpPackets(RTCPPacket.parseBytes(receiverReport(64)));
        }
        assertTrue(sender.getFecActive());
        // Cleared so that only packets sent after FEC started are checked.
        b.payloadTypes.clear();
        assertTrue(isRed(sendRed(a, b)));
        // The RED payload type comes from b's negotiated video stream (index 1) at 90 kHz. Finding
        // it among received types shows that video now arrives wrapped in RED.
        int redPayloadType = b.link.getNegotiatedStreams()[1].findFormat(VideoStream.getRedEncodingName(), 90000).getPayloadType();
        assertTrue(b.payloadTypes.contains(redPayloadType));

        // Closing the link ends the remote stream and detaches what link up attached.
        assertSame(b.videoSink, LinkExtensions.getLocalVideoRenderProvider(b.link));
        MediaStream remote = LinkExtensions.getInsertRemoteStream(b.link);
        CountDownLatch ended = new CountDownLatch(1);
        remote.addOnEnded(s -> ended.countDown());
        // Closing only a's link brings both links down, as the two down events show.
        a.link.close(new CloseArgs("done"));
        take(a.down);
        take(b.down);
        assertTrue(ended.await(wait, TimeUnit.SECONDS));
        // The close destroyed b's audio sink.
        assertTrue(b.audioSink.destroyed);
        // Detaching can finish after the down events, so these checks poll instead of asserting at
        // once.
        eventually(() -> a.local.getAudioTrack().getAudioRenders().length == 0 && a.local.getVideoTrack().getVideoRenders().length == 0);
        // muteRemoteAudio returning false and no local video render provider show that b's link
        // has let go of its remote audio and its sink.
        eventually(() -> !LinkExtensions.muteRemoteAudio(b.link) && LinkExtensions.getLocalVideoRenderProvider(b.link) == null);
    }

    static void eventually(java.util.function.BooleanSupplier condition) throws Exception {
        // Up to wait * 100 = 1000 polls 10 ms apart, about ten seconds; the final assert fails the
        // test if the condition never held.
        for (int i = 0; i < wait * 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** An RTCP receiver report (RFC 3550 6.4.2) with one block of the given fraction lost (of 256). */
    static byte[] receiverReport(int fractionLost) {
        byte[] report = new byte[32];
        // 0x81 is version 2 with one report block, and 201 is the receiver report type. A length
        // of 7 means (7 + 1) * 4 = 32 bytes. The reporter SSRC fills bytes 4 to 7 and the block
        // begins at byte 8, so byte 12 is its fraction lost.
        report[0] = (byte)0x81;
        report[1] = (byte)201;
        report[3] = 7;
        report[12] = (byte)fractionLost;
        return report;
    }

    @Test
    public void resamplerConvertsClockRatesAndChannels() throws Exception {
        // Stereo to mono averages the channels.
        byte[] stereo = new byte[8];
        SoundUtility.writePcmShort((short)100, stereo, 0);
        SoundUtility.writePcmShort((short)300, stereo, 2);
        SoundUtility.writePcmShort((short)-100, stereo, 4);
        SoundUtility.writePcmShort((short)-300, stereo, 6);
        AudioBuffer buffer = new AudioBuffer(stereo);
        // The frames (100, 300) and (-100, -300) average to 200 and -200, and the length halves
        // from 8 bytes to 4.
        assertTrue(Resampler.resampleAndConvert(buffer, null, 2, 1));
        assertEquals(4, buffer.getLength());
        assertEquals(200, SoundUtility.readPcmShort(buffer.getData(), 0));
        assertEquals(-200, SoundUtility.readPcmShort(buffer.getData(), 2));
        // Mono to stereo copies the channel.
        assertTrue(Resampler.resampleAndConvert(buffer, null, 1, 2));
        assertEquals(200, SoundUtility.readPcmShort(buffer.getData(), 2));
        // A channel count of zero is refused with false.
        assertFalse(Resampler.resampleAndConvert(buffer, null, 0, 2));

        // 48 kHz to 8 kHz over a ramp: one sample in six, and the next frame carries on the ramp.
        Resampler resampler = new Resampler(48000, 8000);
        ArrayList<Integer> out = new ArrayList<Integer>();
        // Each 480-sample frame of 48 kHz mono becomes 80 samples (160 bytes) by taking every
        // sixth input sample.
        for (int frame = 0; frame < 2; frame++) {
            byte[] ramp = new byte[960];
            for (int i = 0; i < 480; i++) {
                // The second frame carries the ramp on from 480. out holds 0, 6, 12 … 954 only if
                // the resampler keeps its position across calls.
                SoundUtility.writePcmShort((short)(frame * 480 + i), ramp, i * 2);
            }
            AudioBuffer b = new AudioBuffer(ramp);
            assertTrue(Resampler.resampleAndConvert(b, resampler, 1, 1));
            assertEquals(160, b.getLength());
            for (int i = 0; i < b.getLength(); i += 2) {
                out.add((int)SoundUtility.readPcmShort(b.getData(), b.getIndex() + i));
            }
        }
        for (int i = 0; i < out.size(); i++) {
            assertEquals(i * 6, (int)out.get(i));
        }

        // 8 kHz to 48 kHz interpolates between samples, across calls too.
        Resampler up = new Resampler(8000, 48000);
        byte[] two = new byte[4];
        SoundUtility.writePcmShort((short)0, two, 0);
        SoundUtility.writePcmShort((short)600, two, 2);
        // The inputs 0 and 600 give seven outputs, and output 1 is a sixth of the way up: 100.
        byte[] first = up.resample(two, 0, 4, 1);
        assertEquals(7, first.length / 2);
        assertEquals(100, SoundUtility.readPcmShort(first, 2));
        byte[] next = new byte[2];
        SoundUtility.writePcmShort((short)1200, next, 0);
        // The next input, 1200, carries on from 600. The first new output is 600 + 600 / 6 = 700,
        // which needs the previous call's last sample.
        byte[] second = up.resample(next, 0, 2, 1);
        assertEquals(700, SoundUtility.readPcmShort(second, 0));
    }

    @Test
    public void pcmCodecPacketsCapturedAudioAndStampsTimestamps() throws Exception {
        PcmCodec codec = new PcmCodec();
        assertTrue(codec.initialize(CodecUsage.Encoder, null, null, null, null, "L16", 48000, 2));
        // A second initialize on the same codec returns false.
        assertFalse(codec.initialize(CodecUsage.Encoder, null, null, null, null, "L16", 48000, 2));
        // 20 ms of 48 kHz stereo 16-bit audio is 960 * 2 * 2 = 3840 bytes.
        assertEquals(3840, codec.getPacketSize());
        byte[] captured = new byte[6000];
        new Random(1).nextBytes(captured);
        // 2000 bytes are held; the next 4000 complete one 3840-byte packet and leave 2160.
        assertNull(codec.encodeInternal(new AudioBuffer(captured, 0, 2000)));
        byte[][] packets = codec.encodeInternal(new AudioBuffer(captured, 2000, 4000));
        assertEquals(1, packets.length);
        // The packet is exactly the first 3840 captured bytes, in order across both calls.
        assertArrayEquals(java.util.Arrays.copyOf(captured, 3840), packets[0]);

        RTPPacket p1 = codec.packetize(packets[0])[0];
        RTPPacket p2 = codec.packetize(packets[0])[0];
        // Each packet moves the timestamp on by 960 ticks, which is 20 ms at 48 kHz.
        assertEquals(960, p2.getTimestamp() - p1.getTimestamp());
        assertTrue(p1.getSequenceNumber() < 0);
        AudioBuffer decoded = codec.decodeInternal(codec.depacketize(p1));
        assertArrayEquals(packets[0], java.util.Arrays.copyOfRange(decoded.getData(), decoded.getIndex(), decoded.getIndex() + decoded.getLength()));

        // A codec at 8 kHz mono gets the 48 kHz stereo capture resampled: 20 ms is 320 bytes.
        PcmCodec narrow = new PcmCodec();
        // The codec runs at 8 kHz mono while capture is 48 kHz stereo.
        narrow.initialize(CodecUsage.Encoder, null, null, null, null, "L16", 8000, 1);
        byte[][] narrowPackets = narrow.encodeInternal(tone(1234));
        assertEquals(1, narrowPackets.length);
        // 20 ms at 8 kHz mono is 160 samples, 320 bytes. The constant level survives both
        // resampling and downmixing.
        assertEquals(320, narrowPackets[0].length);
        assertEquals(1234, level(new AudioBuffer(narrowPackets[0])));
        codec.destroyInternal();
        // After destroyInternal the codec encodes nothing and returns null.
        assertNull(codec.encodeInternal(new AudioBuffer(captured)));
    }

    @Test
    public void jpegFramesRoundTripThroughFragmentsInAnyOrder() throws Exception {
        JpegCodec codec = new JpegCodec();
        codec.initialize(CodecUsage.Encoder, null, null, null, null, "JPEG");
        // A 64x48 red frame goes through encode and decode and comes back at full size as BGR.
        VideoBuffer red = codec.decodeInternal(codec.encodeInternal(VideoBuffer.createRed(64, 48)));
        assertEquals(64, red.getWidth());
        assertEquals(48, red.getHeight());
        assertEquals(VideoFormat.BGR, red.getFormat());
        assertTrue(isRed(middle(red)));
        // An I420 buffer is not encoded, so encodeInternal returns null.
        assertNull(codec.encodeInternal(new VideoBuffer(4, 4, new VideoPlane(new byte[24]), VideoFormat.I420)));

        // Noise makes a frame of several fragments; they come back whole in any order, once.
        byte[] noise = new byte[128 * 96 * 3];
        // Random noise compresses badly, so the JPEG is large enough to need more than two
        // fragments.
        new Random(2).nextBytes(noise);
        byte[] frame = codec.encodeInternal(new VideoBuffer(128, 96, new VideoPlane(noise), VideoFormat.BGR));
        RTPPacket[] packets = codec.packetize(frame);
        assertTrue(packets.length > 2);
        assertTrue(packets[packets.length - 1].getMarker());
        assertFalse(packets[0].getMarker());
        JpegCodec receiver = new JpegCodec();
        // Fragments fed from the last down to the second each return null. The first fragment
        // completes the set and returns the whole frame.
        for (int i = packets.length - 1; i > 0; i--) {
            assertNull(receiver.depacketize(packets[i]));
        }
        assertArrayEquals(frame, receiver.depacketize(packets[0]));
        // A fragment repeated after completion returns null, so a frame is delivered only once.
        assertNull(receiver.depacketize(packets[1]));
        assertEquals(128, receiver.decode(frame).getWidth());

        // A frame missing a fragment is dropped when the next frame starts.
        Thread.sleep(2);
        RTPPacket[] next = codec.packetize(frame);
        Thread.sleep(2);
        RTPPacket[] after = codec.packetize(frame);
        // next arrives without its first fragment and each of its fragments gives null. after
        // still comes back whole, so the incomplete frame neither blocks it nor mixes into it.
        for (int i = 1; i < next.length; i++) {
            assertNull(receiver.depacketize(next[i]));
        }
        byte[] completed = null;
        for (RTPPacket packet : after) {
            completed = receiver.depacketize(packet);
        }
        assertArrayEquals(frame, completed);
    }

    /** A media packet of the given sequence number with a payload of its own length. */
    static byte[] media(int sequenceNumber, boolean marker) {
        // Lengths vary with the sequence number: 100 gives 20 + 2 * 9 = 38 bytes and 101 gives 47.
        // Seeding with the number makes each payload reproducible.
        byte[] payload = new byte[20 + sequenceNumber % 7 * 9];
        new Random(sequenceNumber).nextBytes(payload);
        RTPPacket packet = new RTPPacket(payload);
        packet.setSequenceNumber(sequenceNumber);
        // All packets share timestamp, SSRC and payload type 26, like one video frame, and the
        // marker on the last one ends it.
        packet.setTimestamp(90000);
        packet.setSynchronizationSource(1234);
        packet.setPayloadType((byte)26);
        packet.setMarker(marker);
        return packet.getBytes();
    }

    @Test
    public void redWithUlpFecRecoversOneLostPacket() throws Exception {
        FecProducer producer = new FecProducer(new FecContext());
        FecProtectionParameters parameters = new FecProtectionParameters();
        parameters.setMaxFecFrames(1);
        parameters.setFecMaskType(FecMaskType.Random);
        // Uses one frame per FEC batch and a random mask; the second argument is 0.
        producer.setFecParameters(parameters, 0);
        ArrayList<byte[]> mediaPackets = new ArrayList<byte[]>();
        ArrayList<FecRedPacket> redPackets = new ArrayList<FecRedPacket>();
        for (int sequenceNumber = 100; sequenceNumber < 105; sequenceNumber++) {
            byte[] raw = media(sequenceNumber, sequenceNumber == 104);
            mediaPackets.add(raw);
            // 12 is the RTP header length and 96 the RED payload type. The RED copy is built
            // before the packet is fed to FEC.
            redPackets.add(producer.buildRedPacket(raw, raw.length - 12, 12, 96));
            assertTrue(producer.addRtpPacketAndGenerateFec(raw, raw.length - 12, 12));
            // FEC becomes available only when the marker packet, 104, closes the frame.
            assertEquals(sequenceNumber == 104, producer.getFecAvailable());
        }
        // Five packets at the default rate make two FEC packets: 100, 102, 104 and 101, 103.
        int fecSequenceNumber = 105;
        while (producer.getFecAvailable()) {
            // The arguments are the RED payload type 96, the ULP FEC payload type 97, the next
            // sequence number and the header length.
            redPackets.add(producer.getFecPacket(96, 97, fecSequenceNumber++, 12));
        }
        // The two FEC packets took sequence numbers 105 and 106.
        assertEquals(107, fecSequenceNumber);
        RTPPacket red = RTPPacket.parseBytes(redPackets.get(0).getData(), redPackets.get(0).getLength());
        assertEquals(96, red.getPayloadType());
        // A first payload byte of 26 with its top bit clear is a single RFC 2198 primary-block
        // header for payload type 26.
        assertEquals(26, red.getPayload()[0]);

        // Without 102, and without both 100 and 103 from different FEC packets.
        for (int[] lost : new int[][] { { 2 }, { 0, 3 } }) {
            ArrayList<byte[]> out = new ArrayList<byte[]>();
            // Each packet the receiver emits is copied, trimmed to its length.
            FecReceiver receiver = new FecReceiver(p -> out.add(java.util.Arrays.copyOf(p.getData(), p.getLength())));
            for (int i = 0; i < redPackets.size(); i++) {
                // lost holds indices into redPackets. Indices 0 to 4 are media 100 to 104 and 5
                // and 6 are the FEC packets, which matches the sequence number 100 + i passed
                // below.
                if (i != lost[0] && (lost.length == 1 || i != lost[1])) {
                    FecRedPacket packet = redPackets.get(i);
                    assertTrue(receiver.addReceivedRedPacket(12, 100 + i, packet.getData(), packet.getLength(), 97));
                    assertTrue(receiver.processReceivedFec());
                }
            }
            // Five outputs means every media packet was either passed through or rebuilt.
            assertEquals(5, out.size());
            for (byte[] expected : mediaPackets) {
                assertTrue(out.stream().anyMatch(p -> java.util.Arrays.equals(p, expected)));
            }
        }

        // Two lost under one FEC packet cannot be recovered, and nothing false comes out.
        ArrayList<byte[]> out = new ArrayList<byte[]>();
        FecReceiver receiver = new FecReceiver(p -> out.add(p.getData()));
        // Media 100 and 102 are both missing, and they share one FEC packet, so only the three
        // received media packets come out.
        for (int i : new int[] { 1, 3, 4, 5, 6 }) {
            receiver.addReceivedRedPacket(12, 100 + i, redPackets.get(i).getData(), redPackets.get(i).getLength(), 97);
        }
        receiver.processReceivedFec();
        assertEquals(3, out.size());

        // RFC 2198 redundant blocks before the primary one are skipped.
        byte[] raw = mediaPackets.get(0);
        // The layout is a 12-byte RTP header, a 4-byte redundant block header, a 1-byte primary
        // header, 3 redundant bytes, then the original payload.
        byte[] withRedundant = new byte[12 + 4 + 1 + 3 + raw.length - 12];
        System.arraycopy(raw, 0, withRedundant, 0, 12);
        // The redundant header has F set and payload type 26; bytes 13 to 15 hold a timestamp
        // offset of 0 and a block length of 3.
        withRedundant[12] = (byte)(0x80 | 26);
        withRedundant[15] = 3;
        // The primary header has F clear and payload type 26. The primary payload starts at byte
        // 20, after the 3 redundant bytes.
        withRedundant[16] = 26;
        System.arraycopy(raw, 12, withRedundant, 20, raw.length - 12);
        out.clear();
        receiver = new FecReceiver(p -> out.add(p.getData()));
        assertTrue(receiver.addReceivedRedPacket(12, 100, withRedundant, withRedundant.length, 97));
        receiver.processReceivedFec();
        // The output equals the original packet, so the redundant block was skipped.
        assertArrayEquals(raw, out.get(0));
        // At 14 bytes the block header is cut off, and the packet is refused.
        assertFalse(receiver.addReceivedRedPacket(12, 100, withRedundant, 14, 97));
    }

    static RTPPacket packet(int sequenceNumber, long timestamp) {
        RTPPacket packet = new RTPPacket();
        packet.setSequenceNumber(sequenceNumber);
        packet.setTimestamp(timestamp);
        return packet;
    }

    static int[] sequenceNumbers(RTPPacket[] packets) {
        int[] numbers = new int[packets.length];
        for (int i = 0; i < packets.length; i++) {
            numbers[i] = packets[i].getSequenceNumber();
        }
        return numbers;
    }

    @Test
    public void jitterBufferReleasesInSequenceOrder() throws Exception {
        // A 90 kHz buffer with a target of 10000 and a maximum of 300 ms. The large target keeps
        // the target-based release out of the first checks.
        RemoteCaptureJitterBuffer buffer = new RemoteCaptureJitterBuffer("video", 90000, 10000, 300);
        // The first packet is released at once.
        assertTrue(buffer.push(packet(65535, 0)));
        assertArrayEquals(new int[] { 65535 }, sequenceNumbers(buffer.pull()));
        // Sequence numbers wrap, so 0 follows 65535. That leaves 1 after a gap, and it is held.
        assertTrue(buffer.push(packet(1, 0)));
        assertArrayEquals(new int[0], sequenceNumbers(buffer.pull()));
        // A duplicate of a held packet is refused.
        assertFalse(buffer.push(packet(1, 0)));
        assertTrue(buffer.push(packet(0, 0)));
        assertArrayEquals(new int[] { 0, 1 }, sequenceNumbers(buffer.pull()));
        // 65535 was already released, so it is now late and refused.
        assertFalse("late", buffer.push(packet(65535, 0)));
        // A gap is given up once the held media spans the maximum length (300 ms at 90 kHz).
        assertTrue(buffer.push(packet(3, 9000)));
        assertArrayEquals(new int[0], sequenceNumbers(buffer.pull()));
        // The held span is 36000 - 9000 = 27000 ticks, 300 ms at 90 kHz, so the gap at 2 is given
        // up and 3 and 4 are released.
        assertTrue(buffer.push(packet(4, 9000 + 27000)));
        assertArrayEquals(new int[] { 3, 4 }, sequenceNumbers(buffer.pull()));
        // And once the oldest held packet has waited the target length.
        RemoteCaptureJitterBuffer quick = new RemoteCaptureJitterBuffer("audio", 48000, 0, 300);
        quick.push(packet(10, 0));
        quick.pull();
        quick.push(packet(12, 0));
        assertArrayEquals(new int[] { 12 }, sequenceNumbers(quick.pull()));
    }
}
