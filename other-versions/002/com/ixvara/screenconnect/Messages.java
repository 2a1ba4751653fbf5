/*
 * Declares the message types of the connection as static nested classes, grouped under abstract
 * bases by purpose: handshake, capture streams (screen, cursor and sound), input, control, virtual
 * streams and files, printing, and a set of standalone messages. Each concrete type carries a
 * numeric @Message identifier, and @Order annotations number a class's own fields. Newer versions
 * of a message extend the older class, such as ClientHelloMessage2 over ClientHelloMessage1, so
 * they inherit every earlier field and add their own. Fields are boxed or reference types, so any
 * of them can be left null. Only SessionInfoMessage, SessionConnectionInfo and LogonSessionInfo
 * define value equality.
 */
package com.ixvara.screenconnect;

import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.UUID;

/**
 * Being final and holding only static nested types, the class is used purely as a namespace, and
 * each message can be created without an outer instance.
 */
public final class Messages {

	/**
	 * Only nested types are used, so no instance is ever created.
	 */
	private Messages() {
	};

	/**
	 * An empty base that groups the hello, ping, session start, session invalid, session waiting
	 * and guest info request messages.
	 */
	public static abstract class HandshakeMessage {

	}

	/**
	 * Adds the random field that both the client and the server hello carry.
	 */
	public static class HelloMessage extends HandshakeMessage {

		public ByteArraySegment random;
	}

	/**
	 * The four ordered fields are numbered only among themselves; subclasses number their own
	 * fields separately.
	 */
	@Message(97)
	public static class ClientHelloMessage1 extends HelloMessage {

		@Order(0)
		public String hostName;

		@Order(1)
		public ClientType clientType;

		@Order(2)
		public Version clientVersion;

		@Order(3)
		public ByteArraySegment encryptedSecretKey;
	}

	/**
	 * A subclass of version 1, so a type 115 message holds all four version 1 fields plus the two
	 * declared here, whose numbering restarts at 0.
	 */
	@Message(115)
	public static class ClientHelloMessage2 extends ClientHelloMessage1 {

		@Order(0)
		public ByteArraySegment routerOverriddenNetworkAddress;

		@Order(1)
		public ByteArraySegment clientMachineCookie;
	}

	/**
	 * Declares no fields, so it carries only the random value inherited from HelloMessage.
	 */
	@Message(98)
	public static class ServerHelloMessage extends HelloMessage {

	}

	/**
	 * The two Integer limits are boxed and can be null when no limit is given.
	 */
	@Message(85)
	public static class RequestGuestInfoMessage extends HandshakeMessage {

		@Order(0)
		public ByteArraySegment currentScreenshotContentHash;

		@Order(1)
		public Integer screenshotMaxScalePercent;

		@Order(2)
		public Integer screenshotMaxPixelCount;
	}

	/**
	 * Has no fields, so the type identifier alone carries its meaning.
	 */
	@Message(2)
	public static class SessionKeyInvalidMessage extends HandshakeMessage {

	}

	/**
	 * Gathers the session state in one message, and the equals and hashCode pair below lets two
	 * snapshots be compared by content.
	 */
	@Message(102)
	public static class SessionInfoMessage extends HandshakeMessage {

		@Order(0)
		public AnnotationMode annotationMode;

		@Order(1)
		public Integer screenCodecID;

		@Order(2)
		public Integer soundCodecID;

		@Order(3)
		public UUID currentConnectionID;

		@Order(4)
		public SessionConnectionInfo[] connections;

		@Order(5)
		public String title;

		@Order(6)
		public ScreenQualityLevel screenQualityLevel;

		@Order(7)
		public SoundCaptureMode soundCaptureMode;

		@Order(8)
		public Boolean monitorBlanked;

		@Order(9)
		public Boolean inputBlocked;

		/**
		 * Compares every field except connections element by element through Arrays.equals, which
		 * in turn relies on SessionConnectionInfo.equals. Any field added to this class must be
		 * added here and in hashCode as well, or equal messages may hash differently.
		 */
		@Override
		public boolean equals(Object obj) {

			// Whenever Extensions.as gives no SessionInfoMessage back, the null test below makes
			// equals return false.
			SessionInfoMessage other = Extensions.as(obj, SessionInfoMessage.class);

			// Arrays.equals treats two null connection arrays as equal and a null array as unequal
			// to a non-null one, and otherwise compares the elements pairwise in order, so the
			// same connections in a different order count as different.
			return other != null && Extensions.equals(other.screenQualityLevel, this.screenQualityLevel)
					&& Extensions.equals(other.soundCaptureMode, this.soundCaptureMode) && Extensions.equals(other.monitorBlanked, this.monitorBlanked)
					&& Extensions.equals(other.inputBlocked, this.inputBlocked) && Extensions.equals(other.title, this.title)
					&& Extensions.equals(other.screenCodecID, this.screenCodecID) && Extensions.equals(other.soundCodecID, this.soundCodecID)
					&& Extensions.equals(other.currentConnectionID, this.currentConnectionID) && Extensions.equals(other.annotationMode, this.annotationMode)
					&& Arrays.equals(this.connections, other.connections);
		}

