/*
 * Declares the message types of a session protocol as nested classes with public fields and no
 * behaviour apart from the Version parser. Each concrete message carries a @Message messageID. Its
 * fields are ranked with @Order indices wherever a class declares more than one field. Empty
 * abstract bases group the messages into system, capture, input, control and file families, and
 * some bases declare fields that their subclasses share. Integer constant holders give names to
 * the values of plain int fields, and helper types such as Version, ToolboxItem, VirtualFileInfo
 * and SessionConnectionInfo3 appear only as field types and carry no message ID.
 */
package com.ixvara.screenconnect;

import java.util.Date;
import java.util.UUID;

public final class Messages {

    /**
     * The class only holds nested types, and the private constructor keeps it from being
     * instantiated.
     */
    private Messages() {
    }

    @Message(messageID = 90)
    public static class CommandMessage {
        /**
         * A no-argument constructor leaves every field null, because each field is a wrapper or
         * reference type; the same holds for the other no-argument constructors in this file.
         */
        public CommandMessage() {
        }

        /**
         * Only text is set here, so both Long limits stay null.
         */
        public CommandMessage(String text) {
            this.text = text;
        }

        @Order(0)
        public String text;
        @Order(1)
        public Long maxResultCharacterCount;
        @Order(2)
        public Long runCommandKillAfterMilliseconds;
    }

    @Message(messageID = 88)
    public static class WakeTokenMessage {
        public ByteArraySegment wakeToken;
    }

    @Message(messageID = 86)
    public static class GuestInfoMessage {
        @Order(0)
        public String loggedOnUserDomain;
        @Order(1)
        public String loggedOnUserName;
        @Order(2)
        public Long idleSeconds;
        @Order(3)
        public String machineName;
        @Order(4)
        public String machineDomain;
        @Order(5)
        public String operatingSystemName;
        @Order(6)
        public Version operatingSystemVersion;
        @Order(7)
        public String processorName;
        @Order(8)
        public Integer processorVirtualCount;
        @Order(9)
        public Long systemMemoryTotalMegabytes;
        @Order(10)
        public Long systemMemoryAvailableMegabytes;
        @Order(11)
        public Long attributes;
        @Order(12)
        public ByteArraySegment wakeToken;
        @Order(13)
        public ByteArraySegment screenshotContentHash;
        @Order(14)
        public String screenshotContentType;
        @Order(15)
        public ByteArraySegment screenshotContent;
    }

    @Message(messageID = 83)
    public static class ConsentMessage2 {
        public ConsentMessage2() {
        }

        /**
         * The primitive boolean is boxed into consentOrRefuse, so this path can never leave that
         * field null.
         */
        public ConsentMessage2(UUID connectionID, boolean consentOrRefuse) {
            this.connectionID = connectionID;
            this.consentOrRefuse = consentOrRefuse;
        }

        @Order(0)
        public UUID connectionID;
        @Order(1)
        public Boolean consentOrRefuse;
    }

    @Message(messageID = 30)
    public static class SetCaptureMessage {
        public SetCaptureMessage() {
        }

        public SetCaptureMessage(boolean captureScreen, boolean captureSound, boolean allowInput) {
            this.captureScreen = captureScreen;
            this.captureSound = captureSound;
            this.allowInput = allowInput;
        }

        @Order(0)
        public Boolean captureScreen;
        @Order(1)
        public Boolean captureSound;
        @Order(2)
        public Boolean allowInput;
    }

    @Message(messageID = 60)
    public static class ChatMessage2 extends ChatMessage {
        @Order(0)
        public Integer senderProcessType;
        @Order(1)
        public String senderName;
    }

    @Message(messageID = 23)
    public static class ChatMessage {
        public ChatMessage() {
        }

        public ChatMessage(String text) {
            this.text = text;
        }

        @Order(0)
        public String text;
    }

    @Message(messageID = 17)
    public static class ClipboardTextMessage {
        public String text;
    }

    @Message(messageID = 6)
    public static class ViewportMessage {
        public CoreRect bounds;
    }

    /**
     * Has no message ID, so it is never sent on its own; items nests further ToolboxItem objects,
     * which lets a single value describe a whole tree.
     */
    public static class ToolboxItem {
        @Order(0)
        public ByteArraySegment image;
        @Order(1)
        public String name;
        @Order(2)
        public Boolean isDirectory;
        @Order(3)
        public ToolboxItem[] items;
    }

