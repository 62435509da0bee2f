/*
 * Converts this package's session and signalling types to JSON text and back, using the generic
 * object, array and primitive helpers of fm.Serializer. Each object type has a public
 * serializeX/deserializeX pair and a package-level callback for each direction. Serialization
 * gives fm.Serializer a callback that fills a map from property name to JSON text. Deserialization
 * gives it a factory for an empty instance and a callback that it calls with each property name
 * and its raw value text. Enum values travel as fixed lowercase words matched in if/else chains,
 * and enum arrays are built and split by hand with brackets and commas. The class keeps no state,
 * and every method is static, so calls can come in any order.
 */
package fm.icelink;

import fm.ArrayExtensions;

import java.util.ArrayList;
import java.util.HashMap;

class Serializer {
    /**
     * Factory for deserializeAcceptArgs, which calls it before any property is read. Unlike the
     * other factories, it passes a fresh OfferAnswer to the constructor and declares throws
     * Exception. The anonymous factory in the deserializer catches any such exception and returns
     * null, so a failed construction reaches fm.Serializer as a null instance and never as a
     * thrown exception.
     */
    static AcceptArgs acceptAcceptArgs() throws Exception {
        return new AcceptArgs(new OfferAnswer());
    }
    
    /**
     * Each factory below builds a new instance on every call. Nothing is reused between parses, so
     * values from one deserialization cannot carry over into the next.
     */
    static AcceptCompleteArgs acceptAcceptCompleteArgs() {
        return new AcceptCompleteArgs();
    }
    
    static AcceptFailureArgs acceptAcceptFailureArgs() {
        return new AcceptFailureArgs();
    }
    
    static AcceptSuccessArgs acceptAcceptSuccessArgs() {
        return new AcceptSuccessArgs();
    }
    
    static CloseArgs closeCloseArgs() {
        return new CloseArgs();
    }
    
    static CloseCompleteArgs closeCloseCompleteArgs() {
        return new CloseCompleteArgs();
    }
    
    /**
     * Both deserializeCandidate and deserializeCandidateArray use this factory, so every element
     * of a candidate array starts as its own empty Candidate.
     */
    static Candidate createCandidate() {
        return new Candidate();
    }
    
    static CreateCompleteArgs createCompleteCreateCompleteArgs() {
        return new CreateCompleteArgs();
    }
    
    static CreateArgs createCreateArgs() {
        return new CreateArgs();
    }
    
    static CreateFailureArgs createCreateFailureArgs() {
        return new CreateFailureArgs();
    }
    
    static CreateSuccessArgs createCreateSuccessArgs() {
        return new CreateSuccessArgs();
    }
    
    static LinkCandidateArgs createLinkCandidateArgs() {
        return new LinkCandidateArgs();
    }
    
    static LinkDownArgs createLinkDownArgs() {
        return new LinkDownArgs();
    }
    
    static LinkInitArgs createLinkInitArgs() {
        return new LinkInitArgs();
    }
    
    static LinkOfferAnswerArgs createLinkOfferAnswerArgs() {
        return new LinkOfferAnswerArgs();
    }
    
    static LinkUpArgs createLinkUpArgs() {
        return new LinkUpArgs();
    }
    
    static OfferAnswer createOfferAnswer() {
        return new OfferAnswer();
    }
    
    static Stream createStream() {
        return new Stream();
    }
        
    static StreamFormat createStreamFormat() {
        return new StreamFormat();
    }
    
    /**
     * fm.Serializer.deserializeObject drives the parse. It takes a factory for an empty AcceptArgs
     * and a callback that it invokes with each property name and its value text. Both anonymous
     * wrappers swallow exceptions: a failing factory yields null, and a failing property callback
     * returns quietly, so that property keeps whatever the factory gave it. The object
     * deserializers below all use this wiring and differ only in their factory and callback.
     */
    public static AcceptArgs deserializeAcceptArgs(final String acceptArgsJson) throws Exception {
        return fm.Serializer.deserializeObject(acceptArgsJson, new fm.EmptyFunction<AcceptArgs>() { @Override public AcceptArgs invoke() { try { return acceptAcceptArgs(); } catch (Exception ex) { return null; } } }, new fm.DeserializeCallback<AcceptArgs>() { @Override public void invoke(AcceptArgs acceptArgs, String name, String valueJson) { try { deserializeAcceptArgsCallback(acceptArgs, name, valueJson); } catch (Exception ignored) { } } });
    }
    
    static void deserializeAcceptArgsCallback(final AcceptArgs acceptArgs, String name, String valueJson) throws Exception {
        // The ternary first tests reference equality and then falls back to equals, so for any
        // non-null name it answers exactly as name.equals("offerAnswer") would. The null test in
        // front keeps equals from being called on null. Only offerAnswer is read, so extra keys in
        // the JSON are ignored.
        if ((name) != null && ((name) == "offerAnswer" ? (name) == "offerAnswer" : (name).equals("offerAnswer"))) {
            // The nested value text is handed whole to OfferAnswer.fromJson, so the offer or
            // answer comes back as an object and not as a plain string.
            acceptArgs.setOfferAnswer(OfferAnswer.fromJson(valueJson));
        }
    }
    
    public static AcceptCompleteArgs deserializeAcceptCompleteArgs(final String acceptCompleteArgsJson) throws Exception {
        return fm.Serializer.deserializeObject(acceptCompleteArgsJson, new fm.EmptyFunction<AcceptCompleteArgs>() { @Override public AcceptCompleteArgs invoke() { try { return acceptAcceptCompleteArgs(); } catch (Exception ex) { return null; } } }, new fm.DeserializeCallback<AcceptCompleteArgs>() { @Override public void invoke(AcceptCompleteArgs acceptCompleteArgs, String name, String valueJson) { try { deserializeAcceptCompleteArgsCallback(acceptCompleteArgs, name, valueJson); } catch (Exception ignored) { } } });
    }
    
    /**
     * Reads only offerAnswer, the single key that serializeAcceptCompleteArgsCallback writes. When
     * the key is missing, the field keeps the value from acceptAcceptCompleteArgs.
     */
    static void deserializeAcceptCompleteArgsCallback(final AcceptCompleteArgs acceptCompleteArgs, String name, String valueJson) throws Exception {
        if ((name) != null && ((name) == "offerAnswer" ? (name) == "offerAnswer" : (name).equals("offerAnswer"))) {
            acceptCompleteArgs.setOfferAnswer(OfferAnswer.fromJson(valueJson));
        }
    }
    
    public static AcceptFailureArgs deserializeAcceptFailureArgs(final String acceptFailureArgsJson) throws Exception {
        return fm.Serializer.deserializeObject(acceptFailureArgsJson, new fm.EmptyFunction<AcceptFailureArgs>() { @Override public AcceptFailureArgs invoke() { try { return acceptAcceptFailureArgs(); } catch (Exception ex) { return null; } } }, new fm.DeserializeCallback<AcceptFailureArgs>() { @Override public void invoke(AcceptFailureArgs acceptFailureArgs, String name, String valueJson) { try { deserializeAcceptFailureArgsCallback(acceptFailureArgs, name, valueJson); } catch (Exception ignored) { } } });
    }
    
    /**
     * Two keys are read. An exception crosses the wire only as its message: the exceptionMessage
     * text becomes a new plain Exception, so its original class, cause and stack trace are not
     * restored. For example, a failure whose exception message is "timeout" serializes to an
     * exceptionMessage string with that text, and reading it back gives an Exception whose
     * getMessage() returns "timeout".
     */
    static void deserializeAcceptFailureArgsCallback(final AcceptFailureArgs acceptFailureArgs, String name, String valueJson) throws Exception {
        if ((name) != null) {
            if ((name) == "offerAnswer" ? (name) == "offerAnswer" : (name).equals("offerAnswer")) {
                acceptFailureArgs.setOfferAnswer(OfferAnswer.fromJson(valueJson));
            }
            else if ((name) == "exceptionMessage" ? (name) == "exceptionMessage" : (name).equals("exceptionMessage")) {
                acceptFailureArgs.setException(new Exception(fm.Serializer.deserializeString(valueJson)));
            }
        }
    }
    
    /**
     * Same wiring as deserializeAcceptArgs, with the AcceptSuccessArgs factory and callback.
     */
    public static AcceptSuccessArgs deserializeAcceptSuccessArgs(final String acceptSuccessArgsJson) throws Exception {
        return fm.Serializer.deserializeObject(acceptSuccessArgsJson, new fm.EmptyFunction<AcceptSuccessArgs>() { @Override public AcceptSuccessArgs invoke() { try { return acceptAcceptSuccessArgs(); } catch (Exception ex) { return null; } } }, new fm.DeserializeCallback<AcceptSuccessArgs>() { @Override public void invoke(AcceptSuccessArgs acceptSuccessArgs, String name, String valueJson) { try { deserializeAcceptSuccessArgsCallback(acceptSuccessArgs, name, valueJson); } catch (Exception ignored) { } } });
    }
    
    /**
     * Mirrors serializeAcceptSuccessArgsCallback, which writes offerAnswer only when it is
     * non-null. JSON without that key leaves the field as the factory left it.
     */
    static void deserializeAcceptSuccessArgsCallback(final AcceptSuccessArgs acceptSuccessArgs, String name, String valueJson) throws Exception {
        if ((name) != null && ((name) == "offerAnswer" ? (name) == "offerAnswer" : (name).equals("offerAnswer"))) {
            acceptSuccessArgs.setOfferAnswer(OfferAnswer.fromJson(valueJson));
        }
    }
    
    /**
     * Parses one candidate object. The array form below shares the factory and the callback, so a
     * candidate reads the same on its own or inside a list.
     */
    public static Candidate deserializeCandidate(final String candidateJson) throws Exception {
        return fm.Serializer.deserializeObject(candidateJson, new fm.EmptyFunction<Candidate>() { @Override public Candidate invoke() { try { return createCandidate(); } catch (Exception ex) { return null; } } }, new fm.DeserializeCallback<Candidate>() { @Override public void invoke(Candidate candidate, String name, String valueJson) { try { deserializeCandidateCallback(candidate, name, valueJson); } catch (Exception ignored) { } } });
    }
    
