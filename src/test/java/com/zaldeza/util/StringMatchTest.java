/*
 * Matches cell codes against a comma-separated pattern list where * covers any run and ? one
 * character; a code matches when any pattern does.
 */
package com.zaldeza.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringMatchTest {
	@Test
	public void matchesCellCodesAgainstPatternList() {
		StringMatch m = new StringMatch("A01-*-01, A02-0?-*".toCharArray(), true, true);
		assertTrue(m.multiMatchingString("A01-17-01".toCharArray()));
		assertTrue(m.multiMatchingString("A02-03-07".toCharArray()));
		// The fixed last part -01 of the first pattern rejects -02.
		assertFalse(m.multiMatchingString("A01-17-02".toCharArray()));
		// 0? needs a literal 0 first, so 13 fails.
		assertFalse(m.multiMatchingString("A02-13-07".toCharArray()));
	}
}