    /**
     * These are plain int constants rather than an enum, so the int parameter of the
     * ToolboxOperationMessage constructor accepts any value and not only 0 to 3.
     */
    public interface ToolboxOperation {
        int RunTool = 0;
        int CreateDirectory = 1;
        int Move = 2;
        int Delete = 3;
    }

    @Message(messageID = 63)
    public static class ToolboxOperationMessage extends FileMessage {
        public ToolboxOperationMessage() {
        }

        /**
         * operation is boxed from a primitive and is therefore never null; path and originalPath
         * are stored exactly as they are given and may be null.
         */
        public ToolboxOperationMessage(int operation, String path, String originalPath) {
            this.operation = operation;
            this.path = path;
            this.originalPath = originalPath;
        }

        @Order(0)
        public Integer operation;
        @Order(1)
        public String path;
        @Order(2)
        public String originalPath;
    }

    @Message(messageID = 62)
    public static class ToolboxMessage extends FileMessage {
        public ToolboxItem toolbox;
    }

    @Message(messageID = 38)
    public static class FileDragEffectMessage extends FileMessage {
        public Integer effect;
    }

    @Message(messageID = 37)
    public static class FildDragActionMessage extends FileMessage {
        public Integer action;
    }

    @Message(messageID = 36)
    public static class FileDragStartMessage extends VirtualFilesMessage {
    }

    @Message(messageID = 61)
    public static class TransferFilesMessage extends VirtualFilesMessage {
        public TransferFilesMessage() {
        }

        /**
         * files is inherited from VirtualFilesMessage; action is taken as an Integer, so a null
         * argument leaves the field null.
         */
        public TransferFilesMessage(Integer action, VirtualFileInfo[] files) {
            this.action = action;
            this.files = files;
        }

        public Integer action;
    }

    @Message(messageID = 39)
    public static class ClipboardFilesMessage extends VirtualFilesMessage {
    }

    /**
     * Not a message in its own right; it is the element type of the files arrays that
     * VirtualFilesMessage passes on to its subclasses.
     */
    public static class VirtualFileInfo {
        @Order(0)
        public UUID id;
        @Order(1)
        public String filePath;
        @Order(2)
        public Date creationTime;
        @Order(3)
        public Date lastWriteTime;
        @Order(4)
        public Date lastAccessTime;
        @Order(5)
        public Long size;
        @Order(6)
        public Boolean isDirectory;
    }

    /**
     * Three concrete messages share this files array: FileDragStartMessage, TransferFilesMessage
     * and ClipboardFilesMessage.
     */
    public static abstract class VirtualFilesMessage extends FileMessage {
        public VirtualFileInfo[] files;
    }

    @Message(messageID = 42)
    public static class VirtualFileDataMessage extends VirtualFileMessage {
        public VirtualFileDataMessage() {
        }

        /**
         * id is declared in VirtualFileMessage; this class adds only data.
         */
        public VirtualFileDataMessage(UUID id, ByteArraySegment data) {
            this.id = id;
            this.data = data;
        }

        public ByteArraySegment data;
    }

    @Message(messageID = 41)
    public static class RequestVirtualFileDataMessage extends VirtualFileControlMessage {
        public RequestVirtualFileDataMessage() {
        }

        /**
         * The long position is boxed, so a message built this way always has a non-null
         * requestedPosition.
         */
        public RequestVirtualFileDataMessage(UUID id, long requestedPosition) {
            this.id = id;
            this.requestedPosition = requestedPosition;
        }

        public Long requestedPosition;
    }

    @Message(messageID = 40)
    public static class ReleaseVirtualFileMessage extends VirtualFileControlMessage {
        public ReleaseVirtualFileMessage() {
        }

        public ReleaseVirtualFileMessage(UUID id) {
            this.id = id;
        }
    }

    /**
     * Adds no fields; it sets the request and release messages apart from VirtualFileDataMessage,
     * even though all three inherit id from VirtualFileMessage.
     */
    public static abstract class VirtualFileControlMessage extends VirtualFileMessage {
    }

    public static abstract class VirtualFileMessage extends FileMessage {
        public UUID id;
    }

    @Message(messageID = 69)
    public static class ReceiveFolderMessage extends FileMessage {
    }

