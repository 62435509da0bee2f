package fm.icelink.webrtc;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class LayoutTest {
    /** A layout manager whose container is a list and whose UI thread is the caller's thread. */
    static class ListLayoutManager extends BaseLayoutManager {
        final int width;
        final int height;
        final ArrayList<Object> container = new ArrayList<Object>();
        final HashMap<Object, LayoutFrame> placed = new HashMap<Object, LayoutFrame>();

        ListLayoutManager(LayoutPreset preset, int width, int height) {
            super(preset);
            this.width = width;
            this.height = height;
        }

        void origin(LayoutOrigin origin) {
            setLayoutOrigin(origin);
        }

        public void addToContainer(Object control) {
            container.add(control);
        }

        public void removeFromContainer(Object control) {
            container.remove(control);
        }

        public void runOnUIThread(fm.DoubleAction<Object, Object> delegate, Object arg1, Object arg2) {
            delegate.invoke(arg1, arg2);
        }

        public void applyLayout() {
            try {
                Object[] remotes = getRemoteVideoControls();
                Layout layout = getLayout(width, height, remotes.length);
                placed.clear();
                if (getLocalVideoControl() != null) {
                    placed.put(getLocalVideoControl(), layout.getLocalFrame());
                }
                for (int i = 0; i < remotes.length; i++) {
                    placed.put(remotes[i], layout.getRemoteFrames()[i]);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    static String f(LayoutFrame frame) {
        return frame.getX() + "," + frame.getY() + " " + frame.getWidth() + "x" + frame.getHeight();
    }

    static Set<String> set(LayoutFrame[] frames) {
        Set<String> result = new HashSet<String>();
        for (LayoutFrame frame : frames) {
            result.add(f(frame));
        }
        return result;
    }

    static Set<String> set(String... frames) {
        return new HashSet<String>(java.util.Arrays.asList(frames));
    }

    static LayoutPreset preset(LayoutMode mode, LayoutAlignment alignment, LayoutDirection direction) {
        LayoutPreset preset = new LayoutPreset();
        preset.setMode(mode);
        preset.setAlignment(alignment);
        preset.setDirection(direction);
        return preset;
    }

    static Layout layout(LayoutPreset preset, int width, int height, int remoteCount) throws Exception {
        return new ListLayoutManager(preset, width, height).getLayout(width, height, remoteCount);
    }

    @Test
    public void facetimePresetPlacesLocalAndRemoteControls() throws Exception {
        // no preset given: the manager falls back to Facetime (remotes tile the container, the
        // local control floats bottom-right at a fifth of the size, 2% from the edges).
        ListLayoutManager manager = new ListLayoutManager(null, 640, 480);
        final int[] completed = new int[1];
        manager.setOnLayoutComplete(args -> completed[0]++);
        Object local = "local";
        Object[] remotes = { "a", "b", "c" };
        assertTrue(manager.setLocalVideoControl(local));
        assertTrue(manager.addRemoteVideoControls(new String[] { "peer-a", "peer-b", "peer-c" }, remotes));

        assertEquals(2, completed[0]); // one layout for the local control, one for the batch
        assertEquals(4, manager.container.size());
        assertEquals("500,375 128x96", f(manager.placed.get(local)));
        Set<String> remoteFrames = new HashSet<String>();
        for (Object remote : remotes) {
            remoteFrames.add(f(manager.placed.get(remote)));
        }
        assertEquals(set("0,0 320x240", "320,0 320x240", "0,240 640x240"), remoteFrames);

        // one peer leaves: the other two share the container side by side.
        assertTrue(manager.removeRemoteVideoControl("peer-c"));
        assertFalse(manager.container.contains("c"));
        assertEquals(set("0,0 320x480", "320,0 320x480"), set(new LayoutFrame[] { manager.placed.get("a"), manager.placed.get("b") }));
        assertEquals("500,375 128x96", f(manager.placed.get(local)));
    }

    @Test
    public void tableForRemoteCount() throws Exception {
        // FloatLocal tiles the remotes over the whole container, so its remote frames are the table.
        LayoutPreset horizontal = preset(LayoutMode.FloatLocal, LayoutAlignment.TopLeft, LayoutDirection.Horizontal);
        assertEquals(set("0,0 600x400"), set(layout(horizontal, 600, 400, 1).getRemoteFrames()));
        assertEquals(set("0,0 200x200", "200,0 200x200", "0,200 200x200", "200,200 200x200"), set(layout(horizontal, 400, 400, 4).getRemoteFrames()));
        // 5 in 600x400: 3 columns by 2 rows of 200; the short last row spreads its 2 frames wide.
        assertEquals(set("0,0 200x200", "200,0 200x200", "400,0 200x200", "0,200 300x200", "300,200 300x200"), set(layout(horizontal, 600, 400, 5).getRemoteFrames()));
        // a pixel left over after flooring goes to the first column.
        assertEquals(set("0,0 50x50", "50,0 49x50", "0,50 99x50"), set(layout(horizontal, 99, 100, 3).getRemoteFrames()));
        // vertical fills columns first: 5 in 400x600 is 2 columns by 3 rows, the last column split in 2.
        LayoutPreset vertical = preset(LayoutMode.FloatLocal, LayoutAlignment.TopLeft, LayoutDirection.Vertical);
        assertEquals(set("0,0 200x200", "0,200 200x200", "0,400 200x200", "200,0 200x300", "200,300 200x300"), set(layout(vertical, 400, 600, 5).getRemoteFrames()));
        // an inline margin leaves that much space between neighbours.
        horizontal.setInlineMargin(10);
        assertEquals(set("0,0 295x300", "305,0 295x300"), set(layout(horizontal, 600, 300, 2).getRemoteFrames()));
    }

    @Test
    public void eachModePlacesLocalAndRemotes() throws Exception {
        // 400x300 with 2 remotes, bottom-right, block and float sizes at their 25% default (100x75).
        Layout floatRemote = layout(preset(LayoutMode.FloatRemote, LayoutAlignment.BottomRight, LayoutDirection.Horizontal), 400, 300, 2);
        assertEquals("0,0 400x300", f(floatRemote.getLocalFrame()));
        assertEquals(set("200,225 100x75", "300,225 100x75"), set(floatRemote.getRemoteFrames()));

        Layout block = layout(preset(LayoutMode.Block, LayoutAlignment.BottomRight, LayoutDirection.Horizontal), 400, 300, 2);
        assertEquals("300,225 100x75", f(block.getLocalFrame()));
        assertEquals(set("0,0 200x225", "200,0 200x225"), set(block.getRemoteFrames()));

        // inline: one grid of 3 (two on top, one wide below); bottom-right takes the last cell.
        Layout inline = layout(preset(LayoutMode.Inline, LayoutAlignment.BottomRight, LayoutDirection.Horizontal), 400, 300, 2);
        assertEquals("0,150 400x150", f(inline.getLocalFrame()));
        assertEquals(set("0,0 200x150", "200,0 200x150"), set(inline.getRemoteFrames()));

        // with no remotes the local frame fills the container in every mode.
        for (LayoutMode mode : LayoutMode.values()) {
            Layout single = layout(preset(mode, LayoutAlignment.BottomRight, LayoutDirection.Horizontal), 400, 300, 0);
            assertEquals("0,0 400x300", f(single.getLocalFrame()));
            assertEquals(0, single.getRemoteFrames().length);
        }
    }

    @Test
    public void alignmentAndOrigin() throws Exception {
        // a 100x75 local float 10 px from the edges of 400x300, at each alignment.
        LayoutPreset preset = preset(LayoutMode.FloatLocal, LayoutAlignment.TopLeft, LayoutDirection.Horizontal);
        preset.setFloatWidth(100);
        preset.setFloatHeight(75);
        preset.setFloatMarginX(10);
        preset.setFloatMarginY(10);
        String[] expected = {
            "10,10", "150,10", "290,10",
            "10,112", "150,112", "290,112",
            "10,215", "150,215", "290,215" };
        LayoutAlignment[] alignments = {
            LayoutAlignment.TopLeft, LayoutAlignment.Top, LayoutAlignment.TopRight,
            LayoutAlignment.Left, LayoutAlignment.Center, LayoutAlignment.Right,
            LayoutAlignment.BottomLeft, LayoutAlignment.Bottom, LayoutAlignment.BottomRight };
        for (int i = 0; i < alignments.length; i++) {
            preset.setAlignment(alignments[i]);
            assertEquals(alignments[i].name(), expected[i] + " 100x75", f(layout(preset, 400, 300, 1).getLocalFrame()));
        }

        // a bottom-right origin mirrors the top-left result into the opposite corner.
        preset.setAlignment(LayoutAlignment.TopLeft);
        ListLayoutManager manager = new ListLayoutManager(preset, 400, 300);
        manager.origin(LayoutOrigin.BottomRight);
        assertEquals("290,215 100x75", f(manager.getLayout(400, 300, 1).getLocalFrame()));
    }

    @Test
    public void scaleContainCoverStretch() {
        // 640x480 content in a wide 200x100 area and in a tall 100x200 area.
        assertEquals("33,0 133x100", f(LayoutFrame.getScaledFrame(LayoutScale.Contain, 200, 100, 640, 480)));
        assertEquals("0,-25 200x150", f(LayoutFrame.getScaledFrame(LayoutScale.Cover, 200, 100, 640, 480)));
        assertEquals("0,0 200x100", f(LayoutFrame.getScaledFrame(LayoutScale.Stretch, 200, 100, 640, 480)));
        assertEquals("0,62 100x75", f(LayoutFrame.getScaledFrame(LayoutScale.Contain, 100, 200, 640, 480)));
        assertEquals("-83,0 266x200", f(LayoutFrame.getScaledFrame(LayoutScale.Cover, 100, 200, 640, 480)));
    }

    @Test
    public void bufferToImageKeepsColours() throws Exception {
        // BGR (what createCustom builds) and RGB both come out red; an encoded frame gives no image.
        BufferedImage bgr = ImageUtility.bufferToBufferedImage(VideoBuffer.createRed(2, 2));
        assertEquals(0xFF0000, bgr.getRGB(1, 1) & 0xFFFFFF);
        byte[] rgbData = { (byte)255, 0, 0, (byte)255, 0, 0, (byte)255, 0, 0, (byte)255, 0, 0 };
        BufferedImage rgb = ImageUtility.bufferToBufferedImage(new VideoBuffer(2, 2, new VideoPlane(rgbData), VideoFormat.RGB));
        assertEquals(0xFF0000, rgb.getRGB(0, 1) & 0xFFFFFF);
        assertNull(ImageUtility.bufferToBufferedImage(new VideoBuffer(0, 0, new VideoPlane(new byte[] { 1, 2, 3 }))));
    }
}
