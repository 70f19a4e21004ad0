package com.lanteza.wms.util.crontab;

/*
 * Called when a crontab event's time matches.
 */
public interface ICrontabEventHandler
{
	/**
	 * Receives the event that matched, so the handler can read its target and fields.
	 */
	public void onCronEvent(CrontabEvent event);
}