    /**
     * deserializeObjectArray returns an ArrayList with one Candidate per JSON element, each filled
     * by the same callback. A null list is returned as null and not as an empty array, so a caller
     * can tell an absent list from an empty one. toArray with a zero-length array lets the list
     * allocate a result of the right size.
     */
    public static Candidate[] deserializeCandidateArray(final String candidatesJson) throws Exception {
        ArrayList<Candidate> array = fm.Serializer.deserializeObjectArray(candidatesJson, new fm.EmptyFunction<Candidate>() { @Override public Candidate invoke() { try { return createCandidate(); } catch (Exception ex) { return null; } } }, new fm.DeserializeCallback<Candidate>() { @Override public void invoke(Candidate candidate, String name, String valueJson) { try { deserializeCandidateCallback(candidate, name, valueJson); } catch (Exception ignored) { } } });
        if (array == null) {
            return null;
        }
        return array.toArray(new Candidate[0]);
    }
    
    /**
     * Two properties are read. sdpCandidateAttribute is normalised on the way in as well as on the
     * way out, so the stored attribute has the same form whichever side produced the JSON.
     * sdpMediaIndex goes to the setter exactly as deserializeInteger returns it. The Stream and
     * StreamFormat readers below call getValue() on that result first; this one does not.
     */
    static void deserializeCandidateCallback(final Candidate candidate, String name, String valueJson) throws Exception {
        if ((name) != null) {
            if ((name) == "sdpCandidateAttribute" ? (name) == "sdpCandidateAttribute" : (name).equals("sdpCandidateAttribute")) {
                String attribute = fm.Serializer.deserializeString(valueJson);
                // A null result from deserializeString leaves the attribute unset instead of
                // setting it to null. The prefix check then adds "a=" at most once: "x" becomes
                // "a=x", while "a=x" is kept as it is, so repeated round trips never stack
                // prefixes.
                if (attribute != null) {
                    // Make sure 'a=' is at the front.
                    if (!attribute.startsWith("a=")) {
                        attribute = fm.StringExtensions.concat("a=", attribute);
                    }
                    candidate.setSdpCandidateAttribute(attribute);
                }
            }
            else if ((name) == "sdpMediaIndex" ? (name) == "sdpMediaIndex" : (name).equals("sdpMediaIndex")) {
                candidate.setSdpMediaIndex(fm.Serializer.deserializeInteger(valueJson));
            }
        }
    }
    
    /**
     * deserializeString unwraps the JSON string, and the chain then matches exact, case-sensitive
     * words. For example, the encoded word late gives Late, but Late with a capital letter matches
     * neither branch and throws "Unknown candidate mode." Inside an object callback that exception
     * is swallowed by the wrapper. Called directly, it reaches the caller.
     */
    public static CandidateMode deserializeCandidateMode(final String candidateModeJson) throws Exception {
        String mode = fm.Serializer.deserializeString(candidateModeJson);
        if ((mode) == "early" ? (mode) == "early" : (mode).equals("early")) {
            return CandidateMode.Early;
        }
        else if ((mode) == "late" ? (mode) == "late" : (mode).equals("late")) {
            return CandidateMode.Late;
        }
        else {
            throw new Exception("Unknown candidate mode.");
        }
    }
    
    /**
     * The two guards return null instead of throwing for null text, empty text, the literal text
     * null, and text that does not both start with '[' and end with ']'. Past them, each
     * comma-separated piece is decoded by deserializeCandidateMode, which throws on an unknown
     * word, so one bad element fails the whole array.
     */
    public static CandidateMode[] deserializeCandidateModeArray(final String candidateModesJson) throws Exception {
        if (fm.StringExtensions.isNullOrEmpty(candidateModesJson) || ((candidateModesJson) == "null" ? (candidateModesJson) == "null" : (candidateModesJson).equals("null"))) {
            return null;
        }
        
        // The length test of at least 2 keeps both charAt calls in range, and it also rules out a
        // lone '[' that would be both the first and the last character. The shortest text accepted
        // is "[]".
        if (fm.StringExtensions.getLength(candidateModesJson) < 2 || candidateModesJson.charAt(0) != '[' || candidateModesJson.charAt(fm.StringExtensions.getLength(candidateModesJson) - 1) != ']') {
            return null;
        }
        
        String modesString = fm.StringExtensions.substring(candidateModesJson, 1, fm.StringExtensions.getLength(candidateModesJson) - 2);
        // Splitting on bare commas matches serializeCandidateModeArray, which joins plain words
        // that contain no commas. A piece holding a comma inside a string would be cut in two.
        String[] modeArray = fm.StringExtensions.split(modesString, new char[] {','});
        // The result has one slot per piece, filled in the same order, so index i in the output
        // matches the i-th value in the JSON.
        CandidateMode[] modeArrayDeserialized = new CandidateMode[ArrayExtensions.getLength(modeArray)];
        for (int i = 0; i < ArrayExtensions.getLength(modeArray); i++) {
            modeArrayDeserialized[i] = deserializeCandidateMode(modeArray[i]);
        }
        return modeArrayDeserialized;
    }
    
    /**
     * Case-sensitive match against the three words serializeCandidateType writes. Any other word
     * throws "Unknown candidate type." The two methods must change together, or values written by
     * one side will stop reading on the other.
     */
    public static CandidateType deserializeCandidateType(final String candidateTypeJson) throws Exception {
        String type = fm.Serializer.deserializeString(candidateTypeJson);
        if ((type) == "private" ? (type) == "private" : (type).equals("private")) {
            return CandidateType.Private;
        }
        else if ((type) == "public" ? (type) == "public" : (type).equals("public")) {
            return CandidateType.Public;
        }	
        else if ((type) == "relay" ? (type) == "relay" : (type).equals("relay")) {
            return CandidateType.Relay;
        }	
        else {
            throw new Exception("Unknown candidate type.");
        }
    }
    
    /**
     * Same guards and element handling as deserializeCandidateModeArray: null for null, empty,
     * literal null or unbracketed text. Each piece is decoded by deserializeCandidateType, which
     * throws on an unknown word.
     */
    public static CandidateType[] deserializeCandidateTypeArray(final String candidateTypesJson) throws Exception {
        if (fm.StringExtensions.isNullOrEmpty(candidateTypesJson) || ((candidateTypesJson) == "null" ? (candidateTypesJson) == "null" : (candidateTypesJson).equals("null"))) {
            return null;
        }
        
        if (fm.StringExtensions.getLength(candidateTypesJson) < 2 || candidateTypesJson.charAt(0) != '[' || candidateTypesJson.charAt(fm.StringExtensions.getLength(candidateTypesJson) - 1) != ']') {
            return null;
        }
        
        String typesString = fm.StringExtensions.substring(candidateTypesJson, 1, fm.StringExtensions.getLength(candidateTypesJson) - 2);
        String[] typeArray = fm.StringExtensions.split(typesString, new char[] {','});
        CandidateType[] typeArrayDeserialized = new CandidateType[ArrayExtensions.getLength(typeArray)];
        for (int i = 0; i < ArrayExtensions.getLength(typeArray); i++) {
            typeArrayDeserialized[i] = deserializeCandidateType(typeArray[i]);
        }
        return typeArrayDeserialized;
    }
    
    /**
     * Same wiring as deserializeAcceptArgs, with the CloseArgs factory and callback.
     */
    public static CloseArgs deserializeCloseArgs(final String closeArgsJson) throws Exception {
        return fm.Serializer.deserializeObject(closeArgsJson, new fm.EmptyFunction<CloseArgs>() { @Override public CloseArgs invoke() { try { return closeCloseArgs(); } catch (Exception ex) { return null; } } }, new fm.DeserializeCallback<CloseArgs>() { @Override public void invoke(CloseArgs closeArgs, String name, String valueJson) { try { deserializeCloseArgsCallback(closeArgs, name, valueJson); } catch (Exception ignored) { } } });
    }
    
    /**
     * reason is the only key read, and it is stored as the unwrapped string.
     * serializeCloseArgsCallback omits the key when the reason is null, so a missing key leaves
     * the factory's value.
     */
    static void deserializeCloseArgsCallback(final CloseArgs closeArgs, String name, String valueJson) throws Exception {
        if ((name) != null && ((name) == "reason" ? (name) == "reason" : (name).equals("reason"))) {
            closeArgs.setReason(fm.Serializer.deserializeString(valueJson));
        }
    }
    
    /**
     * Same wiring as deserializeAcceptArgs, with the CloseCompleteArgs factory and callback.
     */
    public static CloseCompleteArgs deserializeCloseCompleteArgs(final String closeCompleteArgsJson) throws Exception {
        return fm.Serializer.deserializeObject(closeCompleteArgsJson, new fm.EmptyFunction<CloseCompleteArgs>() { @Override public CloseCompleteArgs invoke() { try { return closeCloseCompleteArgs(); } catch (Exception ex) { return null; } } }, new fm.DeserializeCallback<CloseCompleteArgs>() { @Override public void invoke(CloseCompleteArgs closeCompleteArgs, String name, String valueJson) { try { deserializeCloseCompleteArgsCallback(closeCompleteArgs, name, valueJson); } catch (Exception ignored) { } } });
    }
    
    /**
     * Reads reason and exceptionMessage on their own, so either may appear without the other. As
     * for AcceptFailureArgs, the exception is rebuilt as a plain Exception that carries only the
     * message.
     */
    static void deserializeCloseCompleteArgsCallback(final CloseCompleteArgs closeCompleteArgs, String name, String valueJson) throws Exception {
        if ((name) != null) {
            if ((name) == "reason" ? (name) == "reason" : (name).equals("reason")) {
                closeCompleteArgs.setReason(fm.Serializer.deserializeString(valueJson));
            }
            else if ((name) == "exceptionMessage" ? (name) == "exceptionMessage" : (name).equals("exceptionMessage")) {
                closeCompleteArgs.setException(new Exception(fm.Serializer.deserializeString(valueJson)));
            }
        }
    }
    
