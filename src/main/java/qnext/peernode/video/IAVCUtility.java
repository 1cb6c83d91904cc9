package qnext.peernode.video;

import java.util.List;
import java.util.Set;

import javax.media.Player;
import javax.media.Processor;
import javax.media.format.AudioFormat;
import javax.media.format.VideoFormat;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.DataSource;

/**
 * Contains some helper methods often needed for instant operational
 */
public interface IAVCUtility {
	
	/**
	 * Instantiates new {@code Processor} for data present in the provided {@code DataSource}. 
	 * @param sourceStream The input stream to create {@code Processor} for. 
	 * Must not be {@code null} and must be source (i.e. {@code SourceCloneable} returns {@code false})
	 * @param sourceContent The {@code ContentDescriptor} corresponds to the data format
	 * that is passed through the provided stream
	 * @param outputContentEncodings List of encodings the {@code Processor} 
	 * must set as {@code TrackControl}s after collection.
	 * Must not be {@code null}, can be empty.
	 * @param effects Set of effects to apply to the media stream. 
	 * Set can be empty, but can't be {@code null}.
	 * @return The created {@code Processor}, or null if failed to create one;
	 * @see javax.media.Processor
	 * @see javax.media.protocol.ContentDescriptor
	 */
	public Processor createProcessor(DataSource sourceStream, ContentDescriptor sourceContent, List outputContentEncodings,Set effects);
	
	/**
	 * Instantiates new {@code Player} for data present in the provided {@code DataSource}. 
	 * @param stream The input stream to create {@code Player} for. 
	 * Must not be {@code null} and must be source (i.e. {@code SourceCloneable} returns {@code false})
	 * @param streamContentEncodings List of encodings the {@code Player} 
	 * must set as {@code TrackControl}s after collection.
	 * Must not be {@code null}, can be empty.
	 * @param effects Set of effects to apply to the media stream. 
	 * Set can be empty, but can't be {@code null}.
	 * @return The created {@code Player}, or null if failed to create one;
	 * @see javax.media.Player
	 */	
	public Player createPlayer(DataSource stream, List streamContentEncodings,Set effects);
	
	/**
	 * Instantiates new {@code Player} for data present in the provided {@code DataSource}  
	 * @param stream The input stream to create {@code Player} for. 
	 * Must not be {@code null} and must be source (i.e. {@code SourceCloneable} returns {@code false})
	 * @return The created {@code Player}, or {@code null} if failed to create one;
	 */	
	public Player createPlayer(DataSource stream);
	
	/**
	 * Creates new {@code DataSource} based on the existing stream-compatible {@code DataSource}. 
	 * Cloneable {@code DataSource} can be copied many times independently of each other 
	 * without losing data (as if the were backed by some kind of storage), all clone sources get data directly
	 * from the master {@code DataSource}.
	 * In case your {@code DataSource} is already cloneable, this method simply returns it 
	 * without wrapping. If {@code SourceCloneable} returns {@code false},
	 * call it as {@code createCloneableDataSource(stream)} to generate cloneable
	 * {@code DataSource} before you can actually use data from it.
	 * Note, that in many cases the {@code Processor} is what you can actually use, 
	 * so this method may be VERY useful in case you need to get data from the
	 * same stream in different {@code Processor}s or {@code Player}s.
	 * @param stream An existing stream-compatible {@code DataSource}
	 * @return A clone-compatible {@code DataSource} with data cactured based on {@code stream},
	 * or {@code null} in case of error.
	 * @see javax.media.protocol.SourceCloneable
	 * @see javax.media.protocol.DataSource
	 * @see <a href="http://java.sun.com/j2se/1.4.1/docs/api/javax/media/protocol/DataSource.html">http://java.sun.com/j2se/1.4.1/docs/api/javax/media/protocol/DataSource.html</a>
	 */
	public DataSource createCloneableDataSource(DataSource stream);
	
	/**
	 * Connects to audio CaptureDevice and creates {@code DataSource} for it, that you 
	 * can use for e.g. further processing
	 * @param capDevName The name of the {@code CaptureDeviceInfo} 
	 * @param capDevFormat The audio format with which to capture the data. 
	 * Use {@code IAVCConfigurator} to find supported formats.
	 * If {@code null} is required for {@code capDevName} then {@code null} should be used
	 * @return The {@code DataSource} connected to the capture data source with specified name, 
	 * or {@code null} if there is no available capture source with such name
	 * @see javax.media.CaptureDeviceInfo
	 * @see javax.media.protocol.DataSource
	 */
	public DataSource createAudioCaptureDataSource(String capDevName,AudioFormat capDevFormat);
	
	/**
	 * Connects to video CaptureDevice and creates {@code DataSource} for it, that you 
	 * can use for e.g. further processing
	 * @param capDevName The name of the {@code CaptureDeviceInfo} 
	 * @param capDevFormat The video format with which to capture the data. 
	 * Use {@code IAVCConfigurator} to find supported formats.
	 * If {@code null} is required for {@code capDevName} then {@code null} should be used
	 * @return The {@code DataSource} connected to the capture data source with specified name, 
	 * or {@code null} if there is no available capture source with such name
	 * @see javax.media.CaptureDeviceInfo
	 * @see javax.media.protocol.DataSource
	 */
	public DataSource createVideoCaptureDataSource(String capDevName,VideoFormat capDevFormat);
	
	/**
	 * Connects to data source referenced by specified {@code sourceLocator} 
	 * and creates {@code DataSource} for it, that you can use
	 * for e.g. further processing
	 * @param sourceLocator The {@code String} representing a {@code MediaLocator} to create source stream from
	 * @return The connected {@code DataSource}, or {@code null} if some error occurred
	 * @see javax.media.MediaLocator
	 */
	public DataSource createDataSource(String sourceLocator);
	
}
