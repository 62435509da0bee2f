package fm.icelink.webrtc;

import fm.Encoding;
import fm.StringExtensions;
import fm.icelink.Link;

import java.util.HashMap;
import java.util.TreeMap;

/**
 * Static helpers over a link for the streams it carries: the remote media stream built from the
 * peer's tracks, the render providers each stream sets up per stream index, and the data-channel
 * and reliable-data state. Everything is kept in the link's dynamic values.
 */
public class LinkExtensions {
    private static final String _remoteStreamKey = "fm.icelink.webrtc.remoteStream";
    private static final String _localAudioRenderKey = "fm.icelink.webrtc.localAudioRenderProviders";
    private static final String _remoteAudioRenderKey = "fm.icelink.webrtc.remoteAudioRenderProviders";
    private static final String _localVideoRenderKey = "fm.icelink.webrtc.localVideoRenderProviders";
    private static final String _remoteVideoRenderKey = "fm.icelink.webrtc.remoteVideoRenderProviders";
    private static final String _dataChannelSsrcMapKey = "fm.icelink.webrtc.dataChannelSsrcMap";
    private static final String _remoteDataChannelRenderKey = "fm.icelink.webrtc.remoteDataChannelRenderProvider";
    private static final String _remoteDataChannelCaptureKey = "fm.icelink.webrtc.remoteDataChannelCaptureProvider";
    private static final String _reliableDataManagerKey = "fm.icelink.webrtc.reliableDataManager";
    /**
     * One lock for every link and key. Only the remote-stream create/delete and the provider maps
     * take it; the other getters and setters here read or write without it.
     */
    private static final Object _lock = new Object();

    // remote stream

    /** Gets the link's remote media stream, creating it on first use. */
    static MediaStream getInsertRemoteStream(Link link) {
        synchronized (_lock) {
            // The check and the create share the lock, so two callers racing on a new link get the
            // same stream.
            MediaStream stream = (MediaStream)link.getDynamicValue(_remoteStreamKey);
            if (stream == null) {
                stream = new MediaStream();
                link.setDynamicValue(_remoteStreamKey, stream);
            }
            return stream;
        }
    }

    /** Takes the link's remote media stream off the link; null if it has none. */
    static MediaStream getDeleteRemoteStream(Link link) {
        synchronized (_lock) {
            MediaStream stream = (MediaStream)link.getDynamicValue(_remoteStreamKey);
            // Read and unset under the lock: of two concurrent callers, only one gets the stream
            // and the other gets null.
            link.unsetDynamicValue(_remoteStreamKey);
            return stream;
        }
    }

    private static MediaStream getRemoteStream(Link link) {
        // No lock: a plain read that is null when the link has no stream or it was deleted.
        return (MediaStream)link.getDynamicValue(_remoteStreamKey);
    }

    // render providers by stream index

    @SuppressWarnings("unchecked")
    private static <T> TreeMap<Integer, T> providers(Link link, String key) {
        // Callers hold _lock. Even a get stores an empty map on the link on first use. The TreeMap
        // keeps entries sorted by stream index, which the first-entry lookup below relies on. Each
        // key holds one provider type; another type stored under the key fails only when a value
        // is read back.
        TreeMap<Integer, T> map = (TreeMap<Integer, T>)link.getDynamicValue(key);
        if (map == null) {
            map = new TreeMap<Integer, T>();
            link.setDynamicValue(key, map);
        }
        return map;
    }

    private static <T> void setProvider(Link link, String key, T provider, int streamIndex) {
        synchronized (_lock) {
            LinkExtensions.<T>providers(link, key).put(streamIndex, provider);
        }
    }

    private static <T> T getProvider(Link link, String key, int streamIndex) {
        synchronized (_lock) {
            // Null for a stream index with no provider.
            return LinkExtensions.<T>providers(link, key).get(streamIndex);
        }
    }

    private static void unsetProvider(Link link, String key, int streamIndex) {
        synchronized (_lock) {
            // Removing an absent index does nothing; an emptied map stays on the link.
            providers(link, key).remove(streamIndex);
        }
    }

    static void setLocalAudioRenderProvider(Link link, AudioRenderProvider provider, int streamIndex) {
        setProvider(link, _localAudioRenderKey, provider, streamIndex);
    }

    static AudioRenderProvider getLocalAudioRenderProvider(Link link, int streamIndex) {
        return getProvider(link, _localAudioRenderKey, streamIndex);
    }

