package com.ixvara.screenconnect;

import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.UUID;

/**
 * Holds only nested message and value types; the private constructor keeps the outer class from
 * being instantiated.
 */
public final class Messages {
    private Messages() {
    }

    /**
     * Enum type for {@link ClientAnnotationMessage#shape}.
     */
    public enum AnnotationShape {
        LINE,
        RECTANGLE,
        ELLIPSE,
    }

    /**
     * Enum type for {@link ClientAnnotationMessage#operationType}.
     */
    public enum AnnotationOperationType {
        CLEAR,
        ADD,
        REMOVE,
    }

    /**
     * Extends ClientAnnotationMessage, so it carries the operation, shape, points and stroke
     * thickness fields as well as the color.
     */
    @Message(messageID = 103)
    public static class AnnotationMessage extends ClientAnnotationMessage {
        /**
         * The color of the annotation.
         */
        public Integer color;
    }

    /**
     * The no-argument constructor leaves every field null; only the constructors below fill fields
     * in.
     */
    @Message(messageID = 100)
    public static class ClientAnnotationMessage {
        public ClientAnnotationMessage() {
        }

        /**
         * Creates an instance with the given values.
         */
        public ClientAnnotationMessage(AnnotationOperationType operationType, AnnotationShape shape, CorePoint[] points, Integer strokeThickness) {
            // The arguments are stored as given, with no null checks or copying, so the caller's
            // points array is shared with this message.
            this.operationType = operationType;
            this.shape = shape;
            this.points = points;
            this.strokeThickness = strokeThickness;
        }

        /**
         * Creates an instance with only the operation type set.
         */
        public ClientAnnotationMessage(AnnotationOperationType operationType) {
            // Shape, points and stroke thickness stay null, which fits operations like CLEAR that
            // need no geometry.
            this.operationType = operationType;
        }

        /**
         * Null fields print as "null". Arrays.toString also accepts a null points array, so this
         * never throws for a partly filled instance.
         */
        @Override
        public String toString() {
            // Lists the points element by element, for example "points: [p1, p2]", so it relies on
            // CorePoint's own toString.
            return "Annotation: " + operationType + " " + shape + ", points: " + Arrays.toString(points) + ", strokeThickness: " + strokeThickness;
        }

        /**
         * The annotation operation.
         */
        @Order(0)
        public AnnotationOperationType operationType;

        /**
         * The shape drawn.
         */
        @Order(1)
        public AnnotationShape shape;

        /**
         * The points of the shape.
         */
        @Order(2)
        public CorePoint[] points;

        /**
         * The stroke thickness.
         */
        @Order(3)
        public Integer strokeThickness;
    }

    /**
     * A fresh random pingID is assigned each time an instance is constructed, so two pings built
     * separately almost surely differ.
     */
    @Message(messageID = 96)
    public static class PingMessage {
        /**
         * The id of the ping, random for each instance.
         */
        public UUID pingID = UUID.randomUUID();
    }

    /**
     * The limits are boxed Longs, so an instance made with either constructor leaves them null
     * unless they are set.
     */
    @Message(messageID = 90)
    public static class CommandMessage {
        public CommandMessage() {
        }

        /**
         * Creates an instance with the given values.
         */
        public CommandMessage(String text) {
            // Only the text is set; both limit fields stay null.
            this.text = text;
        }

        /**
         * The command text.
         */
        @Order(0)
        public String text;

        /**
         * The maximum number of characters of the result.
         */
        @Order(1)
        public Long maxResultCharacterCount;

        /**
         * The time in milliseconds after which the running command is killed.
         */
        @Order(2)
        public Long runCommandKillAfterMilliseconds;
    }

    /**
     * Carries the same ByteArraySegment type as GuestInfoMessage.wakeToken.
     */
    @Message(messageID = 88)
    public static class WakeTokenMessage {
        /**
         * The wake token.
         */
        public ByteArraySegment wakeToken;
    }

    /**
     * Enum type for {@link GuestInfoMessage#attributes}.
     */
    public enum GuestInfoAttribute {
        /**
         * True if the guest has credentials stored.
         */
        CREDENTIALS_STORED,
    }

    /**
     * Every field is boxed or a reference, so any of them can be null in a partly filled instance.
     */
    @Message(messageID = 86)
    public static class GuestInfoMessage {
        /**
         * The domain of the logged on user.
         */
        @Order(0)
        public String loggedOnUserDomain;

        /**
         * The name of the logged on user.
         */
        @Order(1)
        public String loggedOnUserName;

        /**
         * The idle time in seconds.
         */
        @Order(2)
        public Long idleSeconds;

        /**
         * The machine name.
         */
        @Order(3)
        public String machineName;

        /**
         * The machine domain.
         */
        @Order(4)
        public String machineDomain;

        /**
         * The operating system name.
         */
        @Order(5)
        public String operatingSystemName;

        /**
         * The operating system version.
         */
        @Order(6)
        public Version operatingSystemVersion;

        /**
         * The processor name.
         */
        @Order(7)
        public String processorName;

        /**
         * The number of virtual processors.
         */
        @Order(8)
        public Integer processorVirtualCount;

        /**
         * The total system memory in megabytes.
         */
        @Order(9)
        public Long systemMemoryTotalMegabytes;

        /**
         * The available system memory in megabytes.
         */
        @Order(10)
        public Long systemMemoryAvailableMegabytes;

        /**
         * See {@link GuestInfoAttribute}.
         */
        @Order(11)
        @GenericMessageProperty(typeArgument = GuestInfoAttribute.class)
        public EnumSet<GuestInfoAttribute> attributes;

        /**
         * The wake token.
         */
        @Order(12)
        public ByteArraySegment wakeToken;

        /**
         * The hash of the screenshot content.
         */
        @Order(13)
        public ByteArraySegment screenshotContentHash;

        /**
         * The content type of the screenshot.
         */
        @Order(14)
        public String screenshotContentType;

        /**
         * The screenshot content.
         */
        @Order(15)
        public ByteArraySegment screenshotContent;
    }