		/**
		 * The connections array gets its own combined hash nested inside the outer one, so two
		 * messages with equal connection lists produce the same hash whatever array instance holds
		 * them.
		 */
		@Override
		public int hashCode() {

			// The cast passes the connections array as the varargs list itself, so each element's
			// hashCode is combined into the inner hash, which then becomes the last value of the
			// outer combination.
			return Extensions.getCombinedHashCode(0, this.screenQualityLevel, this.soundCaptureMode, this.monitorBlanked, this.inputBlocked, this.title,
					this.screenCodecID, this.soundCodecID, this.currentConnectionID, this.annotationMode,
					Extensions.getCombinedHashCode(0, (Object[]) this.connections));
		}
	}

	/**
	 * One entry of SessionInfoMessage.connections; its equals and hashCode decide whether two
	 * connection arrays match.
	 */
	public static class SessionConnectionInfo {

		@Order(0)
		public UUID connectionID;

		@Order(1)
		public ProcessType processType;

		@Order(2)
		public String participantName;

		/**
		 * EnumSet loses its element type at runtime, so typeArgument names the enum to use when
		 * building the set.
		 */
		@GenericMessageProperty(typeArgument = SessionConnectionAttribute.class)
		@Order(3)
		public EnumSet<SessionConnectionAttribute> attributes;

		@Order(4)
		public Integer color;

		/**
		 * Field-by-field value equality, which lets SessionInfoMessage.equals compare connection
		 * arrays by content.
		 */
		@Override
		public boolean equals(Object obj) {

			// The same null test as in SessionInfoMessage.equals, so a null or foreign object
			// compares unequal.
			SessionConnectionInfo other = Extensions.as(obj, SessionConnectionInfo.class);

			// The attributes field is an EnumSet, so it is compared as a set: the same attributes
			// added in any order compare equal.
			return other != null && Extensions.equals(other.connectionID, this.connectionID) && Extensions.equals(other.processType, this.processType)
					&& Extensions.equals(other.participantName, this.participantName) && Extensions.equals(other.attributes, this.attributes)
					&& Extensions.equals(other.color, this.color);
		}

		@Override
		public int hashCode() {

			// Hashes exactly the five fields that equals compares, so equal entries always produce
			// equal hashes.
			return Extensions.getCombinedHashCode(0, this.connectionID, this.processType, this.participantName, this.attributes, this.color);
		}

	}

	/**
	 * Used as the clientType field of ClientHelloMessage1.
	 */
	public enum ClientType {
		UNKNOWN, DOT_NET_WIN_FORMS, JAVA_SWING, JAVA_ANDROID, MONO_TOUCH_IOS
	}

	/**
	 * The element type of SessionConnectionInfo.attributes; one connection can hold any
	 * combination of these flags at once.
	 */
	public static enum SessionConnectionAttribute {
		RENDER_SCREEN, RENDER_ANNOTATIONS, RENDER_SOUND, CAPTURE_SCREEN, CAPTURE_MICROPHONE_SOUND, CAPTURE_SPEAKERS_SOUND, INPUT_SENDER, INPUT_RECEIVER, FILE_TRANSFER, CAN_END_SESSION, INPUT_BLOCKED, MONITOR_BLANKED, FAST_SCREEN_START, CAPTURE_REQUESTED, CAN_RUN_SHARED_TOOL, CAN_MANAGE_SHARED_TOOLBOX, CONTROLLER, REFUSED_CONSENT, NEEDS_CONSENT, ANNOTATOR, CAPTURE_PRINT_JOB
	}

	/**
	 * A handshake message whose only field is the pingID set by its constructor.
	 */
	@Message(96)
	public static class PingMessage extends HandshakeMessage {

		public UUID pingID;

		/**
		 * Every ping gets a fresh random identifier, so two PingMessage instances never share a
		 * pingID unless it is assigned by hand.
		 */
		public PingMessage() {
			this.pingID = UUID.randomUUID();
		}
	}

	/**
	 * Holds the session and process type shared by the connect and create variants below.
	 */
	public static abstract class InitiateSessionMessage extends HandshakeMessage {

		@Order(0)
		public UUID sessionID;

		@Order(1)
		public ProcessType processType;
	}

	/**
	 * An empty intermediate base that sets the connect family apart from CreateSessionMessage.
	 */
	public static abstract class ConnectSessionMessage extends InitiateSessionMessage {

	}

	@Message(54)
	public static class ConnectSessionMessage4 extends ConnectSessionMessage {

		public ByteArraySegment accessToken;

		/**
		 * Leaves every field null, so each one has to be assigned afterwards.
		 */
		public ConnectSessionMessage4() {

		}

