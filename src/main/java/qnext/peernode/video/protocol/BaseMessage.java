package qnext.peernode.video.protocol;

import qnext.external.services.common.xml.dom.util.XmlSerializable;

/**
 * Base of the AVC messages. The meaning of id depends on the subclass: cid in most messages, the
 * response code in PackageMessage.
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
