package qnext.peernode.video.rate;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import qnext.peernode.video.conference.CallStatusBase;
import qnext.peernode.video.conference.ParticipantRegistry;
import qnext.peernode.video.settings.AVCConfig;
import qnext.peernode.video.logging.AvcLog;
import qnext.peernode.video.protocol.BaseMessage;
import qnext.peernode.video.protocol.ManipulateMessage;
import qnext.peernode.video.protocol.MessageCodec;
import qnext.peernode.video.protocol.ReportMessage;
import qnext.services.api.BroadcastNode;

/**
 * Manages data rate for multiparty transmissions. Implements management
 * policies and analysis on several traffic types (upload stats, download stats,
 * and participant transfer speeds).
 *
 * <p>Each participant gets an analysis window, fed by reports and measured
 * controller rates. Once per processing interval the windows are analysed:
 * <ul>
 *   <li>An upload estimate that is higher than, and within the delta ratio of,
 *   the controller estimate gets a speed decrease request.</li>
 *   <li>A download estimate that is lower than, and within the delta ratio of,
 *   the output of all other controllers penalizes those other
 *   controllers, which then get a speed decrease request.</li>
 *   <li>All remaining participants get a speed boost request, unless too many
 *   boosts failed already or their speed limit appears to be reached.</li>
 * </ul>
 */
public class RateAdjuster implements RateListener {

    
    /* ========================================
	 * Inner Classes
	 ========================================*/
    
    private class StatsTable {
        
        /**
         * Scratch table built fresh on every analysis, keyed by participant thread id.
         */
        final Map<Integer, Entry> entries = new HashMap<Integer, Entry>();
        
        public final Map<Integer, Entry> getMap() {
            return entries;
        }
        
        public void setStats(Integer host, BandwidthStats stats) {
            Entry entry = entries.get(host);
            if (entry == null) {
                entry = new Entry();
            }
            entry.stats = stats;
            entries.put(host, entry);
        }
        
        public BandwidthStats getStats(Integer host) {
            Entry entry = entries.get(host);
            if (entry == null) {
                return null;
            }
            return entry.stats;
        }
        
        public void penalizeOthers(Integer uid) {
            for (Integer host : entries.keySet()) {
                if (!host.equals(uid)) {
                    // Only hosts already in the table get a penalty, so a host without a
                    // controller estimate is never penalized.
                    entries.get(host).penalties++;
                }
            }
        }
        
        public void markDone(Integer uid) {
            Entry entry = entries.get(uid);
            if (entry == null) {
                // May create an entry with null stats; requestChanges reads only done and
                // penalties.
                entry = new Entry();
            }
            entry.done = true;
            entries.put(uid, entry);
        }
        
        private class Entry {
            public BandwidthStats stats = null;
            public int penalties = 0;
            public boolean done = false;
        }
    }
    
	
    /* ========================================
	 * Attributes
	 ========================================*/

    private final int conferenceId;
    private final int ownId;
    private final ParticipantRegistry participants;
    private final int analysisRange;
    private final int queueCapacity;
    private final long processInterval;
    private final float deltaBwRatio;
    private final float changePercent;
    private final int maxFailedBoosts;

    /**
     * This map is also the lock for every window access made by this class.
     */
    private final Map<Integer, RateWindow> controllers = new HashMap<Integer, RateWindow>();
    private long lastProcess = 0;
    
    
    /* ========================================
	 * Construction
	 ========================================*/

    public RateAdjuster(int conferenceId, int ownId, ParticipantRegistry participants, AVCConfig config) {
    	
        this.conferenceId = conferenceId;
        this.ownId = ownId;
        this.participants = participants;
        analysisRange = config.getInt("avc.manage.range.data.analysis");
        queueCapacity = config.getInt("avc.manage.capacity.data.queue");
        processInterval = config.getInt("avc.manage.interval.process");
        // Percent settings are whole numbers; 20 becomes 0.2.
        deltaBwRatio = ((float)config.getInt("avc.manage.percent.delta.bw")) / 100;
        float percent = ((float)config.getInt("avc.manage.percent.change.bw")) / 100;
        // The change must lie strictly between 0 and 1 so that a decrease factor of 1 -
        // changePercent stays positive. A setting of 30 gives decreases of 0.7 and boosts of 1.3;
        // anything out of range becomes 0.5.
        if ((percent <= 0) || (percent >= 1)) {
            percent = 0.5f;
        }
        changePercent = percent;
        maxFailedBoosts = config.getInt("avc.manage.num.failed.boosts.max");
    }
   

    /* =======================================
	 * Usage
	 =======================================*/
    
