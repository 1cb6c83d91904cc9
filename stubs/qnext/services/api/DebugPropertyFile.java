/*
 * Stand-in for the host client's debug settings file: plain working replacement, not the real
 * implementation.
 */
package qnext.services.api;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The properties of &lt;name&gt;.properties in the working folder.
 */
public class DebugPropertyFile
{
    private final Properties properties = new Properties();

    /**
     * @throws IOException when the file is absent or unreadable.
     */
    public DebugPropertyFile(String name) throws IOException
    {
        try (InputStream in = new FileInputStream(name + ".properties"))
        {
            properties.load(in);
        }
    }

    /**
     * @return the value, or null when absent.
     */
    public String getProperty(String key)
    {
        return properties.getProperty(key);
    }
}
