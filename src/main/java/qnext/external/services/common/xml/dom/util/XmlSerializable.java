package qnext.external.services.common.xml.dom.util;

import org.w3c.dom.Element;

/**
 * An object that writes itself as XML below a given element.
 */
public interface XmlSerializable {

	/**
	 * Appends this object's XML to parent.
	 */
	void writeTo(Element parent);
}