		/**
		 * Fills the fields inherited from InitiateSessionMessage directly, because that class
		 * declares no constructor that takes them.
		 */
		public ConnectSessionMessage4(UUID sessionID, ProcessType processType, ByteArraySegment accessToken) {

			this.sessionID = sessionID;
			this.processType = processType;
			this.accessToken = accessToken;
		}

	}

	@Message(71)
	public static class ConnectSessionMessage5 extends ConnectSessionMessage4 {

		/**
		 * The only field version 5 adds to version 4.
		 */
		public String participantName;

		public ConnectSessionMessage5() {

		}

		/**
		 * Delegates to the ConnectSessionMessage4 constructor so the session, process type and
		 * token are set in one place.
		 */
		public ConnectSessionMessage5(UUID sessionID, ProcessType processType, ByteArraySegment accessToken, String participantName) {

			// The superclass constructor runs first, so the three inherited fields are set before
			// participantName.
			super(sessionID, processType, accessToken);

			this.participantName = participantName;
		}

	}

	/**
	 * An empty intermediate base for the create variants, a sibling of ConnectSessionMessage.
	 */
	public static abstract class CreateSessionMessage extends InitiateSessionMessage {

	}

	@Message(55)
	public static class CreateSessionMessage4 extends CreateSessionMessage {

		/**
		 * CreateSessionMessage4 declares no constructors, so it is built with the default one and
		 * name is assigned directly.
		 */
		public String name;

	}

	@Message(84)
	public static class CreateSessionMessage5 extends CreateSessionMessage4 {

		/**
		 * The array is stored as given by the constructor below, so later changes through the
		 * caller's array reference are seen here.
		 */
		public String[] customPropertyValues;

		public CreateSessionMessage5() {

		}

		/**
		 * Sets the inherited fields directly; CreateSessionMessage4 has no constructor that takes
		 * them.
		 */
		public CreateSessionMessage5(UUID sessionID, ProcessType processType, String name, String[] customPropertyValues) {

			this.sessionID = sessionID;
			this.processType = processType;

			this.name = name;
			this.customPropertyValues = customPropertyValues;
		}

	}

	/**
	 * Its three subclasses declare no fields; the type identifier alone tells them apart.
	 */
	public static abstract class SessionInvalidMessage extends HandshakeMessage {

	}

	@Message(10)
	public static class SessionEndedMessage extends SessionInvalidMessage {

	}

	@Message(51)
	public static class SessionAccessTokenInvalidMessage extends SessionInvalidMessage {

	}

	@Message(70)
	public static class SessionForceDisconnectedMessage extends SessionInvalidMessage {

	}

	/**
	 * Groups the already connected and not licensed replies, neither of which carries data.
	 */
	public static abstract class SessionWaitingMessage extends HandshakeMessage {

	}

	@Message(3)
	public static class SessionAlreadyConnectedMessage extends SessionWaitingMessage {

	}

	@Message(28)
	public static class SessionNotLicensedMessage extends SessionWaitingMessage {

	}

	/**
	 * Each of the four parts is a boxed Integer, so a part that is not given stays null instead of
	 * 0.
	 */
	public static class Version {

		@Order(0)
		public Integer major;

		@Order(1)
		public Integer minor;

		@Order(2)
		public Integer build;

		@Order(3)
		public Integer revision;

		public Version() {

		}

		/**
		 * Splits on any run of non-digits, so "12.4.5678" yields major 12, minor 4 and build 5678,
		 * leaving revision null. Input that starts with a non-digit produces an empty first part,
		 * and Integer.parseInt then throws NumberFormatException. Parts beyond the fourth are
		 * ignored.
		 */
		public Version(String versionText) {

			// Null or empty text leaves all four parts null, the same as the no-argument
			// constructor.
			if (versionText != null && versionText.length() != 0) {

				// String.split drops trailing empty strings, so "1.2." yields two parts and leaves
				// build and revision null. A part larger than Integer.MAX_VALUE makes parseInt
				// throw NumberFormatException.
				String[] versionParts = versionText.split("\\D+");

				// Text made only of non-digits splits into an empty array, so this guard leaves
				// every part null in that case.
				if (versionParts.length > 0) {
					this.major = Integer.parseInt(versionParts[0]);
				}

				if (versionParts.length > 1) {
					this.minor = Integer.parseInt(versionParts[1]);
				}

				if (versionParts.length > 2) {
					this.build = Integer.parseInt(versionParts[2]);
				}

				if (versionParts.length > 3) {
					this.revision = Integer.parseInt(versionParts[3]);
				}
			}
		}

		/**
		 * Parts that are null print as "null" under %d, so new Version("7") gives
		 * "7.null.null.null".
		 */
		@Override
		public String toString() {

			return String.format("%d.%d.%d.%d", this.major, this.minor, this.build, this.revision);
		}
	}

	/**
	 * The Integer streamID declared here is shared by the screen, cursor and sound messages, so
	 * one numeric identifier scheme covers all three kinds of capture stream.
	 */
	public static abstract class CaptureStreamMessage {

