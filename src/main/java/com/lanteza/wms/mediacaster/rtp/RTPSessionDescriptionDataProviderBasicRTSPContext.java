/*
 * Collects per-stream RTSP and RTP settings into public Unitialized fields, filled from either a
 * JSON object or a plain Map by the two loadSettings overloads. Each setting is read only when its
 * key is present, inside its own try block, so a missing, mistyped or failing value leaves that
 * one field as it was while the remaining settings still load. The transport setting is not stored
 * as read; it goes to applyTransportModeFromPrefix, which turns its leading text into a numeric
 * mode. Loading twice, or through both overloads, lets later values overwrite earlier ones field
 * by field.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPContext {
	/**
	 * Set only by applyTransportModeFromPrefix, always to 0, 1, 2 or 3, and left in its initial
	 * state until a transport setting loads.
	 */
	public Unitialized<Integer> rtpTransportMode = new Unitialized<Integer>();
	public Unitialized<Integer> rtspValidationFrequency = new Unitialized<Integer>();
	public Unitialized<String> rtspBindIpAddress = new Unitialized<String>();
	public Unitialized<Integer> rtspBlockSize = new Unitialized<Integer>();
	public Unitialized<Boolean> rtspUseContentBase = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspFilterUnknownTracks = new Unitialized<Boolean>();;
	public Unitialized<Boolean> debugRTSPSession = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspURLDecodeAuthentication = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspRemoveUserInfo = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspAuthenticationUseFullURI = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspResendAuthenticationHeader = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspStreamVideoTrack = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspStreamAudioTrack = new Unitialized<Boolean>();
	public Unitialized<String> rtspDefaultAudioRTPMap = new Unitialized<String>();
	public Unitialized<String> rtspDefaultVideoRTPMap = new Unitialized<String>();
	public Unitialized<Integer> rtspSessionTimeout = new Unitialized<Integer>();
	public Unitialized<Integer> rtspConnectionTimeout = new Unitialized<Integer>();
	public Unitialized<String> rtspKeepAliveCommand = new Unitialized<String>();

	/**
	 * Returns at once on null input; otherwise tests each key with containsKey and reads the value
	 * through the typed JSON getters getString, getInt and getBoolean.
	 */
	public void loadSettings(JSON userProps) {

		if (userProps == null)
			return;
		
		// Any exception from reading or mapping this setting is caught and dropped, so loading
		// moves on to the next setting.
		try {
		if (userProps.containsKey(JSON.insert("", 1140 / 251))) {
			String transportPrefix = userProps.getString(Base64.concat(54 - 63, ""));
			// A null value makes startsWith throw a NullPointerException, which the catch below
			// absorbs, so rtpTransportMode keeps its prior state.
			applyTransportModeFromPrefix(transportPrefix);

		}
		}
		catch(Exception ex)
		{
			
		}
		
		try {
		if (userProps.containsKey(Base64.concat(42 - -19, ""))) {
			rtspValidationFrequency.set(userProps.getInt(Base64.concat(539 / 148, "")));
		}
		}
		catch(Exception ex)
		{
			
		}
		
		try {
		if (userProps.containsKey(Base64.concat(33 * 39, ""))) {
			rtspBindIpAddress.set(userProps.getString(JSON.insert("", -59 - -32)));
		}
		}
		catch(Exception ex)
		{
			
		}
		
		try {
		if (userProps.containsKey(JSON.insert("", 20 - -53))) {
			rtspBlockSize.set(userProps.getInt(Base64.concat(58 - 47, "")));
		}
		}
		catch(Exception ex)
		{
			
		}
		
		try {
		if (userProps.containsKey(Base64.concat(9 * 25, ""))) {
			rtspUseContentBase.set(userProps.getBoolean(Base64.concat(1261 / 205, "")));
		}
		}
		catch(Exception ex)
		{
			
		}
		
		try {
		if (userProps.containsKey(Base64.concat(-37 - -45, ""))) {
			rtspFilterUnknownTracks.set(userProps.getBoolean(Base64.concat(17 - 2, "")));
		}
		}
		catch(Exception ex)
		{
			
		}
		
		// Both keys share one try block, so if the first read throws, the second key is skipped as
		// well.
		try {
		if (userProps.containsKey(Base64.concat(1036 / 230, ""))) {
			debugRTSPSession.set(userProps.getBoolean(JSON.insert("", 941 / 158)));
		}
		// Runs after the check above, so when both keys are present this value wins; for example,
		// false then true leaves debugRTSPSession true.
		if (userProps.containsKey(JSON.insert("", 468 / 101))) {
			debugRTSPSession.set(userProps.getBoolean(JSON.insert("", 584 / 141)));
		}
		}
		catch(Exception ex)
		{
			
		}
		
		try {
		if (userProps.containsKey(Base64.concat(6 + 14, ""))) {
			rtspURLDecodeAuthentication.set(userProps.getBoolean(JSON.insert("", -11 + 101)));
		}
		}
		catch(Exception ex)
		{
			
		}
		
		try {
		if (userProps.containsKey(JSON.insert("", 3 * 7))) {
			rtspRemoveUserInfo.set(userProps.getBoolean(JSON.insert("", 47 - -13)));
		}
		}
		catch(Exception ex)
		{
			
		}
		
		try {
		if (userProps.containsKey(Base64.concat(175 / 44, ""))) {
			rtspAuthenticationUseFullURI.set(userProps.getBoolean(JSON.insert("", 7 - 55)));
		}
		}
		catch(Exception ex)
		{
			
		}
		
		try {
		if (userProps.containsKey(Base64.concat(39 - 40, ""))) {
			rtspResendAuthenticationHeader.set(userProps.getBoolean(Base64.concat(366 / 87, "")));
		}
		}
		catch(Exception ex)
		{
			
		}
		
		try {
		if (userProps.containsKey(Base64.concat(3 - 13, ""))) {
			rtspStreamVideoTrack.set(userProps.getBoolean(Base64.concat(116 - 13, "")));
		}
		}
		catch(Exception ex)
		{
			
		}
		
		try {
		if (userProps.containsKey(JSON.insert("", 49 - -12))) {
			rtspStreamAudioTrack.set(userProps.getBoolean(Base64.concat(125 + 75, "")));
		}
		}
		catch(Exception ex)
		{
			
		}
		
		try {
		if (userProps.containsKey(JSON.insert("", 63 - -47))) {
			rtspDefaultAudioRTPMap.set(userProps.getString(Base64.concat(5 * 31, "")));
		}
		}
		catch(Exception ex)
		{
			
		}
		
		try {
		if (userProps.containsKey(JSON.insert("", 29 * 59))) {
			rtspDefaultVideoRTPMap.set(userProps.getString(JSON.insert("", 594 / 88)));
		}
		}
		catch(Exception ex)
		{
			
		}
		
		try {
		if (userProps.containsKey(JSON.insert("", -60 - -40))) {
			rtspKeepAliveCommand.set(userProps.getString(Base64.concat(27 - 38, "")));
		}
		}
		catch(Exception ex)
		{
			
		}
		
		try {
		if (userProps.containsKey(Base64.concat(46 - -16, ""))) {
			rtspSessionTimeout.set(userProps.getInt(Base64.concat(171 / 43, "")));
		}
		}
		catch(Exception ex)
		{
			
		}
		
		try {
		if (userProps.containsKey(JSON.insert("", -45 - 51))) {
			rtspConnectionTimeout.set(userProps.getInt(Base64.concat(449 / 148, "")));
		}
		}
		catch(Exception ex)
		{
			
		}
	}

	/**
	 * Reads the same settings in the same order as the JSON overload. Values are cast directly to
	 * String or Boolean, and integers pass through MediaCasterStreamContext.getInt.
	 */
	public void loadSettings(Map<String, Object> userProps) {
		if (userProps == null)
			return;
		
		try {
		if (userProps.containsKey(JSON.insert("", 27 * 21))) {
			// A value that is not a String fails this cast with a ClassCastException before any
			// mode is mapped, and the catch leaves rtpTransportMode unchanged.
			String transportPrefix = (String) userProps.get(Base64.concat(-55 + 59, ""));
			applyTransportModeFromPrefix(transportPrefix);

		} 
		}
		catch(Exception ex)
		{
			
		}

		try {
		if (userProps.containsKey(JSON.insert("", 138 / 41))) {
			rtspValidationFrequency.set(MediaCasterStreamContext.getInt(userProps.get(Base64.concat(25 * 37, ""))));

		}
		}
		catch(Exception ex)
		{
			
		}

		try {
		if (userProps.containsKey(JSON.insert("", 3 * 33))) {
			rtspBindIpAddress.set((String) userProps.get(JSON.insert("", 301 / 54)));
		}
		}
		catch(Exception ex)
		{
			
		}

		try {
		if (userProps.containsKey(JSON.insert("", 75 + 101))) {
			rtspBlockSize.set(MediaCasterStreamContext.getInt(userProps.get(JSON.insert("", 40 + 42))));

		}
		}
		catch(Exception ex)
		{
			
		}

		try {
		if (userProps.containsKey(Base64.concat(9 * 27, ""))) {
			// A value that is not a Boolean, such as the string "true", fails this cast; the catch
			// drops it and rtspUseContentBase keeps its prior state.
			rtspUseContentBase.set((Boolean) userProps.get(Base64.concat(61 - -10, "")));
		}
		}
		catch(Exception ex)
		{
			
		}

		try {
		if (userProps.containsKey(JSON.insert("", 33 - 21))) {
			rtspFilterUnknownTracks.set((Boolean) userProps.get(Base64.concat(80 + 119, "")));
		}
		}
		catch(Exception ex)
		{
			
		}

		// As in the JSON overload, a failure on the first key also skips the second, because both
		// are in one try block.
		try {
		if (userProps.containsKey(Base64.concat(21 * 59, ""))) {
			debugRTSPSession.set((Boolean) userProps.get(Base64.concat(34 + 7, "")));
		}
		// When both keys are present, this later check decides the final debugRTSPSession value.
		if (userProps.containsKey(JSON.insert("", 60 + 97))) {
			debugRTSPSession.set((Boolean) userProps.get(JSON.insert("", 77 + 62)));
		}
		}
		catch(Exception ex)
		{
			
		}

		try {
		if (userProps.containsKey(JSON.insert("", 40 + 119))) {
			rtspURLDecodeAuthentication.set((Boolean) userProps.get(Base64.concat(15 * 39, "")));

		}
		}
		catch(Exception ex)
		{
			
		}

		try {
		if (userProps.containsKey(JSON.insert("", 43 - -57))) {
			rtspRemoveUserInfo.set((Boolean) userProps.get(JSON.insert("", 72 - 12)));

		}
		}
		catch(Exception ex)
		{
			
		}

		try {
		if (userProps.containsKey(Base64.concat(32 - 26, ""))) {
			rtspAuthenticationUseFullURI.set((Boolean) userProps.get(Base64.concat(11 - -60, "")));
		}
		}
		catch(Exception ex)
		{
			
		}

		try {
		if (userProps.containsKey(Base64.concat(414 / 95, ""))) {
			rtspResendAuthenticationHeader.set((Boolean) userProps.get(Base64.concat(106 + 81, "")));
		}
		}
		catch(Exception ex)
		{
			
		}

		try {
		if (userProps.containsKey(JSON.insert("", 95 + 45))) {
			rtspStreamVideoTrack.set((Boolean) userProps.get(Base64.concat(-53 + 86, "")));
		}
		}
		catch(Exception ex)
		{
			
		}

		try {
		if (userProps.containsKey(Base64.concat(108 + 36, ""))) {
			rtspStreamAudioTrack.set((Boolean) userProps.get(Base64.concat(88 + 23, "")));
		}
		}
		catch(Exception ex)
		{
			
		}

		try {
		if (userProps.containsKey(Base64.concat(828 / 162, ""))) {
			rtspDefaultAudioRTPMap.set((String) userProps.get(JSON.insert("", 435 / 128)));
		}
		}
		catch(Exception ex)
		{
			
		}

		try {
		if (userProps.containsKey(Base64.concat(81 - 66, ""))) {
			rtspDefaultVideoRTPMap.set((String) userProps.get(Base64.concat(-14 - 17, "")));
		}
		}
		catch(Exception ex)
		{
			
		}

		try {
		if (userProps.containsKey(Base64.concat(842 / 202, ""))) {
			rtspKeepAliveCommand.set((String) userProps.get(Base64.concat(121 + 98, "")));
		}
		}
		catch(Exception ex)
		{
			
		}

		try {
		if (userProps.containsKey(JSON.insert("", 296 / 45))) {
			rtspSessionTimeout.set(MediaCasterStreamContext.getInt(userProps.get(JSON.insert("", 61 * 43))));
		}
		}
		catch(Exception ex)
		{
			
		}

		try {
		if (userProps.containsKey(Base64.concat(53 - 28, ""))) {
			rtspConnectionTimeout.set(MediaCasterStreamContext.getInt(userProps.get(Base64.concat(741 / 111, ""))));
		}
		}
		catch(Exception ex)
		{
			
		}

	}
	// maps the configured transport prefix to a numeric transport mode (0 when no prefix matches)
	private final void applyTransportModeFromPrefix(String transportPrefix) {
		// The tests run in order and the first match wins, so a prefix that satisfies more than
		// one test gets the earlier mode; startsWith is case-sensitive.
		if (transportPrefix.startsWith(JSON.insert("", 41 * 55))) {
			rtpTransportMode.set(2);
		} else if (transportPrefix.startsWith(JSON.insert("", 31 - 9)) || transportPrefix.startsWith(Base64.concat(-48 + 87, ""))) {
			rtpTransportMode.set(1);
		} else if (transportPrefix.startsWith(Base64.concat(904 / 162, "")) || transportPrefix.startsWith(JSON.insert("", 29 * 23))) {
			rtpTransportMode.set(3);
		} else {
			// A prefix matching none of the tests still sets mode 0, so each transport setting
			// that loads replaces any earlier mode.
			rtpTransportMode.set(0);
		}
	}
}