    @Message(messageID = 83)
    public static class ConsentMessage2 {
        /**
         * The no-argument constructor leaves consentOrRefuse null, which is neither consent nor
         * refusal.
         */
        public ConsentMessage2() {
        }

        /**
         * Creates an instance with the given values.
         * @param connectionID See {@link #connectionID}.
         * @param consentOrRefuse See {@link #consentOrRefuse}.
         */
        public ConsentMessage2(UUID connectionID, boolean consentOrRefuse) {
            // The primitive boolean parameter is boxed, so an instance built here always has a
            // non-null consentOrRefuse.
            this.connectionID = connectionID;
            this.consentOrRefuse = consentOrRefuse;
        }

        /**
         * The id of the connection to consent or refuse.
         */
        @Order(0)
        public UUID connectionID;

        /**
         * True to consent, false to refuse.
         */
        @Order(1)
        public Boolean consentOrRefuse;
    }

    /**
     * The flags are boxed Booleans: the default constructor leaves them null, and the
     * three-argument constructor always sets all three.
     */
    @Message(messageID = 30)
    public static class SetCaptureMessage {
        public SetCaptureMessage() {
        }

        /**
         * Creates an instance with the given values.
         * @param captureScreen See {@link #captureScreen}.
         * @param captureSound See {@link #captureSound}.
         * @param allowInput See {@link #allowInput}.
         */
        public SetCaptureMessage(boolean captureScreen, boolean captureSound, boolean allowInput) {
            // Each primitive is boxed into its field, so none of the three can be null after this
            // constructor.
            this.captureScreen = captureScreen;
            this.captureSound = captureSound;
            this.allowInput = allowInput;
        }

        /**
         * True to capture the screen.
         */
        @Order(0)
        public Boolean captureScreen;

        /**
         * True to capture sound.
         */
        @Order(1)
        public Boolean captureSound;

        /**
         * True to allow input.
         */
        @Order(2)
        public Boolean allowInput;
    }

    /**
     * ChatMessage extends this class, so the text field is also present in every ChatMessage.
     */
    @Message(messageID = 23)
    public static class ClientChatMessage {
        public ClientChatMessage() {
        }

        /**
         * Creates an instance with the given values.
         * @param text See {@link #text}.
         */
        public ClientChatMessage(String text) {
            this.text = text;
        }

        /**
         * The text of the chat message.
         */
        @Order(0)
        public String text;
    }

    @Message(messageID = 104)
    public static class ChatMessage extends ClientChatMessage {
        public ChatMessage() {
        }

        /**
         * The name of the sender.
         */
        @Order(0)
        public String senderName;

        /**
         * The color of the sender.
         */
        @Order(1)
        public Integer color;
    }

    @Message(messageID = 17)
    public static class ClipboardTextMessage {
        /**
         * The text on the clipboard.
         */
        public String text;
    }

    /**
     * The bounds are a CoreRect reference and may be null until they are set.
     */
    @Message(messageID = 6)
    public static class ViewportMessage {
        /**
         * The screen bounds to show in the viewport.
         */
        public CoreRect bounds;
    }

    /**
     * Used to communicate toolbox item info.
     */
    public static class ToolboxItem {
        /**
         * Nesting is recursive: a directory holds child ToolboxItems in items, and each child may
         * hold its own items.
         */
        public ToolboxItem() {
        }

        /**
         * The image of the item.
         */
        @Order(0)
        public ByteArraySegment image;

        /**
         * The name of the item.
         */
        @Order(1)
        public String name;

        /**
         * True for a directory, false for a file.
         */
        @Order(2)
        public Boolean isDirectory;

        /**
         * The items in this item, if it is a directory.
         */
        @Order(3)
        public ToolboxItem[] items;
    }

    /**
     * Enum type for {@link ToolboxOperationMessage#operation}.
     */
    public enum ToolboxOperation {
        /**
         * Run the tool.
         */
        RUN_TOOL,

        /**
         * Create a directory.
         */
        CREATE_DIRECTORY,

        /**
         * Move an item.
         */
        MOVE,

        /**
         * Delete an item.
         */
        DELETE,
    }

    /**
     * Extends FileMessage, which has no fields, so only the three fields below are carried.
     */
    @Message(messageID = 63)
    public static class ToolboxOperationMessage extends FileMessage {
        public ToolboxOperationMessage() {
        }

        /**
         * Creates an instance with the given values.
         */
        public ToolboxOperationMessage(ToolboxOperation operation, String path, String originalPath) {
            // The arguments are stored as given; originalPath may be passed as null for operations
            // other than MOVE.
            this.operation = operation;
            this.path = path;
            this.originalPath = originalPath;
        }

        /**
         * Operation.
         */
        @Order(0)
        public ToolboxOperation operation;

        /**
         * The path for the operation.
         */
        @Order(1)
        public String path;

        /**
         * The original path if a move is requested.
         */
        @Order(2)
        public String originalPath;
    }

    /**
     * The whole toolbox tree hangs off this one root item.
     */
    @Message(messageID = 62)
    public static class ToolboxMessage extends FileMessage {
        /**
         * Top level item.
         */
        public ToolboxItem toolbox;
    }

    /**
     * The effect is a boxed Integer and stays null until it is set.
     */
    @Message(messageID = 38)
    public static class FileDragEffectMessage extends FileMessage {
        /**
         * The requested effect of the system drag operation.
         */
        public Integer effect;
    }

    /**
     * The action is a boxed Integer and stays null until it is set.
     */
    @Message(messageID = 37)
    public static class FildDragActionMessage extends FileMessage {
        /**
         * The action of the system drag operation.
         */
        public Integer action;
    }

    /**
     * Adds nothing to VirtualFilesMessage; the message ID alone tells it apart from the other
     * file-list messages.
     */
    @Message(messageID = 36)
    public static class FileDragStartMessage extends VirtualFilesMessage {
    }

