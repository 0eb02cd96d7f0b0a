package com.velronia.jdbcgateway.util;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

public class TokenHolderTest {

	@Test
	public void testSplittingRules() {
		// Any of several delimiter characters; empty tokens are dropped
		Assert.assertEquals(Arrays.asList("a", "b", "c"), new TokenHolder("a,,b;c;", new char[] { ',', ';' }).getTokenList());

		// One delimiter character: broad keeps the empty tokens
		Assert.assertEquals(Arrays.asList("a", "", "b"), new TokenHolder("a,,b", ',', true).getTokenList());
		Assert.assertEquals(Arrays.asList("a", "b"), new TokenHolder("a,,b", ',', false).getTokenList());

		// A multi-character delimiter keeps empty tokens, but not a trailing one
		Assert.assertEquals(Arrays.asList("a", "", "b:c"), new TokenHolder("a::::b:c::", "::").getTokenList());

		// Delimiters inside quotes do not split; broad keeps the quotes
		Assert.assertEquals(Arrays.asList("a", "b|;c", "d"), new TokenHolder("a|;\"b|;c\"|;d", "|;", '"', false).getTokenList());
		Assert.assertEquals(Arrays.asList("a", "\"b|;c\"", "d"), new TokenHolder("a|;\"b|;c\"|;d", "|;", '"', true).getTokenList());

		// A part of the delimiter at the end stays in the last token
		Assert.assertEquals(Arrays.asList("a", "b|"), new TokenHolder("a|;b|", "|;", '"', false).getTokenList());
	}
}
