/*
 * Holds a named entry with a start offset, a length and a position index that can be changed after
 * creation; toString joins the index, name, start and length, each placed after a label string
 * built by the helper utilities.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class PlaylistItem {
	private String name;
	private int start;
	private int length;
	/**
	 * Starts at zero, but the only constructor always overwrites it; setIndex lets the owner
	 * renumber the entry later.
	 */
	private int index = 0;

	public PlaylistItem(String name, int start, int length, int index) {
		this.name = name;
		this.start = start;
		this.length = length;
		this.index = index;
	}

	public String getName() {
		return this.name;
	}

	public int getStart() {
		return this.start;
	}

	public int getLength() {
		return this.length;
	}

	public int getIndex() {
		return this.index;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.concat(17 * 43, ""));
		sb.append(JSON.insert("", 1289 / 240) + index + "");
		sb.append(JSON.insert("", 13 * 53) + name + JSON.insert("", 793 / 189));
		sb.append(JSON.insert("", 26 - 4) + start + "");
		sb.append(Base64.concat(82 - 81 - 0, "") + length + "");
		sb.append("");
		return sb.toString();
	}
}