		public Integer streamID;
	}

	/**
	 * Carries the boundary annotation, and DesktopSizeMessage, ScreenRegionStartMessage and
	 * ScreenDataMessage extend it with their own identifiers.
	 */
	@Message(108)
	@CaptureStreamBoundaryMessage
	public static class ScreenMessage extends CaptureStreamMessage {

		public ScreenMessage() {

		}

		/**
		 * Takes a primitive int and autoboxes it into the Integer field, so a stream built with
		 * this constructor always has a non-null identifier.
		 */
		public ScreenMessage(int streamID) {

			this.streamID = streamID;
		}

	}

	@Message(105)
	public static class DesktopSizeMessage extends ScreenMessage {

		/**
		 * One rectangle per monitor, shifted so the union of all monitors starts at (0, 0). With
		 * monitors at x = -1920 and x = 0, for example, the bounds sent are x = 0 and x = 1920.
		 */
		public CoreRect[] monitorVirtualBounds;

		@Override
		public String toString() {

			// Arrays.toString prints "null" for a null array, so calling this before the bounds
			// are set does not throw.
			return "DesktopSize: " + Arrays.toString(this.monitorVirtualBounds);
		}
	}

	@Message(109)
	public static class ScreenRegionStartMessage extends ScreenMessage {

		/**
		 * A region rectangle together with the codec identifier for it; both fields are boxed or
		 * reference types and can be null.
		 */
		@Order(0)
		public CoreRect bounds;

		@Order(1)
		public Integer codecID;
	}

	@Message(110)
	public static class ScreenDataMessage extends ScreenMessage {

		public ByteArraySegment data;

	}

	/**
	 * Also a boundary type; the cursor position messages below inherit from it.
	 */
	@Message(111)
	@CaptureStreamBoundaryMessage
	public static class CursorMessage extends CaptureStreamMessage {

		public CursorMessage() {

		}

		/**
		 * Like the ScreenMessage constructor, it boxes the int, so streamID is never null here.
		 */
		public CursorMessage(int streamID) {

			this.streamID = streamID;
		}

	}

	/**
	 * Adds a position and a cursor identifier; its two subclasses then add either a standard
	 * cursor number or custom image data.
	 */
	@Message(112)
	public static class CursorPositionMessage extends CursorMessage {

		@Order(0)
		public CorePoint position;

		@Order(1)
		public Integer cursorID;
	}

	@Message(113)
	public static class StandardCursorPositionMessage extends CursorPositionMessage {

		public Integer standardCursorID;
	}

	/**
	 * Its three fields are numbered among themselves, separately from the position and cursorID it
	 * inherits.
	 */
	@Message(114)
	public static class CustomCursorPositionMessage extends CursorPositionMessage {

		@Order(0)
		public ByteArraySegment colorImage;

		@Order(1)
		public ByteArraySegment maskImage;

		@Order(2)
		public CorePoint hotSpot;
	}

	public static abstract class SoundMessage extends CaptureStreamMessage {

	}

	/**
	 * A boundary for sound streams. SoundDataMessage is not a subclass of this type; it derives
	 * from SoundMessage directly.
	 */
	@Message(106)
	@CaptureStreamBoundaryMessage
	public static class SoundStreamInfoMessage extends SoundMessage {

		/**
		 * Neither constructor sets this field; the int constructor fills only streamID.
		 */
		public UUID serverPopulatedConnectionID;

		public SoundStreamInfoMessage() {

		}

		public SoundStreamInfoMessage(int streamID) {

			this.streamID = streamID;
		}

	}

	/**
	 * Derives from SoundMessage directly, next to SoundStreamInfoMessage rather than below it.
	 */
	@Message(107)
	public static class SoundDataMessage extends SoundMessage {

		@Order(0)
		public SegmentPosition segmentPosition;

		@Order(1)
		public Integer frameCount;

		@Order(2)
		public ByteArraySegment frameData;

		@Override
		public String toString() {

			return "Sound message: id: " + this.streamID + "; position: " + this.segmentPosition + "; frame count: " + this.frameCount
					+ "; frame data: " + this.frameData;
		}
	}

	/**
	 * Declared with MIDDLE last, so the ordinal order is FIRST 0, LAST 1, MIDDLE 2, which is not
	 * the order in which segment parts occur.
	 */
	public static enum SegmentPosition {
		FIRST, LAST, MIDDLE
	}

	/**
	 * An empty base shared by the keyboard and mouse messages.
	 */
	public static abstract class InputMessage {

	}

	@Message(77)
	public static class KeyboardMessage extends InputMessage {

		@Order(0)
		public String keyboardLayoutID;

		/**
		 * The key is described three ways, by scan code, Windows key code and Java key code, each
		 * an Integer that can be null.
		 */
		@Order(1)
		public Integer hardwareScanCode;

		@Order(2)
		public Integer windowsKeyCode;

		@Order(3)
		public Integer javaKeyCode;

