/*
 * Checks that a value containing colons, and an empty value, survive toBytes and the byte-array
 * constructor.
 */
package com.velronia.jdbcgateway.elements;

import org.junit.Assert;
import org.junit.Test;

public class NameValuePairTest {

	@Test
	public void testValueWithColonOrEmptyReadsBack() {
		Assert.assertEquals("jdbc:mysql://localhost:3306", new NameValuePair(new NameValuePair("url", "jdbc:mysql://localhost:3306").toBytes()).value);
		Assert.assertEquals("", new NameValuePair(new NameValuePair("empty", "").toBytes()).value);
	}
}
