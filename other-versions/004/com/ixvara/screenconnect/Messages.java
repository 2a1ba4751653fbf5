/*
 * Defines the typed messages of a screen-sharing session as plain public-field classes, grouped
 * under abstract bases for handshake, capture, input, control and file traffic. Each concrete
 * message carries a numeric messageID in its @Message annotation. Fields carry @Order indices that
 * restart at 0 in a subclass, so an index is unique only within its declaring class; a class that
 * declares a single field leaves it unannotated. Value types such as Version,
 * SessionConnectionInfo, VirtualFileInfo and ToolboxItem nest inside messages, while enums and
 * int-constant interfaces supply field values. Apart from constructors, the only methods are
 * Version parsing and formatting, value equality for session info, and toString for sound and
 * annotation messages.
 */
package com.ixvara.screenconnect;

import java.util.EnumSet;
import java.util.UUID;

public final class Messages
{
	/**
	 * Private, so this holder of nested types is never instantiated.
	 */
	private Messages() {}

	/**
	 * Empty marker base; subclasses are grouped by type only and inherit no fields or behaviour
	 * from it.
	 */
	public static abstract class HandshakeMessage
	{
	}

	public static class HelloMessage extends HandshakeMessage
	{
		/**
		 * Inherited by both hello messages; ClientHelloMessage also uses index 1 for its own
		 * clientType, because indices are counted per declaring class.
		 */
		@Order(1)
		public ByteArraySegment random;
	}

	/**
	 * Adds host name, client type, client version and an encrypted secret key to the inherited
	 * random bytes.
	 */
	@Message(messageID = 0x61)
	public static class ClientHelloMessage extends HelloMessage
	{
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
	 * Carries only the random field inherited from HelloMessage.
	 */
	@Message(messageID = 0x62)
	public static class ServerHelloMessage extends HelloMessage
	{
	}

	@Message(messageID = 0x13)
	public static class EndSessionMessage extends HandshakeMessage
	{
	}

	@Message(messageID = 0x3A)
	public static class ResetCaptureStateMessage
	{
	}

	@Message(messageID = 0x5B)
	public static class CaptureStateVersionMessage
	{
		/**
		 * Unannotated because it is the class's only field.
		 */
		public Long captureStateVersion;
	}

	@Message(messageID = 0x55)
	public static class RequestGuestInfoMessage extends HandshakeMessage
	{
		/**
		 * The hash and the two limits below are all nullable boxed values; a message built without
		 * setting them holds nulls.
		 */
		@Order(0)
		public ByteArraySegment currentScreenshotContentHash;

		@Order(1)
		public Integer screenshotMaxScalePercent;

		@Order(2)
		public Integer screenshotMaxPixelCount;
	}

	@Message(messageID = 0x02)
	public static class SessionKeyInvalidMessage extends HandshakeMessage
	{
	}

	@Message(messageID = 0x66)
	public static class SessionInfoMessage extends HandshakeMessage
	{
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
		 * Value equality over all ten fields. instanceof makes a null argument return false.
		 * Arrays.equals compares connections element by element through
		 * SessionConnectionInfo.equals, and treats two null arrays as equal but a null and an
		 * empty array as different.
		 */
		@Override
		public boolean equals(Object obj)
		{
			if (!(obj instanceof SessionInfoMessage))
				return false;

			SessionInfoMessage other = (SessionInfoMessage)obj;
			return Extensions.equals(other.screenQualityLevel, screenQualityLevel) &&
				Extensions.equals(other.soundCaptureMode, soundCaptureMode) &&
				Extensions.equals(other.monitorBlanked, monitorBlanked) &&
				Extensions.equals(other.inputBlocked, inputBlocked) &&
				Extensions.equals(other.title, title) &&
				Extensions.equals(other.screenCodecID, screenCodecID) &&
				Extensions.equals(other.soundCodecID, soundCodecID) &&
				Extensions.equals(other.currentConnectionID, currentConnectionID) &&
				Extensions.equals(other.annotationMode, annotationMode) &&
				java.util.Arrays.equals(connections, other.connections);
		}