		/**
		 * Kept apart from the produced or buffered text below, which is a String.
		 */
		@Order(4)
		public Integer charProducedCount;

		@Order(5)
		public String charsProducedOrBuffered;

		@Order(6)
		public Integer modifiersDown;

		@Order(7)
		public Integer locksActive;

		/**
		 * A single Boolean holds the key transition, up or down.
		 */
		@Order(8)
		public Boolean upOrDown;

	}

	/**
	 * Holds only the position; the button and wheel messages extend it, so every mouse message
	 * carries a point.
	 */
	@Message(13)
	public static class MouseMessage extends InputMessage {

		public CorePoint position;

		public MouseMessage() {

		}

		public MouseMessage(CorePoint position) {

			this.position = position;
		}
	}

	@Message(14)
	public static class MouseButtonMessage extends MouseMessage {

		@Order(0)
		public Integer button;

		@Order(1)
		public Boolean upOrDown;

		public MouseButtonMessage() {

		}

		/**
		 * The primitive button and flag are boxed on assignment, so this constructor never leaves
		 * them null.
		 */
		public MouseButtonMessage(CorePoint position, int button, boolean upOrDown) {

			super(position);

			this.button = button;
			this.upOrDown = upOrDown;
		}

	}

	@Message(15)
	public static class MouseWheelMessage extends MouseMessage {

		public Integer delta;

		public MouseWheelMessage() {

		}

		/**
		 * The position goes through the MouseMessage constructor, and the delta is boxed from an
		 * int.
		 */
		public MouseWheelMessage(CorePoint position, int delta) {

			super(position);

			this.delta = delta;
		}
	}

	/**
	 * An empty base for the control messages below.
	 */
	public static abstract class ControlMessage {

	}

	@Message(82)
	public static class ControlConnectionActionMessage2 extends ControlMessage {

		@Order(0)
		public UUID connectionID;

		@Order(1)
		public ControlConnectionAction action;

		public ControlConnectionActionMessage2() {

		}

		/**
		 * Takes the target connection and one of the three ControlConnectionAction values.
		 */
		public ControlConnectionActionMessage2(UUID connectionID, ControlConnectionAction action) {

			this.connectionID = connectionID;
			this.action = action;
		}
	}

	public static enum ControlConnectionAction {
		FORCE_DISCONNECT, STOP_CAPTURE, REQUEST_CAPTURE
	}

	/**
	 * Has no fields, so the message type alone is the signal.
	 */
	@Message(16)
	public static class SystemKeyCodeMessage extends ControlMessage {

	}

	@Message(21)
	public static class RebootReconnectMessage extends ControlMessage {

		public Boolean safeMode;

		public RebootReconnectMessage() {

		}

		/**
		 * Each control constructor that takes a primitive boolean stores it boxed, so the field is
		 * set whenever that constructor is used.
		 */
		public RebootReconnectMessage(boolean safeMode) {

			this.safeMode = safeMode;
		}
	}

	@Message(35)
	public static class BlankMonitorMessage extends ControlMessage {

		public Boolean blankOrUnblank;

		public BlankMonitorMessage() {

		}

		public BlankMonitorMessage(boolean blankOrUnblank) {

			this.blankOrUnblank = blankOrUnblank;
		}
	}

	@Message(59)
	public static class BlockInputMessage extends ControlMessage {

		public Boolean blockOrUnblock;

		public BlockInputMessage() {

		}

		public BlockInputMessage(boolean blockOrUnblock) {

			this.blockOrUnblock = blockOrUnblock;
		}
	}

	@Message(26)
	public static class ScreenQualityLevelMessage extends ControlMessage {

		public ScreenQualityLevel level;

		public ScreenQualityLevelMessage() {

		}

		public ScreenQualityLevelMessage(ScreenQualityLevel level) {

			this.level = level;
		}
	}

	@Message(75)
	public static class CredentialsActionMessage extends ControlMessage {

		public CredentialsAction action;

		public CredentialsActionMessage() {

		}

		public CredentialsActionMessage(CredentialsAction action) {

			this.action = action;
		}
	}

	public static enum CredentialsAction {

		PROMPT_FOR_STORAGE, SEND_TO_SCREEN
	}

	@Message(93)
	public static class SoundCaptureModeMessage extends ControlMessage {

		public SoundCaptureMode mode;

		public SoundCaptureModeMessage() {

		}

		public SoundCaptureModeMessage(SoundCaptureMode mode) {

			this.mode = mode;
		}

	}

	/**
	 * Also the type of SessionInfoMessage.soundCaptureMode, so the mode a control message sets can
	 * be seen again in the session info.
	 */
	public static enum SoundCaptureMode {

		Silent, Speakers, HostMicrophone, AllMicrophones
	}

	@Message(101)
	public static class AnnotationModeMessage extends ControlMessage {

		public AnnotationMode mode;

		public AnnotationModeMessage() {

		}

