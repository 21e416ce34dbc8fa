/*
 * Describes one CGA attribute of an initial shape and reads its type and value from a CGA
 * attribute map. Array attributes are read whole; others are read according to their scalar type.
 * An optional relationship info marks the attribute as related, and the cardinality check requires
 * it to fit the array flag.
 */
package com.esri.prt.export.gdb;

import com.esri.filegdb.util.RelationshipClassInfo;
import com.esri.lang.cga.CGABackendInfo;
import com.esri.prt.clients.ce.IAttributeObject;
import com.procedural.cemodel.CEObjectAttributeMap;
import com.procedural.cemodel.attributes.AttributeUtilities;

/**
 * Represents a single CGA Attribute to process.
 */
class AttributeDispatcher {
	IAttributeObject attributeObject;
	int initialShapeIndex;
	String cgaName;
	String gdbName;
	boolean isArrayAttribute;
	String targetDatasetPath;
	String targetDatasetAlias;
	/**
	 * Null unless assigned after construction; a null value means the attribute is not related.
	 */
	RelationshipClassInfo relInfo;
	
	public AttributeDispatcher(IAttributeObject attributeObject, int initialShapeIndex, String cgaName, boolean isArrayAttribute) {
		super();
		this.attributeObject = attributeObject;
		this.initialShapeIndex = initialShapeIndex;
		this.cgaName = cgaName;
		// The geodatabase field name is the CGA name with its CGA prefixes stripped.
		this.gdbName = AttributeUtilities.stripCGAPrefixes(cgaName);
		this.isArrayAttribute = isArrayAttribute;
	}

	public CGABackendInfo.SimpleType getCGAType(CEObjectAttributeMap attributeMap) {
		return getCGAType(attributeMap, attributeObject, cgaName, isArrayAttribute);
	}
	
	public Object getCGAValue(CEObjectAttributeMap attributeMap) {
		return getCGAValue(attributeMap, attributeObject, cgaName, isArrayAttribute);
	}

	/**
	 * Returns the attribute type given an Attribute, name, and array flag.
	 */
	public static CGABackendInfo.SimpleType getCGAType(CEObjectAttributeMap attributeMap, IAttributeObject attributeObject, String cgaName, boolean isArrayAttribute) {
		return attributeMap.getType(attributeObject, cgaName);
	}

	/**
	 * Returns the attribute value given an Attribute, name, and array flag.
	 */
	public static Object getCGAValue(CEObjectAttributeMap attributeMap, IAttributeObject attributeObject, String cgaName, boolean isArrayAttribute) {
		
		// Array attributes are returned as an array without looking up their type.
		if (isArrayAttribute) {
	    	return attributeMap.getArray(attributeObject, cgaName);
	    } else {
	        switch (getCGAType(attributeMap, attributeObject, cgaName, isArrayAttribute)) {
	            case BOOL: return attributeMap.getBoolean(attributeObject, cgaName);
	            case FLOAT: return attributeMap.getFloat(attributeObject, cgaName);
	            case STR: return attributeMap.getString(attributeObject, cgaName);
	            // Any type other than BOOL, FLOAT or STR yields null.
	            default: return null;
	        }
	    }
	}
	
	/**
	 * Array attributes need ONE_TO_MANY and scalar ones need ONE_TO_ONE. For example, a scalar
	 * attribute with a ONE_TO_MANY relationship gives false, and so does any attribute without
	 * relationship info.
	 */
	public boolean verifyCardinality() {
		if (isRelatedAttribute()) {
			if (isArrayAttribute) {
				if (relInfo.getCardinality() == RelationshipClassInfo.Cardinality.ONE_TO_MANY)
					return true;
			} else {
				if (relInfo.getCardinality() == RelationshipClassInfo.Cardinality.ONE_TO_ONE)
					return true;
			}
		}
		return false;
	}
	
	public boolean isRelatedAttribute() {
		return relInfo != null;
	}
	
}
