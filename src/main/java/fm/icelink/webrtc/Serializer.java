/*
 * Converts the WebRTC layer's argument and channel objects to and from JSON text. The parsing and
 * writing are delegated to fm.Serializer, and this class supplies a hook for each type. To read,
 * the library takes a JSON string, a factory that builds a blank instance, and a callback that
 * receives each field as a name plus its still-encoded JSON value and copies recognised names onto
 * the instance. To write, the library takes an object plus a callback that fills a HashMap from
 * field names to already-encoded JSON values. The shared media fields are handled by the
 * BaseMediaArgs hooks, which the local start, success and failure hooks reuse, and nested channel
 * objects recurse through the matching public methods.
 */
package fm.icelink.webrtc;

import fm.Crypto;
import fm.DeserializeCallback;
import fm.EmptyFunction;
import fm.HashMapExtensions;
import fm.NullableBoolean;
import fm.NullableInteger;
import fm.NullableLong;
import fm.SerializeCallback;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stateless holder of static conversion routines. Inside this class the bare name Serializer
 * resolves to the class itself, so every library call is spelled fm.Serializer in full and every
 * call to a local helper uses the short name.
 */
class Serializer {

    /**
     * Factory handed to the library when reading. It returns a fresh instance whose constructor
     * defaults remain for any field the JSON omits, because the read hooks only assign fields
     * whose keys are present.
     */
    static AudioCaptureInitializeArgs createAudioCaptureInitializeArgs() {
        return new AudioCaptureInitializeArgs();
    }

    static AudioRenderInitializeArgs createAudioRenderInitializeArgs() {
        return new AudioRenderInitializeArgs();
    }

    /**
     * Starts from an empty label, which a label key in the JSON replaces. This factory is declared
     * to throw, so every reader that uses it wraps the call and returns null from its factory if
     * construction fails.
     */
    static DataChannelInfo createDataChannelInfo() throws Exception {
        return new DataChannelInfo("");
    }

    static DataChannelReceiveArgs createDataChannelReceiveArgs() {
        return new DataChannelReceiveArgs();
    }

    static LocalStartArgs createLocalStartArgs() {
        return new LocalStartArgs();
    }

    static LocalStartFailureArgs createLocalStartFailureArgs() {
        return new LocalStartFailureArgs();
    }

    static LocalStartSuccessArgs createLocalStartSuccessArgs() {
        return new LocalStartSuccessArgs();
    }

    /**
     * Starts from the constructor arguments shown. Label, subprotocol, identifier and unordered
     * keys in the JSON then overwrite the matching properties, and absent keys leave the
     * constructed values in place.
     */
    static ReliableDataChannel createReliableDataChannel() {
        return new ReliableDataChannel(false, "", "");
    }

    static ReliableDataReceiveArgs createReliableDataReceiveArgs() {
        return new ReliableDataReceiveArgs();
    }

    static VideoCaptureInitializeArgs createVideoCaptureInitializeArgs() {
        return new VideoCaptureInitializeArgs();
    }

    static VideoRenderInitializeArgs createVideoRenderInitializeArgs() {
        return new VideoRenderInitializeArgs();
    }

    /**
     * Parses AudioCaptureInitializeArgs through the Fast object reader. The factory below supplies
     * the instance, and each field reaches the callback as a name and its raw JSON value.
     */
    public static AudioCaptureInitializeArgs deserializeAudioCaptureInitializeArgs(String audioCaptureInitializeArgsJson) throws Exception {
        return fm.Serializer.deserializeObjectFast(audioCaptureInitializeArgsJson, new EmptyFunction<AudioCaptureInitializeArgs>() {
            @Override
            public AudioCaptureInitializeArgs invoke() {
                // Turns any exception from construction into a null instance, so no exception
                // leaves the factory's invoke method.
                try {
                    return Serializer.createAudioCaptureInitializeArgs();
                } catch (Exception ex) {
                    return null;
                }
            }
        }, new DeserializeCallback<AudioCaptureInitializeArgs>() {
            @Override
            public void invoke(AudioCaptureInitializeArgs audioCaptureInitializeArgs, String name, String valueJson) {
                // Exceptions from the field hook are caught here and dropped, so they never reach
                // the library. The field being handled keeps whatever value it already had, and
                // later fields are still passed in.
                try {
                    deserializeAudioCaptureInitializeArgsCallback(audioCaptureInitializeArgs, name, valueJson);
                } catch (Exception ex) {
                }
            }
        });
    }
    /**
     * Assigns one named field to the instance. name is dereferenced without a null test, so a null
     * name throws NullPointerException, which the wrapper in deserializeAudioCaptureInitializeArgs
     * discards. A name that matches no branch is ignored.
     */
    static void deserializeAudioCaptureInitializeArgsCallback(AudioCaptureInitializeArgs audioCaptureInitializeArgs, String name, String valueJson) {
        String key = name;
        if (key.equals("deviceNumber")) {
            // Device numbers keep their nullable type and are stored exactly as deserializeInteger
            // returns them, with or without a value. Every plain integer and boolean below is set
            // only when a value was parsed, and otherwise keeps its previous value.
            audioCaptureInitializeArgs.setDeviceNumber(fm.Serializer.deserializeInteger(valueJson));
        } else if (key.equals("clockRate")) {
            NullableInteger value = fm.Serializer.deserializeInteger(valueJson);
            // For example, a valueJson of 48000 parses to a value, and clockRate becomes 48000. An
            // input that yields no value leaves clockRate unchanged.
            if (value.getHasValue()) {
                audioCaptureInitializeArgs.setClockRate(value.getValue());
            }
        } else if (key.equals("channels")) {
            NullableInteger value = fm.Serializer.deserializeInteger(valueJson);
            if (value.getHasValue()) {
                audioCaptureInitializeArgs.setChannels(value.getValue());
            }
        } else if (key.equals("video")) {
            // The audio capture arguments also carry a video flag, video device and video
            // geometry. These keys are the same ones that
            // serializeAudioCaptureInitializeArgsCallback writes, so the two methods round-trip.
            NullableBoolean value = fm.Serializer.deserializeBoolean(valueJson);
            if (value.getHasValue()) {
                audioCaptureInitializeArgs.setVideo(value.getValue());
            }
        } else if (key.equals("videoDeviceNumber")) {
            audioCaptureInitializeArgs.setVideoDeviceNumber(fm.Serializer.deserializeInteger(valueJson));
        } else if (key.equals("videoWidth")) {
            NullableInteger value = fm.Serializer.deserializeInteger(valueJson);
            if (value.getHasValue()) {
                audioCaptureInitializeArgs.setVideoWidth(value.getValue());
            }
        } else if (key.equals("videoHeight")) {
            NullableInteger value = fm.Serializer.deserializeInteger(valueJson);
            if (value.getHasValue()) {
                audioCaptureInitializeArgs.setVideoHeight(value.getValue());
            }
        } else if (key.equals("videoFrameRate")) {
            NullableInteger value = fm.Serializer.deserializeInteger(valueJson);
            if (value.getHasValue()) {
                audioCaptureInitializeArgs.setVideoFrameRate(value.getValue());
            }
        } else if (key.equals("videoClockRate")) {
            NullableInteger value = fm.Serializer.deserializeInteger(valueJson);
            if (value.getHasValue()) {
                audioCaptureInitializeArgs.setVideoClockRate(value.getValue());
            }
        }
    }

