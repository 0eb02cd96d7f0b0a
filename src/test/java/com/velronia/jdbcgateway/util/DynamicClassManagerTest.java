/*
 * Checks that a driver jar added to the shared DynamicClassManager singleton still supplies its
 * class after reset.
 */
package com.velronia.jdbcgateway.util;

import org.junit.Assert;
import org.junit.Test;

public class DynamicClassManagerTest {

	@Test
	public void testResetKeepsTheJarsAddedBefore() throws Exception {
		DynamicClassManager manager = DynamicClassManager.getInstance();
		manager.addDriver("TestData/postgresql-42.7.5.jar");
		manager.reset();
		Assert.assertEquals("org.postgresql.Driver", manager.loadClass("org.postgresql.Driver").getName());
	}
}
