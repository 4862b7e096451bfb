/*
 * Tests an APISessionValve whose single session covers health, io and extra-pattern paths as well
 * as api, with the timeout as its interval. An expired session is replaced, each context keeps its
 * own pattern and session, and a client's own session is kept.
 */
package com.lanvono.tomcat.valves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class APISessionValveTest {
	/**
	 * A 1 s timeout lets expiry be tested quickly, and other is the one extra pattern.
	 */
	private static ValveTomcat start() throws Exception {
		APISessionValve valve = new APISessionValve();
		valve.setTimeout("1");
		valve.setExtraPatterns("other");
		return new ValveTomcat(valve);
	}

	@Test
	public void serviceSessionShared() throws Exception {
		try (ValveTomcat t = start()) {
			// The very first request already carries the session.
			String session = t.get("/app/api");
			assertTrue(session.endsWith(" 1"));
			for (String path : new String[] { "/app/health", "/app/io/x", "/app/other" })
				assertEquals(session, t.get(path));
		}
	}

	@Test
	public void expiredSessionReplaced() throws Exception {
		try (ValveTomcat t = start()) {
			String session = t.get("/app/api");
			// After 1.5 s the 1 s session has expired, so a new one with the same interval
			// replaces it.
			Thread.sleep(1500);
			String next = t.get("/app/api");
			assertTrue(next.endsWith(" 1"));
			assertNotEquals(session, next);
		}
	}

	@Test
	public void patternAndSessionPerContext() throws Exception {
		APISessionValve valve = new APISessionValve();
		valve.setExtraPatterns("two");
		try (ValveTomcat a = start(); ValveTomcat b = new ValveTomcat(valve)) {
			String session = a.get("/app/api");
			assertNotEquals("none", b.get("/app/two"));
			// Traffic to server b leaves server a's session unchanged.
			assertEquals(session, a.get("/app/api"));
		}
	}

	@Test
	public void ownSessionKept() throws Exception {
		try (ValveTomcat t = start()) {
			String own = t.context.getManager().createSession(null).getId();
			assertTrue(t.get("/app/api", "Cookie: JSESSIONID=" + own).startsWith(own));
		}
	}
}
