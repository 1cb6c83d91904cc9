/*
 * Identifier type that adds nothing beyond the raw Comparable ordering it extends.
 */
package qnext.peernode.video;

public interface IAVCUid extends Comparable{

}
