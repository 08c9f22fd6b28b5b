/*
 * Starts one embedded Jetty server for the whole class, serving src/main/webapp under /servletdemo
 * on port 8080, and checks the demo servlet's pages over plain HTTP. Each test builds a URL from
 * BASE, opens a connection and reads the body as UTF-8 through read. The server starts before the
 * first test and stops after the last.
 */
package org.galrotia.xmlpraktikum;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the application as web.xml joins it, on the port and context path that the README's
 * start uses, and tries each job over HTTP.
 */
public class ServletExampleTest {
	/**
	 * The trailing slash lets get("") reach the context root and get("demo") the servlet; port and
	 * path must match startServer.
	 */
	private static final String BASE = "http://localhost:8080/servletdemo/";
	private static Server server;

	@BeforeClass
	public static void startServer() throws Exception {
		// The port is fixed, so if it is taken, start throws and every test in the class fails.
		server = new Server(8080);
		server.setHandler(new WebAppContext("src/main/webapp", "/servletdemo"));
		server.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	/**
	 * getInputStream throws IOException on an error status, so any test that reaches an assertion
	 * got a successful response.
	 */
	private static String read(HttpURLConnection con) throws IOException {
		try (InputStream in = con.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String get(String path) throws IOException {
		return read((HttpURLConnection) new URL(BASE + path).openConnection());
	}

	/**
	 * The leading ampersand means the result is appended after another parameter; with empty text,
	 * "demo?" plus this gives "demo?&demotext=".
	 */
	private static String demotext(String text) throws IOException {
		return "&demotext=" + URLEncoder.encode(text, "UTF-8");
	}

	@Test
	public void startPageHasFormWithTextAndBothActions() throws IOException {
		String page = get("");
		assertThat(page, containsString("<form action=\"demo\" method=\"get\">"));
		assertThat(page, containsString("name=\"demotext\""));
		assertThat(page, containsString("name=\"inputaction\""));
		assertThat(page, containsString("name=\"inputaction2\""));
	}

	@Test
	public void getWithoutTextShowsErrorPage() throws IOException {
		assertThat(get("demo"), containsString("<h1>No text input</h1>"));
	}

	@Test
	public void inputactionShowsEscapedTextAndWinsOverSend() throws IOException {
		assertThat(get("demo?inputaction=Show" + demotext("& < > \" '")),
				containsString("<h1>Received Text:</h1>&amp; &lt; &gt; &quot; &#39;</BODY>"));
		// Both action parameters are sent here, so the test shows which one the servlet acts on.
		String both = get("demo?inputaction=Show&inputaction2=Send" + demotext("x"));
		assertThat(both, containsString("<h1>Received Text:</h1>x"));
		assertThat(both, not(containsString("Text sent")));
	}

	@Test
	public void inputaction2PostsTextToServletAndShowsReply() throws IOException {
		assertThat(get("demo?inputaction2=Send" + demotext("Grüße & co")),
				containsString("<h3>Text sent, result was:</h3><hr/>"
						+ "<h1>received via http-Post the following content</h1>Grüße &amp; co\n<hr/>"));
	}

	@Test
	public void emptyTextWithoutActionShowsDemoPage() throws IOException {
		assertThat(get("demo?" + demotext("")), containsString("<h1>XML Praktikum</h1><h3>Demo Page</h3>"));
	}

	@Test
	public void postEchoesEachLineEscaped() throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(BASE + "demo").openConnection();
		// Enabling output makes the connection send a POST; the body is written and closed before
		// the response is read.
		con.setDoOutput(true);
		try (OutputStream out = con.getOutputStream()) {
			out.write("a<b\nc&d".getBytes(StandardCharsets.UTF_8));
		}
		// The expected echo ends with a newline after each line, including the last.
		assertThat(read(con), containsString("<hr/><h1>received via http-Post the following content</h1>"
				+ "a&lt;b\nc&amp;d\n<hr/>"));
	}
}
