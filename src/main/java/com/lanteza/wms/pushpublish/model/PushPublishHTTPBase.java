package com.lanteza.wms.pushpublish.model;

/**
 * Base of the push publishers that send to their destination over HTTP.
 */
public abstract class PushPublishHTTPBase extends PushPublishBase
{
}
