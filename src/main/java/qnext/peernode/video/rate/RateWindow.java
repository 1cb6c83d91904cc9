package qnext.peernode.video.rate;

import qnext.external.services.data.structures.queue.BoundedQueue;
import qnext.peernode.video.protocol.ReportMessage;

/**
 * Keeps track of bandwidth states for uploading, downloading, and controlling.
 * Estimates the current rates for all 3 states by averaging over a certain
 * number of data samples. Can also keep track of the number of consecutive
 * state increases, and the latest controlling rate value.
 */
public class RateWindow {

    /* =======================================
	 * Constants
	 =======================================*/

	public static final int UPLOAD     = 0;
    public static final int DOWNLOAD   = 1;
    public static final int CONTROLLER = 2;
	
	
    /* ========================================
	 * Attributes
	 ========================================*/

    private final int windowSize;

	private final BoundedQueue uploads;
	private final BoundedQueue downloads;
	private final BoundedQueue controllers;	
	
	/**
	 * Set by setLatest and by type 3 reports; an empty report sets it back to null.
	 */
	private BandwidthStats latest = null;
	/**
	 * Starts as UPLOAD, so the first CONTROLLER state resets increases rather than incrementing
	 * it.
	 */
	private int lastType = UPLOAD;
	private int increases = 0;
    
    
	/* ========================================
	 * Construction
	 ========================================*/

    /**
     * Creation.
     * @param window The number of data samples to consider for rate estimation.
     * @param capacity The maximum number of data samples to keep.
     */
    public RateWindow(int window, int capacity) {
        windowSize = window;
        uploads = new BoundedQueue(capacity);
        downloads = new BoundedQueue(capacity);
        controllers = new BoundedQueue(capacity);
    }
    

    /* =======================================
	 * Usage
	 =======================================*/

    public int getIncreases() {
        return increases;
    }
    
	/**
	 * The latest reported controller rate, or null.
	 */
	public BandwidthStats getLatest() {
	    return latest;
	}
	
	/**
	 * Stores a new latest controller rate.
	 */
	public void setLatest(BandwidthStats latest) {
	    this.latest = latest;
	}

	/**
	 * Counts CONTROLLER states that directly follow a DOWNLOAD state; the
	 * count is reset by any other CONTROLLER state and by two DOWNLOAD states
	 * in a row.
	 * @param type The rate type to track. Can be either UPLOAD, DOWNLOAD, or CONTROLLER.
	 */
    public void recordState(int type) {
	    if (type == CONTROLLER) {
	        if (lastType == DOWNLOAD) {
                increases++;
	        } else {
	            increases = 0;
	        }
	    } else if (type == DOWNLOAD) {
            if (lastType == DOWNLOAD) {
                increases = 0;
            }
        }
	    lastType = type;
	}
	
	/**
	 * Clears current recorded data.
	 */
	public synchronized void reset() {
		// Only the sample queues are cleared; latest, lastType and increases keep their values.
		uploads.clear();
		downloads.clear();
		controllers.clear();
	}
	
	/**
	 * Stores per-participant controller speed.
	 */
	public synchronized void addController(BandwidthStats controller) {
	    controllers.add(controller);
	}
	
	/**
	 * Processes a reported bandwidth metric.
	 */
	public synchronized void handle(ReportMessage msg) {
		// Report types other than 1 to 3 are ignored. Controller reports only replace latest and
		// never enter the controllers queue, which addController alone fills.
		switch (msg.getType()) {
		case 1: // upload rate
			uploads.add(msg.getData());
			break;
		case 2: // download rate
			downloads.add(msg.getData());
			break;
		case 3: // controller rate
		    latest = msg.getData();
		    if (latest.isEmpty()) {
		        latest = null;
		    }
			break;
		}
	}

	/**
	 * Returns the last stored upload rate.
	 */
	public synchronized BandwidthStats lastUpload() {
	    return (BandwidthStats)uploads.get(uploads.size() - 1);
	}
	
	/**
	 * Returns the estimated upload rate acquired over {@link #windowSize}
	 * valid samples.
	 */
	public synchronized BandwidthStats uploadEstimate() {
	    return estimate(uploads);
	}
	
    /**
     * Returns the last stored download rate.
     */
    public synchronized BandwidthStats lastDownload() {
        return (BandwidthStats)downloads.get(downloads.size() - 1);
    }
    
    /**
     * Returns the estimated download rate acquired over {@link #windowSize}
     * valid samples.
     */
    public synchronized BandwidthStats downloadEstimate() {
        return estimate(downloads);
    }
	
    /**
     * Returns the last stored controller rate.
     */
    public synchronized BandwidthStats lastController() {
        return (BandwidthStats)controllers.get(controllers.size() - 1);
    }
    
    /**
     * Returns the estimated controller rate acquired over {@link #windowSize}
     * valid samples.
     */
    public synchronized BandwidthStats controllerEstimate() {
        return estimate(controllers);
    }

    
    /* =======================================
	 * Implementation
	 =======================================*/
    
    /**
     * Produces a rate estimation from a given rate stats queue, or null when
     * fewer than 3 samples are stored.
     */

    private BandwidthStats estimate(BoundedQueue queue) {
        
        int size = queue.size();
        // Three samples is the minimum: the largest and the smallest are dropped and at least one
        // must remain to divide by.
        if (size < 3) {
            return null;
        }
        // Only the newest samples are averaged. For example, with 10 stored and windowSize 5,
        // indices 9 down to 5 are used. With samples 4, 10, 6 and 8 the sum is 28; dropping 10 and
        // 4 leaves 14, divided by 2 gives 7.
        int window = size > windowSize ? windowSize : size;
        // The newest sample seeds sum, max and min, so the loop starts at 1.
        BandwidthStats sum = (BandwidthStats)queue.get(size - 1);
        BandwidthStats max = sum;
        BandwidthStats min = sum;
        BandwidthStats next;
        
        // Ignore the minimum and maximum values when considering the sum,
        // all other values are averaged
        for (int i = 1; i < window; i++) {
            next = (BandwidthStats)queue.get(size - 1 - i);
            sum = sum.add(next);
            // Strict comparisons: a value equal to the current max or min does not replace it, so
            // only one copy is removed.
            if (next.compareTo(max) == 1) {
                max = next;
            }
            if (next.compareTo(min) == -1) {
                min = next;
            }
        }
        
        // Remove min and max from sum, and calculate average
        return sum.subtract(max).subtract(min).divide(window - 2);
    }
}
