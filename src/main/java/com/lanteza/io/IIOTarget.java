package com.lanteza.io;

/*
 * The work an IORequest carries out on an IO thread.
 */
public interface IIOTarget
{
	/**
	 * If this throws, IORequest still returns the request to idle.
	 */
	public void executeIORequest();
}