		@Override
		public int hashCode()
		{
			// Combines the same ten fields that equals compares, so messages equal under equals
			// hash alike. The connections array is first folded into one nested combined hash over
			// its elements, then enters the outer combination as a single value.
			return Extensions.getCombinedHashCode(0, screenQualityLevel, soundCaptureMode, monitorBlanked, inputBlocked, title, screenCodecID,
				soundCodecID, currentConnectionID, annotationMode, Extensions.getCombinedHashCode(0, (Object[])connections));
		}
	}

	public static enum ClientType
	{
		UNKNOWN,
		DOT_NET_WIN_FORMS,
		JAVA_SWING,
		JAVA_ANDROID,
		MONO_TOUCH_IOS
	}

	/**
	 * One entry of SessionInfoMessage.connections. Its equals and hashCode let the element-wise
	 * array comparison in SessionInfoMessage work.
	 */
	public static class SessionConnectionInfo
	{
		@Order(0)
		public UUID connectionID;

		@Order(1)
		public ProcessType processType;

		@Order(2)
		public String participantName;

		@Order(3)
		@GenericMessageProperty(typeArgument = SessionConnectionAttribute.class)
		public EnumSet<SessionConnectionAttribute> attributes;

		@Order(4)
		public Integer color;

		/**
		 * Compares all five fields; EnumSet equality is set equality, so {RENDER_SCREEN,
		 * INPUT_SENDER} equals the same two attributes added in either order.
		 */
		@Override
		public boolean equals(Object obj)
		{
			if (!(obj instanceof SessionConnectionInfo))
				return false;

			SessionConnectionInfo other = (SessionConnectionInfo)obj;
			return Extensions.equals(other.connectionID, connectionID) &&
				Extensions.equals(other.processType, processType) &&
				Extensions.equals(other.participantName, participantName) &&
				Extensions.equals(other.attributes, attributes) &&
				Extensions.equals(other.color, color);
		}

		@Override
		public int hashCode()
		{
			return Extensions.getCombinedHashCode(0, connectionID, processType, participantName, attributes, color);
		}
	}

	/**
	 * Combined in an EnumSet, which iterates in declaration order, so inserting or reordering
	 * constants changes both iteration order and ordinal() values.
	 */
	public static enum SessionConnectionAttribute
	{
		RENDER_SCREEN,
		RENDER_ANNOTATIONS,
		RENDER_SOUND,
		CAPTURE_SCREEN,
		CAPTURE_MICROPHONE_SOUND,
		CAPTURE_SPEAKERS_SOUND,
		INPUT_SENDER,
		INPUT_RECEIVER,
		FILE_TRANSFER,
		CAN_END_SESSION,
		INPUT_BLOCKED,
		MONITOR_BLANKED,
		FAST_SCREEN_START,
		CAPTURE_REQUESTED,
		CAN_RUN_SHARED_TOOL,
		CAN_MANAGE_SHARED_TOOLBOX,
		CONTROLLER,
		REFUSED_CONSENT,
		NEEDS_CONSENT,
		ANNOTATOR
	}

	@Message(messageID = 0x60)
	public static class PingMessage extends HandshakeMessage
	{
		/**
		 * The initializer runs for every new instance, so separately constructed pings carry
		 * distinct random IDs unless the field is reassigned.
		 */
		public java.util.UUID pingID = java.util.UUID.randomUUID();
	}

	/**
	 * Session ID and process type shared by every connect and create variant below.
	 */
	public static abstract class InitiateSessionMessage extends HandshakeMessage
	{
		@Order(0)
		public java.util.UUID sessionID;

		@Order(1)
		public ProcessType processType;
	}

	public static abstract class ConnectSessionMessage extends InitiateSessionMessage
	{
	}

	@Message(messageID = 0x36)
	public static class ConnectSessionMessage4 extends ConnectSessionMessage
	{
		public ByteArraySegment accessToken;

		public ConnectSessionMessage4()
		{
		}

		/**
		 * Sets the inherited sessionID and processType directly; the no-arg form leaves all three
		 * fields null.
		 */
		public ConnectSessionMessage4(java.util.UUID sessionID, ProcessType processType, ByteArraySegment accessToken)
		{
			this.sessionID = sessionID;
			this.processType = processType;
			this.accessToken = accessToken;
		}
	}

	@Message(messageID = 0x47)
	public static class ConnectSessionMessage5 extends ConnectSessionMessage4
	{
		public String participantName;

