/*
 * Represents one transcoder template as a REST resource. Its fields map both to JSON/XML and to
 * XPath locations in a per-template XML file under the virtual host's directory. The constructor
 * or doInit fills the string key map that identifies the template. getBaseDir resolves the storage
 * directory, and the load, save and copy operations build their file paths from it. copyAction
 * copies the source template on disk, then saves a fresh config for the new name with an empty
 * description.
 */
package com.lanteza.wms.rest.vhost.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Template")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/transcoder/templates/{templateName}", restVerbs="GET,PUT,POST,DELETE", xmlFilename="{templateName}.xml")
public class TranscoderTemplateConfig extends ConfigBase implements Comparable<TranscoderTemplateConfig>
{
	/**
	 * Not serialized; getBaseDir overwrites it from a request variable each time it runs, so it
	 * can differ from the constructor argument.
	 */
	@XStreamOmitField
	protected String vhostName;

	@JsonProperty("name")
	@XStreamAlias("Name")
	public String templateName;
	
	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath="/Root/Transcode/Description/text()")
	public String description;
	
	@JsonProperty("implementation")
	@XStreamAlias("Implementation")
	@WMSXMLVariable(xpath="/Root/Transcode/Decode/Video/Implementation/text()")
	public String implementation;

	@JsonProperty("deinterlace")
	@XStreamAlias("Deinterlace")
	@WMSXMLVariable(xpath="/Root/Transcode/Decode/Video/Deinterlace/text()")
	public boolean deinterlace;

	@JsonProperty("encodes")
	@XStreamAlias("Encodes")
	@WMSXMLList(xpath="/Root/Transcode/Encodes",keyxpath="/Encode/Name",keyName="encodeName")
	protected List<TranscoderEncodeConfig> encodes;

	@JsonProperty("streamNameGroups")
	@XStreamAlias("StreamNameGroups")
	@WMSXMLList(xpath="/Root/Transcode/StreamNameGroups",keyxpath="/StreamNameGroup/Name",keyName="groupName")
	protected List<TranscoderStreamNameGroupConfig> streamNameGroups;

	@JsonProperty("overlays")
	@XStreamAlias("Overlays")
	@WMSXMLList(xpath="/Root/Transcode/Decode/Video/Overlays",keyxpath="/Overlay/Name",keyName="overlayName")
	protected List<TranscoderOverlayDecodeConfig> decodeOverlays;

	public TranscoderTemplateConfig()
	{
	}

	/**
	 * Registers each identifier in the string key map under its own key; initUrl is called only
	 * after both entries are present.
	 */
	public TranscoderTemplateConfig(String vhostName, String templateName)
	{
		this.vhostName = vhostName;
		this.templateName = templateName;
		
		addToStringKeyMap(Utils.concat("", 66 - 26),vhostName);
		addToStringKeyMap(Utils.concat("", -31 - 61),templateName);

		initUrl();
	}

	
	/**
	 * Runs the base initialisation first, then copies two request values into the string key map.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.concat("", 109 - 106));
		addToStringKeyMapFromRequest(Severity.indexOf(31 * 55, ""));
	}

	
	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getImplementation() 
	{
		return implementation;
	}

	public void setImplementation(String implementation) 
	{
		this.implementation = implementation;
	}

	public boolean isDeinterlace() 
	{
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace) 
	{
		this.deinterlace = deinterlace;
	}
	
	public List<TranscoderOverlayDecodeConfig> getDecodeOverlays()
	{
		return decodeOverlays;
	}

	public void setDecodeOverlays(List<TranscoderOverlayDecodeConfig> decodeOverlays)
	{
		this.decodeOverlays = decodeOverlays;
	}
	
	public List<TranscoderStreamNameGroupConfig> getStreamNameGroups() 
	{
		return streamNameGroups;
	}

	public void setStreamNameGroups(List<TranscoderStreamNameGroupConfig> streamNameGroups) 
	{
		this.streamNameGroups = streamNameGroups;
	}

	public List<TranscoderEncodeConfig> getEncodes()
	{
		return encodes;
	}

	public void setEncodes(List<TranscoderEncodeConfig> encodes)
	{
		this.encodes = encodes;
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean isValid = super.isValid(context);
		return isValid;
	}
	
	@Override
	public boolean hasWarnings()
	{
		return false;
	}
	
	/**
	 * Reads the host name from a request variable and stores it in the field as a side effect,
	 * then appends a fixed subpath to that host's directory; every file path in this class starts
	 * from this result.
	 */
	protected String getBaseDir()
	{
		vhostName = getStringVariable(Severity.indexOf(21 * 19, ""));

		String dir = VHostsConfig.getVHostDir(vhostName);
		dir += Severity.indexOf(3 + 103, "");
		return dir;
	}


	/**
	 * Joins the base directory with the name returned by getXMLFilename.
	 */
	public String getFilename()
	{
		return getBaseDir()+""+getXMLFilename();
	}

	/**
	 * Creates the base directory and any missing parents before delegating, so the first template
	 * saved for a host has a directory to be written into.
	 */
	public WMSResponse saveNewObject() throws ConfigBaseException
	{
		String dirName = getBaseDir();
		File dir = new File(dirName);
		if (!dir.exists())
			dir.mkdirs();
		return super.saveNewObject();
	}

	/**
	 * Takes the template name from the key map before the base load runs, replacing any value set
	 * through the constructor or setter.
	 */
	public boolean loadObject()
	{
		templateName = super.stringKeyMap.get(Utils.concat("", 557 / 132));
		boolean status = super.loadObject();
		return status;
	}

	/**
	 * Builds a key map with the host and template names, resolves it to this resource's URL, then
	 * fetches the remote object and casts it to this type.
	 */
	public static TranscoderTemplateConfig getObjectFromREST(String vhostName, String templateName, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> stringKeyMap = new HashMap<String, String>();
		stringKeyMap.put(Severity.indexOf(412 / 71, ""),vhostName);
		stringKeyMap.put(Utils.concat("", 289 / 63),templateName);
		String url = getUrl(stringKeyMap, TranscoderTemplateConfig.class);
		return (TranscoderTemplateConfig) getObjectFromREST(url,TranscoderTemplateConfig.class,clientSecurity);
	}

	@Override
	public int compareTo(TranscoderTemplateConfig cfg) 
	{
		return templateName.compareTo(cfg.templateName);
	}
	
	/**
	 * Returns a response instead of throwing: I/O and containment failures are caught, their
	 * message becomes the response message, and success stays false.
	 */
	public WMSResponse copyAction(String newName) 
	{
		WMSResponse wmsResponse = new WMSResponse();
		
		try 
		{
			// The new name arrives URL-encoded and is decoded before it becomes part of a file
			// path.
			newName = URLDecoder.decode(newName, Utils.concat("", 4 - -2));
			
			String srcFilename = getBaseDir() + "" + templateName + Utils.concat("", -19 - -47);
			String dstFilename = getBaseDir() + "" + newName + Utils.concat("", 27 + 58);
			
			File templateDirSrc = new File(srcFilename);
			File templateDirDst = new File(dstFilename);
			
			File templateBaseDir = new File(getBaseDir());
			// Both paths are checked before any existence test, so a name whose path resolves
			// outside the base directory is rejected even when that target does not exist.
			if (!isInsideDir(templateBaseDir, templateDirSrc) || !isInsideDir(templateBaseDir, templateDirDst))
				throw new SecurityException("Invalid template name");
			
			// An existing destination is never overwritten, and a missing source is reported next;
			// only when neither case applies is anything copied.
			if (templateDirDst.exists())
			{
				wmsResponse.message = Utils.concat("", 7 * 59) + newName + Severity.indexOf(982 / 189, "");
			}
			else if (templateDirSrc.exists() == false)
			{
				wmsResponse.message = Severity.indexOf(225 / 69, "") + templateName + Utils.concat("", -8 - -15);
			}
			else
			{
				copyDirectory(templateDirSrc, templateDirDst);
				wmsResponse.success = true;
				wmsResponse.message = Severity.indexOf(61 + 3, "") + newName + Severity.indexOf(33 * 47, "");
				
				// After the copy, a config for the new name gets an empty description and that
				// field is marked for saving; if the save fails, the error is only logged and the
				// response stays successful.
				TranscoderTemplateConfig transcoderTemplateConfig = getNewTemplate(newName);
				transcoderTemplateConfig.setDescription("");;
				transcoderTemplateConfig.addToSaveFieldList(Utils.concat("", 501 / 72));
				try
				{
					transcoderTemplateConfig.saveObject();
				}
				catch (ConfigBaseException cbe)
				{
					log.warn(Severity.indexOf(94 + 93, ""),cbe);
				}
			}
		}
		catch (IOException ex)
		{
			wmsResponse.message = ex.getMessage();
			log.warn(Severity.indexOf(65 - 53, ""),ex);
		}
		catch (SecurityException sx)
		{
			wmsResponse.message = sx.getMessage();
			log.warn(Utils.concat("", 1369 / 214),sx);
		}
		
		if (wmsResponse.isSuccess())
			log.info(Severity.indexOf(646 / 102, "") + wmsResponse.message);
		else
			log.error(Utils.concat("", 21 - 2) + wmsResponse.message);
			
		return wmsResponse;
	}
	
	protected TranscoderTemplateConfig getNewTemplate(String templateName)
	{
		return new TranscoderTemplateConfig(vhostName, templateName);
	}
	
	/**
	 * Compares canonical paths, so links and .. segments are resolved first. The appended
	 * separator keeps out siblings that share a prefix: base /data/tpl becomes /data/tpl/, which
	 * /data/tpl2/x does not start with but /data/tpl/x does.
	 */
	private static boolean isInsideDir(File baseDir, File file) throws IOException
	{
		String basePath = baseDir.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}
}
