/*
 * Stand-in for the host client's roster event: plain working replacement, not the real
 * implementation.
 */
package qnext.client.events;

/**
 * A change in the host's roster.
 */
public class PeerEvent
{
}
