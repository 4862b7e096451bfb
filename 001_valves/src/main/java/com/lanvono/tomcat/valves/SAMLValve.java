package com.lanvono.tomcat.valves;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;

/**
 * Valve handling SAML login
 */
public class SAMLValve extends AbstractValve
{
	/**
	 * Authenticated page patterns
	 */
	private String pattern;

	/**
	 * Get authenticated page patterns
	 * @return Authenticated page patterns
	 */
	public String getPattern() { return pattern; }
	/**
	 * Set authenticated page patterns
	 * @param pattern Authenticated page patterns
	 */
	public void setPattern(String pattern) { this.pattern = pattern; }

	@Override
	public void invoke(Request request, Response response) throws IOException, ServletException
	{
		String path = request.getRequestURI();
		debug("SAML URI = [" + path + "]");
		// A blank pattern is replaced by the default and stored, so later calls use "/jsp/.*".
		if (pattern == null || pattern.trim().length() == 0) pattern = "/jsp/.*";
		String ctx = request.getContextPath();
		if (ctx.equals("/")) ctx = "";
		// The pattern is a regex that must match the whole URI. For example, context "/app" gives
		// "/app/jsp/.*".
		String pat = ctx + pattern;
		debug("SAML pattern = [" + pat + "]");
		if (path.matches(pat)) // Authentication required
		{
			debug("SAML URI matches pattern !");
			// getSession() creates a session if none exists, even before login.
			String uid = (String)request.getSession().getAttribute("SAML_LOGIN");
			debug("SAML login = [" + uid + "]");
			if (uid == null || uid.length() == 0)
			{
				// The redirect target must not match the pattern, or requests loop.
				String redirect = ctx + "/saml";
				debug("SAML redirect to start servlet [" + redirect + "]");
				response.sendRedirect(redirect);
				return;
			}
			// Already logged in: let pass
		}
		getNext().invoke(request, response);
	}
}
