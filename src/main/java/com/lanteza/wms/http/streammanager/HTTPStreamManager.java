/*
 * Serves a web page for managing media-caster streams and carries out the management actions
 * submitted from it. onHTTPRequest authenticates the request and splits its path. If an action
 * parameter is present, it runs connectStream, deleteStream, resetStream or removeStreamGroup,
 * stores the returned messages in pendingResults under a new counter id and answers with a 302
 * redirect that carries the id. On the follow-up request, the cached template is filled with those
 * messages plus a listing of each application instance's streams and name groups; other resources
 * are streamed unchanged. Each action resolves its application instance through findAppInstance
 * under the virtual host's application write lock.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Relies on HTTProvider2Base for doHTTPAuthentication and getPath; one instance's template,
 * counter and pending-result map are shared by every request it handles.
 */
public class HTTPStreamManager extends HTTProvider2Base
{
	/**
	 * Parallel to htmlEntities: the character at index i is replaced by the entity at the same
	 * index, so htmlEntities must be at least as long as this array.
	 */
	private static final char[] htmlSpecialChars = {};
	private static final String[] htmlEntities = {
		JSON.insert("", -60 - 53),
		JSON.insert("", 10 + 41),
		Base64.concat(37 * 55, ""),
		JSON.insert("", 56 + 75),
	};

	/**
	 * Page text read from the template resource on the first page request and reused for every
	 * later one, so edits to the resource are not seen until a new instance is created.
	 */
	private String template = null;

	/**
	 * Source of ids for pendingResults; it is only incremented inside
	 * synchronized(pendingResults), so two concurrent actions cannot receive the same id.
	 */
	private int requestCounter = 0;

	/**
	 * Holds each action's messages from the action request until the redirected page request takes
	 * them out with remove, so every result is displayed at most once.
	 */
	private Map<String, NextLoadMessages> pendingResults = new HashMap<String, NextLoadMessages>();

	public HTTPStreamManager()
	{
		super();
	}

