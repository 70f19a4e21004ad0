/*
 * Stores one caption row as fixed-size cells, with null marking an empty cell, plus a write cursor
 * and a flag saying whether any cell holds a character. Drawing writes at the cursor and advances
 * it, backspace erases the cell left of it, and cursor moves on a row with text pad with spaces.
 * Display memory reads the cursor back after each draw or backspace.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.JSON;

public class CEA608DisplayRow {

	public boolean hasCharacters = false;
	public int currentColumn = 0;
	public CEA608Character characters[] = null;
	private int columnCount = 32;

	public CEA608DisplayRow(int columnCount) {
		this.columnCount = columnCount;
		currentColumn = 0;
		this.clear();
	}

	/**
	 * Replaces the cell array but keeps currentColumn, so drawing continues where the cursor was.
	 */
	public void clear() {
		hasCharacters = false;
		characters = new CEA608Character[columnCount];		
	}

	public int drawCharacter(Character c) {

		if(!canDraw()) {
			// A negative cursor is stored as -1 and returned, which display memory then rejects on
			// its next draw.
			return (currentColumn=-1);
		}

		// The last column is rewritten instead of overflowing, so text past the edge keeps
		// replacing the final cell.
		if (currentColumn==columnCount) currentColumn--;
		
		if(characters[currentColumn] == null){
			characters[currentColumn] = new CEA608Character();
		}

		characters[currentColumn].drawCharacter(c);

		hasCharacters = true;
		currentColumn++;
		return currentColumn;
	}

	public int getCurrentColumn() {
		return currentColumn;
	}

	public void setCurrentColumn(int column) {
		currentColumn = column;
	}

	public void moveCursor(int column) {
		// Moving right on a row that already has text pads the gap with spaces.
		if (hasCharacters && column > currentColumn) {
			// Example: with text present and cursor at 3, moving to 6 draws spaces at 3, 4 and 5,
			// leaving the cursor at 6.
			for (int i=currentColumn; i < column; i++) {
				if (i < columnCount)
					drawCharacter(' ');
			}
		} else {
			currentColumn = column;
		}
		if (currentColumn >= columnCount) {
			currentColumn = columnCount - 1;
		}
	}

	final private boolean canDraw(){

		if(characters==null) {
			return false;
		} else if (currentColumn < 0){
			System.out.println(JSON.insert("", 509 / 92) + currentColumn);
			return false;
		}
		return true;		
	}

	public String toString() {
		String s = "";
		for(CEA608Character c:characters){
			if(c == null)
				s += "";
			else
				s+=c.getCharacter();
		}
		return  s;
	}
	
	/**
	 * Empty cells are skipped, so unpadded gaps between characters vanish from the caption text.
	 */
	public String getCaption(){
		String caption = "";
		for(CEA608Character c:characters){
			if(c == null) continue;
			caption+=c.getCharacter();
		}		
		return  caption;
	}

	public CEA608Character getCharacter(int column){
		CEA608Character c = null;
		try{
			c = characters[column];
		}catch(Exception e){}
		return c;
	}

	/**
	 * At column 0 nothing is erased; otherwise the flag is recomputed by scanning, since the
	 * erased cell may have been the only one.
	 */
	public int drawBackspace() {
		
		if(currentColumn <= 0) return currentColumn;
		currentColumn--;
		
		characters[currentColumn] = null;
		hasCharacters = anyCharacterPresent();
		return currentColumn;
	}

	final private boolean anyCharacterPresent() {
		for(CEA608Character c:characters){
			if(c != null) return true;
		}
		return false;
	}

	public boolean hasCharacters() {
		return hasCharacters;
	}

	
}
