package qnext.peernode.video.settings;

import com.qnext.common.dialog.base.BasicSkinDialog;
import com.qnext.skin.FrameItem;
import com.qnext.skin.InstanceCheckBox;
import com.qnext.skin.InstanceComboBox;
import com.qnext.skin.InstanceQuery;
import com.qnext.skin.SkinDialog;
import com.qnext.skin.SkinWindow;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Collection;
import java.util.Iterator;

import javax.media.CaptureDeviceInfo;

import qnext.peernode.video.logging.AvcLog;
import qnext.services.api.SkinAPI;

/**
 * The AVC options dialog.
 *
 */
public final class AvcOptionsDialog extends BasicSkinDialog
{
  //------------------------------  Media types ----------------------------------------------------------------------
  /** The media type: video*/
  public static final int TYPE_VIDEO = 1;

  /** The media type: audio*/
  public static final int TYPE_AUDIO = 2;
  //------------------------------------------------------------------------------------------------------------------

  //------------------------------  Quality levels -------------------------------------------------------------------
  /** The quality level: low*/
  public static final int QUALITY_LOW = 0;
  /** The quality level: medium*/
  public static final int QUALITY_MEDIUM = 1;
  //------------------------------------------------------------------------------------------------------------------

  //------------------------------ Default values --------------------------------------------------------------------
  private static final boolean ALLOW_DEFAULT = true;
  private static final boolean DISABLED_DEFAULT = false;
  //------------------------------------------------------------------------------------------------------------------

  //------------------------------ Frame IDs and path ----------------------------------------------------------------
  private static final String FRAME_ID = "AVCOptions";
  /**
   * XML_FILE builds the extension path below; getXMLFile returns XML_FILE_NAME, which holds the
   * same value.
   */
  private static final String XML_FILE = FRAME_ID + ".xml";
  private static final String RESOURCE_PATH = "qnext/peernode/video/resource";
  //------------------------------------------------------------------------------------------------------------------

  //------------------------------ Skin command -----------------------------------------
  private static final String XML_FILE_NAME = FRAME_ID + ".xml";
  private static final String AUTO_ANSWER_CMD = "AutoAnswer";
  private static final String RING_OUT_CMD = "RingOut";
  private static final String SHOW_LOCAL_CMD = "ShowLocal";
  private static final String SHOW_LOCAL_THUMB_CMD = "ShowLocalThumb";
  private static final String VIDEO_ENABLE_CMD = "VideoEnable";
  private static final String VIDEO_DEVICES_CMD = "VideoDevices";
  private static final String VIDEO_QUALITY_CMD = "VideoQuality";
  private static final String AUDIO_ENABLE_CMD = "AudioEnable";
  private static final String AUDIO_DEVICES_CMD = "AudioDevices";
  private static final String ADVANCED_CMD = "Advanced";
  private static final String CLOSE_CANCEL_CMD = "Close.Cancel";
  private static final String CLOSE_OK_CMD = "Close.Ok";
  //-------------------------------------------------------------------------------------

  //------------------------------ Skin IDs -----------------------------------------
  /** The ID for the auto answer check box component*/
  private static final String AUTO_ANSWER_ID = AUTO_ANSWER_CMD;
  /** The ID for the ring-out check box component*/
  private static final String RING_OUT_ID = RING_OUT_CMD;
  /** The ID for the show local check box component*/
  private static final String SHOW_LOCAL_ID = SHOW_LOCAL_CMD;
  /** The ID for the show local thumb check box component*/
  private static final String SHOW_LOCAL_THUMB_ID = SHOW_LOCAL_THUMB_CMD;
  /** The ID for the video enable check box component*/
  private static final String VIDEO_ENABLE_ID = VIDEO_ENABLE_CMD;
  /** The ID for the audio enable check box component*/
  private static final String AUDIO_ENABLE_ID = AUDIO_ENABLE_CMD;
  /** The ID for the video devices combo box component*/
  private static final String VIDEO_DEVICES_ID = VIDEO_DEVICES_CMD;
  /** The ID for the video quality combo box component*/
  private static final String VIDEO_QUALITY_ID = VIDEO_QUALITY_CMD;
  /** The ID for the audio devices combo box component*/
  private static final String AUDIO_DEVICES_ID = AUDIO_DEVICES_CMD;
  /** The ID for the advanced button*/
  private static final String ADVANCED_ID = ADVANCED_CMD;
  //-------------------------------------------------------------------------------------

