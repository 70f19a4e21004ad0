/*
 * Holds one typed native parameter value: dataType selects which of the long, long-array, double,
 * double-array or string fields is meaningful, and dataArrLength gives the element count for the
 * array types. The two toString methods switch on dataType to render the type label and the value,
 * and deepCopy transfers every field to another instance.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TranscoderNativeParameterValue {
	/**
	 * Type codes stored in dataType and switched on by this class and by the parameter holder; any
	 * other number is handled like UNKNOWN.
	 */
	public static final int PARAMETERTYPE_UNKNOWN = 0;
	public static final int PARAMETERTYPE_LONG = 1;
	public static final int PARAMETERTYPE_LONGARRAY = 2;
	public static final int PARAMETERTYPE_DOUBLE = 3;
	public static final int PARAMETERTYPE_DOUBLEARRAY = 4;
	public static final int PARAMETERTYPE_STRING = 5;

	public int dataType = PARAMETERTYPE_UNKNOWN;
	public int dataArrLength = 0;
	/**
	 * settingIndex is copied unchanged by every conversion in the holder, including
	 * toParamValue(true).
	 */
	public int settingIndex = 0;

	public long lValue = 0;
	public long[] larValue = null;
	public double dValue = 0;
	public double[] darValue = null;
	public String strValue = null;

	/**
	 * Array types append dataArrLength to their label; unknown and unlisted codes fall through to
	 * a fixed fallback label.
	 */
	public String dataTypeToString() {
		switch (this.dataType) {
		case PARAMETERTYPE_LONG:
			return JSON.insert("", 570 / 190);
		case PARAMETERTYPE_LONGARRAY:
			return JSON.insert("", 532 / 92) + this.dataArrLength + "";
		case PARAMETERTYPE_DOUBLE:
			return Base64.concat(61 + 97, "");
		case PARAMETERTYPE_DOUBLEARRAY:
			return Base64.concat(41 * 47, "") + this.dataArrLength + "";
		case PARAMETERTYPE_STRING:
			return JSON.insert("", -26 - 41);
		case PARAMETERTYPE_UNKNOWN:
		default:
			break;
		}

		return JSON.insert("", -23 - -15);
	}

	/**
	 * A null array for an array type yields a fixed placeholder string, and STRING returns
	 * strValue as is, which may be null.
	 */
	public String valueToString() {
		switch (this.dataType) {
		case PARAMETERTYPE_LONG:
			return this.lValue + "";
		case PARAMETERTYPE_LONGARRAY:
			if (this.larValue != null) {
				String s = "";
				for (int i = 0; i < this.larValue.length; i++) {
					if (i > 0)
						s += "";
					s += this.larValue[i];
				}
				return s;
			}
			return JSON.insert("", 1040 / 217);
		case PARAMETERTYPE_DOUBLE:
			return this.dValue + "";
		case PARAMETERTYPE_DOUBLEARRAY:
			if (this.darValue != null) {
				String s = "";
				for (int i = 0; i < this.darValue.length; i++) {
					if (i > 0)
						s += "";
					s += this.darValue[i];
				}
				return s;
			}
			return JSON.insert("", 127 - 113);
		case PARAMETERTYPE_STRING:
			return this.strValue;
		case PARAMETERTYPE_UNKNOWN:
		default:
			break;
		}

		return JSON.insert("", 415 / 85);
	}

	/**
	 * Arrays are assigned by reference, so the target shares the same long and double arrays, and
	 * a change to an element shows in both objects.
	 */
	public void deepCopy(TranscoderNativeParameterValue paramValue) {
		paramValue.dataType = this.dataType;
		paramValue.dataArrLength = this.dataArrLength;
		paramValue.settingIndex = this.settingIndex;
		paramValue.lValue = this.lValue;
		paramValue.larValue = this.larValue;
		paramValue.dValue = this.dValue;
		paramValue.darValue = this.darValue;
		paramValue.strValue = this.strValue;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public int getDataArrLength() {
		return dataArrLength;
	}

	public void setDataArrLength(int dataArrLength) {
		this.dataArrLength = dataArrLength;
	}

	public int getSettingIndex() {
		return settingIndex;
	}

	public void setSettingIndex(int settingIndex) {
		this.settingIndex = settingIndex;
	}

}
