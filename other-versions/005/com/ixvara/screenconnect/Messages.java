package com.ixvara.screenconnect;

import java.util.Date;
import java.util.UUID;

/**
 * Holds the message types and the constant sets their fields use. Every messageID in this file is
 * distinct, so a new message type needs an unused number.
 */
public final class Messages 
{
    private Messages() {}

    @Message(messageID = 14)
    public static class MouseButtonMessage extends MouseMessage 
    {
        public MouseButtonMessage(){}
        
        /**
         * The no-argument constructor leaves every boxed field null; this one fills all three,
         * passing position up to MouseMessage.
         */
        public MouseButtonMessage(CorePoint position, int button, boolean upOrDown)
        {
            super(position);
            this.button = button;
            this.upOrDown = upOrDown;
        }

        @Order(0)
        public Integer button;

        @Order(1)
        public Boolean upOrDown;
    }

    /**
     * operation is a plain Integer, so nothing here limits it to the ToolboxOperation values.
     */
    @Message(messageID = 63)
    public static class ToolboxOperationMessage extends FileMessage 
    {

        public ToolboxOperationMessage(){}
        
        public ToolboxOperationMessage(int operation, String path, String originalPath)
        {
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

    /**
     * Plain int constants that match the Integer type of ToolboxOperationMessage.operation;
     * nothing checks that a stored value is one of them.
     */
    public interface ToolboxOperation 
    {
        public static final int RunTool = 0;
        public static final int CreateDirectory = 1;
        public static final int Move = 2;
        public static final int Delete = 3;
    }

    @Message(messageID = 17)
    public static class ClipboardTextMessage 
    {
        public String text;
    }

    @Message(messageID = 60)
    public static class ChatMessage2 extends ChatMessage 
    {
        @Order(0)
        public Integer senderProcessType;

        @Order(1)
        public String senderName;
    }

    @Message(messageID = 15)
    public static class MouseWheelMessage extends MouseMessage 
    {	
    	public MouseWheelMessage(){}
    	
    	public MouseWheelMessage(CorePoint position, int delta)
        {
            super(position);
            this.delta = delta;
        }

        public Integer delta;
    }

    @Message(messageID = 26)
    public static class ScreenQualityLevelMessage extends ControlMessage
    {
    	public ScreenQualityLevelMessage(){}
    	
        public ScreenQualityLevelMessage(int level)
        {
            this.level = level;
        }

        public Integer level;
    }

    /**
     * Concrete, with its own messageID, and also the base of StandardCursorMessage and
     * CustomCursorMessage, which carry different IDs.
     */
    @Message(messageID = 8)
    public static class CursorMessage extends CaptureMessage 
    {
        @Order(0)
        public CorePoint position;

        @Order(1)
        public Integer cursorID;
    }

    @Message(messageID = 39)
    public static class ClipboardFilesMessage extends VirtualFilesMessage
    {
    }

    @Message(messageID = 6)
    public static class ViewportMessage 
    {
        public CoreRect bounds;
    }

    @Message(messageID = 37)
    public static class FildDragActionMessage extends FileMessage 
    {
        public Integer action;
    }

    @Message(messageID = 35)
    public static class BlankMonitorMessage extends ControlMessage 
    {
    	public BlankMonitorMessage(){}
    	
    	public BlankMonitorMessage(boolean blankOrUnblank)
        {
            this.blankOrUnblank = blankOrUnblank;
        }
    	
        public Boolean blankOrUnblank;
    }

    @Message(messageID = 59)
    public static class BlockInputMessage extends ControlMessage 
    {
        public BlockInputMessage(){}
        
        public BlockInputMessage(boolean blockOrUnblock)
        {
            this.blockOrUnblock = blockOrUnblock;
        }

        public Boolean blockOrUnblock;
    }

    @Message(messageID = 75)
    public static class CredentialsActionMessage extends ControlMessage 
    {
        public CredentialsActionMessage(){}
        
        public CredentialsActionMessage(int action)
        {
            this.action = action;
        }

        public Integer action;
    }

    public interface CredentialsAction 
    {
        public static final int PromptForStorage = 0;
        public static final int SendToScreen = 1;
    }

    @Message(messageID = 36)
    public static class FileDragStartMessage extends VirtualFilesMessage
    {
    	
    }

    /**
     * Single-bit flags that combine with |. For example, Caps | Scroll = 0x5. Unknown sits well
     * above the others, at bit 27.
     */
    public interface KeyLocks
    {
        public static final int Caps = 0x00000001;
        public static final int Num = 0x00000002;
        public static final int Scroll = 0x00000004;
        public static final int Unknown = 0x08000000;
    }

    /**
     * Same layout as KeyLocks. For example, Ctrl | Alt = 0x6, and Unknown uses the same bit 27.
     */
    public interface KeyModifiers 
    {
    	public static final int Shift = 0x00000001;
        public static final int Ctrl = 0x00000002;
        public static final int Alt = 0x00000004;
        public static final int Win = 0x00000008;
        public static final int Unknown = 0x08000000;
    }

    @Message(messageID = 43)
    public static class SoundMessage extends CaptureMessage 
    {
        @Order(0)
        public Integer segmentPosition;

        @Order(1)
        public Integer frameCount;

        @Order(2)
        public ByteBuffer frameData;
    }

    /**
     * Recursive: items holds nested ToolboxItem values, so one root describes a whole tree.
     */
    public static class ToolboxItem 
    {
        @Order(0)
        public ByteBuffer image;

        @Order(1)
        public String name;

        @Order(2)
        public Boolean isDirectory;

        @Order(3)
        public ToolboxItem[] items;
    }

    @Message(messageID = 40)
    public static class ReleaseVirtualFileMessage extends VirtualFileControlMessage
    {
    	public ReleaseVirtualFileMessage(){}
    	
        /**
         * id is the field inherited from VirtualFileMessage; super() leaves it unset until the
         * next line.
         */
        public ReleaseVirtualFileMessage(UUID id)
        {
            super();
            this.id = id;
        }
    }

    @Message(messageID = 30)
    public static class SetCaptureMessage 
    {
    	public SetCaptureMessage(){}
    	public SetCaptureMessage(boolean captureScreen, boolean captureSound, boolean allowInput)
        {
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

    @Message(messageID = 9)
    public static class StandardCursorMessage extends CursorMessage 
    {
        public Integer standardCursorID;
    }

    @Message(messageID = 22)
    public static class ReceiveFilesMessage extends FileMessage
    {
    }

    @Message(messageID = 61)
    public static class TransferFilesMessage extends VirtualFilesMessage
    {
    	public TransferFilesMessage(){}
    	
        /**
         * files is inherited from VirtualFilesMessage; action is boxed and may be null.
         */
        public TransferFilesMessage(Integer action, VirtualFileInfo[] files)
        {
            this.action = action;
            this.files = files;
        }
    	
    	
        public Integer action;
    }

    /**
     * Base for messages that carry a list of VirtualFileInfo entries. Nothing here rejects a null
     * or empty array.
     */
    public abstract static class VirtualFilesMessage extends FileMessage 
    {
        public VirtualFileInfo[] files;
    }

    public abstract static class VirtualFileControlMessage extends VirtualFileMessage
    {
    }

    /**
     * Base for messages about a single virtual file, identified by id.
     */
    public abstract static class VirtualFileMessage extends FileMessage
    {
        public UUID id;
    }

    /**
     * Every field is boxed and may stay null. size is a Long, so sizes above Integer.MAX_VALUE
     * fit.
     */
    public static class VirtualFileInfo 
    {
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
     * In ScreenRenderer, codecID selects the decoder and bounds is passed to each render target's
     * acquireBits.
     */
    @Message(messageID = 24)
    public static class ScreenStartMessage extends ScreenMessage 
    {
        @Order(0)
        public CoreRect bounds;

        @Order(1)
        public Integer codecID;
    }

    /**
     * Carries one buffer of encoded screen bytes for the decoder chosen by the most recent
     * ScreenStartMessage.
     */
    @Message(messageID = 25)
    public static class ScreenDataMessage extends ScreenMessage 
    {
        public ByteBuffer data;
    }

    @Message(messageID = 38)
    public static class FileDragEffectMessage extends FileMessage 
    {
        public Integer effect;
    }

    @Message(messageID = 20)
    public static class CustomCursorMessage extends CursorMessage 
    {
        @Order(0)
        public ByteBuffer colorImage;

        @Order(1)
        public ByteBuffer maskImage;

        @Order(2)
        public CorePoint hotSpot;
    }

    @Message(messageID = 46)
    public static class SoundLevelMessage extends ControlMessage 
    {
    	public SoundLevelMessage(){}

    	public SoundLevelMessage(boolean onOrOff)
        {
            this.onOrOff = onOrOff;
        }
        
        public Boolean onOrOff;
    }

    @Message(messageID = 41)
    public static class RequestVirtualFileDataMessage extends VirtualFileControlMessage
    {
        public RequestVirtualFileDataMessage(){}
        
        /**
         * The position is a long, so offsets past Integer.MAX_VALUE can be requested.
         */
        public RequestVirtualFileDataMessage(UUID id, long position)
        {
            super();
            this.id = id;
            this.requestedPosition = position;
        }

        public Long requestedPosition;
    }

    /**
     * Has its own messageID and is also the base of the button and wheel messages.
     */
    @Message(messageID = 13)
    public static class MouseMessage extends InputMessage
    {
    	public MouseMessage(){}

    	public MouseMessage(CorePoint position)
        {
            this.position = position;
        }
    	
        public CorePoint position;
    }

    @Message(messageID = 42)
    public static class VirtualFileDataMessage extends VirtualFileMessage
    {
    	public VirtualFileDataMessage(){}

    	public VirtualFileDataMessage(UUID id, ByteBuffer data)
        {
            super();
            this.id = id;
            this.data = data;
        }    	
    	
        public ByteBuffer data;
    }

    @Message(messageID = 11)
    public static class DesktopSizeMessage extends CaptureMessage 
    {
        public CoreSize size;
    }

    /**
     * Adds one rectangle per monitor to the size inherited from DesktopSizeMessage.
     */
    @Message(messageID = 44)
    public static class DesktopSizeMessage2 extends DesktopSizeMessage 
    {
        public CoreRect[] monitorBounds;
    }

    @Message(messageID = 77)
    public static class KeyboardMessage2 extends InputMessage
    {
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

    @Message(messageID = 2)
    public static class SessionKeyInvalidMessage extends SystemMessage 
    {
    }

    @Message(messageID = 19)
    public static class EndSessionMessage extends SystemMessage 
    {
    }

    @Message(messageID = 16)
    public static class SystemKeyCodeMessage extends ControlMessage 
    {
    }

    /**
     * Common base of ScreenStartMessage and ScreenDataMessage; ScreenRenderer queues items of this
     * type.
     */
    public abstract static class ScreenMessage extends CaptureMessage 
    {
    }

    public abstract static class CaptureMessage 
    {
    }

    @Message(messageID = 23)
    public static class ChatMessage 
    {
    	public ChatMessage(){}
    	
        public ChatMessage(String text)
        {
            this.text = text;
        }    	
    	
        @Order(0)
        public String text;
    }

    @Message(messageID = 70)
    public static class SessionForceDisconnectedMessage extends SessionInvalidMessage
    {
    }

    @Message(messageID = 21)
    public static class RebootReconnectMessage extends ControlMessage 
    {
        public RebootReconnectMessage(){}
    	
        public RebootReconnectMessage(boolean safeMode)
        {
            this.safeMode = safeMode;
        }

        public Boolean safeMode;
    }

    @Message(messageID = 3)
    public static class SessionAlreadyConnectedMessage extends SessionWaitingMessage 
    {
    }

    public abstract static class SessionWaitingMessage extends SystemMessage 
    {
    }

    @Message(messageID = 10)
    public static class SessionEndedMessage extends SessionInvalidMessage 
    {
    }

    @Message(messageID = 28)
    public static class SessionNotLicensedMessage extends SessionWaitingMessage 
    {
    }

    @Message(messageID = 53)
    public static class SecureChannelMessage extends SystemMessage 
    {
    	public SecureChannelMessage(){}
        /**
         * Wraps the given array in a ByteBuffer for encryptedKey.
         */
        public SecureChannelMessage(byte[] encryptedKey)
        {
            this.encryptedKey = new ByteBuffer(encryptedKey);
        }

        public ByteBuffer encryptedKey;
    }

    @Message(messageID = 51)
    public static class SessionAccessTokenInvalidMessage extends SessionInvalidMessage
    {
    }

    @Message(messageID = 58)
    public static class ResetCaptureStateMessage extends SystemMessage 
    {
    }

    @Message(messageID = 78)
    public static class ConsentMessage
    {
    	public ConsentMessage(){}
    	/**
    	 * isConsent is stored as consentOrRefuse: true for consent, false for refusal.
    	 */
    	public ConsentMessage(int connectionID,boolean isConsent)
    	{
    		this.connectionID=connectionID;
    		this.consentOrRefuse=isConsent;
    	}
    	
    	@Order(0)
    	public Integer connectionID;
    	@Order(1)
    	public Boolean consentOrRefuse;
    	
    }
    @Message(messageID = 67)
    public static class SessionConnectionsChangedMessage2 extends SystemMessage 
    {
        @Order(0)
        public Integer currentConnectionID;

        @Order(1)
        public SessionConnectionInfo2[] connections;
    }

    /**
     * Single-bit long flags that combine with |. 0x2 and 0x10 are not assigned. For example,
     * RenderScreen | CaptureScreen = 0x9, and NeedsConsent is bit 18.
     */
    public interface SessionConnectionAttributes 
    {
    	public static final long None = 0x0000000000000000L;
        public static final long RenderScreen = 0x0000000000000001L;
        public static final long RenderSound = 0x0000000000000004L;
        public static final long CaptureScreen = 0x0000000000000008L;
        public static final long CaptureSound = 0x0000000000000020L;
        public static final long InputSender = 0x0000000000000040L;
        public static final long InputReceiver = 0x0000000000000080L;
        public static final long FileTransfer = 0x0000000000000100L;
        public static final long CanEndSession = 0x0000000000000200L;
        public static final long InputBlocked = 0x0000000000000400L;
        public static final long MonitorBlanked = 0x0000000000000800L;
        public static final long FastScreenStart = 0x0000000000001000L;
        public static final long CaptureRequested = 0x0000000000002000L;
        public static final long CanRunSharedTool = 0x0000000000004000L;
        public static final long CanManageSharedToolbox = 0x0000000000008000L;
        public static final long Controller = 0x0000000000010000L;
        public static final long RefusedConsent=0x0000000000020000L;
        public static final long NeedsConsent=0x0000000000040000L;
    }

    public static class SessionConnectionInfo2 
    {
        @Order(0)
        public Integer connectionID;

        @Order(1)
        public Integer processType;

        @Order(2)
        public String name;

        /**
         * A Long, wide enough for the long flags in SessionConnectionAttributes.
         */
        @Order(3)
        public Long attributes;
        

    }

    @Message(messageID = 55)
    public static class CreateSessionMessage4 extends CreateSessionMessage 
    {

        public CreateSessionMessage4(){}
        
        public CreateSessionMessage4(UUID sessionID, ProcessType processType, String name)
        {
            this.sessionID = sessionID;
            // processType is sent as the enum ordinal, so reordering the ProcessType constants
            // changes the number sent.
            this.processType = processType.ordinal();
            this.name = name;
        }

        public String name;
    }

    public abstract static class CreateSessionMessage extends InitiateSessionMessage 
    {
    }
    @Message(messageID = 71)
    public static class ConnectSessionMessage5 extends ConnectSessionMessage4 
    {

        public ConnectSessionMessage5(){}
        
        public ConnectSessionMessage5(UUID sessionID, ProcessType processType, ByteBuffer accessToken, String participantName)
        {
            // The superclass constructor fills sessionID, processType and accessToken; only
            // participantName is set here.
            super(sessionID, processType, accessToken);
            this.participantName = participantName;
        }

        public String participantName;
    }
    @Message(messageID = 54)
    public static class ConnectSessionMessage4 extends ConnectSessionMessage 
    {

        public ConnectSessionMessage4(){}
        
        public ConnectSessionMessage4(UUID sessionID, ProcessType processType, ByteBuffer accessToken)
        {
        	this.sessionID = sessionID;
            // Stored as the ordinal, so reordering the ProcessType constants changes this value.
            this.processType = processType.ordinal();
            this.accessToken = accessToken;
        }

        public ByteBuffer accessToken;
    }

    public abstract static class ConnectSessionMessage extends InitiateSessionMessage 
    {
    }

    /**
     * Shared by the create and connect messages; the subclass constructors fill sessionID and
     * processType.
     */
    public abstract static class InitiateSessionMessage extends SystemMessage 
    {
        @Order(0)
        public UUID sessionID;

        @Order(1)
        public Integer processType;
    }

    @Message(messageID = 66)
    public static class ScreenCodecMessage extends SystemMessage 
    {
        public Integer codecID;
    }

    @Message(messageID = 62)
    public static class ToolboxMessage extends FileMessage
    {
        public ToolboxItem toolbox;
    }

    @Message(messageID = 65)
    public static class ClientTypeMessage extends SystemMessage
    {
    	public ClientTypeMessage(){}

    	public ClientTypeMessage(long clientType)
        {
            this.type = clientType;
        }
        
        
        public Long type;
    }

    /**
     * Sequential values, not bit flags like SessionConnectionAttributes, so they must not be
     * combined.
     */
    public interface ClientType 
    {
    	public static final long Unknown = 0x0000000000000000L;
        public static final long DotNetWinForms = 0x0000000000000001L;
        public static final long JavaSwing = 0x0000000000000002L;
        public static final long Android = 0x0000000000000003L;
        public static final long MonoTouchIos = 0x0000000000000004L;
    }

    @Message(messageID = 69)
    public static class ReceiveFolderMessage extends FileMessage
    {
    }

    @Message(messageID = 68)
    public static class HostConnectionActionMessage extends ControlMessage
    {        
    	@Order(0)
        public Integer connectionID;

        @Order(1)
        public Integer action;
        
        public HostConnectionActionMessage(){}

    	/**
    	 * The sessionConnectionID parameter is stored as connectionID.
    	 */
    	public HostConnectionActionMessage(int sessionConnectionID, int action)
        {
    		this.connectionID = sessionConnectionID;
            this.action = action;
        }       
    }

    public interface ControlConnectionAction 
    {
        public static final int ForceDisconnect = 0;
        public static final int StopCapture = 1;
        public static final int RequestCapture = 2;
    }

    @Message(messageID = 57)
    public static class VersionMessage extends SystemMessage 
    {
    	public VersionMessage(){}

    	public VersionMessage(Version version)
        {
            this.version = version;
        }
    	
        public Version version;
    }

    /**
     * Four boxed parts; any part the text does not supply stays null.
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
        
        public Version(){}

        public Version(String text)
        {	
        	// Null or empty text leaves all four parts null.
        	if(text==null||text.length()==0) return;
        	// split takes a regex, so the dot must be escaped. "10.4" gives major 10 and minor 4,
        	// with build and revision null. Parts past the fourth are ignored. A non-numeric or
        	// empty part, as in "1..2", makes parseInt throw NumberFormatException.
        	String[] parts=text.split("\\.");
        	if(parts.length>0) major=Integer.parseInt(parts[0]);
        	if(parts.length>1) minor=Integer.parseInt(parts[1]);
        	if(parts.length>2) build=Integer.parseInt(parts[2]);
        	if(parts.length>3) revision=Integer.parseInt(parts[3]);
        }
    }

    public abstract static class SessionInvalidMessage extends SystemMessage 
    {
    }

    /**
     * The abstract bases from here on have no fields; they only group message types.
     */
    public abstract static class SystemMessage 
    {
    }

    public abstract static class ControlMessage 
    {
    }

    public abstract static class InputMessage 
    {
    }

    public abstract static class FileMessage 
    {
    }

}
