/*
 * Exposes link and media-stream objects to page script through public methods that take and return
 * strings, numbers and JSObject callback objects. Each create method builds a library object,
 * stores it in one of the static manager objects and returns the string id that later calls pass
 * back to reach it; the matching destroy method removes it by that id. JSON text from the page is
 * parsed into argument objects on the way in, and results and events go back out as JSON through
 * named functions on the callback objects, which are skipped once the unloading flag is set.
 * Methods that create, destroy or drive objects run their body inside a privileged block, and the
 * bodies catch exceptions, print them and return a fixed default instead of throwing into script.
 * Video capture previews and video renderers are built on the remoting server opened at
 * construction, whose port getRemotingPort reports.
 */
package fm.icelink.webrtc.applet;

import fm.DoubleAction;
import fm.Log;
import fm.LogLevel;
import fm.Serializer;
import fm.SingleAction;
import fm.SingleFunction;
import fm.icelink.AcceptArgs;
import fm.icelink.AcceptCompleteArgs;
import fm.icelink.AcceptFailureArgs;
import fm.icelink.AcceptSuccessArgs;
import fm.icelink.Candidate;
import fm.icelink.CloseArgs;
import fm.icelink.CloseCompleteArgs;
import fm.icelink.CreateArgs;
import fm.icelink.CreateCompleteArgs;
import fm.icelink.CreateFailureArgs;
import fm.icelink.CreateSuccessArgs;
import fm.icelink.Link;
import fm.icelink.LinkCandidateArgs;
import fm.icelink.LinkDownArgs;
import fm.icelink.LinkInitArgs;
import fm.icelink.LinkOfferAnswerArgs;
import fm.icelink.LinkUpArgs;
import fm.icelink.Stream;
import fm.icelink.webrtc.AudioRenderProvider;
import fm.icelink.webrtc.AudioStream;
import fm.icelink.webrtc.CreateAudioRenderProviderArgs;
import fm.icelink.webrtc.CreateVideoRenderProviderArgs;
import fm.icelink.webrtc.DataChannelInfo;
import fm.icelink.webrtc.DataChannelReceiveArgs;
import fm.icelink.webrtc.DataChannelStream;
import fm.icelink.webrtc.LayoutScale;
import fm.icelink.webrtc.LinkExtensions;
import fm.icelink.webrtc.LocalMediaStream;
import fm.icelink.webrtc.LocalStartArgs;
import fm.icelink.webrtc.LocalStartFailureArgs;
import fm.icelink.webrtc.LocalStartSuccessArgs;
import fm.icelink.webrtc.ReliableDataChannel;
import fm.icelink.webrtc.ReliableDataReceiveArgs;
import fm.icelink.webrtc.ReliableDataStream;
import fm.icelink.webrtc.SoundAudioCaptureProvider;
import fm.icelink.webrtc.SoundAudioRenderProvider;
import fm.icelink.webrtc.VideoCaptureProvider;
import fm.icelink.webrtc.VideoRenderProvider;
import fm.icelink.webrtc.VideoSource;
import fm.icelink.webrtc.VideoStream;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

import netscape.javascript.JSObject;

/**
 * Public methods are grouped by prefix: as_, vs_, dcs_, rds_ and lms_ work on streams, l_ on
 * links, and arp_ and vrp_ on the audio and video controls of either a link or a local media
 * stream. Each takes the ids earlier create calls returned.
 */
public class CoreApplet extends BaseApplet
{
    private static final long serialVersionUID = 1L;

    // globals
    static StreamManager sm = new StreamManager();
    /**
     * These managers are static, so all CoreApplet instances loaded by the same class loader share
     * the same objects, and an id handed out through one instance can be looked up through
     * another.
     */
    static AudioStreamManager asm = new AudioStreamManager();
    static VideoStreamManager vsm = new VideoStreamManager();
    static DataChannelStreamManager dcsm = new DataChannelStreamManager();
    static ReliableDataStreamManager rdsm = new ReliableDataStreamManager();
    static LocalMediaStreamManager lmsm = new LocalMediaStreamManager();
    static LinkManager lm = new LinkManager();
    /**
     * Held per instance and opened in the constructor. The video capture providers and the video
     * render factory built in lms_create all receive this server.
     */
    RemotingServer remotingServer;

    // members
    private boolean isUnloading;

    public CoreApplet()
    {
        // The server is opened as soon as the applet object is built, so getRemotingPort has a
        // server to ask before any stream or link exists.
        remotingServer = new RemotingServer();
        remotingServer.open();
    }

    // log
    public void attachLog(final int logLevel, final JSObject callbacks)
    {
        // The page passes the level as the integer assigned to a LogLevel constant, and
        // getByAssignedValue maps it back to the constant before the provider uses it.
        logProvider.setLevel(LogLevel.getByAssignedValue(logLevel));
        // Each line the provider emits is forwarded as one string to the function named callback
        // on the object the page passed in.
        logProvider.setCallback(new SingleAction<String>()
        {
            @Override
            public void invoke(String text)
            {
                // Checked per message rather than once when the callback is attached, so log lines
                // stop reaching the page as soon as setIsUnloading(true) is called, without
                // detaching anything.
                if (!isUnloading)
                {
                    // JSObject.call invokes the named function on the script object, passing the
                    // remaining arguments.
                    callbacks.call("callback", text);
                }
            }
        });
    }

    // is unloading
    public boolean getIsUnloading()
    {
        return this.isUnloading;
    }
    /**
     * Every call into page script in this class checks this flag first. While it is true, log
     * lines, events and results are dropped, not queued, and setting it back to false only lets
     * later events through.
     */
    public void setIsUnloading(final boolean isUnloading)
    {
        this.isUnloading = isUnloading;
    }

    // remoting
    public int getRemotingPort()
    {
        // Returns the local port of the server opened in the constructor.
        return remotingServer.getLocalPort();
    }

    // streams
    public String as_create(
        final String localMediaStreamId,
        final boolean offerDtls)
    {
        // doPrivileged runs the body with this class's own permissions instead of narrowing them
        // to those of every caller on the stack, which lets a call that starts in page script use
        // what the applet code is granted. The same wrapper recurs in the methods below.
        return AccessController.doPrivileged(new PrivilegedAction<String>()
        {
            public String run()
            {
                try
                {
                    // The id is one lms_create returned, and the lookup result goes to the
                    // AudioStream constructor as it is, together with the DTLS offer flag.
                    LocalMediaStream lms = lmsm.get(localMediaStreamId);
                    Log.debug("Creating AudioStream.");
                    AudioStream stream = new AudioStream(lms, offerDtls);
                    // The audio manager issues the id, and the same id is passed to sm.put with
                    // the stream. That id is the one the page keeps: l_initialize accepts it in
                    // its stream list, and as_destroy needs it to undo both puts.
                    String id = asm.put(stream);
                    sm.put(stream, id);
                    return id;
                }
                catch (Exception ex)
                {
                    // Any failure is printed and reported to the page as a null id rather than an
                    // exception.
                    ex.printStackTrace();
                    return null;
                }
            }
        });
    }
    /**
     * Removes the id from the two places as_create used, in reverse order. The value removed
     * becomes the result of the privileged action, but as_destroy discards it.
     */
    public void as_destroy(final String audioStreamId)
    {
        AccessController.doPrivileged(new PrivilegedAction<Object>()
        {
            public Object run()
            {
                try
                {
                    Log.debug("Destroying AudioStream.");
                    // If this first removal throws, the catch skips the audio manager removal
                    // below, and that entry stays.
                    sm.remove(audioStreamId);
                    return asm.remove(audioStreamId);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    return null;
                }
            }
        });
    }
    /**
     * Same sequence as as_create, but builds a VideoStream and stores it with the video manager,
     * so its id has to go to vs_destroy rather than as_destroy later.
     */
    public String vs_create(
        final String localMediaStreamId,
        final boolean offerDtls)
    {
        return AccessController.doPrivileged(new PrivilegedAction<String>()
        {
            public String run()
            {
                try
                {
                    LocalMediaStream lms = lmsm.get(localMediaStreamId);
                    Log.debug("Creating VideoStream.");
                    // The video stream is built on the looked-up local media stream with the same
                    // DTLS flag convention as the audio path.
                    VideoStream stream = new VideoStream(lms, offerDtls);
                    String id = vsm.put(stream);
                    sm.put(stream, id);
                    return id;
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    return null;
                }
            }
        });
    }
    /**
     * Counterpart of vs_create. Like as_destroy, it calls sm.remove first and the typed manager
     * second, and the removed value is not returned to the page.
     */
    public void vs_destroy(final String videoStreamId)
    {
        AccessController.doPrivileged(new PrivilegedAction<Object>()
        {
            public Object run()
            {
                try
                {
                    Log.debug("Destroying VideoStream.");
                    sm.remove(videoStreamId);
                    return vsm.remove(videoStreamId);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    return null;
                }
            }
        });
    }

