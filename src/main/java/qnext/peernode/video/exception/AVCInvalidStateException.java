/*
 * Subtype of AVCException that is built only from a message string.
 */
package qnext.peernode.video.exception;

public class AVCInvalidStateException extends AVCException {

	public AVCInvalidStateException(String message) {
		super(message);
	}
	
}
