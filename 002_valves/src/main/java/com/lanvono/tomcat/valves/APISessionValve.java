/*
 * Routes requests whose URI matches an /api pattern, plus configured and context-supplied extra
 * prefixes, onto one session whose id is kept in a servlet context attribute, so all matching
 * clients share it. invoke builds the compiled pattern lazily through initRegexPattern, which
 * stores it in the context and consumes the extra-patterns attribute. It then keeps a client's own
 * valid session, forces the shared id, or calls createNewSession to make and record a new one. The
 * whole step is skipped when a grant cache attribute is present.
 */
package com.lanvono.tomcat.valves;

import java.io.IOException;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Stream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;

/**
 * Tomcat valve for API requests
 * Shares a single service session between matching requests to support default authentication and cookies
 */
public class APISessionValve extends AbstractValve {

	/**
	 * Session inactivity timeout in seconds; the default negative value becomes Integer.MAX_VALUE
	 * in createNewSession.
	 */
	private int timeout = -1;
	public void setTimeout(String t) { 
		if (t != null)
			try {
				this.timeout = Integer.parseInt(t.trim());
				debug("Timeout attribute: "+this.timeout);
			} catch (NumberFormatException e) {
				// An unparseable value leaves the previous timeout in place.
				debug("Incorrect timeout attribute: "+t);
			}
	}
	public String getTimeout() { return String.valueOf(this.timeout); }

	private String extraPatterns = "";
	public void setExtraPatterns(String ep) {
		this.extraPatterns = ep != null ? ep : "" ;
		debug("Extra patterns attribute: "+this.extraPatterns);
	}
	public String getExtraPatterns() {
		return this.extraPatterns;
	}

	private static final String REGEX_PATTERN_ATTRIBUTE = "apiRegexPattern";

	private static final String EXTRA_PATTERNS_ATTRIBUTE = "apiExtraPatterns";
	private static final String SERVICE_SESSION_ID_ATTRIBUTE = "serviceSessionID";
	private static final String API_GRANT_CACHE_ATTRIBUTE = "apiGrantCache";
	
	private static String cleanPattern(String p) {
		// Example: " ^//foo//bar$ " becomes "foo/bar" after trimming, collapsing slashes,
		// stripping one leading ^, one trailing $ and one leading slash.
		return p.trim().replaceAll("/+", "/").replaceFirst("^\\^", "").replaceFirst("\\$$", "").replaceFirst("^/", "");
	}

	public static String normalizePatterns(String staticPatterns, String dynamicPatterns) {
		staticPatterns = staticPatterns != null ? staticPatterns.trim() : "";
		dynamicPatterns = dynamicPatterns != null ? dynamicPatterns.trim() : "";
		// Commas and pipes both separate entries, and the joining comma is added only when both
		// lists are non-empty; "a|/b" with "a" gives entries a, /b, a.
		String[] ps = (staticPatterns + (staticPatterns.length() > 0 && dynamicPatterns.length() > 0 ? "," : "") + dynamicPatterns).replace('|', ',').split(",");
		for (int i = 0; i < ps.length; i++)
			ps[i] = cleanPattern(ps[i]);			
		// After cleaning, duplicates and empty entries are dropped, so the example above yields
		// "a|b".
		Stream<String> s = Stream.of(ps).distinct().filter(line -> line.length() > 0);
		return String.join("|", s.toArray(String[]::new));
	}

