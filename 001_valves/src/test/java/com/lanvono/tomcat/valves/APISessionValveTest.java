/*
 * Tests APISessionValve on the embedded Tomcat, where a client sending an authorization header to
 * an API path gets one session of its own. Clients are told apart by that header and by
 * User-Agent. Each test starts a fresh server in try-with-resources, so no session outlives it.
 */
package com.lanvono.tomcat.valves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class APISessionValveTest {
	private static final String AUTH = "Authorization: Basic a2V5";

	@Test
	public void oneSessionPerClient() throws Exception {
		try (ValveTomcat t = new ValveTomcat(new APISessionValve())) {
			// A client's first request reaches the servlet without a session; from the second on,
			// the session shows with a default max inactive interval of 60 seconds.
			assertEquals("none", t.get("/app/api/x", AUTH, "User-Agent: one"));
			String session = t.get("/app/api/y", AUTH, "User-Agent: one");
			assertTrue(session.endsWith(" 60"));
			assertEquals(session, t.get("/app/api/z", AUTH, "User-Agent: one"));
			// The same header with a different User-Agent counts as a new client, so it needs a
			// first request of its own before its session appears.
			t.get("/app/api/x", AUTH, "User-Agent: two");
			String other = t.get("/app/api/x", AUTH, "User-Agent: two");
			assertNotEquals("none", other);
			assertNotEquals(session, other);
			// X-Lanvono-Authorization is taken before Authorization
			t.get("/app/api", "X-Lanvono-Authorization: k", "Authorization: a");
			// Only Authorization changes here, and a session is still found.
			assertNotEquals("none", t.get("/app/api", "X-Lanvono-Authorization: k", "Authorization: b"));
		}
	}

	@Test
	public void expiredSessionReplaced() throws Exception {
		APISessionValve valve = new APISessionValve();
		// The timeout is given as a string of seconds and shows as the session's max inactive
		// interval.
		valve.setTimeout("1");
		try (ValveTomcat t = new ValveTomcat(valve)) {
			t.get("/app/api", AUTH);
			String session = t.get("/app/api", AUTH);
			assertTrue(session.endsWith(" 1"));
			// Sleeping 1.5 s passes the 1 s timeout, so the next request sees no session and the
			// one after gets a new one.
			Thread.sleep(1500);
			assertEquals("none", t.get("/app/api", AUTH));
			String next = t.get("/app/api", AUTH);
			assertTrue(next.endsWith(" 1"));
			assertNotEquals(session, next);
		}
	}

	@Test
	public void onlyApiPathsWithAuthHeader() throws Exception {
		try (ValveTomcat t = new ValveTomcat(new APISessionValve())) {
			t.get("/app/health", AUTH);
			assertNotEquals("none", t.get("/app/io/x", AUTH));
			// Without an authorization header, even a second request to an API path gets no
			// session.
			t.get("/app/api");
			assertEquals("none", t.get("/app/api"));
			// A path outside the API gets no session, even with the header from a known client.
			assertEquals("none", t.get("/app/other", AUTH));
		}
	}
}
