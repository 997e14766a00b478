/*
 * Records request durations in a list and keeps the minimum, maximum and truncated integer
 * average, rescanning every stored value on each add.
 */
package com.cj.timing;

import java.util.Vector;

public class RequestBean {

	private long min = 0L;
	private long max = 0L;
	private long avg = 0L;
	
	private Vector recs=null;
	
	public RequestBean() {}
	
	public long getMin() {
		return min;
	}

	public long getMax() {
		return max;
	}

	public long getAvg() {
		return avg;
	}
	
	public synchronized void addRequest(long dur) {
		
		// Zero means unset, so the first duration seeds min and max before the scan.
		if(min==0L) {
			min = dur;
		}
		if(max==0L) {
			max = dur;
		}
		
		if(recs==null) {
			recs = new Vector(); 
		}
		
		recs.add(new Long(dur));
		
		long tot = 0;
		long size = recs.size();
		
		for(int i=0; i<recs.size(); i++) {
			long rec = ((Long)recs.elementAt(i)).longValue();
			if(rec<min) {
				min = rec;
			}
			if(rec>max) {
				max = rec;
			}
			tot = tot + rec;
		}
		
		// Integer division truncates: durations 3 and 4 give avg 3.
		avg = tot / size;

	}

	public Vector getRequests() {
		return recs;
	}
	
}
