package com.lanteza.wms.stream.publish;

/**
 * Base of publishing providers.
 */
public abstract class PublishingProviderBase
{
	/**
	 * Defaults to true, like Stream's own flag. Stream overwrites it on each provider it opens.
	 */
	protected boolean sendOnMetadata = true;

	public boolean isSendOnMetadata()
	{
		return sendOnMetadata;
	}

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}
}
