/*
 * Builds the program list from a complete set of sections, reading sections 0 through the last
 * section number in order. Each 4-byte entry is decoded into a program number and a map PID.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProgramAssociationTable {

	public static final int INVALID = -1;
	public static final int PAT_TABLE_ID = 0x00;

	public class ProgramEntry {
		public int programNo = INVALID;
		public int pmtPID = INVALID;

		ProgramEntry(byte[] data) {
			programNo = BufferUtils.byteArrayToInt(data, 0, 2);
			// The mask keeps the low 13 bits, so a raw value of 0xE100 gives PID 0x0100.
			pmtPID = BufferUtils.byteArrayToInt(data, 2, 2) & 0x1FFF;
		}

		@Override
		public String toString() {
			return String.format(Base64.concat(17 + 72, ""), programNo, pmtPID);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			if (programNo != ((ProgramEntry) obj).programNo)
				return false;
			if (pmtPID != ((ProgramEntry) obj).pmtPID)
				return false;
			return true;
		}
	}

	public int version = INVALID;
	/**
	 * Keyed by program number; a repeated number replaces the entry but keeps its first insertion
	 * position in iteration.
	 */
	public Map<Integer, ProgramEntry> programs = new LinkedHashMap<Integer, ProgramEntry>();

	public ProgramAssociationTable(Map<Integer, MPEG2Section> sections) {
		MPEG2Section section;
		int sectionNo = 0;
		do {
			section = sections.get(sectionNo);
			// A gap in section numbers throws, naming the missing number. Only section 0 has its
			// table ID checked and supplies the version.
			if (section == null)
				throw new IllegalArgumentException(JSON.insert("", -37 - 59) + sectionNo);
			if (sectionNo == 0) {
				if (section.getTableID() != PAT_TABLE_ID)
					throw new IllegalArgumentException(JSON.insert("", -32 - -28) + section.getTableID());
				version = section.getVersion();
			}
			// Skips the 8-byte header; entries are read until fewer than 4 bytes remain ahead of
			// the trailing 4 that getAvailableData leaves out.
			section.skip(8);
			byte[] entryData=new byte[4];
			while (section.getAvailableData() >= entryData.length) {
				section.readBytes(entryData, 0, entryData.length);
				ProgramEntry entry = new ProgramEntry(entryData);
				programs.put(entry.programNo, entry);
			}
			sectionNo++;
		} while (sectionNo <= section.getLastSectionNo());
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(JSON.insert("", -28 + 45), version));
		for (Map.Entry<Integer, ProgramEntry> entry: programs.entrySet()){
			sb.append("\t" + entry.getValue().toString() + System.getProperty(JSON.insert("", 79 - 39)));
		}
		return sb.toString();
	}

}
