package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;

/*
 * One named value of a shared object.
 */
public interface ISharedObjectSlot
{
	public String getName();

	public AMFData getData();

	public void setData(AMFData data);

	public int getSlotVersion();

	/**
	 * Slot version counts this slot's changes; so version is the object's version at its last
	 * change.
	 */
	public int getSoVersion();
}