    // streams::dcs
    private List<DataChannelInfo> dataChannelInfos = new ArrayList<DataChannelInfo>(); // consumed by dcs_create
    /**
     * First half of a two-step build. Each call parses one channel description, attaches its
     * receive handler and appends it to this instance's list, which the next dcs_create consumes.
     * The list is per instance, unlike the static managers. Call this once per channel before
     * dcs_create; channels cached after that call go into the following stream.
     */
    public void dcs_cache(final String dataChannelInfoJson, final JSObject callbacks)
    {
        AccessController.doPrivileged(new PrivilegedAction<String>()
        {
            public String run()
            {
                try
                {
                    // A parse failure throws before anything is added, so a malformed description
                    // is left out and the cache keeps only the channels added earlier.
                    DataChannelInfo dataChannelInfo = DataChannelInfo.fromJson(dataChannelInfoJson);
                    // The handler is attached here, before any stream exists, so the callbacks
                    // object passed with this description is the one that receives this channel's
                    // messages.
                    dataChannelInfo.setOnReceive(new SingleAction<DataChannelReceiveArgs>()
                    {
                        @Override
                        public void invoke(DataChannelReceiveArgs e)
                        {
                            Log.debug("Invoking DataChannelStream receive callback.");

                            if (!isUnloading)
                            {
                                // Passes the message as JSON plus the id of the link it came
                                // through, looked up with BaseManager.getId, so the page learns
                                // which link delivered it.
                                callbacks.call("onReceive", e.toJson(), BaseManager.getId(e.getLink()));
                            }
                        }
                    });

                    Log.debug("Caching DataChannelInfo.");
                    // Appending keeps the order of the calls, and that order is the order of the
                    // array dcs_create builds.
                    dataChannelInfos.add(dataChannelInfo);
                }
                catch (Exception ex)
                {
                    // The page gets no result on failure; the printed stack trace is the only
                    // trace of it.
                    ex.printStackTrace();
                }
                return null;
            }
        });
    }
    /**
     * Builds one DataChannelStream from every description cached since the previous dcs_create, or
     * from an empty array if none were cached, then starts a fresh cache.
     */
    public String dcs_create(final boolean offerDtls)
    {
        return AccessController.doPrivileged(new PrivilegedAction<String>()
        {
            public String run()
            {
                try
                {
                    Log.debug("Creating DataChannelStream.");
                    // toArray copies the cached descriptions into a new array sized to the list,
                    // so the stream does not depend on the list that is replaced below. With three
                    // cached channels, the array has length three in cache order.
                    DataChannelStream stream = new DataChannelStream(dataChannelInfos.toArray(new DataChannelInfo[dataChannelInfos.size()]), offerDtls);
                    String id = dcsm.put(stream);
                    // The data-channel manager issues the id, and the same id goes to sm.put, so
                    // l_initialize can take it in its stream list.
                    sm.put(stream, id);

                    // reset cache
                    Log.debug("Clearing DataChannelInfo cache.");
                    // The new list is assigned only after the stream has been stored under both
                    // puts. If the constructor or a put throws, the cached descriptions stay and
                    // are used again by the next dcs_create.
                    dataChannelInfos = new ArrayList<DataChannelInfo>();

                    return id;
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    // On failure the page gets a null id and the cache is left as it was.
                    return null;
                }
            }
        });
    }
    /**
     * Removes a data-channel stream from both places dcs_create stored it. The cache of
     * descriptions is not touched.
     */
    public void dcs_destroy(final String dataChannelStreamId)
    {
        AccessController.doPrivileged(new PrivilegedAction<Object>()
        {
            public Object run()
            {
                try
                {
                    Log.debug("Destroying DataChannelStream.");
                    sm.remove(dataChannelStreamId);
                    return dcsm.remove(dataChannelStreamId);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    return null;
                }
            }
        });
    }