    /**
     * The files list is inherited from VirtualFilesMessage; this class adds only action.
     */
    @Message(messageID = 61)
    public static class TransferFilesMessage extends VirtualFilesMessage {
        /**
         * The default constructor leaves both action and files null.
         */
        public TransferFilesMessage() {
        }

        /**
         * Creates an instance with the given values.
         */
        public TransferFilesMessage(FileAction action, VirtualFileInfo[] files) {
            // The files array is stored by reference, so later changes to the caller's array show
            // through this message.
            this.action = action;
            this.files = files;
        }

        /**
         * How to handle the files.
         */
        public FileAction action;
    }

    /**
     * Adds nothing to VirtualFilesMessage; the message ID alone tells it apart.
     */
    @Message(messageID = 39)
    public static class ClipboardFilesMessage extends VirtualFilesMessage {
    }

    /**
     * Information about a file or directory being transferred.
     */
    public static class VirtualFileInfo {
        /**
         * The file or directory id.
         */
        @Order(0)
        public UUID id;

        /**
         * The path of the file or directory.
         */
        @Order(1)
        public String filePath;

        /**
         * The file creation time, and the time the directory was first created.
         */
        @Order(2)
        public Date creationTime;

        /**
         * The file last write time, and possibly the time the directory was last modified.
         */
        @Order(3)
        public Date lastWriteTime;

        /**
         * The file last access time.
         */
        @Order(4)
        public Date lastAccessTime;

        /**
         * The file length.
         */
        @Order(5)
        public Long size;

        /**
         * True for a directory, false for file.
         */
        @Order(6)
        public Boolean isDirectory;
    }

    /**
     * Shared base type between {@link TransferFilesMessage}, {@link FileDragStartMessage} and {@link ClipboardFilesMessage}.
     */
    public static abstract class VirtualFilesMessage extends FileMessage {
        /**
         * Information about each file to be transferred.
         */
        public VirtualFileInfo[] files;
    }

    /**
     * The id field comes from VirtualFileMessage; data carries one chunk of the file with that id.
     */
    @Message(messageID = 42)
    public static class VirtualFileDataMessage extends VirtualFileMessage {
        public VirtualFileDataMessage() {
        }

        /**
         * Creates an instance with the given values.
         */
        public VirtualFileDataMessage(UUID id, ByteArraySegment data) {
            // The id is inherited from VirtualFileMessage and is set directly here, with no
            // superclass constructor that takes it.
            this.id = id;
            this.data = data;
        }

        /**
         * The file data to write.
         */
        public ByteArraySegment data;
    }

    /**
     * The requested position is boxed; the default constructor leaves it null.
     */
    @Message(messageID = 41)
    public static class RequestVirtualFileDataMessage extends VirtualFileControlMessage {
        public RequestVirtualFileDataMessage() {
        }

        /**
         * Creates an instance with the given values.
         */
        public RequestVirtualFileDataMessage(UUID id, long requestedPosition) {
            // The primitive long position is boxed, so it is never null after this constructor.
            this.id = id;
            this.requestedPosition = requestedPosition;
        }

        /**
         * The position of the file to start reading at.
         */
        public Long requestedPosition;
    }

    /**
     * Carries only the inherited id of the file to release.
     */
    @Message(messageID = 40)
    public static class ReleaseVirtualFileMessage extends VirtualFileControlMessage {
        /**
         * The default constructor leaves id null.
         */
        public ReleaseVirtualFileMessage() {
        }

        /**
         * Creates an instance with the given values.
         */
        public ReleaseVirtualFileMessage(UUID id) {
            // The id is assigned directly because no constructor in the superclass chain takes it.
            this.id = id;
        }
    }

    /**
     * Shared base type between {@link RequestVirtualFileDataMessage} and {@link ReleaseVirtualFileMessage}.
     */
    public static abstract class VirtualFileControlMessage extends VirtualFileMessage {
    }

    /**
     * Shared base type between {@link RequestVirtualFileDataMessage},
     * {@link ReleaseVirtualFileMessage} and {@link VirtualFileDataMessage}.
     */
    public static abstract class VirtualFileMessage extends FileMessage {
        /**
         * The id for the file.
         */
        public UUID id;
    }

    /**
     * Adds no fields; the message ID alone carries its meaning.
     */
    @Message(messageID = 69)
    public static class ReceiveFolderMessage extends FileMessage {
    }

    /**
     * Adds no fields; the message ID alone carries its meaning.
     */
    @Message(messageID = 22)
    public static class ReceiveFilesMessage extends FileMessage {
    }

    /**
     * Shared base type between {@link ReceiveFilesMessage},
     * {@link ReceiveFolderMessage}, {@link TransferFilesMessage},
     * {@link ClipboardFilesMessage}, {@link FileDragStartMessage},
     * {@link FildDragActionMessage}, {@link FileDragEffectMessage},
     * {@link VirtualFileMessage}, {@link ToolboxMessage} and {@link ToolboxOperationMessage}.
     */
    public static abstract class FileMessage {
    }

    /**
     * Enum type for {@link AnnotationModeMessage#mode}.
     */
    public enum AnnotationMode {
        /**
         * Annotation is turned off.
         */
        Invisible,

        /**
         * Annotations are shown but not drawn.
         */
        ViewOnly,

        /**
         * Annotation shapes can only be drawn by the host.
         */
        HostDraw,

        /**
         * Annotation shapes can be drawn by all participants.
         */
        AllDraw,
    }

    /**
     * Extends ControlMessage, which has no fields, so the mode is the only field carried.
     */
    @Message(messageID = 101)
    public static class AnnotationModeMessage extends ControlMessage {
        public AnnotationModeMessage() {
        }

        /**
         * Creates an instance with the given values.
         */
        public AnnotationModeMessage(AnnotationMode mode) {
            // The mode is stored as given; passing null leaves the mode unset.
            this.mode = mode;
        }

        /**
         * Annotation mode.
         */
        public AnnotationMode mode;
    }

    /**
     * Enum type for {@link SoundCaptureModeMessage#mode}.
     */
    public enum SoundCaptureMode {
        /**
         * Sound is not captured.
         */
        Silent,

