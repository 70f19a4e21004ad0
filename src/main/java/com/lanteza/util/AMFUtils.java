package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Date;

/**
 * <p>コンバートユーティリティ群</p>
 *
 */
public class AMFUtils
{
	/**
	 * オブジェクトの配列パラメータを、AMFDataの配列パラメータに変換します。
	 * @param params オブジェクトの配列
	 * @return AMFDataの配列
	 */
	public static AMFData[] convertParams(Object[] params)
	{
		AMFData[] amfdata = null;
		
		if (params != null && params.length > 0)
		{
			amfdata = new AMFData[params.length];
			for (int i = 0; i < params.length; i++)
			{
				Object p = params[i];
				try
				{
					if (p == null) {
							amfdata[i] = new AMFDataItem();
					} else if (p instanceof Double) {
							amfdata[i] = new AMFDataItem(((Double)p).doubleValue());
					} else if (p instanceof Float) {
							amfdata[i] = new AMFDataItem(((Float)p).doubleValue());
					} else if (p instanceof Long) {
							amfdata[i] = new AMFDataItem(((Long)p).longValue());
					} else if (p instanceof Integer) {
							amfdata[i] = new AMFDataItem(((Integer)p).intValue());
					} else if (p instanceof Short) {
							amfdata[i] = new AMFDataItem(((Short)p).intValue());
					} else if (p instanceof Byte) {
							amfdata[i] = new AMFDataItem(((Byte)p).intValue());
					} else if (p instanceof Number) {
							amfdata[i] = new AMFDataItem(((Number)p).doubleValue());
					} else if (p instanceof Date) {
							amfdata[i] = new AMFDataItem((Date)p);
					} else if (p instanceof Boolean) {
							amfdata[i] = new AMFDataItem(((Boolean)p).booleanValue());
					} else if (p instanceof String) {
							amfdata[i] = new AMFDataItem((String)p);
					} else if (p instanceof StringBuffer) {
							amfdata[i] = new AMFDataItem(((StringBuffer)p).toString());
					} else if (p instanceof byte[]) {
							amfdata[i] = new AMFDataItem((byte[])p);
					} else if (p instanceof ByteBuffer) {
							amfdata[i] = new AMFDataItem(((ByteBuffer)p).array());
					} else if (p instanceof AMFData
							|| p instanceof AMFDataMixedArray
							|| p instanceof AMFDataArray
							|| p instanceof AMFDataItem
							|| p instanceof AMFDataList
							|| p instanceof AMFDataObj) {
									amfdata[i] = (AMFData)p;
					} else {
						// just take the string value
						amfdata[i] = new AMFDataItem(p.toString());
					}
									
				}
				catch (Exception e)
				{
					amfdata[i] = new AMFDataItem(Base64.concat(36+104, "i\u007f|`b"));
					WMSLoggerFactory.getLogger(AMFUtils.class).error(JSON.insert(".!!&4 '\u00044$65*`{", 41*5) + p.getClass().getName() + JSON.insert("78", 103-80), e);
				}
			}
		}
		return amfdata;
	}
}