		public ConnectSessionMessage5()
		{
		}

		public ConnectSessionMessage5(java.util.UUID sessionID, ProcessType processType, ByteArraySegment accessToken, String participantName)
		{
			// Delegates the three shared fields to ConnectSessionMessage4 and adds only the
			// participant name.
			super(sessionID, processType, accessToken);
			this.participantName = participantName;
		}
	}

	public static abstract class CreateSessionMessage extends InitiateSessionMessage
	{
	}

	@Message(messageID = 0x37)
	public static class CreateSessionMessage4 extends CreateSessionMessage
	{
		public String name;
	}

	@Message(messageID = 0x54)
	public static class CreateSessionMessage5 extends CreateSessionMessage4
	{
		public String[] customPropertyValues;

		public CreateSessionMessage5()
		{
		}

		public CreateSessionMessage5(java.util.UUID sessionID, ProcessType processType, String name, String[] customPropertyValues)
		{
			// Sets inherited fields itself, because CreateSessionMessage4 declares no constructor
			// that takes them.
			this.sessionID = sessionID;
			this.processType = processType;
			this.name = name;
			this.customPropertyValues = customPropertyValues;
		}
	}

	public static abstract class SessionInvalidMessage extends HandshakeMessage
	{
	}

	@Message(messageID = 0x0A)
	public static class SessionEndedMessage extends SessionInvalidMessage
	{
	}

	@Message(messageID = 0x33)
	public static class SessionAccessTokenInvalidMessage extends SessionInvalidMessage
	{
	}

	@Message(messageID = 0x46)
	public static class SessionForceDisconnectedMessage extends SessionInvalidMessage
	{
	}

	public static abstract class SessionWaitingMessage extends HandshakeMessage
	{
	}

	@Message(messageID = 0x03)
	public static class SessionAlreadyConnectedMessage extends SessionWaitingMessage
	{
	}

	@Message(messageID = 0x1C)
	public static class SessionNotLicensedMessage extends SessionWaitingMessage
	{
	}

	/**
	 * Four nullable components; any part not supplied stays null.
	 */
	public static class Version
	{
		@Order(0)
		public Integer major;

		@Order(1)
		public Integer minor;

		@Order(2)
		public Integer build;

		@Order(3)
		public Integer revision;

		public Version()
		{
		}

		public Version(String version)
		{
			// A null or empty string leaves all four components null.
			if (version == null || version.length() == 0)
				return;

			// Splits on runs of non-digits. For example "6.0 (Build 5)" gives ["6","0","5"]: major
			// 6, minor 0, build 5, and revision null. Parts past the fourth are ignored. A leading
			// non-digit, as in "v2.1", yields an empty first part that Integer.parseInt rejects
			// with NumberFormatException. A digit run beyond int range throws the same exception.
			String[] versionParts = version.split("\\D+");
			if (versionParts.length > 0)
				major = Integer.parseInt(versionParts[0]);

			if (versionParts.length > 1)
				minor = Integer.parseInt(versionParts[1]);

			if (versionParts.length > 2)
				build = Integer.parseInt(versionParts[2]);

			if (versionParts.length > 3)
				revision = Integer.parseInt(versionParts[3]);
		}

		@Override
		public String toString()
		{
			// %d formats a null component as "null", so new Version("1.2").toString() returns
			// "1.2.null.null".
			return String.format("%d.%d.%d.%d", major, minor, build, revision);
		}
	}

	public static abstract class CaptureMessage
	{
	}

	@Message(messageID = 0x0B)
	public static class DesktopSizeMessage extends CaptureMessage
	{
		public CoreSize size;
	}

	@Message(messageID = 0x2C)
	public static class DesktopSizeMessage2 extends DesktopSizeMessage
	{
		/**
		 * Adds per-monitor rectangles to the single size inherited from DesktopSizeMessage.
		 */
		public CoreRect[] monitorVirtualBounds;
	}

	public static abstract class ScreenMessage extends CaptureMessage
	{
	}

	@Message(messageID = 0x18)
	public static class ScreenStartMessage extends ScreenMessage
	{
		/**
		 * Both fields are boxed and stay null when unset.
		 */
		@Order(0)
		public CoreRect bounds;

		@Order(1)
		public Integer codecID;
	}