    // streams::rds
    private List<ReliableDataChannel> reliableDataChannels = new ArrayList<ReliableDataChannel>(); // consumed by rds_create
    /**
     * Same two-step pattern as dcs_cache, for reliable channels: parse one description, attach its
     * receive handler and append it to the list rds_create consumes.
     */
    public void rds_cache(final String reliableDataChannelJson, final JSObject callbacks)
    {
        AccessController.doPrivileged(new PrivilegedAction<String>()
        {
            public String run()
            {
                try
                {
                    // A malformed description throws here and is not cached.
                    ReliableDataChannel reliableDataChannel = ReliableDataChannel.fromJson(reliableDataChannelJson);
                    reliableDataChannel.setOnReceive(new SingleAction<ReliableDataReceiveArgs>()
                    {
                        @Override
                        public void invoke(ReliableDataReceiveArgs e)
                        {
                            Log.debug("Invoking ReliableDataStream receive callback.");

                            if (!isUnloading)
                            {
                                // Reports the same two values as the data-channel handler: the
                                // message as JSON and the id of the delivering link.
                                callbacks.call("onReceive", e.toJson(), BaseManager.getId(e.getLink()));
                            }
                        }
                    });

                    Log.debug("Caching ReliableDataChannel.");
                    // Cached in call order, which becomes the order of the array rds_create passes
                    // to the stream.
                    reliableDataChannels.add(reliableDataChannel);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                return null;
            }
        });
    }
    /**
     * Unlike dcs_create there is no DTLS flag. The stream is built from the cached channels alone,
     * or from an empty array when nothing was cached.
     */
    public String rds_create()
    {
        return AccessController.doPrivileged(new PrivilegedAction<String>()
        {
            public String run()
            {
                try
                {
                    Log.debug("Creating ReliableDataStream.");
                    // toArray copies the list into a new array of exactly its size before the list
                    // is replaced.
                    ReliableDataStream stream = new ReliableDataStream(reliableDataChannels.toArray(new ReliableDataChannel[reliableDataChannels.size()]));
                    String id = rdsm.put(stream);
                    sm.put(stream, id);

                    // reset cache
                    Log.debug("Clearing ReliableDataChannel cache.");
                    // Reached only when the constructor and both puts succeed, so a failure keeps
                    // the cached channels for the next rds_create.
                    reliableDataChannels = new ArrayList<ReliableDataChannel>();

                    return id;
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    return null;
                }
            }
        });
    }
    /**
     * Removes the id from sm and from the reliable-data manager. Pass the id rds_create returned.
     */
    public void rds_destroy(final String reliableDataStreamId)
    {
        AccessController.doPrivileged(new PrivilegedAction<Object>()
        {
            public Object run()
            {
                try
                {
                    Log.debug("Destroying ReliableDataStream.");
                    sm.remove(reliableDataStreamId);
                    return rdsm.remove(reliableDataStreamId);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    return null;
                }
            }
        });
    }

    // local media streams
    public String lms_create(
        final int defaultVideoPreviewScale,
        final int defaultVideoScale,
        final int defaultVideoSource)
    {
        // Builds and registers a local media stream: logs what the user-agent string matches,
        // picks a capture provider from defaultVideoSource, and installs factories that create
        // audio and video renderers on request. The three integers are assigned values of
        // VideoSource and LayoutScale constants. The preview scale sizes the capture provider's
        // renderer, and the other scale sizes every renderer the video factory builds.
        return AccessController.doPrivileged(new PrivilegedAction<String>()
        {
            public String run()
            {
                try
                {
                    // detect the browser from the user-agent and log it
                    boolean isChrome = false;
                    // These flags feed only the log lines below; nothing later in the method reads
                    // them.
                    boolean isExplorer = false;
                    boolean isFirefox = false;
                    boolean isSafari = false;
                    boolean isOpera = false;
                    try
                    {
                        // Any exception from getUserAgent or from the checks is swallowed by the
                        // empty catch below, so creation continues without the detection log
                        // lines.
                        String userAgent = getUserAgent();

                        Log.debug("Detected user-agent: " + userAgent);

                        // indexOf returns -1 when the substring is absent, so each flag is true
                        // exactly when its token appears anywhere in the agent string.
                        isChrome = userAgent.indexOf("Chrome") > -1;
                        isExplorer = userAgent.indexOf("MSIE") > -1;
                        isFirefox = userAgent.indexOf("Firefox") > -1;
                        isSafari = userAgent.indexOf("Safari") > -1;
                        isOpera = userAgent.indexOf("Presto") > -1;

                        // One agent string can carry both the first and the fourth token, so when
                        // both match, the fourth flag is cleared and only the first is logged.
                        if ((isChrome) && (isSafari))
                        {
                            isSafari = false;
                        }

                        if (isChrome)
                        {
                            Log.debug("Detected Chrome user-agent: " + userAgent);
                        }
                        if (isExplorer)
                        {
                            Log.debug("Detected Internet Explorer user-agent: " + userAgent);
                        }
                        if (isFirefox)
                        {
                            Log.debug("Detected Firefox user-agent: " + userAgent);
                        }
                        if (isSafari)
                        {
                            Log.debug("Detected Safari user-agent: " + userAgent);
                        }
                        if (isOpera)
                        {
                            Log.debug("Detected Opera user-agent: " + userAgent);
                        }
                    }
                    catch (Exception ex)
                    {
                        // nothing
                    }

                    // The detection above never stops creation: whatever it did, the stream is
                    // built from here on.
                    Log.debug("Creating LocalMediaStream.");
                    LocalMediaStream lms = new LocalMediaStream();
                    lms.initialize();
                    // The audio capture provider is an anonymous subclass whose instance
                    // initializer calls setIsSafari(true) when it is built, whatever the detected
                    // flags were. The arp_ local methods later cast this provider back to
                    // SoundAudioCaptureProvider.
                    lms.setAudioCaptureProvider(new SoundAudioCaptureProvider()
                    {
                        {
                            this.setIsSafari(true);
                        }
                    });
                    // Only a value that maps to VideoSource.Screen selects screen capture; any
                    // other constant takes the else branch.
                    if (VideoSource.getByAssignedValue(defaultVideoSource) == VideoSource.Screen)
                    {
                        // Both capture choices receive a RemotingVideoRenderProvider on the
                        // remoting server, scaled by the preview scale. vrp_setLocalStream later
                        // reaches the provider's preview through getPreview to set its route id.
                        lms.setVideoCaptureProvider(new RemotingScreenCaptureProvider(new RemotingVideoRenderProvider(remotingServer, LayoutScale.getByAssignedValue(defaultVideoPreviewScale))));
                    }
                    else
                    {
                        // The non-screen provider gets the same kind of preview renderer with the
                        // same scale and server, so the two branches differ only in the capture
                        // class.
                        lms.setVideoCaptureProvider(new RemotingSarxosVideoCaptureProvider(new RemotingVideoRenderProvider(remotingServer, LayoutScale.getByAssignedValue(defaultVideoPreviewScale))));
                    }
                    // Each call to this factory returns a new SoundAudioRenderProvider; the
                    // arguments are not read.
                    lms.setCreateAudioRenderProvider(new SingleFunction<CreateAudioRenderProviderArgs, AudioRenderProvider>()
                    {
                        @Override
                        public AudioRenderProvider invoke(
                            CreateAudioRenderProviderArgs e)
                        {
                            return new SoundAudioRenderProvider();
                        }
                    });
                    // Each call builds a new RemotingVideoRenderProvider on the shared remoting
                    // server. vrp_setRemoteStream later casts the link's renderer back to this
                    // type.
                    lms.setCreateVideoRenderProvider(new SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider>()
                    {
                        @Override
                        public VideoRenderProvider invoke(
                            CreateVideoRenderProviderArgs e)
                        {
                            // defaultVideoScale is captured when lms_create runs, so every
                            // renderer this stream's factory creates uses that scale, even if
                            // later streams are created with another one.
                            return new RemotingVideoRenderProvider(remotingServer, LayoutScale.getByAssignedValue(defaultVideoScale));
                        }
                    });
                    // The returned id is the one as_create, vs_create, the lms_ methods and the
                    // local arp_ and vrp_ methods take.
                    return lmsm.put(lms);
                }
                catch (Exception ex)
                {
                    // Registration is the last step, so on any failure, including one from
                    // initialize or a provider constructor, nothing is stored and the page
                    // receives a null id.
                    ex.printStackTrace();
                    return null;
                }
            }
        });
    }
    /**
     * Only the local media manager is touched. Audio or video streams built on this stream keep
     * their own entries until as_destroy or vs_destroy.
     */
    public void lms_destroy(final String localMediaStreamId)
    {
        AccessController.doPrivileged(new PrivilegedAction<Object>()
        {
            public Object run()
            {
                try
                {
                    Log.debug("Destroying LocalMediaStream.");
                    return lmsm.remove(localMediaStreamId);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    return null;
                }
            }
        });
    }
    /**
     * Looks the stream up and mutes its audio. The lms_ methods below share this pattern: log
     * first, then turn a failed lookup into an exception so it reaches the same catch and printed
     * trace as a library failure.
     */
    public void lms_muteAudio(final String localMediaStreamId)
    {
        AccessController.doPrivileged(new PrivilegedAction<Object>()
        {
            public Object run()
            {
                try
                {
                    LocalMediaStream lms = lmsm.get(localMediaStreamId);
                    Log.debug("Invoking LocalMediaStream.muteAudio().");
                    if (lms == null)
                    {
                        throw new Exception("LocalMediaStream not found!");
                    }
                    lms.muteAudio();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                return null;
            }
        });
    }
    /**
     * One call mutes both the outgoing video and the local preview.
     */
    public void lms_muteVideo(final String localMediaStreamId)
    {
        AccessController.doPrivileged(new PrivilegedAction<Object>()
        {
            public Object run()
            {
                try
                {
                    LocalMediaStream lms = lmsm.get(localMediaStreamId);
                    Log.debug("Invoking LocalMediaStream.muteVideo().");
                    if (lms == null)
                    {
                        throw new Exception("LocalMediaStream not found!");
                    }
                    // Outgoing video is muted first and the preview second; if the first call
                    // throws, the preview stays as it was.
                    lms.muteVideo();
                    lms.muteVideoPreview();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                return null;
            }
        });
    }
    /**
     * Reverses lms_muteAudio. Audio has no preview step.
     */
    public void lms_unmuteAudio(final String localMediaStreamId)
    {
        AccessController.doPrivileged(new PrivilegedAction<Object>()
        {
            public Object run()
            {
                try
                {
                    LocalMediaStream lms = lmsm.get(localMediaStreamId);
                    Log.debug("Invoking LocalMediaStream.unmuteAudio().");
                    if (lms == null)
                    {
                        throw new Exception("LocalMediaStream not found!");
                    }
                    lms.unmuteAudio();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                return null;
            }
        });
    }
    /**
     * Reverses lms_muteVideo, unmuting the outgoing video and then the preview, the same pair in
     * the same order.
     */
    public void lms_unmuteVideo(final String localMediaStreamId)
    {
        AccessController.doPrivileged(new PrivilegedAction<Object>()
        {
            public Object run()
            {
                try
                {
                    LocalMediaStream lms = lmsm.get(localMediaStreamId);
                    Log.debug("Invoking LocalMediaStream.unmuteVideo().");
                    if (lms == null)
                    {
                        throw new Exception("LocalMediaStream not found!");
                    }
                    // If unmuting the outgoing video throws, the preview is not unmuted.
                    lms.unmuteVideo();
                    lms.unmuteVideoPreview();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                return null;
            }
        });
    }
    /**
     * Returns the stream's audio volume. When the stream is missing or the call throws, the page
     * gets 1f, so a reading of 1 does not by itself show that the stream exists.
     */
    public float lms_getAudioVolume(final String localMediaStreamId)
    {
        return AccessController.doPrivileged(new PrivilegedAction<Float>()
        {
            public Float run()
            {
                try
                {
                    LocalMediaStream lms = lmsm.get(localMediaStreamId);
                    Log.debug("Invoking LocalMediaStream.getAudioVolume().");
                    if (lms == null)
                    {
                        throw new Exception("LocalMediaStream not found!");
                    }
                    // The float result is boxed into the Float the action returns and unboxed
                    // again by floatValue() on the way out.
                    return lms.getAudioVolume();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    return 1f;
                }
            }
        }).floatValue();
    }
    /**
     * Passes the page's volume straight to the stream; no range check is made here.
     */
    public void lms_setAudioVolume(
        final String localMediaStreamId,
        final float volume)
    {
        AccessController.doPrivileged(new PrivilegedAction<Object>()
        {
            public Object run()
            {
                try
                {
                    LocalMediaStream lms = lmsm.get(localMediaStreamId);
                    Log.debug("Invoking LocalMediaStream.setAudioVolume().");
                    if (lms == null)
                    {
                        throw new Exception("LocalMediaStream not found!");
                    }
                    lms.setAudioVolume(volume);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                return null;
            }
        });
    }
    /**
     * Returns false when the stream is missing or the call fails, so a false result does not by
     * itself show that audio is unmuted.
     */
    public boolean lms_getAudioIsMuted(final String localMediaStreamId)
    {
        try
        {
            LocalMediaStream lms = lmsm.get(localMediaStreamId);
            Log.debug("Invoking LocalMediaStream.getAudioIsMuted().");
            if (lms == null)
            {
                throw new Exception("LocalMediaStream not found!");
            }
            return lms.getAudioIsMuted();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }
    /**
     * Same lookup and false fallback as lms_getAudioIsMuted, for the video side.
     */
    public boolean lms_getVideoIsMuted(final String localMediaStreamId)
    {
        try
        {
            LocalMediaStream lms = lmsm.get(localMediaStreamId);
            Log.debug("Invoking LocalMediaStream.getVideoIsMuted().");
            if (lms == null)
            {
                throw new Exception("LocalMediaStream not found!");
            }
            return lms.getVideoIsMuted();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }
    /**
     * Starts the stream: the JSON start options are parsed, success and failure handlers that
     * forward JSON to the page are attached, and only then is start invoked.
     */
    public void lms_start(
        final String localMediaStreamId,
        final String startArgsJson,
        final JSObject callbacks)
    {
        AccessController.doPrivileged(new PrivilegedAction<Object>()
        {
            public Object run()
            {
                try
                {
                    LocalMediaStream lms = lmsm.get(localMediaStreamId);

                    // Parsing comes before the lookup check. Failures before lms.start, such as
                    // bad JSON or an unknown id, only print a trace, and the page's onFailure is
                    // not called for them.
                    LocalStartArgs startArgs = LocalStartArgs.fromJson(startArgsJson);
                    // Both handlers send the result through its toJson form and are skipped once
                    // the unloading flag is set.
                    startArgs.setOnFailure(new SingleAction<LocalStartFailureArgs>()
                    {
                        @Override
                        public void invoke(LocalStartFailureArgs e)
                        {
                            Log.debug("Invoking LocalMediaStream.start failure callback.");

                            if (!isUnloading)
                            {
                                callbacks.call("onFailure", e.toJson());
                            }
                        }
                    });
                    startArgs.setOnSuccess(new SingleAction<LocalStartSuccessArgs>()
                    {
                        @Override
                        public void invoke(LocalStartSuccessArgs e)
                        {
                            Log.debug("Invoking LocalMediaStream.start success callback.");

                            if (!isUnloading)
                            {
                                callbacks.call("onSuccess", e.toJson());
                            }
                        }
                    });

                    Log.debug("Invoking LocalMediaStream.start(...).");
                    if (lms == null)
                    {
                        throw new Exception("LocalMediaStream not found!");
                    }
                    // From this call on, the page learns the outcome only through onSuccess or
                    // onFailure.
                    lms.start(startArgs);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                return null;
            }
        });
    }
    /**
     * Stops the stream but leaves it registered; lms_destroy is the call that removes the id.
     */
    public void lms_stop(final String localMediaStreamId)
    {
        AccessController.doPrivileged(new PrivilegedAction<Object>()
        {
            public Object run()
            {
                try
                {
                    LocalMediaStream lms = lmsm.get(localMediaStreamId);
                    Log.debug("Invoking LocalMediaStream.stop().");
                    if (lms == null)
                    {
                        throw new Exception("LocalMediaStream not found!");
                    }
                    lms.stop();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                return null;
            }
        });
    }

    // link
    public String l_create()
    {
        // Creates an empty Link and returns its id. The link is set up later through l_initialize
        // and the l_set methods. This no-argument l_create overloads the private four-argument
        // l_create that drives offers and answers.
        return AccessController.doPrivileged(new PrivilegedAction<String>()
        {
            public String run()
            {
                try
                {
                    Log.debug("Creating Link.");
                    Link l = new Link();
                    return lm.put(l);
                }
                catch (Exception ex)
                {
                    // On failure the page gets a null id and no link is stored.
                    ex.printStackTrace();
                    return null;
                }
            }
        });
    }
    /**
     * Removes the id only; nothing here closes the link, so l_close1 or l_close3 is a separate
     * call.
     */
    public void l_destroy(final String linkId)
    {
        AccessController.doPrivileged(new PrivilegedAction<Object>()
        {
            public Object run()
            {
                try
                {
                    Log.debug("Destroying Link.");
                    return lm.remove(linkId);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    return null;
                }
            }
        });
    }

    // link::methods
    public void l_initialize(
        final String linkId,
        final String serverAddressesJson,
        final String relayUsernamesJson,
        final String relayPasswordsJson,
        final String relayRealmsJson,
        final String streamIdsJson,
        final JSObject callbacks)
    {
        // Parses the server and relay settings and the stream ids from JSON arrays, resolves each
        // stream id, and calls initialize on the link. When initialize reports back through its
        // action, the link's event handlers are attached and the page's onComplete is called with
        // no arguments.
        AccessController.doPrivileged(new PrivilegedAction<Object>()
        {
            public Object run()
            {
                try
                {
                    // Each of the five texts has to be a JSON string array. A parse failure throws
                    // before the link is looked up, and onComplete is not called.
                    String[] serverAddresses = Serializer.deserializeStringArray(serverAddressesJson);
                    String[] relayUsernames = Serializer.deserializeStringArray(relayUsernamesJson);
                    String[] relayPasswords = Serializer.deserializeStringArray(relayPasswordsJson);
                    String[] relayRealms = Serializer.deserializeStringArray(relayRealmsJson);
                    String[] streamIds = Serializer.deserializeStringArray(streamIdsJson);
                    Link l = lm.get(linkId);
                    // The streams array has the same length and order as streamIds. In this class,
                    // ids reach sm only through as_create, vs_create, dcs_create and rds_create.
                    Stream[] streams = new Stream[streamIds.length];
                    for (int i = 0; i < streamIds.length; i++)
                    {
                        streams[i] = sm.get(streamIds[i]);
                    }

                    Log.debug("Invoking Link.initialize(...).");
                    // The link check comes after all parsing and stream lookups, so an unknown
                    // link id is reported only once those have succeeded.
                    if (l == null)
                    {
                        throw new Exception("Link not found!");
                    }
                    // The relay username, password and realm arrays are passed as parsed, in the
                    // order the page gave them.
                    l.initialize(
                        serverAddresses,
                        relayUsernames,
                        relayPasswords,
                        relayRealms,
                        streams,
                        new SingleAction<Link>()
                        {
                            // Runs when initialize reports completion. The handlers below are
                            // added to l, the link looked up above.
                            @Override
                            public void invoke(Link p)
                            {
                                Log.debug("Attaching Link events.");
                                // Each of the five link events below goes to its own function name
                                // with the event's JSON, and each handler skips the call once
                                // unloading has begun.
                                l.addOnInit(new SingleAction<LinkInitArgs>()
                                {
                                    @Override
                                    public void invoke(LinkInitArgs e)
                                    {
                                        Log.debug("Invoking Link OnInit event.");
                                        if (!isUnloading)
                                        {
                                            callbacks.call("onInit", e.toJson());
                                        }
                                    }
                                });
                                // Offers and answers the link produces reach the page through
                                // onOfferAnswer.
                                l.addOnOfferAnswer(new SingleAction<LinkOfferAnswerArgs>()
                                {
                                    @Override
                                    public void invoke(LinkOfferAnswerArgs e)
                                    {
                                        Log.debug("Invoking Link OnOfferAnswer event.");
                                        if (!isUnloading)
                                        {
                                            callbacks.call("onOfferAnswer", e.toJson());
                                        }
                                    }
                                });
                                // Candidate events go to onCandidate; candidates from the other
                                // side come back in through l_addRemoteCandidate.
                                l.addOnCandidate(new SingleAction<LinkCandidateArgs>()
                                {
                                    @Override
                                    public void invoke(LinkCandidateArgs e)
                                    {
                                        Log.debug("Invoking Link OnCandidate event.");
                                        if (!isUnloading)
                                        {
                                            callbacks.call("onCandidate", e.toJson());
                                        }
                                    }
                                });
                                // onUp and onDown report the link going up and down. After onDown
                                // the link stays registered until l_destroy.
                                l.addOnUp(new SingleAction<LinkUpArgs>()
                                {
                                    @Override
                                    public void invoke(LinkUpArgs e)
                                    {
                                        Log.debug("Invoking Link OnUp event.");
                                        if (!isUnloading)
                                        {
                                            callbacks.call("onUp", e.toJson());
                                        }
                                    }
                                });
                                l.addOnDown(new SingleAction<LinkDownArgs>()
                                {
                                    @Override
                                    public void invoke(LinkDownArgs e)
                                    {
                                        Log.debug("Invoking Link OnDown event.");
                                        if (!isUnloading)
                                        {
                                            callbacks.call("onDown", e.toJson());
                                        }
                                    }
                                });

                                // onComplete fires only after all five handlers are registered, so
                                // link events raised after the page hears of completion already
                                // have handlers to reach.
                                if (!isUnloading)
                                {
                                    callbacks.call("onComplete");
                                }
                            }
                        });
                }
                catch (Exception ex)
                {
                    // A failure before initialize, such as a bad array or a missing link, prints a
                    // trace, and the page never receives onComplete.
                    ex.printStackTrace();
                }
                return null;
            }
        });
    }

    // link::get/set
    private <T> T l_get(String linkId, String methodName, T defaultValue, SingleFunction<Link, T> get)
    {
        // Shared body of the l_get property getters: looks the link up, logs the getter name, and
        // applies get to it. A missing link or any exception from get yields defaultValue, so
        // l_getRtpPortMin on an unknown id returns -1 and l_getPeerId returns null.
        try
        {
            Link l = lm.get(linkId);
            Log.debug("Invoking Link." + methodName + "().");
            if (l == null)
            {
                throw new Exception("Link not found!");
            }

            return get.invoke(l);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return defaultValue;
        }
    }
    private <T> void l_set(String linkId, T value, String methodName, DoubleAction<Link, T> set)
    {
        // Setter counterpart of l_get. The page's value is boxed to T, and set receives the link
        // and that value. An unknown link id prints a trace and changes nothing; methodName only
        // labels the log line.
        try
        {
            Link l = lm.get(linkId);
            Log.debug("Invoking Link." + methodName + "(value).");
            if (l == null)
            {
                throw new Exception("Link not found!");
            }

            set.invoke(l, value);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    // link::properties
    public boolean l_getSuppressPrivateCandidates(
        final String linkId)
    {
        // Boolean getters pass false as the default, so an unknown link reads as false.
        // booleanValue() then unboxes the result for the page.
        return l_get(linkId, "getSuppressPrivateCandidates", false, new SingleFunction<Link, Boolean>()
        {
            @Override
            public Boolean invoke(Link l)
            {
                return l.getSuppressPrivateCandidates();
            }
        }).booleanValue();
    }
    public void l_setSuppressPrivateCandidates(
        final String linkId,
        final boolean value)
    {
        // The primitive boolean is boxed to Boolean for l_set and passed to the link unchanged.
        l_set(linkId, value, "setSuppressPrivateCandidates", new DoubleAction<Link, Boolean>()
        {
            @Override
            public void invoke(Link l, Boolean v)
            {
                l.setSuppressPrivateCandidates(v);
            }
        });
    }
    public boolean l_getSuppressPublicCandidates(
        final String linkId)
    {
        // Same false fallback as the private-candidate getter.
        return l_get(linkId, "getSuppressPublicCandidates", false, new SingleFunction<Link, Boolean>()
        {
            @Override
            public Boolean invoke(Link l)
            {
                return l.getSuppressPublicCandidates();
            }
        }).booleanValue();
    }
    public void l_setSuppressPublicCandidates(
        final String linkId,
        final boolean value)
    {
        // Boxed and forwarded exactly like setSuppressPrivateCandidates.
        l_set(linkId, value, "setSuppressPublicCandidates", new DoubleAction<Link, Boolean>()
        {
            @Override
            public void invoke(Link l, Boolean v)
            {
                l.setSuppressPublicCandidates(v);
            }
        });
    }
    public boolean l_getSuppressRelayCandidates(
        final String linkId)
    {
        // Reads the relay-candidate flag, with false for an unknown link.
        return l_get(linkId, "getSuppressRelayCandidates", false, new SingleFunction<Link, Boolean>()
        {
            @Override
            public Boolean invoke(Link l)
            {
                return l.getSuppressRelayCandidates();
            }
        }).booleanValue();
    }
    public void l_setSuppressRelayCandidates(
        final String linkId,
        final boolean value)
    {
        // No inner try, so a failure in the setter reaches l_set's catch.
        l_set(linkId, value, "setSuppressRelayCandidates", new DoubleAction<Link, Boolean>()
        {
            @Override
            public void invoke(Link l, Boolean v)
            {
                l.setSuppressRelayCandidates(v);
            }
        });
    }
    public int l_getRtpPortMin(
        final String linkId)
    {
        // Port getters return -1 when the link is missing or the call fails. That value lies
        // outside the port range 0 to 65535, so it cannot be confused with a real port.
        return l_get(linkId, "getRtpPortMin", -1, new SingleFunction<Link, Integer>()
        {
            @Override
            public Integer invoke(Link l)
            {
                return l.getRtpPortMin();
            }
        }).intValue();
    }
    public void l_setRtpPortMin(
        final String linkId,
        final int value)
    {
        l_set(linkId, value, "setRtpPortMin", new DoubleAction<Link, Integer>()
        {
            @Override
            public void invoke(Link l, Integer v)
            {
                // setRtpPortMin has its own try, so an exception it throws is printed here and
                // never reaches l_set's catch; either way the page sees no error.
                try
                {
                    l.setRtpPortMin(v);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });
    }
    public int l_getRtpPortMax(
        final String linkId)
    {
        // Same -1 fallback as l_getRtpPortMin.
        return l_get(linkId, "getRtpPortMax", -1, new SingleFunction<Link, Integer>()
        {
            @Override
            public Integer invoke(Link l)
            {
                return l.getRtpPortMax();
            }
        }).intValue();
    }
    public void l_setRtpPortMax(
        final String linkId,
        final int value)
    {
        l_set(linkId, value, "setRtpPortMax", new DoubleAction<Link, Integer>()
        {
            @Override
            public void invoke(Link l, Integer v)
            {
                // As with the minimum, a failure is printed inside the action and nothing is
                // reported to the page.
                try
                {
                    l.setRtpPortMax(v);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });
    }
    public String l_getRelayUsernames(
        final String linkId)
    {
        // Returns the relay usernames as a JSON string array, or a Java null when the link is
        // missing or serializing throws.
        return l_get(linkId, "getRelayUsernames", null, new SingleFunction<Link, String>()
        {
            @Override
            public String invoke(Link l)
            {
                return Serializer.serializeStringArray(l.getRelayUsernames());
            }
        });
    }
    public void l_setRelayUsernames(
        final String linkId,
        final String valuesJson)
    {
        l_set(linkId, valuesJson, "setRelayUsernames", new DoubleAction<Link, String>()
        {
            @Override
            public void invoke(Link l, String v)
            {
                // Deserializing is part of the argument, so when it throws, setRelayUsernames is
                // never called. The failure goes to Log.error with the exception instead of a
                // printed trace.
                try
                {
                    l.setRelayUsernames(Serializer.deserializeStringArray(v));
                }
                catch (Exception ex)
                {
                    Log.error("Could not deserialize relay usernames.", ex);
                }
            }
        });
    }
    public String l_getRelayRealms(
        final String linkId)
    {
        // Relay realms come back as a JSON string array, with a Java null as the fallback.
        return l_get(linkId, "getRelayRealms", null, new SingleFunction<Link, String>()
        {
            @Override
            public String invoke(Link l)
            {
                return Serializer.serializeStringArray(l.getRelayRealms());
            }
        });
    }
    public void l_setRelayRealms(
        final String linkId,
        final String valuesJson)
    {
        l_set(linkId, valuesJson, "setRelayRealms", new DoubleAction<Link, String>()
        {
            @Override
            public void invoke(Link l, String v)
            {
                // A realm array that fails to deserialize is logged through Log.error, and
                // setRelayRealms is not called.
                try
                {
                    l.setRelayRealms(Serializer.deserializeStringArray(v));
                }
                catch (Exception ex)
                {
                    Log.error("Could not deserialize relay realms.", ex);
                }
            }
        });
    }
    public String l_getRelayPasswords(
        final String linkId)
    {
        // Same serialization and null fallback as the other relay getters.
        return l_get(linkId, "getRelayPasswords", null, new SingleFunction<Link, String>()
        {
            @Override
            public String invoke(Link l)
            {
                return Serializer.serializeStringArray(l.getRelayPasswords());
            }
        });
    }
    public void l_setRelayPasswords(
        final String linkId,
        final String valuesJson)
    {
        l_set(linkId, valuesJson, "setRelayPasswords", new DoubleAction<Link, String>()
        {
            @Override
            public void invoke(Link l, String v)
            {
                // Same Log.error handling as the username and realm setters.
                try
                {
                    l.setRelayPasswords(Serializer.deserializeStringArray(v));
                }
                catch (Exception ex)
                {
                    Log.error("Could not deserialize relay passwords.", ex);
                }
            }
        });
    }
    public String l_getCandidateMode(
        final String linkId)
    {
        // Unlike the string-array getters, this one falls back to the text null, which the page
        // can parse as JSON, rather than a Java null.
        return l_get(linkId, "getCandidateMode", "null", new SingleFunction<Link, String>()
        {
            @Override
            public String invoke(Link l)
            {
                return Candidate.modeToJson(l.getCandidateMode());
            }
        });
    }
    public void l_setCandidateMode(
        final String linkId,
        final String value)
    {
        l_set(linkId, value, "setCandidateMode", new DoubleAction<Link, String>()
        {
            @Override
            public void invoke(Link l, String v)
            {
                try
                {
                    // modeFromJson turns the page's JSON back into the link's candidate mode; a
                    // parse or set failure is printed inside the action.
                    l.setCandidateMode(Candidate.modeFromJson(v));
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });
    }
    public int l_getEarlyCandidatesTimeout(
        final String linkId)
    {
        // -1 is the fallback here as well, for a missing link or a failing getter.
        return l_get(linkId, "getEarlyCandidatesTimeout", -1, new SingleFunction<Link, Integer>()
        {
            @Override
            public Integer invoke(Link l)
            {
                return l.getEarlyCandidatesTimeout();
            }
        }).intValue();
    }
    public void l_setEarlyCandidatesTimeout(
        final String linkId,
        final int value)
    {
        l_set(linkId, value, "setEarlyCandidatesTimeout", new DoubleAction<Link, Integer>()
        {
            @Override
            public void invoke(Link l, Integer v)
            {
                // No inner try, so a failure in setEarlyCandidatesTimeout reaches l_set's catch.
                l.setEarlyCandidatesTimeout(v);
            }
        });
    }

    // link::signaller properties
    public String l_getServerAddresses(
        final String linkId)
    {
        // The server addresses travel as a JSON string array in both directions.
        return l_get(linkId, "getServerAddresses", null, new SingleFunction<Link, String>()
        {
            @Override
            public String invoke(Link l)
            {
                return Serializer.serializeStringArray(l.getServerAddresses());
            }
        });
    }
    public void l_setServerAddresses(
        final String linkId,
        final String valueJson)
    {
        l_set(linkId, valueJson, "setServerAddresses", new DoubleAction<Link, String>()
        {
            @Override
            public void invoke(Link l, String v)
            {
                try
                {
                    // When deserializing throws, setServerAddresses is not called and the trace is
                    // printed inside the action.
                    l.setServerAddresses(Serializer.deserializeStringArray(v));
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });
    }
    public String l_getServerAddress(
        final String linkId)
    {
        // Single-address getter with a Java null as the fallback, like the array form.
        return l_get(linkId, "getServerAddress", null, new SingleFunction<Link, String>()
        {
            @Override
            public String invoke(Link l)
            {
                return l.getServerAddress();
            }
        });
    }
    public void l_setServerAddress(
        final String linkId,
        final String value)
    {
        l_set(linkId, value, "setServerAddress", new DoubleAction<Link, String>()
        {
            @Override
            public void invoke(Link l, String v)
            {
                try
                {
                    // Failures are printed inside the action, so l_set's catch sees only a missing
                    // link.
                    l.setServerAddress(v);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });
    }
    public int l_getServerPort(
        final String linkId)
    {
        // -1 for a missing link or a failing getter, as with the RTP port getters.
        return l_get(linkId, "getServerPort", -1, new SingleFunction<Link, Integer>()
        {
            @Override
            public Integer invoke(Link l)
            {
                return l.getServerPort();
            }
        }).intValue();
    }
    public void l_setServerPort(
        final String linkId,
        final int value)
    {
        l_set(linkId, value, "setServerPort", new DoubleAction<Link, Integer>()
        {
            @Override
            public void invoke(Link l, Integer v)
            {
                try
                {
                    // Wrapped like the address setter, so no failure reaches the page.
                    l.setServerPort(v);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });
    }
    public String l_getServerIPAddress(
        final String linkId)
    {
        // Returns the server IP address as text, or a Java null on failure.
        return l_get(linkId, "getServerIPAddress", null, new SingleFunction<Link, String>()
        {
            @Override
            public String invoke(Link l)
            {
                return l.getServerIPAddress();
            }
        });
    }
    public void l_setServerIPAddress(
        final String linkId,
        final String value)
    {
        l_set(linkId, value, "setServerIPAddress", new DoubleAction<Link, String>()
        {
            @Override
            public void invoke(Link l, String v)
            {
                try
                {
                    // A failing setServerIPAddress is printed inside the action.
                    l.setServerIPAddress(v);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });
    }
    public String l_getPeerId(
        final String linkId)
    {
        // The peer id comes back as a plain string, with a Java null as the fallback.
        return l_get(linkId, "getPeerId", null, new SingleFunction<Link, String>()
        {
            @Override
            public String invoke(Link l)
            {
                return l.getPeerId();
            }
        });
    }
    public void l_setPeerId(
        final String linkId,
        final String value)
    {
        l_set(linkId, value, "setPeerId", new DoubleAction<Link, String>()
        {
            @Override
            public void invoke(Link l, String v)
            {
                // No inner try here, so a failure in setPeerId reaches l_set's catch.
                l.setPeerId(v);
            }
        });
    }

    // link::read-only properties
    public String l_getTieBreaker(
        final String linkId)
    {
        // This class defines no setters for the properties from here to the candidate getters.
        // This one returns null on failure.
        return l_get(linkId, "getTieBreaker", null, new SingleFunction<Link, String>()
        {
            @Override
            public String invoke(Link l)
            {
                return l.getTieBreaker();
            }
        });
    }
    public boolean l_getControlling(
        final String linkId)
    {
        // false is returned for an unknown link as well as for a link that is not controlling.
        return l_get(linkId, "getControlling", false, new SingleFunction<Link, Boolean>()
        {
            @Override
            public Boolean invoke(Link l)
            {
                return l.getControlling();
            }
        }).booleanValue();
    }
    public boolean l_getWasUp(
        final String linkId)
    {
        // A missing link reads as false, so false does not prove the link exists.
        return l_get(linkId, "getWasUp", false, new SingleFunction<Link, Boolean>()
        {
            @Override
            public Boolean invoke(Link l)
            {
                return l.getWasUp();
            }
        }).booleanValue();
    }
    public boolean l_getReachedServer(
        final String linkId)
    {
        // Same false fallback for the reached-server flag.
        return l_get(linkId, "getReachedServer", false, new SingleFunction<Link, Boolean>()
        {
            @Override
            public Boolean invoke(Link l)
            {
                return l.getReachedServer();
            }
        }).booleanValue();
    }
    public boolean l_getReachedPeer(
        final String linkId)
    {
        // Same false fallback for the reached-peer flag.
        return l_get(linkId, "getReachedPeer", false, new SingleFunction<Link, Boolean>()
        {
            @Override
            public Boolean invoke(Link l)
            {
                return l.getReachedPeer();
            }
        }).booleanValue();
    }
    public String l_getLocalOfferAnswer(
        final String linkId)
    {
        // If getLocalOfferAnswer returns null, calling toJson on it throws a NullPointerException,
        // which l_get catches, so the page receives the text null in that case too.
        return l_get(linkId, "getLocalOfferAnswer", "null", new SingleFunction<Link, String>()
        {
            @Override
            public String invoke(Link l)
            {
                return l.getLocalOfferAnswer().toJson();
            }
        });
    }
    public String l_getRemoteOfferAnswer(
        final String linkId)
    {
        // Same null handling as the local offer/answer getter.
        return l_get(linkId, "getRemoteOfferAnswer", "null", new SingleFunction<Link, String>()
        {
            @Override
            public String invoke(Link l)
            {
                return l.getRemoteOfferAnswer().toJson();
            }
        });
    }
    public boolean l_getIsCreating(
        final String linkId)
    {
        // The create, accept, close and open state flags below all default to false, so an unknown
        // link reads as never having created, accepted, closed or opened anything.
        return l_get(linkId, "getIsCreating", false, new SingleFunction<Link, Boolean>()
        {
            @Override
            public Boolean invoke(Link l)
            {
                return l.getIsCreating();
            }
        }).booleanValue();
    }
    public boolean l_getHasCreated(
        final String linkId)
    {
        // Reads the has-created flag through the same false fallback.
        return l_get(linkId, "getHasCreated", false, new SingleFunction<Link, Boolean>()
        {
            @Override
            public Boolean invoke(Link l)
            {
                return l.getHasCreated();
            }
        }).booleanValue();
    }
    public boolean l_getIsAccepting(
        final String linkId)
    {
        // Reads the is-accepting flag; false when the link is missing.
        return l_get(linkId, "getIsAccepting", false, new SingleFunction<Link, Boolean>()
        {
            @Override
            public Boolean invoke(Link l)
            {
                return l.getIsAccepting();
            }
        }).booleanValue();
    }
    public boolean l_getHasAccepted(
        final String linkId)
    {
        return l_get(linkId, "getHasAccepted", false, new SingleFunction<Link, Boolean>()
        {
            @Override
            public Boolean invoke(Link l)
            {
                return l.getHasAccepted();
            }
        }).booleanValue();
    }
    public boolean l_getIsClosing(
        final String linkId)
    {
        // Reads the is-closing flag; false when the link is missing.
        return l_get(linkId, "getIsClosing", false, new SingleFunction<Link, Boolean>()
        {
            @Override
            public Boolean invoke(Link l)
            {
                return l.getIsClosing();
            }
        }).booleanValue();
    }
    public boolean l_getHasClosed(
        final String linkId)
    {
        return l_get(linkId, "getHasClosed", false, new SingleFunction<Link, Boolean>()
        {
            @Override
            public Boolean invoke(Link l)
            {
                return l.getHasClosed();
            }
        }).booleanValue();
    }
    public boolean l_getIsOpening(
        final String linkId)
    {
        // Reads the is-opening flag; false when the link is missing.
        return l_get(linkId, "getIsOpening", false, new SingleFunction<Link, Boolean>()
        {
            @Override
            public Boolean invoke(Link l)
            {
                return l.getIsOpening();
            }
        }).booleanValue();
    }
    public boolean l_getHasOpened(
        final String linkId)
    {
        return l_get(linkId, "getHasOpened", false, new SingleFunction<Link, Boolean>()
        {
            @Override
            public Boolean invoke(Link l)
            {
                return l.getHasOpened();
            }
        }).booleanValue();
    }
    public boolean l_getIsOpened(
        final String linkId)
    {
        return l_get(linkId, "getIsOpened", false, new SingleFunction<Link, Boolean>()
        {
            @Override
            public Boolean invoke(Link l)
            {
                return l.getIsOpened();
            }
        }).booleanValue();
    }
    public String l_getAllLocalCandidates(
        final String linkId)
    {
        // Candidates come back as one JSON text built by Candidate.toJsonMultiple, with the text
        // null as the fallback.
        return l_get(linkId, "getAllLocalCandidates", "null", new SingleFunction<Link, String>()
        {
            @Override
            public String invoke(Link l)
            {
                return Candidate.toJsonMultiple(l.getAllLocalCandidates());
            }
        });
    }
    public String l_getAllRemoteCandidates(
        final String linkId)
    {
        return l_get(linkId, "getAllRemoteCandidates", "null", new SingleFunction<Link, String>()
        {
            @Override
            public String invoke(Link l)
            {
                return Candidate.toJsonMultiple(l.getAllRemoteCandidates());
            }
        });
    }
    public String l_getAllLocalCandidateTypes(
        final String linkId)
    {
        // Only the candidate types are serialized here, through typesToJsonMultiple, not the full
        // candidates.
        return l_get(linkId, "getAllLocalCandidateTypes", "null", new SingleFunction<Link, String>()
        {
            @Override
            public String invoke(Link l)
            {
                return Candidate.typesToJsonMultiple(l.getAllLocalCandidateTypes());
            }
        });
    }
    public String l_getAllRemoteCandidateTypes(
        final String linkId)
    {
        return l_get(linkId, "getAllRemoteCandidateTypes", "null", new SingleFunction<Link, String>()
        {
            @Override
            public String invoke(Link l)
            {
                return Candidate.typesToJsonMultiple(l.getAllRemoteCandidateTypes());
            }
        });
    }

    // link::async methods
    public void l_createOffer(
        final String linkId,
        final String createArgsJson,
        final JSObject callbacks)
    {
        // Offers and answers share one private body; true selects createOffer.
        l_create(linkId, createArgsJson, callbacks, true);
    }
    public void l_createAnswer(
        final String linkId,
        final String createArgsJson,
        final JSObject callbacks)
    {
        // false selects createAnswer in the shared body.
        l_create(linkId, createArgsJson, callbacks, false);
    }

    private void l_create(
        final String linkId,
        final String createArgsJson,
        final JSObject callbacks,
        final boolean initiator)
    {
        // Parses the create options, attaches success, failure and complete handlers that forward
        // JSON to the page, then calls createOffer or createAnswer according to initiator. A bad
        // JSON string or an unknown link id prints a trace, and none of the three handlers is
        // called.
        AccessController.doPrivileged(new PrivilegedAction<Object>()
        {
            public Object run()
            {
               try
               {
                   Link l = lm.get(linkId);
                   CreateArgs createArgs = CreateArgs.fromJson(createArgsJson);
                   createArgs.setOnSuccess(new SingleAction<CreateSuccessArgs>()
                    {
                        @Override
                        public void invoke(CreateSuccessArgs e)
                        {
                            // initiator only changes the log text in the handlers; the page sees
                            // the same function names for offers and answers.
                            if (initiator) { Log.debug("Invoking Link.createOffer success callback."); }
                            else { Log.debug("Invoking Link.createAnswer success callback."); }

                            if (!isUnloading)
                            {
                                callbacks.call("onSuccess", e.toJson());
                            }
                        }
                    });
                    createArgs.setOnFailure(new SingleAction<CreateFailureArgs>()
                    {
                        @Override
                        public void invoke(CreateFailureArgs e)
                        {
                            if (initiator) { Log.debug("Invoking Link.createOffer failure callback."); }
                            else { Log.debug("Invoking Link.createAnswer failure callback."); }

                            if (!isUnloading)
                            {
                                callbacks.call("onFailure", e.toJson());
                            }
                        }
                    });
                    createArgs.setOnComplete(new SingleAction<CreateCompleteArgs>()
                    {
                        @Override
                        public void invoke(CreateCompleteArgs e)
                        {
                            if (initiator) { Log.debug("Invoking Link.createOffer complete callback."); }
                            else { Log.debug("Invoking Link.createAnswer complete callback."); }

                            if (!isUnloading)
                            {
                                // onComplete is forwarded separately from onSuccess and onFailure,
                                // each through its own args object.
                                callbacks.call("onComplete", e.toJson());
                            }
                        }
                    });

                    if (initiator)
                    {
                        Log.debug("Invoking Link.createOffer(...).");
                        // Both branches repeat the null check, so an unknown link is reported
                        // after the handlers are attached, without calling any of them.
                        if (l == null)
                        {
                            throw new Exception("Link not found!");
                        }
                        l.createOffer(createArgs);
                    }
                    else
                    {
                        Log.debug("Invoking Link.createAnswer(...).");
                        if (l == null)
                        {
                            throw new Exception("Link not found!");
                        }
                        l.createAnswer(createArgs);
                    }
               }
               catch (Exception ex)
               {
                   ex.printStackTrace();
               }
               return null;
            }
        });
    }

    // link::drivers
    public void l_accept(
        final String linkId,
        final String acceptArgsJson,
        final JSObject callbacks)
    {
        // Same shape as the offer/answer path: parse the options, attach onSuccess, onFailure and
        // onComplete, check the link, then call accept.
        AccessController.doPrivileged(new PrivilegedAction<Object>()
        {
            public Object run()
            {
                try
                {
                    Link l = lm.get(linkId);
                    AcceptArgs acceptArgs = AcceptArgs.fromJson(acceptArgsJson);
                    acceptArgs.setOnSuccess(new SingleAction<AcceptSuccessArgs>()
                    {
                        @Override
                        public void invoke(AcceptSuccessArgs e)
                        {
                            Log.debug("Invoking Link.accept success callback.");

                            if (!isUnloading)
                            {
                                callbacks.call("onSuccess", e.toJson());
                            }
                        }
                    });
                    acceptArgs.setOnFailure(new SingleAction<AcceptFailureArgs>()
                    {
                        @Override
                        public void invoke(AcceptFailureArgs e)
                        {
                            Log.debug("Invoking Link.accept failure callback.");

                            if (!isUnloading)
                            {
                                callbacks.call("onFailure", e.toJson());
                            }
                        }
                    });
                    acceptArgs.setOnComplete(new SingleAction<AcceptCompleteArgs>()
                    {
                        @Override
                        public void invoke(AcceptCompleteArgs e)
                        {
                            Log.debug("Invoking Link.accept complete callback.");

                            if (!isUnloading)
                            {
                                callbacks.call("onComplete", e.toJson());
                            }
                        }
                    });

                    // An unknown link id reaches the catch below, and none of the page's three
                    // handlers is called for it.
                    Log.debug("Invoking Link.accept(...).");
                    if (l == null)
                    {
                        throw new Exception("Link not found!");
                    }
                    l.accept(acceptArgs);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                return null;
            }
        });
    }
    public void l_addRemoteCandidate(
        final String linkId,
        final String candidateJson)
    {
        // Parses one candidate from JSON and hands it to the link. The parse runs inside the
        // argument, after the link check, so an unknown link is reported before bad JSON.
        AccessController.doPrivileged(new PrivilegedAction<Object>()
        {
            public Object run()
            {
                try
                {
                    Link l = lm.get(linkId);
                    Log.debug("Invoking Link.addRemoteCandidate(...).");
                    if (l == null)
                    {
                        throw new Exception("Link not found!");
                    }
                    l.addRemoteCandidate(Candidate.fromJson(candidateJson));
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                return null;
            }
        });
    }
    public void l_close1(
        final String linkId)
    {
        // l_close1 takes one argument and closes without a completion signal to the page; l_close3
        // takes three and reports onComplete.
        AccessController.doPrivileged(new PrivilegedAction<Object>()
        {
            public Object run()
            {
                try
                {
                    Link l = lm.get(linkId);
                    Log.debug("Invoking Link.close().");
                    if (l == null)
                    {
                        throw new Exception("Link not found!");
                    }
                    l.close();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                return null;
            }
        });
    }
    public void l_close3(
        final String linkId,
        final String closeArgsJson,
        final JSObject callbacks)
    {
        // Attaches a complete handler that forwards JSON, then closes the link with the parsed
        // options.
        AccessController.doPrivileged(new PrivilegedAction<Object>()
        {
            public Object run()
            {
                try
                {
                    Link l = lm.get(linkId);
                    CloseArgs closeArgs = CloseArgs.fromJson(closeArgsJson);
                    closeArgs.setOnComplete(new SingleAction<CloseCompleteArgs>()
                    {
                        @Override
                        public void invoke(CloseCompleteArgs e)
                        {
                            Log.debug("Invoking Link.close complete callback.");

                            if (!isUnloading)
                            {
                                callbacks.call("onComplete", e.toJson());
                            }
                        }
                    });

                    Log.debug("Invoking Link.close(...).");
                    if (l == null)
                    {
                        throw new Exception("Link not found!");
                    }
                    // If the link is missing or parsing failed, close is not called and onComplete
                    // is never sent.
                    l.close(closeArgs);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                return null;
            }
        });
    }

    // link::extensions
    public void l_sendReliableBytes(
        final String linkId,
        final String reliableDataChannelJson,
        final byte[] dataBytes)
    {
        // The channel description is parsed again on every send, so the object passed here is a
        // new instance, not the one rds_cache stored.
        AccessController.doPrivileged(new PrivilegedAction<Object>()
        {
            public Object run()
            {
                try
                {
                    Link l = lm.get(linkId);
                    ReliableDataChannel reliableDataChannel = ReliableDataChannel.fromJson(reliableDataChannelJson);

                    Log.debug("Invoking Link.sendReliableBytes(...).");
                    if (l == null)
                    {
                        throw new Exception("Link not found!");
                    }
                    LinkExtensions.sendReliableBytes(l, reliableDataChannel, dataBytes);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                return null;
            }
        });
    }
    public void l_sendReliableString(
        final String linkId,
        final String reliableDataChannelJson,
        final String dataString)
    {
        // String counterpart of l_sendReliableBytes, parsing the channel description on each call.
        AccessController.doPrivileged(new PrivilegedAction<Object>()
        {
            public Object run()
            {
                try
                {
                    Link l = lm.get(linkId);
                    ReliableDataChannel reliableDataChannel = ReliableDataChannel.fromJson(reliableDataChannelJson);

                    Log.debug("Invoking Link.sendReliableString(...).");
                    if (l == null)
                    {
                        throw new Exception("Link not found!");
                    }
                    LinkExtensions.sendReliableString(l, reliableDataChannel, dataString);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                return null;
            }
        });
    }
    public void l_sendData(
        final String linkId,
        final String dataChannelInfoJson,
        final String data)
    {
        // Sends text over a data channel described in JSON, parsing the description on each call
        // as the reliable sends do.
        AccessController.doPrivileged(new PrivilegedAction<Object>()
        {
            public Object run()
            {
                try
                {
                    Link l = lm.get(linkId);
                    DataChannelInfo dataChannelInfo = DataChannelInfo.fromJson(dataChannelInfoJson);

                    Log.debug("Invoking Link.sendData(...).");
                    if (l == null)
                    {
                        throw new Exception("Link not found!");
                    }
                    LinkExtensions.sendData(l, dataChannelInfo, data);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                return null;
            }
        });
    }

    // audio render provider
    public boolean arp_getIsMutedRemote(
        final String linkId)
    {
        // Remote audio mute state is read from the link through LinkExtensions; false is returned
        // both for an unmuted link and for any failure.
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>()
        {
            public Boolean run()
            {
                try
                {
                    Link l = lm.get(linkId);
                    if (l == null)
                    {
                        throw new Exception("Link not found.");
                    }

                    Log.debug("Checking if remote audio is muted.");
                    return LinkExtensions.remoteAudioIsMuted(l);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    return false;
                }
            }
        }).booleanValue();
    }
    public boolean arp_getIsMutedLocal(
        final String localMediaStreamId)
    {
        // Local audio controls work on the stream's audio capture provider, cast to
        // SoundAudioCaptureProvider, the class lms_create builds it from.
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>()
        {
            public Boolean run()
            {
                try
                {
                    LocalMediaStream lms = lmsm.get(localMediaStreamId);
                    if (lms == null)
                    {
                        throw new Exception("Local media stream not found.");
                    }
                    // A cast of null succeeds, so the null check below still runs; a provider of
                    // another class throws ClassCastException, caught like any other failure.
                    SoundAudioCaptureProvider audioCaptureProvider = (SoundAudioCaptureProvider)lms.getAudioCaptureProvider();
                    if (audioCaptureProvider == null)
                    {
                        throw new Exception("Audio capture provider not found.");
                    }

                    Log.debug("Checking if local audio is muted.");
                    return audioCaptureProvider.getIsMuted();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    return false;
                }
            }
        }).booleanValue();
    }
    public boolean arp_muteRemote(
        final String linkId)
    {
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>()
        {
            public Boolean run()
            {
                try
                {
                    Link l = lm.get(linkId);
                    if (l == null)
                    {
                        throw new Exception("Link not found.");
                    }

                    Log.debug("Muting remote audio.");
                    // The boolean result of muteRemoteAudio is returned to the page as it is.
                    return LinkExtensions.muteRemoteAudio(l);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    return false;
                }
            }
        }).booleanValue();
    }
    public boolean arp_muteLocal(
        final String localMediaStreamId)
    {
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>()
        {
            public Boolean run()
            {
                try
                {
                    LocalMediaStream lms = lmsm.get(localMediaStreamId);
                    if (lms == null)
                    {
                        throw new Exception("Local media stream not found.");
                    }
                    SoundAudioCaptureProvider audioCaptureProvider = (SoundAudioCaptureProvider)lms.getAudioCaptureProvider();
                    if (audioCaptureProvider == null)
                    {
                        throw new Exception("Audio capture provider not found.");
                    }

                    Log.debug("Muting local audio.");
                    // mute() supplies the boolean result, which becomes the page's result; false
                    // also covers every failure.
                    return audioCaptureProvider.mute();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    return false;
                }
            }
        }).booleanValue();
    }
    public boolean arp_unmuteRemote(
        final String linkId)
    {
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>()
        {
            public Boolean run()
            {
                try
                {
                    Link l = lm.get(linkId);
                    if (l == null)
                    {
                        throw new Exception("Link not found.");
                    }

                    Log.debug("Unmuting remote audio.");
                    // Returns unmuteRemoteAudio's own result, or false when the link is missing.
                    return LinkExtensions.unmuteRemoteAudio(l);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    return false;
                }
            }
        }).booleanValue();
    }
    public boolean arp_unmuteLocal(
        final String localMediaStreamId)
    {
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>()
        {
            public Boolean run()
            {
                try
                {
                    LocalMediaStream lms = lmsm.get(localMediaStreamId);
                    if (lms == null)
                    {
                        throw new Exception("Local media stream not found.");
                    }
                    SoundAudioCaptureProvider audioCaptureProvider = (SoundAudioCaptureProvider)lms.getAudioCaptureProvider();
                    if (audioCaptureProvider == null)
                    {
                        throw new Exception("Audio capture provider not found.");
                    }

                    Log.debug("Unmuting local audio.");
                    // The provider's unmute result is returned; the same cast and null checks
                    // apply as in arp_muteLocal.
                    return audioCaptureProvider.unmute();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    return false;
                }
            }
        }).booleanValue();
    }
    public float arp_getVolumeRemote(
        final String linkId)
    {
        // Remote volume falls back to 1f on failure, like the local volume getters.
        return AccessController.doPrivileged(new PrivilegedAction<Float>()
        {
            public Float run()
            {
                try
                {
                    Link l = lm.get(linkId);
                    if (l == null)
                    {
                        throw new Exception("Link not found.");
                    }

                    Log.debug("Getting remote audio volume.");
                    return LinkExtensions.getRemoteAudioVolume(l);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    return 1f;
                }
            }
        }).floatValue();
    }
    public float arp_getVolumeLocal(
        final String localMediaStreamId)
    {
        return AccessController.doPrivileged(new PrivilegedAction<Float>()
        {
            public Float run()
            {
                try
                {
                    LocalMediaStream lms = lmsm.get(localMediaStreamId);
                    if (lms == null)
                    {
                        throw new Exception("Local media stream not found.");
                    }
                    SoundAudioCaptureProvider audioCaptureProvider = (SoundAudioCaptureProvider)lms.getAudioCaptureProvider();
                    if (audioCaptureProvider == null)
                    {
                        throw new Exception("Audio capture provider not found.");
                    }

                    Log.debug("Getting local audio volume.");
                    // Returns the capture provider's volume, or 1f if the stream or provider is
                    // missing or the cast fails.
                    return audioCaptureProvider.getVolume();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    return 1f;
                }
            }
        }).floatValue();
    }
    public boolean arp_setVolumeRemote(
        final String linkId,
        final float volume)
    {
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>()
        {
            public Boolean run()
            {
                try
                {
                    Link l = lm.get(linkId);
                    if (l == null)
                    {
                        throw new Exception("Link not found.");
                    }

                    Log.debug("Setting remote audio volume.");
                    // Returns whatever setRemoteAudioVolume reports, or false on failure.
                    return LinkExtensions.setRemoteAudioVolume(l, volume);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    return false;
                }
            }
        }).booleanValue();
    }
    public boolean arp_setVolumeLocal(
        final String localMediaStreamId,
        final float volume)
    {
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>()
        {
            public Boolean run()
            {
                try
                {
                    LocalMediaStream lms = lmsm.get(localMediaStreamId);
                    if (lms == null)
                    {
                        throw new Exception("Local media stream not found.");
                    }
                    SoundAudioCaptureProvider audioCaptureProvider = (SoundAudioCaptureProvider)lms.getAudioCaptureProvider();
                    if (audioCaptureProvider == null)
                    {
                        throw new Exception("Audio capture provider not found.");
                    }

                    Log.debug("Setting local audio volume.");
                    audioCaptureProvider.setVolume(volume);
                    // true is returned once setVolume completes without throwing, so the local and
                    // remote setters both answer with a boolean.
                    return true;
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    return false;
                }
            }
        }).booleanValue();
    }

    // video render provider
    public int vrp_getVideoWidthLocal(
        final String localMediaStreamId)
    {
        // Local width comes from the stream itself, with 0 as the fallback, so a width of 0 means
        // the stream is missing, the call failed, or the stream reported 0.
        return AccessController.doPrivileged(new PrivilegedAction<Integer>()
        {
            public Integer run()
            {
                try
                {
                    LocalMediaStream lms = lmsm.get(localMediaStreamId);
                    if (lms == null)
                    {
                        throw new Exception("Local media stream not found.");
                    }

                    Log.debug("Getting local video width.");
                    return lms.getVideoWidth();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    return 0;
                }
            }
        }).intValue();
    }
    public int vrp_getVideoWidthRemote(
        final String linkId)
    {
        // Remote width is read from the link through LinkExtensions, with the same 0 fallback.
        return AccessController.doPrivileged(new PrivilegedAction<Integer>()
        {
            public Integer run()
            {
                try
                {
                    Link l = lm.get(linkId);
                    if (l == null)
                    {
                        throw new Exception("Link not found.");
                    }

                    Log.debug("Getting remote video width.");
                    return LinkExtensions.getRemoteVideoWidth(l);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    return 0;
                }
            }
        }).intValue();
    }
    public int vrp_getVideoHeightLocal(
        final String localMediaStreamId)
    {
        // Local height mirrors vrp_getVideoWidthLocal, including the 0 fallback.
        return AccessController.doPrivileged(new PrivilegedAction<Integer>()
        {
            public Integer run()
            {
                try
                {
                    LocalMediaStream lms = lmsm.get(localMediaStreamId);
                    if (lms == null)
                    {
                        throw new Exception("Local media stream not found.");
                    }

                    Log.debug("Getting local video height.");
                    return lms.getVideoHeight();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    return 0;
                }
            }
        }).intValue();
    }
    public int vrp_getVideoHeightRemote(
        final String linkId)
    {
        // Remote height mirrors the remote width getter.
        return AccessController.doPrivileged(new PrivilegedAction<Integer>()
        {
            public Integer run()
            {
                try
                {
                    Link l = lm.get(linkId);
                    if (l == null)
                    {
                        throw new Exception("Link not found.");
                    }

                    Log.debug("Getting remote video height.");
                    return LinkExtensions.getRemoteVideoHeight(l);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    return 0;
                }
            }
        }).intValue();
    }
    public boolean vrp_getIsMutedRemote(
        final String linkId)
    {
        // Remote video mute state from the link; false is returned both for an unmuted link and
        // for any failure.
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>()
        {
            public Boolean run()
            {
                try
                {
                    Link l = lm.get(linkId);
                    if (l == null)
                    {
                        throw new Exception("Link not found.");
                    }

                    Log.debug("Checking if remote video is muted.");
                    return LinkExtensions.remoteVideoIsMuted(l);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    return false;
                }
            }
        }).booleanValue();
    }
    public boolean vrp_getIsMutedLocal(
        final String localMediaStreamId)
    {
        // The base VideoCaptureProvider type is enough here, since only getIsMuted is called, so
        // no cast is made.
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>()
        {
            public Boolean run()
            {
                try
                {
                    LocalMediaStream lms = lmsm.get(localMediaStreamId);
                    if (lms == null)
                    {
                        throw new Exception("Local media stream not found.");
                    }
                    VideoCaptureProvider videoCaptureProvider = lms.getVideoCaptureProvider();
                    if (videoCaptureProvider == null)
                    {
                        throw new Exception("Video capture provider not found.");
                    }

                    Log.debug("Checking if local video is muted.");
                    return videoCaptureProvider.getIsMuted();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    return false;
                }
            }
        }).booleanValue();
    }
    public boolean vrp_muteRemote(
        final String linkId)
    {
        // Returns muteRemoteVideo's result, or false if the link is missing.
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>()
        {
            public Boolean run()
            {
                try
                {
                    Link l = lm.get(linkId);
                    if (l == null)
                    {
                        throw new Exception("Link not found.");
                    }

                    Log.debug("Muting remote video.");
                    return LinkExtensions.muteRemoteVideo(l);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    return false;
                }
            }
        }).booleanValue();
    }
    public boolean vrp_muteLocal(
        final String localMediaStreamId)
    {
        // Mutes the local capture provider directly and returns its result. Unlike lms_muteVideo,
        // this path does not also call muteVideoPreview.
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>()
        {
            public Boolean run()
            {
                try
                {
                    LocalMediaStream lms = lmsm.get(localMediaStreamId);
                    if (lms == null)
                    {
                        throw new Exception("Local media stream not found.");
                    }
                    VideoCaptureProvider videoCaptureProvider = lms.getVideoCaptureProvider();
                    if (videoCaptureProvider == null)
                    {
                        throw new Exception("Video capture provider not found.");
                    }

                    Log.debug("Muting local video.");
                    return videoCaptureProvider.mute();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    return false;
                }
            }
        }).booleanValue();
    }
    public boolean vrp_unmuteRemote(
        final String linkId)
    {
        // Returns unmuteRemoteVideo's result, or false if the link is missing.
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>()
        {
            public Boolean run()
            {
                try
                {
                    Link l = lm.get(linkId);
                    if (l == null)
                    {
                        throw new Exception("Link not found.");
                    }

                    Log.debug("Unmuting remote video.");
                    return LinkExtensions.unmuteRemoteVideo(l);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    return false;
                }
            }
        }).booleanValue();
    }
    public boolean vrp_unmuteLocal(
        final String localMediaStreamId)
    {
        // Unmutes the local capture provider and returns its boolean, with false for any failure.
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>()
        {
            public Boolean run()
            {
                try
                {
                    LocalMediaStream lms = lmsm.get(localMediaStreamId);
                    if (lms == null)
                    {
                        throw new Exception("Local media stream not found.");
                    }
                    VideoCaptureProvider videoCaptureProvider = lms.getVideoCaptureProvider();
                    if (videoCaptureProvider == null)
                    {
                        throw new Exception("Video capture provider not found.");
                    }

                    Log.debug("Unmuting local video.");
                    return videoCaptureProvider.unmute();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    return false;
                }
            }
        }).booleanValue();
    }
    public void vrp_setLocalStream(
        final String localMediaStreamId,
        final String videoContainerAppletId)
    {
        // Sets videoContainerAppletId as the route id of the capture provider's preview.
        AccessController.doPrivileged(new PrivilegedAction<Object>()
        {
            public Object run()
            {
                try
                {
                    LocalMediaStream lms = lmsm.get(localMediaStreamId);
                    if (lms == null)
                    {
                        throw new Exception("Local media stream not found.");
                    }
                    // The cast needs a RemotingVideoCaptureProvider; a provider of another class
                    // throws ClassCastException, and only a trace is printed.
                    RemotingVideoCaptureProvider videoCaptureProvider = (RemotingVideoCaptureProvider)lms.getVideoCaptureProvider();
                    if (videoCaptureProvider == null)
                    {
                        throw new Exception("Video capture provider not found.");
                    }

                    Log.debug("Setting local video control route ID.");
                    videoCaptureProvider.getPreview().setRouteId(videoContainerAppletId);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                return null;
            }
        });
    }
    public void vrp_setRemoteStream(
        final String linkId,
        final String videoContainerAppletId)
    {
        // Sets the route id on the video renderer LinkExtensions reports for the link. The cast
        // expects the RemotingVideoRenderProvider type that the render factory in lms_create
        // produces.
        AccessController.doPrivileged(new PrivilegedAction<Object>()
        {
            public Object run()
            {
                try
                {
                    Link l = lm.get(linkId);
                    if (l == null)
                    {
                        throw new Exception("Link not found.");
                    }
                    RemotingVideoRenderProvider videoRenderProvider = (RemotingVideoRenderProvider)LinkExtensions.getLocalVideoRenderProvider(l);
                    if (videoRenderProvider == null)
                    {
                        throw new Exception("Video render provider not found.");
                    }

                    Log.debug("Setting remote video control route ID.");
                    // An unknown link, a renderer of another class or a missing renderer all end
                    // in a printed trace, with nothing returned to the page.
                    videoRenderProvider.setRouteId(videoContainerAppletId);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                return null;
            }
        });
    }
}
