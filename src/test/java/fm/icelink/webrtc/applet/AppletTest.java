package fm.icelink.webrtc.applet;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.github.sarxos.webcam.Webcam;

import fm.LogLevel;
import fm.icelink.stubs.StandInMixerProvider;
import fm.icelink.stubs.StandInWebcamDriver;
import fm.icelink.webrtc.AudioStream;
import fm.icelink.webrtc.DataChannelStream;
import fm.icelink.webrtc.LayoutScale;
import fm.icelink.webrtc.ReliableDataStream;
import fm.icelink.webrtc.SoundUtility;
import fm.icelink.webrtc.VideoSource;
import fm.icelink.webrtc.VideoStream;
import netscape.javascript.JSObject;

/**
 * Drives CoreApplet as a page does, with the stand-in camera and sound device. Needs a display
 * (xvfb-run).
 */
public class AppletTest {
    /**
     * Timeout in seconds: poll waits use it directly, await multiplies by 1000 for milliseconds,
     * and eventually multiplies by 100 ten-millisecond sleeps, so every wait comes to about 10 s.
     */
    static final int wait = 10;
    /**
     * Passed as the first scale to lms_create, which the tests expect to come back on the local
     * preview's frames; cover, the second, comes back on remote frames.
     */
    static final int contain = LayoutScale.Contain.getAssignedValue();
    static final int cover = LayoutScale.Cover.getAssignedValue();

    /** The page's side of the callbacks: records each call and hands it to the handler, if any. */
    static class Page extends JSObject {
        /**
         * Each entry is the callback name followed by its arguments, so entry[0] is always the
         * name.
         */
        final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<Object[]>();
        /**
         * May be null, in which case calls are only recorded.
         */
        final BiConsumer<String, Object[]> handler;

        Page() {
            this(null);
        }

        Page(BiConsumer<String, Object[]> handler) {
            this.handler = handler;
        }

        /**
         * Records the call before running the handler, so a test awaiting it sees it whatever the
         * handler does; always returns null to the applet.
         */
        public Object call(String name, Object... args) {
            Object[] call = new Object[args.length + 1];
            call[0] = name;
            System.arraycopy(args, 0, call, 1, args.length);
            calls.add(call);
            if (handler != null) {
                handler.accept(name, args);
            }
            return null;
        }

        /**
         * The remaining JSObject members do nothing, since the applet is only expected to call
         * back through call.
         */
        public Object eval(String script) { return null; }
        public Object getMember(String name) { return null; }
        public void setMember(String name, Object value) { }
        public void removeMember(String name) { }
        public Object getSlot(int index) { return null; }
        public void setSlot(int index, Object value) { }

        /** Waits for the next call of that name, passing others over; returns its arguments. */
        Object[] await(String name) throws Exception {
            // The deadline is fixed once, so skipping calls of other names does not stretch the
            // total wait beyond ten seconds.
            long end = System.currentTimeMillis() + wait * 1000;
            while (true) {
                // A negative remaining time makes poll return at once, so a passed deadline ends
                // in the null assertion below.
                Object[] call = calls.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                assertNotNull("no " + name, call);
                if (call[0].equals(name)) {
                    // Drops the name, leaving only the arguments the applet passed.
                    return Arrays.copyOfRange(call, 1, call.length);
                }
            }
        }
    }

    /** A page's video container: names its route id to the remoting server and reads frames. */
    static class Container implements AutoCloseable {
        final Socket socket;
        final DataInputStream in;
        int scale;

        /**
         * Connects on loopback and sends the route id as one newline-terminated UTF-8 line, which
         * the server matches against the id given to vrp_setLocalStream or vrp_setRemoteStream.
         */
        Container(int port, String routeId) throws Exception {
            socket = new Socket("127.0.0.1", port);
            // Makes a frame that never comes fail the read with a timeout instead of blocking the
            // test.
            socket.setSoTimeout(wait * 1000);
            socket.getOutputStream().write((routeId + "\n").getBytes(StandardCharsets.UTF_8));
            in = new DataInputStream(socket.getInputStream());
        }

