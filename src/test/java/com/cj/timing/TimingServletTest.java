/*
 * Starts the web application from src/main/webapp in an embedded Jetty once for all tests, sends
 * requests through it, then reads the /timing report. fetch returns the content type and body
 * joined by a newline, so one string carries both. The tests share one server, so each uses its
 * own paths to keep rows apart.
 */
package com.cj.timing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// the real web.xml in an embedded Jetty joins TimingFilter and TimingServlet
public class TimingServletTest {

	private static Server server;
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system choose a free port; the real one is read from the first connector
		// once start has bound it.
		server = new Server(0);
		WebAppContext context = new WebAppContext();
		context.setWar("src/main/webapp");
		context.setContextPath("/");
		server.setHandler(context);
		server.start();
		base = "http://localhost:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static String fetch(String path, String post) throws Exception {
		HttpURLConnection con = (HttpURLConnection)new URL(base + path).openConnection();
		if(post!=null) {
			con.setDoOutput(true);
			OutputStream out = con.getOutputStream();
			out.write(post.getBytes("UTF-8"));
			out.close();
		}
		// For status 400 and above the body is in the error stream, since getInputStream throws on
		// those codes.
		InputStream in = con.getResponseCode()<400 ? con.getInputStream() : con.getErrorStream();
		// The \A delimiter makes next() return the whole stream; an empty body yields no token,
		// hence the empty-string fallback.
		Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String body = s.hasNext() ? s.next() : "";
		in.close();
		return con.getContentType() + "\n" + body;
	}

	private static String row(String key) {
		// The key is a regex fragment, so callers escape ? themselves; the three timing cells
		// accept any digits.
		return "<tr><td>" + key + "</td><td>\\d+</td><td>\\d+</td><td>\\d+</td></tr>";
	}

	@Test
	public void reportsTimedRequestsAsHtml() throws Exception {
		fetch("/html/one?a=1", null);
		fetch("/html/one?a=1", null);
		// %3Cx%3E decodes to <x>, which the report must show HTML-escaped as &lt;x&gt;.
		fetch("/html/two?b=%3Cx%3E", null);

		String all = fetch("/timing", null);
		assertTrue(all, all.startsWith("text/html"));
		assertTrue(all, all.matches("(?s).*" + row("/html/one\\?a=1") + ".*"));
		assertTrue(all, all.matches("(?s).*" + row("/html/two\\?b=&lt;x&gt;") + ".*"));

		String one = fetch("/timing?url=/html/one", null);
		assertTrue(one, one.matches("(?s).*" + row("/html/one\\?a=1") + ".*"));
		assertFalse(one, one.contains("/html/two"));

		// A POSTed form field url filters the report as the query parameter does.
		String posted = fetch("/timing", "url=/html/two");
		assertTrue(posted, posted.matches("(?s).*" + row("/html/two\\?b=&lt;x&gt;") + ".*"));
		assertFalse(posted, posted.contains("/html/one"));
	}

	@Test
	public void reportsTimedRequestsAsJson() throws Exception {
		fetch("/json/one?q=%22hi%22", null);
		fetch("/json/two", null);

		String json = fetch("/timing?url=/json/one&format=json", null);
		assertTrue(json, json.startsWith("application/json"));
		String body = json.substring(json.indexOf('\n') + 1).trim();
		// The quotes in the query appear as \" in the JSON; the backslash is doubled for the regex
		// and again for Java.
		assertTrue(body, body.matches("\\[\\{\"url\":\"/json/one\\?q=\\\\\"hi\\\\\"\",\"min\":\\d+,\"avg\":\\d+,\"max\":\\d+\\}\\]"));

		// An unmatched url gives an empty array, and uppercase JSON still selects the JSON format.
		assertEquals("[]", fetch("/timing?url=/none&format=JSON", null).split("\n")[1].trim());
	}

}