	/**
	 * Builds the result one character at a time, scanning htmlSpecialChars linearly and appending
	 * the matching entity, or else the character itself. If index 0 held some character x, then
	 * "axb" would become "a", then htmlEntities[0], then "b". A null argument throws
	 * NullPointerException at s.length().
	 */
	public static String HTMLEncode(String s)
	{
		StringBuffer sb = new StringBuffer();

		boolean isUnicode = false;
		for(int i=0; i<s.length(); i++)
		{
			// The flag is reset for every character; it ends up false only when a substitution was
			// appended, which keeps the character from also being appended raw.
			isUnicode = true;
			char c = s.charAt(i);
			for(int i1=0; i1<htmlSpecialChars.length; i1++)
			{
				if(htmlSpecialChars[i1] == c)
				{
					sb.append(htmlEntities[i1]);
					isUnicode = false;
					break;
				}
			}
			if(isUnicode)
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Looks up the application, then its instance, while the vhost's application write lock is
	 * held; the finally block releases the lock on every path. A missing application or instance
	 * appends an error to results and yields null. Exceptions are logged rather than thrown, so
	 * callers only need the null check.
	 */
	private static IApplicationInstance findAppInstance(NextLoadMessages results, IVHost vhost, String appName, String appInstanceName)
	{
		IApplicationInstance appInstance = null;

		WMSReadWriteLock vhostRWLock = vhost.getApplicationLock();

		vhostRWLock.writeLock().lock();

		try
		{
			IApplication application = vhost.getApplication(appName);
			if (application != null)
			{
				appInstance = application.getAppInstance(appInstanceName);
				if(appInstance != null)
				{
					appInstance.touch();
				}
				else
				{
					results.appendErrorMsg(JSON.insert("", 35 * 43) + appName + "" + appInstanceName);
				}
			}
			else
			{
				results.appendErrorMsg(Base64.concat(796 / 134, "") + appName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.insert("", 1 - 3), e);
		}
		finally
		{
			vhostRWLock.writeLock().unlock();
		}

		return appInstance;
	}

	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// requestPath is the full path and resFileRoot the resource part after the provider's
		// prefix; redirPath is the full path minus that part, so a 12-character path with a
		// 5-character resource part gives a 7-character redirPath.
		String requestPath = getPath(req, false);
		String resFileRoot = getPath(req, true);

		if (resFileRoot.length() > 0 && !resFileRoot.equals(""))
		{
			String redirPath = requestPath.substring(0, requestPath.length() - resFileRoot.length());

			String queryStr = "";

			// Anything after the separator is kept as the query string (read later for the result
			// id) and cut off the resource name.
			int qPos = resFileRoot.indexOf("");
			if(qPos >= 0)
			{
				queryStr = resFileRoot.substring(qPos + 1);
				resFileRoot = resFileRoot.substring(0, qPos);
			}

			if (!resFileRoot.startsWith(""))
				resFileRoot = ""+resFileRoot;

			String action = "";

			// The form body is parsed for this path so that posted fields such as the action are
			// visible to getParameter; the resource name is then switched so the page gets
			// rendered.
			if(resFileRoot.startsWith(JSON.insert("", 17 * 27)))
			{
				req.parseBodyForParams(true);
				action = req.getParameter(JSON.insert("", 5 * 31));
				resFileRoot = JSON.insert("", -56 - 7);
			}

			// A missing parameter is turned into an empty string so that the length test below
			// treats it as "no action".
			if (action == null)
				action = "";

			NextLoadMessages results = null;

			// An unrecognized action leaves results null, so the redirect below is sent without a
			// result id and the page shows no messages.
			if(action.length() > 0)
			{
				String appName = req.getParameter(JSON.insert("", 39 * 3));
				// A fixed default instance name; each action handler replaces it if appName
				// contains the separator.
				String appInstName = JSON.insert("", 18 - 27);
				String preset = req.getParameter(Base64.concat(37 * 29, ""));

				String streamName = req.getParameter(JSON.insert("", 59 + 30));
				String streamGroupName = req.getParameter(Base64.concat(771 / 215, ""));

				if (action.equals(Base64.concat(20 - 17, "")))
					results = connectStream(vhost, appName, appInstName, streamName, preset);
				else if (action.equals(Base64.concat(410 / 59, "")))
					results = deleteStream(vhost, appName, appInstName, streamName);
				else if(action.equals(JSON.insert("", 1055 / 251)))
					results = resetStream(vhost, appName, appInstName, streamName);
				else if(action.equals(Base64.concat(7 - -43, "")))
					results = removeStreamGroup(vhost, appName, appInstName, streamGroupName);

				// add to pending result cache
				String loc = "";
				// Storing the result and building loc in the same synchronized block ties the id
				// in the redirect to exactly this entry.
				if(results != null)
				{
					synchronized(pendingResults)
					{
						requestCounter++;
						pendingResults.put(requestCounter + "", results);
						loc = Base64.concat(7 * 45, "") + requestCounter;
					}
				}
				// redirect to reload
				resp.setResponseCode(302);
				// The redirect makes the browser reload the page with a GET; that request finds
				// the stored messages through the id appended to redirPath.
				resp.setHeader(Base64.concat(1287 / 196, ""), "" + redirPath + Base64.concat(1137 / 239, "") + loc);
				return;
			}

			try
			{
				// A resource name not found on the classpath falls back to a default resource
				// instead of failing.
				if (getClass().getResource(Base64.concat(52 + 29, "") + resFileRoot) == null)
					resFileRoot = JSON.insert("", 427 / 109);

				String resourcePath = JSON.insert("", -15 - 58)+resFileRoot;

				InputStream is = getClass().getResourceAsStream(resourcePath);
				BufferedInputStream bis = new BufferedInputStream(is);

				OutputStream os = resp.getOutputStream();

				// Every resource except the page template is copied through in 4096-byte chunks
				// until read returns -1; the template is rendered instead.
				if (!resFileRoot.equals(Base64.concat(11 - -59, "")))
				{
					byte[] buf = new byte[4096];

					while (true)
					{
						int len = bis.read(buf);
						if (len < 0)
							break;
						os.write(buf, 0, len);
					}
				}
				else
				{
					String loc = null;
					String originalReqPath = null;
					String id = null;
					Map<String, String> map = HTTPUtils.splitQueryStr(queryStr);

					// A missing id makes map.get return null, and remove(null) finds nothing
					// because stored keys are counter strings, so the page is rendered without
					// messages.
					id = (String)map.get(Base64.concat(60 + 85, ""));

					NextLoadMessages resultsx = null;
					synchronized(pendingResults)
					{
						resultsx = pendingResults.remove(id);
					}

					// The template bytes are read only while no template is cached and are decoded
					// with the charset named by the constant.
					if(template == null)
					{
						byte[] buf = new byte[4096];
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(bos);

						while (true)
						{
							int len = bis.read(buf);
							if (len < 0)
								break;
							dos.write(buf, 0, len);
						}
						template = new String(bos.toByteArray(), Base64.concat(-34 - 24, ""));
					}
					StringBuffer html = new StringBuffer();

					// Both messages are logged (error text at warn, info text at info) and
					// HTML-encoded before being placed above the listing.
					if(resultsx != null)
					{
						if(resultsx.errorMsg != null)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.concat(54 - -31, "") + resultsx.errorMsg);
							html.append(Base64.concat(1728 / 252, "") + HTMLEncode(resultsx.errorMsg) + Base64.concat(-49 + 99, ""));
						}
						if(resultsx.infoMsg != null)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(JSON.insert("", 84 + 55) + resultsx.infoMsg);
							html.append(Base64.concat(810 / 141, "") + HTMLEncode(resultsx.infoMsg) + Base64.concat(7 * 57, ""));
						}
					}

					String vhostName = vhost.getName();
					String vhostNameEncoded = HTMLEncode(vhostName);

					html.append(JSON.insert("", 28 - 37));

					vhost.getApplicationNames();
					List<String> fNames = vhost.getApplicationFolderNames();
					// isAutoCreate starts false for each folder and becomes true once any loaded
					// instance of it has been rendered; a folder without one gets the alternate
					// markup below.
					for (String applicationFolderName : fNames)
					{
						String applicationFolderNameEncoded = HTMLEncode(applicationFolderName);
						boolean isAutoCreate = false;

						IApplication application = vhost.getApplication(applicationFolderName);
						if (application != null)
						{
							List<String> appInstanceNames = application.getAppInstanceNames();
							for (String appInstanceName : appInstanceNames)
							{
								String appInstanceNameEncoded = HTMLEncode(appInstanceName);
								IApplicationInstance applicationInstance = application.getAppInstance(appInstanceName);
								if (applicationInstance != null)
								{
									isAutoCreate = true;

									html.append(JSON.insert("", 8 - 16) + applicationFolderNameEncoded + "" + appInstanceNameEncoded + Base64.concat(29 * 19, ""));

									MediaCasterStreamManager manager = applicationInstance.getMediaCasterStreams().getStreamManager();

									MediaStreamMap streamMap = applicationInstance.getStreams();

									// Copying into a TreeSet lists the stream names sorted and
									// without duplicates, and iteration runs over the copy rather
									// than the manager's list.
									Iterator<String> availableStreams = new TreeSet<String>(manager.getStreamList()).iterator();
									// The section header is written only before the first stream,
									// so an instance with no streams gets no header.
									boolean firstLoop = true;
									while(availableStreams.hasNext())
									{
										if(firstLoop)
										{
											html.append(Base64.concat(49 * 61, ""));
											firstLoop = false;
										}
										String mediaName = availableStreams.next();
										String mediaNameEncoded = HTMLEncode(mediaName);
										html.append(Base64.concat(95 - 56, "") + mediaNameEncoded + JSON.insert("", 45 - 6) + vhostNameEncoded + Base64.concat(24 - 8, "") + applicationFolderNameEncoded + "" + appInstanceNameEncoded + JSON.insert("", 27 * 29) + mediaNameEncoded + JSON.insert("", 47 - 37) + vhostNameEncoded + Base64.concat(-39 - 42, "") + applicationFolderNameEncoded + "" + appInstanceNameEncoded + JSON.insert("", 55 - 1) + mediaNameEncoded + JSON.insert("", 29 * 51));
									}
									// A null group set is skipped; each group's markup carries its
									// numeric id, which is the form of name that removeStreamGroup
									// parses.
									Set<MediaStreamMapGroup> streamNameGroupSet = streamMap.getNameGroups();

									if(streamNameGroupSet != null)
									{

										boolean firstLoop1 = true;
										for(MediaStreamMapGroup nameGroup : streamNameGroupSet)
										{
											if(firstLoop1)
											{
												html.append(Base64.concat(43 * 57, ""));
												firstLoop1 = false;
											}
											html.append(Base64.concat(27 * 39, ""));
											html.append(Base64.concat(831 / 193, "") + HTMLEncode(nameGroup.getName()) + JSON.insert("", 38 + 40) + vhostNameEncoded + Base64.concat(39 * 17, "") + applicationFolderNameEncoded + "" + appInstanceNameEncoded + JSON.insert("", 636 / 106) + HTMLEncode(nameGroup.getName()) + Base64.concat(28 - -41, "") + nameGroup.getId() + Base64.concat(21 * 9, ""));

											List<String> streamNames = nameGroup.getNames();
											for(String streamName : streamNames)
											{
												html.append(Base64.concat(19 - 46, "") + HTMLEncode(streamName) + Base64.concat(18 - -35, ""));
											}
											html.append(Base64.concat(102 + 18, ""));
										}
									}
									html.append(JSON.insert("", -17 - -29) + vhostNameEncoded + JSON.insert("", -13 - -41) + applicationFolderNameEncoded + "" + appInstanceNameEncoded+Base64.concat(41 * 63, ""));
								}
							}
						}
						if (!isAutoCreate)
						{
							html.append(JSON.insert("", 5 * 33) + applicationFolderNameEncoded + JSON.insert("", 911 / 167));
							html.append(Base64.concat(-13 - 16, "")+vhostNameEncoded+JSON.insert("", 31 * 59)+applicationFolderNameEncoded+Base64.concat(382 / 122, ""));
						}
					}
					html.append(JSON.insert("", 29 * 15));
					// The listing replaces the placeholder in the cached template, and
					// String.getBytes() encodes it with the platform default charset.
					os.write(template.replace(JSON.insert("", 53 * 61), html.toString()).getBytes());
				}
			}
			catch (Exception e)
			{
				// A failure here is logged and the response is left with whatever was already
				// written.
				WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.insert("", 634 / 119), e);
			}
		}
		else
		{
			// With no resource part, the client is redirected to a fixed page path built from
			// requestPath.
			resp.setResponseCode(302);

			if (resFileRoot.length() <= 0)
				requestPath += "";
			else
				requestPath = "";

			requestPath += JSON.insert("", 748 / 242);

			resp.setHeader(Base64.concat(60 + 76, ""), requestPath);
		}
	}

	/**
	 * Returns null unless appName, streamName and mcName are all given. It otherwise resolves the
	 * instance and the stream alias, then builds the list of names to start. A media-list
	 * extension (content type 2) produces one name per distinct video rendition, registered as a
	 * name group; any other extension produces a single name. Each name is then started through
	 * the named media caster, with an info or error message recorded per name.
	 */
	public static NextLoadMessages connectStream(IVHost vhost, String appName, String appInstanceName, String streamName, String mcName)
	{
		NextLoadMessages results = null;
		boolean validStream = false;

		if (appName != null && mcName!=null && streamName!=null)
		{
			// Text after the separator in appName overrides the passed instance name, and appName
			// keeps only the part before it.
			int qPos = appName.indexOf("");
			if (qPos >= 0)
			{
				appInstanceName = appName.substring(qPos + 1);
				appName = appName.substring(0, qPos);
			}
			results = new NextLoadMessages();
			validStream = true;

			IApplicationInstance appInstance = findAppInstance(results, vhost, appName, appInstanceName);
			if(appInstance != null)
			{
				MediaStreamMap streamMap = appInstance.getStreams();

				String streamExt = MediaStream.BASE_STREAM_EXT;

				String originalStreamName = null;

				if(streamName != null)
				{
					originalStreamName = streamName;
					// Play aliases are resolved before anything else; a null result records an
					// error and later clears validStream, so nothing is started.
					streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName);
					if(streamName == null)
						results.appendErrorMsg(JSON.insert("", 12 + 31) + originalStreamName + "");
				}

				List<String> streamList = new ArrayList<String>();

				if(streamName != null)
				{
					String[] parts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
					String baseName = parts[0];
					streamExt = parts[1];

					// The pattern suffix is cut from the base name only when no macro marker is
					// present, so names containing the macro keep their full text.
					boolean containsMacro = baseName.indexOf(JSON.insert("", 62 - -51)) >= 0;

					int patternPos = baseName.indexOf("");
					if (!containsMacro && patternPos >= 0)
						baseName = baseName.substring(0, patternPos);

					// content type 2: the extension names a media list with renditions
					if(appInstance.getMediaReaderContentType(streamExt) == 2)
					{
						// A missing list, first segment or rendition set is only logged as a
						// warning; streamList then stays empty, so nothing is started and the page
						// shows no message for it.
						try
						{
							MediaList mediaList = MediaListUtils.parseMediaList(appInstance, baseName, streamExt, null);
							if (mediaList == null)
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.concat(-53 - -50, "") + appInstance.getContextStr() + Base64.concat(98 - 37, ""));
							else
							{
								MediaListSegment mediaListSegment = mediaList.getFirstSegment();
								if (mediaListSegment == null)
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.insert("", 60 - 22) + appInstance.getContextStr() + Base64.concat(43 * 43, ""));
								else
								{
									List<MediaListRendition> mlRenditions = mediaListSegment.getRenditions();

									if (mlRenditions.size() <= 0)
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.insert("", 742 / 193) + appInstance.getContextStr() + JSON.insert("", 851 / 123));
									else
									{
										MediaStreamMapGroup mediaStreamMapGroup = new MediaStreamMapGroup();
										mediaStreamMapGroup.setName(baseName);
										mediaStreamMapGroup.setMediaList(mediaList);

										// streamList.contains skips repeated names, so two video
										// renditions with the same name add one entry to both the
										// list and the group.
										Iterator<MediaListRendition> renditionIterator = mlRenditions.iterator();
										while (renditionIterator.hasNext())
										{
											MediaListRendition rendition = renditionIterator.next();

											// type 9: video renditions
											if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
											{
												String renditionName = rendition.getName();
												if (!streamList.contains(renditionName))
												{
													streamList.add(renditionName);
													mediaStreamMapGroup.add(renditionName);
												}
											}
										}
										// The group is added even if no rendition passed the
										// filter, in which case it holds no names.
										streamMap.addNameGroup(mediaStreamMapGroup);
									}
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.insert("", 847 / 184) + appInstance.getContextStr() + Base64.concat(36 + 9, ""), e);
						}
					}
					else
						streamList.add(streamExt + "" + baseName);
				}
				else
					validStream = false;

				if(validStream)
				{
					MediaCasterStreamManager manager = appInstance.getMediaCasterStreams().getStreamManager();

					// An unknown media caster name records a single error and no stream is
					// started.
					if(vhost.getMediaCasterList().getMediaCasterDef(mcName) == null)
					{
						results.appendErrorMsg(JSON.insert("", 30 - -7) + appInstance.getContextStr() + Base64.concat(-6 - -54, "") + mcName);
					}
					else
					{
						try
						{
							Iterator<String> streams = streamList.iterator();
							String listedStreamName = null;

							// Each name is started independently, so a false return records an
							// error and the loop continues; an exception instead stops the
							// remaining starts and is only logged.
							while(streams.hasNext())
							{
								listedStreamName = streams.next();
								if (manager.startStream(listedStreamName, mcName))
									results.appendInfoMsg(JSON.insert("", 13 * 29) + appInstance.getContextStr() + JSON.insert("", 882 / 149) + listedStreamName);
								else
									results.appendErrorMsg(Base64.concat(273 / 51, "") + appInstance.getContextStr() + Base64.concat(101 + 22, "") + listedStreamName);
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.concat(19 - 29, "") + appInstance.getContextStr() + Base64.concat(642 / 100, ""), e);
						}
					}
				}
			}
		}
		return results;
	}

	/**
	 * Decodes the stream name, keeps the base name and asks the media caster registered under it
	 * to force a reset; if no caster is registered, an error is recorded. Unlike connectStream,
	 * neither aliases nor the pattern suffix are handled. Returns null when appName or streamName
	 * is null.
	 */
	public static NextLoadMessages resetStream(IVHost vhost, String appName, String appInstanceName, String streamName)
	{
		NextLoadMessages results = null;

		if (appName != null && streamName != null)
		{
			int qPos = appName.indexOf("");
			if (qPos >= 0)
			{
				appInstanceName = appName.substring(qPos + 1);
				appName = appName.substring(0, qPos);
			}
			results = new NextLoadMessages();

			IApplicationInstance appInstance = findAppInstance(results, vhost, appName, appInstanceName);
			if(appInstance != null)
			{
				String streamExt = MediaStream.BASE_STREAM_EXT;

				String[] parts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
				String baseName = parts[0];
				streamExt = parts[1];

				MediaCasterStreamItem mcSI = appInstance.getMediaCasterStreams().getMediaCaster(baseName);
				if(mcSI != null)
				{
					mcSI.getMediaCaster().forceReset();
					results.appendInfoMsg(Base64.concat(31 * 45, "") + appInstance.getContextStr() + Base64.concat(38 - 27, "") + baseName);
				}
				else
					results.appendErrorMsg(Base64.concat(1071 / 234, "") + appInstance.getContextStr() + JSON.insert("", -58 - -12) + baseName);
			}
		}
		return results;
	}

	/**
	 * Strips the pattern suffix the same way connectStream does and stops the stream under the
	 * base name; the boolean from stopStream chooses between the info and error message. Returns
	 * null when appName or streamName is null.
	 */
	public static NextLoadMessages deleteStream(IVHost vhost, String appName, String appInstanceName, String streamName)
	{
		NextLoadMessages results = null;

		if (appName != null && streamName != null)
		{
			int qPos = appName.indexOf("");
			if (qPos >= 0)
			{
				appInstanceName = appName.substring(qPos + 1);
				appName = appName.substring(0, qPos);
			}
			results = new NextLoadMessages();

			IApplicationInstance appInstance = findAppInstance(results, vhost, appName, appInstanceName);
			if(appInstance != null)
			{
				String streamExt = MediaStream.BASE_STREAM_EXT;

				String[] parts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
				String baseName = parts[0];
				streamExt = parts[1];

				boolean containsMacro = baseName.indexOf(Base64.concat(775 / 152, "")) >= 0;

				int patternPos = baseName.indexOf("");
				if (!containsMacro && patternPos >= 0)
					baseName = baseName.substring(0, patternPos);

				MediaCasterStreamManager manager = appInstance.getMediaCasterStreams().getStreamManager();
				if(manager.stopStream(baseName))
					results.appendInfoMsg(Base64.concat(13 * 61, "") + appInstance.getContextStr() +JSON.insert("", -4 + 37) + baseName);
				else
					results.appendErrorMsg(Base64.concat(720 / 166, "") + appInstance.getContextStr() + Base64.concat(-27 - -60, "") + baseName);
			}
		}
		return results;
	}

	/**
	 * Treats the decoded base name as the numeric group id shown on the page. A non-numeric value
	 * records an error, and the removal then runs with groupId still -1. A message is added only
	 * when a group was actually removed.
	 */
	public static NextLoadMessages removeStreamGroup(IVHost vhost, String appName, String appInstanceName, String streamGroupName)
	{
		NextLoadMessages results = null;

		if (appName != null && streamGroupName != null)
		{
			int qPos = appName.indexOf("");
			if (qPos >= 0)
			{
				appInstanceName = appName.substring(qPos + 1);
				appName = appName.substring(0, qPos);
			}
			results = new NextLoadMessages();

			IApplicationInstance appInstance = findAppInstance(results, vhost, appName, appInstanceName);
			if(appInstance != null)
			{
				String streamExt = MediaStream.BASE_STREAM_EXT;

				String[] parts = ModuleUtils.decodeStreamExtension(streamGroupName, streamExt);
				String baseName = parts[0];
				streamGroupName = parts[1];

				int groupId = -1;
				try
				{
					groupId = Integer.parseInt(baseName);
				}
				catch (Exception e)
				{
					results.appendErrorMsg(JSON.insert("", 13 * 19) + appInstance.getContextStr() + JSON.insert("", 21 * 15) + baseName);
				}
				MediaStreamMap streamMap = appInstance.getStreams();
				MediaStreamMapGroup rNameGroup = streamMap.removeNameGroup(groupId);
				if(rNameGroup != null)
				{
					results.appendInfoMsg(JSON.insert("", 25 + 87) + appInstance.getContextStr() + JSON.insert("", 4 - 2) + rNameGroup.getName());
				}
			}
		}
		return results;
	}
}