    @Message(messageID = 22)
    public static class ReceiveFilesMessage extends FileMessage {
    }

    /**
     * Empty root of every file-related message; the shared fields live in the subclasses
     * VirtualFilesMessage and VirtualFileMessage.
     */
    public static abstract class FileMessage {
    }

    /**
     * Named int values 0 and 1; the CredentialsActionMessage constructor takes a plain int and
     * does not check it against these.
     */
    public interface CredentialsAction {
        int PromptForStorage = 0;
        int SendToScreen = 1;
    }

    @Message(messageID = 75)
    public static class CredentialsActionMessage extends ControlMessage {
        public CredentialsActionMessage() {
        }

        public CredentialsActionMessage(int action) {
            this.action = action;
        }

        public Integer action;
    }

    @Message(messageID = 26)
    public static class ScreenQualityLevelMessage extends ControlMessage {
        public ScreenQualityLevelMessage() {
        }

        public ScreenQualityLevelMessage(int level) {
            this.level = level;
        }

        public Integer level;
    }

    @Message(messageID = 59)
    public static class BlockInputMessage extends ControlMessage {
        public BlockInputMessage() {
        }

        public BlockInputMessage(boolean blockOrUnblock) {
            this.blockOrUnblock = blockOrUnblock;
        }

        public Boolean blockOrUnblock;
    }

    @Message(messageID = 35)
    public static class BlankMonitorMessage extends ControlMessage {
        public BlankMonitorMessage() {
        }

        public BlankMonitorMessage(boolean blankOrUnblank) {
            this.blankOrUnblank = blankOrUnblank;
        }

        public Boolean blankOrUnblank;
    }

    @Message(messageID = 46)
    public static class SoundLevelMessage extends ControlMessage {
        public SoundLevelMessage() {
        }

        public SoundLevelMessage(boolean onOrOff) {
            this.onOrOff = onOrOff;
        }

        public Boolean onOrOff;
    }

    @Message(messageID = 21)
    public static class RebootReconnectMessage extends ControlMessage {
        public RebootReconnectMessage() {
        }

        public RebootReconnectMessage(boolean safeMode) {
            this.safeMode = safeMode;
        }

        public Boolean safeMode;
    }

    @Message(messageID = 16)
    public static class SystemKeyCodeMessage extends ControlMessage {
    }

    /**
     * Named int values 0 to 2; the constructor of ControlConnectionActionMessage2 stores whatever
     * int it is given.
     */
    public interface ControlConnectionAction {
        int ForceDisconnect = 0;
        int StopCapture = 1;
        int RequestCapture = 2;
    }

    @Message(messageID = 68)
    public static class ControlConnectionActionMessage2 extends ControlMessage {
        public ControlConnectionActionMessage2() {
        }

        public ControlConnectionActionMessage2(UUID connectionID, int action) {
            this.connectionID = connectionID;
            this.action = action;
        }

        @Order(0)
        public UUID connectionID;
        @Order(1)
        public Integer action;
    }

    /**
     * Empty base that groups the control messages; the subclasses each declare their own fields.
     */
    public static abstract class ControlMessage {
    }

    /**
     * super(point) stores the point in the inherited position field, and delta is added after it.
     */
    @Message(messageID = 15)
    public static class MouseWheelMessage extends MouseMessage {
        public MouseWheelMessage() {
        }

        public MouseWheelMessage(CorePoint point, int delta) {
            super(point);
            this.delta = delta;
        }

        public Integer delta;
    }

    @Message(messageID = 14)
    public static class MouseButtonMessage extends MouseMessage {
        public MouseButtonMessage() {
        }

        public MouseButtonMessage(CorePoint point, int button, boolean upOrDown) {
            super(point);
            this.button = button;
            this.upOrDown = upOrDown;
        }

        @Order(0)
        public Integer button;
        @Order(1)
        public Boolean upOrDown;
    }

    /**
     * This is a concrete message with ID 13 and also the base of the button and wheel messages, so
     * those messages carry position alongside their own fields.
     */
    @Message(messageID = 13)
    public static class MouseMessage extends InputMessage {
        public MouseMessage() {
        }

        public MouseMessage(CorePoint position) {
            this.position = position;
        }

        public CorePoint position;
    }

