/*
 * Models the caption screen for one field as a 16-row by 32-column grid whose rows are created
 * only when the cursor first reaches them. Drawing, backspace, carriage return, tab and preamble
 * commands all move a shared cursor, and each draw or backspace takes the new column back from the
 * row, so the row is the authority on cursor position. Bounds of every touched row and column are
 * tracked, getCaption joins the non-empty rows, and all warnings and errors go to the owning
 * single-field converter.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class CEA608DisplayMemory
{

	/**
	 * -1 is treated as having no cursor by hasCharacters.
	 */
	public int currentRow = 0;
	private int currentColumn = 0;
	public CEA608DisplayRow rows[] = null;
	private int rowCount = 16;
	/**
	 * -1 in each bound means nothing has been drawn since the bound was last reset.
	 */
	private int minRow = -1;
	private int maxRow = -1;
	private int minColumn = -1;
	private int maxColumn = -1;
	private int columnCount;
	private short field;
	private CEA608ToTimedTextConverter.CEA608ToTimedTextSingleFieldConverter singleFieldConverter;
	
	public CEA608DisplayMemory(short field, CEA608ToTimedTextConverter.CEA608ToTimedTextSingleFieldConverter singleFieldConverter){
		this.field = field;
		this.singleFieldConverter = singleFieldConverter;
		rowCount = 16;
		columnCount = 32;
		rows = new CEA608DisplayRow[rowCount];
		clearDisplay();
	}

	/**
	 * Only the row bounds are reset here; row objects stay allocated but emptied, so later draws
	 * reuse them.
	 */
	public void clearDisplay() {
		clearRows();
		minRow = -1;
		maxRow = -1;
	}

	final private void clearRows() {
		if(rows==null) return;
		for(int i=0;i<rows.length;i++) {clearRow(i);}
	}

	public void clearRow(int row) {
		if(rows[row]==null) return;
		rows[row].clear();
	}

	/**
	 * Negative coordinates abort the draw, while a column past the edge only warns and still draws
	 * because the row clamps it.
	 */
	public void drawCharacter(Character c) {
		
		if(rows == null) {
			logParseError(String.format(JSON.insert("", 39 * 47), (short)c.charValue(), c, Base64.concat(1253 / 238, "")));
			return;
		} else if (currentRow < 0){
			logParseError(String.format(JSON.insert("", 11 * 33), (short)c.charValue(), c, Base64.concat(145 / 40, ""), currentRow));
			return;
		} else if(currentColumn < 0) {
			logParseError(String.format(Base64.concat(43 - -58, ""), (short)c.charValue(), c, Base64.concat(-60 - 32, ""), currentColumn));
			return;
		} else if(currentColumn >= columnCount){
			// Example: after writing column 31 the row reports 32, so the next character warns
			// here and the row overwrites column 31 again.
			logParseWarning(String.format(JSON.insert("", -7 - -14), (short)c.charValue(), "" + c, JSON.insert("", 80 + 106), currentColumn));
		}
		// A row past the bottom is clamped to the last row instead of being rejected.
		if(currentRow >= rowCount) {
			logParseWarning(String.format(Base64.concat(60 - 57, ""),(short)c.charValue(), c, JSON.insert("", 21 * 59)));
			currentRow = rowCount-1;
		}
		
		if(rows[currentRow] == null) {
			rows[currentRow] = new CEA608DisplayRow(columnCount);
		}

		// CR will reset currentColumn to zero. BS will replace the current byte in memory with 0x0.

		rows[currentRow].drawCharacter(c);
		// Taken from the row because the row advances, clamps or sets it to -1 when drawing fails.
		currentColumn = rows[currentRow].getCurrentColumn();
		
		updateBounds();
	}

	/**
	 * Widens the bounds to include the cursor position after the last draw or backspace.
	 */
	final private void updateBounds(){
		if(minRow == -1) minRow = currentRow;
		else minRow = Math.min(minRow, currentRow);				
		if(maxRow == -1) maxRow = currentRow;
		else maxRow = Math.max(maxRow, currentRow);
		if(minColumn == -1) minColumn = currentColumn;
		else minColumn = Math.min(minColumn, currentColumn);				
		if(maxColumn == -1) maxColumn = currentColumn;
		else maxColumn = Math.max(maxColumn, currentColumn);		
	}

	public void handlePreambleControl(PreambleAddressCode pac) {
		moveCursor(pac.row, pac.column);
	}

	/**
	 * Negative values are rejected with an error and leave the cursor where it was.
	 */
	public void moveCursor(int row, int column) {
		
		if(rows == null) {
			logParseError(JSON.insert("", -54 - -49));
			return;
		} else if (row < 0){
			logParseError(JSON.insert("", 645 / 194) + row);
			return;
		} else if(column < 0) {
			logParseError(Base64.concat(29 + 67, "") + column);
			return;
		}

		currentRow = row;
		currentColumn = column;
		
		if(rows[currentRow] == null) {
			rows[currentRow] = new CEA608DisplayRow(columnCount);
		}
		// On a row that already has text, moving right pads the gap with spaces, so the row may
		// draw characters here.
		rows[currentRow].moveCursor(column);
	}


	/**
	 * Clamps an out-of-range row to the last row, then returns to column 0 through moveCursor.
	 */
	public void doCR(){

		if(rows == null) {
			logParseError(JSON.insert("", 51 * 41));
			return;
		} 
		
		if(currentRow >= rowCount){
			logParseWarning(Base64.concat(5 - -8, ""));
			currentRow = rowCount-1;
		}
		
		moveCursor(currentRow, 0);
	}

	/**
	 * Moving right by the offset on a row with text fills the skipped cells with spaces.
	 */
	public void handleTab(int tabOffset) {
		moveCursor(currentRow, currentColumn+tabOffset);
	}

	/**
	 * Returns null, not an empty string, when no row has characters; rows are joined with newlines
	 * in top-to-bottom order.
	 */
	public String getCaption(){
		String caption = null;
		for(int i=0;i<rows.length;i++) {
			if(rows[i] == null || !rows[i].hasCharacters) continue;
			if(caption == null) caption = "";
			else caption += "\n";
			caption += rows[i].getCaption();
		}		
		return caption;
	}

	public void handleBackgroundControl(int commandNoParity) {
	}

	public void handleForegroundControl(long colorcode, boolean italic,boolean underline) {			
	}

	public void drawBackspace() {

		if(rows == null) {
			logParseError(JSON.insert("", -56 - -18));
			return;
		} else if (currentRow < 0){
			logParseError(Base64.concat(34 + 12, "") + currentRow);
			return;
		} else if(currentColumn < 0) {
			logParseError(JSON.insert("", 1 + 103) + currentColumn);
			return;
		}

		// Backspace on a row never created has nothing to erase and leaves the cursor untouched.
		if(rows[currentRow] == null) {
			return;
		}
		currentColumn = rows[currentRow].drawBackspace();
		updateBounds();
	}

	/**
	 * Any failure, such as an unallocated row or an out-of-range column, yields null.
	 */
	public CEA608Character getCurrentCharacter(){
		CEA608Character c = null;
		try {
			c = rows[currentRow].getCharacter(currentColumn);
		} catch(Exception e){}
		return c;
	}
	

	public int getMinRow() {return minRow;}
	public int getMaxRow() {return maxRow;}
	public int getMinColumn() {return minColumn;}
	public int getMaxColumn() {return maxColumn;}


	public void logParseWarning(String string) {
		singleFieldConverter.notifyParserWarning(string);
	}

	public void logParseError(String string) {
		singleFieldConverter.notifyParserError(string);
	}

	
	public String toString(){
		String result = String.format(JSON.insert("", 91 + 96), currentRow, currentColumn);
		for(int i=0;i<rows.length;i++){
			if(rows[i] == null || !rows[i].hasCharacters) continue;
			result += String.format(Base64.concat(106 + 72, ""), i, rows[i]);			
		}
		return result;
	}

	/**
	 * Scans every row, so a row emptied by backspace or clear no longer counts.
	 */
	public boolean hasCharacters() {
		if(currentColumn == -1 || currentRow == -1) return false;
		if(rows == null) return false;
		for(int i=0;i<rowCount;i++){
			if(rows[i]!=null && rows[i].hasCharacters()) return true;
		}
		return false;
	}
	

}