  //------------------------------  Skin components ------------------------------------------------------------------
  // The combo box components
  private InstanceComboBox videoDevicesBox;
  /**
   * This and the other two boxes stay null until initGUI runs, so setters that touch them depend
   * on that order.
   */
  private InstanceComboBox videoQualityBox;
  private InstanceComboBox audioDevicesBox;
  //-------------------------------------------------------------------------------------------------------------------

  //------------------------------ Local variables -------------------------------------------------------------------
  // Local copies of GUI states
  private boolean autoAnswer = DISABLED_DEFAULT;
  private boolean ringOut = DISABLED_DEFAULT;
  private boolean showLocal = ALLOW_DEFAULT;
  private boolean showLocalThumb = ALLOW_DEFAULT;

  private boolean videoEnabled = ALLOW_DEFAULT;
  private String videoDevice = null;
  private int videoQualityLevel = QUALITY_MEDIUM;

  private boolean audioEnabled = ALLOW_DEFAULT;
  private String audioDevice = null;

  /**
   * Stays 0 unless the OK button closed the dialog, which sets it to 1.
   */
  private int closeResult = 0;
  //-------------------------------------------------------------------------------------------------------------------

  //------------------------------  Init and First Use  --------------------------------------------------------------
  /**
   * Creates the AVC options dialog.
   *
   *
   * @param skinAPI the skin API
   * @param parentWindow the parent window
   */
  public AvcOptionsDialog(SkinAPI skinAPI, Component parentWindow)
  {
    super(skinAPI, parentWindow);
    prepareShowable();
  }
  //-------------------------------------------------------------------------------------------------------------------

  /**
   * Returns the XML file for the options dialog.
   *
   *
   * @return the XML file for the options dialog
   */
  protected String getXMLFile()
  {
    return XML_FILE_NAME;
  }

  /**
   * Returns the frame ID for the options dialog.
   *
   *
   * @return the frame ID for the options dialog
   */
  protected String getFrameID()
  {
    return FRAME_ID;
  }

  /**
   * Returns the default size of the dialog; none is given.
   *
   *
   * @return null
   */
  protected Dimension getDefaultSize()
  {
    return null;
  }
  //-------------------------------------------------------------------------------------------------------------------

  //------------------------------  Skin components ------------------------------------------------------------------

  /**
   * Finds and initializes the combo box components.
   *
   */
  private void findComboBoxes()
  {
    videoDevicesBox = (InstanceComboBox) findSkinComponent(VIDEO_DEVICES_CMD, InstanceComboBox.class);
    videoQualityBox = (InstanceComboBox) findSkinComponent(VIDEO_QUALITY_CMD, InstanceComboBox.class);
    audioDevicesBox = (InstanceComboBox) findSkinComponent(AUDIO_DEVICES_CMD, InstanceComboBox.class);
  }
  //-------------------------------------------------------------------------------------------------------------------

