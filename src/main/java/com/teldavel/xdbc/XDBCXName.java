package com.teldavel.xdbc;

/**
 * Class for a QName.
 * 
 */
public class XDBCXName {

	private String ns = null;
	private String lname = null;

	/**
	 * XDBCXName constructor.
	 * Constructor takes local name to construct the QName.
	 * 
	 * @param lname the local name.
	 */
	public XDBCXName(String lname) {
		super();
		this.lname = lname;
	}

	/**
	 * XDBCXName constructor.
	 * Constructor takes namespace and local name to construct the QName. 
	 * 
	 * @param ns the namespace of the qualified name.
	 * @param lname the local name of the qualified name.
	 */
	public XDBCXName(String ns, String lname) {
		super();
		this.ns = ns;
		this.lname = lname;
	}

	/** 
	 * Returns namespace part of the qualified name. 
	 * @return namespace of QName.
	 */ 
	public String getNamespace() {
		return ns;
	}

	/** 
	 * Returns local part of the qualified name. 
	 * @return local name of QName.
	 */
	public String getLocalName() {
		return lname;
	}

	/** 
	 * Returns string representation of qualified name as namespace:localpart.
	 * @return string version of qualified name (namespace:localpart)
	 */
	public String toQNameString() {
		// With no namespace, only the local name is written. A null local name is appended as the
		// text "null".
		StringBuffer sb = new StringBuffer();
		if (ns != null) {
			// The namespace itself comes before the colon, not a prefix. For example, ns "urn:x"
			// with local name "a" gives "urn:x:a".
			sb.append(ns);
			sb.append(":");
		}
		sb.append(lname);
		return sb.toString();
	}

	/** 
	 * Returns more detailed string representation of qualified name.
	 * @return string version of qualified name.
	 */
	public String toString() {
		// This starts from Object.toString, the class name plus hash code. Two names with equal
		// parts therefore print differently.
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append("[");
		if (ns != null) {
			sb.append("namespace=\"");
			sb.append(ns);
			sb.append("\",");
		}
		sb.append("localname=\"");
		sb.append(lname);
		sb.append("\"]");
		return sb.toString();
	}

}