    static void unsetLocalAudioRenderProvider(Link link, int streamIndex) {
        unsetProvider(link, _localAudioRenderKey, streamIndex);
    }

    static void setRemoteAudioRenderProvider(Link link, RemoteAudioRenderProvider provider, int streamIndex) {
        setProvider(link, _remoteAudioRenderKey, provider, streamIndex);
    }

    static RemoteAudioRenderProvider getRemoteAudioRenderProvider(Link link, int streamIndex) {
        return getProvider(link, _remoteAudioRenderKey, streamIndex);
    }

    static void unsetRemoteAudioRenderProvider(Link link, int streamIndex) {
        unsetProvider(link, _remoteAudioRenderKey, streamIndex);
    }

    static void setLocalVideoRenderProvider(Link link, VideoRenderProvider provider, int streamIndex) {
        setProvider(link, _localVideoRenderKey, provider, streamIndex);
    }

    static VideoRenderProvider getLocalVideoRenderProvider(Link link, int streamIndex) {
        return getProvider(link, _localVideoRenderKey, streamIndex);
    }

    /**
     * Gets the provider that renders the peer's video locally, of the link's first video stream;
     * null if there is none.
     */
    public static VideoRenderProvider getLocalVideoRenderProvider(Link link) {
        synchronized (_lock) {
            TreeMap<Integer, VideoRenderProvider> map = providers(link, _localVideoRenderKey);
            // firstEntry is the lowest stream index, not the earliest one set.
            return map.isEmpty() ? null : map.firstEntry().getValue();
        }
    }

    static void unsetLocalVideoRenderProvider(Link link, int streamIndex) {
        unsetProvider(link, _localVideoRenderKey, streamIndex);
    }

    static void setRemoteVideoRenderProvider(Link link, RemoteVideoRenderProvider provider, int streamIndex) {
        setProvider(link, _remoteVideoRenderKey, provider, streamIndex);
    }

    static RemoteVideoRenderProvider getRemoteVideoRenderProvider(Link link, int streamIndex) {
        return getProvider(link, _remoteVideoRenderKey, streamIndex);
    }

    static void unsetRemoteVideoRenderProvider(Link link, int streamIndex) {
        unsetProvider(link, _remoteVideoRenderKey, streamIndex);
    }

    // remote audio and video

    /** Whether the peer's audio is muted here; false when the link has no remote stream. */
    public static boolean remoteAudioIsMuted(Link link) {
        // The stream is read once into a local, so a concurrent delete cannot null it between the
        // check and the call. The methods below follow the same pattern.
        MediaStream stream = getRemoteStream(link);
        return stream != null && stream.getAudioIsMuted();
    }

    /** Mutes the peer's audio here. False when the link has no remote stream or it failed. */
    public static boolean muteRemoteAudio(Link link) {
        MediaStream stream = getRemoteStream(link);
        return stream != null && stream.muteAudio();
    }

    /** Unmutes the peer's audio here. False when the link has no remote stream or it failed. */
    public static boolean unmuteRemoteAudio(Link link) {
        MediaStream stream = getRemoteStream(link);
        return stream != null && stream.unmuteAudio();
    }

    /** Gets the volume of the peer's audio here; 1 when the link has no remote stream. */
    public static float getRemoteAudioVolume(Link link) {
        MediaStream stream = getRemoteStream(link);
        return stream == null ? 1f : stream.getAudioVolume();
    }

    /** Sets the volume of the peer's audio here. False when the link has no remote stream. */
    public static boolean setRemoteAudioVolume(Link link, float volume) {
        MediaStream stream = getRemoteStream(link);
        if (stream == null) {
            return false;
        }
        stream.setAudioVolume(volume);
        return true;
    }

    /** Gets the width of the peer's last video frame; 0 when there is none. */
    public static int getRemoteVideoWidth(Link link) {
        MediaStream stream = getRemoteStream(link);
        return stream == null ? 0 : stream.getVideoWidth();
    }

    /** Gets the height of the peer's last video frame; 0 when there is none. */
    public static int getRemoteVideoHeight(Link link) {
        MediaStream stream = getRemoteStream(link);
        return stream == null ? 0 : stream.getVideoHeight();
    }

    /** Whether the peer's video is muted here; false when the link has no remote stream. */
    public static boolean remoteVideoIsMuted(Link link) {
        MediaStream stream = getRemoteStream(link);
        return stream != null && stream.getVideoIsMuted();
    }

