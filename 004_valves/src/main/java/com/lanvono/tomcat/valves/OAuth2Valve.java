package com.lanvono.tomcat.valves;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

public class OAuth2Valve extends ValveBase {
	private boolean debug = false;

	private String pattern;
	public String getPattern() { return pattern; }
	public void setPattern(String pattern) { this.pattern = pattern; }

	/**
	 * Default constructor
	 */
	public OAuth2Valve() {}
	
	@Override
	public void invoke(Request req, Response res) throws IOException, ServletException {
		String u = req.getRequestURI();
		if (debug) System.out.println("OAuth2 URI = ["+u+"]");
		// A blank pattern falls back to matching everything and is stored for later requests.
		if (this.pattern==null || this.pattern.trim().length()==0) this.pattern = "/.*";
		String ctx = req.getContextPath();
		// A context path of "/" is dropped so prefixing never produces a double slash.
		String c = ctx.equals("/") ? "" : ctx;
		String p = c + this.pattern;
		if (debug) System.out.println("OAuth2 pattern = ["+p+"]");
		// The whole URI must match, so with context "/app" and the default, "/app/.*" covers every
		// path under it but the login servlet, which the redirect below must reach.
		String r = c + "/oauth2login";
		if (u.matches(p) && !u.equals(r)) {
			if (debug) System.out.println("OAuth2 URI matches pattern !");
			// Check lanvono session
			HttpSession session = req.getSession();
			String login = (String)session.getAttribute("OAUTH2_LOGIN");
			if (debug) System.out.println("OAuth2 login = ["+login+"]");
			// An empty login is treated as no login.
			if (login==null || login.length()==0) {
				// Need OAuth2 login redirection
				if (debug) System.out.println("OAuth2 redirect to login servlet ["+r+"]");
				res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				res.sendRedirect(r);
				return;
			}
		}

		// Go to next valve !
		getNext().invoke(req, res);
	}
}
