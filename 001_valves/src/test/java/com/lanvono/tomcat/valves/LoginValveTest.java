/*
 * Checks OAuth2Valve and SAMLValve the same way: a guarded page redirects to the valve's login
 * path until the session holds the login attribute, then passes with that session, while other
 * paths pass untouched.
 */
package com.lanvono.tomcat.valves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.catalina.Valve;
import org.junit.Test;

public class LoginValveTest {
	@Test
	public void oauth2() throws Exception {
		check(new OAuth2Valve(), "/app/jsp/page", "OAUTH2_LOGIN", "302 /app/oauth2login");
	}

	@Test
	public void saml() throws Exception {
		SAMLValve valve = new SAMLValve();
		valve.setPattern("/sso/.*");
		check(valve, "/app/sso/page", "SAML_LOGIN", "302 /app/saml");
	}

	/**
	 * The redirected first request must leave a session behind, because login marks the manager's
	 * first session.
	 */
	private static void check(Valve valve, String guarded, String attribute, String redirect) throws Exception {
		try (ValveTomcat t = new ValveTomcat(valve)) {
			assertEquals(redirect, t.get(guarded));
			String id = t.login(attribute);
			assertTrue(t.get(guarded, "Cookie: JSESSIONID=" + id).startsWith(id));
			assertEquals("none", t.get("/app/other"));
		}
	}
}
