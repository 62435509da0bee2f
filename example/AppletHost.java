/*
 * Drives two CoreApplet instances in one process the way a page's script would. Each applet gets
 * JSObject callback objects built by page, plus local media, four streams and a link. The program
 * relays the offer, the answer and loopback candidates from one applet to the other. Each
 * asynchronous call goes through await, which blocks until its first callback, and each link's
 * onUp or onDown completes a future. Once both futures are done it sends data, changes remote
 * audio and attaches video containers through each applet's remoting port. Then it closes, stops
 * and destroys everything in order and exits.
 */
import com.github.sarxos.webcam.Webcam;
import fm.icelink.stubs.StandInMixerProvider;
import fm.icelink.stubs.StandInWebcamDriver;
import fm.icelink.webrtc.LayoutScale;
import fm.icelink.webrtc.applet.CoreApplet;
import netscape.javascript.JSObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

/**
 * Does what a browser's Java plug-in and a page's JavaScript do with CoreApplet, for two pages on
 * one machine: loads two applets, hands them callback objects, passes offers, answers and
 * candidates (loopback ones only) between them, calls each job once and reads the video
 * containers' frames from the remoting port. Camera and sound are the stand-ins in stubs/.
 */
public class AppletHost {
    /**
     * The returned JSObject's call passes the method name and arguments to handler and returns
     * null. Every other member does nothing or returns null, so the applet reaches the host only
     * through call.
     */
    static JSObject page(BiConsumer<String, Object[]> handler) {
        return new JSObject() {
            public Object call(String name, Object... args) { handler.accept(name, args); return null; }
            public Object eval(String script) { return null; }
            public Object getMember(String name) { return null; }
            public void setMember(String name, Object value) { }
            public void removeMember(String name) { }
            public Object getSlot(int index) { return null; }
            public void setSlot(int index, Object value) { }
        };
    }

    static String brief(Object[] args) {
        String text = Arrays.toString(args);
        // Cuts the printed text at 110 characters and closes it with "...]", so long SDP or JSON
        // arguments stay on one line. For example, a 300-character array string prints as its
        // first 110 characters plus the marker.
        return text.length() > 110 ? text.substring(0, 110) + "...]" : text;
    }

    /** Calls the applet with a callback object and waits for its first callback. */
    static Object[] await(String what, Consumer<JSObject> call) throws Exception {
        CompletableFuture<Object[]> done = new CompletableFuture<Object[]>();
        // The future completes on the first call of any name. Later callbacks on the same object
        // find it already done and are dropped, so only the first result is kept.
        call.accept(page((name, args) -> done.complete(new Object[] { name, args })));
        // Throws TimeoutException if the applet makes no callback within ten seconds, and main
        // lets that end the program.
        Object[] result = done.get(10, TimeUnit.SECONDS);
        System.out.println(what + ": " + result[0] + " " + brief((Object[])result[1]));
        // The callback name is printed but only its arguments are returned to the caller.
        return (Object[])result[1];
    }

    /** The raw JSON of one field, as JSON.parse would give it to the page. */
    static String field(String json, String name) {
        StringBuilder value = new StringBuilder();
        // The lambda appends valueJson only when the field name equals name, so the result is the
        // field's raw JSON text, not a decoded value.
        fm.Serializer.deserializeObject(json, () -> value, (v, n, valueJson) -> { if (name.equals(n)) v.append(valueJson); });
        return value.toString();
    }

