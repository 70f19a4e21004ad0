package com.lanteza.wms.timedtext.live.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.List;

/**
 * A provider of timed text gathered from a live stream's data packets.
 */
public interface ILiveTimedTextProvider
{
	public void init(String name, LiveTimedTextProviderItem item, TimedTextLiveContext ctx);
	public TimedTextLanguageRendition getLanguageRendition(String language);
	public TimedTextRepresentation getTimedTextRepresentation();
	public int getNumberCaptions(String language);
	/**
	 * Whether this provider also implements the given interface.
	 */
	public boolean supportsInterface(Class<?> interfaceType);
	public String getSourceType();
	public String getName();
	public List<String> getExpectedLanguages();
	public void setExpectedLanguages(List<String> languages);
	/**
	 * Called for each data packet ingested from the live stream.
	 */
	public void onIngestDataPacket(AMFPacket packet);
	public void purgeCaptions(long timeCode);
	public void addGenericCaption(String language, TimedTextEntry caption);
}
