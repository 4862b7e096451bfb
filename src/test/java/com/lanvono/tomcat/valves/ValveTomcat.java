package com.lanvono.tomcat.valves;

import java.io.Closeable;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.Session;
import org.apache.catalina.Valve;
import org.apache.catalina.session.StandardManager;
import org.apache.catalina.startup.Tomcat;

/**
 * Embedded Tomcat 9 on a free port of 127.0.0.1, shared by the modules' tests: the pipeline of its context /app holds
 * the valve, before a servlet standing in for the application that answers with the request's session id and max
 * inactive interval, or "none"
 */
public class ValveTomcat implements Closeable {
	private final Tomcat tomcat = new Tomcat();
	public final Context context;

	public ValveTomcat(Valve valve) throws LifecycleException {
		tomcat.setBaseDir("target/tomcat");
		tomcat.setPort(0);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		context = tomcat.addContext("/app", null);
		StandardManager manager = new StandardManager();
		manager.setPathname(null); // No sessions kept from one test to the next
		context.setManager(manager);
		Tomcat.addServlet(context, "app", new HttpServlet() {
			@Override
			protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
				HttpSession s = req.getSession(false);
				res.getWriter().print(s == null ? "none" : s.getId() + " " + s.getMaxInactiveInterval());
			}
		});
		context.addServletMappingDecoded("/*", "app");
		context.getPipeline().addValve(valve);
		tomcat.start();
	}

	/**
	 * Sends a GET with headers written "Name: value"
	 * @return The servlet's answer, or "302 " and the redirect location
	 */
	public String get(String path, String... headers) throws IOException {
		HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + path).openConnection();
		c.setInstanceFollowRedirects(false);
		for (String h : headers)
			c.setRequestProperty(h.substring(0, h.indexOf(':')), h.substring(h.indexOf(':') + 1).trim());
		if (c.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) return "302 " + c.getHeaderField("Location");
		try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
			return s.useDelimiter("\\A").next();
		}
	}

	/**
	 * Stores the attribute in the only session so far, as the application's login servlet would
	 * @return The session's id
	 */
	public String login(String attribute) {
		Session session = context.getManager().findSessions()[0];
		session.getSession().setAttribute(attribute, "alice");
		return session.getId();
	}

	@Override
	public void close() throws IOException {
		try {
			tomcat.stop();
			tomcat.destroy();
		} catch (LifecycleException e) {
			throw new IOException(e);
		}
	}
}