    /** A video container: names its route id, then prints the first frame it gets. */
    static void container(int port, String routeId) throws Exception {
        // Sends the route id and a newline to the applet's remoting port on loopback. It then
        // reads a big-endian int scale, a big-endian int length and that many JPEG bytes.
        // readFully blocks until the whole image arrives, or throws EOFException if the stream
        // ends first.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.getOutputStream().write((routeId + "\n").getBytes("UTF-8"));
            DataInputStream in = new DataInputStream(socket.getInputStream());
            int scale = in.readInt();
            byte[] jpeg = new byte[in.readInt()];
            in.readFully(jpeg);
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
            // Samples the centre pixel; for a 320x240 frame that is (160, 120). The 0xFFFFFF mask
            // drops the alpha byte so six hex digits print.
            int rgb = image.getRGB(image.getWidth() / 2, image.getHeight() / 2);
            System.out.printf("container %s: %d-byte JPEG, %dx%d, middle #%06X, layout scale %s%n", routeId, jpeg.length,
                image.getWidth(), image.getHeight(), rgb & 0xFFFFFF, LayoutScale.getByAssignedValue(scale));
        }
    }

    /**
     * Index 0 is applet a and its link, index 1 is b. The candidate relay in main reaches the
     * other side as 1 - me.
     */
    static final String[] links = new String[2];
    static final CoreApplet[] applets = new CoreApplet[2];

    public static void main(String[] args) throws Exception {
        // The webcam driver and both sound-line properties are set before any CoreApplet exists.
        // In the javax.sound.sampled property format, the leading # names a mixer by name without
        // naming a provider class.
        Webcam.setDriver(new StandInWebcamDriver());
        System.setProperty("javax.sound.sampled.TargetDataLine", "#" + StandInMixerProvider.NAME);
        System.setProperty("javax.sound.sampled.SourceDataLine", "#" + StandInMixerProvider.NAME);
        CoreApplet a = applets[0] = new CoreApplet();
        CoreApplet b = applets[1] = new CoreApplet();

        // 1. log: lines at Info and above go to the page.
        AtomicInteger logLines = new AtomicInteger();
        // Only the first two forwarded log lines are printed, but every line is counted for the
        // total printed before exit.
        a.attachLog(fm.LogLevel.Info.getAssignedValue(), page((name, line) -> {
            if (logLines.incrementAndGet() <= 2) System.out.println("log: " + line[0]);
        }));

        // 2. local media: a the camera (previews Contain, remote video Cover), b the screen.
        String aLms = a.lms_create(1, 2, 1);
        String bLms = b.lms_create(1, 2, 2);
        await("a lms_start", cb -> a.lms_start(aLms, "{\"videoWidth\":320,\"videoHeight\":240}", cb));
        await("b lms_start", cb -> b.lms_start(bLms, "{\"audio\":false}", cb));
        // Mutes and unmutes a's audio just to print the muted flag. It then sets the volume to 0.8
        // and reads it back.
        a.lms_muteAudio(aLms);
        System.out.println("a audio muted: " + a.lms_getAudioIsMuted(aLms));
        a.lms_unmuteAudio(aLms);
        a.lms_setAudioVolume(aLms, 0.8f);
        System.out.println("a audio volume: " + a.lms_getAudioVolume(aLms));
        Thread.sleep(300);
        System.out.println("a preview size: " + a.vrp_getVideoWidthLocal(aLms) + "x" + a.vrp_getVideoHeightLocal(aLms));

        // 3. streams, and 4. links: offer from a, answer from b, loopback candidates both ways.
        String[] lmss = { aLms, bLms };
        String[] channels = new String[2];
        String[][] streams = new String[2][];
        // One future per side, completed by that link's onUp or onDown. The waits below therefore
        // return on either outcome.
        CompletableFuture<?>[] up = { new CompletableFuture<Object>(), new CompletableFuture<Object>() };
        for (int i = 0; i < 2; i++) {
            CoreApplet applet = applets[i];
            // Copies of i for the lambdas, which need effectively final values.
            int me = i;
            String who = i == 0 ? "a" : "b";
            // Each side's reliable-channel descriptor is kept so the same JSON can be passed to
            // l_sendReliableBytes and l_sendReliableString later.
            channels[i] = "{\"label\":\"files\",\"identifier\":\"files-" + who + "\"}";
            // The chat data channel uses ssrc 1000 for a and 1001 for b; step 5 sends on 1000.
            applet.dcs_cache("{\"label\":\"chat\",\"ssrc\":" + (1000 + i) + "}", page((name, x) -> System.out.println(who + " data " + name + " " + brief(x))));
            applet.rds_cache(channels[i], page((name, x) -> System.out.println(who + " reliable " + name + " " + brief(x))));
            // Stream ids are kept in a fixed order: audio, video, data channel, reliable data.
            // Teardown destroys them by these indexes, 0 to 3.
            streams[i] = new String[] { applet.as_create(lmss[i], true), applet.vs_create(lmss[i], true), applet.dcs_create(true), applet.rds_create() };
            links[i] = applet.l_create();
            // The wrapper forwards every link event to cb, but only the first completes this
            // await. The same wrapper also relays candidates and completes up[me].
            await(who + " l_initialize", cb -> applet.l_initialize(links[me], "[]", "[]", "[]", "[]", fm.Serializer.serializeStringArray(streams[me]),
                page((name, x) -> {
                    cb.call(name, x);
                    if (name.equals("onCandidate") && ((String)x[0]).contains(" 127.0.0.1 ")) {
                        applets[1 - me].l_addRemoteCandidate(links[1 - me], field((String)x[0], "candidate"));
                    }
                    if (name.equals("onUp") || name.equals("onDown")) {
                        System.out.println(who + " link " + name);
                        up[me].complete(null);
                    }
                })));
        }
        // b's peer id is set before any offer, so l_getPeerId reports "a" after the link is up.
        b.l_setPeerId(links[1], "a");
        // a creates the offer, b accepts it and creates the answer, then a accepts the answer.
        // Each step waits for its callback before the next one starts.
        String offer = (String)await("a l_createOffer", cb -> a.l_createOffer(links[0], "{}", cb))[0];
        await("b l_accept", cb -> b.l_accept(links[1], offer, cb));
        String answer = (String)await("b l_createAnswer", cb -> b.l_createAnswer(links[1], "{}", cb))[0];
        await("a l_accept", cb -> a.l_accept(links[0], answer, cb));
        // Waits up to ten seconds per side; a timeout throws and ends the program.
        up[0].get(10, TimeUnit.SECONDS);
        up[1].get(10, TimeUnit.SECONDS);
        System.out.println("a controlling " + a.l_getControlling(links[0]) + ", was up " + a.l_getWasUp(links[0])
            + ", local candidate types " + a.l_getAllLocalCandidateTypes(links[0]) + "; b peer id " + b.l_getPeerId(links[1]));

        // 5. data: a data-channel message, reliable bytes (answerer first) and a reliable string.
        a.l_sendData(links[0], "{\"label\":\"chat\",\"ssrc\":1000}", "hello b");
        // b, the answerer, sends first. The half-second pauses let the channel callbacks print
        // before the next send.
        b.l_sendReliableBytes(links[1], channels[1], new byte[] { 1, 2, 3 });
        Thread.sleep(500);
        a.l_sendReliableString(links[0], channels[0], "hello again");
        Thread.sleep(500);

        // 6. audio: b hears a's tone; remote mute and volume on b, local mute on a.
        System.out.println("b played " + StandInMixerProvider.played.get() + " bytes, last peak " + StandInMixerProvider.lastPeak);
        System.out.println("b arp_muteRemote " + b.arp_muteRemote(links[1]) + ", muted " + b.arp_getIsMutedRemote(links[1]));
        Thread.sleep(200);
        System.out.println("b last peak while muted " + StandInMixerProvider.lastPeak);
        b.arp_unmuteRemote(links[1]);
        b.arp_setVolumeRemote(links[1], 0.5f);
        Thread.sleep(200);
        System.out.println("b volume " + b.arp_getVolumeRemote(links[1]) + ", last peak " + StandInMixerProvider.lastPeak);
        System.out.println("a arp_muteLocal " + a.arp_muteLocal(aLms) + ", arp_unmuteLocal " + a.arp_unmuteLocal(aLms));

        // 7. video, and 11. layout: each container gets its frames with the scale to lay them out by.
        a.vrp_setLocalStream(aLms, "a-preview");
        container(a.getRemotingPort(), "a-preview");
        b.vrp_setRemoteStream(links[1], "b-remote");
        container(b.getRemotingPort(), "b-remote");
        a.vrp_setRemoteStream(links[0], "a-remote");
        container(a.getRemotingPort(), "a-remote");
        System.out.println("b remote video " + b.vrp_getVideoWidthRemote(links[1]) + "x" + b.vrp_getVideoHeightRemote(links[1])
            + ", vrp_muteRemote " + b.vrp_muteRemote(links[1]) + ", muted " + b.vrp_getIsMutedRemote(links[1]));
        Thread.sleep(300);
        // Reads b-remote a second time, after b has muted a's video and 300 ms have passed.
        container(b.getRemotingPort(), "b-remote");
        b.vrp_unmuteRemote(links[1]);

        // 4. close, then stop and destroy everything.
        await("a l_close3", cb -> a.l_close3(links[0], "{\"reason\":\"done\"}", cb));
        Thread.sleep(500);
        for (int i = 0; i < 2; i++) {
            applets[i].lms_stop(lmss[i]);
            applets[i].as_destroy(streams[i][0]);
            applets[i].vs_destroy(streams[i][1]);
            applets[i].dcs_destroy(streams[i][2]);
            applets[i].rds_destroy(streams[i][3]);
            applets[i].l_destroy(links[i]);
            applets[i].lms_destroy(lmss[i]);
        }
        System.out.println("log lines forwarded to a's page: " + logLines.get());
        // System.exit ends the process even if applet threads are still running.
        System.exit(0);
    }
}
