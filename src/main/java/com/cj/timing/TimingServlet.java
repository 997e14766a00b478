/*
 * Reports the timings gathered by TimingFilter from the shared context table, either as an HTML
 * table or as a JSON array. The output can be limited to keys starting with a prefix. doGet takes
 * the prefix and format from request parameters. Both renderers walk the table's keys, keep those
 * passing validUrl, and escape each key before writing its min, avg and max.
 */
package com.cj.timing;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TimingServlet extends HttpServlet implements Timing_Const {

	private static final String FORMAT = "format";
	private static final String URL = "url";
    
	private static final String BGCOLOR = "#FFFFF0";
	
	ServletContext sc;

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		sc = config.getServletContext();
	    System.out.println("TimingServlet " + CPR + VERSION);
	}
	
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		doGet(req, res);
	}

	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

		String format = req.getParameter(FORMAT);
		String url = req.getParameter(URL);

		// Without a url parameter the whole query string becomes the prefix and HTML is forced, so
		// a request with only format=JSON gets HTML filtered by the prefix format=JSON.
		if(url==null) {
			url = req.getQueryString();
			format = "HTML";
		}

		if(format==null) {
			format = "HTML";
		}

		// An empty prefix makes validUrl accept every key.
		if(url==null) {
			url = "";
		}

		// Format is matched case-insensitively, so json also selects JSON; any other value falls
		// back to HTML.
		if("JSON".equals(format.toUpperCase())) {
			makeJSON(url, res);
		} else {
			makeHTML(url, res);
		}

	}

	private void makeJSON(String url, HttpServletResponse res) throws IOException {

		res.setContentType("application/json");

		StringBuffer json = new StringBuffer("[");

		// If the filter never set up the table, the response is an empty array.
		Hashtable timing_filter = (Hashtable)sc.getAttribute(TIMING_FILTER);
		if(timing_filter!=null) {

			Enumeration timings = timing_filter.keys();
			while(timings.hasMoreElements()) {
				String timing_key = (String)timings.nextElement();
				if(validUrl(timing_key, url)) {
					RequestBean bean = (RequestBean)timing_filter.get(timing_key);
					// The buffer holds only the opening bracket until the first entry is written,
					// so every entry but the first is preceded by a comma.
					if(json.length()>1) {
						json.append(",");
					}
					json.append("{\"url\":\"" + escapeJson(timing_key) + "\"");
					json.append(",\"min\":" + bean.getMin());
					json.append(",\"avg\":" + bean.getAvg());
					json.append(",\"max\":" + bean.getMax());
					json.append("}");
				}
			}

		}

		json.append("]");

		PrintWriter out = res.getWriter();
		out.println(json.toString());
		out.flush();
		out.close();

	}
	
	private void makeHTML(String uri, HttpServletResponse response) throws IOException {

		response.setContentType("text/html");

		StringBuffer html = new StringBuffer("");
		
		html.append("<html>");
		html.append("<head>");
		html.append("</head>");
		html.append("<body>");
		
		html.append("<table border='0' width='100%'>");

		// Without the table, the page has an empty table and no header row.
		Hashtable timing_filter = (Hashtable)sc.getAttribute(TIMING_FILTER);
		if(timing_filter!=null) {
			
			html.append("<tr>");
			html.append("<td>URL</td>");
			html.append("<td>Min</td>");
			html.append("<td>Avg</td>");
			html.append("<td>Max</td>");
			html.append("</tr>");
			
			Enumeration timings = timing_filter.keys();
			while(timings.hasMoreElements()) {
				String timing_key = (String)timings.nextElement();
				if(validUrl(timing_key, uri)) {
					RequestBean bean = (RequestBean)timing_filter.get(timing_key);
					html.append("<tr>");
					html.append("<td>" + escapeHtml(timing_key) + "</td>");
					html.append("<td>" + bean.getMin() + "</td>");
					html.append("<td>" + bean.getAvg() + "</td>");
					html.append("<td>" + bean.getMax() + "</td>");
					html.append("</tr>");
				}

			}
			
		}

		html.append("</table>");
		
		// CPR is appended unescaped because it is itself markup.
		html.append("<p><p>" + CPR + VERSION);
		
		html.append("</body></html>");

		PrintWriter out = response.getWriter();
		out.println(html.toString());
		out.flush();
		out.close();

	}

	// timing keys hold request parameters and must not be written as raw markup
	private String escapeHtml(String text) {
		// Null text yields an empty cell instead of an exception.
		if(text==null) {
			return "";
		}
		StringBuffer escaped = new StringBuffer(text.length());
		for(int i=0; i<text.length(); i++) {
			char c = text.charAt(i);
			switch(c) {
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

	// timing keys hold request parameters and must be written as proper JSON strings
	private String escapeJson(String text) {
		// No null check is needed for the keys passed here, because a Hashtable cannot hold null
		// keys.
		StringBuffer escaped = new StringBuffer(text.length());
		for(int i=0; i<text.length(); i++) {
			char c = text.charAt(i);
			switch(c) {
				case '"': escaped.append("\\\""); break;
				case '\\': escaped.append("\\\\"); break;
				case '\n': escaped.append("\\n"); break;
				case '\r': escaped.append("\\r"); break;
				case '\t': escaped.append("\\t"); break;
				default:
					if(c<0x20) {
						escaped.append(String.format("\\u%04x", (int)c));
					} else {
						escaped.append(c);
					}
			}
		}
		return escaped.toString();
	}

	/**
	 * Plain prefix test: criteria /app accepts /app/list?x=1 and also /apple.
	 */
	private boolean validUrl(String url, String criteria) {
		
		if(criteria==null) {
			return true;
		}
		if(criteria.length()==0) {
			return true;
		}
		if(url.startsWith(criteria)) {
			return true;
		}
		return false;
	}

	public String getServletInfo() {
		return "A Timeing filtering " + VERSION;
	}
	
}
