package com.lanteza.wms.transport.mpeg2;

// receives the sections an MPEG2SectionAssembler puts together
public interface IMPEG2SectionListener
{
	/**
	 * Called with each adaptation field read while adaptation headers are enabled, before that
	 * packet's payload is assembled.
	 */
	public void adaptationHeader(AdaptationField adaptationField);

	// a section's header is there: true if the listener wants the section
	public boolean headerNotify(MPEG2Section section);

	// a whole section; notWanted: the listener said no to its header
	public void sectionNotify(MPEG2Section section, boolean notWanted);
}
