/*
 * Checked exception whose message comes from a fixed table indexed by an integer type code.
 */
package qnext.peernode.video.exception;

public class CaptureException extends AVCException {
	
	public static final int UNKNOWN          = 0;
	public static final int DEFAULT          = UNKNOWN;
	public static final int DEVICE_NOT_FOUND = 1;
	public static final int FORMAT_NOT_FOUND = 2;
	public static final int FORMAT_ERROR     = FORMAT_NOT_FOUND;
	
	private static final String[] MESSAGES = {
		"CaptureException: Unknown",
		"CaptureException: Device not found",
		"CaptureException: Format not found"
	};
	
	public CaptureException(int type) {
		super(messageFor(type));
	}
	
	private static String messageFor(int type) {
		// Codes outside 0 to 2 fall back to DEFAULT, so type 7 yields the unknown message instead
		// of an out-of-bounds index.
		if ((type > FORMAT_NOT_FOUND) || (type < UNKNOWN)) {
			type = DEFAULT;
		}
		return MESSAGES[type];
	}

}
