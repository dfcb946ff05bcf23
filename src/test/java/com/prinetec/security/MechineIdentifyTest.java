/*
 * Tests that MechineIdentify equality ignores letter case, and that a non-hexadecimal identity
 * gives null bytes.
 */
package com.prinetec.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MechineIdentifyTest {

	@Test
	public void equalsIgnoresLetterCaseOnly(){
		MechineIdentify identify = new MechineIdentify("1234abcd");
		assertTrue(identify.equals(new MechineIdentify("1234ABCD")));
		// A different last digit must still make the two identities unequal.
		assertFalse(identify.equals(new MechineIdentify("1234ABCE")));
	}

	@Test
	public void identifyThatIsNotHexHasNoBytes(){
		assertNull(new MechineIdentify("XYZ").getIdentifyBytes());
	}
}
