/*
 * Stand-in for the host client's plug-in menu type: plain working replacement, not the real
 * implementation.
 */
package qnext.client.implement;

/**
 * Marks a plug-in that adds its items to the host's menus.
 */
public interface PeerNodeMenu
{
}