	public static synchronized void initRegexPattern(Request request, String extraPatterns, boolean debug) {
		// Re-checked under the lock because invoke tests these attributes unsynchronized; a
		// rebuild happens only when no pattern exists yet or new extra patterns were posted.
		if (request.getServletContext().getAttribute(REGEX_PATTERN_ATTRIBUTE) != null && request.getServletContext().getAttribute(EXTRA_PATTERNS_ATTRIBUTE) == null) return;
		String ep = "";
		try {
			ep = normalizePatterns(extraPatterns, (String)request.getServletContext().getAttribute(EXTRA_PATTERNS_ATTRIBUTE));
			String cp = request.getContextPath();
			try {
				// Context "/app" with extras "a|b" gives "^/app/(api|a|b).*$"; a root context "/"
				// adds no prefix.
				String p = "^"+(cp.equals("/")?"":cp)+"/(api"+(ep.length()==0?"":"|"+ep)+").*$";
				request.getServletContext().setAttribute(REGEX_PATTERN_ATTRIBUTE, Pattern.compile(p));
				if (debug) log(Level.INFO, APISessionValve.class, "Service request matching pattern: "+p, null);
			} catch (PatternSyntaxException pse) {
				// Fallback pattern with only the /api pattern
				String p = "^"+(cp.equals("/")?"":cp)+"/api.*$";
				request.getServletContext().setAttribute(REGEX_PATTERN_ATTRIBUTE, Pattern.compile(p));
				if (debug) log(Level.INFO, APISessionValve.class, "Service request matching pattern fallback: "+p, null);
				// Rethrown after storing the fallback so the outer catch logs the syntax error.
				throw pse;
			}
		} catch (Exception e) {
			log(Level.SEVERE, APISessionValve.class, null, e);
		}
		finally {
			// Removing the attribute in every outcome stops later requests from rebuilding the
			// pattern until it is set again.
			request.getServletContext().removeAttribute(EXTRA_PATTERNS_ATTRIBUTE);			
		}
	}
	
	private static synchronized String createNewSession(Request request, int timeout) {
		// Clearing the requested id keeps getSession(true) from attaching to the id the client
		// sent.
		request.setRequestedSessionId(null);
		HttpSession session = request.getSession(true);
		session.setMaxInactiveInterval(timeout < 0 ? Integer.MAX_VALUE : timeout);
		String sessionId = session.getId();	
		request.getServletContext().setAttribute(SERVICE_SESSION_ID_ATTRIBUTE, sessionId);
		return sessionId;
	}
	
	@Override
	public void invoke(Request request, Response response) throws IOException, ServletException {
		if (request.getServletContext().getAttribute(API_GRANT_CACHE_ATTRIBUTE) != null) {
			// API grant cache is present: nothing to do here
			if (isDebug()) log(Level.INFO, APISessionValve.class, "The API valve is useless and should be disabled", null);
		} else {
			if (request.getServletContext().getAttribute(REGEX_PATTERN_ATTRIBUTE) == null || request.getServletContext().getAttribute(EXTRA_PATTERNS_ATTRIBUTE) != null) initRegexPattern(request, extraPatterns, isDebug());
			// Repeated slashes are collapsed so "//api/x" matches like "/api/x".
			Matcher matcher = ((Pattern)request.getServletContext().getAttribute(REGEX_PATTERN_ATTRIBUTE)).matcher(request.getRequestURI().replaceAll("/+", "/"));
			if (matcher.matches()) {
				boolean debug = isDebug();
				if (debug) log(Level.INFO, APISessionValve.class, "Service URI requested: "+request.getRequestURI(), null);
				String sessionId = (String)request.getServletContext().getAttribute(SERVICE_SESSION_ID_ATTRIBUTE);
				if (sessionId != null) {
					// A client presenting its own valid session, different from the shared one,
					// keeps it.
					if (!sessionId.equals(request.getRequestedSessionId()) && request.isRequestedSessionIdValid()) {
						if (debug) log(Level.INFO, APISessionValve.class, "Requested session: "+request.getRequestedSessionId()+" is valid", null);
						getNext().invoke(request, response);
						return;
					}
					// Otherwise the shared id is forced; if that session is no longer valid,
					// control falls through to create a new one.
					request.setRequestedSessionId(sessionId);
					if (request.isRequestedSessionIdValid()) {
						if (debug) log(Level.INFO, APISessionValve.class, "Forced existing and valid service session: "+sessionId, null);
						getNext().invoke(request, response);
						return;
					}
				}
				// Reached when no shared id is recorded yet or the recorded one has expired.
				sessionId = createNewSession(request, timeout);
				if (debug) log(Level.INFO, APISessionValve.class, "Created new service session: "+sessionId+" ("+request.getSession().getMaxInactiveInterval()+")", null);
			}
		}
		// Next processing
		getNext().invoke(request, response);
	}
}