		public AnnotationModeMessage(AnnotationMode mode) {

			this.mode = mode;
		}

	}

	/**
	 * Shared by AnnotationModeMessage and SessionInfoMessage.annotationMode.
	 */
	public static enum AnnotationMode {

		Invisible, ViewOnly, HostDraw, AllDraw
	}

	/**
	 * Virtual streams are keyed by a UUID, unlike capture streams, which use an Integer streamID.
	 */
	public static abstract class VirtualStreamMessage extends FileMessage {

		public UUID streamID;

	}

	/**
	 * Sets the release and request messages apart from VirtualStreamDataMessage, which extends
	 * VirtualStreamMessage directly.
	 */
	public static abstract class VirtualStreamControlMessage extends VirtualStreamMessage {

	}

	@Message(40)
	public static class ReleaseVirtualStreamMessage extends VirtualStreamControlMessage {

		public ReleaseVirtualStreamMessage() {

		}

		public ReleaseVirtualStreamMessage(UUID streamID) {

			this.streamID = streamID;
		}
	}

	@Message(41)
	public static class RequestVirtualStreamDataMessage extends VirtualStreamControlMessage {

		/**
		 * The position within the stream from which data is requested, given as a long so that
		 * offsets are not limited to int range.
		 */
		public Long requestedPosition;

		public RequestVirtualStreamDataMessage() {

		}

		/**
		 * The primitive long is boxed on assignment, so this constructor always sets a position.
		 */
		public RequestVirtualStreamDataMessage(UUID streamID, long requestedPosition) {

			this.streamID = streamID;
			this.requestedPosition = requestedPosition;
		}

	}

	@Message(42)
	public static class VirtualStreamDataMessage extends VirtualStreamMessage {

		public ByteArraySegment data;

		public VirtualStreamDataMessage() {

		}

		/**
		 * Pairs the stream's UUID with one segment of its data.
		 */
		public VirtualStreamDataMessage(UUID streamID, ByteArraySegment data) {

			this.streamID = streamID;
			this.data = data;
		}

	}

	/**
	 * An empty base for the three printer messages.
	 */
	public static abstract class PrintMessage {

	}

	@Message(116)
	public static class RequestPrintersMessage extends PrintMessage {

	}

	@Message(117)
	public static class PrintersMessage extends PrintMessage {

		@Order(0)
		public UUID serverPopulatedConnectionID;

		@Order(1)
		public String serverPopulatedParticipantName;

		@Order(2)
		public PrinterInfo[] printers;

		@Override
		public String toString() {

			// Each element is printed through PrinterInfo.toString, which shows the printer ID and
			// its generic formats.
			return "Printers: " + Arrays.toString(printers);
		}
	}

	@Message(118)
	public static class PrintJobMessage extends PrintMessage {

		@Order(0)
		public UUID connectionID;

		@Order(1)
		public String printerID;

		@Order(2)
		public PrintFormat format;

		@Order(3)
		public String jobName;

		/**
		 * A UUID stream identifier, the same kind of key the virtual stream messages use.
		 */
		@Order(4)
		public UUID streamID;

	}

	public static enum PrintFormat {
		UNKNOWN_NATIVE, POSTSCRIPT, PCL, OPEN_XPS, MICROSOFT_XPS
	}

	public static class PrinterInfo {

		@Order(0)
		public String printerID;

		@Order(1)
		public String displayName;

		@Order(2)
		public String hardwareID;

		@Order(3)
		public String[] knownCompatibleDriverNames;

		@Order(4)
		public PrintFormat[] knownGenericFormats;

		@Override
		public String toString() {

			// A null printerID or null format array prints as "null" rather than throwing.
			return this.printerID + " (" + Arrays.toString(this.knownGenericFormats) + ")";
		}
	}

	/**
	 * Also the root of the virtual stream messages, through VirtualStreamMessage.
	 */
	public static abstract class FileMessage {

	}

	@Message(22)
	public static class ReceiveFilesMessage extends FileMessage {

	}

	@Message(69)
	public static class ReceiveFolderMessage extends FileMessage {

	}

	/**
	 * The files array is shared by the clipboard, transfer and drag start messages.
	 */
	public static abstract class VirtualFilesMessage extends FileMessage {

		public VirtualFileInfo[] files;
	}

	/**
	 * Describes one entry of a VirtualFilesMessage; the streamID is a UUID, like the key of the
	 * virtual stream messages.
	 */
	public static class VirtualFileInfo {

		@Order(0)
		public UUID streamID;

		@Order(1)
		public String filePath;

		@Order(2)
		public Date creationTime;

		@Order(3)
		public Date lastWriteTime;

		@Order(4)
		public Date lastAccessTime;

		/**
		 * A boxed Long, so sizes beyond int range fit and the size can be left null.
		 */
		@Order(5)
		public Long size;

		@Order(6)
		public Boolean isDirectory;

	}

	@Message(39)
	public static class ClipboardFilesMessage extends VirtualFilesMessage {

	}

