package com.lanvono.tomcat.valves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class APISessionValveTest {
	private static ValveTomcat start() throws Exception {
		// The pattern is built once into a static field: every test declares the valve alike
		APISessionValve valve = new APISessionValve();
		valve.setTimeout("1");
		valve.setExtraPatterns("other");
		return new ValveTomcat(valve);
	}

	@Test
	public void serviceSessionShared() throws Exception {
		try (ValveTomcat t = start()) {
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
			Thread.sleep(1500);
			String next = t.get("/app/api");
			assertTrue(next.endsWith(" 1"));
			assertNotEquals(session, next);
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
