/*
 * Exposes configuration as one string that callers can read and replace.
 */
package qnext.peernode.video;

public interface ConfigurationData
{
    public abstract String getData();

    public abstract void setData(String data);
}