    /**
     * CreateArgs has no properties on the wire. The empty callback below makes the result just the
     * factory's new instance, whatever keys the JSON holds.
     */
    public static CreateArgs deserializeCreateArgs(final String createArgsJson) throws Exception {
        return fm.Serializer.deserializeObject(createArgsJson, new fm.EmptyFunction<CreateArgs>() { @Override public CreateArgs invoke() { try { return createCreateArgs(); } catch (Exception ex) { return null; } } }, new fm.DeserializeCallback<CreateArgs>() { @Override public void invoke(CreateArgs createArgs, String name, String valueJson) { try { deserializeCreateArgsCallback(createArgs, name, valueJson); } catch (Exception ignored) { } } });
    }
    
    static void deserializeCreateArgsCallback(final CreateArgs createArgs, String name, String valueJson) {
    }
    
    /**
     * Same as deserializeCreateArgs: the callback reads nothing, so the result is a new
     * CreateCompleteArgs from createCompleteCreateCompleteArgs.
     */
    public static CreateCompleteArgs deserializeCreateCompleteArgs(final String createCompleteArgsJson) throws Exception {
        return fm.Serializer.deserializeObject(createCompleteArgsJson, new fm.EmptyFunction<CreateCompleteArgs>() { @Override public CreateCompleteArgs invoke() { try { return createCompleteCreateCompleteArgs(); } catch (Exception ex) { return null; } } }, new fm.DeserializeCallback<CreateCompleteArgs>() { @Override public void invoke(CreateCompleteArgs createCompleteArgs, String name, String valueJson) { try { deserializeCreateCompleteArgsCallback(createCompleteArgs, name, valueJson); } catch (Exception ignored) { } } });
    }
    
    static void deserializeCreateCompleteArgsCallback(final CreateCompleteArgs createCompleteArgs, String name, String valueJson) {
    }
    
    /**
     * Same wiring as deserializeAcceptArgs, with the CreateFailureArgs factory and callback.
     */
    public static CreateFailureArgs deserializeCreateFailureArgs(final String createFailureArgsJson) throws Exception {
        return fm.Serializer.deserializeObject(createFailureArgsJson, new fm.EmptyFunction<CreateFailureArgs>() { @Override public CreateFailureArgs invoke() { try { return createCreateFailureArgs(); } catch (Exception ex) { return null; } } }, new fm.DeserializeCallback<CreateFailureArgs>() { @Override public void invoke(CreateFailureArgs createFailureArgs, String name, String valueJson) { try { deserializeCreateFailureArgsCallback(createFailureArgs, name, valueJson); } catch (Exception ignored) { } } });
    }
    
    /**
     * The only key read is exceptionMessage, which becomes a new Exception holding just that text.
     */
    static void deserializeCreateFailureArgsCallback(final CreateFailureArgs createFailureArgs, String name, String valueJson) throws Exception {
        if ((name) != null && ((name) == "exceptionMessage" ? (name) == "exceptionMessage" : (name).equals("exceptionMessage"))) {
            createFailureArgs.setException(new Exception(fm.Serializer.deserializeString(valueJson)));
        }
    }
    
    /**
     * Same wiring as deserializeAcceptArgs, with the CreateSuccessArgs factory and callback.
     */
    public static CreateSuccessArgs deserializeCreateSuccessArgs(final String createSuccessArgsJson) throws Exception {
        return fm.Serializer.deserializeObject(createSuccessArgsJson, new fm.EmptyFunction<CreateSuccessArgs>() { @Override public CreateSuccessArgs invoke() { try { return createCreateSuccessArgs(); } catch (Exception ex) { return null; } } }, new fm.DeserializeCallback<CreateSuccessArgs>() { @Override public void invoke(CreateSuccessArgs createSuccessArgs, String name, String valueJson) { try { deserializeCreateSuccessArgsCallback(createSuccessArgs, name, valueJson); } catch (Exception ignored) { } } });
    }
    
    /**
     * Reads the nested offerAnswer through OfferAnswer.fromJson. Other keys are ignored.
     */
    static void deserializeCreateSuccessArgsCallback(final CreateSuccessArgs createSuccessArgs, String name, String valueJson) throws Exception {
        if ((name) != null && ((name) == "offerAnswer" ? (name) == "offerAnswer" : (name).equals("offerAnswer"))) {
            createSuccessArgs.setOfferAnswer(OfferAnswer.fromJson(valueJson));
        }
    }
    
    /**
     * The wire words differ from the constant names. aes128Strong decodes to Default, and
     * serializeEncryptionMode writes Default as aes128Strong, so the pair round-trips. The null
     * branch matches the word null after deserializeString unwraps the text. It is not the
     * whole-text "null" check that deserializeEncryptionModeArray makes before it reads any
     * element.
     */
    public static EncryptionMode deserializeEncryptionMode(final String encryptionModeJson) throws Exception {
        String mode = fm.Serializer.deserializeString(encryptionModeJson);
        if ((mode) == "aes128Strong" ? (mode) == "aes128Strong" : (mode).equals("aes128Strong")) {
            return EncryptionMode.Default;
        }
        else if ((mode) == "aes128Weak" ? (mode) == "aes128Weak" : (mode).equals("aes128Weak")) {
            return EncryptionMode.Aes128Weak;
        }	
        else if ((mode) == "null" ? (mode) == "null" : (mode).equals("null")) {
            return EncryptionMode.Null;
        }	
        else if ((mode) == "nullStrong" ? (mode) == "nullStrong" : (mode).equals("nullStrong")) {
            return EncryptionMode.NullStrong;
        }	
        else if ((mode) == "nullWeak" ? (mode) == "nullWeak" : (mode).equals("nullWeak")) {
            return EncryptionMode.NullWeak;
        }	
        else {
            throw new Exception("Unknown encryption mode.");
        }
    }
    
    /**
     * Same guards as the other enum array readers: null comes back for null, empty, literal null
     * or unbracketed text. Otherwise every comma-separated piece goes through
     * deserializeEncryptionMode, which throws on a word it does not know.
     */
    public static EncryptionMode[] deserializeEncryptionModeArray(final String encryptionModesJson) throws Exception {
        if (fm.StringExtensions.isNullOrEmpty(encryptionModesJson) || ((encryptionModesJson) == "null" ? (encryptionModesJson) == "null" : (encryptionModesJson).equals("null"))) {
            return null;
        }
        
        if (fm.StringExtensions.getLength(encryptionModesJson) < 2 || encryptionModesJson.charAt(0) != '[' || encryptionModesJson.charAt(fm.StringExtensions.getLength(encryptionModesJson) - 1) != ']') {
            return null;
        }
        
        String modesString = fm.StringExtensions.substring(encryptionModesJson, 1, fm.StringExtensions.getLength(encryptionModesJson) - 2);
        String[] modeArray = fm.StringExtensions.split(modesString, new char[] {','});
        EncryptionMode[] modeArrayDeserialized = new EncryptionMode[ArrayExtensions.getLength(modeArray)];
        for (int i = 0; i < ArrayExtensions.getLength(modeArray); i++) {
            modeArrayDeserialized[i] = deserializeEncryptionMode(modeArray[i]);
        }
        return modeArrayDeserialized;
    }
    
    /**
     * actpass decodes to Default, matching serializeEncryptionRole, which writes Default as
     * actpass. active and passive map to the constants of the same name. Anything else throws
     * "Unknown encryption role."
     */
    public static EncryptionRole deserializeEncryptionRole(final String encryptionRoleJson) throws Exception {
        String role = fm.Serializer.deserializeString(encryptionRoleJson);
        if ((role) == "active" ? (role) == "active" : (role).equals("active")) {
            return EncryptionRole.Active;
        }
        else if ((role) == "actpass" ? (role) == "actpass" : (role).equals("actpass")) {
            return EncryptionRole.Default;
        }	
        else if ((role) == "passive" ? (role) == "passive" : (role).equals("passive")) {
            return EncryptionRole.Passive;
        }	
        else {
            throw new Exception("Unknown encryption role.");
        }
    }
    
    /**
     * Same guards and per-element decoding as the other enum array readers, with
     * deserializeEncryptionRole for each comma-separated piece.
     */
    public static EncryptionRole[] deserializeEncryptionRoleArray(final String encryptionRolesJson) throws Exception {
        if (fm.StringExtensions.isNullOrEmpty(encryptionRolesJson) || ((encryptionRolesJson) == "null" ? (encryptionRolesJson) == "null" : (encryptionRolesJson).equals("null"))) {
            return null;
        }
        
        if (fm.StringExtensions.getLength(encryptionRolesJson) < 2 || encryptionRolesJson.charAt(0) != '[' || encryptionRolesJson.charAt(fm.StringExtensions.getLength(encryptionRolesJson) - 1) != ']') {
            return null;
        }
        
        String rolesString = fm.StringExtensions.substring(encryptionRolesJson, 1, fm.StringExtensions.getLength(encryptionRolesJson) - 2);
        String[] roleArray = fm.StringExtensions.split(rolesString, new char[] {','});
        EncryptionRole[] roleArrayDeserialized = new EncryptionRole[ArrayExtensions.getLength(roleArray)];
        for (int i = 0; i < ArrayExtensions.getLength(roleArray); i++) {
            roleArrayDeserialized[i] = deserializeEncryptionRole(roleArray[i]);
        }
        return roleArrayDeserialized;
    }
    
    /**
     * Same wiring as deserializeAcceptArgs, with the LinkCandidateArgs factory and callback.
     */
    public static LinkCandidateArgs deserializeLinkCandidateArgs(final String linkCandidateArgsJson) throws Exception {
        return fm.Serializer.deserializeObject(linkCandidateArgsJson, new fm.EmptyFunction<LinkCandidateArgs>() { @Override public LinkCandidateArgs invoke() { try { return createLinkCandidateArgs(); } catch (Exception ex) { return null; } } }, new fm.DeserializeCallback<LinkCandidateArgs>() { @Override public void invoke(LinkCandidateArgs linkCandidateArgs, String name, String valueJson) { try { deserializeLinkCandidateArgsCallback(linkCandidateArgs, name, valueJson); } catch (Exception ignored) { } } });
    }
    