        /**
         * Reads one frame: a big-endian int scale (kept in the scale field for the caller to
         * check), a big-endian int length, then that many bytes decoded by ImageIO.
         */
        BufferedImage next() throws Exception {
            scale = in.readInt();
            byte[] image = new byte[in.readInt()];
            in.readFully(image);
            return ImageIO.read(new ByteArrayInputStream(image));
        }

        /** Reads frames until one passes (at most a hundred). */
        BufferedImage next(Predicate<BufferedImage> test) throws Exception {
            // Caps the search at 100 frames, so a stream that never shows the wanted colour fails
            // instead of reading forever.
            for (int i = 0; i < 100; i++) {
                BufferedImage image = next();
                if (test.test(image)) {
                    return image;
                }
            }
            throw new AssertionError("no such frame");
        }

        public void close() throws Exception {
            socket.close();
        }
    }

    /**
     * Tests only the centre pixel; red above 200 and green and blue below 60, so pure 0xFF0000
     * passes and a scaled or compressed red still does.
     */
    static boolean red(BufferedImage image) {
        int rgb = image.getRGB(image.getWidth() / 2, image.getHeight() / 2);
        return (rgb >> 16 & 0xFF) > 200 && (rgb >> 8 & 0xFF) < 60 && (rgb & 0xFF) < 60;
    }

    static boolean black(BufferedImage image) {
        // The mask drops the low five bits of each channel, so any channel up to 31 counts as
        // black: 0x1F1F1F & 0xE0E0E0 is 0, while 0x202020 is not.
        return (image.getRGB(image.getWidth() / 2, image.getHeight() / 2) & 0xE0E0E0) == 0;
    }

