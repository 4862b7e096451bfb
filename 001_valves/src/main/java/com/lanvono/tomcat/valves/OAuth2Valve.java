package com.lanvono.tomcat.valves;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;

/**
 * Valve handling OAuth2 login
 */
public class OAuth2Valve extends AbstractValve
{
	/**
	 * Authenticated page patterns
	 */
	private String pattern;

	public OAuth2Valve()
	{
		super();
	}
	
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
		debug("OAuth2 URI = [" + path + "]");
		// A blank pattern is replaced by the default and stored, so later calls use "/jsp/.*".
		if (pattern == null || pattern.trim().length() == 0) pattern = "/jsp/.*";
		String ctx = request.getContextPath();
		if (ctx.equals("/")) ctx = "";
		// The pattern is a regex and must match the whole URI. For example, context "/app" gives
		// "/app/jsp/.*".
		String pat = ctx + pattern;
		debug("OAuth2 pattern = [" + pat + "]");
		if (path.matches(pat)) // Authentication required
		{
			debug("OAuth2 URI matches pattern !");
			// getSession() creates a session if none exists, so unauthenticated matching requests
			// also get one.
			String login = (String)request.getSession().getAttribute("OAUTH2_LOGIN");
			debug("OAuth2 login = [" + login + "]");
			if (login == null || login.length() == 0)
			{
				// The redirect target must not match the pattern, otherwise the redirect would
				// loop.
				String redirect = ctx + "/oauth2login";
				debug("OAuth2 redirect to login servlet [" + redirect + "]");
				response.sendRedirect(redirect);
				return;
			}
			// Already logged in: let pass
		}
		getNext().invoke(request, response);
	}
}
