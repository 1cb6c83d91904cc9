/*
 * Joins EntryController and EntryCallback into one interface for one implementer.
 */
package qnext.peernode.video.entry;

public interface EntryVideoHost extends EntryController, EntryCallback{}