        /**
         * Speaker sound from the machine is captured.
         */
        Speakers,

        /**
         * Microphone sound from the host is captured.
         */
        HostMicrophone,

        /**
         * Microphone sound from all participants is captured.
         */
        AllMicrophones,
    }

    /**
     * The default constructor leaves the mode null.
     */
    @Message(messageID = 93)
    public static class SoundCaptureModeMessage extends ControlMessage {
        public SoundCaptureModeMessage() {
        }

        /**
         * Creates an instance with the given values.
         */
        public SoundCaptureModeMessage(SoundCaptureMode mode) {
            // The mode is stored as given, with no null check.
            this.mode = mode;
        }

        /**
         * Sound capture mode.
         */
        public SoundCaptureMode mode;
    }

    /**
     * Enum type for {@link CredentialsActionMessage#action}.
     */
    public enum CredentialsAction {
        /**
         * Prompt the user to store credentials.
         */
        PROMPT_FOR_STORAGE,

        /**
         * Send the credentials to the screen on the guest machine.
         */
        SEND_TO_SCREEN,
    }

    /**
     * The default constructor leaves the action null.
     */
    @Message(messageID = 75)
    public static class CredentialsActionMessage extends ControlMessage {
        public CredentialsActionMessage() {
        }

        /**
         * Creates an instance with the given values.
         */
        public CredentialsActionMessage(CredentialsAction action) {
            // The action is stored as given, with no null check.
            this.action = action;
        }

        /**
         * Which action to take with the credentials.
         */
        public CredentialsAction action;
    }

    /**
     * The level is a ScreenQualityLevel reference and is null after the default constructor.
     */
    @Message(messageID = 26)
    public static class ScreenQualityLevelMessage extends ControlMessage {
        public ScreenQualityLevelMessage() {
        }

        /**
         * Creates an instance with the given values.
         */
        public ScreenQualityLevelMessage(ScreenQualityLevel level) {
            // The level is stored as given, with no null check.
            this.level = level;
        }

        /**
         * The screen quality level for capture.
         */
        public ScreenQualityLevel level;
    }

    /**
     * A true value blocks input and false unblocks it, as the field name says. Null only comes
     * from the default constructor.
     */
    @Message(messageID = 59)
    public static class BlockInputMessage extends ControlMessage {
        public BlockInputMessage() {
        }

        /**
         * Creates an instance with the given values.
         */
        public BlockInputMessage(boolean blockOrUnblock) {
            // The primitive argument is boxed, so this constructor always sets a non-null value.
            this.blockOrUnblock = blockOrUnblock;
        }

        /**
         * Whether the input of the guest machine should be blocked.
         */
        public Boolean blockOrUnblock;
    }

    /**
     * A true value blanks the monitor and false unblanks it. Null only comes from the default
     * constructor.
     */
    @Message(messageID = 35)
    public static class BlankMonitorMessage extends ControlMessage {
        public BlankMonitorMessage() {
        }

        /**
         * Creates an instance with the given values.
         */
        public BlankMonitorMessage(boolean blankOrUnblank) {
            // The primitive argument is boxed, so this constructor always sets a non-null value.
            this.blankOrUnblank = blankOrUnblank;
        }

        /**
         * Whether the monitor of the guest machine should be blanked.
         */
        public Boolean blankOrUnblank;
    }

    /**
     * safeMode stays null after the default constructor and is always set by the one-argument
     * constructor.
     */
    @Message(messageID = 21)
    public static class RebootReconnectMessage extends ControlMessage {
        public RebootReconnectMessage() {
        }

        /**
         * Creates an instance with the given values.
         */
        public RebootReconnectMessage(boolean safeMode) {
            // The primitive argument is boxed, so this constructor always sets a non-null value.
            this.safeMode = safeMode;
        }

        /**
         * Whether to reboot in safe mode.
         */
        public Boolean safeMode;
    }

    /**
     * Adds no fields; the message ID alone carries its meaning.
     */
    @Message(messageID = 16)
    public static class SystemKeyCodeMessage extends ControlMessage {
    }

    /**
     * Enum type for {@link ControlConnectionActionMessage2#action}.
     */
    public enum ControlConnectionAction {
        /**
         * The connection is forcefully disconnected.
         */
        FORCE_DISCONNECT,

        /**
         * Capture is stopped on the control connection.
         */
        STOP_CAPTURE,

        /**
         * Capture is requested on the control connection.
         */
        REQUEST_CAPTURE,
    }

    /**
     * Targets another connection by ID; it does not act on the connection that sends it.
     */
    @Message(messageID = 82)
    public static class ControlConnectionActionMessage2 extends ControlMessage {
        public ControlConnectionActionMessage2() {
        }

        /**
         * Creates an instance with the given values.
         */
        public ControlConnectionActionMessage2(UUID connectionID, ControlConnectionAction action) {
            // Both arguments are stored as given, with no null checks.
            this.connectionID = connectionID;
            this.action = action;
        }

        /**
         * The id of the control connection to which the action applies.
         */
        @Order(0)
        public UUID connectionID;

        /**
         * The control connection action to take.
         */
        @Order(1)
        public ControlConnectionAction action;
    }

    /**
     * Shared base type between {@link ControlConnectionActionMessage2},
     * {@link SystemKeyCodeMessage}, {@link RebootReconnectMessage},
     * {@link BlankMonitorMessage}, {@link BlockInputMessage},
     * {@link CredentialsActionMessage}, {@link ScreenQualityLevelMessage},
     * {@link SoundCaptureModeMessage} and {@link AnnotationModeMessage}.
     */
    public static abstract class ControlMessage {
    }

    /**
     * The position comes from MouseMessage and is set through super(point); delta is added on top.
     */
    @Message(messageID = 15)
    public static class MouseWheelMessage extends MouseMessage {
        /**
         * The default constructor leaves both position and delta null.
         */
        public MouseWheelMessage() {
        }

