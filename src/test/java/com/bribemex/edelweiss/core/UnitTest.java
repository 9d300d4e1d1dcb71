/*
 * Checks how Unit parses, prints, converts, multiplies and simplifies units, and how Constant
 * reads text with a unit and picks a prefix. It also checks that Expression parses small values
 * and that a DataFrame column takes its unit and quantity from its name. The last test checks that
 * UnitFields writes a typed unit back into the Unit object when the field loses focus.
 */
package com.bribemex.edelweiss.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribemex.edelweiss.core.Unit.Quantity;
import com.bribemex.edelweiss.exception.UnitException;
import com.bribemex.edelweiss.gui.UnitFields;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.Table;

class UnitTest {

	@Test
	void printedUnitsReadBackTheSame() throws Exception {
		// These are already in printed form, so parsing and printing returns each one unchanged.
		for (String text : new String[] { "mV", "m s^-2", "kJ mol^-1", "mm^2", "10^-3 m^2" })
			assertEquals(text, new Unit(text).print());
		// Other notations are normalized: a slash with parentheses turns each factor into a
		// negative exponent, and "." as separator becomes a space.
		assertEquals("J mol^-1 K^-1", new Unit("J/(mol K)").print());
		assertEquals("mA h", new Unit("mA.h").print());
		// An unknown unit name throws instead of giving an empty unit.
		assertThrows(UnitException.class, () -> new Unit("sheep"));
	}

	@Test
	void conversionFactorBetweenCompatibleUnitsOnly() throws Exception {
		// The factor is how many of this unit make one of the argument: 1 V = 1000 mV, 1 m s^-1 =
		// 3.6 km h^-1, and 1 m^2 = 1e6 mm^2.
		assertEquals(1000, new Unit("mV").getConversionFactor(new Unit("V")), 1e-9);
		assertEquals(3.6, new Unit("km h^-1").getConversionFactor(new Unit("m s^-1")), 1e-9);
		assertEquals(1e6, new Unit("mm^2").getConversionFactor(new Unit("m^2")), 1e-3);
		// isEqualTo ignores the order of the factors; isIdenticalTo does not.
		assertTrue(new Unit("J mol^-1").isEqualTo(new Unit("mol^-1 J")));
		assertFalse(new Unit("J mol^-1").isIdenticalTo(new Unit("mol^-1 J")));

		assertFalse(new Unit("V").possibleToConvert(new Unit("A")));
		// For incompatible units, possibleToConvert is false and asking for the factor throws.
		assertThrows(UnitException.class, () -> new Unit("V").getConversionFactor(new Unit("A")));
	}

	@Test
	void arithmeticAndSimplification() throws Exception {
		Unit metre = new Unit("m");
		Unit second = new Unit("s");
		assertEquals("m s^-1", metre.dividedBy(second).print());
		// Dividing by s and then multiplying by s cancels back to exactly m.
		assertTrue(metre.dividedBy(second).multipliedBy(second).isIdenticalTo(metre));
		assertEquals("mV^2", new Unit("mV").toThePowerOf(2).print());
		// A power of 0.5 on mV throws rather than giving a fractional exponent.
		assertThrows(UnitException.class, () -> new Unit("mV").toThePowerOf(0.5f));

		// V A is W, and W s is J.
		assertEquals("J", new Unit("V A s").simplified().print());
		// mV mA is 1e-3 × 1e-3 W, that is 1e-6 W, printed with the micro sign.
		assertEquals("\u00b5W", new Unit("mV mA").simplified().print());
		// s^-1 and min are both times and cancel, so only m is printed.
		assertEquals("m", new Unit("m s^-1 min").simplified().print());
		// s min^-1 has no dimension left, so the result is unity.
		assertTrue(new Unit("s min^-1").simplified().isUnity());
		assertEquals("kg m^2 s^-2", new Unit("kJ").toSI().getUnit().print());
	}

	@Test
	void constantFromTextConvertsAndGetsANicePrefix() throws Exception {
		// A comma is accepted as the decimal separator: "1,5" reads as 1.5.
		Constant c = new Constant("1,5 mV");
		assertEquals(1.5, c.getValue(), 1e-12);
		assertEquals("mV", c.getUnit().print());
		assertEquals(0.0015, c.converted(new Unit("V")).getValue(), 1e-12);

		// 2500 mV becomes 2.5 V; for a zero value the prefix is dropped and the plain unit V is
		// used.
		Constant nice = new Constant(2500, new Unit("mV")).makePrefixNice();
		assertEquals(2.5, nice.getValue(), 1e-12);
		assertEquals("V", nice.getUnit().print());
		assertEquals("V", new Constant(0, new Unit("mV")).makePrefixNice().getUnit().print());
	}

	@Test
	void smallValuesInExpressionsAndValueTokensInNames() throws Exception {
		// 1/10000 must come out as 1e-4 and not be rounded to zero.
		assertEquals(1e-4, Expression.parseDouble("1/10000"), 1e-15);
		DataFrame df = new DataFrame(Table.create("t", DoubleColumn.create("V", 1.5, 2.5)));
		// %VL gives the first value, 1.5, and %VL-[1] gives the value at index 1, 2.5.
		assertEquals("1.5 and 2.5", df.getColumn(0).getSubstitutedString("%VL and %VL-[1]"));
	}

	@Test
	void columnMetaDataReadsUnitAndQuantityFromTheName() {
		// The unit is written three ways in the names: in parentheses, after a slash, and in
		// brackets.
		DataFrame df = new DataFrame(Table.create("t", DoubleColumn.create("Time (s)", 1.0),
				DoubleColumn.create("Ewe/V", 0.1), DoubleColumn.create("Sample [mA]", 2.0)));

		assertEquals(Quantity.TIME, df.getColumn(0).getQuantity());
		assertEquals("s", df.getColumn(0).printUnit());
		assertEquals(Quantity.POTENTIAL, df.getColumn(1).getQuantity());
		assertEquals("V", df.getColumn(1).printUnit());
		// No quantity in the name: it comes from the unit.
		assertEquals(Quantity.CURRENT, df.getColumn(2).getQuantity());
		assertEquals("mA", df.getColumn(2).printUnit());
	}

	@Test
	void unitTypedIntoAFieldWithoutAColumnIsRead() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		try {
			Text text = new Text(shell, SWT.NONE);
			Unit unit = new Unit("V");
			// The text field is tied to this Unit object, which is changed in place when the field
			// is read.
			UnitFields.initializeUnitText(shell, text, unit);
			text.setText("mA");
			// Focus never moves in the test, so FocusOut is sent by hand to make the field be
			// read.
			text.notifyListeners(SWT.FocusOut, null);
			assertEquals("mA", unit.print());
		} finally {
			shell.dispose();
		}
	}
}
