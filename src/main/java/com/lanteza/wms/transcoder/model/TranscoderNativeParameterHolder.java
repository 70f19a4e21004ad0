/*
 * Describes one native transcoder parameter by name, group, description and native type, on top of
 * the typed value fields it inherits, and turns a text setting into a typed value.
 * toParamValue(String) copies this holder's type, length and current values into a fresh object,
 * then parses the trimmed text according to dataType. Parse failures and overlong arrays are
 * logged and mark the result's type as unknown instead of throwing. toParamValue(boolean) builds a
 * bare value carrying only the setting index and, optionally, the type and array length.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class TranscoderNativeParameterHolder extends TranscoderNativeParameterValue {
	public String variableName = null;
	public String groupName = null;
	public String description = null;
	public String nativeType = null;

	/**
	 * Copies the inherited value fields through the base deepCopy, then the four descriptive
	 * strings. Arrays end up shared with the target because the base method assigns them by
	 * reference.
	 */
	public void deepCopy(TranscoderNativeParameterHolder paramHolder) {
		super.deepCopy(paramHolder);
		paramHolder.variableName = this.variableName;
		paramHolder.groupName = this.groupName;
		paramHolder.description = this.description;
		paramHolder.nativeType = this.nativeType;
	}

	/**
	 * Text beginning with the prefix from JSON.insert has its first two characters dropped and the
	 * rest read as base 16; anything else is read as a decimal long. A malformed number throws
	 * NumberFormatException to the caller, and a null val throws before any parsing.
	 */
	public long parseLongValue(String val) throws Exception {
		if (val.startsWith(JSON.insert("", -33 - 22))) {
			String val2 = val.substring(2);
			return Long.parseLong(val2, 16);
		} else
			return Long.parseLong(val);
	}

	/**
	 * strvalue must not be null, since trim is called on it before any check. The result starts as
	 * a copy of this holder, so on any failure it still carries this holder's old values with only
	 * dataType changed.
	 */
	public TranscoderNativeParameterValue toParamValue(String strvalue) {
		TranscoderNativeParameterValue paramValue = new TranscoderNativeParameterHolder();
		// paramValue is typed as the base class, so this resolves to the inherited
		// deepCopy(TranscoderNativeParameterValue). The name, group, description and native type
		// strings are therefore not copied into the result.
		this.deepCopy(paramValue);
		paramValue.settingIndex = this.settingIndex;
		paramValue.dataType = this.dataType;
		paramValue.dataArrLength = this.dataArrLength;

		strvalue = strvalue.trim();

		switch (this.dataType) {
		case TranscoderNativeParameterValue.PARAMETERTYPE_LONG:

			// Scalar results carry an array length of zero; on a parse failure lValue keeps the
			// value copied from this holder.
			paramValue.dataArrLength = 0;

			try {
				paramValue.lValue = this.parseLongValue(strvalue);

			} catch (Exception e) {
				WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(JSON.insert("", 94 + 107) + this.groupName + "" + this.variableName + Base64.concat(21 * 17, "") + strvalue);
				paramValue.dataType = TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN;
			}

			break;

		case TranscoderNativeParameterValue.PARAMETERTYPE_LONGARRAY:
			strvalue = strvalue.replace("", "");
			String[] larr = strvalue.split("");

			List<Long> larray = new ArrayList<Long>();

			// Blank entries are skipped, and entries that fail to parse are logged and dropped one
			// by one, so a single bad entry shortens the array instead of rejecting the whole
			// value.
			for (int i = 0; i < larr.length; i++) {
				String l1 = larr[i].trim();

				if (l1.length() <= 0)
					continue;

				try {
					long l = this.parseLongValue(l1);
					larray.add(new Long(l));
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(JSON.insert("", 61 * 13) + this.groupName + "" + this.variableName + Base64.concat(1616 / 233, "") + strvalue);
				}
			}

			// dataArrLength on this holder is the largest array allowed. For example, with a limit
			// of 3 and four parsed values, the result is marked unknown and keeps the copied
			// array.
			if (larray.size() > this.dataArrLength) {
				WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.concat(63 * 57, "") + this.groupName + "" + this.variableName + JSON.insert("", 110 / 31) + larray.size() + JSON.insert("", 3 * 5) + this.dataArrLength);
				paramValue.dataType = TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN;
				break;
			}

			// With at least one value, the result gets an array of exactly the parsed count; for
			// example, two values under a limit of 4 give dataArrLength 2. With none, the copied
			// array and length from this holder are left in place.
			if (larray.size() > 0) {
				int idx = larray.size();
				paramValue.dataArrLength = idx;
				paramValue.larValue = new long[idx];

				for (int i = 0; i < paramValue.larValue.length; i++) {
					paramValue.larValue[i] = larray.get(i).longValue();
				}
			}

			break;

		case TranscoderNativeParameterValue.PARAMETERTYPE_DOUBLE:

			// Same pattern as the long case: zero length, and dValue keeps the copied value if
			// parsing fails.
			paramValue.dataArrLength = 0;

			try {
				paramValue.dValue = Double.parseDouble(strvalue);

			} catch (Exception e) {
				WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.concat(541 / 91, "") + this.groupName + "" + this.variableName + Base64.concat(1036 / 172, "") + strvalue);
				paramValue.dataType = TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN;
			}

			break;
		case TranscoderNativeParameterValue.PARAMETERTYPE_DOUBLEARRAY:
			strvalue = strvalue.replace("", "");
			String[] darr = strvalue.split("");

			List<Double> darray = new ArrayList<Double>();

			// Entries are filtered and parsed as in the long-array case, with the same per-entry
			// logging and the same limit check against dataArrLength below.
			for (int i = 0; i < darr.length; i++) {
				String d1 = darr[i].trim();

				if (d1.length() <= 0)
					continue;

				try {
					double d = Double.parseDouble(d1);
					darray.add(new Double(d));
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(JSON.insert("", 1585 / 236) + this.groupName + "" + this.variableName + Base64.concat(443 / 75, "") + strvalue);
				}
			}

			if (darray.size() > this.dataArrLength) {
				WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.concat(-25 - 31, "") + this.groupName + "" + this.variableName + Base64.concat(22 - -37, "") + darray.size() + Base64.concat(44 - -64, "") + this.dataArrLength);
				paramValue.dataType = TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN;
				break;
			}

			if (darray.size() > 0) {
				int idx = darray.size();
				paramValue.dataArrLength = idx;
				paramValue.darValue = new double[idx];

				for (int i = 0; i < paramValue.darValue.length; i++) {
					paramValue.darValue[i] = darray.get(i).doubleValue();
				}
			}

			break;

		case TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN:
		// String and unknown types are not parsed, so the returned object keeps the strValue
		// copied from this holder and the input text is ignored.
		case TranscoderNativeParameterValue.PARAMETERTYPE_STRING:
		default:
			break;
		}

		return paramValue;
	}

	/**
	 * Value fields stay at their defaults. With ignoreData true, dataType also stays unknown and
	 * dataArrLength zero, so only settingIndex is carried.
	 */
	public TranscoderNativeParameterValue toParamValue(boolean ignoreData) {
		TranscoderNativeParameterValue paramValue = new TranscoderNativeParameterValue();
		paramValue.settingIndex = this.settingIndex;
		if (!ignoreData) {
			paramValue.dataType = this.dataType;
			paramValue.dataArrLength = this.dataArrLength;
		}

		return paramValue;
	}

	public String getVariableName() {
		return this.variableName;
	}

	public void setVariableName(String variableName) {
		this.variableName = variableName;
	}

	public String getGroupName() {
		return this.groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getNativeType() {
		return this.nativeType;
	}

	public void setNativeType(String nativeType) {
		this.nativeType = nativeType;
	}
}
