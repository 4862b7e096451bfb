/*
 * Gives every request whose URI falls under the context's api, health or io paths (or configured
 * extra prefixes) one session shared across the whole servlet context, so such calls need no
 * cookie of their own. The match regex is built on first use and cached as a context attribute.
 * The shared session id is also kept as a context attribute, and is reused until that session is
 * gone. Matching or not, each request then goes to the next valve.
 */
package com.lanvono.tomcat.valves;

import java.io.IOException;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;

public class APISessionValve extends AbstractValve {
	// Session timeout in seconds or negative integer for a session that never expires
	private int timeout = -1;
	/**
	 * A null argument leaves the current value; unparsable text is logged only in debug mode and
	 * keeps the previous value, e.g. " 600 " gives 600.
	 */
	public void setTimeout(String timeout) { 
		if (timeout != null) {
			try {
				this.timeout = Integer.parseInt(timeout.trim());
				debug("Timeout: " + this.timeout);
			} catch (Exception e) {
				debug("Incorrect timeout: "+ timeout);
			}
		}
	}
	public String getTimeout() { return String.valueOf(timeout); }

	// Extra URI patterns (comma-separated list)
	private String extraPatterns = "";
	public void setExtraPatterns(String extraPatterns) { 
		// Commas become regex alternation, so "docs,metrics" turns into "docs|metrics"; entries go
		// into the regex as raw fragments.
		this.extraPatterns = extraPatterns==null ? "" : extraPatterns.trim().replace(",", "|"); 
		debug("Extra patterns: " + this.extraPatterns);
	}
	public String getExtraPatterns() { return extraPatterns; }
	
	private static final String REGEX_PATTERN_ATTRIBUTE = "apiRegexPattern";
	private static synchronized void initRegexPattern(Request request, String extraPatterns, boolean debug) {
		String cp = request.getContextPath();
		// Context "/app" with extras "docs" gives ^/app/(api|health|io|docs).*$, which matches by
		// prefix, so "/app/apiary" matches too.
		String p = "^" + (cp.equals("/") ? "" : cp) + "/(api|health|io" + (extraPatterns.length() > 0 ? "|" + extraPatterns : "") + ").*$";
		request.getServletContext().setAttribute(REGEX_PATTERN_ATTRIBUTE, Pattern.compile(p));
		if (debug) log(Level.INFO, APISessionValve.class, "Service request matching pattern: " + p);
	}
	private static final String SESSION_ID_ATTRIBUTE = "serviceSessionID";
	private static synchronized void initSession(Request request, int timeout, boolean debug) {
		// A stored id is reused only while a session for it still exists.
		String sessionId = (String)request.getServletContext().getAttribute(SESSION_ID_ATTRIBUTE);
		if (sessionId != null) {
			request.setRequestedSessionId(sessionId);
			if (request.getSession(false) != null) return;
		}
		// Clearing the requested id makes getSession(true) create a fresh session instead of
		// looking up the stale one.
		request.setRequestedSessionId(null);
		HttpSession session = request.getSession(true);
		sessionId = session.getId();
		request.getServletContext().setAttribute(SESSION_ID_ATTRIBUTE, sessionId);
		// A negative timeout maps to Integer.MAX_VALUE seconds.
		session.setMaxInactiveInterval(timeout < 0 ? Integer.MAX_VALUE : timeout);
		if (debug) log(Level.INFO, APISessionValve.class, "Created service session: " + sessionId);
	}

	@Override
	public void invoke(Request request, Response response) throws IOException, ServletException {
		// The pattern uses the extras set when this first runs; later setter calls do not rebuild
		// it.
		if (request.getServletContext().getAttribute(REGEX_PATTERN_ATTRIBUTE) == null) initRegexPattern(request, extraPatterns, isDebug());
		Matcher matcher = ((Pattern)request.getServletContext().getAttribute(REGEX_PATTERN_ATTRIBUTE)).matcher(request.getRequestURI());
		if (matcher.matches()) {
			String reqSessionId = request.getRequestedSessionId();
			// Requests already bound to a live session keep it.
			if (reqSessionId == null || request.getSession(false) == null) {
				initSession(request, timeout, isDebug());
				request.setRequestedSessionId((String)request.getServletContext().getAttribute(SESSION_ID_ATTRIBUTE));
			}
		}
		getNext().invoke(request, response);
	}
}