    /**
     * Uses the same read pattern as the audio capture parser, with only clockRate and channels
     * recognised.
     */
    public static AudioRenderInitializeArgs deserializeAudioRenderInitializeArgs(String audioRenderInitializeArgsJson) throws Exception {
        return fm.Serializer.deserializeObjectFast(audioRenderInitializeArgsJson, new EmptyFunction<AudioRenderInitializeArgs>() {
            @Override
            public AudioRenderInitializeArgs invoke() {
                try {
                    return Serializer.createAudioRenderInitializeArgs();
                } catch (Exception ex) {
                    return null;
                }
            }
        }, new DeserializeCallback<AudioRenderInitializeArgs>() {
            @Override
            public void invoke(AudioRenderInitializeArgs audioRenderInitializeArgs, String name, String valueJson) {
                try {
                    deserializeAudioRenderInitializeArgsCallback(audioRenderInitializeArgs, name, valueJson);
                } catch (Exception ex) {
                }
            }
        });
    }
    /**
     * Unlike the capture hooks, this hook tests name for null first, so a null name is ignored
     * instead of throwing.
     */
    static void deserializeAudioRenderInitializeArgsCallback(AudioRenderInitializeArgs audioRenderInitializeArgs, String name, String valueJson) {
        String field = name;
        if (field != null) {
            String key = field;
            // Keys are compared with equals, so matching is exact and case-sensitive; a key
            // spelled ClockRate would be ignored.
            if ((key == null) ? (key == "clockRate") : key.equals("clockRate")) {
                NullableInteger value = fm.Serializer.deserializeInteger(valueJson);
                if (value.getHasValue()) {
                    audioRenderInitializeArgs.setClockRate(value.getValue());
                }
            } else {
                String key2 = field;
                if ((key2 == null) ? (key2 == "channels") : key2.equals("channels")) {
                    NullableInteger value = fm.Serializer.deserializeInteger(valueJson);
                    if (value.getHasValue()) {
                        audioRenderInitializeArgs.setChannels(value.getValue());
                    }
                }
            }
        }
    }
    /**
     * Shared hook for the BaseMediaArgs fields. The local start, start-success and start-failure
     * hooks delegate here, so all three accept the same media keys. Like the capture hooks, it
     * calls equals on name directly, so name must be non-null or a NullPointerException is thrown
     * to the caller's wrapper.
     */
    static void deserializeBaseMediaArgsCallback(BaseMediaArgs baseMediaArgs, String name, String valueJson) throws Exception {
        String key = name;
        if (key.equals("audio")) {
            NullableBoolean value = fm.Serializer.deserializeBoolean(valueJson);
            if (value.getHasValue()) {
                baseMediaArgs.setAudio(value.getValue());
            }
        } else if (key.equals("video")) {
            NullableBoolean value = fm.Serializer.deserializeBoolean(valueJson);
            if (value.getHasValue()) {
                baseMediaArgs.setVideo(value.getValue());
            }
        } else if (key.equals("videoWidth")) {
            NullableInteger value = fm.Serializer.deserializeInteger(valueJson);
            if (value.getHasValue()) {
                baseMediaArgs.setVideoWidth(value.getValue());
            }
        } else if (key.equals("videoHeight")) {
            NullableInteger value = fm.Serializer.deserializeInteger(valueJson);
            if (value.getHasValue()) {
                baseMediaArgs.setVideoHeight(value.getValue());
            }
        } else if (key.equals("videoFrameRate")) {
            NullableInteger value = fm.Serializer.deserializeInteger(valueJson);
            if (value.getHasValue()) {
                baseMediaArgs.setVideoFrameRate(value.getValue());
            }
        } else if (key.equals("audioDeviceNumber")) {
            // The two device numbers are stored as parsed with no hasValue test, so a present key
            // always overwrites them. The flag and size fields above keep their old values when
            // nothing parses.
            baseMediaArgs.setAudioDeviceNumber(fm.Serializer.deserializeInteger(valueJson));
        } else if (key.equals("videoDeviceNumber")) {
            baseMediaArgs.setVideoDeviceNumber(fm.Serializer.deserializeInteger(valueJson));
        } else if (key.equals("defaultVideoScale")) {
            // Enum fields are carried as lowercase names and converted by the helpers further
            // down. Both scale keys go through deserializeLayoutScale, so an unrecognised name
            // becomes Contain.
            baseMediaArgs.setDefaultVideoScale(Serializer.deserializeLayoutScale(valueJson));
        } else if (key.equals("defaultVideoPreviewScale")) {
            baseMediaArgs.setDefaultVideoPreviewScale(Serializer.deserializeLayoutScale(valueJson));
        } else if (key.equals("defaultVideoSource")) {
            // An unrecognised source name becomes Camera through deserializeVideoSource.
            baseMediaArgs.setDefaultVideoSource(Serializer.deserializeVideoSource(valueJson));
        }
    }

    /**
     * Reads a single DataChannelInfo with deserializeObject rather than the Fast variant that the
     * media argument readers use, under the same factory-plus-callback contract. It also decodes
     * the nested channelInfo object of a data channel receive event.
     */
    public static DataChannelInfo deserializeDataChannelInfo(String dataChannelInfoJson) throws Exception {
        return fm.Serializer.deserializeObject(dataChannelInfoJson, new EmptyFunction<DataChannelInfo>() {
            @Override
            public DataChannelInfo invoke() {
                try {
                    return Serializer.createDataChannelInfo();
                } catch (Exception ex) {
                    return null;
                }
            }
        }, new DeserializeCallback<DataChannelInfo>() {
            @Override
            public void invoke(DataChannelInfo dataChannelInfo, String name, String valueJson) {
                try {
                    deserializeDataChannelInfoCallback(dataChannelInfo, name, valueJson);
                } catch (Exception ex) {
                }
            }
        });
    }
    /**
     * Reads a JSON array of channel descriptions. The library applies the factory and the field
     * hook to each element and returns the results as a list.
     */
    public static DataChannelInfo[] deserializeDataChannelInfoArray(String dataChannelInfosJson) throws Exception {
        ArrayList<DataChannelInfo> list = fm.Serializer.deserializeObjectArray(dataChannelInfosJson, new EmptyFunction<DataChannelInfo>() {
            @Override
            public DataChannelInfo invoke() {
                try {
                    return Serializer.createDataChannelInfo();
                } catch (Exception ex) {
                    return null;
                }
            }
        }, new DeserializeCallback<DataChannelInfo>() {
            @Override
            public void invoke(DataChannelInfo dataChannelInfo, String name, String valueJson) {
                try {
                    deserializeDataChannelInfoCallback(dataChannelInfo, name, valueJson);
                } catch (Exception ex) {
                }
            }
        });
        // A null list from the library becomes a null array, so callers must handle null
        // separately from an empty array.
        if (list == null) {
            return null;
        }
        // The zero-length array only fixes the element type; toArray allocates a new array of the
        // list's size, so three parsed entries give a three-element array.
        return list.toArray(new DataChannelInfo[0]);
    }
    /**
     * Recognises label, ssrc and cname. Any other name is ignored, and a null name skips every
     * check.
     */
    static void deserializeDataChannelInfoCallback(DataChannelInfo dataChannelInfo, String name, String valueJson) throws Exception {
        String field = name;
        if (field != null) {
            String key = field;
            // Strings are stored as deserializeString returns them, with no presence test, so a
            // label key always replaces the empty label that createDataChannelInfo set.
            if ((key == null) ? (key == "label") : key.equals("label")) {
                dataChannelInfo.setLabel(fm.Serializer.deserializeString(valueJson));
            } else {
                String key2 = field;
                // The JSON key ssrc fills the synchronization source and is read as a long, which
                // also holds values such as 4294967295 that exceed the int range. It is set only
                // when a value parsed; otherwise the constructed value stays.
                if ((key2 == null) ? (key2 == "ssrc") : key2.equals("ssrc")) {
                    NullableLong value = fm.Serializer.deserializeLong(valueJson);
                    if (value.getHasValue()) {
                        dataChannelInfo.setSynchronizationSource(value.getValue());
                    }
                } else {
                    String key3 = field;
                    // cname is copied unconditionally, like label.
                    if ((key3 == null) ? (key3 == "cname") : key3.equals("cname")) {
                        dataChannelInfo.setCname(fm.Serializer.deserializeString(valueJson));
                    }
                }
            }
        }
    }

