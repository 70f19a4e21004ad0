package com.lanteza.wms.stream.file;

import java.util.ArrayList;

/**
 * The items a file player plays one after another.
 */
public class Playlist extends ArrayList<PlaylistNode>
{
	/**
	 * ArrayList is Serializable, so the subclass gives itself a fixed version id.
	 */
	private static final long serialVersionUID = 1L;
}
