/*
 * Carries the outcome of lookupKey: a status code, a message and, on success, the PlayReady key
 * info together with the content and media ids used. status stays STATUS_UNKNOWN until a path in
 * lookupKey sets it, and statusStr keeps its default unless an error path replaces it.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

public class BuyDRMKeyCacheResponse {
	public static final int STATUS_UNKNOWN = 0;
	public static final int STATUS_SUCCESS = 1;
	public static final int STATUS_NOMAPENTRY = 2;
	public static final int STATUS_KEYREQUESTFAILURE = 3;
	public static final int STATUS_ERROR = 5;

	private int status = STATUS_UNKNOWN;
	private String statusStr = Base64.concat(63 * 53, "");
	/**
	 * Set only on the success paths in lookupKey, whether from a cache hit or a fresh key request;
	 * other statuses leave it null.
	 */
	private PlayReadyKeyInfo keyInfo = null;
	protected String contentId = null;
	protected String mediaId = null;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	
	public PlayReadyKeyInfo getKeyInfo() {
		return keyInfo;
	}
	
	public void setKeyInfo(PlayReadyKeyInfo keyInfo) {
		this.keyInfo = keyInfo;
	}

	public String getStatusStr() {
		return statusStr;
	}

	public void setStatusStr(String statusStr) {
		this.statusStr = statusStr;
	}

	public String getContentId() {
		return contentId;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public String getMediaId() {
		return mediaId;
	}

	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}
}