    /**
     * Reads a data channel receive event, which nests a DataChannelInfo object under the
     * channelInfo key next to a data string.
     */
    public static DataChannelReceiveArgs deserializeDataChannelReceiveArgs(String dataChannelReceiveArgsJson) throws Exception {
        return fm.Serializer.deserializeObject(dataChannelReceiveArgsJson, new EmptyFunction<DataChannelReceiveArgs>() {
            @Override
            public DataChannelReceiveArgs invoke() {
                try {
                    return Serializer.createDataChannelReceiveArgs();
                } catch (Exception ex) {
                    return null;
                }
            }
        }, new DeserializeCallback<DataChannelReceiveArgs>() {
            @Override
            public void invoke(DataChannelReceiveArgs dataChannelReceiveArgs, String name, String valueJson) {
                try {
                    deserializeDataChannelReceiveArgsCallback(dataChannelReceiveArgs, name, valueJson);
                } catch (Exception ex) {
                }
            }
        });
    }
    static void deserializeDataChannelReceiveArgsCallback(DataChannelReceiveArgs dataChannelReceiveArgs, String name, String valueJson) throws Exception {
        String field = name;
        if (field != null) {
            String key = field;
            if ((key == null) ? (key == "channelInfo") : key.equals("channelInfo")) {
                // valueJson here is the raw JSON of the nested object, so it is parsed by a
                // recursive call to the public single-object reader. If that nested parse throws,
                // the exception rises to the wrapper callback, which drops it, and channelInfo
                // stays unset.
                dataChannelReceiveArgs.setChannelInfo(Serializer.deserializeDataChannelInfo(valueJson));
            } else {
                String key2 = field;
                if ((key2 == null) ? (key2 == "data") : key2.equals("data")) {
                    // The payload is read as a plain string. Binary data is only carried by the
                    // reliable receive event below.
                    dataChannelReceiveArgs.setData(fm.Serializer.deserializeString(valueJson));
                }
            }
        }
    }

    /**
     * Converts a JSON string to a LayoutScale by exact lowercase name.
     */
    public static LayoutScale deserializeLayoutScale(String layoutScaleJson) throws Exception {
        String scaleName = fm.Serializer.deserializeString(layoutScaleJson);
        if (scaleName.equals("contain")) {
            return LayoutScale.Contain;
        } else if (scaleName.equals("cover")) {
            return LayoutScale.Cover;
        } else if (scaleName.equals("stretch")) {
            return LayoutScale.Stretch;
        } else {
            // Any other name, including a differently cased one such as Cover, falls back to
            // Contain.
            return LayoutScale.Contain;
        }
    }

    /**
     * Reads local start arguments. Every key is handled by the shared BaseMediaArgs hook through
     * deserializeLocalStartArgsCallback.
     */
    public static LocalStartArgs deserializeLocalStartArgs(String startArgsJson) throws Exception {
        return fm.Serializer.deserializeObjectFast(startArgsJson, new EmptyFunction<LocalStartArgs>() {
            @Override
            public LocalStartArgs invoke() {
                try {
                    return Serializer.createLocalStartArgs();
                } catch (Exception ex) {
                    return null;
                }
            }
        }, new DeserializeCallback<LocalStartArgs>() {
            @Override
            public void invoke(LocalStartArgs startArgs, String name, String valueJson) {
                try {
                    deserializeLocalStartArgsCallback(startArgs, name, valueJson);
                } catch (Exception ex) {
                }
            }
        });
    }
    static void deserializeLocalStartArgsCallback(LocalStartArgs startArgs, String name, String valueJson) throws Exception {
        Serializer.deserializeBaseMediaArgsCallback(startArgs, name, valueJson);
    }

    /**
     * Reads start failure arguments through the Fast reader. The only extra field beyond the media
     * fields is the error message.
     */
    public static LocalStartFailureArgs deserializeLocalStartFailureArgs(String startFailureArgsJson) throws Exception {
        return fm.Serializer.deserializeObjectFast(startFailureArgsJson, new EmptyFunction<LocalStartFailureArgs>() {
            @Override
            public LocalStartFailureArgs invoke() {
                try {
                    return Serializer.createLocalStartFailureArgs();
                } catch (Exception ex) {
                    return null;
                }
            }
        }, new DeserializeCallback<LocalStartFailureArgs>() {
            @Override
            public void invoke(LocalStartFailureArgs startFailureArgs, String name, String valueJson) {
                try {
                    deserializeLocalStartFailureArgsCallback(startFailureArgs, name, valueJson);
                } catch (Exception ex) {
                }
            }
        });
    }
    /**
     * Checks for exceptionMessage first and passes every other name to the shared media hook, so
     * failure arguments accept all base media keys plus the message.
     */
    static void deserializeLocalStartFailureArgsCallback(LocalStartFailureArgs startFailureArgs, String name, String valueJson) throws Exception {
        String field = name;
        String key = field;
        // The field null test keeps a null name away from equals here. A null name then goes to
        // the base hook, whose equals call throws, and the wrapper callback catches that.
        if (((field != null) && ((key == null) ? (key == "exceptionMessage") : key.equals("exceptionMessage")))) {
            // Only the message text travels in the JSON, so the rebuilt error is a plain Exception
            // carrying that message. Its original class, cause and stack trace are not restored.
            startFailureArgs.setException(new Exception(fm.Serializer.deserializeString(valueJson)));
        } else {
            Serializer.deserializeBaseMediaArgsCallback(startFailureArgs, name, valueJson);
        }
    }