    /**
     * The candidate value is a nested object and is handed whole to Candidate.fromJson. It is not
     * read as a string.
     */
    static void deserializeLinkCandidateArgsCallback(final LinkCandidateArgs linkCandidateArgs, String name, String valueJson) throws Exception {
        if ((name) != null && ((name) == "candidate" ? (name) == "candidate" : (name).equals("candidate"))) {
            linkCandidateArgs.setCandidate(Candidate.fromJson(valueJson));
        }
    }
    
    /**
     * Same wiring as deserializeAcceptArgs, with the LinkDownArgs factory and callback.
     */
    public static LinkDownArgs deserializeLinkDownArgs(final String linkDownArgsJson) throws Exception {
        return fm.Serializer.deserializeObject(linkDownArgsJson, new fm.EmptyFunction<LinkDownArgs>() { @Override public LinkDownArgs invoke() { try { return createLinkDownArgs(); } catch (Exception ex) { return null; } } }, new fm.DeserializeCallback<LinkDownArgs>() { @Override public void invoke(LinkDownArgs linkDownArgs, String name, String valueJson) { try { deserializeLinkDownArgsCallback(linkDownArgs, name, valueJson); } catch (Exception ignored) { } } });
    }
    
    /**
     * Reads six keys. The exception again comes back as a plain Exception holding only the
     * message. The five flags below each go through deserializeBoolean, and the setter runs only
     * when the returned NullableBoolean has a value. A flag without one keeps the LinkDownArgs
     * default and is not forced to false.
     */
    static void deserializeLinkDownArgsCallback(final LinkDownArgs linkDownArgs, String name, String valueJson) throws Exception {
        if ((name) != null) {
            if ((name) == "exceptionMessage" ? (name) == "exceptionMessage" : (name).equals("exceptionMessage")) {
                linkDownArgs.setException(new Exception(fm.Serializer.deserializeString(valueJson)));
            }
            else if ((name) == "timedOut" ? (name) == "timedOut" : (name).equals("timedOut")) {
                fm.NullableBoolean timedOut = fm.Serializer.deserializeBoolean(valueJson);
                if (timedOut.getHasValue()) {
                    linkDownArgs.setTimedOut(timedOut.getValue());
                }
            }
            else if ((name) == "isSwitchingRoles" ? (name) == "isSwitchingRoles" : (name).equals("isSwitchingRoles")) {
                fm.NullableBoolean isSwitchingRoles = fm.Serializer.deserializeBoolean(valueJson);
                if (isSwitchingRoles.getHasValue()) {
                    linkDownArgs.setIsSwitchingRoles(isSwitchingRoles.getValue());
                }
            }
            else if ((name) == "deadStreamDetected" ? (name) == "deadStreamDetected" : (name).equals("deadStreamDetected")) {
                fm.NullableBoolean deadStreamDetected = fm.Serializer.deserializeBoolean(valueJson);
                if (deadStreamDetected.getHasValue()) {
                    linkDownArgs.setDeadStreamDetected(deadStreamDetected.getValue());
                }
            }
            else if ((name) == "relayFailureDetected" ? (name) == "relayFailureDetected" : (name).equals("relayFailureDetected")) {
                fm.NullableBoolean relayFailureDetected = fm.Serializer.deserializeBoolean(valueJson);
                if (relayFailureDetected.getHasValue()) {
                    linkDownArgs.setRelayFailureDetected(relayFailureDetected.getValue());
                }
            }
            else if ((name) == "newOfferReceived" ? (name) == "newOfferReceived" : (name).equals("newOfferReceived")) {
                fm.NullableBoolean newOfferReceived = fm.Serializer.deserializeBoolean(valueJson);
                if (newOfferReceived.getHasValue()) {
                    linkDownArgs.setNewOfferReceived(newOfferReceived.getValue());
                }
            }
        }
    }
    
    /**
     * Same wiring as deserializeAcceptArgs, with the LinkInitArgs factory and callback.
     */
    public static LinkInitArgs deserializeLinkInitArgs(final String linkInitArgsJson) throws Exception {
        return fm.Serializer.deserializeObject(linkInitArgsJson, new fm.EmptyFunction<LinkInitArgs>() { @Override public LinkInitArgs invoke() { try { return createLinkInitArgs(); } catch (Exception ex) { return null; } } }, new fm.DeserializeCallback<LinkInitArgs>() { @Override public void invoke(LinkInitArgs linkInitArgs, String name, String valueJson) { try { deserializeLinkInitArgsCallback(linkInitArgs, name, valueJson); } catch (Exception ignored) { } } });
    }
    
    /**
     * initiator is set only when the parsed NullableBoolean has a value, the same rule the
     * LinkDownArgs flags follow.
     */
    static void deserializeLinkInitArgsCallback(final LinkInitArgs linkInitArgs, String name, String valueJson) {
        if ((name) != null && ((name) == "initiator" ? (name) == "initiator" : (name).equals("initiator"))) {
            fm.NullableBoolean initiator = fm.Serializer.deserializeBoolean(valueJson);
            if (initiator.getHasValue()) {
                linkInitArgs.setInitiator(initiator.getValue());
            }
        }
    }
    
    /**
     * Same wiring as deserializeAcceptArgs, with the LinkOfferAnswerArgs factory and callback.
     */
    public static LinkOfferAnswerArgs deserializeLinkOfferAnswerArgs(final String linkOfferAnswerArgsJson) throws Exception {
        return fm.Serializer.deserializeObject(linkOfferAnswerArgsJson, new fm.EmptyFunction<LinkOfferAnswerArgs>() { @Override public LinkOfferAnswerArgs invoke() { try { return createLinkOfferAnswerArgs(); } catch (Exception ex) { return null; } } }, new fm.DeserializeCallback<LinkOfferAnswerArgs>() { @Override public void invoke(LinkOfferAnswerArgs linkOfferAnswerArgs, String name, String valueJson) { try { deserializeLinkOfferAnswerArgsCallback(linkOfferAnswerArgs, name, valueJson); } catch (Exception ignored) { } } });
    }
    
    /**
     * Reads only the nested offerAnswer object, through OfferAnswer.fromJson.
     */
    static void deserializeLinkOfferAnswerArgsCallback(final LinkOfferAnswerArgs linkOfferAnswerArgs, String name, String valueJson) throws Exception {
        if ((name) != null && ((name) == "offerAnswer" ? (name) == "offerAnswer" : (name).equals("offerAnswer"))) {
            linkOfferAnswerArgs.setOfferAnswer(OfferAnswer.fromJson(valueJson));
        }
    }
    
    /**
     * LinkUpArgs has no properties on the wire. The empty callback makes the result the factory's
     * new LinkUpArgs.
     */
    public static LinkUpArgs deserializeLinkUpArgs(final String linkUpArgsJson) throws Exception {
        return fm.Serializer.deserializeObject(linkUpArgsJson, new fm.EmptyFunction<LinkUpArgs>() { @Override public LinkUpArgs invoke() { try { return createLinkUpArgs(); } catch (Exception ex) { return null; } } }, new fm.DeserializeCallback<LinkUpArgs>() { @Override public void invoke(LinkUpArgs linkUpArgs, String name, String valueJson) { try { deserializeLinkUpArgsCallback(linkUpArgs, name, valueJson); } catch (Exception ignored) { } } });
    }
    
    static void deserializeLinkUpArgsCallback(final LinkUpArgs linkUpArgs, String name, String valueJson) {
    }
    
    /**
     * Same wiring as deserializeAcceptArgs, with the OfferAnswer factory and callback.
     * OfferAnswer.fromJson and toJson are the entry points that the args readers and writers above
     * call for nested offers.
     */
    public static OfferAnswer deserializeOfferAnswer(final String offerAnswerJson) throws Exception {
        return fm.Serializer.deserializeObject(offerAnswerJson, new fm.EmptyFunction<OfferAnswer>() { @Override public OfferAnswer invoke() { try { return createOfferAnswer(); } catch (Exception ex) { return null; } } }, new fm.DeserializeCallback<OfferAnswer>() { @Override public void invoke(OfferAnswer offerAnswer, String name, String valueJson) { try { deserializeOfferAnswerCallback(offerAnswer, name, valueJson); } catch (Exception ignored) { } } });
    }
    
    /**
     * sdpMessage and tieBreaker are stored as unwrapped strings. Unlike the LinkDownArgs flags,
     * isOffer is always set when its key appears, and it is reduced to a plain boolean.
     */
    static void deserializeOfferAnswerCallback(final OfferAnswer offerAnswer, String name, String valueJson) throws Exception {
        if ((name) != null) {
            if ((name) == "sdpMessage" ? (name) == "sdpMessage" : (name).equals("sdpMessage")) {
                offerAnswer.setSdpMessage(fm.Serializer.deserializeString(valueJson));
            }
            else if ((name) == "tieBreaker" ? (name) == "tieBreaker" : (name).equals("tieBreaker")) {
                offerAnswer.setTieBreaker(fm.Serializer.deserializeString(valueJson));
            }
            else if ((name) == "isOffer" ? (name) == "isOffer" : (name).equals("isOffer")) {
                // deserializeBoolean is called twice on the same text. The && stops before
                // getValue() when there is no value. So a true value gives true, while a false
                // value or a NullableBoolean without a value both give false.
                offerAnswer.setIsOffer((fm.Serializer.deserializeBoolean(valueJson)).getHasValue() && (fm.Serializer.deserializeBoolean(valueJson)).getValue());
            }
        }
    }
    
    /**
     * Matches the two words written by serializeProtocol. Any other word throws "Unknown stream
     * protocol."
     */
    public static StreamProtocol deserializeProtocol(final String protocolJson) throws Exception {
        String protocol = fm.Serializer.deserializeString(protocolJson);
        if ((protocol) == "rtp" ? (protocol) == "rtp" : (protocol).equals("rtp")) {
            return StreamProtocol.Rtp;
        }
        else if ((protocol) == "sctp" ? (protocol) == "sctp" : (protocol).equals("sctp")) {
            return StreamProtocol.Sctp;
        }
        else {
            throw new Exception("Unknown stream protocol.");
        }
    }