    static void eventually(BooleanSupplier condition) throws Exception {
        // Checks every 10 ms for up to wait * 100 = 1000 tries, then asserts the condition once
        // more so a late success still passes.
        for (int i = 0; i < wait * 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The raw JSON of one field of a JSON object, as a page's JSON.parse would give it. */
    static String field(String json, String name) {
        // The builder doubles as the object the deserializer creates, and the callback appends the
        // raw JSON of the matching field; a missing field leaves an empty string. For
        // {"data":"hello b"} and "data" the result is "hello b" with its quotes.
        StringBuilder value = new StringBuilder();
        fm.Serializer.deserializeObject(json, () -> value, (v, n, valueJson) -> {
            if (name.equals(n)) {
                v.append(valueJson);
            }
        });
        return value.toString();
    }

    /**
     * Returns the name of the first callback lms_start makes, which the tests compare with
     * onSuccess or onFailure.
     */
    static String start(CoreApplet applet, String lms, String startArgsJson) throws Exception {
        Page page = new Page();
        applet.lms_start(lms, startArgsJson, page);
        Object[] call = page.calls.poll(wait, TimeUnit.SECONDS);
        assertNotNull("lms_start", call);
        return (String)call[0];
    }

    /** One page: an applet, local media, the four kinds of stream and a link. */
    static class Peer {
        final CoreApplet applet = new CoreApplet();
        final String lms;
        final String link;
        final String chat;
        final String files;
        final Page data = new Page();
        final Page reliable = new Page();
        final Page events;
        Peer other;

        /**
         * The channel descriptions are cached with their receiving pages before the streams are
         * created, and the link is initialised with all four stream ids; the constructor returns
         * only after onComplete.
         */
        Peer(int source, String startArgsJson, long ssrc) throws Exception {
            lms = applet.lms_create(contain, cover, source);
            assertEquals("onSuccess", start(applet, lms, startArgsJson));
            // The page names its channels: a data channel by its ssrc, a reliable one by identifier.
            chat = "{\"label\":\"chat\",\"ssrc\":" + ssrc + "}";
            files = "{\"label\":\"files\",\"identifier\":\"files-" + ssrc + "\"}";
            applet.dcs_cache(chat, data);
            applet.rds_cache(files, reliable);
            // The ids are serialized as a JSON string array for l_initialize below.
            String[] streams = { applet.as_create(lms, true), applet.vs_create(lms, true), applet.dcs_create(true), applet.rds_create() };
            link = applet.l_create();
            // Only loopback candidates go to the other page, so checks stay on 127.0.0.1.
            events = new Page((name, args) -> {
                // Each loopback candidate is handed straight to the other peer's link, using
                // other, which link() sets after both peers exist.
                if (name.equals("onCandidate") && ((String)args[0]).contains(" 127.0.0.1 ")) {
                    other.applet.l_addRemoteCandidate(other.link, field((String)args[0], "candidate"));
                }
            });
            // The four empty JSON arrays precede the stream list; onComplete is awaited on the
            // same events page that forwards candidates.
            applet.l_initialize(link, "[]", "[]", "[]", "[]", fm.Serializer.serializeStringArray(streams), events);
            events.await("onComplete");
        }

        /** Creates an offer or answer and returns the success args JSON, which accept takes as is. */
        String create(boolean offer) throws Exception {
            Page page = new Page();
            if (offer) {
                applet.l_createOffer(link, "{}", page);
            }
            else {
                applet.l_createAnswer(link, "{}", page);
            }
            return (String)page.await("onSuccess")[0];
        }

        void accept(String offerAnswer) throws Exception {
            Page page = new Page();
            applet.l_accept(link, offerAnswer, page);
            page.await("onSuccess");
        }
    }

    /** a sends the tone and camera video (scaled to 300x200); b its screen, no audio. */
    static Peer a;
    /**
     * Shared by all tests that call link(), so settings one test changes on them, such as volume,
     * must be put back.
     */
    static Peer b;

    @BeforeClass
    public static void devices() throws Exception {
        Webcam.setDriver(new StandInWebcamDriver());
        // Java Sound reads these properties as provider#name; with the provider left out, the
        // default lines are taken from the mixer of that name.
        System.setProperty("javax.sound.sampled.TargetDataLine", "#" + StandInMixerProvider.NAME);
        System.setProperty("javax.sound.sampled.SourceDataLine", "#" + StandInMixerProvider.NAME);
    }

    /**
     * Builds the pair only on first use: a offers, b accepts it and answers, a accepts the answer,
     * and both must report onUp before any test goes on.
     */
    static void link() throws Exception {
        if (a == null) {
            a = new Peer(VideoSource.Camera.getAssignedValue(), "{\"videoWidth\":300,\"videoHeight\":200}", 1111);
            b = new Peer(VideoSource.Screen.getAssignedValue(), "{\"audio\":false}", 2222);
            a.other = b;
            b.other = a;
            b.accept(a.create(true));
            a.accept(b.create(false));
            a.events.await("onUp");
            b.events.await("onUp");
        }
    }

    @AfterClass
    public static void close() throws Exception {
        if (a != null) {
            Page page = new Page();
            a.applet.l_close3(a.link, "{\"reason\":\"done\"}", page);
            page.await("onComplete");
            b.events.await("onDown");
            assertTrue(b.applet.l_getWasUp(b.link));
            assertTrue(a.applet.l_getHasClosed(a.link));
            a.applet.lms_stop(a.lms);
            b.applet.lms_stop(b.lms);
        }
    }

    @Test
    public void logLinesReachThePageAtItsLevel() throws Exception {
        CoreApplet applet = new CoreApplet();
        Page page = new Page();
        try {
            // At Debug, destroying an unknown local media stream is expected to log a debug line
            // that reaches the page.
            applet.attachLog(LogLevel.Debug.getAssignedValue(), page);
            applet.lms_destroy("none");
            assertTrue(((String)page.await("callback")[0]).endsWith("DEBUG Destroying LocalMediaStream."));
            // At Info the debug line from the second destroy is not passed on, so the first
            // callback awaited must be the info line.
            applet.attachLog(LogLevel.Info.getAssignedValue(), page);
            applet.lms_destroy("none");
            fm.Log.info("info line");
            assertTrue(((String)page.await("callback")[0]).endsWith("INFO info line"));
            // Once unloading, even an error line is expected not to reach the page within 100 ms.
            applet.setIsUnloading(true);
            fm.Log.error("while unloading");
            assertNull(page.calls.poll(100, TimeUnit.MILLISECONDS));
        }
        finally {
            // logProvider is static and shared with other tests, so its callback and level are
            // reset whatever happens here.
            BaseApplet.logProvider.setCallback(null);
            BaseApplet.logProvider.setLevel(LogLevel.Warn);
        }
    }

    /** The loudest sample of each frame the local media captures. */
    static BlockingQueue<int[]> capturedPeaks(String lms) {
        BlockingQueue<int[]> peaks = new LinkedBlockingQueue<int[]>();
        CoreApplet.lmsm.get(lms).addOnAudioCaptured((s, e) -> {
            int peak = 0;
            for (int i = 0; i < e.getBuffer().getLength(); i += 2) {
                peak = Math.max(peak, Math.abs(SoundUtility.readPcmShort(e.getBuffer().getData(), e.getBuffer().getIndex() + i)));
            }
            peaks.add(new int[] { peak, e.getBuffer().getLength() });
        });
        return peaks;
    }

    /**
     * Clears old frames and discards the next one, which may have been captured before the last
     * change, then returns the peak of the one after.
     */
    static int nextPeak(BlockingQueue<int[]> peaks) throws Exception {
        peaks.clear();
        peaks.poll(wait, TimeUnit.SECONDS);
        return peaks.poll(wait, TimeUnit.SECONDS)[0];
    }

    @Test
    public void localMediaStartsFromTheDevicesAndIsMutedScaledAndPreviewed() throws Exception {
        // Something red on the screen, for the screen source to show.
        JFrame window = new JFrame();
        // An undecorated window filling the screen makes the centre pixel that red() checks red in
        // the screen capture.
        window.setUndecorated(true);
        window.getContentPane().setBackground(Color.RED);
        window.setBounds(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));
        window.setVisible(true);
        CoreApplet applet = new CoreApplet();
        String lms = applet.lms_create(contain, cover, VideoSource.Screen.getAssignedValue());
        assertEquals("onSuccess", start(applet, lms, "{\"videoWidth\":320,\"videoHeight\":240}"));
        try {
            // The tone, captured at 44.1 kHz (the Safari rule) and resampled to 20 ms at 48 kHz stereo.
            BlockingQueue<int[]> peaks = capturedPeaks(lms);
            assertEquals(8000, nextPeak(peaks), 50);
            // 20 ms at 48 kHz is 960 samples per channel; times 2 channels and 2 bytes per sample
            // gives 3840 bytes.
            assertEquals(3840, peaks.poll(wait, TimeUnit.SECONDS)[1], 8);
            assertTrue(applet.arp_muteLocal(lms));
            assertTrue(applet.arp_getIsMutedLocal(lms) && applet.lms_getAudioIsMuted(lms));
            assertEquals(0, nextPeak(peaks));
            assertTrue(applet.arp_unmuteLocal(lms));
            assertTrue(applet.arp_setVolumeLocal(lms, 0.5f));
            assertEquals(0.5f, applet.arp_getVolumeLocal(lms), 0);
            assertEquals(4000, nextPeak(peaks), 50);

            // The screen, scaled to the desired size, shown in the preview's container.
            try (Container preview = new Container(applet.getRemotingPort(), "preview")) {
                applet.vrp_setLocalStream(lms, "preview");
                BufferedImage frame = preview.next(AppletTest::red);
                assertEquals(320, frame.getWidth());
                // The preview carries the first scale given to lms_create.
                assertEquals(contain, preview.scale);
                assertEquals(240, applet.vrp_getVideoHeightLocal(lms));
                applet.lms_muteVideo(lms);
                assertTrue(applet.lms_getVideoIsMuted(lms) && applet.vrp_getIsMutedLocal(lms));
                // Muted video is expected to reach the container as black frames, and unmuting
                // brings back red.
                preview.next(AppletTest::black);
                applet.lms_unmuteVideo(lms);
                preview.next(AppletTest::red);
            }
        }
        finally {
            applet.lms_stop(lms);
            window.dispose();
        }
        // After lms_stop the local media is expected to hold no audio tracks, yet it stays
        // registered until lms_destroy.
        assertEquals(0, CoreApplet.lmsm.get(lms).getAudioTracks().length);
        applet.lms_destroy(lms);
        assertNull(CoreApplet.lmsm.get(lms));

        // A screen that does not exist fails the start.
        String screen = applet.lms_create(contain, contain, VideoSource.Screen.getAssignedValue());
        // Device number 9 names a screen the test does not have, so lms_start reports onFailure.
        assertEquals("onFailure", start(applet, screen, "{\"audio\":false,\"videoDeviceNumber\":9}"));
    }

    @Test
    public void streamsAreCreatedAndDestroyedById() throws Exception {
        CoreApplet applet = new CoreApplet();
        String lms = applet.lms_create(contain, contain, VideoSource.Camera.getAssignedValue());
        applet.dcs_cache("{\"label\":\"chat\"}", new Page());
        applet.rds_cache("{\"label\":\"files\"}", new Page());
        String[] ids = { applet.as_create(lms, true), applet.vs_create(lms, false), applet.dcs_create(true), applet.rds_create() };
        // Parallel arrays in the same order as ids: sm must hold every stream, and the kind's own
        // manager must hold that same object.
        BaseManager<?>[] managers = { CoreApplet.asm, CoreApplet.vsm, CoreApplet.dcsm, CoreApplet.rdsm };
        Class<?>[] kinds = { AudioStream.class, VideoStream.class, DataChannelStream.class, ReliableDataStream.class };
        for (int i = 0; i < ids.length; i++) {
            assertTrue(kinds[i].isInstance(CoreApplet.sm.get(ids[i])));
            assertSame(managers[i].get(ids[i]), CoreApplet.sm.get(ids[i]));
        }
        applet.as_destroy(ids[0]);
        applet.vs_destroy(ids[1]);
        applet.dcs_destroy(ids[2]);
        applet.rds_destroy(ids[3]);
        for (int i = 0; i < ids.length; i++) {
            assertNull(managers[i].get(ids[i]));
            assertNull(CoreApplet.sm.get(ids[i]));
        }
        // A media stream needs local media.
        assertNull(applet.as_create("none", true));
    }

    @Test
    public void twoAppletsLinkAndCarryData() throws Exception {
        link();
        // Exactly one side of the link is controlling, and a, which made the offer, has an offer
        // as its local description.
        assertTrue(a.applet.l_getWasUp(a.link) && a.applet.l_getIsOpened(a.link));
        assertTrue(a.applet.l_getControlling(a.link) != b.applet.l_getControlling(b.link));
        assertTrue(a.applet.l_getLocalOfferAnswer(a.link).contains("\"isOffer\":true"));
        a.applet.l_setPeerId(a.link, "b");
        assertEquals("b", a.applet.l_getPeerId(a.link));

        a.applet.l_sendData(a.link, a.chat, "hello b");
        Object[] data = b.data.await("onReceive");
        // The data comes back as raw JSON, hence the quotes, with the receiving link's id as the
        // second argument.
        assertEquals("\"hello b\"", field((String)data[0], "data"));
        assertEquals(b.link, data[1]);

        // The answerer sends first: the offerer's channel opens on the answerer's ack.
        b.applet.l_sendReliableBytes(b.link, b.files, new byte[] { 1, 2, 3 });
        Object[] bytes = a.reliable.await("onReceive");
        // The bytes arrive base64-encoded: 0x01 0x02 0x03 encode to AQID.
        assertEquals("\"AQID\"", field((String)bytes[0], "dataBytes"));
        assertEquals(a.link, bytes[1]);
        a.applet.l_sendReliableString(a.link, a.files, "hello again");
        Object[] reliable = b.reliable.await("onReceive");
        assertEquals("\"hello again\"", field((String)reliable[0], "dataString"));
        assertEquals(b.link, reliable[1]);
    }

    @Test
    public void remoteAudioPlaysAndIsMutedAndScaled() throws Exception {
        link();
        // Only a sends audio, so every write to the stand-in playback is b's.
        eventually(() -> StandInMixerProvider.lastPeak > 7900);
        assertTrue(b.applet.arp_muteRemote(b.link));
        assertTrue(b.applet.arp_getIsMutedRemote(b.link));
        eventually(() -> StandInMixerProvider.lastPeak == 0);
        assertTrue(b.applet.arp_unmuteRemote(b.link));
        assertTrue(b.applet.arp_setVolumeRemote(b.link, 0.5f));
        assertEquals(0.5f, b.applet.arp_getVolumeRemote(b.link), 0);
        eventually(() -> Math.abs(StandInMixerProvider.lastPeak - 4000) < 50);
        // Puts the volume back for other tests sharing b.
        b.applet.arp_setVolumeRemote(b.link, 1f);
    }

    @Test
    public void remoteVideoIsRoutedToItsContainerSizedAndMuted() throws Exception {
        link();
        try (Container container = new Container(b.applet.getRemotingPort(), "from-a")) {
            b.applet.vrp_setRemoteStream(b.link, "from-a");
            BufferedImage frame = container.next(AppletTest::red);
            // Remote frames carry the second scale given to lms_create.
            assertEquals(cover, container.scale);
            // 300 is the videoWidth a asked for when it started.
            assertEquals(300, frame.getWidth());
            assertEquals(300, b.applet.vrp_getVideoWidthRemote(b.link));
            assertEquals(200, b.applet.vrp_getVideoHeightRemote(b.link));
            assertTrue(b.applet.vrp_muteRemote(b.link));
            assertTrue(b.applet.vrp_getIsMutedRemote(b.link));
            container.next(AppletTest::black);
            assertTrue(b.applet.vrp_unmuteRemote(b.link));
            container.next(AppletTest::red);
        }
        // b's screen reaches a at the screen's size.
        int width = Toolkit.getDefaultToolkit().getScreenSize().width & ~1;
        eventually(() -> a.applet.vrp_getVideoWidthRemote(a.link) == width);
    }

    @Test
    public void remotingServerSendsFramesToTheContainersOfTheRoute() throws Exception {
        // open() binds the server, after which getLocalPort reports a positive port.
        RemotingServer server = new RemotingServer();
        server.open();
        assertTrue(server.getLocalPort() > 0);
        try (Container first = new Container(server.getLocalPort(), "r");
             Container second = new Container(server.getLocalPort(), "r");
             Container other = new Container(server.getLocalPort(), "q")) {
            byte[] image = { 1, 2, 3 };
            byte[] empty = new byte[0];
            // send returns how many containers got the frame; retried because the server may not
            // yet have read each container's route id.
            eventually(() -> server.send("q", LayoutScale.Stretch, empty) == 1);
            // A null scale is written as 0, which the reads below expect.
            eventually(() -> server.send("r", null, image) == 2);
            // The first container may have had frames before the second came.
            for (Container container : new Container[] { first, second }) {
                DataInputStream in = container.in;
                // Reads frames until none are buffered, since the first container may have got
                // frames before the second connected.
                do {
                    assertEquals(0, in.readInt());
                    assertEquals(3, in.readInt());
                    byte[] read = new byte[3];
                    in.readFully(read);
                    assertArrayEquals(image, read);
                } while (in.available() > 0);
            }
            // An unknown route and a null route reach no container.
            assertEquals(0, server.send("none", LayoutScale.Stretch, image));
            assertEquals(0, server.send(null, LayoutScale.Stretch, image));
            // Route q got only its own frames: the empty ones, then this one, none of route r's.
            assertEquals(1, server.send("q", LayoutScale.Stretch, image));
            // Every frame to q carries the Stretch scale; the loop passes over the empty frames,
            // whose length is 0, until it reaches this one's length of 3.
            do {
                assertEquals(LayoutScale.Stretch.getAssignedValue(), other.in.readInt());
            } while (other.in.readInt() == 0);
            second.close();
            // With second closed, route r reaches only first.
            eventually(() -> server.send("r", LayoutScale.Stretch, image) == 1);
        }
    }

    @Test
    public void theAppletRefusesUnknownIdsOfEachKind() throws Exception {
        // Unknown ids give fixed defaults rather than errors: false, -1, the text "null", volume 1
        // and size 0.
        CoreApplet applet = new CoreApplet();
        assertFalse(applet.l_getWasUp("none"));
        assertEquals(-1, applet.l_getRtpPortMin("none"));
        assertEquals("null", applet.l_getLocalOfferAnswer("none"));
        assertFalse(applet.arp_muteRemote("none"));
        assertEquals(1f, applet.arp_getVolumeRemote("none"), 0);
        assertFalse(applet.arp_muteLocal("none"));
        assertEquals(0, applet.vrp_getVideoWidthRemote("none"));
        assertFalse(applet.lms_getAudioIsMuted("none"));
        Page page = new Page();
        applet.l_createOffer("none", "{}", page);
        // An offer on an unknown link makes no callback within 100 ms.
        assertNull(page.calls.poll(100, TimeUnit.MILLISECONDS));
    }
}
