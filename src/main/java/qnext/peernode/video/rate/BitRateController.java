package qnext.peernode.video.rate;

import java.util.ArrayList;
import java.util.List;

import javax.media.Control;
import javax.media.control.BitRateControl;

import qnext.external.services.common.util.PropertyResolver;
import qnext.peernode.video.logging.AvcLog;
import qnext.peernode.video.logging.AvcLogger;
import qnext.peernode.video.protocol.BaseMessage;
import qnext.peernode.video.protocol.ManipulateMessage;
import qnext.services.api.BroadcastNode;

/**
 * Drives the bitrate through the first BitRateControl among the added controls; any other controls
 * are stored but never queried.
 */
public class BitRateController {
    
    
    /* =======================================
	 * Constants
	 =======================================*/

    /** Value returned when no compatible control exists */
    public static final int NOT_SUPPORTED = -1;
    
    private static final int RATE     = 1;
    private static final int MIN_RATE = 2;
    private static final int MAX_RATE = 3;

    
	/* ========================================
	 * Attributes
	 ========================================*/

    private final List<Control> controls = new ArrayList<Control>(2);
    private final AvcLogger logger;
    
    
	/* ========================================
	 * Construction
	 ========================================*/

    public BitRateController() {
        // The logger stays null unless LOG_MANIPULATOR is set, and every use checks the same flag
        // first.
        AvcLogger logger = null;
        if (AvcLog.LOG_MANIPULATOR) {
            logger = AvcLogger.createControlLogger(false, true);
        }
        this.logger = logger;
    }

    
	/* ========================================
	 * Usage
	 ========================================*/

    /**
     * Adds a control for bitrate manipulation. A bitrate control immediately
     * gets a bitrate applied.
     */
    public void addControl(Control control) {
        controls.add(control);
        if (control instanceof BitRateControl) {
            // The rate goes through applyBitRate(int), so it lands on the first BitRateControl in
            // the list, which is not necessarily the control just added.
            applyBitRate(PropertyResolver.resolveInt("h263BitRate", ((BitRateControl)control).getBitRate()));
        }
    }

    /**
     * Clears any controls. Further calls to rate manipulation methods will
     * result in NOT_SUPPORTED until new controls are added.
     */
    public void clear() {
        controls.clear();
        if (AvcLog.LOG_MANIPULATOR) {
            logger.close();
        }
    }
    
    /**
     * Attempts to set a new bitrate using the first bitrate control.
     * @return The applied bitrate or NOT_SUPPORTED.
     */
    public final int applyBitRate(int bitrate) {
        if (AvcLog.LOG_MANIPULATOR) {
            logger.log(AvcLogger.controlRecord(bitrate));            
        }
        // Only the first BitRateControl is changed; later ones keep their rates.
        for (int i = 0; i < controls.size(); i++) {
            Control c = controls.get(i);
            if (c instanceof BitRateControl) {
                return applyBitRate((BitRateControl)c, bitrate);
            }
        }
        return NOT_SUPPORTED;
    }
 
	    /**
	     * Applies a new bitrate, clamped to the supported range, to the
	     * specified BitRateControl.
	     * @return The actual bitrate set.
	     * @throws IllegalArgumentException if the supplied control is invalid.
	     */
        private static int applyBitRate(BitRateControl control, int rate) {
            if (null == control) {
                throw new IllegalArgumentException("Invalid bit rate control: null");
            }
            final int min = control.getMinSupportedBitRate();
            final int max = control.getMaxSupportedBitRate();
            // Clamps into the supported range. For example, with min 16000 and max 64000, a
            // request of 80000 becomes 64000 and a request of 8000 becomes 16000. The max check
            // runs last, so it wins if min exceeds max.
            if (rate < min) {
            	rate = min;
            }
            if (rate > max) {
            	rate = max;
            }
            // Returns the rate the control reports as set, which can differ from the clamped
            // request.
            return control.setBitRate(rate);
        }
     
    /**
     * @return The controlled bitrate (in bits per second), or NOT_SUPPORTED.
     */
    public final int getBitRate() {
        return queryRate(RATE);
    }
    
    /**
     * @return The bitrate lower bound, as reported by the controlling device
     *         (in bits per second), or NOT_SUPPORTED.
     */
    public final int getMinBitRate() {
        return queryRate(MIN_RATE);
    }
    
    /**
     * @return The bitrate's higher bound, as reported by the controlling device
     *         (in bits per second), or NOT_SUPPORTED.
     */
    public final int getMaxBitRate() {
        return queryRate(MAX_RATE);
    }
 
	    /**
	     * Performs a rate query aimed by type.
	     * @param type Indicator of the wanted rate to query for.
	     */
	    private int queryRate(int type) {
            for (int i = 0; i < controls.size(); i++) {
                Control c = controls.get(i);
                if (c instanceof BitRateControl) {
                    if (type == RATE) {                        
                        return ((BitRateControl)c).getBitRate();
                    }
                    if (type == MIN_RATE) {
                        return ((BitRateControl)c).getMinSupportedBitRate();
                    }
                    if (type == MAX_RATE) {
                        return ((BitRateControl)c).getMaxSupportedBitRate();
                    }
                    // Reached only for a type other than RATE, MIN_RATE or MAX_RATE, and only when
                    // a bitrate control exists; without one, NOT_SUPPORTED is returned instead.
                    throw new IllegalArgumentException("Invalid type: " + type);
                }
            }
            return NOT_SUPPORTED;
	    }
	    
	    
	    
	    
	/*
	 * Scales the current bitrate by the change carried in a manipulate message.
	 */
    public boolean handleBroadcast(BroadcastNode from, BaseMessage msg) {
        if (msg instanceof ManipulateMessage) {
            ManipulateMessage m = (ManipulateMessage)msg;
            // The product is truncated to an int. For example, 100000 bps with a change of 1.3
            // requests 130000, which is then clamped. With no bitrate control, nothing is applied.
            applyBitRate((int)(getBitRate() * m.getChange()));
        }
        // Always reports the message as handled, whatever its type.
        return true;
    }
}
