package org.galrotia.xmlpraktikum;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Servlet implementation class ServletExample
 */
public class ServletExample extends HttpServlet implements Servlet {
	private static final long serialVersionUID = 1L;
	             
    /**
     * @see HttpServlet#HttpServlet()
     */
    public ServletExample() {
        logger.info("servlet constructor");
    }

    /**
	 * @throws ServletException 
     */
    public void init() throws ServletException {
    	logger.info("servlet init");
    }
	/**
	 * Static initialisation runs before any constructor, so the constructor and init can already
	 * log through this field.
	 */
	private static Logger logger = Logger.getLogger(ServletExample.class);


	/**
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		logger.info("doPost invoked");
		StringBuffer result = new StringBuffer();
		result.append("<hr/><h1>received via http-Post the following content</h1>");
		BufferedReader buf_in = new BufferedReader(new InputStreamReader(request
				.getInputStream()));
		String line;
		// readLine drops the line terminators, so every line, including the last, ends with a
		// single "\n" here.
		while ((line = buf_in.readLine()) != null)
			result.append(escapeHtml(line) + "\n");
		buf_in.close();
		result.append("<hr/>");		
		logger.info("sending response...");		
		// As in doGet, before getWriter: Jetty then writes the reply in UTF-8, not ISO-8859-1, so
		// non-ASCII text comes back intact to the send branch in doGet.
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		out.println(result.toString());
		logger.info("...finished");
	}


	/**
	 * @param req
	 * @param resp
	 * @throws ServletException
	 * @throws IOException
	 */
	@SuppressWarnings("unused")
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		logger.info("doGet invoked.");
    	
		// This must come before getWriter so that the content type, and any charset it names,
		// applies to the writer.
		resp.setContentType("text/html");
		PrintWriter out = resp.getWriter();
		
		StringBuffer result = new StringBuffer();
		
		String demotext = req.getParameter("demotext");
		// Only a missing parameter counts as no input; an empty demotext takes the normal paths.
		if (demotext == null) {
			logger.error("no text received");
			result.append(createDocumentHeader("Error"));
			result.append("<h1>No text input</h1>");
		} else {
			logger.info("text received: " + demotext);
			// Anzeigen des eingegebenen Textes im Server-Browser-Fenster
			String action = req.getParameter("inputaction");
			// When both inputaction and inputaction2 are sent, inputaction wins and no outgoing
			// request is made.
			if (action != null) {
				logger.info("InputAction: " + action);
				// schreibe Prolog
				result.append(createDocumentHeader("Demo Servlet"));
				result.append("<h1>Received Text:</h1>");
				result.append(escapeHtml(demotext));
			} else {
				// rufe diesen Servlet nochmal auf, sende ihm den eingegebenen Text
				action = req.getParameter("inputaction2");
				if (action != null) {
					logger.info("InputAction2: " + action);
					// suche nach unserem eigenen Servlet (Host:Port ist der jetzige Servlet-Server)
					// erstelle einen Request mit der entsprechenden Auftragsspezifikation
					// muss dabei den Port des Servlet-Servers beachten (default 8080) 
					// und den Application-Root und Servlet-Name
					try {
						URL url = new URL(req.getScheme(), req.getLocalAddr(), req.getLocalPort(),
								req.getRequestURI());
						HttpURLConnection urlcon = (HttpURLConnection) url.openConnection();
						urlcon.setRequestMethod("POST");
						urlcon.setDoInput(true);
						urlcon.setDoOutput(true);
						urlcon.setUseCaches(false);
						// Sends the byte length, in the charset the writer below uses, as Content-Length.
						urlcon.setFixedLengthStreamingMode(demotext.getBytes().length);
						urlcon.setRequestProperty("Content-Type",
								"application/x-www-form-urlencoded");
						OutputStreamWriter osw = new OutputStreamWriter(urlcon.getOutputStream());
						// The body is written in the platform default charset, without URL
						// encoding.
						osw.write(demotext);
						osw.flush();
						// The output must be closed before getInputStream, which sends the request
						// and waits for the reply.
						osw.close();				
						logger.info("### message sent.");
						result.append("<h3>Text sent, result was:</h3>");
						StringBuffer buf = new StringBuffer();
						try (BufferedReader buf_in = new BufferedReader(
								new InputStreamReader(urlcon.getInputStream()))) {
							String line;
							while ((line = buf_in.readLine()) != null)
								buf.append(line + "\n");
						} finally {
							urlcon.disconnect();
						}
						result.append(buf);
						logger.info("received response to request:" + result);
					} catch (IOException e) {
						// Any failure is shown as its message in the page; a null message appears
						// as the text "null".
						logger.fatal(e.getMessage());
						result.append(e.getMessage());
					} catch (Throwable th) {
						logger.fatal(th.getMessage());
						result.append(th.getMessage());
					}
				} else {
					logger.error("No Action");
					result.append(createDocumentHeader("Demo"));
					result.append("<h1>XML Praktikum</h1><h3>Demo Page</h3>");
				}
			}
		}
		
		// write output to client
		out.println(result.append(createDocumentFooter()).toString());
   }


    /** 
     * writes the document header (start tag)
     */
    private String createDocumentHeader(String title) {
    	// The title is inserted without escaping; every caller here passes a fixed literal.
    	return "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">\n"
    	        + "<HTML>\n" + "<HEAD><TITLE>" + title + "</TITLE></HEAD>\n" +
                " <BODY>\n";
    }

    /**
     * writes the document footer (end tag)
     */
    private String createDocumentFooter() {
    	return "</BODY></HTML>\n";
    }

    /**
     * escapes HTML special characters so user text is shown, not interpreted
     */
    private static String escapeHtml(String text) {
    	// Escaping never shrinks the text, so the input length is a lower bound for the capacity.
    	// A null text throws; callers here always pass non-null strings.
    	StringBuilder escaped = new StringBuilder(text.length());
    	for (int i = 0; i < text.length(); i++) {
    		char c = text.charAt(i);
    		switch (c) {
    		case '&': escaped.append("&amp;"); break;
    		case '<': escaped.append("&lt;"); break;
    		case '>': escaped.append("&gt;"); break;
    		case '"': escaped.append("&quot;"); break;
    		case '\'': escaped.append("&#39;"); break;
    		default: escaped.append(c);
    		}
    	}
    	return escaped.toString();
    }

}
