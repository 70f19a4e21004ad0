package com.lanteza.wms.mediawriter.webm;

// an open EBML master element: where its size goes and where its data starts
public class WebMWriterGroupItem
{
	/**
	 * Element id, written by writeId when the group is opened.
	 */
	public long id = 0;
	/**
	 * Offset of the 8 byte size field that popGroupStart rewrites once the element's data is
	 * complete.
	 */
	public int sizePosition = 0;
	/**
	 * Offset of the first data byte; the element size is the write position at pop time minus
	 * this.
	 */
	public int dataPosition = 0;

	public WebMWriterGroupItem(long id, int sizePosition, int dataPosition)
	{
		this.id = id;
		this.sizePosition = sizePosition;
		this.dataPosition = dataPosition;
	}
}