    /**
     * Each value is a single bit and can be ORed with the others; for example, Caps | Scroll = 0x1
     * | 0x4 = 5.
     */
    public interface KeyLocks {
        int Caps = 0x00000001;
        int Num = 0x00000002;
        int Scroll = 0x00000004;
        int Unknown = 0x08000000;
    }

    /**
     * Single-bit values to combine with OR; for example, Shift | Ctrl | Alt = 1 + 2 + 4 = 7, and
     * Win adds 8 to make 15.
     */
    public interface KeyModifiers {
        int Shift = 0x00000001;
        int Ctrl = 0x00000002;
        int Alt = 0x00000004;
        int Win = 0x00000008;
        int Unknown = 0x08000000;
    }

    /**
     * The nine fields are ranked 0 to 8; modifiersDown and locksActive are plain Integers, so
     * nothing here restricts them to the KeyModifiers or KeyLocks bits.
     */
    @Message(messageID = 77)
    public static class KeyboardMessage2 extends InputMessage {
        @Order(0)
        public String keyboardLayoutID;
        @Order(1)
        public Integer hardwareScanCode;
        @Order(2)
        public Integer windowsKeyCode;
        @Order(3)
        public Integer javaKeyCode;
        @Order(4)
        public Integer charProducedCount;
        @Order(5)
        public String charsProducedOrBuffered;
        @Order(6)
        public Integer modifiersDown;
        @Order(7)
        public Integer locksActive;
        @Order(8)
        public Boolean upOrDown;
    }

    public static abstract class InputMessage {
    }

    /**
     * Place of a SoundMessage in its run of sound; SoundMessage.segmentPosition carries the ordinal.
     */
    public enum SegmentPosition {
        /**
         * The ordinals are FIRST = 0, LAST = 1 and MIDDLE = 2, so MIDDLE comes after LAST;
         * reordering or inserting constants would change the integers carried in segmentPosition.
         */
        FIRST, LAST, MIDDLE
    }

    @Message(messageID = 43)
    public static class SoundMessage extends CaptureMessage {
        @Order(0)
        public Integer segmentPosition;
        @Order(1)
        public Integer frameCount;
        @Order(2)
        public ByteArraySegment frameData;
    }

    /**
     * CursorMessage already ranks position at 0 and cursorID at 1, and the indices in this
     * subclass start again at 0.
     */
    @Message(messageID = 20)
    public static class CustomCursorMessage extends CursorMessage {
        @Order(0)
        public ByteArraySegment colorImage;
        @Order(1)
        public ByteArraySegment maskImage;
        @Order(2)
        public CorePoint hotSpot;
    }

    @Message(messageID = 9)
    public static class StandardCursorMessage extends CursorMessage {
        public Integer standardCursorID;
    }

    /**
     * A concrete message with ID 8 that is also the base of the standard and custom cursor
     * messages.
     */
    @Message(messageID = 8)
    public static class CursorMessage extends CaptureMessage {
        @Order(0)
        public CorePoint position;
        @Order(1)
        public Integer cursorID;
    }

    @Message(messageID = 25)
    public static class ScreenDataMessage extends ScreenMessage {
        public ByteArraySegment data;
    }

    @Message(messageID = 24)
    public static class ScreenStartMessage extends ScreenMessage {
        @Order(0)
        public CoreRect bounds;
        @Order(1)
        public Integer codecID;
    }

    public static abstract class ScreenMessage extends CaptureMessage {
    }

    /**
     * Adds the bounds of each monitor to the single size inherited from DesktopSizeMessage.
     */
    @Message(messageID = 44)
    public static class DesktopSizeMessage2 extends DesktopSizeMessage {
        public CoreRect[] monitorBounds;
    }

    @Message(messageID = 11)
    public static class DesktopSizeMessage extends CaptureMessage {
        public CoreSize size;
    }

    public static abstract class CaptureMessage {
    }

