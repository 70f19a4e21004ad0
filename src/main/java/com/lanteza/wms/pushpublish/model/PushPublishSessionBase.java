/*
 * Holds the publisher, stream and profile for one push-publish session;
 * PushPublishBase.createPushPublishSession builds one and links it back to itself.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.stream.IMediaStream;

public class PushPublishSessionBase implements IPushPublishSession
{
	protected int type = 0;
	protected IPushPublish pushPublishImpl = null;
	protected IMediaStream stream = null;
	protected String profile = null;
	
	@Override
	public int getType()
	{
		return type;
	}
	
	@Override
	public IPushPublish getPushPublishImpl()
	{
		return pushPublishImpl;
	}
	
	@Override
	public void setPushPublishImpl(IPushPublish pushPublishImpl)
	{
		this.pushPublishImpl = pushPublishImpl;
	}
	
	@Override
	public IMediaStream getStream()
	{
		return stream;
	}
	
	@Override
	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	@Override
	public String getProfile()
	{
		return profile;
	}

	@Override
	public void setProfile(String profile)
	{
		this.profile = profile;
	}
	
	@Override
	public String getContextStr()
	{
		// A null profile prints as "null"; with PushPublishBase as the publisher, its empty
		// context leaves a trailing space.
		return Base64.concat(945/153,"")+profile+(pushPublishImpl!=null?" "+pushPublishImpl.getContextStr():"");
	}

}