	@Message(messageID = 0x19)
	public static class ScreenDataMessage extends ScreenMessage
	{
		public ByteArraySegment data;
	}

	@Message(messageID = 0x08)
	public static class CursorMessage extends CaptureMessage
	{
		@Order(0)
		public CorePoint position;

		@Order(1)
		public Integer cursorID;
	}

	@Message(messageID = 0x09)
	public static class StandardCursorMessage extends CursorMessage
	{
		/**
		 * Adds a standard cursor ID to the inherited position and cursorID.
		 */
		public Integer standardCursorID;
	}

	@Message(messageID = 0x14)
	public static class CustomCursorMessage extends CursorMessage
	{
		/**
		 * Color image, mask image and hot spot are added to the inherited position and cursorID.
		 */
		@Order(0)
		public ByteArraySegment colorImage;

		@Order(1)
		public ByteArraySegment maskImage;

		@Order(2)
		public CorePoint hotSpot;
	}

	@Message(messageID = 0x2B)
	public static class ClientSoundMessage extends CaptureMessage
	{
		/**
		 * Constant order in SegmentPosition is FIRST, LAST, MIDDLE, so MIDDLE has ordinal 2 and
		 * does not sit between the other two.
		 */
		@Order(0)
		public SegmentPosition segmentPosition;

		@Order(1)
		public Integer frameCount;

		@Order(2)
		public ByteArraySegment frameData;
	}

	@Message(messageID = 0x5C)
	public static class SoundMessage extends ClientSoundMessage
	{
		/**
		 * Index 0 here coexists with the inherited segmentPosition at index 0, since indices are
		 * counted per class.
		 */
		@Order(0)
		public java.util.UUID streamID;

		@Override
		public String toString()
		{
			// String concatenation prints "null" for each unset field, and frameData appears
			// through ByteArraySegment's own toString.
			return "Sound message: id: " + streamID + "; position: " + segmentPosition + "; frame count: " + frameCount + "; frame data: " + frameData;
		}
	}

	public static enum SegmentPosition
	{
		FIRST,
		LAST,
		MIDDLE
	}

	public static abstract class InputMessage
	{
	}

	@Message(messageID = 0x4D)
	public static class KeyboardMessage extends InputMessage
	{
		/**
		 * Carries the key several ways at once: layout ID, hardware scan code, Windows and Java
		 * key codes, and produced characters.
		 */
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

	@Message(messageID = 0x0D)
	public static class MouseMessage extends InputMessage
	{
		public CorePoint position;

		public MouseMessage()
		{
		}

		public MouseMessage(CorePoint position)
		{
			this.position = position;
		}
	}

	@Message(messageID = 0x0E)
	public static class MouseButtonMessage extends MouseMessage
	{
		@Order(0)
		public Integer button;

		@Order(1)
		public Boolean upOrDown;

		public MouseButtonMessage()
		{
		}

		/**
		 * int and boolean arguments are autoboxed into the Integer and Boolean fields; the no-arg
		 * constructor leaves position, button and upOrDown null.
		 */
		public MouseButtonMessage(CorePoint position, int button, boolean upOrDown)
		{
			super(position);
			this.button = button;
			this.upOrDown = upOrDown;
		}
	}

	@Message(messageID = 0x0F)
	public static class MouseWheelMessage extends MouseMessage
	{
		public Integer delta;

		public MouseWheelMessage()
		{
		}

		/**
		 * Passes position to MouseMessage and boxes delta.
		 */
		public MouseWheelMessage(CorePoint position, int delta)
		{
			super(position);
			this.delta = delta;
		}
	}

	/**
	 * Disjoint bit values that combine with bitwise OR, e.g. Shift|Alt = 0x05. Test a flag with
	 * (mask & Ctrl) != 0. Unknown is bit 27, clear of the four low bits.
	 */
	public static interface KeyModifiers
	{
		int Shift = 0x01;
		int Ctrl = 0x02;
		int Alt = 0x04;
		int Win = 0x08;
		int Unknown = 0x08000000;
	}

	/**
	 * Same bit-flag scheme as KeyModifiers, e.g. Caps|Num = 0x03. Unknown uses the same high bit
	 * as in KeyModifiers.
	 */
	public static interface KeyLocks
	{
		int Caps = 0x01;
		int Num = 0x02;
		int Scroll = 0x04;
		int Unknown = 0x08000000;
	}

