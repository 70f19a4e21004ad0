/*
 * Represents one publisher account (name, description, password) as a REST resource and maps its
 * GET, PUT, POST and DELETE handlers onto the static file operations in PublishersConfig. Reads go
 * through PublishersConfig's in-memory cache of the password file, while creates, updates and
 * deletes change that file directly. In trade-show mode, saves report success without writing
 * anything. The password exposed over JSON and XML is kept apart from privatePassword, which is
 * the value loaded from the file and the one addPublisher appends.
 */
package com.lanteza.wms.rest.publisher;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.user.UsersConfig;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Publisher")
@WMSConfig(restLocation="/v1/{server}/publishers/{publisher}", restVerbs="GET,PUT,POST,DELETE", xmlFilename="")
public class PublisherConfig extends ConfigBase implements Comparable<PublisherConfig>
{
	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String name;

	@JsonProperty("description")
	@XStreamAlias("Description")
	protected String description;
	
	@JsonProperty("password")
	@XStreamAlias("Password")
	protected String password;
	
	@XStreamOmitField
	protected String privatePassword;
	
	public PublisherConfig()
	{
		addFieldForKeyMap(Utils.concat("",14 - -28), "");
	}


	public PublisherConfig(String name)
	{
		addFieldForKeyMap(Utils.concat("",25 * 29), "");
		this.name = name;
		addToStringKeyMap(Utils.concat("",33 * 3), name);
		initUrl();
	}
		
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.indexOf(-55 - -53, ""));
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPrivatePassword()
	{
		return privatePassword;
	}


	public void setPrivatePassword(String privatePassword)
	{
		this.privatePassword = privatePassword;
	}
	
	public String getDescription() {
		return description;
	}


	public void setDescription(String description) {
		this.description = description;
	}


	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings()
	{
		return false;
	}

	@Override
	public boolean loadObject()
	{
		// The base load runs first, then the publisher name is taken from the string variables and
		// looked up in the file-backed cache; the returned flag stays whatever the base load gave,
		// since the lookup only runs when that is already true.
		boolean success = super.loadObject();
		if (success)
		{
			fillStringKeyMap();
			name = this.getStringVariable(Utils.concat("",-21 - 51));
			PublisherConfig publisherConfig = PublishersConfig.getPublisher(name);
			if (publisherConfig != null)
			{
				success = true;
			}
		}
		return success;
	}
	
	@Override
	public boolean exists() 
	{
		// True when the password file currently lists an entry with this name; the lookup re-reads
		// the file first if it has changed.
		return PublishersConfig.getPublisher(name) != null;
	}

	@Override
	public WMSResponse saveObject()
	{
		WMSResponse response = new WMSResponse();
		// Trade-show mode reports success but writes nothing.
		if (ConfigBase.inTradeShowMode)
		{
			ConfigBase.log.warn(Utils.concat("",74 + 56));
			response.success = true;
			response.message = Severity.indexOf(34 - -35, "");
			return response;
		}
		else if (!UsersConfig.isMemberOf(this.user.getName(), Severity.indexOf(-53 - 42, "")))
		{
			response.message = Severity.indexOf(23 * 31, "");
		}
		else
		{
			response = PublishersConfig.updatePublisher(this);
		}
		
		return response;
	}

	@Override
	public WMSResponse saveNewObject()
	{
		WMSResponse response = new WMSResponse();
		if (ConfigBase.inTradeShowMode)
		{
			ConfigBase.log.warn(Utils.concat("",5 * 25)+name+Utils.concat("",43 * 7));
			response.success = true;
			response.message = Severity.indexOf(49 * 9, "");
			return response;
		}
	
		// addPublisher writes privatePassword rather than password, so the submitted value must be
		// copied across first.
		privatePassword = password;		
		return PublishersConfig.addPublisher(this);
	}

	@Override
	public WMSResponse deleteObject()
	{
		// There is no trade-show check here because removePublisher applies its own.
		return PublishersConfig.removePublisher(name);
	}

	public static PublisherConfig getObjectFromREST(String name, WMSClientSecurity clientSecurity)
	{
		String url = ConfigBase.getUrl(Utils.concat("",52 - 37), name, PublisherConfig.class);
		return (PublisherConfig) ConfigBase.getObjectFromREST(url, PublisherConfig.class, clientSecurity);
	}
	

	@Override
	public int compareTo(PublisherConfig publisherConfig)
	{
		// Orders by name in String's natural order; both names must be non-null or this throws
		// NullPointerException.
		return this.name.compareTo(publisherConfig.getName());
	}

}