    /**
     * Each value other than None is a distinct single bit; for example, CaptureScreen |
     * CaptureSound = 8 + 32 = 40, and NeedsConsent is bit 18, which is 262144. They are long
     * values, the same type as the Long attributes fields in this file.
     */
    public interface SessionConnectionAttributes {
        long None = 0b000000000000000000000000;
        long RenderScreen = 0b000000000000000000000001;
        long RenderSound = 0b000000000000000000000100;
        long CaptureScreen = 0b000000000000000000001000;
        long CaptureSound = 0b000000000000000000100000;
        long InputSender = 0b000000000000000001000000;
        long InputReceiver = 0b000000000000000010000000;
        long FileTransfer = 0b000000000000000100000000;
        long CanEndSession = 0b000000000000001000000000;
        long InputBlocked = 0b000000000000010000000000;
        long MonitorBlanked = 0b000000000000100000000000;
        long FastScreenStart = 0b000000000001000000000000;
        long CaptureRequested = 0b000000000010000000000000;
        long CanRunSharedTool = 0b000000000100000000000000;
        long CanManageSharedToolbox = 0b000000001000000000000000;
        long Controller = 0b000000010000000000000000;
        long RefusedConsent = 0b000000100000000000000000;
        long NeedsConsent = 0b000001000000000000000000;
    }

    /**
     * Has no message ID; it is the element type of the connections array.
     */
    public static class SessionConnectionInfo3 {
        @Order(0)
        public UUID connectionID;
        @Order(1)
        public Integer processType;
        @Order(2)
        public String participantName;
        @Order(3)
        public Long attributes;
    }

    @Message(messageID = 81)
    public static class SessionConnectionsChangedMessage3 extends SystemMessage {
        @Order(0)
        public UUID currentConnectionID;
        @Order(1)
        public SessionConnectionInfo3[] connections;
    }

    @Message(messageID = 28)
    public static class SessionNotLicensedMessage extends SessionWaitingMessage {
    }

    @Message(messageID = 3)
    public static class SessionAlreadyConnectedMessage extends SessionWaitingMessage {
    }

    /**
     * Adds no fields; it groups the not-licensed and already-connected messages.
     */
    public static abstract class SessionWaitingMessage extends SystemMessage {
    }

    @Message(messageID = 70)
    public static class SessionForceDisconnectedMessage extends SessionInvalidMessage {
    }

    @Message(messageID = 51)
    public static class SessionAccessTokenInvalidMessage extends SessionInvalidMessage {
    }

    @Message(messageID = 10)
    public static class SessionEndedMessage extends SessionInvalidMessage {
    }

    /**
     * Adds no fields; it groups the force-disconnected, invalid-access-token and session-ended
     * messages.
     */
    public static abstract class SessionInvalidMessage extends SystemMessage {
    }

    @Message(messageID = 84)
    public static class CreateSessionMessage5 extends CreateSessionMessage4 {
        public CreateSessionMessage5() {
        }


        /**
         * processType holds the ordinal of the enum, so the integer depends on the order in which
         * ProcessType declares its constants; the type argument must not be null.
         */
        public CreateSessionMessage5(UUID sessionID, ProcessType type, String name, String[] customPropertyValues) {
            this.sessionID = sessionID;
            this.processType = type.ordinal();
            this.name = name;
            this.customPropertyValues = customPropertyValues;
        }

        public String[] customPropertyValues;
    }

    @Message(messageID = 55)
    public static class CreateSessionMessage4 extends CreateSessionMessage {
        public String name;
    }

    public static abstract class CreateSessionMessage extends InitiateSessionMessage {
    }

    @Message(messageID = 71)
    public static class ConnectSessionMessage5 extends ConnectSessionMessage4 {
        public ConnectSessionMessage5() {
        }

        /**
         * The super constructor sets sessionID, processType and accessToken, and only
         * participantName is set here.
         */
        public ConnectSessionMessage5(UUID sessionID, ProcessType type, ByteArraySegment accessToken, String participantName) {
            super(sessionID, type, accessToken);

            this.participantName = participantName;
        }

        public String participantName;
    }

    @Message(messageID = 54)
    public static class ConnectSessionMessage4 extends ConnectSessionMessage {
        public ConnectSessionMessage4() {
        }

        /**
         * As in CreateSessionMessage5, the enum ordinal becomes processType, and a null type fails
         * when ordinal() is called.
         */
        public ConnectSessionMessage4(UUID sessionID, ProcessType type, ByteArraySegment accessToken) {
            this.sessionID = sessionID;
            this.processType = type.ordinal();
            this.accessToken = accessToken;
        }

        public ByteArraySegment accessToken;
    }

    public static abstract class ConnectSessionMessage extends InitiateSessionMessage {
    }