  /**
   * Parses the action command, sent by the skin.
   *
   *
   * @param component the skin component, sent the command
   * @param split the splitted command
   * @param lastIndex the last valid index for the splitted command
   */
  protected void parseAction(InstanceQuery component, String[] split, int lastIndex)
  {
    // The command needs at least three parts: split[1] names the frame and split[2] the component.
    if(lastIndex < 2 || split.length < 3)
    {
      return; // Invalid input
    }

    // Frame names match case-insensitively; commands aimed at any other frame are ignored here.
    if(false == FRAME_ID.equalsIgnoreCase(split[1]))
    {
      return; // Belongs to other dialog
    }

    if(null == split[2])
    {
      return; // Invalid input
    }

    final String COMPONENT_ID = split[2];

    AvcLog.logDebug("Gui", "AVCOptions: parseAction cmd: " + COMPONENT_ID);

    // AVC options
    if(AUTO_ANSWER_CMD.equalsIgnoreCase(COMPONENT_ID))
    {
      // The cast assumes the skin sends this command only from a check box; any other component
      // type throws ClassCastException.
      setAutoAnswer(((InstanceCheckBox) component).isSelected());
    }
    else if(RING_OUT_CMD.equalsIgnoreCase(COMPONENT_ID))
    {
      setRingOut(((InstanceCheckBox) component).isSelected());
    }
    else if(SHOW_LOCAL_CMD.equalsIgnoreCase(COMPONENT_ID))
    {
      setShowLocal(((InstanceCheckBox) component).isSelected());
    }
    else if(SHOW_LOCAL_THUMB_CMD.equalsIgnoreCase(COMPONENT_ID))
    {
      setShowLocalThumb(((InstanceCheckBox) component).isSelected());
    }
    else if(VIDEO_ENABLE_CMD.equalsIgnoreCase(COMPONENT_ID))
    {
      setTypeEnabled(TYPE_VIDEO, ((InstanceCheckBox) component).isSelected());
    }
    else if(VIDEO_DEVICES_CMD.equalsIgnoreCase(COMPONENT_ID))
    {
      final InstanceComboBox COMBO_BOX = (InstanceComboBox) component;
      setDevice(TYPE_VIDEO, (String) COMBO_BOX.getSelectedItem());
      // The tooltip shows the full name of the chosen device.
      COMBO_BOX.setToolTipText((String) COMBO_BOX.getSelectedItem());
    }
    else if(VIDEO_QUALITY_CMD.equalsIgnoreCase(COMPONENT_ID))
    {
      // The quality combo holds FrameItem entries whose value is the quality level, and
      // setQualityLevel rejects values other than 0, 1 and 2.
      final FrameItem QUALITY_ITEM = (FrameItem) ((InstanceComboBox) component).getSelectedItem();
      setQualityLevel(TYPE_VIDEO, QUALITY_ITEM.getValue());
    }
    else if(AUDIO_ENABLE_CMD.equalsIgnoreCase(COMPONENT_ID))
    {
      setTypeEnabled(TYPE_AUDIO, ((InstanceCheckBox) component).isSelected());
    }
    else if(AUDIO_DEVICES_CMD.equalsIgnoreCase(COMPONENT_ID))
    {
      final InstanceComboBox COMBO_BOX = (InstanceComboBox) component;
      setDevice(TYPE_AUDIO, (String) COMBO_BOX.getSelectedItem());
      COMBO_BOX.setToolTipText((String) COMBO_BOX.getSelectedItem());
    }

    // Close options
    else if(CLOSE_OK_CMD.equalsIgnoreCase(COMPONENT_ID) || CLOSE_CANCEL_CMD.equalsIgnoreCase(COMPONENT_ID) )
    {
      // Both close buttons land here; only OK yields a close result of 1.
      setCloseResult(COMPONENT_ID);
    }

    else if(ADVANCED_CMD.equalsIgnoreCase(COMPONENT_ID))
    {
       // Nothing to do
    }
    else
    {
      AvcLog.logWarn("Gui", "Unknown skin cmd: " + COMPONENT_ID);
    }
  }
  //-------------------------------------------------------------------------------------------------------------------

  //------------------------------  Helper methods -------------------------------------------------------------------
  /**
   * Fires encapsulated skin state command.
   *
   *
   * @param cmd the skin state command
   * @param state the state of the skin state command
   */
  private void fireBooleanState(String cmd, boolean state)
  {
    fireStateAction(cmd, String.valueOf(state));
  }

  /**
   * Fires skin state command.
   *
   *
   * @param cmd the skin state command
   * @param state the state of the skin state command
   */
  private void fireStateAction(String cmd, String state)
  {
    // For example, cmd "AutoAnswer" with state "true" gives "AVCOptions.AutoAnswer=true".
    final String STATE_CMD = FRAME_ID + "." + cmd + "=" + state;
    AvcLog.logDebug("Gui", "AVCOptions: Fire state: " + STATE_CMD);
    final SkinDialog DIALOG = getSkinDialog();
    DIALOG.getSkin().performStateAction(DIALOG, STATE_CMD);
  }

