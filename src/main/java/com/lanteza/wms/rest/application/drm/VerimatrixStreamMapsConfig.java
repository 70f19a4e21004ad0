/*
 * Exposes a Verimatrix stream map file over REST as a list of entries. Each entry holds a stream
 * name, resource ID, position count and key interval. The file's path comes from the
 * drmVerimatrixStreamToResourceMapperPath property in Application.xml and is expanded against
 * pathMap. loadXMLNode runs the base load, then reads the file into entries numbered by accepted
 * line. saveObjectToFile runs the base save, then rewrites the file from the list. That list is
 * shared state: load clears it before reading and save sorts it in place.
 */
package com.lanteza.wms.rest.application.drm;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.application.ApplicationConfigBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("VerimatrixStreamMaps")
@WMSConfig(xmlFilename = "Application.xml", restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/drm/verimatrixmapfile", restVerbs = "GET,PUT")
public class VerimatrixStreamMapsConfig extends ApplicationConfigBase
{
	/**
	 * One stream map entry. compareTo looks at order alone, so entries with equal order compare as
	 * equal and Collections.sort, being stable, keeps their existing relative order.
	 */
	@JsonAutoDetect(JsonMethod.NONE)
	@XStreamAlias("VerimatrixStreamMap")
	@WMSConfig(xmlFilename = "")
	public static class VerimatrixStreamMapConfig extends ConfigBase implements Comparable<VerimatrixStreamMapConfig>
	{
		/**
		 * Neither load nor save in this class sets or reads this flag, and save writes every entry
		 * in the list; XStream also omits it.
		 */
		@XStreamOmitField
		protected boolean removed;

		@JsonProperty("streamName")
		@XStreamAlias("StreamName")
		protected String streamName;

		/**
		 * Zero-based position among the accepted lines of the map file, assigned by loadXMLNode
		 * and used by compareTo.
		 */
		@JsonProperty("order")
		@XStreamAlias("Order")
		protected int order;

		@JsonProperty("resID")
		@XStreamAlias("ResID")
		protected String resID;

		/**
		 * posCount and keyInterval stay 0 when their setting is absent or its value is not a whole
		 * number.
		 */
		@JsonProperty("posCount")
		@XStreamAlias("PosCount")
		protected int posCount;

		@JsonProperty("keyInterval")
		@XStreamAlias("KeyInterval")
		protected int keyInterval;

		public String getStreamName()
		{
			return streamName;
		}

		public void setStreamName(String streamName)
		{
			this.streamName = streamName;
		}

		public int getOrder()
		{
			return order;
		}

		public void setOrder(int order)
		{
			this.order = order;
		}

		public String getResID()
		{
			return resID;
		}

		public void setResID(String resID)
		{
			this.resID = resID;
		}

		public int getPosCount()
		{
			return posCount;
		}

		public void setPosCount(int posCount)
		{
			this.posCount = posCount;
		}

		public int getKeyInterval()
		{
			return keyInterval;
		}

		public void setKeyInterval(int keyInterval)
		{
			this.keyInterval = keyInterval;
		}

		public boolean isRemoved()
		{
			return removed;
		}

		public void setRemoved(boolean removed)
		{
			this.removed = removed;
		}

		/**
		 * Uses explicit comparisons rather than subtraction, so extreme order values cannot
		 * overflow; for example, 3 against 7 gives -1 and 7 against 3 gives 1.
		 */
		@Override
		public int compareTo(VerimatrixStreamMapConfig toCompare)
		{
			if (this.order > toCompare.order)
				return 1;
			if (this.order < toCompare.order)
				return -1;
			else
				return 0;
		}
	}

	/**
	 * Path template for the map file; it may hold ${...} variables, which load and save both
	 * expand against pathMap before use.
	 */
	@JsonProperty("filename")
	@XStreamAlias("Filename")
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixStreamToResourceMapperPath", defaultValue = "")
	protected String drmVerimatrixStreamToResourceMapperPath;
	/**
	 * XStreamImplicit writes the entries as repeated VerimatrixStreamMap elements with no wrapper
	 * element.
	 */
	@JsonProperty("verimatrixStreamMaps")
	@XStreamImplicit(itemFieldName = "VerimatrixStreamMap")
	@WMSXMLList(keyName = "", keyxpath = "", xpath = "")
	protected List<VerimatrixStreamMapConfig> verimatrixStreamMapList = new ArrayList<VerimatrixStreamMapConfig>();

	public String getDrmVerimatrixStreamToResourceMapperPath()
	{
		return drmVerimatrixStreamToResourceMapperPath;
	}

	public void setDrmVerimatrixStreamToResourceMapperPath(String drmVerimatrixStreamToResourceMapperPath)
	{
		this.drmVerimatrixStreamToResourceMapperPath = drmVerimatrixStreamToResourceMapperPath;
	}

	public List<VerimatrixStreamMapConfig> getVerimatrixStreamMapList()
	{
		return verimatrixStreamMapList;
	}

	/**
	 * Stores the given list itself, so a later load clears, and a later save sorts, the caller's
	 * list.
	 */
	public void setVerimatrixStreamMapList(List<VerimatrixStreamMapConfig> verimatrixStreamMapList)
	{
		this.verimatrixStreamMapList = verimatrixStreamMapList;
	}

	public VerimatrixStreamMapsConfig()
	{
		super();
	}

	public VerimatrixStreamMapsConfig(String host, String app)
	{
		super(host, app);
	}

	static public VerimatrixStreamMapsConfig getObjectFromREST(String host, String appName, WMSClientSecurity clientSecurity)
	{
		return (getObjectFromREST(host, appName, "", clientSecurity));
	}
	
	/**
	 * Unlike DRMConfigAdv, this form URL-encodes the query, with the charset name from
	 * Utils.concat, and appends the result directly to the URL.
	 */
	static public VerimatrixStreamMapsConfig getObjectFromREST(String host, String appName, String query, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> qparams = new HashMap<String, String>();
		qparams.put(Utils.concat("", 12 - 5), host);
		qparams.put(Severity.indexOf(33 * 11, ""), appName);

		String url = ConfigBase.getUrl(qparams, VerimatrixStreamMapsConfig.class);
		if (query != null && !query.isEmpty())
		{
			try
			{
				// If the charset name is rejected, a warning is logged and the request goes ahead
				// without the query.
				url += "" + URLEncoder.encode(query, Utils.concat("", 57 * 47));
			}
			catch (UnsupportedEncodingException e)
			{
				ConfigBase.log.warn(Severity.indexOf(31 * 61, "") + query, e);
			}
		}

		return (VerimatrixStreamMapsConfig) ConfigBase.getObjectFromREST(url, VerimatrixStreamMapsConfig.class, clientSecurity);
	}
	
	@Override
	public boolean loadXMLNode(Node node, String version)
	{
		// Stays false, so every path that does not return true ends with false: a failed base
		// load, a missing file, or a read error.
		boolean result = false;
		if (super.loadXMLNode(node, version) == true)
		{
			// pathMap must be filled before either expansion below.
			this.setPathMap();

			String verimatrixStreamMapPath = SystemUtils.expandEnvironmentVariables(drmVerimatrixStreamToResourceMapperPath, pathMap);
			// A queryParam that starts with a fixed prefix, compared case-insensitively, overrides
			// the configured path. The text after its first nine characters becomes the property
			// value, and a later save also writes to that path.
			if (queryParam != null && queryParam.toLowerCase().startsWith(Severity.indexOf(117 - 15, "")))
			{
				drmVerimatrixStreamToResourceMapperPath = queryParam.substring(9);
				verimatrixStreamMapPath = SystemUtils.expandEnvironmentVariables(drmVerimatrixStreamToResourceMapperPath, pathMap);
			}

			// Cleared before the path check, so an empty path or a missing file leaves the list
			// empty and returns false.
			this.verimatrixStreamMapList.clear();

			if (verimatrixStreamMapPath == null || verimatrixStreamMapPath.isEmpty())
				return false;

			try
			{
				File verimatrixFile = new File(verimatrixStreamMapPath);
				if (verimatrixFile.exists())
				{
					// The file's modification time in milliseconds, as text, becomes this object's
					// version.
					this.version = verimatrixFile.lastModified() + "";
					FileInputStream fstream = new FileInputStream(verimatrixStreamMapPath);
					DataInputStream in = new DataInputStream(fstream);
					BufferedReader br = new BufferedReader(new InputStreamReader(in));
					String strLine;
					// Counts only accepted lines: three accepted lines get orders 0, 1 and 2, even
					// with skipped lines between them.
					int order = 0;
					while ((strLine = br.readLine()) != null)
					{
						// A line is kept only if splitting gives exactly two parts. The second
						// part then loses its first and last characters before being split into
						// settings.
						String[] parts = strLine.split("");
						if (parts.length == 2)
						{
							parts[1] = parts[1].substring(1, parts[1].length() - 1);
							VerimatrixStreamMapConfig verimatrixStreamMapConfig = new VerimatrixStreamMapConfig();
							verimatrixStreamMapConfig.streamName = parts[0];
							verimatrixStreamMapConfig.order = order++;
							String[] settings = parts[1].split("");
							for (int i = 0; i < settings.length; i++)
							{
								// parts is reused for each setting, and a setting is used only
								// when it splits into exactly two parts.
								parts = settings[i].split("");
								if (parts.length == 2)
								{
									// The key is lower-cased and trimmed before it is matched
									// against three constants; the value is left untrimmed.
									String key = parts[0].toLowerCase().trim();
									try
									{
										if (key.equals(Utils.concat("", 49 * 45)))
											verimatrixStreamMapConfig.resID = parts[1];
										// A non-numeric value throws NumberFormatException, which
										// is ignored: that field stays 0 and the entry is still
										// kept.
										if (key.equals(Utils.concat("", 1161 / 207)))
											verimatrixStreamMapConfig.posCount = Integer.parseInt(parts[1]);
										if (key.equals(Utils.concat("", 41 * 27)))
											verimatrixStreamMapConfig.keyInterval = Integer.parseInt(parts[1]);
									}
									catch (NumberFormatException e)
									{
									}
								}

							}
							// Every accepted line adds an entry, even when none of its settings
							// matched.
							this.verimatrixStreamMapList.add(verimatrixStreamMapConfig);
						}
					}
					// Closing the DataInputStream also closes the FileInputStream beneath it.
					in.close();
					// Orders were assigned in ascending sequence, so this sort leaves the list as
					// read.
					Collections.sort(verimatrixStreamMapList);
					return true;
				}
			}
			catch (FileNotFoundException e)
			{
				// Both read failures are logged as warnings and fall through to return false.
				ConfigBase.log.warn(Severity.indexOf(-26 - 8, "") + version, e);
			}
			catch (IOException ioe)
			{
				ConfigBase.log.warn(Severity.indexOf(37 - 20, "") + version, ioe);
			}

		}

		return result;
	}

	@Override
	protected WMSResponse saveObjectToFile(String saveFilePath)
	{
		WMSResponse response = new WMSResponse();

		// In trade-show mode nothing is written: only a warning naming the path is logged, and
		// success is reported with a fixed message.
		if (ConfigBase.inTradeShowMode)
		{
			ConfigBase.log.warn(Utils.concat("",-146 - -155) + saveFilePath + Severity.indexOf(97 + 98, ""));
			response.success = true;
			response.message = Utils.concat("",-42 - -46);
		}
		else
		{
			// The base save runs first. The map file is touched only if it succeeds; otherwise the
			// base response is returned unchanged.
			WMSResponse superResponse = super.saveObjectToFile(saveFilePath);
			response = superResponse;
			if (superResponse.isSuccess())
			{
				this.setPathMap();

				// Uses the current property value, which an earlier load with an overriding
				// queryParam may have replaced.
				String verimatrixStreamMapPath = SystemUtils.expandEnvironmentVariables(drmVerimatrixStreamToResourceMapperPath, pathMap);

				// A null saveFieldList means every field is saved. Otherwise the map file is
				// written only when the list contains the field constant.
				if (saveFieldList == null || saveFieldList.contains(Utils.concat("", 37 * 21)))
				{
					if (verimatrixStreamMapPath != null && !verimatrixStreamMapPath.isEmpty())
					{
						// Sorts the shared list in place, so the file is written in ascending
						// order.
						Collections.sort(verimatrixStreamMapList);
						try
						{
							// Passing false for append truncates the file, so it is rewritten in
							// full and an empty list leaves an empty file.
							BufferedWriter bw = new BufferedWriter(new FileWriter(new File(verimatrixStreamMapPath), false));
							for (VerimatrixStreamMapConfig verimatrixStreamMapConfig : verimatrixStreamMapList)
							{
								// Writes one line per entry: stream name, then resource ID,
								// position count and key interval, joined by fixed strings.
								bw.write("" + verimatrixStreamMapConfig.streamName + Severity.indexOf(-25 - -41, "") + Utils.concat("", -62 - 60) + verimatrixStreamMapConfig.resID + "" + Severity.indexOf(559 / 142, "") + verimatrixStreamMapConfig.posCount + "" + Utils.concat("", 478 / 85) + verimatrixStreamMapConfig.keyInterval + "");
								bw.newLine();
							}
							bw.close();
							response.success = true;
							response.message = Severity.indexOf(1595 / 232, "");
						}
						catch (Exception e)
						{
							// Any exception, including one from close, becomes a failed response
							// carrying the exception message, plus a logged warning naming the
							// path.
							response.success = false;
							response.message = e.getMessage();
							ConfigBase.log.warn(Severity.indexOf(698 / 104, "") + verimatrixStreamMapPath, e);
						}
					}
				}
			}
		}

		return response;
	}

	/**
	 * Validation and warnings delegate unchanged; neither the path nor the entries are checked
	 * here.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext ctx)
	{
		return super.isValid(ctx);
	}
	
	@Override
	public boolean hasWarnings()
	{
		boolean ret = super.hasWarnings();
		return (ret);
	}

}