	@Message(61)
	public static class TransferFilesMessage extends VirtualFilesMessage {

		public FileAction action;

		public TransferFilesMessage() {

		}

		/**
		 * Sets both the action and the files array inherited from VirtualFilesMessage.
		 */
		public TransferFilesMessage(FileAction action, VirtualFileInfo[] files) {

			this.action = action;
			this.files = files;
		}
	}

	@Message(36)
	public static class FileDragStartMessage extends VirtualFilesMessage {

	}

	/**
	 * Its one field is an Integer code, not an enum, like the effect in FileDragEffectMessage.
	 */
	@Message(37)
	public static class FildDragActionMessage extends FileMessage {

		public Integer action;

	}

	@Message(38)
	public static class FileDragEffectMessage extends FileMessage {

		public Integer effect;

	}

	@Message(62)
	public static class ToolboxMessage extends FileMessage {

		public ToolboxItem toolbox;

	}

	@Message(63)
	public static class ToolboxOperationMessage extends FileMessage {

		@Order(0)
		public ToolboxOperation operation;

		@Order(1)
		public String path;

		/**
		 * Used together with path, as in a MOVE operation.
		 */
		@Order(2)
		public String originalPath;

		public ToolboxOperationMessage() {

		}

		public ToolboxOperationMessage(ToolboxOperation operation, String path, String originalPath) {

			this.operation = operation;
			this.path = path;
			this.originalPath = originalPath;
		}

	}

	public static enum ToolboxOperation {
		RUN_TOOL, CREATE_DIRECTORY, MOVE, DELETE
	}

	public static class ToolboxItem {

		@Order(0)
		public ByteArraySegment image;

		@Order(1)
		public String name;

		@Order(2)
		public Boolean isDirectory;

		/**
		 * Each item can hold further ToolboxItem entries, so a toolbox forms a tree with any
		 * number of nested levels.
		 */
		@Order(3)
		public ToolboxItem[] items;

	}

	/**
	 * Like the types after it, this one extends no base here and stands alone.
	 */
	@Message(6)
	public static class ViewportMessage {

		public CoreRect bounds;

	}

	@Message(17)
	public static class ClipboardTextMessage {

		public String text;

	}

	@Message(23)
	public static class ClientChatMessage {

		@Order(0)
		public String text;

		public ClientChatMessage() {
		}

		public ClientChatMessage(String text) {

			this.text = text;
		}
	}

	@Message(104)
	public static class ChatMessage extends ClientChatMessage {

		/**
		 * Ordering restarts at 0 for the fields declared here; the inherited text field keeps its
		 * own ordering in ClientChatMessage.
		 */
		@Order(0)
		public String senderName;

		@Order(1)
		public Integer color;
	}

	/**
	 * Three Boolean switches, each of which can be null when not set.
	 */
	@Message(30)
	public static class SetCaptureMessage {

		@Order(0)
		public Boolean captureScreen;

		@Order(1)
		public Boolean captureSound;

		@Order(2)
		public Boolean allowInput;

		/**
		 * Leaves all three switches null; the three-argument constructor below sets every one.
		 */
		public SetCaptureMessage() {
		}

		/**
		 * The allowControl argument is stored in allowInput.
		 */
		public SetCaptureMessage(boolean captureScreen, boolean captureSound, boolean allowControl) {

			this.captureScreen = captureScreen;
			this.captureSound = captureSound;
			this.allowInput = allowControl;
		}
	}

	@Message(83)
	public static class ConsentMessage {

		@Order(0)
		public UUID connectionID;

		@Order(1)
		public Boolean consentOrRefuse;

		public ConsentMessage() {
		}

		/**
		 * The primitive flag is boxed, so a message built this way always carries a consent
		 * choice.
		 */
		public ConsentMessage(UUID connectionID, boolean consentOrRefuse) {

			this.connectionID = connectionID;
			this.consentOrRefuse = consentOrRefuse;
		}

	}

	/**
	 * Sixteen fields ordered from 0 to 15; the screenshot fields share the ByteArraySegment type
	 * with the hash that RequestGuestInfoMessage carries.
	 */
	@Message(86)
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

		/**
		 * As with SessionConnectionInfo.attributes, typeArgument names the enum that fills the
		 * set.
		 */
		@GenericMessageProperty(typeArgument = GuestInfoAttribute.class)
		@Order(11)
		public EnumSet<GuestInfoAttribute> attributes;

		@Order(12)
		public ByteArraySegment wakeToken;

		@Order(13)
		public ByteArraySegment screenshotContentHash;

		@Order(14)
		public String screenshotContentType;

