/*
 * OAuth2Valve guards every path by default except its own login path; once a pattern is set, URIs
 * outside it pass without a redirect.
 */
package com.lanvono.tomcat.valves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OAuth2ValveTest {
	@Test
	public void everyPageNeedsLogin() throws Exception {
		try (ValveTomcat t = new ValveTomcat(new OAuth2Valve())) {
			assertEquals("302 /app/oauth2login", t.get("/app/page"));
			// The login path itself is never redirected, so a login page can be reached.
			assertEquals("none", t.get("/app/oauth2login"));
			String id = t.login("OAUTH2_LOGIN");
			assertTrue(t.get("/app/page", "Cookie: JSESSIONID=" + id).startsWith(id));
		}
	}

	@Test
	public void uriOutsidePatternPasses() throws Exception {
		OAuth2Valve valve = new OAuth2Valve();
		// The pattern is matched against the path after the context path.
		valve.setPattern("/ui/.*");
		try (ValveTomcat t = new ValveTomcat(valve)) {
			assertEquals("none", t.get("/app/other"));
		}
	}
}
