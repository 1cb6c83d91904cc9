/*
 * Checked exception base for the video code, built from a message or a cause.
 */
package qnext.peernode.video.exception;

public class AVCException extends Exception {

	public AVCException(String message) {
		super(message);
	}

	public AVCException(Throwable cause) {
		super(cause);
	}
	
	
}
