package qnext.peernode.video;

/**
 * UID class used within {@code AVCLibrary}. Also can be used by client application
 * to provide unique identifier for a graph branch.
 */
public final class AVCUid implements IAVCUid {
	
	/**
	 * Starts at 0, so generated UIDs are "0", "1", "2" and so on. new AVCUid("3") equals the
	 * fourth generated one because only the string is compared.
	 */
	private static int nextId=0;
	private final String uid;
		
	/**
	 * Generates a new unique UID.
	 * @return An instance of {@code AVCUid}. It can't be {@code null}. 
	 */
	public static synchronized AVCUid generate(){
		return new AVCUid(nextId++);
	}
	
	private AVCUid(int uid){
		this(String.valueOf(uid));
	}
	
	/**
	 * 
	 * @param uid The {@code String} value provided by an user.
	 */
	public AVCUid(String uid){
		
		if(null==uid){
			throw new NullPointerException("uid");	
		}
		
		this.uid=uid;
	}

	@Override
	public boolean equals(Object obj) {
		
		if(this==obj){
			return true;
		}
		
		if(null==obj||getClass()!=obj.getClass()){
			return false;
		}
		
		final AVCUid other=(AVCUid)obj;
		return uid.equals(other.uid);
	}
	
	@Override
	public int hashCode() {
		return uid.hashCode();
	}
	
	@Override
	public String toString() {
		return uid;
	}
	
	public int compareTo(IAVCUid param) {
		
		// For null or any other IAVCUid implementation, the result is -1.
		if(equals(param)){
			return 0;
		}
		
		if(param instanceof AVCUid){
			// String order, not numeric order: a generated "10" sorts before "9".
			return uid.compareTo(((AVCUid)param).uid);
		}
		
		return -1;
	}

	public int compareTo(Object obj) {
		// A non-IAVCUid argument throws ClassCastException.
		return compareTo((IAVCUid)obj);
	}

}