	/**
	 * Allocates adjustment windows for rate measurements.
	 * @param threadId The identification of participant to add.
	 */
    public void addController(int threadId) {
        synchronized (controllers) {
            // Replaces any existing window for the id, discarding its samples and boost history.
            controllers.put(threadId, new RateWindow(analysisRange, queueCapacity));
        }
    }
        
	/**
	 * Removes adjustment windows for removed/disconnected participants.
	 * @param threadId The identification of participant to remove.
	 */
	public void removeController(int threadId) {
	    synchronized (controllers) {
	        controllers.remove(threadId);
	    }
	}
	
	/**
	 * Resets and removes all windows.
	 */
	public void clear() {
	    synchronized (controllers) {
	        for (RateWindow window : controllers.values()) {
	            window.reset();
	        }
	        controllers.clear();
	    }
	}


    /* =======================================
	 * Implementation
	 =======================================*/

    /**
     * Called upon receiving any new report. Runs an analysis once the
     * processing interval has elapsed since the previous one.
     */
    private void maybeAnalyse() {
        long now = System.currentTimeMillis();
        // The first call only starts the clock, so the first analysis runs more than one full
        // interval after the first report.
        if (lastProcess == 0) {
            // First processing chance: don't do anything, just grab time & return
            lastProcess = now; 
        } else if (now - lastProcess > processInterval) {
			// Reset trigger and analyse
            lastProcess = now;
            analyse();
        }
    }
    
    private void analyse() {

        // Analyse all collected rate stats, and generate change requests
        StatsTable controllersAndApplied = new StatsTable();
        BandwidthStats totalOutput = new BandwidthStats(0);
        Integer controller;
        Integer host;
        Set<Integer> hosts;
        synchronized (controllers) {
            // This is a live key view; it is iterated here and in requestChanges only while the
            // lock is held.
            hosts = controllers.keySet();
        // First, sum up all flow, and whine about drastically effective
            // uploads
            for (Iterator<Integer> iter = hosts.iterator(); iter.hasNext();) {
                controller = iter.next();
                RateWindow window = controllers.get(controller);
                BandwidthStats controllerEstimate = window.controllerEstimate();
                BandwidthStats uploadEstimate = window.uploadEstimate();
                // A host with fewer than three controller samples is kept out of the table and out
                // of totalOutput, so it gets no request this round.
                if (controllerEstimate == null) {
                    continue;
                }
                controllersAndApplied.setStats(controller, controllerEstimate);
                totalOutput = totalOutput.add(controllerEstimate);
                if (uploadEstimate == null) {
                    continue;
                }

                // Assess any poor controlling
                CallStatusBase uploader = participants.findByThreadId(controller);
                if (uploader == null) {
                    continue;
                }
                AvcLog.logDebug("Conference", "============== Analyse upload (" + controller + "): " +
                		"Upload = " + uploadEstimate + ", ControllerDownload = " + controllerEstimate);
                BroadcastNode uploaderNode = uploader.getBroadcastNode();
                // Both conditions must hold. The host then gets a decrease and is marked done, so
                // the boost step skips it this round.
                if (uploadEstimate.compareTo(controllerEstimate) == 1 &&
                        (controllerEstimate.ratio(uploadEstimate) < deltaBwRatio)) {
                    MessageCodec.sendXml(uploaderNode, new ManipulateMessage(conferenceId, 1 - changePercent));
                    // A decrease recorded right after a boost counts as a failed boost in
                    // increases.
                    window.recordState(RateWindow.CONTROLLER);
                    controllersAndApplied.markDone(controller);		
                    AvcLog.logDebug("Conference", "----------- Request speed decrease for " + controller);
                }
            }
            // Second, go finding which controllers should we limit the speed
            // of, by comparing total output to the controller's input
            BandwidthStats controlledStats;
            for (Iterator<Integer> iter = hosts.iterator(); iter.hasNext();) {
                host = iter.next();
                RateWindow window = controllers.get(host);
                controlledStats = controllersAndApplied.getStats(host);
                BandwidthStats downloadEstimate = window.downloadEstimate();
                if ((downloadEstimate == null) || (controlledStats == null)) {
                    continue;
                }
                // Output of all other analysed controllers. For example, a total of 300 minus this
                // host's 100 gives 200.
                BandwidthStats controlledOutput = totalOutput.subtract(controlledStats);

                // Assess conflicting downloads
                AvcLog.logDebug("Conference", "============== Analyse download (" + host + "): " +
                		"ControllerUpload = " + controlledOutput + ", Download = " + downloadEstimate);
                // The host whose download falls short is never penalized itself; every other host
                // in the table is.
                if (controlledOutput.compareTo(downloadEstimate) == 1 &&
                        (downloadEstimate.ratio(controlledOutput) < deltaBwRatio)) {
                    
                    // Penalize all but the current controller
                    controllersAndApplied.penalizeOthers(host);
                }
            }			
            // Finally, select who gets boosted, and ask away, taking into
            // account current download and previous boosting stats
            requestChanges(controllersAndApplied.getMap(), participants, conferenceId);
        }
    }   
    