		@Order(15)
		public ByteArraySegment screenshotContent;

	}

	/**
	 * Only CREDENTIALS_STORED is declared, so the attribute set is either empty or holds just that
	 * one value.
	 */
	public enum GuestInfoAttribute {
		CREDENTIALS_STORED
	}

	@Message(88)
	public static class WakeTokenMessage {

		public ByteArraySegment wakeToken;
	}

	@Message(90)
	public static class CommandMessage1 {

		@Order(0)
		public String text;

		@Order(1)
		public Long maxResultCharacterCount;

		@Order(2)
		public Long runCommandKillAfterMilliseconds;
	}

	/**
	 * Adds interpreterPath to the text, result limit and kill timeout that it inherits.
	 */
	@Message(119)
	public static class CommandMessage2 extends CommandMessage1 {

		public String interpreterPath;

		public CommandMessage2() {

		}

		/**
		 * Only text is set; the limits, the kill timeout and interpreterPath are left null.
		 */
		public CommandMessage2(String text) {

			this.text = text;
		}
	}

	/**
	 * Like ResetCaptureStateMessage below, it has no fields and signals by its type alone.
	 */
	@Message(19)
	public static class EndSessionMessage {

	}

	@Message(58)
	public static class ResetCaptureStateMessage {

	}

	@Message(100)
	public static class ClientAnnotationMessage {

		@Order(0)
		public AnnotationOperationType operationType;

		@Order(1)
		public AnnotationShape shape;

		@Order(2)
		public CorePoint[] points;

		@Order(3)
		public Integer strokeThickness;

		public ClientAnnotationMessage() {

		}

		/**
		 * Only operationType is set, leaving shape, points and thickness null, which suits
		 * operations that carry no geometry.
		 */
		public ClientAnnotationMessage(AnnotationOperationType operationType) {

			this.operationType = operationType;
		}

		/**
		 * Sets all four fields; strokeThickness is an Integer and may be passed as null.
		 */
		public ClientAnnotationMessage(AnnotationOperationType operationType, AnnotationShape shape, CorePoint[] points, Integer strokeThickness) {

			this.operationType = operationType;
			this.shape = shape;
			this.points = points;
			this.strokeThickness = strokeThickness;
		}

		@Override
		public String toString() {

			// Null shape or thickness print as "null", and Arrays.toString gives "null" for a
			// missing points array.
			return "Annotation: " + this.operationType + " " + this.shape + ", points: " + Arrays.toString(this.points) + ", strokeThickness: " + this.strokeThickness;
		}

	}

	/**
	 * The client annotation fields plus a color, under identifier 103 rather than 100.
	 */
	@Message(103)
	public static class AnnotationMessage extends ClientAnnotationMessage {

		public Integer color;
	}

	public static enum AnnotationOperationType {
		CLEAR, ADD, REMOVE
	}

	public static enum AnnotationShape {
		LINE, RECTANGLE, ELLIPSE
	}

	@Message(120)
	public static class LogonSessionListMessage {

		@Order(0)
		public String currentLogonSessionID;

		@Order(1)
		public LogonSessionInfo[] selectableLogonSessions;

		public LogonSessionListMessage() {

		}

		/**
		 * Leaves selectableLogonSessions null; only the current session ID is set.
		 */
		public LogonSessionListMessage(String currentLogonSessionID) {

			this.currentLogonSessionID = currentLogonSessionID;
		}
	}

	public static class LogonSessionInfo {

		@Order(0)
		public String logonSessionID;

		@Order(1)
		public String displayName;

		/**
		 * Value equality on both fields, so entries can be compared by content.
		 */
		@Override
		public boolean equals(Object obj) {

			// The same null test as the other equals methods, so a null or foreign object is
			// unequal.
			LogonSessionInfo other = Extensions.as(obj, LogonSessionInfo.class);

			return other != null && Extensions.equals(other.logonSessionID, this.logonSessionID) && Extensions.equals(other.displayName, this.displayName);
		}

		@Override
		public int hashCode() {

			// Hashes the same two fields equals compares, so equal entries give equal hashes.
			return Extensions.getCombinedHashCode(0, this.logonSessionID, this.displayName);
		}

	}

	/**
	 * Bit flags that may be ORed together into KeyboardMessage.locksActive; Unknown sits in a high
	 * bit that is kept apart from the real lock bits.
	 */
	public static interface KeyLocks {

		/**
		 * 0x08000000 is bit 27, far above the lock bits 0 to 2, so it never overlaps them.
		 */
		static final int Unknown = 0x08000000;

		static final int Caps = 0x00000001;

		static final int Num = 0x00000002;

		static final int Scroll = 0x00000004;

	}

	/**
	 * Bit flags that may be ORed together into KeyboardMessage.modifiersDown; for example, Shift
	 * plus Ctrl gives 0x3.
	 */
	public static interface KeyModifiers {

		/**
		 * Uses the same bit 27 as KeyLocks.Unknown, while the real modifiers take bits 0 to 3;
		 * Shift, Ctrl, Alt and Win together give 0xF.
		 */
		static final int Unknown = 0x08000000;

		static final int Shift = 0x00000001;

		static final int Ctrl = 0x00000002;

		static final int Alt = 0x00000004;

		static final int Win = 0x00000008;

	}

}