    /**
     * Matches the two words written by serializeRtpMode. Any other word throws "Unknown RTP mode."
     */
    public static RtpMode deserializeRtpMode(final String rtpModeJson) throws Exception {
        String rtpMode = fm.Serializer.deserializeString(rtpModeJson);
        if ((rtpMode) == "basic" ? (rtpMode) == "basic" : (rtpMode).equals("basic")) {
             return RtpMode.Basic;
        }
        else if ((rtpMode) == "extended" ? (rtpMode) == "extended" : (rtpMode).equals("extended")) {
             return RtpMode.Extended;
        }
        else {
             throw new Exception("Unknown RTP mode.");
        }
    }
    
    /**
     * Same wiring as deserializeAcceptArgs, with the Stream factory and callback. Nested formats
     * and encryption modes are parsed inside the callback.
     */
    public static Stream deserializeStream(final String streamJson) throws Exception {
        return fm.Serializer.deserializeObject(streamJson, new fm.EmptyFunction<Stream>() { @Override public Stream invoke() { try { return createStream(); } catch (Exception ex) { return null; } } }, new fm.DeserializeCallback<Stream>() { @Override public void invoke(Stream stream, String name, String valueJson) { try { deserializeStreamCallback(stream, name, valueJson); } catch (Exception ignored) { } } });
    }
    
    /**
     * Uses deserializeObjectArrayFast, matching serializeStreamArray's serializeObjectArrayFast. A
     * null list comes back as null, as in deserializeCandidateArray.
     */
    public static Stream[] deserializeStreamArray(final String streamsJson) throws Exception {
        ArrayList<Stream> array = fm.Serializer.deserializeObjectArrayFast(streamsJson, new fm.EmptyFunction<Stream>() { @Override public Stream invoke() { try { return createStream(); } catch (Exception ex) { return null; } } }, new fm.DeserializeCallback<Stream>() { @Override public void invoke(Stream stream, String name, String valueJson) { try { deserializeStreamCallback(stream, name, valueJson); } catch (Exception ignored) { } } });
        if (array == null) {
            return null;
        }
        return array.toArray(new Stream[0]);
    }
    
    /**
     * Nine keys are handled. Enum-typed values go through the decoders in this class, which throw
     * on unknown words. Any exception from this callback, including those throws, is caught by the
     * wrapper in deserializeStream or deserializeStreamArray and never reaches fm.Serializer. The
     * property involved is then left as createStream set it.
     */
    static void deserializeStreamCallback(final Stream stream, String name, String valueJson) throws Exception {
        if ((name) == "type" ? (name) == "type" : (name).equals("type")) {
            stream.setType(deserializeStreamType(valueJson));
        }
        else if ((name) == "protocol" ? (name) == "protocol" : (name).equals("protocol")) {
            stream.setProtocol(deserializeProtocol(valueJson));
        }
        else if ((name) == "rtpMode" ? (name) == "rtpMode" : (name).equals("rtpMode")) {
            stream.setRtpMode(deserializeRtpMode(valueJson));
        }
        else if ((name) == "offerDtls" ? (name) == "offerDtls" : (name).equals("offerDtls")) {
            // offerDtls and multiplexRtpRtcp are taken from getValue() of the parsed
            // NullableBoolean, with no hasValue test.
            stream.setOfferDtls((fm.Serializer.deserializeBoolean(valueJson)).getValue());
        }
        else if ((name) == "multiplexRtpRtcp" ? (name) == "multiplexRtpRtcp" : (name).equals("multiplexRtpRtcp")) {
            stream.setMultiplexRtpRtcp((fm.Serializer.deserializeBoolean(valueJson)).getValue());
        }
        else if ((name) == "encryptionModes" ? (name) == "encryptionModes" : (name).equals("encryptionModes")) {
            // deserializeEncryptionModeArray returns null for null or unbracketed text, and that
            // null is passed on to setEncryptionModes.
            stream.setEncryptionModes(deserializeEncryptionModeArray(valueJson));
        }
        else if ((name) == "formats" ? (name) == "formats" : (name).equals("formats")) {
            // Formats are a nested array of objects, read with the same Fast array helper and
            // StreamFormat callback that deserializeStreamFormatArray uses.
            stream.setFormats(deserializeStreamFormatArray(valueJson));
        }
        else if ((name) == "maxQueuedPackets" ? (name) == "maxQueuedPackets" : (name).equals("maxQueuedPackets")) {
            // maxQueuedPackets is unwrapped with getValue() before it is stored, unlike the
            // Candidate media index.
            stream.setMaxQueuedPackets((fm.Serializer.deserializeInteger(valueJson)).getValue());
        }
        else if ((name) == "encryptionRole" ? (name) == "encryptionRole" : (name).equals("encryptionRole")) {
            stream.setEncryptionRole(deserializeEncryptionRole(valueJson));
        }
    }
    
    /**
     * Same wiring as deserializeAcceptArgs, with the StreamFormat factory and callback.
     */
    public static StreamFormat deserializeStreamFormat(final String streamFormatJson) throws Exception {
        return fm.Serializer.deserializeObject(streamFormatJson, new fm.EmptyFunction<StreamFormat>() { @Override public StreamFormat invoke() { try { return createStreamFormat(); } catch (Exception ex) { return null; } } }, new fm.DeserializeCallback<StreamFormat>() { @Override public void invoke(StreamFormat streamFormat, String name, String valueJson) { try { deserializeStreamFormatCallback(streamFormat, name, valueJson); } catch (Exception ignored) { } } });
    }
    
    /**
     * Uses deserializeObjectArrayFast, matching serializeStreamFormatArray. A null list is
     * returned as null.
     */
    public static StreamFormat[] deserializeStreamFormatArray(final String streamFormatsJson) throws Exception {
        ArrayList<StreamFormat> array = fm.Serializer.deserializeObjectArrayFast(streamFormatsJson, new fm.EmptyFunction<StreamFormat>() { @Override public StreamFormat invoke() { try { return createStreamFormat(); } catch (Exception ex) { return null; } } }, new fm.DeserializeCallback<StreamFormat>() { @Override public void invoke(StreamFormat streamFormat, String name, String valueJson) { try { deserializeStreamFormatCallback(streamFormat, name, valueJson); } catch (Exception ignored) { } } });
        if (array == null) {
            return null;
        }
        return array.toArray(new StreamFormat[0]);
    }
    
    /**
     * payloadType and clockRate are unwrapped with getValue(). encodingName and encodingParameters
     * are stored as unwrapped strings. The serializer omits those two string keys when they are
     * null, so a missing key leaves the factory default.
     */
    static void deserializeStreamFormatCallback(final StreamFormat streamFormat, String name, String valueJson) throws Exception {
        if ((name) != null) {
            if ((name) == "payloadType" ? (name) == "payloadType" : (name).equals("payloadType")) {
                streamFormat.setPayloadType((fm.Serializer.deserializeInteger(valueJson)).getValue());
            }
            else if ((name) == "encodingName" ? (name) == "encodingName" : (name).equals("encodingName")) {
                streamFormat.setEncodingName(fm.Serializer.deserializeString(valueJson));
            }
            else if ((name) == "clockRate" ? (name) == "clockRate" : (name).equals("clockRate")) {
                streamFormat.setClockRate((fm.Serializer.deserializeInteger(valueJson)).getValue());
            }
            else if ((name) == "encodingParameters" ? (name) == "encodingParameters" : (name).equals("encodingParameters")) {
                streamFormat.setEncodingParameters(fm.Serializer.deserializeString(valueJson));
            }
        }
    }
    
    /**
     * Case-sensitive match against the five words written by serializeStreamType. Any other word
     * throws "Unknown stream type."
     */
    public static StreamType deserializeStreamType(final String streamTypeJson) throws Exception {
        String type = fm.Serializer.deserializeString(streamTypeJson);
        if ((type) == "application" ? (type) == "application" : (type).equals("application")) {
            return StreamType.Application;
        }
        else if ((type) == "audio" ? (type) == "audio" : (type).equals("audio")) {
            return StreamType.Audio;
        }	
        else if ((type) == "message" ? (type) == "message" : (type).equals("message")) {
            return StreamType.Message;
        }	
        else if ((type) == "text" ? (type) == "text" : (type).equals("text")) {
            return StreamType.Text;
        }	
        else if ((type) == "video" ? (type) == "video" : (type).equals("video")) {
            return StreamType.Video;
        }	
        else {
            throw new Exception("Unknown stream type.");
        }
    }

    /**
     * Same guards and per-element decoding as the other enum array readers, with
     * deserializeStreamType for each comma-separated piece.
     */
    public static StreamType[] deserializeStreamTypeArray(final String streamTypesJson) throws Exception {
        if (fm.StringExtensions.isNullOrEmpty(streamTypesJson) || ((streamTypesJson) == "null" ? (streamTypesJson) == "null" : (streamTypesJson).equals("null"))) {
            return null;
        }
        
        if (fm.StringExtensions.getLength(streamTypesJson) < 2 || streamTypesJson.charAt(0) != '[' || streamTypesJson.charAt(fm.StringExtensions.getLength(streamTypesJson) - 1) != ']') {
            return null;
        }
        
        String typesString = fm.StringExtensions.substring(streamTypesJson, 1, fm.StringExtensions.getLength(streamTypesJson) - 2);
        String[] typeArray = fm.StringExtensions.split(typesString, new char[] {','});
        StreamType[] typeArrayDeserialized = new StreamType[ArrayExtensions.getLength(typeArray)];
        for (int i = 0; i < ArrayExtensions.getLength(typeArray); i++) {
            typeArrayDeserialized[i] = deserializeStreamType(typeArray[i]);
        }
        return typeArrayDeserialized;
    }
    
    /**
     * fm.Serializer.serializeObject calls the callback with the value and a map. The callback
     * stores each property under its name as text that is already JSON, ready for fm.Serializer to
     * join into one object. An exception inside the callback is swallowed by the wrapper and does
     * not propagate out of it. The object writers below all use this wiring.
     */
    public static String serializeAcceptArgs(final AcceptArgs acceptArgs) {
        return fm.Serializer.serializeObject(acceptArgs, new fm.SerializeCallback<AcceptArgs>() { @Override public void invoke(AcceptArgs value, HashMap<String, String> jsonObject) { try { serializeAcceptArgsCallback(value, jsonObject); } catch (Exception ignored) { } } });
    }
    
