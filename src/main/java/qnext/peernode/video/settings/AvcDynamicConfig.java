package qnext.peernode.video.settings;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import qnext.external.services.common.errors.ErrorHandler;
import qnext.external.services.config.dynamic.base.AbstractDynamicConfig;
import qnext.external.services.config.dynamic.base.ConfigException;
import qnext.services.api.DebugPropertyFile;

public final class AvcDynamicConfig extends AbstractDynamicConfig implements AVCConfig
{
  /**
   * Only these keys are read; properties in the file under any other key are ignored.
   */
  private static final Map DEFAULTS = new HashMap();

  static
  {
    // GENERIC
    DEFAULTS.put("avc.dynamic.control.mode", new Integer(0));

    // MEASURE NET
    DEFAULTS.put("avc.measure.data.min", new Integer(200 * 1024)); // Minimum preferred data size to transfer
    DEFAULTS.put("avc.measure.time.min", new Integer(10 * 1000)); // Minimum preferred transfer time
    DEFAULTS.put("avc.measure.points.capacity", new Integer(500)); // Maximum recorded data items
    DEFAULTS.put("avc.measure.points.min", new Integer(200));  // Minimum recorded data items
    DEFAULTS.put("avc.measure.points.lower.cut", new Integer(2)); // Lower data cut interval in percent
    DEFAULTS.put("avc.measure.points.upper.cut", new Integer(2)); // Upper data cut interval in percent
    DEFAULTS.put("avc.measure.time.report.min", new Integer(8 * 1000)); // Minimum preferred time before reporting

    // MANAGE
    DEFAULTS.put("avc.manage.interval.process", new Integer(90 * 1000)); // Minimum processing interval
    DEFAULTS.put("avc.manage.percent.delta.bw", new Integer(80)); // Percent BW difference
    DEFAULTS.put("avc.manage.percent.change.bw", new Integer(50)); // Percent BW change
    DEFAULTS.put("avc.manage.range.data.analysis", new Integer(5)); // Max data points to analyze
    DEFAULTS.put("avc.manage.capacity.data.queue", new Integer(20)); // Max size of the data queues
    DEFAULTS.put("avc.manage.num.failed.boosts.max", new Integer(3)); // Max number of failed boosts
    DEFAULTS.put("avc.manage.limit.speed.upload", new Integer(-1)); // Upload speed limit

    // Blacklist
    DEFAULTS.put("avc.blacklist.num.calls", new Integer(5));
    // These products are 60000 and 600000.
    DEFAULTS.put("avc.blacklist.time.interval", new Integer(1 * 60 * 1000));
    DEFAULTS.put("avc.blacklist.item.timeout", new Integer(10 * 60 * 1000));
  }

  private static AVCConfig instance = null;

  /**
   * Constructor defaults configuration.
   */
  private AvcDynamicConfig()
  {
    super(DEFAULTS);
  }

  /**
   * Constructor using property file for configuration. A copy of DEFAULTS is initialized, with values found in the
   * property file replacing the defaults.
   *
   * @param fileProperties the property file
   */
  private AvcDynamicConfig(DebugPropertyFile fileProperties) throws IOException
  {
    // The map starts empty and is filled key by key below, so every key of DEFAULTS is offered
    // exactly once.
    super(new HashMap(DEFAULTS.size()));

    final Iterator ENTRIES = DEFAULTS.entrySet().iterator();
    while(ENTRIES.hasNext())
    {
      Map.Entry entry = (Map.Entry) ENTRIES.next();
      String id = (String) entry.getKey();

      // A value from the file replaces the default; the default is passed to parseValue along with
      // the text.
      String file_value = fileProperties.getProperty(id);
      Object value = entry.getValue();
      if(null != file_value)
      {
        value = parseValue(file_value, entry.getValue());
      }

      try
      {
        // A rejected value is reported and the loop goes on with the next key.
        setValue(id, value);
      }
      catch(ConfigException ee)
      {
        ErrorHandler.handleError(ee, ErrorHandler.ErrorLevel.DEFAULT);
      }
    }
  }

  @Override
  protected void applyConfig(Map config) throws ConfigException
  {

  }

  /**
   * Synchronized, so concurrent first calls create a single instance that is then shared.
   */
  public static synchronized AVCConfig getInstance()
  {
    if(null == instance)
    {
      try
      {
        DebugPropertyFile configFile = new DebugPropertyFile("avc_dynamic");
        instance = new AvcDynamicConfig(configFile);
      }
      catch(Exception ee)
      {
        // Any failure while reading the property file falls back to the defaults alone, and the
        // exception is not reported.
        instance = new AvcDynamicConfig();
      }
    }

    return instance;
  }
}