        /**
         * Creates an instance with the given values.
         */
        public MouseWheelMessage(CorePoint point, int delta) {
            // Delegating sets the inherited position field, so it must stay the first statement.
            super(point);
            this.delta = delta;
        }

        /**
         * The mouse wheel delta.
         */
        public Integer delta;
    }

    /**
     * Extends MouseMessage, so every button event also carries the pointer position.
     */
    @Message(messageID = 14)
    public static class MouseButtonMessage extends MouseMessage {
        public MouseButtonMessage() {
        }

        /**
         * Creates an instance with the given values.
         */
        public MouseButtonMessage(CorePoint point, int button, boolean upOrDown) {
            // Sets the inherited position before the button fields are assigned.
            super(point);
            this.button = button;
            this.upOrDown = upOrDown;
        }

        /**
         * The button code for the mouse button.
         */
        @Order(0)
        public Integer button;

        /**
         * Whether the button is now pressed, or now released.
         */
        @Order(1)
        public Boolean upOrDown;
    }

    /**
     * Serves as a concrete message and also as the base of MouseWheelMessage and
     * MouseButtonMessage.
     */
    @Message(messageID = 13)
    public static class MouseMessage extends InputMessage {
        /**
         * The default constructor leaves the position null.
         */
        public MouseMessage() {
        }

        /**
         * Creates an instance with the given values.
         */
        public MouseMessage(CorePoint position) {
            // The point is stored by reference, not copied.
            this.position = position;
        }

        /**
         * The mouse position.
         */
        public CorePoint position;
    }

    /**
     * Flags for {@link KeyboardMessage#locksActive} keyboard locks.
     */
    public interface KeyLocks {
        /**
         * The caps lock key is toggled.
         */
        int Caps = 0x1;

        /**
         * The num lock key is toggled.
         */
        int Num = 0x2;

        /**
         * The scroll lock key is toggled.
         */
        int Scroll = 0x4;

        /**
         * True if anything else unrecognized is toggled.
         */
        int Unknown = 0x8000000;
    }

    /**
     * Flags for {@link KeyboardMessage#modifiersDown} keyboard modifiers.
     */
    public interface KeyModifiers {
        /**
         * One of the left or right shift keys is pressed.
         */
        int Shift = 0x1;

        /**
         * One of the left or right ctrl keys is pressed.
         */
        int Ctrl = 0x2;

        /**
         * One of the left or right alt keys is pressed.
         */
        int Alt = 0x4;

        /**
         * One of the left or right windows-key is pressed.
         */
        int Win = 0x8;

        /**
         * A unknown key that is not recognized is pressed.
         */
        int Unknown = 0x8000000;
    }

    /**
     * The modifier and lock fields are bit masks that combine KeyModifiers and KeyLocks. For
     * example, Shift and Ctrl held together give 0x1 | 0x2 = 0x3, and caps plus num lock give 0x3
     * in locksActive. Both Unknown flags are bit 27 (0x8000000), so they never overlap the low
     * bits.
     */
    @Message(messageID = 77)
    public static class KeyboardMessage extends InputMessage {
        /**
         * The keyboard layout id.
         */
        @Order(0)
        public String keyboardLayoutID;

        /**
         * The hardware scan code of the key.
         */
        @Order(1)
        public Integer hardwareScanCode;

        /**
         * The Windows virtual key code of the key.
         */
        @Order(2)
        public Integer windowsKeyCode;

        /**
         * The Java key code of the key.
         */
        @Order(3)
        public Integer javaKeyCode;

        /**
         * The number of chars this key produces.
         */
        @Order(4)
        public Integer charProducedCount;

        /**
         * The chars produced or buffered by this key.
         */
        @Order(5)
        public String charsProducedOrBuffered;

        /**
         * Modifier keys currently pressed. See {@link KeyModifiers}.
         */
        @Order(6)
        public Integer modifiersDown;

        /**
         * Locks currently active. See {@link KeyLocks}.
         */
        @Order(7)
        public Integer locksActive;

        /**
         * True if this is down, false if up.
         */
        @Order(8)
        public Boolean upOrDown;
    }

    /**
     * Shared base type between {@link KeyboardMessage}, {@link MouseButtonMessage},
     * {@link MouseMessage} and {@link MouseWheelMessage}.
     */
    public static abstract class InputMessage {
    }

    /**
     * Segment position.
     */
    public enum SegmentPosition {
        /**
         * The first segment.
         */
        FIRST,
        /**
         * The last segment.
         */
        LAST,
        /**
         * Neither the first, nor the last.
         */
        MIDDLE,
    }

    @Message(messageID = 92)
    public static class SoundMessage extends ClientSoundMessage {
        /**
         * Null fields print as "null"; frameData is printed through ByteArraySegment's own
         * toString.
         */
        @Override
        public String toString() {
            return "Sound message: id: " + streamID + "; position: " + segmentPosition + "; frame count: " + frameCount + "; frame data: " + frameData;
        }

        /**
         * The id of the sound stream.
         */
        @Order(0)
        public UUID streamID;
    }

    /**
     * Superclass for {@link SoundMessage}.
     */
    @Message(messageID = 43)
    public static class ClientSoundMessage extends CaptureMessage {
        /**
         * The sound segment position.
         */
        @Order(0)
        public Messages.SegmentPosition segmentPosition;

        /**
         * The number of frames in the message.
         */
        @Order(1)
        public Integer frameCount;

        /**
         * The raw frame data.
         */
        @Order(2)
        public ByteArraySegment frameData;
    }

    /**
     * Adds the cursor images and hot spot on top of the position and cursorID inherited from
     * CursorMessage.
     */
    @Message(messageID = 20)
    public static class CustomCursorMessage extends CursorMessage {
        /**
         * The color image of the cursor.
         */
        @Order(0)
        public ByteArraySegment colorImage;

        /**
         * The mask image of the cursor.
         */
        @Order(1)
        public ByteArraySegment maskImage;

        /**
         * The hot spot of the cursor.
         */
        @Order(2)
        public CorePoint hotSpot;
    }

