package qnext.peernode.video;

import com.qnext.skin.InstanceMenuItem;
import com.qnext.skin.Skin;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

import qnext.client.implement.PeerNodeAPI;
import qnext.client.user.NodeEvent;
import qnext.external.services.common.gui.util.ResourceInitializer;
import qnext.peernode.video.conference.AvcConfiguration;
import qnext.peernode.video.conference.CallStatusBase;
import qnext.peernode.video.conference.Conference;
import qnext.peernode.video.conference.ConferenceRoot;
import qnext.peernode.video.logging.AvcLog;
import qnext.peernode.video.protocol.BaseMessage;
import qnext.peernode.video.protocol.MessageCodec;
import qnext.peernode.video.protocol.PackageMessage;
import qnext.peernode.video.protocol.RequestMessage;
import qnext.services.DefaultPeerNodeMenu;
import qnext.services.api.BroadcastNode;
import qnext.services.peernode.PeerDataCallback;
import qnext.services.peernode.PeerDataRegistry;
import qnext.services.peernode.PeerDataRegistryEntry;
import qnext.services.peernode.PeerNodeWrapper;

/**
 * Video Node class. Connects serialized peer messages with the video conference implementation.
 */
public final class VideoNode
extends DefaultPeerNodeMenu
implements PeerDataCallback
{
    /**
     * Location and name of the resources xml file containing skin-specific resources for AVC.
     */
    private static final String resourcePath = "qnext/peernode/video/resource";
    private static final String resourceFile = "AVCResources.xml";

    private static final String imageEventPrefix = "Image.Event.";
    private static final String videoEventImage = imageEventPrefix + "Video";
    private static final String audioEventImage = imageEventPrefix + "Audio";
    private static final String videoEventKey = "IDS_AVC_CORE_EVENT_VIDEO";
    private static final String audioEventKey = "IDS_AVC_CORE_EVENT_AUDIO";
    private static final String videoMenuKey = "IDS_AVC_CORE_MENU_VIDEO";

    private static final String audioMenuKey = "IDS_AVC_CORE_MENU_AUDIO";

    private static final String menuPrefix = "Menu.Friend.Communication.";
    private static final String videoMenuId = menuPrefix + "VideoConference";
    private static final String audioMenuId = menuPrefix + "AudioConference";


    /* String actions constants for core actions */
    /**
     * Starts performing Audio Service
     */
    public static final String PERFORM_AUDIO = "perform.audio";
    /**
     * Starts performing Video Service
     */
    public static final String PERFORM_VIDEO = "perform.video";
    /**
     * Opens service properties
     */
    public static final String PERFORM_PROPS = "properties";
    private static final String showCommand = "show";
    private static final String showAudioCommand = showCommand + ".audio";
    private static final String showVideoCommand = showCommand + ".video";

    private static final int idleState = 0;
    private static final int activeState = 1;

    private static final String nodeKey = "node";

    /**
     * Loaded lazily by getTreeNodeImage; see iconsLoaded.
     */
    private ImageIcon videoIcon = null;
    private ImageIcon audioIcon = null;
    private boolean iconsLoaded = false;

    /**
     * Map holding configuration data, one per UID.
     */
    private final Map configurations;

    /* Current conference service state and available modes */
    private static final int modeIdle = 0;
    private static final int modeAudio = 1;
    private static final int modeVideo = 2;
    /**
     * Static, so every VideoNode instance shares one mode. setConferenceMode accepts only
     * modeIdle, modeAudio or modeVideo.
     */
    private static int conferenceMode = modeIdle;


    /**
     * Null until initialize runs. parseData, getPeerNodeAPI, actionPerformed and nodeUpdate all
     * need it to be set.
     */
    private ConferenceRoot conferenceService = null;

    static
    {
        // Load the shared GUI resources
        ResourceInitializer.load();
    }

    /**
     * Registers this node as the callback for every serializable message class, so parseData may
     * be called for them. parseData throws until initialize has created the conference service.
     */
    public VideoNode()
    {
        configurations = new HashMap();

        final Class[] serializableClasses = BaseMessage.getSerializableClasses();
        final PeerDataRegistryEntry entry = new PeerDataRegistryEntry(this, serializableClasses);
        PeerDataRegistry.addPeerDataRegistryEntry(entry);
    }

    public static int getConferenceMode()
    {
        return conferenceMode;
    }

    /**
     * Any value other than the three modes throws IllegalArgumentException and leaves the current
     * mode unchanged.
     */
    public static void setConferenceMode(int mode)
    {
        if (mode != modeIdle && mode != modeAudio && mode != modeVideo)
        {
            throw new IllegalArgumentException("Invalid conference mode: " + mode);
        }

        conferenceMode = mode;
    }

    /**
     * Utility function for parsing binary data received from a peer.
     *
     * @param sender = the client that sent the data.
     * @param buffer = the data read from the client.
     */
    public boolean parseData(final BroadcastNode sender, final Object buffer)
    {
        if (null == conferenceService)
        {
            throw new IllegalStateException("AVC service is not initialized");
        }

        return MessageCodec.handleIncoming(sender, buffer, conferenceService);
    }

    public String getName()
    {
        return "Video Conference";
    }

    @Override
    public String toString()
    {
        return this.getName();
    }

    /**
     * Requires initialize to have run; conferenceService is null before that.
     */
    public PeerNodeAPI getPeerNodeAPI()
    {
        return conferenceService.getConferenceApi();
    }

    @Override
    public void close()
    {
        // The base class is closed first. The listeners are told the conference is destroyed
        // only if initialize created a service.
        super.close();
        if (null != conferenceService)
        {
            conferenceService.notifyDestroyed();
        }
    }

    /**
     * Loads the AVC skin extension and creates the conference service.
     */
    public void initialize()
    {
        AvcLog.logDebug("Configuration", "Start initializing AVC service");

        try
        {
            // The skin extension is loaded before the conference service is created. The service
            // uses the configuration of the current client thread's UID, which is created with
            // defaults if absent.
            api.skin.loadSkinExtension(this, resourcePath + '/' + resourceFile, resourcePath);

            AvcConfiguration configuration = getConfiguration(api.getClientThreadID());
            conferenceService = new ConferenceRoot(api, this, configuration);

        }
        catch (Error e)
        {
            // Only Errors are logged here before being rethrown; exceptions propagate without this
            // log entry.
            AvcLog.logError("Configuration", "Error initializing AVC service", e);
            throw e;
        }

        AvcLog.logDebug("Configuration", "Finish initializing AVC service");
    }

    private AvcConfiguration getConfiguration(final int uid)
    {
        AvcConfiguration configuration;

        // Lookup and insert share one lock, so concurrent callers for the same UID get the same
        // configuration object. The method never returns null. The int UID is boxed to an Integer
        // key.
        synchronized (configurations)
        {
            configuration = (AvcConfiguration) configurations.get(uid);

            if (null == configuration)
            {
                AvcLog.logDebug("Configuration", "Use default configuration for UID: " + uid);
                configuration = new AvcConfiguration(api);
                configurations.put(uid, configuration);
            }
        }
        return configuration;
    }

    /**
     * Gets configuration data for specific UID, using default configuration if necessary.
     */
    public String getConfigurationData(final int uid)
    {
        // Reading data for an unknown UID creates and stores a default configuration.
        final String data = getConfiguration(uid).getData();

        // The check avoids building the message string when configuration logging is off.
        if (AvcLog.isLoggable("Configuration"))
        {
            AvcLog.logDebug("Configuration", "Save configuration [" + uid + "]: " + data);
        }

        return data;
    }

    /**
     * Sets configuration for specific UID, creating default configuration if necessary.
     */
    public void setConfigurationData(final int uid, final String data)
    {
        if (AvcLog.isLoggable("Configuration"))
        {
            AvcLog.logDebug("Configuration", "Load configuration [" + uid + "]: " + data);
        }

        getConfiguration(uid).setData(data);
    }

    /**
     * Performs a conference action for the given node.
     *
     * @param senderUid the UID of the node.
     * @param action    the command to perform.
     */
    public void actionPerformed(final int senderUid, final String action)
    {
        // Both states are read once here; only the member check further down reads the services
        // again.
        final int callState = conferenceService.getSubscriber().getCallStatus();

        final int conferenceState = conferenceService.getConference().getStatus();

        int newMode = modeIdle;
        // With neither a call nor a conference, the static mode is reset and the default
        // parameters are reapplied before the request is handled.
        if (callState == CallStatusBase.STATUS_CLEAR && conferenceState == Conference.STATUS_CLEAR)
        {
            /*
             * No call and no conference: reset the mode and apply the default parameters.
             */
            setConferenceMode(modeIdle);
            conferenceService.getCaptureManager().setParams(getConfiguration(api.getClientThreadID()).getDefaultParams());
        }
        else if (conferenceState == Conference.STATUS_CLOSING || callState == CallStatusBase.STATUS_CLOSING)
        {
            // Requests arriving in either of these states are dropped with only a debug log.
            AvcLog.logDebug("Node", "Conference is still closing - ignoring request");
            return;
        }

        PeerNodeWrapper node = api.getNode(senderUid);

        // Senders that are unknown or are not Qnext clients take a restricted path. Only
        // show.audio and show.video (case-insensitive) and actions starting with properties are
        // accepted; anything else throws.
        if (node == null || !node.isQnextClient())
        {
            /*
             * Show commands open the conference, starting it in the given mode if none is active.
             */
            if (action.equalsIgnoreCase(showAudioCommand) || action.equalsIgnoreCase(showVideoCommand))
            {
                // A show command starts a conference, in the mode it names, only if none is
                // active. Command 6 is sent either way.
                if (getConferenceMode() == modeIdle)
                {
                    if (action.equalsIgnoreCase(showAudioCommand))
                    {
                        newMode = modeAudio;
                    }
                    else
                    {
                        newMode = modeVideo;
                    }
                    setConferenceMode(newMode);
                    conferenceService.getCaptureManager().setParams(getConfiguration(api.getClientThreadID()).getDefaultParams());
                    conferenceService.getConferenceListener().onConferenceAction(AVCEventConference.ACTION_CREATED);
                }

                conferenceService.getConferenceListener().onConferenceAction(AVCEventConference.ACTION_BRING_TO_FORONT);
            }
            else if (action.startsWith(PERFORM_PROPS))
            {
                //this is the properties command
                conferenceService.getConferenceListener().onConferenceAction(AVCEventConference.ACTION_SHOW_PROPERTIES);
            }
            else
            {
                // Unlike the Qnext client path below, an unknown action here is an error.
                throw new IllegalArgumentException("Invalid uid or command");
            }
            return;
        }

        // Comparisons are case-insensitive. perform.audio while video is active, or perform.video
        // while audio is active, only sends command 6 and leaves the mode and the members
        // unchanged.
        if (action.equalsIgnoreCase(PERFORM_AUDIO))
        {
            if (getConferenceMode() == modeVideo)
            {
                AvcLog.logDebug("Node", "Request Audio, but current Video is active");
                conferenceService.getConferenceListener().onConferenceAction(AVCEventConference.ACTION_BRING_TO_FORONT);
                return;
            }
            setConferenceMode(modeAudio);
        }
        else if (action.equalsIgnoreCase(PERFORM_VIDEO))
        {
            if (getConferenceMode() == modeAudio)
            {
                AvcLog.logDebug("Node", "Request Video, but current Audio is active");
                conferenceService.getConferenceListener().onConferenceAction(AVCEventConference.ACTION_BRING_TO_FORONT);
                return;
            }
            setConferenceMode(modeVideo);
        }
        else if (action.equalsIgnoreCase(showCommand))
        {
            // A plain show with no active conference does nothing. show.audio and show.video from
            // a Qnext client fall to the final else and are ignored.
            if (getConferenceMode() == modeIdle)
            {
                AvcLog.logDebug("Node", "Request Show, but there is No active conference");
                return;
            }
        }
        else if (action.startsWith(PERFORM_PROPS))
        {
            //this is the properties command
            conferenceService.getConferenceListener().onConferenceAction(AVCEventConference.ACTION_SHOW_PROPERTIES);
            return;
        }
        else
        {
            // Unrecognised actions from a Qnext client are ignored without logging.
            return;
        }

        /*
         * Only the perform actions go on to add the node as a conference member.
         */
        if (action.equalsIgnoreCase(showCommand))
        {
            // A show with an active conference returns here without sending any command.
            return;
        }

        // The sender is added when the guard accepts members or when the call manager has no
        // active node. In the latter case command 0 is sent first.
        final boolean conferenceIdle = (conferenceService.getSubscriber().getConference() == null);
        final boolean freeToAccept = conferenceService.getConference().isController();

        if (freeToAccept || conferenceIdle)
        {
            if (conferenceIdle)
            {
                conferenceService.getConferenceListener().onConferenceAction(AVCEventConference.ACTION_CREATED);
            }

            AvcLog.logDebug("Node", "Try to Add Conference Member: " + senderUid + " on action: " + action);

            conferenceService.getConference().addParticipant(senderUid, action);
        }

        // ACTION_BRING_TO_FORONT is sent even when the member was not added.
        conferenceService.getConferenceListener().onConferenceAction(AVCEventConference.ACTION_BRING_TO_FORONT);
    }

    /**
     * Handles the video and audio conference menu items.
     */
    public void actionPerformed(final ActionEvent e)
    {
        // The source must be a menu item built by createNodeMenu, whose node client property holds
        // the UID as an Integer.
        InstanceMenuItem mi = (InstanceMenuItem) e.getSource();

        final int senderUid = ((Integer) mi.getClientProperty(nodeKey)).intValue();

        Skin skin = api.skin.getSkin();

        String action = "";

        // IDs 0 and 1 are the last arguments given to constructMenuItem in createNodeMenu. Any
        // other ID leaves action empty, and nothing happens.
        switch (skin.skinMenu.getMenuItemID(mi))
        {
            case 1: // perform audio
                action = PERFORM_AUDIO;
                break;
            case 0: // perform video
                action = PERFORM_VIDEO;
                break;
        }

        if (action.length() != 0)
        {
            actionPerformed(senderUid, action);
        }
    }

    /**
     * Adds the video and audio conference items to the node menu of an online Qnext client.
     *
     * @param menu the menu displayed by the client.
     * @param uid  the uid associated with the selected client.
     */
    public void createNodeMenu(final JComponent menu, final int uid)
    {
        // The UID must resolve to a node. Items are added only for online Qnext clients.
        final PeerNodeWrapper node = api.getNode(uid);

        if (node.isQnextClient() && node.isOnline())
        {
            Skin skin = api.skin.getSkin();
            final String videoMenuText = skin.findStringTableEntry(videoMenuKey);
            // The UID is stored on the item so actionPerformed(ActionEvent) can route the click
            // back to this node.
            skin.skinMenu.constructMenuItem(videoMenuId, videoMenuText, this, menu, 0)
                    .putClientProperty(nodeKey, uid);

            final String audioMenuText = skin.findStringTableEntry(audioMenuKey);
            skin.skinMenu.constructMenuItem(audioMenuId, audioMenuText, this, menu, 1)
                    .putClientProperty(nodeKey, uid);
        }
    }

    /**
     * The event is activated on the main buddy panel. If the event was created with data parsed by this peer node,
     * the action for its requested mode is performed.
     *
     * @param senderUid the uid associated with the selected client.
     * @param e         the event that has been activated.
     * @return true if the event was handled.
     */
    public boolean eventActivated(final int senderUid, final NodeEvent e)
    {
        // Any BaseMessage counts as handled and returns true, even if actionPerformed then ignores
        // the request. Data other than a RequestMessage with an audio or video mode maps to show.
        if (e.getData() instanceof BaseMessage)
        {
            final int mode = getRequestedMode(e);
            final String action;
            if (mode == modeAudio)
            {
                action = PERFORM_AUDIO;
            }
            else if (mode == modeVideo)
            {
                action = PERFORM_VIDEO;
            }
            else
            {
                action = showCommand;
            }

            actionPerformed(senderUid, action);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * State of the node has been changed.
     *
     * @param senderUid the uid of the node whose state changed.
     * @param online    whether the node is online.
     */
    public void nodeUpdate(final int senderUid, final boolean online)
    {
        // Only offline transitions are handled. The member is removed only while the guard accepts
        // members. The call manager is moved to state 7 only if its current node ID is this
        // sender.
        if (!online)
        {
            if (conferenceService.getConference().isController())
            {
                conferenceService.getConference().removeParticipant(senderUid);
            }

            if (conferenceService.getSubscriber().getControllerUid() == senderUid)
            {

                conferenceService.getSubscriber().endCall(PackageMessage.END_CALL);
            }
        }
    }

    /**
     * Returns the requested conference mode for specified NodeEvent.
     *
     * @param e - the NodeEvent.
     * @return the requested mode: modeAudio, modeVideo or modeIdle in case of an error.
     */
    private static int getRequestedMode(final NodeEvent e)
    {
        final Object data = e.getData();

        // Only a RequestMessage carries a mode. Other data yields modeIdle without logging; an
        // unknown mode yields modeIdle with an error log.
        if (data instanceof RequestMessage)
        {
            final int mode = ((RequestMessage) data).getMode();

            if (mode == modeAudio || mode == modeVideo)
            {
                return mode;
            }

            AvcLog.logError("Node", "Unknown requested mode: " + mode);
        }

        return modeIdle;
    }

    /**
     * @return the icon associated with the event.
     */
    @Override
    public Icon getTreeNodeImage(int senderUid, final NodeEvent e)
    {
        // Icons are looked up once, on the first call. iconsLoaded is set even if a lookup threw,
        // so that icon stays null and null is returned for it afterward.
        if (!iconsLoaded)
        {
            try
            {
                videoIcon = Skin.findImage(videoEventImage);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();

            }

            try
            {
                audioIcon = Skin.findImage(audioEventImage);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            iconsLoaded = true;
        }

        final int mode = getRequestedMode(e);

        if (mode == modeAudio)
        {
            return audioIcon;
        }
        if (mode == modeVideo)
        {
            return videoIcon;
        }

        // Events without an audio or video request fall back to the base class; getEventName and
        // getPerformCommand do the same.
        return super.getTreeNodeImage(senderUid, e);
    }

    /**
     * Gets the name of the event associated with this node.
     *
     * @return the name of the event associated with this node.
     */
    @Override
    public String getEventName(int senderUid, NodeEvent e)
    {
        final int mode = getRequestedMode(e);

        if (mode == modeAudio)
        {
            return (api.skin.getSkin().findStringTableEntry(audioEventKey, true));
        }
        if (mode == modeVideo)
        {
            return (api.skin.getSkin().findStringTableEntry(videoEventKey, true));
        }

        return super.getEventName(senderUid, e);
    }

    /**
     * Gets the action to perform for the mode requested by the event.
     *
     * @param senderUid the UID of the node.
     * @param e         the event.
     * @return the action to perform for the specified event.
     */
    @Override
    public String getPerformCommand(int senderUid, NodeEvent e)
    {
        final int mode = getRequestedMode(e);

        if (mode == modeAudio)
        {
            return PERFORM_AUDIO;
        }
        if (mode == modeVideo)
        {
            return PERFORM_VIDEO;
        }

        return super.getPerformCommand(senderUid, e);
    }
}