    /** Mutes the peer's video here. False when the link has no remote stream or it failed. */
    public static boolean muteRemoteVideo(Link link) {
        MediaStream stream = getRemoteStream(link);
        return stream != null && stream.muteVideo();
    }

    /** Unmutes the peer's video here. False when the link has no remote stream or it failed. */
    public static boolean unmuteRemoteVideo(Link link) {
        MediaStream stream = getRemoteStream(link);
        return stream != null && stream.unmuteVideo();
    }

    // data channels

    /** Gets the map from the peer's channel SSRCs to the local ones (as text), or null. */
    @SuppressWarnings("unchecked")
    static HashMap<String, String> getDataChannelSsrcMap(Link link) {
        // Unchecked cast: anything other than a HashMap stored under this key throws here.
        return (HashMap<String, String>)link.getDynamicValue(_dataChannelSsrcMapKey);
    }

    static void setDataChannelSsrcMap(Link link, HashMap<String, String> map) {
        link.setDynamicValue(_dataChannelSsrcMapKey, map);
    }

    static void unsetDataChannelSsrcMap(Link link) {
        link.unsetDynamicValue(_dataChannelSsrcMapKey);
    }

    static RemoteDataChannelRenderProvider getRemoteDataChannelRenderProvider(Link link) {
        return (RemoteDataChannelRenderProvider)link.getDynamicValue(_remoteDataChannelRenderKey);
    }

    static void setRemoteDataChannelRenderProvider(Link link, RemoteDataChannelRenderProvider provider) {
        link.setDynamicValue(_remoteDataChannelRenderKey, provider);
    }

    static void unsetRemoteDataChannelRenderProvider(Link link) {
        link.unsetDynamicValue(_remoteDataChannelRenderKey);
    }

    static void setRemoteDataChannelCaptureProvider(Link link, RemoteDataChannelCaptureProvider provider) {
        link.setDynamicValue(_remoteDataChannelCaptureKey, provider);
    }

    static void unsetRemoteDataChannelCaptureProvider(Link link) {
        link.unsetDynamicValue(_remoteDataChannelCaptureKey);
    }

    static ReliableDataManager getReliableDataManager(Link link) {
        return (ReliableDataManager)link.getDynamicValue(_reliableDataManagerKey);
    }

    static void setReliableDataManager(Link link, ReliableDataManager manager) {
        link.setDynamicValue(_reliableDataManagerKey, manager);
    }

    static void unsetReliableDataManager(Link link) {
        link.unsetDynamicValue(_reliableDataManagerKey);
    }

    /**
     * Sends a message on a data channel of the link's data-channel stream.
     */
    public static void sendData(Link link, DataChannelInfo channelInfo, String data) throws Exception {
        RemoteDataChannelRenderProvider provider = getRemoteDataChannelRenderProvider(link);
        if (provider == null) {
            throw new Exception("The link has no data-channel stream up.");
        }
        // The channel's SSRC goes with the buffer, and the provider stamps it on every packet of
        // the message.
        provider.render(new DataChannelBuffer(data, channelInfo.getSynchronizationSource()));
    }

    /**
     * Sends bytes on a reliable channel: WebRTC binary (PPI 53), or binary empty (PPI 57) for none.
     */
    public static void sendReliableBytes(Link link, ReliableDataChannel channel, byte[] data) throws Exception {
        // Null and a zero-length array both go as PPI 57, and the array is passed on as given.
        reliableDataManager(link).sendData(channel, data, data == null || data.length == 0 ? 57 : 53);
    }

    /**
     * Sends UTF-8 text on a reliable channel: WebRTC string (PPI 51), or string empty (PPI 56)
     * for "".
     */
    public static void sendReliableString(Link link, ReliableDataChannel channel, String data) throws Exception {
        // Null and "" both count as empty: the payload goes as null with PPI 56, and the text is
        // never encoded.
        boolean empty = StringExtensions.isNullOrEmpty(data);
        reliableDataManager(link).sendData(channel, empty ? null : Encoding.getUTF8().getBytes(data), empty ? 56 : 51);
    }

    /**
     * Throws rather than returning null, so both reliable send paths fail the same way when no
     * manager is set.
     */
    private static ReliableDataManager reliableDataManager(Link link) throws Exception {
        ReliableDataManager manager = getReliableDataManager(link);
        if (manager == null) {
            throw new Exception("The link has no reliable data stream up.");
        }
        return manager;
    }
}