    /**
     * Identifies the cursor by a standard ID instead of carrying images.
     */
    @Message(messageID = 9)
    public static class StandardCursorMessage extends CursorMessage {
        /**
         * The id of the standard cursor.
         */
        public Integer standardCursorID;
    }

    /**
     * Superclass for {@link CustomCursorMessage} and {@link StandardCursorMessage}.
     */
    @Message(messageID = 8)
    public static class CursorMessage extends CaptureMessage {
        /**
         * The position.
         */
        @Order(0)
        public CorePoint position;

        /**
         * The id of the cursor.
         */
        @Order(1)
        public Integer cursorID;
    }

    /**
     * Carries the encoded data; the codec that reads it is given by codecID in ScreenStartMessage.
     */
    @Message(messageID = 25)
    public static class ScreenDataMessage extends ScreenMessage {
        /**
         * The screen data.
         */
        public ByteArraySegment data;
    }

    /**
     * Sets the bounds and the codec that the following ScreenDataMessage payloads are read with.
     */
    @Message(messageID = 24)
    public static class ScreenStartMessage extends ScreenMessage {
        /**
         * The new screen bounds.
         */
        @Order(0)
        public CoreRect bounds;

        /**
         * The codec ID of the encoding of the screen capture stream.
         */
        @Order(1)
        public Integer codecID;
    }

    /**
     * Shared base type between {@link ScreenStartMessage} and {@link ScreenDataMessage}.
     */
    public static abstract class ScreenMessage extends CaptureMessage {
    }

    /**
     * Keeps the size field from DesktopSizeMessage and adds per-monitor bounds.
     */
    @Message(messageID = 44)
    public static class DesktopSizeMessage2 extends DesktopSizeMessage {
        /**
         * The bounds of all monitors.
         */
        public CoreRect[] monitorVirtualBounds;
    }

    /**
     * Serves as a concrete message and also as the base of DesktopSizeMessage2.
     */
    @Message(messageID = 11)
    public static class DesktopSizeMessage extends CaptureMessage {
        /**
         * The new desktop size.
         */
        public CoreSize size;
    }

    /**
     * Shared base type of the capture messages.
     */
    public static abstract class CaptureMessage {
    }

    /**
     * Used for transmitting version numbers.
     */
    public static class Version {
        /**
         * Creates an instance with no values set.
         */
        public Version() {
        }

        /**
         * Prints each component with %d; an unset component prints as "null", so new
         * Version("10.0") prints "10.0.null.null".
         */
        @Override
        public String toString() {
            // All four components are boxed Integers, and String.format accepts null for %d.
            return String.format("%d.%d.%d.%d", major, minor, build, revision);
        }

        /**
         * Initializes an instance given the text representation of the value.
         */
        public Version(String versionText) {
            // A null or empty text leaves all four components null and throws nothing.
            if ((versionText == null) || (versionText.length() == 0)) {
                return;
            }
            // Splits on every run of non-digits, so "10.0.19041" gives major 10, minor 0, build
            // 19041, and revision null. A text that starts with a non-digit, such as "v1.2",
            // yields an empty first part, and parseInt then throws NumberFormatException.
            String[] parts = versionText.split("\\D+");

            // Missing trailing parts leave their components null, and parts after the fourth are
            // ignored. A part too large for an int makes parseInt throw.
            if (parts.length > 0) {
                major = Integer.parseInt(parts[0]);
            }
            if (parts.length > 1) {
                minor = Integer.parseInt(parts[1]);
            }
            if (parts.length > 2) {
                build = Integer.parseInt(parts[2]);
            }
            if (parts.length > 3) {
                revision = Integer.parseInt(parts[3]);
            }
        }

        /**
         * The major version.
         */
        @Order(0)
        public Integer major;

        /**
         * The minor version.
         */
        @Order(1)
        public Integer minor;

        /**
         * The build value.
         */
        @Order(2)
        public Integer build;

        /**
         * The revision value.
         */
        @Order(3)
        public Integer revision;
    }

    /**
     * Adds no fields; the message ID alone carries its meaning.
     */
    @Message(messageID = 28)
    public static class SessionNotLicensedMessage extends SessionWaitingMessage {
    }

    /**
     * Adds no fields; the message ID alone carries its meaning.
     */
    @Message(messageID = 3)
    public static class SessionAlreadyConnectedMessage extends SessionWaitingMessage {
    }

    /**
     * Shared base type between {@link SessionAlreadyConnectedMessage} and {@link SessionNotLicensedMessage}.
     */
    public static abstract class SessionWaitingMessage extends SystemMessage {
    }

    /**
     * Adds no fields; the message ID alone carries its meaning.
     */
    @Message(messageID = 70)
    public static class SessionForceDisconnectedMessage extends SessionInvalidMessage {
    }

    /**
     * Adds no fields; the message ID alone carries its meaning.
     */
    @Message(messageID = 51)
    public static class SessionAccessTokenInvalidMessage extends SessionInvalidMessage {
    }

    /**
     * Adds no fields; the message ID alone carries its meaning.
     */
    @Message(messageID = 10)
    public static class SessionEndedMessage extends SessionInvalidMessage {
    }

    /**
     * Shared base type between {@link SessionForceDisconnectedMessage}, {@link SessionEndedMessage}
     * and {@link SessionAccessTokenInvalidMessage}.
     */
    public static abstract class SessionInvalidMessage extends SystemMessage {
    }

    /**
     * Each numbered version extends the one before it, so this message carries sessionID,
     * processType, name and customPropertyValues.
     */
    @Message(messageID = 84)
    public static class CreateSessionMessage5 extends CreateSessionMessage4 {
        /**
         * The default constructor leaves every field null.
         */
        public CreateSessionMessage5() {
        }

        /**
         * Creates an instance with the given values.
         */
        public CreateSessionMessage5(UUID sessionID, ProcessType processType, String name, String[] customPropertyValues) {
            // All four fields, including those inherited from CreateSessionMessage4 and
            // InitiateSessionMessage, are assigned directly, with no superclass constructor call.
            // The array is stored by reference.
            this.sessionID = sessionID;
            this.processType = processType;
            this.name = name;
            this.customPropertyValues = customPropertyValues;

        }

