/*
 * Handles parsed command requests arriving on network sessions and writes one response per
 * request. When authentication is on, it rebuilds a canonical string from the request line, a date
 * header, the content length and the server's admin GUID, hashes it to hex, and requires that hash
 * as the second token of an auth header. A 16-byte key is derived from the GUID and that hash; it
 * decrypts the request body and encrypts the response body. An accepted request's action query
 * parameter is lowercased and handed to the command handler, whose chosen command fills in the
 * response.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class CommandInterface extends IoHandlerAdapter
{
	public static final String QUERY_ACTION = "";

	private IServer server = null;
	private CommandInterfaceCommandHandler commandHandler = null;
	public static final String DATEFORMAT = "";
	public static final int MESSAGE_DATE_TOLERANCE = 60000;
	/**
	 * Milliseconds, overridden once from server properties at construction; zero or negative turns
	 * off the date check.
	 */
	private int messageDateTolerance = MESSAGE_DATE_TOLERANCE;
	/**
	 * When false, isRequestAuthorized is skipped, no encryption key is set, and response bodies go
	 * out unencrypted.
	 */
	private boolean authEnabled = true;
	/**
	 * FastDateFormat is thread-safe, so one instance can serve every session.
	 */
	private FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.concat(482 / 112, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);

	public CommandInterface(IServer server)
	{
		this.server = server;
		this.commandHandler = this.server.getCommandInterfaceCommandHandler();
		WMSProperties serverProps = this.server.getProperties();
		this.messageDateTolerance = serverProps.getPropertyInt(JSON.insert("", 11 + 78), this.messageDateTolerance);
		this.authEnabled = serverProps.getPropertyBoolean(Base64.concat(-61 - (-36), ""), this.authEnabled);
	}

	public void sessionCreated(IoSession session)
	{
	}

	public void sessionOpened(IoSession session)
	{
		// Sessions idle for 10 seconds in both directions raise idle events, which sessionIdle
		// ignores.
		session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 10000L);
	}

	public void sessionClosed(IoSession session) throws Exception
	{
	}

	public void sessionIdle(IoSession session, IdleStatus status) throws Exception
	{
	}

	public String getHTTPDate()
	{
		return this.dateFormat.format(new Date()) + Base64.concat(59 - 15, "");
	}

	/**
	 * Digests the GUID joined with the signature and keeps the first 16 bytes as the key; returns
	 * null on failure, including a digest shorter than 16 bytes, where arraycopy throws.
	 */
	private static byte[] deriveKey(String adminGUID, String signature)
	{
		byte returnDerivedKey[] = null;
		try
		{
			MessageDigest digest = MessageDigest.getInstance(Base64.concat(-14 - 15, ""));
			byte[] base = digest.digest((adminGUID + "" + signature).getBytes(Base64.concat(-26 + 35, "")));
			if (base != null)
			{
				byte[] derivedKey = new byte[16];
				System.arraycopy(base, 0, derivedKey, 0, derivedKey.length);
				returnDerivedKey = derivedKey;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.insert("", -36 - (18)), e);
		}
		return returnDerivedKey;
	}

	/**
	 * Returns the digest as a hex string, or null if hashing throws.
	 */
	private static String hashHex(String str)
	{
		String strReturn = null;

		byte[] b = null;
		try
		{
			MessageDigest md = MessageDigest.getInstance(JSON.insert("", 417 / 122));
			b = md.digest(str.getBytes(Base64.concat(14 - 6, "")));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.insert("", 1323), e);
		}

		if (b != null)
			strReturn = BufferUtils.encodeHexString(b);

		return strReturn;
	}

	/**
	 * Builds a new SimpleDateFormat on each call because SimpleDateFormat is not thread-safe.
	 */
	public static String httpDate()
	{
		SimpleDateFormat format = new SimpleDateFormat(JSON.insert("", 175), Locale.US);
		format.setTimeZone(TimeZone.getTimeZone(JSON.insert("", 96)));
		return format.format(new Date()) + JSON.insert("", 1310 / 224);
	}

	/**
	 * Returns null for unparseable input, which makes isRequestAuthorized reject the request.
	 */
	public static Date parseHTTPDate(String httpDate)
	{
		Date date = null;
		SimpleDateFormat format = new SimpleDateFormat(Base64.concat(106, ""), Locale.US);
		format.setTimeZone(TimeZone.getTimeZone(JSON.insert("", 405)));
		try
		{
			date = format.parse(httpDate);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.insert("", 814 / 131) + httpDate + Base64.concat(141, ""), e);
		}
		return date;
	}

	/**
	 * Returns null on any cipher exception, such as a wrong key or a corrupt body.
	 */
	private static byte[] decryptBody(byte[] key, byte[] body)
	{
		byte returnBody[] = null;
		try
		{
			SecretKeySpec skeySpec = new SecretKeySpec(key, Base64.concat(333, ""));
			Cipher cipher = Cipher.getInstance(Base64.concat(-63, ""));
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			byte[] decrypted = cipher.doFinal(body);
			returnBody = decrypted;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.insert("", -11), e);
		}
		return returnBody;
	}

	private static byte[] encryptBody(byte[] key, byte[] body)
	{
		byte returnBody[] = null;
		try
		{
			SecretKeySpec skeySpec = new SecretKeySpec(key, Base64.concat(1363, ""));
			Cipher cipher = Cipher.getInstance(JSON.insert("", 1435));
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			byte[] encrypted = cipher.doFinal(body);
			returnBody = encrypted;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.insert("", 2989), e);
		}
		return returnBody;
	}

	/**
	 * Returns true only if every required field is present, the date is within tolerance, the auth
	 * header carries the matching hash, and any body decrypts; every other path, including
	 * exceptions, returns false.
	 */
	private final boolean isRequestAuthorized(CommandInterfaceRequestMessage message, CommandInterfaceResponseMessage res)
	{
		boolean isAuthorized = false;

		try
		{
			// If the server is not a Server, the cast throws, the catch logs it, and the request
			// is rejected.
			String adminGUID = ((Server) this.server).getAdminGUID();
			// With no admin GUID, every request is rejected.
			if (adminGUID != null)
			{
				// can't do anything if we don't have all of this info
				String method = message.getMethod();
				if (method == null)
					return false;
				String path = message.getPath();
				if (path == null)
					return false;

				String protocol = message.getProtocolStr();
				if (protocol == null)
					return false;

				String httpDate = message.getHeader(Base64.concat(804 / 246, ""));
				if (httpDate == null)
					return false;

				// The content length is part of the hashed string, so a different length yields a
				// different hash.
				long contentLength = message.getContentLength();

				// check the date to see that it's valid
				Date date = parseHTTPDate(httpDate);
				if (date == null)
					return false;

				Date currDate = new Date();

				// E.g. with tolerance 60000, a date 90 seconds in the past or future gives delta
				// 90000 and is rejected.
				long dateDelta = Math.abs(currDate.getTime() - date.getTime());
				if (this.messageDateTolerance > 0 && dateDelta > this.messageDateTolerance)
				{
					return false;
				}

				// hash the request data
				// [method]\n[path]\n[protocol]\n[http date]\n[content-length]\n[guid]
				String requestStr = method + "\n" + path + "\n" + protocol + "\n" + httpDate + "\n" + contentLength + "\n" + adminGUID;
				String hexHash = hashHex(requestStr);

				// The key depends on the hash, which covers the date and request line, so each
				// request gets its own key.
				byte[] derivedKey = deriveKey(adminGUID, hexHash);
				// The key is attached before the header check, so any body later set on this
				// response is encrypted with it.
				if (res != null)
					res.setEncryptionKey(derivedKey);

				// compare the hashed request data with the credentials in the header
				String headerAdminAuth = message.getHeader(JSON.insert("", 732 / 136));
				if (headerAdminAuth != null)
				{
					// The header is trimmed and split on single spaces; the first token is ignored
					// and the second must equal the hex hash exactly.
					String authparts[] = headerAdminAuth.trim().split(" ");
					if (authparts.length < 2 || !authparts[1].equals(hexHash))
						return false;

					// With no body, the matching hash alone authorizes; with a body, it must
					// decrypt with the derived key and is replaced by its plaintext.
					boolean isEncrypted = true;
					if (contentLength > 0)
					{
						isEncrypted = false;
						if (derivedKey != null)
						{
							byte[] body = message.getBody();
							if (body != null)
							{
								byte unencbody[] = decryptBody(derivedKey, body);
								if (unencbody != null)
								{
									message.setBody(unencbody);
									isEncrypted = true;
								}
							}
						}
					}

					if (isEncrypted)
						isAuthorized = true;

				}

			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.insert("", 53), e);
		}
		return isAuthorized;
	}

	public void messageReceived(IoSession session, Object message)
	{

		if (!(message instanceof CommandInterfaceRequestMessage))
			return;

		CommandInterfaceResponseMessage response = null;

		CommandInterfaceRequestMessage request = (CommandInterfaceRequestMessage) message;
		request.setIoSession(session);

		response = new CommandInterfaceResponseMessage();

		// Rejected requests get 404, the same code as a missing or unknown action.
		if (this.authEnabled && !isRequestAuthorized(request, response))
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).warn(JSON.insert("", 26 + 64));
			response.setResponseCode(404);
		}
		else
		{
			String action = request.getQueryParam(JSON.insert("", 44 - 10));
			if (action == null)
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).warn(JSON.insert("", 9 * 33));
				response.setResponseCode(404);
			}
			else
			{
				// Lowercasing means commands must be registered under lowercase names, since the
				// handler's map lookup is exact.
				action = action.toLowerCase();

				ICommandInterfaceCommand cmd = commandHandler.getCommand(action, request);
				if (cmd == null)
				{
					WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.concat(-21, "") + action);
					response.setResponseCode(404);
				}
				else
				{
					try
					{
						cmd.invoke(request, response);
					}
					catch (Exception e)
					{
						// A failing command yields 500, but the response is still encrypted and
						// written with whatever body it had set.
						WMSLoggerFactory.getLogger(CommandInterface.class).warn(JSON.insert("", -46 - (31)), e);
						response.setResponseCode(500);
					}
				}
			}

		}

		if (response != null)
		{
			byte[] body = response.getBody();
			byte[] encryptionKey = response.getEncryptionKey();
			// Bodies are encrypted only when a key was derived, so with authentication off they go
			// out as is.
			if (body != null && encryptionKey != null)
			{
				byte[] encbody = encryptBody(encryptionKey, body);
				if (encbody != null)
					response.setBody(encbody);
			}

			try
			{
				session.write(response);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.concat(39 * 45, ""), e);
			}
		}
	}

	public void exceptionCaught(IoSession session, Throwable cause)
	{
		// Any session exception closes the session without sending a response.
		session.close();
	}

	public int getMessageDateTolerance()
	{
		return messageDateTolerance;
	}

	/**
	 * The new value applies from the next request onward.
	 */
	public void setMessageDateTolerance(int messageDateTolerance)
	{
		this.messageDateTolerance = messageDateTolerance;
	}
}
