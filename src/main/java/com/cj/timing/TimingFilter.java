/*
 * Times each request through the rest of the chain and records the duration under a key built from
 * the request URI and its parameters. The per-key RequestBean objects live in a Hashtable stored
 * as a servlet-context attribute. init must run first so that table exists. doFilter then finds or
 * creates the bean for the key, adds the duration and logs it.
 */
package com.cj.timing;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class TimingFilter implements Filter, Timing_Const {

	private FilterConfig config;
	
	public void doFilter(
			ServletRequest  request,
            ServletResponse response,
            FilterChain     chain)
      throws
      	IOException, 
      	ServletException {

		long start = System.currentTimeMillis();
		
		StringBuffer url = new StringBuffer("");

		// Elapsed time is wall-clock milliseconds spanning downstream filters and the target
		// resource.
		chain.doFilter(request, response);

		long end = System.currentTimeMillis();

		// the timing key is the request URI followed by its parameters
		if(request instanceof HttpServletRequest) {

			HttpServletRequest httpRequest = (HttpServletRequest) request;
			url.append(httpRequest.getRequestURI());
		    
			// Key text follows the enumeration order of getParameterNames, so the same parameters
			// in another order give a separate key. getParameter supplies only one value of a
			// multi-valued parameter.
			Enumeration params = request.getParameterNames();
			if(params.hasMoreElements()) {
				url.append("?");
		    }
		    
			while(params.hasMoreElements()) {
				String param = (String)params.nextElement();
				url.append(param);
				url.append("=");
				url.append(request.getParameter(param));
				if(params.hasMoreElements()) {
					url.append("&");
			    }
			}

		}

		Hashtable timing_filter = (Hashtable)config.getServletContext().getAttribute(TIMING_FILTER);
		String timing_key = url.toString();
		RequestBean bean;
		// Lookup and insert share one lock so two concurrent first requests for a key end up with
		// the same bean.
		synchronized(timing_filter) {
			bean = (RequestBean)timing_filter.get(timing_key);
		
			if(bean==null) {
				bean = new RequestBean();
				timing_filter.put(timing_key, bean);
			}	
		}
		
		long dur = end-start;
		bean.addRequest(dur);

		config.getServletContext().log(timing_key + ": " + dur + "ms");
	}
	
	public void init(FilterConfig filterConfig) throws ServletException {
		this.config = filterConfig;
	    ServletContext context = config.getServletContext();
		Hashtable timing_filter = (Hashtable)context.getAttribute(TIMING_FILTER);
		if(timing_filter==null) {
			context.setAttribute(TIMING_FILTER, new Hashtable());
		}
	}

	public FilterConfig getFilterConfig() {
		return config;
	}

	public void setFilterConfig(FilterConfig filterConfig) {
		this.config = filterConfig;
	}

	public void destroy() {
		config = null;
	}
	
}
