package qnext.peernode.video;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.media.Effect;

/**
 * Parameters for a graph branch create by 
 * {@link qnext.peernode.video.IAVCMediaManipulator#createGraphBranch(AVCGraphBranchParams, IAVCMediaListener) IAVCMediaManipulator.createGraphBranch}.
 * User can optionally specify the output encodings and initial processing effects.
 */
public class AVCGraphBranchParams {
	
	/**
	 * Raw types. The list holds String encodings and the set holds Effect objects, both stored
	 * exactly as the caller passed them.
	 */
	final List outputEncodings;
	final Set effects;
	
	/**
	 * Default constructor.
	 */
	public AVCGraphBranchParams(){
		// Collections.emptyList and emptySet are immutable, so the getters return collections that
		// reject modification.
		this(Collections.<String>emptyList(),Collections.<Effect>emptySet());
	}

	/**
	 * Sets the effect that will be applied to the media stream when the graph starting.
	 * @param effect The effect to apply. It can't be {@code null}.
	 */
	public AVCGraphBranchParams(Effect effect){
		// Collections.singleton accepts null. A null effect is therefore rejected by the
		// contains(null) check below with IllegalArgumentException, not NullPointerException.
		this(Collections.<String>emptyList(),Collections.singleton(effect));
	}
	
	/**
	 * 
	 * @param effects Set of effects to apply to the media stream. 
	 * Set can be empty, but can't be {@code null}.
	 */
	public AVCGraphBranchParams(Set effects){
		this(Collections.<String>emptyList(),effects);
	}
	
	/**
	 * 
	 * @param outputEncoding The output stream encoding. It can't be {@code null}.
	 * @see <a href="http://java.sun.com/j2se/1.4.2/docs/guide/media/formats.html">http://java.sun.com/j2se/1.4.2/docs/guide/media/formats.html</a>
	 */
	public AVCGraphBranchParams(String outputEncoding){
		// A null encoding is wrapped here and rejected below with IllegalArgumentException.
		this(Collections.singletonList(outputEncoding),Collections.<Effect>emptySet());
	}
	
	/**
	 * 
	 * @param outputEncodings List of output encodings {@code String}s. Can be empty, but can't be {@code null}.
	 */
	public AVCGraphBranchParams(List outputEncodings){
		this(outputEncodings,Collections.<Effect>emptySet());
	}
	
	/**
	 * 
	 * @param outputEncodings List of output encodings {@code String}s. Can be empty, but can't be {@code null}.
	 * @param effects Set of effects to apply to the media stream. 
	 * Set can be empty, but can't be {@code null}.
	 */
	public AVCGraphBranchParams(List outputEncodings,Set effects){
		
		// A null effects or outputEncodings argument throws NullPointerException here, before any
		// field is set. Effects are checked first, so a call with both problems reports the
		// effect. Some collection types throw from contains(null) instead of returning false.
		if(effects.contains(null)){
			throw new IllegalArgumentException("null effect not allowed");
		}
		
		if(outputEncodings.contains(null)){
			throw new IllegalArgumentException("null output encoding not allowed");
		}
		
		// References are kept without copying, so later changes to the caller's collections show
		// through the getters.
		this.outputEncodings=outputEncodings;
		this.effects=effects;		
	}
	
	/**
	 * Gets the output encodings
	 * @return The output encodings 
	 * @see <a href="http://java.sun.com/j2se/1.4.2/docs/guide/media/formats.html">http://java.sun.com/j2se/1.4.2/docs/guide/media/formats.html</a>
	 */
	public List getOutputEncodings(){
		return outputEncodings;
	}
	
	/**
	 * Gets the effects to apply to the media stream 
	 * @return Effects to apply 
	 */
	public Set getEffects(){
		return effects;
	}
}