  /**
   * Finds a skin component of this frame.
   *
   *
   * @param cmd the component name within the frame
   * @param type the expected class of the component
   *
   * @return the found component
   */
  private InstanceQuery findSkinComponent(String cmd, Class type)
  {
    if(null == cmd)
    {
      throw new NullPointerException();
    }

    final SkinWindow FRAME = getSkinDialog().getSkinContentPane();
    // Components are named with the frame prefix, e.g. "AVCOptions.VideoDevices".
    final String COMP = FRAME_ID + "." + cmd;
    final InstanceQuery INSTANCE = FRAME.findComponent(COMP, type);
    if(null == INSTANCE)
    {
      throw new IllegalStateException("Cannot find skin component: " + COMP + "; from class: " + type);
    }

    // The class must match exactly; a subclass of the expected type is rejected.
    if(false == type.equals(INSTANCE.getClass()))
    {
      throw new IllegalStateException("Found: " + INSTANCE.getClass() + "; Expected: " + type);
    }

    return INSTANCE;
  }

  /**
   * Checks if given type is valid.
   *
   *
   * @param type the type to be checked
   *
   */
  private void checkType(int type)
  {
    if(TYPE_VIDEO != type && TYPE_AUDIO != type)
    {
      throw new IllegalArgumentException("Invalid type: " + type);
    }
  }
  //-------------------------------------------------------------------------------------------------------------------

  /**
   * Sets AV enabled.
   *
   *
   * @param type the video or audio type
   * @param enabled specifies AV enabled state. The values are TRUE or FALSE
   *
   * @exception IllegalArgumentException when given inavlid AV type
   */
  public void setTypeEnabled(int type, boolean enabled)
  {
    checkType(type);
    // The state is echoed to the skin before the field is stored, so the skin and the field agree
    // even when the call comes from the skin itself.
    fireBooleanState(TYPE_VIDEO == type ? VIDEO_ENABLE_CMD : AUDIO_ENABLE_CMD, enabled);
    if(TYPE_VIDEO == type)
    {
      videoEnabled = enabled;
    }
    else
    {
      audioEnabled = enabled;
    }
  }

  /**
   * Checks if AV is enabled or disbled.
   *
   *
   * @param type the video or audio type
   *
   * @return TRUE if enabled FALSE if disabled
   *
   * @exception IllegalArgumentException when given inavlid AV type
   */
  public boolean isTypeEnabled(int type)
  {
    checkType(type);
    return TYPE_VIDEO == type ? videoEnabled : audioEnabled;
  }

  /**
   * Sets the quality level for the selected AV type.
   *
   *
   * @param type the video type
   * @param quality the quality level for the selected AV type
   *
   * @exception IllegalArgumentException when specified quality is invalid
   *
   * @see #QUALITY_LOW
   * @see #QUALITY_MEDIUM
   */
  public void setQualityLevel(int type, int quality)
  {
    // Before initGUI the box is null and the call is dropped without validating type or quality.
    if(null == videoQualityBox)
    {
      return;
    }

    if(TYPE_VIDEO != type)
    {
      throw new IllegalArgumentException("Invalid type: " + type);
    }

    // Level 2 is accepted although no constant names it.
    if(QUALITY_LOW != quality && QUALITY_MEDIUM != quality && 2 != quality)
    {
      throw new IllegalArgumentException("Invalid quality level: " + quality);
    }

    // The stored level changes only if the combo holds an item with exactly this value; otherwise
    // the previous level stays. For example, asking for 2 when the combo holds only 0 and 1 leaves
    // the level at 1 and logs a warning.
    for(int ii = 0; ii < videoQualityBox.getItemCount(); ii++)
    {
      final FrameItem ITEM = (FrameItem) videoQualityBox.getItemAt(ii);
      final int ITEM_QUALITY = ITEM.getValue();
      if(quality == ITEM_QUALITY)
      {
        videoQualityLevel = ITEM_QUALITY;
        videoQualityBox.setSelectedItem(ITEM);
        break;
      }
    }

    if(videoQualityLevel != quality)
    {
      AvcLog.logWarn("Gui", "Cannot select exact quality [" + type + "]: " + quality + ". Wil be used: " + videoQualityLevel);
    }
    else
    {
      AvcLog.logDebug("Gui", "Selected quality: " + quality);
    }
  }

