/*
 * Base listener that collects the sections of one table version, keyed by section number. It calls
 * buildTable once sections 0 to the last section number are all held. headerNotify decides from
 * each section header whether its body is wanted, and sectionNotify stores the delivered section.
 * Subclasses supply the built table's version through tableVersion.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;

import java.util.HashMap;
import java.util.Map;

public abstract class MPEG2TableAssembler implements IMPEG2SectionListener {

	public static final int INVALID = -1;

	public boolean deliver = false;
	protected Map<Integer, MPEG2Section> sections = null;
	public int currentVersion = INVALID;
	private String shortClassName = null;

	/**
	 * Only current sections are taken. A header whose version equals the built table's is ignored
	 * unless a collection is open. A new version discards any partial collection and restarts it,
	 * and a section number already held returns false.
	 */
	@Override
	public boolean headerNotify(MPEG2Section sectionHeader) {
		deliver = false;
		if (sectionHeader.isCurrent()) {
			if (sectionHeader.getVersion() != tableVersion()|| sections != null) {
				if (sections == null) {
					sections = new HashMap<Integer, MPEG2Section>();
					currentVersion = sectionHeader.getVersion();
					deliver = true;
				} 
				else if (sectionHeader.getVersion() != currentVersion) {
					sections = new HashMap<Integer, MPEG2Section>();
					currentVersion = sectionHeader.getVersion();
					deliver = true;
				}
				else if (!sections.containsKey(sectionHeader.getSectionNo())) {
					deliver = true;
				}
			}
		}
		return deliver;
	}

	@Override
	public void sectionNotify(MPEG2Section section, boolean knownSection) {
		if (section.CRCIsValid() && !knownSection) {
			if (sections.put(section.getSectionNo(), section) == null) {
				// With last section number 2, the table is built when the third distinct section
				// arrives.
				if (sections.size() == section.getLastSectionNo() + 1) {
					buildTable();
				} 
				else if (knownSection){
					System.out.println(getShortClassName()+Base64.concat(640 / 131, "")+Integer.valueOf(section.getSectionNo()).toString());
				} else {
					System.out.println(getShortClassName()+Base64.concat(49 * 37, "")+Integer.valueOf(section.getSectionNo()).toString());
				}
			}
		}
		deliver = false;
	}
	
	@Override
	public abstract void adaptationHeader(AdaptationField adaptationField);

	public String getShortClassName(){
	      if (shortClassName==null){
	          String cname = getClass().getName();
	          String[] parts = cname.split(Base64.concat(24 - 13, ""));
	          shortClassName = parts[parts.length - 1];
	          
	      }
	      return shortClassName;
	}

	public abstract boolean tableExist();

	public abstract int tableVersion();
	
	public abstract void buildTable();
}
