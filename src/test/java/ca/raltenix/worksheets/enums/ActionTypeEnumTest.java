/*
 * Checks that getById returns the same constant for every ActionTypeEnum id, which also requires
 * each id to be unique.
 */
package ca.raltenix.worksheets.enums;

import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ActionTypeEnumTest {

	@Test
	public void everyActionIsFoundByItsId() {
		for (ActionTypeEnum type : ActionTypeEnum.values()) {
			assertSame(type, ActionTypeEnum.getById(type.getId()));
		}
	}
}