    /**
     * sessionID and processType are declared here once and shared by both the create-session and
     * connect-session families.
     */
    public static abstract class InitiateSessionMessage extends SystemMessage {
        @Order(0)
        public UUID sessionID;
        @Order(1)
        public Integer processType;
    }

    @Message(messageID = 2)
    public static class SessionKeyInvalidMessage extends SystemMessage {
    }

    @Message(messageID = 66)
    public static class ScreenCodecMessage extends SystemMessage {
        public Integer codecID;
    }

    /**
     * Named int values 0 to 4; ClientTypeMessage stores any int it is given.
     */
    public interface ClientType {
        int Unknown = 0;
        int DotNetWinForms = 1;
        int JavaSwing = 2;
        int Android = 3;
        int MonoTouchIos = 4;
    }

    @Message(messageID = 65)
    public static class ClientTypeMessage extends SystemMessage {
        public ClientTypeMessage() {
        }

        public ClientTypeMessage(int type) {
            this.type = type;
        }

        public Integer type;
    }

    @Message(messageID = 85)
    public static class RequestGuestInfoMessage extends SystemMessage {
        @Order(0)
        public ByteArraySegment currentScreenshotContentHash;
        @Order(1)
        public Integer screenshotMaxScalePercent;
        @Order(2)
        public Integer screenshotMaxPixelCount;
    }

    /**
     * Adds captureStateVersion to ResetCaptureStateMessage1, which is itself a concrete message
     * with ID 58 and no fields.
     */
    @Message(messageID = 91)
    public static class ResetCaptureStateMessage2 extends ResetCaptureStateMessage1 {
        public Long captureStateVersion;
    }

    @Message(messageID = 58)
    public static class ResetCaptureStateMessage1 extends SystemMessage {
    }

    @Message(messageID = 19)
    public static class EndSessionMessage extends SystemMessage {
    }

    @Message(messageID = 89)
    public static class SecureChannelMessage2 extends SecureChannelMessage1 {
        public SecureChannelMessage2() {
        }

        /**
         * Each raw array is wrapped in a ByteArraySegment; encryptedSecretKey is the field
         * inherited from SecureChannelMessage1.
         */
        public SecureChannelMessage2(byte[] encryptedSecretKey, byte[] random) {
            this.encryptedSecretKey = new ByteArraySegment(encryptedSecretKey);
            this.random = new ByteArraySegment(random);
        }

        public ByteArraySegment random;
    }

    @Message(messageID = 53)
    public static class SecureChannelMessage1 extends SystemMessage {
        public ByteArraySegment encryptedSecretKey;
    }

    /**
     * Holds up to four numeric parts; any part that is not supplied stays null.
     */
    public static class Version {
        public Version() {
        }

        public Version(String versionString) {
            // A null or empty string leaves all four parts null.
            if (versionString == null || versionString.length() == 0)
                return;
            // Splits on runs of non-digits; for example, "6.9.21415.6944" gives [6, 9, 21415,
            // 6944]. A string that starts with a non-digit gives an empty first part, which
            // parseInt rejects with NumberFormatException, as it rejects a part too large for an
            // int.
            String[] parts = versionString.split("\\D+");
            if (parts.length > 0)
                major = Integer.parseInt(parts[0]);
            if (parts.length > 1)
                minor = Integer.parseInt(parts[1]);
            if (parts.length > 2)
                build = Integer.parseInt(parts[2]);
            // Parts beyond the fourth are ignored, so "1.2.3.4.5" sets revision to 4.
            if (parts.length > 3)
                revision = Integer.parseInt(parts[3]);
        }

        @Order(0)
        public Integer major;
        @Order(1)
        public Integer minor;
        @Order(2)
        public Integer build;
        @Order(3)
        public Integer revision;

        @Override
        public String toString() {
            // Formatter prints null for a null %d argument, so new Version("6.9") renders as
            // "6.9.null.null".
            return String.format("%d.%d.%d.%d", major, minor, build, revision);
        }
    }

    @Message(messageID = 57)
    public static class VersionMessage extends SystemMessage {
        public VersionMessage() {
        }

        public VersionMessage(Version version) {
            this.version = version;
        }

        public Version version;
    }

    /**
     * Empty base for session-level messages, including the whole InitiateSessionMessage hierarchy.
     */
    public static abstract class SystemMessage {
    }
}