	public static abstract class ControlMessage
	{
	}

	@Message(messageID = 0x52)
	public static class ControlConnectionActionMessage2 extends ControlMessage
	{
		@Order(0)
		public java.util.UUID connectionID;

		@Order(1)
		public ControlConnectionAction action;

		public ControlConnectionActionMessage2()
		{
		}

		/**
		 * Either argument may be null, since both fields are reference types.
		 */
		public ControlConnectionActionMessage2(java.util.UUID connectionID, ControlConnectionAction action)
		{
			this.connectionID = connectionID;
			this.action = action;
		}
	}

	public static enum ControlConnectionAction
	{
		FORCE_DISCONNECT,
		STOP_CAPTURE,
		REQUEST_CAPTURE
	}

	@Message(messageID = 0x10)
	public static class SystemKeyCodeMessage extends ControlMessage
	{
	}

	@Message(messageID = 0x15)
	public static class RebootReconnectMessage extends ControlMessage
	{
		public Boolean safeMode;

		public RebootReconnectMessage()
		{
		}

		/**
		 * Boxes the primitive into the Boolean field. The control messages below follow the same
		 * pattern: a no-arg constructor that leaves the field null and a one-argument one that
		 * sets it.
		 */
		public RebootReconnectMessage(boolean safeMode)
		{
			this.safeMode = safeMode;
		}
	}

	@Message(messageID = 0x23)
	public static class BlankMonitorMessage extends ControlMessage
	{
		public Boolean blankOrUnblank;

		public BlankMonitorMessage()
		{
		}

		public BlankMonitorMessage(boolean blankOrUnblank)
		{
			this.blankOrUnblank = blankOrUnblank;
		}
	}

	@Message(messageID = 0x3B)
	public static class BlockInputMessage extends ControlMessage
	{
		public Boolean blockOrUnblock;

		public BlockInputMessage()
		{
		}

		public BlockInputMessage(boolean blockOrUnblock)
		{
			this.blockOrUnblock = blockOrUnblock;
		}
	}

	@Message(messageID = 0x1A)
	public static class ScreenQualityLevelMessage extends ControlMessage
	{
		public ScreenQualityLevel level;

		public ScreenQualityLevelMessage()
		{
		}

		public ScreenQualityLevelMessage(ScreenQualityLevel level)
		{
			this.level = level;
		}
	}

	@Message(messageID = 0x4B)
	public static class CredentialsActionMessage extends ControlMessage
	{
		public CredentialsAction action;

		public CredentialsActionMessage()
		{
		}

		public CredentialsActionMessage(CredentialsAction action)
		{
			this.action = action;
		}
	}

	public static enum CredentialsAction
	{
		PROMPT_FOR_STORAGE,
		SEND_TO_SCREEN
	}

	@Message(messageID = 0x5D)
	public static class SoundCaptureModeMessage extends ControlMessage
	{
		/**
		 * SoundCaptureMode values also appear in SessionInfoMessage.soundCaptureMode.
		 */
		public SoundCaptureMode mode;

		public SoundCaptureModeMessage()
		{
		}

		public SoundCaptureModeMessage(SoundCaptureMode mode)
		{
			this.mode = mode;
		}
	}

	public static enum SoundCaptureMode
	{
		Silent,
		Speakers,
		HostMicrophone,
		AllMicrophones
	}

	@Message(messageID = 0x65)
	public static class AnnotationModeMessage extends ControlMessage
	{
		/**
		 * AnnotationMode values also appear in SessionInfoMessage.annotationMode.
		 */
		public AnnotationMode mode;

		public AnnotationModeMessage()
		{
		}

		public AnnotationModeMessage(AnnotationMode mode)
		{
			this.mode = mode;
		}
	}

	public static enum AnnotationMode
	{
		Invisible,
		ViewOnly,
		HostDraw,
		AllDraw
	}

	public static abstract class FileMessage
	{
	}

	@Message(messageID = 0x16)
	public static class ReceiveFilesMessage extends FileMessage
	{
	}

	@Message(messageID = 0x45)
	public static class ReceiveFolderMessage extends FileMessage
	{
	}

