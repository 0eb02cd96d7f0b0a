package com.velronia.jdbcgateway.util;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Round-trips DbQueryParam through toBytes and the byte-array constructor in three cases: plain
 * values, null data and file name, and empty data with a null file name.
 */
public class DbQueryParamTest {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testToBytes() {
		
		// procColType is left at 0 and is never asserted.
		DbQueryParam qp = new DbQueryParam();
		qp.dataIsNull = false;
		qp.dataType = 100;
		qp.data = "test";
		qp.fileName = "test.txt";
		qp.parameterOptions = 1;
		
		// The constructor reads five 4-byte ints (options, procColType, type, null flag, data
		// length), then the data, then a 4-byte length and the file name. Here it consumes 20 + 4
		// + 4 + 8 = 36 bytes.
		byte[] bytes = qp.toBytes();

		DbQueryParam qp2 = new DbQueryParam(bytes);
		Assert.assertEquals(qp.dataIsNull, qp2.dataIsNull);
		Assert.assertEquals(qp.dataType, qp2.dataType);
		Assert.assertEquals(qp.data, qp2.data);
		Assert.assertEquals(qp.fileName, qp2.fileName);
		Assert.assertEquals(qp.parameterOptions, qp2.parameterOptions);
		
		// ==================================================================
		qp = new DbQueryParam();
		qp.dataIsNull = true;
		qp.dataType = 200;
		// A null is written as the length and bytes of a marker string, which the constructor
		// turns back into null.
		qp.data = null;
		qp.fileName = null;
		qp.parameterOptions = 1;
		
		bytes = qp.toBytes();

		qp2 = new DbQueryParam(bytes);
		Assert.assertEquals(qp.dataIsNull, qp2.dataIsNull);
		Assert.assertEquals(qp.dataType, qp2.dataType);
		Assert.assertEquals(qp.data, qp2.data);
		Assert.assertEquals(qp.fileName, qp2.fileName);
		Assert.assertEquals(qp.parameterOptions, qp2.parameterOptions);
		
		// ==================================================================

		qp = new DbQueryParam();
		qp.dataIsNull = false;
		qp.dataType = 200;
		// An empty string is written with length 0. The constructor sets data to "" for any length
		// that is not positive, so it comes back empty, not null.
		qp.data = "";
		qp.fileName = null;
		qp.parameterOptions = 1;
		
		bytes = qp.toBytes();

		qp2 = new DbQueryParam(bytes);
		Assert.assertEquals(qp.dataIsNull, qp2.dataIsNull);
		Assert.assertEquals(qp.dataType, qp2.dataType);
		Assert.assertEquals(qp.data, qp2.data);
		Assert.assertEquals(qp.fileName, qp2.fileName);
		Assert.assertEquals(qp.parameterOptions, qp2.parameterOptions);
	}

}
