/*
 * Checks that a RequestBean fed 30, 10 and 50 reports 10 as minimum, 30 as mean ((30+10+50)/3) and
 * 50 as maximum.
 */
package com.cj.timing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RequestBeanTest {

	@Test
	public void keepsMinAvgAndMax() {
		RequestBean bean = new RequestBean();
		bean.addRequest(30L);
		bean.addRequest(10L);
		bean.addRequest(50L);
		assertEquals(10L, bean.getMin());
		assertEquals(30L, bean.getAvg());
		assertEquals(50L, bean.getMax());
	}

}
