<%-- Stand-in for the application that the valves guard (its API endpoints, its OAuth2 and SAML login
	servlets), which can't be had here. It creates no session itself, but at /oauth2login and /saml it
	stores its user parameter in the session as OAUTH2_LOGIN or SAML_LOGIN, the attributes the valves read. --%><%@ page session="false" contentType="text/plain; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%
	String path = request.getPathInfo();
	if ("/oauth2login".equals(path)) request.getSession().setAttribute("OAUTH2_LOGIN", request.getParameter("user"));
	else if ("/saml".equals(path)) request.getSession().setAttribute("SAML_LOGIN", request.getParameter("user"));
	HttpSession s = request.getSession(false);
	out.println("URI: " + request.getRequestURI());
	out.println("Session: " + (s == null ? "none" : s.getId() + ", max inactive interval " + s.getMaxInactiveInterval() + " s"));
%>
