/*
 * Tests an APISessionValve that gives every API request one service session, whose id is kept in
 * the servlet context attribute serviceSessionID. Extra path patterns come from the valve and from
 * the context attribute apiExtraPatterns. The attribute apiGrantCache turns session handling off.
 * The checks also cover patterns per context, fallback on invalid patterns, a client's own session
 * and pattern normalizing.
 */
package com.lanvono.tomcat.valves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class APISessionValveTest {
	private static ValveTomcat start(APISessionValve valve, String apiExtraPatterns) throws Exception {
		ValveTomcat t = new ValveTomcat(valve);
		// The application's own extra patterns
		t.context.getServletContext().setAttribute("apiExtraPatterns", apiExtraPatterns);
		return t;
	}

	@Test
	public void serviceSessionShared() throws Exception {
		try (ValveTomcat t = start(new APISessionValve(), "")) {
			// No header or warm-up request is needed, and without a timeout the interval is
			// Integer.MAX_VALUE.
			String session = t.get("/app/api/x");
			assertEquals(t.context.getServletContext().getAttribute("serviceSessionID") + " " + Integer.MAX_VALUE, session);
			assertEquals(session, t.get("/app/api/y"));
		}
	}

	@Test
	public void extraPatterns() throws Exception {
		APISessionValve valve = new APISessionValve();
		valve.setTimeout("30");
		valve.setExtraPatterns("other");
		try (ValveTomcat t = start(valve, "dyn")) {
			String session = t.get("/app/other");
			assertTrue(session.endsWith(" 30"));
			// The context's dyn and the valve's other both match and share one session.
			assertEquals(session, t.get("/app/dyn/x"));
			assertEquals("none", t.get("/app/else"));
		}
	}

	@Test
	public void patternPerContext() throws Exception {
		APISessionValve one = new APISessionValve(), two = new APISessionValve();
		one.setExtraPatterns("one");
		two.setExtraPatterns("two");
		try (ValveTomcat a = new ValveTomcat(one); ValveTomcat b = new ValveTomcat(two)) {
			assertNotEquals("none", a.get("/app/one"));
			assertNotEquals("none", b.get("/app/two"));
		}
	}

	@Test
	public void invalidExtraPatternsFallBackToApi() throws Exception {
		APISessionValve valve = new APISessionValve();
		// The unclosed group makes the extra patterns invalid, so other is dropped while api still
		// matches.
		valve.setExtraPatterns("other|(");
		try (ValveTomcat t = start(valve, "")) {
			assertEquals("none", t.get("/app/other"));
			assertNotEquals("none", t.get("/app/api"));
		}
	}

	@Test
	public void ownSessionKept() throws Exception {
		try (ValveTomcat t = start(new APISessionValve(), "")) {
			t.get("/app/api");
			// Created through the manager, so the cookie names a live session, which the valve
			// keeps instead of the service session.
			String own = t.context.getManager().createSession(null).getId();
			assertTrue(t.get("/app/api", "Cookie: JSESSIONID=" + own).startsWith(own));
		}
	}

	@Test
	public void grantCacheLeavesSessionsAlone() throws Exception {
		try (ValveTomcat t = start(new APISessionValve(), "")) {
			t.context.getServletContext().setAttribute("apiGrantCache", Boolean.TRUE);
			assertEquals("none", t.get("/app/api"));
		}
	}

	@Test
	public void normalizePatterns() {
		// Comma and bar both split entries; a leading ^/, a trailing $, blanks, doubled slashes
		// and empty entries are removed, and duplicates keep their first place: a, b/c, then d,
		// with the second a and the bare / dropped.
		assertEquals("a|b/c|d", APISessionValve.normalizePatterns(" ^/a$ , b//c|", "d|a|/ "));
	}
}