	public static abstract class VirtualFileMessage extends FileMessage
	{
		/**
		 * The id is shared by the release, request-data and data messages, which tie their traffic
		 * to one virtual file.
		 */
		public java.util.UUID id;
	}

	public static abstract class VirtualFileControlMessage extends VirtualFileMessage
	{
	}

	@Message(messageID = 0x28)
	public static class ReleaseVirtualFileMessage extends VirtualFileControlMessage
	{
		public ReleaseVirtualFileMessage()
		{
		}

		public ReleaseVirtualFileMessage(java.util.UUID id)
		{
			this.id = id;
		}
	}

	@Message(messageID = 0x29)
	public static class RequestVirtualFileDataMessage extends VirtualFileControlMessage
	{
		public Long requestedPosition;

		public RequestVirtualFileDataMessage()
		{
		}

		/**
		 * The long position is boxed into the Long field; the no-arg form leaves it null.
		 */
		public RequestVirtualFileDataMessage(java.util.UUID id, long requestedPosition)
		{
			this.id = id;
			this.requestedPosition = requestedPosition;
		}
	}

	@Message(messageID = 0x2A)
	public static class VirtualFileDataMessage extends VirtualFileMessage
	{
		public ByteArraySegment data;

		public VirtualFileDataMessage()
		{
		}

		public VirtualFileDataMessage(java.util.UUID id, ByteArraySegment data)
		{
			this.id = id;
			this.data = data;
		}
	}

	public static abstract class VirtualFilesMessage extends FileMessage
	{
		/**
		 * The file list is inherited by the clipboard, transfer and drag-start messages.
		 */
		public Messages.VirtualFileInfo[] files;
	}

	public static class VirtualFileInfo
	{
		@Order(0)
		public java.util.UUID id;

		@Order(1)
		public String filePath;

		/**
		 * The three timestamps are java.util.Date values and may be null.
		 */
		@Order(2)
		public java.util.Date creationTime;

		@Order(3)
		public java.util.Date lastWriteTime;

		@Order(4)
		public java.util.Date lastAccessTime;

		@Order(5)
		public Long size;

		@Order(6)
		public Boolean isDirectory;
	}

	@Message(messageID = 0x27)
	public static class ClipboardFilesMessage extends VirtualFilesMessage
	{
	}

	@Message(messageID = 0x3D)
	public static class TransferFilesMessage extends VirtualFilesMessage
	{
		public FileAction action;

		public TransferFilesMessage()
		{
		}

		/**
		 * Sets the inherited files array along with the action.
		 */
		public TransferFilesMessage(FileAction action, VirtualFileInfo[] files)
		{
			this.action = action;
			this.files = files;
		}
	}

	@Message(messageID = 0x24)
	public static class FileDragStartMessage extends VirtualFilesMessage
	{
	}

	@Message(messageID = 0x25)
	public static class FildDragActionMessage extends FileMessage
	{
		public Integer action;
	}

	@Message(messageID = 0x26)
	public static class FileDragEffectMessage extends FileMessage
	{
		public Integer effect;
	}

	@Message(messageID = 0x3E)
	public static class ToolboxMessage extends FileMessage
	{
		public Messages.ToolboxItem toolbox;
	}

	@Message(messageID = 0x3F)
	public static class ToolboxOperationMessage extends FileMessage
	{
		@Order(0)
		public Messages.ToolboxOperation operation;

		@Order(1)
		public String path;

		@Order(2)
		public String originalPath;

		public ToolboxOperationMessage()
		{
		}

		/**
		 * Stores all three strings as given; either path may be null.
		 */
		public ToolboxOperationMessage(ToolboxOperation operation, String path, String originalPath)
		{
			this.operation = operation;
			this.path = path;
			this.originalPath = originalPath;
		}
	}

	public static enum ToolboxOperation
	{
		RUN_TOOL,
		CREATE_DIRECTORY,
		MOVE,
		DELETE
	}

	public static class ToolboxItem
	{
		@Order(0)
		public ByteArraySegment image;

		@Order(1)
		public String name;

		@Order(2)
		public Boolean isDirectory;

		/**
		 * Each item may hold child items, so a ToolboxItem forms a tree whose depth is bounded
		 * only by the data.
		 */
		@Order(3)
		public Messages.ToolboxItem[] items;
	}

