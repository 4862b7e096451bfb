package com.lanvono.tomcat.valves;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;

/**
 * Valve handling sessions for API calls
 * Without this, a new session would be created for every API call !
 * The client cannot keep track of a session (the client is a server side process, typically using GET, POST or WS calls)
 * So here, we track the authorization headers to associate each API call to a session
 */
public class APISessionValve extends AbstractValve
{
	/**
	 * Session idle timeout in seconds, default 60. It is applied only to sessions created during
	 * an API call that carries an auth header. A non-integer value makes setTimeout throw
	 * NumberFormatException.
	 */
	private int timeout;
	private final Map<String, String> sessionIds;

	public APISessionValve()
	{
		timeout = 60;
		// A concurrent map is used because requests from many threads read and write it at once.
		// An entry is removed only when its session is found expired on lookup.
		sessionIds = new ConcurrentHashMap<>();
	}

	public void setTimeout(String value)
	{
		timeout = Integer.parseInt(value);
	}
	
	public String getTimeout()
	{
		return String.valueOf(timeout);
	}

	@Override
	public void invoke(Request request, Response response) throws IOException, ServletException
	{
		String key = null;
		String keyLabel = null; // Key as traced, without the auth header value
		String ctx = request.getContextPath();
		// A root context "/" becomes empty, so context "/app" gives "^/app/(api|health|io).*$" and
		// root gives "^/(api|health|io).*$".
		String uri = "^" + (ctx.equals("/") ? "" : ctx) + "/(api|health|io).*$"; // Matches /api, /health and /io calls
		if (request.getRequestURI().matches(uri))
		{
			String sid = request.getRequestedSessionId(); // Does the request contain a session ID (usually not because API calls are stateless)
			if (sid != null) debug("Requested session ID is [" + sid + "]");
			else debug("No requested session ID");
			if (sid != null) // If so, is it an expired/unknown session ID ?
			{
				// getSession(false) returns null when the requested ID resolves to no live
				// session. Clearing it here lets the stored mapping below take over.
				if (request.getSession(false) == null) // Expired server-side ?
				{
					debug("Session ID [" + sid + "] is unknown or expired, requested session ID set to null");
					sid = null;
					request.setRequestedSessionId(sid); // Request will get a new session
				}
				else debug("Session ID [" + sid + "] exists and is not expired");
			}
			// Is there auth headers ? (SOAP/REST GET/POST)
			String auth = request.getHeader("X-Lanvono-Authorization");
			if (auth == null) auth = request.getHeader("Authorization");
			String ip = request.getRemoteAddr();
			if (ip == null) ip = "<unknown IP>";
			String ua = request.getHeader("User-Agent");
			if (ua == null) ua = "<unknown user agent>";
			debug("Passed auth header [" + (auth == null ? null : "***") + "] from IP [" + ip + "] using [" + ua + "]"); // Tracing
			if (auth != null)
			{
				// The raw auth value, IP and user agent together form the key, so the same
				// credentials from another IP or agent get a separate session.
				key = auth + "|" + ip + "|" + ua; // Unique key identifying the client
				keyLabel = "***|" + ip + "|" + ua;
			}
			if (key != null) // If so, does that match a known session key for this client ?
			{
				String stored = sessionIds.get(key); // Retrieve stored session ID for that key
				// A live session ID sent by the client takes precedence over the stored one.
				if (stored != null && sid == null)
				{
					request.setRequestedSessionId(stored);
					debug("Session ID [" + stored + "] associated to key [" + keyLabel + "] set as requested session ID");
					if (request.getSession(false) == null) // Is the session expired
					{
						debug("Session ID [" + stored + "] is unknown or expired, requested session ID set to null");
						sessionIds.remove(key); // Remove that dead session from map
						request.setRequestedSessionId(null); // Request will get a new session
					}
				}
			}
		}
		// The mapping is recorded after the chain runs, so it captures any session created or
		// replaced downstream.
		getNext().invoke(request, response);
		// To handle client concurrency, we must keep track of the session ID using the auth headers
		if (key != null)
		{
			// getSession() creates a session if none exists, so every call with an auth header
			// ends up mapped to one.
			HttpSession session = request.getSession();
			String id = session.getId();
			sessionIds.put(key, id);
			debug("Session ID [" + id + "] is associated to key [" + keyLabel + "]");
			// Only new sessions get the timeout, so reused sessions keep their current interval.
			if (session.isNew())
			{
				session.setMaxInactiveInterval(timeout);
				debug("Timeout set to " + timeout + " seconds for session ID [" + id + "]");
			}
		}
	}
}