        /**
         * The value of the session custom properties, if any.
         */
        public String[] customPropertyValues;
    }

    /**
     * Adds name on top of the sessionID and processType from InitiateSessionMessage.
     */
    @Message(messageID = 55)
    public static class CreateSessionMessage4 extends CreateSessionMessage {
        /**
         * The desired name of the session.
         */
        public String name;
    }

    public static abstract class CreateSessionMessage extends InitiateSessionMessage {
    }

    /**
     * Adds participantName on top of the access token and session fields from
     * ConnectSessionMessage4.
     */
    @Message(messageID = 71)
    public static class ConnectSessionMessage5 extends ConnectSessionMessage4 {
        /**
         * The default constructor leaves every field null.
         */
        public ConnectSessionMessage5() {
        }

        /**
         * Creates an instance with the given values.
         */
        public ConnectSessionMessage5(UUID sessionID, ProcessType processType, ByteArraySegment accessToken, String participantName) {
            // Delegating sets sessionID, processType and accessToken through
            // ConnectSessionMessage4's constructor.
            super(sessionID, processType, accessToken);
            this.participantName = participantName;
        }

        /**
         * The participant name.
         */
        public String participantName;
    }

    /**
     * Adds accessToken on top of the sessionID and processType from InitiateSessionMessage.
     */
    @Message(messageID = 54)
    public static class ConnectSessionMessage4 extends ConnectSessionMessage {
        /**
         * The default constructor leaves every field null.
         */
        public ConnectSessionMessage4() {
        }

        /**
         * Creates an instance with the given values.
         */
        public ConnectSessionMessage4(UUID sessionID, ProcessType processType, ByteArraySegment accessToken) {
            // The inherited fields are assigned directly because InitiateSessionMessage declares
            // no constructor that takes them.
            this.sessionID = sessionID;
            this.processType = processType;
            this.accessToken = accessToken;
        }

        /**
         * An access token to validate the session.
         */
        public ByteArraySegment accessToken;
    }

    public static abstract class ConnectSessionMessage extends InitiateSessionMessage {
    }

    /**
     * Shared base type of the messages that create or connect a session.
     */
    public static abstract class InitiateSessionMessage extends SystemMessage {
        /**
         * The session id.
         */
        @Order(0)
        public UUID sessionID;

        /**
         * The process type.
         */
        @Order(1)
        public ProcessType processType;
    }

    /**
     * Session connection attributes.
     */
    public enum SessionConnectionAttribute {
        /**
         * Incoming screen data should be rendered.
         */
        RENDER_SCREEN,

        /**
         * Incoming annotations should be rendered.
         */
        RENDER_ANNOTATIONS,

        /**
         * Incoming sound data should be rendered.
         */
        RENDER_SOUND,

        /**
         * The connection captures the screen.
         */
        CAPTURE_SCREEN,

        /**
         * The connection captures microphone sound.
         */
        CAPTURE_MICROPHONE_SOUND,

        /**
         * The connection captures sound from speakers.
         */
        CAPTURE_SPEAKERS_SOUND,

        /**
         * The connection sends input.
         */
        INPUT_SENDER,

        /**
         * The connection receives input.
         */
        INPUT_RECEIVER,

        /**
         * File transfer is enabled.
         */
        FILE_TRANSFER,

        /**
         * The connection may end the session.
         */
        CAN_END_SESSION,

        /**
         * Input is blocked.
         */
        INPUT_BLOCKED,

        /**
         * The monitor is blanked.
         */
        MONITOR_BLANKED,

        /**
         * The screen start is fast.
         */
        FAST_SCREEN_START,

        /**
         * Capture is requested.
         */
        CAPTURE_REQUESTED,

        /**
         * The connection may run a shared tool.
         */
        CAN_RUN_SHARED_TOOL,

        /**
         * The connection may manage the shared toolbox.
         */
        CAN_MANAGE_SHARED_TOOLBOX,

        /**
         * The connection is controlling the session.
         */
        CONTROLLER,

        /**
         * The connection has refused consent.
         */
        REFUSED_CONSENT,

        /**
         * The connection needs explicit consent.
         */
        NEEDS_CONSENT,

        /**
         * The connection is currently annotating the screen.
         */
        ANNOTATOR,
    }

    /**
     * Enum type for {@link ClientHelloMessage#clientType}.
     */
    public enum ClientType {
        /**
         * The received value was unknown.
         */
        UNKNOWN,
        /**
         * The process is .NET WinForms.
         */
        DOT_NET_WIN_FORMS,
        /**
         * The process is Java Swing.
         */
        JAVA_SWING,
        /**
         * The process is Java Android.
         */
        JAVA_ANDROID,
        /**
         * The process is MonoTouch iOS.
         */
        MONO_TOUCH_IOS,
    }

    /**
     * Information about a session connection.
     */
    public static class SessionConnectionInfo {
        /**
         * Every field stays null until it is set, and null fields are compared like any other
         * value in equals.
         */
        public SessionConnectionInfo() {
        }

        /**
         * Compares all fields.
         */
        @Override
        public boolean equals(Object obj) {
            // Uses instanceof, so a null argument returns false and subclass instances can compare
            // equal.
            if (!(obj instanceof SessionConnectionInfo)) {
                return false;
            }

            SessionConnectionInfo info = (SessionConnectionInfo)obj;

            // Any field added to this comparison must also go into hashCode, or equal objects
            // could hash differently.
            return Extensions.equals(info.connectionID, connectionID)
                    && Extensions.equals(info.processType, processType)
                    && Extensions.equals(info.participantName, participantName)
                    && Extensions.equals(info.attributes, attributes)
                    && Extensions.equals(info.color, color);
        }

        /**
         * Combines the hash codes of the fields compared in {@link #equals(Object)}.
         */
        @Override
        public int hashCode() {
            // Hashes exactly the five fields that equals compares, starting from seed 0.
            return Extensions.getCombinedHashCode(0, connectionID, processType, participantName, attributes, color);
        }