  /**
   * Returns the current quality level for the selected AV type.
   *
   *
   * @param type the video type
   *
   * @return the current quality level for the selected AV type
   * @exception IllegalArgumentException when specified AV type is invalid
   */
  public int getQualityLevel(int type)
  {
    // Only video has a quality level; audio is rejected.
    if(TYPE_VIDEO != type)
    {
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return videoQualityLevel;
  }

  /**
   * Sets the list of available devices for the selected AV type.
   *
   *
   * @param type the video or audio type. The values are VIDEO_TYPE or AUDIO_TYPE
   * @param devices the list of available devices for the selected AV type. Each element of the list is instance from
   * JMF CaptureDeviceInfo
   *
   * @exception IllegalArgumentException when specified inavlid AV type
   *
   * @see CaptureDeviceInfo
   */
  public void setDeviceList(int type, Collection devices)
  {
    checkType(type);
    final InstanceComboBox COMBO = TYPE_VIDEO == type ? videoDevicesBox : audioDevicesBox;
    // The old entries are cleared first, so a null or empty collection leaves the combo empty,
    // while the stored device name is not touched.
    COMBO.removeAllItems();
    if(null == devices || devices.size() <= 0)
    {
      AvcLog.logWarn("Gui", "List with devices is empty [ " + type + "]");
      return;
    }

    final Iterator IT = devices.iterator();
    while(IT.hasNext())
    {
      final CaptureDeviceInfo DEVICE_INFO = (CaptureDeviceInfo)IT.next();
      // Null entries are skipped; the combo holds device names only, so setDevice must be given a
      // name, not a CaptureDeviceInfo.
      if(null == DEVICE_INFO)
      {
        AvcLog.logWarn("Gui", "Invalid device: " + DEVICE_INFO);
        continue;
      }
      COMBO.addItem(DEVICE_INFO.getName());
    }
  }

  /**
   * Sets selected device for the selected AV type. If the device cannot be selected, the call is ignored.
   *
   *
   * @param type the video or audio type. The values are VIDEO_TYPE or AUDIO_TYPE
   * @param device selected device for the selected AV type
   *
   * @exception IllegalArgumentException when specified inavlid AV type
   */
  public void setDevice(int type, String device)
  {
    checkType(type);
    final InstanceComboBox COMBO = TYPE_VIDEO == type ? videoDevicesBox : audioDevicesBox;
    // The selection is read back after setting it, so a name missing from the list leaves the
    // stored device unchanged; device must be non-null for the comparison below.
    COMBO.setSelectedItem(device);
    if(false == device.equals(COMBO.getSelectedItem()))
    {
      AvcLog.logWarn("Gui", "Cannot select device [" + type + "]: " + device);
      return;
    }

    // The field is updated only after the combo has accepted the selection.
    if(TYPE_VIDEO == type)
    {
      videoDevice = device;
    }
    else
    {
      audioDevice = device;
    }
    AvcLog.logDebug("Gui", "Selected device [" + type + "]: " + device);
  }

  /**
   * Returns selected device for the selected AV type or null if none is selected.
   *
   *
   * @param type the video or audio type. The values are VIDEO_TYPE or AUDIO_TYPE
   * @return selected device for the selected AV type or null if none is selected
   * @exception IllegalArgumentException when specified inavlid AV type
   */
  public String getDevice(int type)
  {
    checkType(type);
    return TYPE_VIDEO == type ? videoDevice : audioDevice;
  }
  //-------------------------------------------------------------------------------------------------------------------

  /**
   * Sets AutoAnswer.
   *
   *
   * @param state specifies AutoAnswer state. The values are TRUE or FALSE
   */
  public void setAutoAnswer(boolean state)
  {
    fireBooleanState(AUTO_ANSWER_CMD, state);
    autoAnswer = state;
  }

  /**
   * Checks if AutoAnswer is set or not.
   *
   *
   * @return TRUE if AutoAnswer is set
   */
  public boolean isAutoAnswer()
  {
    return autoAnswer;
  }

  /**
   * Sets RingOut.
   *
   *
   * @param state specifies RingOut state. The values are TRUE or FALSE
   */
  public void setRingOut(boolean state)
  {
    fireBooleanState(RING_OUT_CMD, state);
    ringOut = state;
  }

  /**
   * Checks if RingOut is set or not.
   *
   *
   * @return TRUE if RingOut is set
   */
  public boolean isRingOut()
  {
    return ringOut;
  }

  /**
   * Sets ShowLocal.
   *
   *
   * @param state specifies ShowLocal state. The values are TRUE or FALSE
   */
  public void setShowLocal(boolean state)
  {
    fireBooleanState(SHOW_LOCAL_CMD, state);
    showLocal = state;
    // Rule kept by these two setters: the thumbnail is never on while local view is off. Turning
    // local view off also turns the thumbnail off.
    if(false == showLocal && true == showLocalThumb)
    {
      setShowLocalThumb(false);
    }
  }

  /**
   * Sets ShowLocalThumb.
   *
   *
   * @param state specifies ShowLocalThumb state. The values are TRUE or FALSE
   */
  public void setShowLocalThumb(boolean state)
  {
    // Turning the thumbnail on first turns local view on. The mutual calls end after one step,
    // since each inner call sees the condition already satisfied.
    if(true == state && false == showLocal)
    {
      setShowLocal(true);
    }

    fireBooleanState(SHOW_LOCAL_THUMB_CMD, state);
    showLocalThumb = state;
  }

  /**
   * Checks if ShowLocal is set or not.
   *
   *
   * @return TRUE if ShowLocal is set
   */
  public boolean isShowLocal()
  {
    return showLocal;
  }

  /**
   * Checks if ShowLocalThumb is set or not.
   *
   *
   * @return TRUE if ShowLocalThumb is set
   */
  public boolean isShowLocalThumb()
  {
    return showLocalThumb;
  }
  //-------------------------------------------------------------------------------------------------------------------

  /**
   * Returns state OK or Cancel. The state is corresponding to button that closes the options dialog.
   *
   *
   * @return state OK or Cancel. The state is corresponding to button that closes the options dialog
   */
  public int getCloseResult()
  {
    return closeResult;
  }
  //-------------------------------------------------------------------------------------------------------------------

  private void resetDefaults()
  {

  }

  /**
   * Updates the close result: 1 for OK, 0 otherwise.
   *
   *
   * @param id the button ID
   */
  private void setCloseResult(String id)
  {
    // Any ID other than OK, including cancel, yields 0.
    closeResult = CLOSE_OK_CMD.equalsIgnoreCase(id) ? 1 : 0;
  }
  //-------------------------------------------------------------------------------------------------------------------


  /**
   * Initializes GUI components.
   */
  @Override
  protected void initGUI()
  {
    // The skin components exist only after the base class has built the GUI, so the lookups must
    // follow this call.
    super.initGUI();
    findComboBoxes();
  }

  /**
  * Loads skin extension.
  *
  *
  * @param path the path to the skin extension
  */
  protected void loadSkinExtension(String path)
  {
    // The extension is loaded once per frame ID; later dialogs reuse the already-registered frame.
    if(true == getSkinAPI().getUtility().frameExists(FRAME_ID))
    {
      return;
    }

    // With the constants here this gives "qnext/peernode/video/resource/AVCOptions.xml"; the slash
    // is added only when the path lacks one.
    final String EXT_FILE = RESOURCE_PATH + (RESOURCE_PATH.endsWith("/") ? "" : "/") + XML_FILE;
    // A null result from the skin API counts as a failed load.
    if(null == getSkinAPI().loadSkinExtension(this, EXT_FILE, RESOURCE_PATH))
    {
      throw new IllegalStateException("Cannot load skin file: " + EXT_FILE);
    }
  }
}