    /**
     * offerAnswer is written only when it is non-null, so the key is left out instead of being
     * written as null. The reader then keeps its factory default.
     */
    static void serializeAcceptArgsCallback(final AcceptArgs acceptArgs, HashMap<String, String> jsonObject) {
        if (acceptArgs.getOfferAnswer() != null) {
            // The map values are JSON fragments; the serializeString calls in the other callbacks
            // show this. So OfferAnswer.toJson's output is stored as it is, with no extra string
            // encoding.
            fm.HashMapExtensions.getItem(jsonObject).put("offerAnswer", OfferAnswer.toJson(acceptArgs.getOfferAnswer()));
        }
    }
    
    /**
     * Same wiring as serializeAcceptArgs, with the AcceptCompleteArgs callback.
     */
    public static String serializeAcceptCompleteArgs(final AcceptCompleteArgs acceptCompleteArgs) {
        return fm.Serializer.serializeObject(acceptCompleteArgs, new fm.SerializeCallback<AcceptCompleteArgs>() { @Override public void invoke(AcceptCompleteArgs value, HashMap<String, String> jsonObject) { try { serializeAcceptCompleteArgsCallback(value, jsonObject); } catch (Exception ignored) { } } });
    }
    
    static void serializeAcceptCompleteArgsCallback(final AcceptCompleteArgs acceptCompleteArgs, HashMap<String, String> jsonObject) {
        if (acceptCompleteArgs.getOfferAnswer() != null) {
            fm.HashMapExtensions.getItem(jsonObject).put("offerAnswer", OfferAnswer.toJson(acceptCompleteArgs.getOfferAnswer()));
        }
    }
    
    /**
     * Same wiring as serializeAcceptArgs, with the AcceptFailureArgs callback.
     */
    public static String serializeAcceptFailureArgs(final AcceptFailureArgs acceptFailureArgs) {
        return fm.Serializer.serializeObject(acceptFailureArgs, new fm.SerializeCallback<AcceptFailureArgs>() { @Override public void invoke(AcceptFailureArgs value, HashMap<String, String> jsonObject) { try { serializeAcceptFailureArgsCallback(value, jsonObject); } catch (Exception ignored) { } } });
    }
    
    /**
     * Each of the two keys is written only when its source is non-null. For the exception, only
     * getMessage() is kept, and the reader rebuilds a plain Exception from it.
     */
    static void serializeAcceptFailureArgsCallback(final AcceptFailureArgs acceptFailureArgs, HashMap<String, String> jsonObject) {
        if (acceptFailureArgs.getOfferAnswer() != null) {
            fm.HashMapExtensions.getItem(jsonObject).put("offerAnswer", OfferAnswer.toJson(acceptFailureArgs.getOfferAnswer()));
        }
        if (acceptFailureArgs.getException() != null) {
            fm.HashMapExtensions.getItem(jsonObject).put("exceptionMessage", fm.Serializer.serializeString(acceptFailureArgs.getException().getMessage()));
        }
    }
    
    /**
     * Same wiring as serializeAcceptArgs, with the AcceptSuccessArgs callback.
     */
    public static String serializeAcceptSuccessArgs(final AcceptSuccessArgs acceptSuccessArgs) {
        return fm.Serializer.serializeObject(acceptSuccessArgs, new fm.SerializeCallback<AcceptSuccessArgs>() { @Override public void invoke(AcceptSuccessArgs value, HashMap<String, String> jsonObject) { try { serializeAcceptSuccessArgsCallback(value, jsonObject); } catch (Exception ignored) { } } });
    }
    
    static void serializeAcceptSuccessArgsCallback(final AcceptSuccessArgs acceptSuccessArgs, HashMap<String, String> jsonObject) {
        if (acceptSuccessArgs.getOfferAnswer() != null) {
            fm.HashMapExtensions.getItem(jsonObject).put("offerAnswer", OfferAnswer.toJson(acceptSuccessArgs.getOfferAnswer()));
        }
    }
    
    /**
     * Writes one candidate object. LinkCandidateArgs embeds candidates through Candidate.toJson.
     */
    public static String serializeCandidate(final Candidate candidate) {
        return fm.Serializer.serializeObject(candidate, new fm.SerializeCallback<Candidate>() { @Override public void invoke(Candidate value, HashMap<String, String> jsonObject) { try { serializeCandidateCallback(value, jsonObject); } catch (Exception ignored) { } } });
    }
    
    /**
     * Writes the array with serializeObjectArray, paired with deserializeObjectArray in
     * deserializeCandidateArray, and runs each element through the same callback.
     */
    public static String serializeCandidateArray(final Candidate[] candidates) {
        return fm.Serializer.serializeObjectArray(candidates, new fm.SerializeCallback<Candidate>() { @Override public void invoke(Candidate value, HashMap<String, String> jsonObject) { try { serializeCandidateCallback(value, jsonObject); } catch (Exception ignored) { } } });
    }
    
    /**
     * The attribute is written with an "a=" prefix even if the stored value lacks one, so readers
     * on either side see the same form. sdpMediaIndex is written every time, passed straight from
     * the getter to serializeInteger.
     */
    static void serializeCandidateCallback(final Candidate candidate, HashMap<String, String> jsonObject) {
        String sdpCandidateAttribute = candidate.getSdpCandidateAttribute();
        if (sdpCandidateAttribute != null) {
            // Make sure 'a=' is at the front.
            if (!sdpCandidateAttribute.startsWith("a=")) {
                sdpCandidateAttribute = fm.StringExtensions.concat("a=", sdpCandidateAttribute);
            }
            fm.HashMapExtensions.getItem(jsonObject).put("sdpCandidateAttribute", fm.Serializer.serializeString(sdpCandidateAttribute));
        }
        fm.HashMapExtensions.getItem(jsonObject).put("sdpMediaIndex", fm.Serializer.serializeInteger(candidate.getSdpMediaIndex()));
    }
    
    /**
     * A value that matches neither branch, including null, leaves mode null, and that null is
     * handed to serializeString. What that produces is up to fm.Serializer. The two words here
     * must stay in step with deserializeCandidateMode.
     */
    public static String serializeCandidateMode(final CandidateMode candidateMode) {
        String mode = null;
        
        CandidateMode modeEnum = candidateMode;
        if (modeEnum == CandidateMode.Early) {
            mode = "early";
        }
        else if (modeEnum == CandidateMode.Late) {
            mode = "late";
        }
        
        return fm.Serializer.serializeString(mode);
    }
    
    /**
     * Builds the text that deserializeCandidateModeArray splits apart: each element encoded by
     * serializeCandidateMode, the pieces joined with commas, and the whole wrapped in brackets.
     * For example, Early then Late becomes a two-piece list in that order.
     */
    public static String serializeCandidateModeArray(final CandidateMode[] candidateModes) {
        String[] modeArray = new String[ArrayExtensions.getLength(candidateModes)];
        for (int i = 0; i < ArrayExtensions.getLength(candidateModes); i++) {
            modeArray[i] = serializeCandidateMode(candidateModes[i]);
        }
        return fm.StringExtensions.concat("[", fm.StringExtensions.join(",", modeArray), "]");
    }
    
    /**
     * Private, Public and Relay map to the three words deserializeCandidateType accepts. Any other
     * value, including null, leaves type null before serializeString.
     */
    public static String serializeCandidateType(final CandidateType candidateType) {
        String type = null;
        
        CandidateType typeEnum = candidateType;
        if (typeEnum == CandidateType.Private) {
            type = "private";
        }
        else if (typeEnum == CandidateType.Public) {
            type = "public";
        }
        else if (typeEnum == CandidateType.Relay) {
            type = "relay";
        }
        
        return fm.Serializer.serializeString(type);
    }
    
    /**
     * Same bracket-and-comma layout as serializeCandidateModeArray, with one
     * serializeCandidateType output per element.
     */
    public static String serializeCandidateTypeArray(final CandidateType[] candidateTypes) {
        String[] typeArray = new String[ArrayExtensions.getLength(candidateTypes)];
        for (int i = 0; i < ArrayExtensions.getLength(candidateTypes); i++) {
            typeArray[i] = serializeCandidateType(candidateTypes[i]);
        }
        return fm.StringExtensions.concat("[", fm.StringExtensions.join(",", typeArray), "]");
    }
    
    /**
     * Same wiring as serializeAcceptArgs, with the CloseArgs callback.
     */
    public static String serializeCloseArgs(final CloseArgs closeArgs) {
        return fm.Serializer.serializeObject(closeArgs, new fm.SerializeCallback<CloseArgs>() { @Override public void invoke(CloseArgs value, HashMap<String, String> jsonObject) { try { serializeCloseArgsCallback(value, jsonObject); } catch (Exception ignored) { } } });
    }
    
    /**
     * The reason is written only when non-null, so a close without a reason produces an object
     * without that key.
     */
    static void serializeCloseArgsCallback(final CloseArgs closeArgs, HashMap<String, String> jsonObject) {
        if (closeArgs.getReason() != null) {
            fm.HashMapExtensions.getItem(jsonObject).put("reason", fm.Serializer.serializeString(closeArgs.getReason()));
        }
    }
    
    /**
     * Same wiring as serializeAcceptArgs, with the CloseCompleteArgs callback.
     */
    public static String serializeCloseCompleteArgs(final CloseCompleteArgs closeCompleteArgs) {
        return fm.Serializer.serializeObject(closeCompleteArgs, new fm.SerializeCallback<CloseCompleteArgs>() { @Override public void invoke(CloseCompleteArgs value, HashMap<String, String> jsonObject) { try { serializeCloseCompleteArgsCallback(value, jsonObject); } catch (Exception ignored) { } } });
    }
    
    /**
     * reason and exceptionMessage are each optional and written on their own. As elsewhere, only
     * the exception's message is kept.
     */
    static void serializeCloseCompleteArgsCallback(final CloseCompleteArgs closeCompleteArgs, HashMap<String, String> jsonObject) {
        if (closeCompleteArgs.getReason() != null) {
            fm.HashMapExtensions.getItem(jsonObject).put("reason", fm.Serializer.serializeString(closeCompleteArgs.getReason()));
        }
        if (closeCompleteArgs.getException() != null) {
            fm.HashMapExtensions.getItem(jsonObject).put("exceptionMessage", fm.Serializer.serializeString(closeCompleteArgs.getException().getMessage()));
        }
    }
    
