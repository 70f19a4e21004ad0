package com.lanteza.wms.stream.publish;

/**
 * A source a Stream publishes from (a live stream or a media file): play() sends what is due and returns false at its end.
 */
public interface IPublishingProvider
{
	/**
	 * Stream calls this every PLAY_INTERVAL ms. Returning false ends the item, and Stream moves to
	 * the next one.
	 */
	public boolean play(Publisher publisher);

	public boolean seek(long timecode);

	public boolean seek(long timecode, int flags);

	public void close();

	public long getDuration();

	/**
	 * In milliseconds. Stream sets it only when a playlist item's length is greater than 0.
	 */
	public void setDuration(long duration);

	public void setRealTimeStartTime(long realTimeStartTime);

	public boolean isSendOnMetadata();

	public void setSendOnMetadata(boolean sendOnMetadata);
}