    /**
     * Sends the speed change requests to the identified controllers
     * @param controllersAndApplied The analysed entries per controller.
     * @param registry The participants to look the controllers up in.
     * @param conference The conference the requests belong to.
     */
    @SuppressWarnings("unchecked")
    private void requestChanges(final Map controllersAndApplied, ParticipantRegistry registry, int conference) {
        RateWindow window;
        BandwidthStats uploadEstimate;
        BandwidthStats latestStats;
        BroadcastNode node;
        CallStatusBase controller;
        Integer host;
        // Called while analyse holds the controllers lock, so the window lookups below are
        // guarded. Every host here came from the map's keys, so its window is present.
        Set<Integer> hosts = controllersAndApplied.keySet();
        for (Iterator<Integer> iter = hosts.iterator(); iter.hasNext();) {
            host = iter.next();
            StatsTable.Entry entry = (StatsTable.Entry)controllersAndApplied.get(host);
            // Done hosts already received a decrease in the upload pass.
            if (entry.done) {
                continue;
            }
            controller = registry.findByThreadId(host);
            if (controller == null) {
                continue;
            }
            node = controller.getBroadcastNode();
            window = controllers.get(host);
            
            // A single penalty is enough to turn this host's request into a decrease.
            if (entry.penalties > 0) {
                // A boost records DOWNLOAD and a decrease records CONTROLLER, so increases counts
                // boosts each followed by a decrease. With maxFailedBoosts 2, the third such cycle
                // stops further boosts until two boosts in a row reset the count.
                window.recordState(RateWindow.CONTROLLER);
                MessageCodec.sendXml(node, new ManipulateMessage(conference, 1 - changePercent));
                AvcLog.logDebug("Conference", "----------- Request speed decrease for " + host);
            } else if (window.getIncreases() > maxFailedBoosts) {
            	// Discard this host, as it appears to not have anywhere to go
            } else {
                latestStats = window.getLatest();
                // For this node's own id, the controller estimate is compared instead of the
                // upload estimate.
                if (host.intValue() == ownId) {
                    uploadEstimate = window.controllerEstimate();
                } else {
                    uploadEstimate = window.uploadEstimate();
                }
                // A boost is sent unless both values are present and their ratio exceeds 0.95.
                // Missing data therefore leads to a boost. For example, a ratio of 0.96 is treated
                // as the speed limit.
                if ((latestStats == null) || (uploadEstimate == null) ||
                    !(uploadEstimate.ratio(latestStats) > 0.95)) {
                    window.recordState(RateWindow.DOWNLOAD);
                    MessageCodec.sendXml(node, new ManipulateMessage(conference, 1 + changePercent));
                    AvcLog.logDebug("Conference", "+++++++++++ Request speed boost for " + host);
                } else {
                    AvcLog.logDebug("Conference", "~~~~~~~~~~~ Speed limit reached for " + host);
                }
            }
        }
    }
    
    
    /* =======================================
	 * Interface Implementations
	 =======================================*/
    
    /*
     * Watches for participant report messages and feeds them to the
     * reporting participant's window.
     */
    public boolean handleMessage(final BaseMessage msg) {
        // Messages other than reports are accepted and ignored.
        if (!(msg instanceof ReportMessage)) {
            return true;
        }
        Integer controller;
        synchronized (controllers) {
            ReportMessage stats = (ReportMessage)msg;
            controller = stats.getUid();
            RateWindow window = controllers.get(controller);
            // Reports for ids without a window are dropped and do not trigger an analysis.
            if (window != null) {
                window.handle(stats);
                // The analysis runs on the calling thread while the controllers lock is held.
                maybeAnalyse();
            }
        }
        return true;
    }
    
    /*
     * Records a controller rate for the given sender.
     */
    public boolean rateReported(int sender, BandwidthStats stats) {
        synchronized (controllers) {
            RateWindow window = controllers.get(sender);
            if (window != null) {
                // Controller samples enter the window's queue only through this path, not through
                // reports.
                window.addController(stats);
                maybeAnalyse();
            }
        }
        return true;
    }

}