    /**
     * The callback adds nothing, so the map reaches fm.Serializer empty and the result is whatever
     * it produces for an object with no properties.
     */
    public static String serializeCreateArgs(final CreateArgs createArgs) {
        return fm.Serializer.serializeObject(createArgs, new fm.SerializeCallback<CreateArgs>() { @Override public void invoke(CreateArgs value, HashMap<String, String> jsonObject) { try { serializeCreateArgsCallback(value, jsonObject); } catch (Exception ignored) { } } });
    }
    
    static void serializeCreateArgsCallback(final CreateArgs createArgs, HashMap<String, String> jsonObject) {
    }
    
    /**
     * Same as serializeCreateArgs: the callback writes no keys.
     */
    public static String serializeCreateCompleteArgs(final CreateCompleteArgs createCompleteArgs) {
        return fm.Serializer.serializeObject(createCompleteArgs, new fm.SerializeCallback<CreateCompleteArgs>() { @Override public void invoke(CreateCompleteArgs value, HashMap<String, String> jsonObject) { try { serializeCreateCompleteArgsCallback(value, jsonObject); } catch (Exception ignored) { } } });
    }
    
    static void serializeCreateCompleteArgsCallback(final CreateCompleteArgs createCompleteArgs, HashMap<String, String> jsonObject) {
    }
    
    /**
     * Same wiring as serializeAcceptArgs, with the CreateFailureArgs callback.
     */
    public static String serializeCreateFailureArgs(final CreateFailureArgs createFailureArgs) {
        return fm.Serializer.serializeObject(createFailureArgs, new fm.SerializeCallback<CreateFailureArgs>() { @Override public void invoke(CreateFailureArgs value, HashMap<String, String> jsonObject) { try { serializeCreateFailureArgsCallback(value, jsonObject); } catch (Exception ignored) { } } });
    }
    
    /**
     * Writes only the exception's message, and only when an exception is set.
     */
    static void serializeCreateFailureArgsCallback(final CreateFailureArgs createFailureArgs, HashMap<String, String> jsonObject) {
        if (createFailureArgs.getException() != null) {
            fm.HashMapExtensions.getItem(jsonObject).put("exceptionMessage", fm.Serializer.serializeString(createFailureArgs.getException().getMessage()));
        }
    }
    
    /**
     * Same wiring as serializeAcceptArgs, with the CreateSuccessArgs callback.
     */
    public static String serializeCreateSuccessArgs(final CreateSuccessArgs createSuccessArgs) {
        return fm.Serializer.serializeObject(createSuccessArgs, new fm.SerializeCallback<CreateSuccessArgs>() { @Override public void invoke(CreateSuccessArgs value, HashMap<String, String> jsonObject) { try { serializeCreateSuccessArgsCallback(value, jsonObject); } catch (Exception ignored) { } } });
    }
    
    static void serializeCreateSuccessArgsCallback(final CreateSuccessArgs createSuccessArgs, HashMap<String, String> jsonObject) {
        if (createSuccessArgs.getOfferAnswer() != null) {
            fm.HashMapExtensions.getItem(jsonObject).put("offerAnswer", OfferAnswer.toJson(createSuccessArgs.getOfferAnswer()));
        }
    }
    
    /**
     * Null maps to the word null. Default maps to aes128Strong, the word that
     * deserializeEncryptionMode turns back into Default. A value outside these five branches
     * leaves mode null before serializeString.
     */
    public static String serializeEncryptionMode(final EncryptionMode encryptionMode) {
        String mode = null;
        
        EncryptionMode modeEnum = encryptionMode;
        if (modeEnum == EncryptionMode.Null) {
            mode = "null";
        }
        else if (modeEnum == EncryptionMode.Default) {
            mode = "aes128Strong";
        }
        else if (modeEnum == EncryptionMode.Aes128Weak) {
            mode = "aes128Weak";
        }
        else if (modeEnum == EncryptionMode.NullStrong) {
            mode = "nullStrong";
        }
        else if (modeEnum == EncryptionMode.NullWeak) {
            mode = "nullWeak";
        }
        
        return fm.Serializer.serializeString(mode);
    }
    
    /**
     * Same bracket-and-comma layout as the other enum array writers, with one
     * serializeEncryptionMode output per element.
     */
    public static String serializeEncryptionModeArray(final EncryptionMode[] encryptionModes) {
        String[] modeArray = new String[ArrayExtensions.getLength(encryptionModes)];
        for (int i = 0; i < ArrayExtensions.getLength(encryptionModes); i++) {
            modeArray[i] = serializeEncryptionMode(encryptionModes[i]);
        }
        return fm.StringExtensions.concat("[", fm.StringExtensions.join(",", modeArray), "]");
    }
    
    /**
     * Default is written as actpass, the word that deserializeEncryptionRole reads back as
     * Default. Active and Passive use their own names.
     */
    public static String serializeEncryptionRole(final EncryptionRole encryptionRole) {
        String role = null;
        
        EncryptionRole roleEnum = encryptionRole;
        if (roleEnum == EncryptionRole.Active) {
            role = "active";
        }
        else if (roleEnum == EncryptionRole.Passive) {
            role = "passive";
        }
        else if (roleEnum == EncryptionRole.Default) {
            role = "actpass";
        }
        
        return fm.Serializer.serializeString(role);
    }
    
    /**
     * Same bracket-and-comma layout as the other enum array writers, with one
     * serializeEncryptionRole output per element.
     */
    public static String serializeEncryptionRoleArray(final EncryptionRole[] encryptionRoles) {
        String[] roleArray = new String[ArrayExtensions.getLength(encryptionRoles)];
        for (int i = 0; i < ArrayExtensions.getLength(encryptionRoles); i++) {
            roleArray[i] = serializeEncryptionRole(encryptionRoles[i]);
        }
        return fm.StringExtensions.concat("[", fm.StringExtensions.join(",", roleArray), "]");
    }

    /**
     * Same wiring as serializeAcceptArgs, with the LinkCandidateArgs callback.
     */
    public static String serializeLinkCandidateArgs(final LinkCandidateArgs linkCandidateArgs) {
        return fm.Serializer.serializeObject(linkCandidateArgs, new fm.SerializeCallback<LinkCandidateArgs>() { @Override public void invoke(LinkCandidateArgs value, HashMap<String, String> jsonObject) { try { serializeLinkCandidateArgsCallback(value, jsonObject); } catch (Exception ignored) { } } });
    }
    
    /**
     * The candidate is embedded through Candidate.toJson and only when non-null. An absent key
     * leaves the reader's default.
     */
    static void serializeLinkCandidateArgsCallback(final LinkCandidateArgs linkCandidateArgs, HashMap<String, String> jsonObject) {
        if (linkCandidateArgs.getCandidate() != null) {
            fm.HashMapExtensions.getItem(jsonObject).put("candidate", Candidate.toJson(linkCandidateArgs.getCandidate()));
        }
    }
    
    /**
     * Same wiring as serializeAcceptArgs, with the LinkDownArgs callback.
     */
    public static String serializeLinkDownArgs(final LinkDownArgs linkDownArgs) {
        return fm.Serializer.serializeObject(linkDownArgs, new fm.SerializeCallback<LinkDownArgs>() { @Override public void invoke(LinkDownArgs value, HashMap<String, String> jsonObject) { try { serializeLinkDownArgsCallback(value, jsonObject); } catch (Exception ignored) { } } });
    }
    
    /**
     * exceptionMessage appears only when an exception is set. The five flags are written every
     * time, each wrapped in a new NullableBoolean, so every JSON produced here carries all five
     * keys.
     */
    static void serializeLinkDownArgsCallback(final LinkDownArgs linkDownArgs, HashMap<String, String> jsonObject) {
        if (linkDownArgs.getException() != null) {
            fm.HashMapExtensions.getItem(jsonObject).put("exceptionMessage", fm.Serializer.serializeString(linkDownArgs.getException().getMessage()));
        }
        fm.HashMapExtensions.getItem(jsonObject).put("timedOut", fm.Serializer.serializeBoolean(new fm.NullableBoolean(linkDownArgs.getTimedOut())));
        fm.HashMapExtensions.getItem(jsonObject).put("isSwitchingRoles", fm.Serializer.serializeBoolean(new fm.NullableBoolean(linkDownArgs.getIsSwitchingRoles())));
        fm.HashMapExtensions.getItem(jsonObject).put("deadStreamDetected", fm.Serializer.serializeBoolean(new fm.NullableBoolean(linkDownArgs.getDeadStreamDetected())));
        fm.HashMapExtensions.getItem(jsonObject).put("relayFailureDetected", fm.Serializer.serializeBoolean(new fm.NullableBoolean(linkDownArgs.getRelayFailureDetected())));
        fm.HashMapExtensions.getItem(jsonObject).put("newOfferReceived", fm.Serializer.serializeBoolean(new fm.NullableBoolean(linkDownArgs.getNewOfferReceived())));
    }
    
    /**
     * Same wiring as serializeAcceptArgs, with the LinkInitArgs callback.
     */
    public static String serializeLinkInitArgs(final LinkInitArgs linkInitArgs) {
        return fm.Serializer.serializeObject(linkInitArgs, new fm.SerializeCallback<LinkInitArgs>() { @Override public void invoke(LinkInitArgs value, HashMap<String, String> jsonObject) { try { serializeLinkInitArgsCallback(value, jsonObject); } catch (Exception ignored) { } } });
    }
    
    /**
     * initiator is written every time, wrapped in a NullableBoolean for serializeBoolean.
     */
    static void serializeLinkInitArgsCallback(final LinkInitArgs linkInitArgs, HashMap<String, String> jsonObject) {
        fm.HashMapExtensions.getItem(jsonObject).put("initiator", fm.Serializer.serializeBoolean(new fm.NullableBoolean(linkInitArgs.getInitiator())));
    }
    