	@Message(messageID = 0x06)
	public static class ViewportMessage
	{
		public CoreRect bounds;
	}

	@Message(messageID = 0x11)
	public static class ClipboardTextMessage
	{
		public String text;
	}

	@Message(messageID = 0x17)
	public static class ClientChatMessage
	{
		@Order(0)
		public String text;

		public ClientChatMessage()
		{
		}

		public ClientChatMessage(String text)
		{
			this.text = text;
		}
	}

	@Message(messageID = 0x68)
	public static class ChatMessage extends ClientChatMessage
	{
		/**
		 * Sender name and color are added to the inherited text; index 0 is reused because indices
		 * are counted per class.
		 */
		@Order(0)
		public String senderName;

		@Order(1)
		public Integer color;
	}

	@Message(messageID = 0x1E)
	public static class SetCaptureMessage
	{
		@Order(0)
		public Boolean captureScreen;

		@Order(1)
		public Boolean captureSound;

		@Order(2)
		public Boolean allowInput;

		public SetCaptureMessage()
		{
		}

		/**
		 * The allowControl argument is stored in the allowInput field.
		 */
		public SetCaptureMessage(boolean captureScreen, boolean captureSound, boolean allowControl)
		{
			this.captureScreen = captureScreen;
			this.captureSound = captureSound;
			this.allowInput = allowControl;
		}
	}

	@Message(messageID = 0x53)
	public static class ConsentMessage2
	{
		@Order(0)
		public java.util.UUID connectionID;

		@Order(1)
		public Boolean consentOrRefuse;

		public ConsentMessage2()
		{
		}

		/**
		 * Boxes consentOrRefuse into the Boolean field.
		 */
		public ConsentMessage2(java.util.UUID connectionID, boolean consentOrRefuse)
		{
			this.connectionID = connectionID;
			this.consentOrRefuse = consentOrRefuse;
		}
	}

	@Message(messageID = 0x56)
	public static class GuestInfoMessage
	{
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
		@GenericMessageProperty(typeArgument = GuestInfoAttribute.class)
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

	public static enum GuestInfoAttribute
	{
		CREDENTIALS_STORED
	}

	@Message(messageID = 0x58)
	public static class WakeTokenMessage
	{
		public ByteArraySegment wakeToken;
	}

	@Message(messageID = 0x5A)
	public static class CommandMessage
	{
		@Order(0)
		public String text;

		@Order(1)
		public Long maxResultCharacterCount;

		@Order(2)
		public Long runCommandKillAfterMilliseconds;

		public CommandMessage()
		{
		}

		/**
		 * Sets only the text; the two Long limits stay null.
		 */
		public CommandMessage(String text)
		{
			this.text = text;
		}
	}

	@Message(messageID = 0x64)
	public static class ClientAnnotationMessage
	{
		@Order(0)
		public AnnotationOperationType operationType;

		@Order(1)
		public AnnotationShape shape;

		@Order(2)
		public CorePoint[] points;

		@Order(3)
		public Integer strokeThickness;

		public ClientAnnotationMessage()
		{
		}

		public ClientAnnotationMessage(AnnotationOperationType operationType, AnnotationShape shape, CorePoint[] points, Integer strokeThickness)
		{
			this.operationType = operationType;
			this.shape = shape;
			this.points = points;
			this.strokeThickness = strokeThickness;
		}

		/**
		 * Sets only the operation type; shape, points and strokeThickness stay null.
		 */
		public ClientAnnotationMessage(AnnotationOperationType operationType)
		{
			this.operationType = operationType;
		}

		@Override
		public String toString()
		{
			// Arrays.toString prints "null" for a null points array and uses CorePoint's toString
			// for each element.
			return "Annotation: " + operationType + " " + shape + ", points: " + java.util.Arrays.toString(points) + ", strokeThickness: " + strokeThickness;
		}
	}

	@Message(messageID = 0x67)
	public static class AnnotationMessage extends ClientAnnotationMessage
	{
		public Integer color;
	}

	public static enum AnnotationOperationType
	{
		CLEAR,
		ADD,
		REMOVE
	}

	public static enum AnnotationShape
	{
		LINE,
		RECTANGLE,
		ELLIPSE
	}
}
