package qnext.peernode.video.protocol;

import qnext.external.services.common.xml.dom.util.XmlSerializable;

/**
 * Base of the AVC messages. id is the cid in every message, PackageMessage included (its response
 * code is rid).
 */
public abstract class BaseMessage implements XmlSerializable
{
	protected final int id;

    protected BaseMessage(int id){
        this.id = id;
    }

	public int getId(){
		return id;
	}

	public static Class<?>[] getSerializableClasses(){
		return new Class[]{
			AVCSerializable.class
		};
	}
}