        /**
         * The connection id.
         */
        @Order(0)
        public UUID connectionID;

        /**
         * The process type.
         */
        @Order(1)
        public ProcessType processType;

        /**
         * The connection participant's name.
         */
        @Order(2)
        public String participantName;

        /**
         * The connection attributes.
         */
        @Order(3)
        @GenericMessageProperty(typeArgument = SessionConnectionAttribute.class)
        public EnumSet<SessionConnectionAttribute> attributes;

        /**
         * The assigned participant color.
         */
        @Order(4)
        public Integer color;
    }

    /**
     * Information about the session and its connections.
     */
    @Message(messageID = 102)
    public static class SessionInfoMessage extends SystemMessage {
        /**
         * The annotation mode.
         */
        @Order(0)
        public AnnotationMode annotationMode;

        /**
         * The screen codec ID.
         */
        @Order(1)
        public Integer screenCodecID;

        /**
         * The sound codec Id.
         */
        @Order(2)
        public Integer soundCodecID;

        /**
         * The current connection id.
         */
        @Order(3)
        public UUID currentConnectionID;

        /**
         * Information on all connections in the session.
         */
        @Order(4)
        public SessionConnectionInfo[] connections;

        /**
         * The suggested title for the session window.
         */
        @Order(5)
        public String title;

        /**
         * The screen quality level.
         */
        @Order(6)
        public ScreenQualityLevel screenQualityLevel;

        /**
         * The sound capture mode.
         */
        @Order(7)
        public SoundCaptureMode soundCaptureMode;

        /**
         * Whether the monitor is blanked.
         */
        @Order(8)
        public Boolean monitorBlanked;

        /**
         * Whether input is blocked.
         */
        @Order(9)
        public Boolean inputBlocked;

        /**
         * Compares all fields.
         */
        @Override
        public boolean equals(Object obj) {
            // Uses instanceof, so a null argument returns false.
            if (!(obj instanceof SessionInfoMessage)) {
                return false;
            }

            SessionInfoMessage message = (SessionInfoMessage)obj;

            // The connections array is compared element by element in order, using
            // SessionConnectionInfo.equals. The same connections listed in a different order are
            // therefore unequal, and two null arrays count as equal.
            return
                    Extensions.equals(message.screenQualityLevel, screenQualityLevel)
                    && Extensions.equals(message.soundCaptureMode, soundCaptureMode)
                    && Extensions.equals(message.monitorBlanked, monitorBlanked)
                    && Extensions.equals(message.inputBlocked, inputBlocked)
                    && Extensions.equals(message.title, title)
                    && Extensions.equals(message.screenCodecID, screenCodecID)
                    && Extensions.equals(message.soundCodecID, soundCodecID)
                    && Extensions.equals(message.currentConnectionID, currentConnectionID)
                    && Extensions.equals(message.annotationMode, annotationMode)
                    && Arrays.equals(connections, message.connections);
        }

        /**
         * Combines the hash codes of the fields compared in {@link #equals(Object)}.
         */
        @Override
        public int hashCode() {
            // Folds the connections array into a single nested combined hash so that it lines up
            // with the element-wise Arrays.equals above. Fields added to equals must be added here
            // too.
            return Extensions.getCombinedHashCode(0, screenQualityLevel, soundCaptureMode, monitorBlanked, inputBlocked, title, screenCodecID, soundCodecID, currentConnectionID, annotationMode, Extensions.getCombinedHashCode(0, (Object[])connections));
        }
    }

    /**
     * Adds no fields; the message ID alone carries its meaning.
     */
    @Message(messageID = 2)
    public static class SessionKeyInvalidMessage extends SystemMessage {
    }

    /**
     * The screenshot limits are boxed and may be left null.
     */
    @Message(messageID = 85)
    public static class RequestGuestInfoMessage extends SystemMessage {
        /**
         * The hash of the current screenshot content.
         */
        @Order(0)
        public ByteArraySegment currentScreenshotContentHash;

        /**
         * The maximum scale of the screenshot in percent.
         */
        @Order(1)
        public Integer screenshotMaxScalePercent;

        /**
         * The maximum pixel count of the screenshot.
         */
        @Order(2)
        public Integer screenshotMaxPixelCount;
    }

    /**
     * Extends ResetCaptureStateMessage1 and adds the captureStateVersion.
     */
    @Message(messageID = 91)
    public static class ResetCaptureStateMessage2 extends ResetCaptureStateMessage1 {
        /**
         * The capture version of the reset.
         */
        public Long captureStateVersion;
    }

    /**
     * Adds no fields; the message ID alone carries its meaning.
     */
    @Message(messageID = 58)
    public static class ResetCaptureStateMessage1 extends SystemMessage {
    }

    /**
     * Adds no fields; the message ID alone carries its meaning.
     */
    @Message(messageID = 19)
    public static class EndSessionMessage extends SystemMessage {
    }

    /**
     * Carries only the random field inherited from HelloMessage.
     */
    @Message(messageID = 98)
    public static class ServerHelloMessage extends HelloMessage {
    }

    /**
     * Adds the client details and key on top of the random field inherited from HelloMessage.
     */
    @Message(messageID = 97)
    public static class ClientHelloMessage extends HelloMessage {
        /**
         * The host name.
         */
        @Order(0)
        public String hostName;

        /**
         * @see ClientType
         */
        @Order(1)
        public ClientType clientType;

        /**
         * The client version.
         */
        @Order(2)
        public Version clientVersion;

        /**
         * The encrypted secret key.
         */
        @Order(3)
        public ByteArraySegment encryptedSecretKey;
    }

    /**
     * Shared base type between {@link ClientHelloMessage} and {@link ServerHelloMessage}.
     */
    public static class HelloMessage extends SystemMessage {
        /**
         * Random bytes.
         */
        @Order(1)
        public ByteArraySegment random;
    }

    /**
     * Shared base type of the system messages.
     */
    public static abstract class SystemMessage {
    }
}