    /**
     * Same wiring as serializeAcceptArgs, with the LinkOfferAnswerArgs callback.
     */
    public static String serializeLinkOfferAnswerArgs(final LinkOfferAnswerArgs linkOfferAnswerArgs) {
        return fm.Serializer.serializeObject(linkOfferAnswerArgs, new fm.SerializeCallback<LinkOfferAnswerArgs>() { @Override public void invoke(LinkOfferAnswerArgs value, HashMap<String, String> jsonObject) { try { serializeLinkOfferAnswerArgsCallback(value, jsonObject); } catch (Exception ignored) { } } });
    }
    
    /**
     * Embeds the offer or answer through OfferAnswer.toJson, only when it is non-null.
     */
    static void serializeLinkOfferAnswerArgsCallback(final LinkOfferAnswerArgs linkOfferAnswerArgs, HashMap<String, String> jsonObject) {
        if (linkOfferAnswerArgs.getOfferAnswer() != null) {
            fm.HashMapExtensions.getItem(jsonObject).put("offerAnswer", OfferAnswer.toJson(linkOfferAnswerArgs.getOfferAnswer()));
        }
    }
    
    /**
     * As with CreateArgs, the callback adds no keys.
     */
    public static String serializeLinkUpArgs(final LinkUpArgs linkUpArgs) {
        return fm.Serializer.serializeObject(linkUpArgs, new fm.SerializeCallback<LinkUpArgs>() { @Override public void invoke(LinkUpArgs value, HashMap<String, String> jsonObject) { try { serializeLinkUpArgsCallback(value, jsonObject); } catch (Exception ignored) { } } });
    }
    
    static void serializeLinkUpArgsCallback(final LinkUpArgs linkUpArgs, HashMap<String, String> jsonObject) {
    }
    
    /**
     * Same wiring as serializeAcceptArgs, with the OfferAnswer callback; it is the counterpart of
     * deserializeOfferAnswer.
     */
    public static String serializeOfferAnswer(final OfferAnswer offerAnswer) {
        return fm.Serializer.serializeObject(offerAnswer, new fm.SerializeCallback<OfferAnswer>() { @Override public void invoke(OfferAnswer value, HashMap<String, String> jsonObject) { try { serializeOfferAnswerCallback(value, jsonObject); } catch (Exception ignored) { } } });
    }
    
    /**
     * sdpMessage and tieBreaker are left out when null. isOffer is written every time, so the
     * reader's && test always finds the key in JSON produced here.
     */
    static void serializeOfferAnswerCallback(final OfferAnswer offerAnswer, HashMap<String, String> jsonObject) {
        if (offerAnswer.getSdpMessage() != null) {
            fm.HashMapExtensions.getItem(jsonObject).put("sdpMessage", fm.Serializer.serializeString(offerAnswer.getSdpMessage()));
        }
        if (offerAnswer.getTieBreaker() != null) {
            fm.HashMapExtensions.getItem(jsonObject).put("tieBreaker", fm.Serializer.serializeString(offerAnswer.getTieBreaker()));
        }
        fm.HashMapExtensions.getItem(jsonObject).put("isOffer", fm.Serializer.serializeBoolean(new fm.NullableBoolean(offerAnswer.getIsOffer())));
    }
    
    /**
     * Rtp and Sctp map to the words deserializeProtocol matches. Any other value, including null,
     * leaves val null before serializeString.
     */
    public static String serializeProtocol(final StreamProtocol protocol) {
        String val = null;
        
        StreamProtocol valEnum = protocol;
        if (valEnum == StreamProtocol.Rtp) {
            val = "rtp";
        }
        else if (valEnum == StreamProtocol.Sctp) {
            val = "sctp";
        }
        
        return fm.Serializer.serializeString(val);
    }

    public Serializer() {
    }

    /**
     * Basic and Extended map to the words deserializeRtpMode matches. Any other value leaves val
     * null.
     */
    public static String serializeRtpMode(final RtpMode rtpMode) {
        String val = null;

        RtpMode valEnum = rtpMode;
        if (valEnum == RtpMode.Basic) {
            val = "basic";
        }
        else if (valEnum == RtpMode.Extended) {
            val = "extended";
        }

        return fm.Serializer.serializeString(val);
    }
    
    /**
     * Same wiring as serializeAcceptArgs, with the Stream callback, which also writes the nested
     * format and encryption-mode arrays.
     */
    public static String serializeStream(final Stream stream) {
        return fm.Serializer.serializeObject(stream, new fm.SerializeCallback<Stream>() { @Override public void invoke(Stream value, HashMap<String, String> jsonObject) { try { serializeStreamCallback(value, jsonObject); } catch (Exception ignored) { } } });
    }
    
    /**
     * Uses serializeObjectArrayFast, paired with deserializeObjectArrayFast in
     * deserializeStreamArray.
     */
    public static String serializeStreamArray(final Stream[] streams) {
        return fm.Serializer.serializeObjectArrayFast(streams, new fm.SerializeCallback<Stream>() { @Override public void invoke(Stream value, HashMap<String, String> jsonObject) { try { serializeStreamCallback(value, jsonObject); } catch (Exception ignored) { } } });
    }
    
    /**
     * type, protocol, rtpMode, the two flags, maxQueuedPackets and encryptionRole are written
     * every time. The enum writers above hand serializeString a null word for any value they do
     * not recognise. encryptionModes and formats are written only when non-null, and a missing key
     * leaves the reader's default. Each nested array is produced by the matching array writer in
     * this class.
     */
    static void serializeStreamCallback(final Stream stream, HashMap<String, String> jsonObject) {
        fm.HashMapExtensions.getItem(jsonObject).put("type", serializeStreamType(stream.getType()));
        fm.HashMapExtensions.getItem(jsonObject).put("protocol", serializeProtocol(stream.getProtocol()));
        fm.HashMapExtensions.getItem(jsonObject).put("rtpMode", serializeRtpMode(stream.getRtpMode()));
        fm.HashMapExtensions.getItem(jsonObject).put("offerDtls", fm.Serializer.serializeBoolean(new fm.NullableBoolean(stream.getOfferDtls())));
        fm.HashMapExtensions.getItem(jsonObject).put("multiplexRtpRtcp", fm.Serializer.serializeBoolean(new fm.NullableBoolean(stream.getMultiplexRtpRtcp())));
        if (stream.getEncryptionModes() != null) {
            fm.HashMapExtensions.getItem(jsonObject).put("encryptionModes", serializeEncryptionModeArray(stream.getEncryptionModes()));
        }
        if (stream.getFormats() != null) {
            fm.HashMapExtensions.getItem(jsonObject).put("formats", serializeStreamFormatArray(stream.getFormats()));
        }
        fm.HashMapExtensions.getItem(jsonObject).put("maxQueuedPackets", fm.Serializer.serializeInteger(new fm.NullableInteger(stream.getMaxQueuedPackets())));
        fm.HashMapExtensions.getItem(jsonObject).put("encryptionRole", serializeEncryptionRole(stream.getEncryptionRole()));
    }
    
    /**
     * Same wiring as serializeAcceptArgs, with the StreamFormat callback.
     */
    public static String serializeStreamFormat(final StreamFormat streamFormat) {
        return fm.Serializer.serializeObject(streamFormat, new fm.SerializeCallback<StreamFormat>() { @Override public void invoke(StreamFormat value, HashMap<String, String> jsonObject) { try { serializeStreamFormatCallback(value, jsonObject); } catch (Exception ignored) { } } });
    }
    
    /**
     * Uses serializeObjectArrayFast, paired with deserializeObjectArrayFast in
     * deserializeStreamFormatArray.
     */
    public static String serializeStreamFormatArray(final StreamFormat[] streamFormats) {
        return fm.Serializer.serializeObjectArrayFast(streamFormats, new fm.SerializeCallback<StreamFormat>() { @Override public void invoke(StreamFormat value, HashMap<String, String> jsonObject) { try { serializeStreamFormatCallback(value, jsonObject); } catch (Exception ignored) { } } });
    }
    
    /**
     * payloadType and clockRate are written every time, each wrapped in a NullableInteger.
     * encodingName and encodingParameters are written only when non-null.
     */
    static void serializeStreamFormatCallback(final StreamFormat streamFormat, HashMap<String, String> jsonObject) {
        fm.HashMapExtensions.getItem(jsonObject).put("payloadType", fm.Serializer.serializeInteger(new fm.NullableInteger(streamFormat.getPayloadType())));
        if (streamFormat.getEncodingName() != null) {
            fm.HashMapExtensions.getItem(jsonObject).put("encodingName", fm.Serializer.serializeString(streamFormat.getEncodingName()));
        }
        fm.HashMapExtensions.getItem(jsonObject).put("clockRate", fm.Serializer.serializeInteger(new fm.NullableInteger(streamFormat.getClockRate())));
        if (streamFormat.getEncodingParameters() != null) {
            fm.HashMapExtensions.getItem(jsonObject).put("encodingParameters", fm.Serializer.serializeString(streamFormat.getEncodingParameters()));
        }
    }
    
    /**
     * The branches cover five StreamType values, and each word matches deserializeStreamType. Any
     * other value, including null, leaves streamType null before serializeString.
     */
    public static String serializeStreamType(final StreamType type) {
        String streamType = null;
        
        StreamType typeEnum = type;
        if (typeEnum == StreamType.Audio) {
            streamType = "audio";
        }
        else if (typeEnum == StreamType.Video) {
            streamType = "video";
        }
        else if (typeEnum == StreamType.Text) {
            streamType = "text";
        }
        else if (typeEnum == StreamType.Application) {
            streamType = "application";
        }
        else if (typeEnum == StreamType.Message) {
            streamType = "message";
        }
        
        return fm.Serializer.serializeString(streamType);
    }
    
    /**
     * Same bracket-and-comma layout as the other enum array writers, with one serializeStreamType
     * output per element, in the form deserializeStreamTypeArray splits.
     */
    public static String serializeStreamTypeArray(final StreamType[] streamTypes) {
        String[] typeArray = new String[ArrayExtensions.getLength(streamTypes)];
        for (int i = 0; i < ArrayExtensions.getLength(streamTypes); i++) {
            typeArray[i] = serializeStreamType(streamTypes[i]);
        }
        return fm.StringExtensions.concat("[", fm.StringExtensions.join(",", typeArray), "]");
    }
}
