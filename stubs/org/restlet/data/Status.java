// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet.data;

public class Status
{
	public static final Status SUCCESS_OK = new Status(200, "OK");
	public static final Status SUCCESS_CREATED = new Status(201, "Created");
	public static final Status SUCCESS_NO_CONTENT = new Status(204, "No Content");
	public static final Status CLIENT_ERROR_BAD_REQUEST = new Status(400, "Bad Request");
	public static final Status CLIENT_ERROR_UNAUTHORIZED = new Status(401, "Unauthorized");
	public static final Status CLIENT_ERROR_PAYMENT_REQUIRED = new Status(402, "Payment Required");
	public static final Status CLIENT_ERROR_FORBIDDEN = new Status(403, "Forbidden");
	public static final Status CLIENT_ERROR_NOT_FOUND = new Status(404, "Not Found");
	public static final Status CLIENT_ERROR_CONFLICT = new Status(409, "Conflict");
	public static final Status CLIENT_ERROR_METHOD_NOT_ALLOWED = new Status(405, "Method Not Allowed");
	public static final Status CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE = new Status(415, "Unsupported Media Type");
	public static final Status SERVER_ERROR_INTERNAL = new Status(500, "Internal Server Error");

	private final int code;
	private final String description;

	public Status(int code)
	{
		this(code, "Status " + code);
	}

	public Status(int code, String description)
	{
		this.code = code;
		this.description = description;
	}

	public Status(Status status, String description)
	{
		this(status.code, description == null ? status.description : description);
	}

	public int getCode()
	{
		return code;
	}

	public String getDescription()
	{
		return description;
	}

	public boolean isError()
	{
		return code >= 400;
	}

	public boolean isSuccess()
	{
		return code >= 200 && code < 300;
	}

	public static Status valueOf(int code)
	{
		// 409 is not listed, so it gets the description "Status 409", unlike Restlet; equals still
		// matches CLIENT_ERROR_CONFLICT by code.
		for (Status s : new Status[]{SUCCESS_OK, SUCCESS_CREATED, SUCCESS_NO_CONTENT, CLIENT_ERROR_BAD_REQUEST, CLIENT_ERROR_UNAUTHORIZED, CLIENT_ERROR_PAYMENT_REQUIRED,
				CLIENT_ERROR_FORBIDDEN, CLIENT_ERROR_NOT_FOUND, CLIENT_ERROR_METHOD_NOT_ALLOWED, CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE, SERVER_ERROR_INTERNAL})
		{
			if (s.code == code)
				return s;
		}
		return new Status(code);
	}

	public boolean equals(Object o)
	{
		return (o instanceof Status) && ((Status)o).code == code;
	}

	public int hashCode()
	{
		return code;
	}

	public String toString()
	{
		return description + " (" + code + ")";
	}
}