    /**
     * Reads start success arguments, which use the media keys only.
     */
    public static LocalStartSuccessArgs deserializeLocalStartSuccessArgs(String startSuccessArgsJson) throws Exception {
        return fm.Serializer.deserializeObjectFast(startSuccessArgsJson, new EmptyFunction<LocalStartSuccessArgs>() {
            @Override
            public LocalStartSuccessArgs invoke() {
                try {
                    return Serializer.createLocalStartSuccessArgs();
                } catch (Exception ex) {
                    return null;
                }
            }
        }, new DeserializeCallback<LocalStartSuccessArgs>() {
            @Override
            public void invoke(LocalStartSuccessArgs startSuccessArgs, String name, String valueJson) {
                try {
                    deserializeLocalStartSuccessArgsCallback(startSuccessArgs, name, valueJson);
                } catch (Exception ex) {
                }
            }
        });
    }
    static void deserializeLocalStartSuccessArgsCallback(LocalStartSuccessArgs startSuccessArgs, String name, String valueJson) throws Exception {
        Serializer.deserializeBaseMediaArgsCallback(startSuccessArgs, name, valueJson);
    }

    /**
     * Reads a single ReliableDataChannel with the non-Fast reader. It also decodes the nested
     * channel of a reliable data receive event.
     */
    public static ReliableDataChannel deserializeReliableDataChannel(String reliableDataChannelJson) throws Exception {
        return fm.Serializer.deserializeObject(reliableDataChannelJson, new EmptyFunction<ReliableDataChannel>() {
            @Override
            public ReliableDataChannel invoke() {
                try {
                    return Serializer.createReliableDataChannel();
                } catch (Exception ex) {
                    return null;
                }
            }
        }, new DeserializeCallback<ReliableDataChannel>() {
            @Override
            public void invoke(ReliableDataChannel reliableDataChannel, String name, String valueJson) {
                try {
                    deserializeReliableDataChannelCallback(reliableDataChannel, name, valueJson);
                } catch (Exception ex) {
                }
            }
        });
    }
    /**
     * Array form of the reader above. A null list from the library is returned as a null array,
     * and otherwise the array has one entry per parsed element.
     */
    public static ReliableDataChannel[] deserializeReliableDataChannelArray(String reliableDataChannelsJson) throws Exception {
        ArrayList<ReliableDataChannel> list = fm.Serializer.deserializeObjectArray(reliableDataChannelsJson, new EmptyFunction<ReliableDataChannel>() {
            @Override
            public ReliableDataChannel invoke() {
                try {
                    return Serializer.createReliableDataChannel();
                } catch (Exception ex) {
                    return null;
                }
            }
        }, new DeserializeCallback<ReliableDataChannel>() {
            @Override
            public void invoke(ReliableDataChannel reliableDataChannel, String name, String valueJson) {
                try {
                    deserializeReliableDataChannelCallback(reliableDataChannel, name, valueJson);
                } catch (Exception ex) {
                }
            }
        });
        if (list == null) {
            return null;
        }
        return list.toArray(new ReliableDataChannel[0]);
    }
    /**
     * Handles label, subprotocol, identifier and unordered. The three strings replace the
     * constructor values unconditionally, and the boolean changes only when a value parsed.
     */
    static void deserializeReliableDataChannelCallback(ReliableDataChannel reliableDataChannel, String name, String valueJson) throws Exception {
        String field = name;
        if (field != null) {
            String key = field;
            if ((key == null) ? (key == "label") : key.equals("label")) {
                reliableDataChannel.setLabel(fm.Serializer.deserializeString(valueJson));
            } else {
                String key2 = field;
                if ((key2 == null) ? (key2 == "subprotocol") : key2.equals("subprotocol")) {
                    reliableDataChannel.setSubprotocol(fm.Serializer.deserializeString(valueJson));
                } else {
                    String key3 = field;
                    if ((key3 == null) ? (key3 == "identifier") : key3.equals("identifier")) {
                        reliableDataChannel.setIdentifier(fm.Serializer.deserializeString(valueJson));
                    } else {
                        String key4 = field;
                        // For example, a valueJson of true sets unordered to true, while a value
                        // that parses to nothing keeps the value from createReliableDataChannel.
                        if ((key4 == null) ? (key4 == "unordered") : key4.equals("unordered")) {
                            NullableBoolean value = fm.Serializer.deserializeBoolean(valueJson);
                            if (value.getHasValue()) {
                                reliableDataChannel.setUnordered(value.getValue());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads a reliable data receive event. Its payload may arrive as text under dataString, as
     * base64 bytes under dataBytes, or as both, and each key is applied independently.
     */
    public static ReliableDataReceiveArgs deserializeReliableDataReceiveArgs(String reliableDataReceiveArgsJson) throws Exception {
        return fm.Serializer.deserializeObject(reliableDataReceiveArgsJson, new EmptyFunction<ReliableDataReceiveArgs>() {
            @Override
            public ReliableDataReceiveArgs invoke() {
                try {
                    return Serializer.createReliableDataReceiveArgs();
                } catch (Exception ex) {
                    return null;
                }
            }
        }, new DeserializeCallback<ReliableDataReceiveArgs>() {
            @Override
            public void invoke(ReliableDataReceiveArgs reliableDataReceiveArgs, String name, String valueJson) {
                try {
                    deserializeReliableDataReceiveArgsCallback(reliableDataReceiveArgs, name, valueJson);
                } catch (Exception ex) {
                }
            }
        });
    }
    static void deserializeReliableDataReceiveArgsCallback(ReliableDataReceiveArgs reliableDataReceiveArgs, String name, String valueJson) throws Exception {
        String field = name;
        if (field != null) {
            String key = field;
            // The nested channel object is parsed recursively. If that parse fails, the exception
            // reaches the wrapping callback, which drops it, and channel stays unset.
            if ((key == null) ? (key == "channel") : key.equals("channel")) {
                reliableDataReceiveArgs.setChannel(Serializer.deserializeReliableDataChannel(valueJson));
            } else {
                String key2 = field;
                if ((key2 == null) ? (key2 == "dataString") : key2.equals("dataString")) {
                    reliableDataReceiveArgs.setDataString(fm.Serializer.deserializeString(valueJson));
                } else {
                    String key3 = field;
                    if ((key3 == null) ? (key3 == "dataBytes") : key3.equals("dataBytes")) {
                        // Binary payloads travel as base64 text inside a JSON string. The value is
                        // first unquoted by deserializeString and then decoded by
                        // Crypto.base64Decode, which reverses the encode step in
                        // serializeReliableDataReceiveArgsCallback.
                        reliableDataReceiveArgs.setDataBytes(Crypto.base64Decode(fm.Serializer.deserializeString(valueJson)));
                    }
                }
            }
        }
    }

    /**
     * Reads video capture arguments. Its audio keys mirror the video keys of the audio capture
     * arguments.
     */
    public static VideoCaptureInitializeArgs deserializeVideoCaptureInitializeArgs(String videoCaptureInitializeArgsJson) throws Exception {
        return fm.Serializer.deserializeObjectFast(videoCaptureInitializeArgsJson, new EmptyFunction<VideoCaptureInitializeArgs>() {
            @Override
            public VideoCaptureInitializeArgs invoke() {
                try {
                    return Serializer.createVideoCaptureInitializeArgs();
                } catch (Exception ex) {
                    return null;
                }
            }
        }, new DeserializeCallback<VideoCaptureInitializeArgs>() {
            @Override
            public void invoke(VideoCaptureInitializeArgs videoCaptureInitializeArgs, String name, String valueJson) {
                try {
                    deserializeVideoCaptureInitializeArgsCallback(videoCaptureInitializeArgs, name, valueJson);
                } catch (Exception ex) {
                }
            }
        });
    }
    /**
     * Behaves like the audio capture hook: equals is called on name directly, so name must be
     * non-null, and unmatched names are ignored.
     */
    static void deserializeVideoCaptureInitializeArgsCallback(VideoCaptureInitializeArgs videoCaptureInitializeArgs, String name, String valueJson) {
        String key = name;
        if (key.equals("deviceNumber")) {
            videoCaptureInitializeArgs.setDeviceNumber(fm.Serializer.deserializeInteger(valueJson));
        } else if (key.equals("width")) {
            NullableInteger value = fm.Serializer.deserializeInteger(valueJson);
            if (value.getHasValue()) {
                videoCaptureInitializeArgs.setWidth(value.getValue());
            }
        } else if (key.equals("height")) {
            NullableInteger value = fm.Serializer.deserializeInteger(valueJson);
            if (value.getHasValue()) {
                videoCaptureInitializeArgs.setHeight(value.getValue());
            }
        } else if (key.equals("frameRate")) {
            NullableInteger value = fm.Serializer.deserializeInteger(valueJson);
            if (value.getHasValue()) {
                videoCaptureInitializeArgs.setFrameRate(value.getValue());
            }
        } else if (key.equals("clockRate")) {
            NullableInteger value = fm.Serializer.deserializeInteger(valueJson);
            if (value.getHasValue()) {
                videoCaptureInitializeArgs.setClockRate(value.getValue());
            }
        } else if (key.equals("audio")) {
            NullableBoolean value = fm.Serializer.deserializeBoolean(valueJson);
            if (value.getHasValue()) {
                videoCaptureInitializeArgs.setAudio(value.getValue());
            }
        } else if (key.equals("audioDeviceNumber")) {
            // Device numbers are stored as nullable values without a hasValue test, unlike the
            // integer settings around them.
            videoCaptureInitializeArgs.setAudioDeviceNumber(fm.Serializer.deserializeInteger(valueJson));
        } else if (key.equals("audioChannels")) {
            NullableInteger value = fm.Serializer.deserializeInteger(valueJson);
            if (value.getHasValue()) {
                videoCaptureInitializeArgs.setAudioChannels(value.getValue());
            }
        } else if (key.equals("audioClockRate")) {
            NullableInteger value = fm.Serializer.deserializeInteger(valueJson);
            if (value.getHasValue()) {
                videoCaptureInitializeArgs.setAudioClockRate(value.getValue());
            }
        }
    }

    /**
     * Reads video render arguments, where clockRate is the only recognised key.
     */
    public static VideoRenderInitializeArgs deserializeVideoRenderInitializeArgs(String videoRenderInitializeArgsJson) throws Exception {
        return fm.Serializer.deserializeObjectFast(videoRenderInitializeArgsJson, new EmptyFunction<VideoRenderInitializeArgs>() {
            @Override
            public VideoRenderInitializeArgs invoke() {
                try {
                    return Serializer.createVideoRenderInitializeArgs();
                } catch (Exception ex) {
                    return null;
                }
            }
        }, new DeserializeCallback<VideoRenderInitializeArgs>() {
            @Override
            public void invoke(VideoRenderInitializeArgs videoRenderInitializeArgs, String name, String valueJson) {
                try {
                    deserializeVideoRenderInitializeArgsCallback(videoRenderInitializeArgs, name, valueJson);
                } catch (Exception ex) {
                }
            }
        });
    }
    static void deserializeVideoRenderInitializeArgsCallback(VideoRenderInitializeArgs videoRenderInitializeArgs, String name, String valueJson) {
        String field = name;
        String key = field;
        // A null name or any other key leaves the instance unchanged.
        if (((field != null) && ((key == null) ? (key == "clockRate") : key.equals("clockRate")))) {
            NullableInteger value = fm.Serializer.deserializeInteger(valueJson);
            if (value.getHasValue()) {
                videoRenderInitializeArgs.setClockRate(value.getValue());
            }
        }
    }

    /**
     * Converts a JSON string to a VideoSource by exact lowercase name.
     */
    public static VideoSource deserializeVideoSource(String videoSourceJson) throws Exception {
        String sourceName = fm.Serializer.deserializeString(videoSourceJson);
        if (sourceName.equals("camera")) {
            return VideoSource.Camera;
        } else if (sourceName.equals("screen")) {
            return VideoSource.Screen;
        } else {
            // Any name other than camera or screen returns Camera, so the fallback matches the
            // first listed source.
            return VideoSource.Camera;
        }
    }

    /**
     * Writes audio capture arguments. The library supplies the map, the hook fills it with encoded
     * values, and the library renders the map as JSON object text.
     */
    public static String serializeAudioCaptureInitializeArgs(AudioCaptureInitializeArgs audioCaptureInitializeArgs) {
        return fm.Serializer.serializeObjectFast(audioCaptureInitializeArgs, new SerializeCallback<AudioCaptureInitializeArgs>() {
            @Override
            public void invoke(AudioCaptureInitializeArgs audioCaptureInitializeArgs, HashMap<String, String> jsonObject) {
                // Exceptions from the field writer are dropped. Keys already put into the map
                // before the failure stay there, and the rest are missing.
                try {
                    serializeAudioCaptureInitializeArgsCallback(audioCaptureInitializeArgs, jsonObject);
                } catch (Exception ex) {
                }
            }
        });
    }
    /**
     * Optional device numbers are written only when they hold a value, so an unset device produces
     * no key at all. Every plain setting is always written.
     */
    static void serializeAudioCaptureInitializeArgsCallback(AudioCaptureInitializeArgs audioCaptureInitializeArgs, HashMap<String, String> jsonObject) {
        if (audioCaptureInitializeArgs.getDeviceNumber().getHasValue()) {
            HashMapExtensions.getItem(jsonObject).put("deviceNumber", fm.Serializer.serializeInteger(new NullableInteger(audioCaptureInitializeArgs.getDeviceNumber().getValue())));
        }
        // Map values are already-encoded JSON text. Each primitive is therefore wrapped in its
        // nullable type and passed through the matching serialize call; for example, a clockRate
        // of 48000 is stored as the text 48000 under the key clockRate.
        HashMapExtensions.getItem(jsonObject).put("clockRate", fm.Serializer.serializeInteger(new NullableInteger(audioCaptureInitializeArgs.getClockRate())));
        HashMapExtensions.getItem(jsonObject).put("channels", fm.Serializer.serializeInteger(new NullableInteger(audioCaptureInitializeArgs.getChannels())));
        HashMapExtensions.getItem(jsonObject).put("video", fm.Serializer.serializeBoolean(new NullableBoolean(audioCaptureInitializeArgs.getVideo())));
        if (audioCaptureInitializeArgs.getVideoDeviceNumber().getHasValue()) {
            HashMapExtensions.getItem(jsonObject).put("videoDeviceNumber", fm.Serializer.serializeInteger(new NullableInteger(audioCaptureInitializeArgs.getVideoDeviceNumber().getValue())));
        }
        HashMapExtensions.getItem(jsonObject).put("videoWidth", fm.Serializer.serializeInteger(new NullableInteger(audioCaptureInitializeArgs.getVideoWidth())));
        HashMapExtensions.getItem(jsonObject).put("videoHeight", fm.Serializer.serializeInteger(new NullableInteger(audioCaptureInitializeArgs.getVideoHeight())));
        HashMapExtensions.getItem(jsonObject).put("videoFrameRate", fm.Serializer.serializeInteger(new NullableInteger(audioCaptureInitializeArgs.getVideoFrameRate())));
        HashMapExtensions.getItem(jsonObject).put("videoClockRate", fm.Serializer.serializeInteger(new NullableInteger(audioCaptureInitializeArgs.getVideoClockRate())));
    }

    /**
     * Writes audio render arguments. Both keys are always present, and they match the two keys the
     * reader accepts.
     */
    public static String serializeAudioRenderInitializeArgs(AudioRenderInitializeArgs audioRenderInitializeArgs) {
        return fm.Serializer.serializeObjectFast(audioRenderInitializeArgs, new SerializeCallback<AudioRenderInitializeArgs>() {
            @Override
            public void invoke(AudioRenderInitializeArgs audioRenderInitializeArgs, HashMap<String, String> jsonObject) {
                try {
                    serializeAudioRenderInitializeArgsCallback(audioRenderInitializeArgs, jsonObject);
                } catch (Exception ex) {
                }
            }
        });
    }
    static void serializeAudioRenderInitializeArgsCallback(AudioRenderInitializeArgs audioRenderInitializeArgs, HashMap<String, String> jsonObject) {
        HashMapExtensions.getItem(jsonObject).put("clockRate", fm.Serializer.serializeInteger(new NullableInteger(audioRenderInitializeArgs.getClockRate())));
        HashMapExtensions.getItem(jsonObject).put("channels", fm.Serializer.serializeInteger(new NullableInteger(audioRenderInitializeArgs.getChannels())));
    }
    /**
     * Writes the BaseMediaArgs fields for the local start, success and failure writers. Scale and
     * source go through the enum helpers below, and the two device numbers are written only when
     * set. Here the nullable is passed as it is, whereas the capture writers build a new
     * NullableInteger from its value.
     */
    static void serializeBaseMediaArgsCallback(BaseMediaArgs baseMediaArgs, HashMap<String, String> jsonObject) {
        HashMapExtensions.getItem(jsonObject).put("audio", fm.Serializer.serializeBoolean(new NullableBoolean(baseMediaArgs.getAudio())));
        HashMapExtensions.getItem(jsonObject).put("video", fm.Serializer.serializeBoolean(new NullableBoolean(baseMediaArgs.getVideo())));
        HashMapExtensions.getItem(jsonObject).put("videoWidth", fm.Serializer.serializeInteger(new NullableInteger(baseMediaArgs.getVideoWidth())));
        HashMapExtensions.getItem(jsonObject).put("videoHeight", fm.Serializer.serializeInteger(new NullableInteger(baseMediaArgs.getVideoHeight())));
        HashMapExtensions.getItem(jsonObject).put("videoFrameRate", fm.Serializer.serializeInteger(new NullableInteger(baseMediaArgs.getVideoFrameRate())));
        HashMapExtensions.getItem(jsonObject).put("defaultVideoScale", Serializer.serializeLayoutScale(baseMediaArgs.getDefaultVideoScale()));
        HashMapExtensions.getItem(jsonObject).put("defaultVideoPreviewScale", Serializer.serializeLayoutScale(baseMediaArgs.getDefaultVideoPreviewScale()));
        HashMapExtensions.getItem(jsonObject).put("defaultVideoSource", Serializer.serializeVideoSource(baseMediaArgs.getDefaultVideoSource()));
        // An audioDeviceNumber key appears in the output only when this test passes, which is the
        // only case in which the reader's branch for that key runs.
        if (baseMediaArgs.getAudioDeviceNumber().getHasValue()) {
            HashMapExtensions.getItem(jsonObject).put("audioDeviceNumber", fm.Serializer.serializeInteger(baseMediaArgs.getAudioDeviceNumber()));
        }
        if (baseMediaArgs.getVideoDeviceNumber().getHasValue()) {
            HashMapExtensions.getItem(jsonObject).put("videoDeviceNumber", fm.Serializer.serializeInteger(baseMediaArgs.getVideoDeviceNumber()));
        }
    }

    /**
     * Writes one DataChannelInfo with the non-Fast writer. It is also used to embed channelInfo in
     * a receive event.
     */
    public static String serializeDataChannelInfo(DataChannelInfo dataChannelInfo) {
        return fm.Serializer.serializeObject(dataChannelInfo, new SerializeCallback<DataChannelInfo>() {
            @Override
            public void invoke(DataChannelInfo dataChannelInfo, HashMap<String, String> jsonObject) {
                try {
                    serializeDataChannelInfoCallback(dataChannelInfo, jsonObject);
                } catch (Exception ex) {
                }
            }
        });
    }
    /**
     * Array form of the writer above; each element goes through the same field hook.
     */
    public static String serializeDataChannelInfoArray(DataChannelInfo[] dataChannelInfos) {
        return fm.Serializer.serializeObjectArray(dataChannelInfos, new SerializeCallback<DataChannelInfo>() {
            @Override
            public void invoke(DataChannelInfo dataChannelInfo, HashMap<String, String> jsonObject) {
                try {
                    serializeDataChannelInfoCallback(dataChannelInfo, jsonObject);
                } catch (Exception ex) {
                }
            }
        });
    }
    /**
     * label and cname are omitted when null, while ssrc is always written. A round trip through
     * the reader therefore restores ssrc every time, and each string only when it was set.
     */
    static void serializeDataChannelInfoCallback(DataChannelInfo dataChannelInfo, HashMap<String, String> jsonObject) {
        if (dataChannelInfo.getLabel() != null) {
            HashMapExtensions.getItem(jsonObject).put("label", fm.Serializer.serializeString(dataChannelInfo.getLabel()));
        }
        HashMapExtensions.getItem(jsonObject).put("ssrc", fm.Serializer.serializeLong(new NullableLong(dataChannelInfo.getSynchronizationSource())));
        if (dataChannelInfo.getCname() != null) {
            HashMapExtensions.getItem(jsonObject).put("cname", fm.Serializer.serializeString(dataChannelInfo.getCname()));
        }
    }

    public static String serializeDataChannelReceiveArgs(DataChannelReceiveArgs dataChannelReceiveArgs) {
        return fm.Serializer.serializeObject(dataChannelReceiveArgs, new SerializeCallback<DataChannelReceiveArgs>() {
            @Override
            public void invoke(DataChannelReceiveArgs dataChannelReceiveArgs, HashMap<String, String> jsonObject) {
                try {
                    serializeDataChannelReceiveArgsCallback(dataChannelReceiveArgs, jsonObject);
                } catch (Exception ex) {
                }
            }
        });
    }
    /**
     * Each part is written only when non-null, so an event without data produces no data key.
     */
    static void serializeDataChannelReceiveArgsCallback(DataChannelReceiveArgs dataChannelReceiveArgs, HashMap<String, String> jsonObject) {
        if (dataChannelReceiveArgs.getChannelInfo() != null) {
            // The nested info is serialized to its own JSON text and stored without another
            // serializeString step, which matches the reader passing the value straight to
            // deserializeDataChannelInfo.
            HashMapExtensions.getItem(jsonObject).put("channelInfo", Serializer.serializeDataChannelInfo(dataChannelReceiveArgs.getChannelInfo()));
        }
        if (dataChannelReceiveArgs.getData() != null) {
            HashMapExtensions.getItem(jsonObject).put("data", fm.Serializer.serializeString(dataChannelReceiveArgs.getData()));
        }
    }

    /**
     * Maps a LayoutScale to its lowercase JSON name; deserializeLayoutScale accepts the same three
     * names.
     */
    public static String serializeLayoutScale(LayoutScale layoutScale) {
        // Stays null for any value outside the three cases, including a null scale, and that null
        // is what gets passed to serializeString.
        String scaleName = null;
        LayoutScale scale = layoutScale;
        if (scale == LayoutScale.Contain) {
            scaleName = "contain";
        } else if (scale == LayoutScale.Cover) {
            scaleName = "cover";
        } else if (scale == LayoutScale.Stretch) {
            scaleName = "stretch";
        }
        return fm.Serializer.serializeString(scaleName);
    }

    /**
     * Writes local start arguments using only the shared media fields.
     */
    public static String serializeLocalStartArgs(LocalStartArgs startArgs) {
        return fm.Serializer.serializeObjectFast(startArgs, new SerializeCallback<LocalStartArgs>() {
            @Override
            public void invoke(LocalStartArgs startArgs, HashMap<String, String> jsonObject) {
                try {
                    serializeLocalStartArgsCallback(startArgs, jsonObject);
                } catch (Exception ex) {
                }
            }
        });
    }
    static void serializeLocalStartArgsCallback(LocalStartArgs startArgs, HashMap<String, String> jsonObject) {
        Serializer.serializeBaseMediaArgsCallback(startArgs, jsonObject);
    }

    /**
     * Writes start failure arguments: the media fields plus the error message.
     */
    public static String serializeLocalStartFailureArgs(LocalStartFailureArgs startFailureArgs) {
        return fm.Serializer.serializeObjectFast(startFailureArgs, new SerializeCallback<LocalStartFailureArgs>() {
            @Override
            public void invoke(LocalStartFailureArgs startFailureArgs, HashMap<String, String> jsonObject) {
                try {
                    serializeLocalStartFailureArgsCallback(startFailureArgs, jsonObject);
                } catch (Exception ex) {
                }
            }
        });
    }
    /**
     * Base fields are written first, then exceptionMessage when an exception is present. Only
     * getMessage is kept, so the reader can restore nothing beyond the text.
     */
    static void serializeLocalStartFailureArgsCallback(LocalStartFailureArgs startFailureArgs, HashMap<String, String> jsonObject) {
        Serializer.serializeBaseMediaArgsCallback(startFailureArgs, jsonObject);
        if (startFailureArgs.getException() != null) {
            HashMapExtensions.getItem(jsonObject).put("exceptionMessage", fm.Serializer.serializeString(startFailureArgs.getException().getMessage()));
        }
    }

    /**
     * Writes start success arguments using only the shared media fields.
     */
    public static String serializeLocalStartSuccessArgs(LocalStartSuccessArgs startSuccessArgs) {
        return fm.Serializer.serializeObjectFast(startSuccessArgs, new SerializeCallback<LocalStartSuccessArgs>() {
            @Override
            public void invoke(LocalStartSuccessArgs startSuccessArgs, HashMap<String, String> jsonObject) {
                try {
                    serializeLocalStartSuccessArgsCallback(startSuccessArgs, jsonObject);
                } catch (Exception ex) {
                }
            }
        });
    }
    static void serializeLocalStartSuccessArgsCallback(LocalStartSuccessArgs startSuccessArgs, HashMap<String, String> jsonObject) {
        Serializer.serializeBaseMediaArgsCallback(startSuccessArgs, jsonObject);
    }

    public Serializer() {
    }

    /**
     * Writes one ReliableDataChannel with the non-Fast writer. It is also used for the nested
     * channel of a reliable receive event.
     */
    public static String serializeReliableDataChannel(ReliableDataChannel reliableDataChannel) {
        return fm.Serializer.serializeObject(reliableDataChannel, new SerializeCallback<ReliableDataChannel>() {
            @Override
            public void invoke(ReliableDataChannel reliableDataChannel, HashMap<String, String> jsonObject) {
                try {
                    serializeReliableDataChannelCallback(reliableDataChannel, jsonObject);
                } catch (Exception ex) {
                }
            }
        });
    }
    /**
     * Array form of the writer above; each element goes through
     * serializeReliableDataChannelCallback.
     */
    public static String serializeReliableDataChannelArray(ReliableDataChannel[] reliableDataChannels) {
        return fm.Serializer.serializeObjectArray(reliableDataChannels, new SerializeCallback<ReliableDataChannel>() {
            @Override
            public void invoke(ReliableDataChannel reliableDataChannel, HashMap<String, String> jsonObject) {
                try {
                    serializeReliableDataChannelCallback(reliableDataChannel, jsonObject);
                } catch (Exception ex) {
                }
            }
        });
    }
    /**
     * Null strings are omitted and unordered is always written. After a round trip, the flag is
     * always restored, while missing strings keep the values set by createReliableDataChannel.
     */
    static void serializeReliableDataChannelCallback(ReliableDataChannel reliableDataChannel, HashMap<String, String> jsonObject) {
        if (reliableDataChannel.getLabel() != null) {
            HashMapExtensions.getItem(jsonObject).put("label", fm.Serializer.serializeString(reliableDataChannel.getLabel()));
        }
        if (reliableDataChannel.getSubprotocol() != null) {
            HashMapExtensions.getItem(jsonObject).put("subprotocol", fm.Serializer.serializeString(reliableDataChannel.getSubprotocol()));
        }
        if (reliableDataChannel.getIdentifier() != null) {
            HashMapExtensions.getItem(jsonObject).put("identifier", fm.Serializer.serializeString(reliableDataChannel.getIdentifier()));
        }
        HashMapExtensions.getItem(jsonObject).put("unordered", fm.Serializer.serializeBoolean(new NullableBoolean(reliableDataChannel.getUnordered())));
    }

    /**
     * Writes a reliable receive event, with its nested channel and whichever payload forms are
     * set.
     */
    public static String serializeReliableDataReceiveArgs(ReliableDataReceiveArgs reliableDataReceiveArgs) {
        return fm.Serializer.serializeObject(reliableDataReceiveArgs, new SerializeCallback<ReliableDataReceiveArgs>() {
            @Override
            public void invoke(ReliableDataReceiveArgs reliableDataReceiveArgs, HashMap<String, String> jsonObject) {
                try {
                    serializeReliableDataReceiveArgsCallback(reliableDataReceiveArgs, jsonObject);
                } catch (Exception ex) {
                }
            }
        });
    }
    /**
     * Each part is written only when non-null: the channel as nested JSON from
     * serializeReliableDataChannel, the text as a JSON string, and the bytes as base64 text.
     */
    static void serializeReliableDataReceiveArgsCallback(ReliableDataReceiveArgs reliableDataReceiveArgs, HashMap<String, String> jsonObject) {
        if (reliableDataReceiveArgs.getChannel() != null) {
            HashMapExtensions.getItem(jsonObject).put("channel", Serializer.serializeReliableDataChannel(reliableDataReceiveArgs.getChannel()));
        }
        if (reliableDataReceiveArgs.getDataString() != null) {
            HashMapExtensions.getItem(jsonObject).put("dataString", fm.Serializer.serializeString(reliableDataReceiveArgs.getDataString()));
        }
        if (reliableDataReceiveArgs.getDataBytes() != null) {
            // The bytes are base64-encoded first and then quoted as a JSON string, the exact
            // inverse of the two steps in deserializeReliableDataReceiveArgsCallback.
            HashMapExtensions.getItem(jsonObject).put("dataBytes", fm.Serializer.serializeString(Crypto.base64Encode(reliableDataReceiveArgs.getDataBytes())));
        }
    }

    /**
     * Writes video capture arguments through the Fast writer.
     */
    public static String serializeVideoCaptureInitializeArgs(VideoCaptureInitializeArgs videoCaptureInitializeArgs) {
        return fm.Serializer.serializeObjectFast(videoCaptureInitializeArgs, new SerializeCallback<VideoCaptureInitializeArgs>() {
            @Override
            public void invoke(VideoCaptureInitializeArgs videoCaptureInitializeArgs, HashMap<String, String> jsonObject) {
                try {
                    serializeVideoCaptureInitializeArgsCallback(videoCaptureInitializeArgs, jsonObject);
                } catch (Exception ex) {
                }
            }
        });
    }
    /**
     * Mirrors the audio capture writer with the roles swapped. deviceNumber and audioDeviceNumber
     * are written only when set, while all sizes, rates and the audio flag are always written.
     */
    static void serializeVideoCaptureInitializeArgsCallback(VideoCaptureInitializeArgs videoCaptureInitializeArgs, HashMap<String, String> jsonObject) {
        if (videoCaptureInitializeArgs.getDeviceNumber().getHasValue()) {
            HashMapExtensions.getItem(jsonObject).put("deviceNumber", fm.Serializer.serializeInteger(new NullableInteger(videoCaptureInitializeArgs.getDeviceNumber().getValue())));
        }
        HashMapExtensions.getItem(jsonObject).put("width", fm.Serializer.serializeInteger(new NullableInteger(videoCaptureInitializeArgs.getWidth())));
        HashMapExtensions.getItem(jsonObject).put("height", fm.Serializer.serializeInteger(new NullableInteger(videoCaptureInitializeArgs.getHeight())));
        HashMapExtensions.getItem(jsonObject).put("frameRate", fm.Serializer.serializeInteger(new NullableInteger(videoCaptureInitializeArgs.getFrameRate())));
        HashMapExtensions.getItem(jsonObject).put("clockRate", fm.Serializer.serializeInteger(new NullableInteger(videoCaptureInitializeArgs.getClockRate())));
        HashMapExtensions.getItem(jsonObject).put("audio", fm.Serializer.serializeBoolean(new NullableBoolean(videoCaptureInitializeArgs.getAudio())));
        if (videoCaptureInitializeArgs.getAudioDeviceNumber().getHasValue()) {
            HashMapExtensions.getItem(jsonObject).put("audioDeviceNumber", fm.Serializer.serializeInteger(new NullableInteger(videoCaptureInitializeArgs.getAudioDeviceNumber().getValue())));
        }
        // These keys match the reader's audioClockRate and audioChannels branches, so the values
        // round-trip. Entry order in a HashMap carries no meaning.
        HashMapExtensions.getItem(jsonObject).put("audioClockRate", fm.Serializer.serializeInteger(new NullableInteger(videoCaptureInitializeArgs.getAudioClockRate())));
        HashMapExtensions.getItem(jsonObject).put("audioChannels", fm.Serializer.serializeInteger(new NullableInteger(videoCaptureInitializeArgs.getAudioChannels())));
    }

    /**
     * Writes video render arguments, which carry only clockRate.
     */
    public static String serializeVideoRenderInitializeArgs(VideoRenderInitializeArgs videoRenderInitializeArgs) {
        return fm.Serializer.serializeObjectFast(videoRenderInitializeArgs, new SerializeCallback<VideoRenderInitializeArgs>() {
            @Override
            public void invoke(VideoRenderInitializeArgs videoRenderInitializeArgs, HashMap<String, String> jsonObject) {
                try {
                    serializeVideoRenderInitializeArgsCallback(videoRenderInitializeArgs, jsonObject);
                } catch (Exception ex) {
                }
            }
        });
    }
    /**
     * clockRate is always written, and it is the one key
     * deserializeVideoRenderInitializeArgsCallback reads back.
     */
    static void serializeVideoRenderInitializeArgsCallback(VideoRenderInitializeArgs videoRenderInitializeArgs, HashMap<String, String> jsonObject) {
        HashMapExtensions.getItem(jsonObject).put("clockRate", fm.Serializer.serializeInteger(new NullableInteger(videoRenderInitializeArgs.getClockRate())));
    }

    /**
     * Maps a VideoSource to its lowercase JSON name, using the same two names that
     * deserializeVideoSource recognises.
     */
    public static String serializeVideoSource(VideoSource videoSource) {
        // Stays null for anything other than Camera or Screen. On the way back,
        // deserializeVideoSource turns any unrecognised name into Camera.
        String sourceName = null;
        VideoSource source = videoSource;
        if (source == VideoSource.Camera) {
            sourceName = "camera";
        } else if (source == VideoSource.Screen) {
            sourceName = "screen";
        }
        return fm.Serializer.serializeString(sourceName);
    }
}
