/*
 * Holds a number with a unit and does arithmetic on it. add, subtract, multiply, divide and
 * raiseTo change this object and return it, so calls can be chained. Operands with differing units
 * are converted to this object's unit before adding. A string is read as "value unit", and if that
 * fails it is read as a date/time, which is stored as epoch seconds with a seconds unit.
 * PhysicalConstant provides a fixed set of named constants for display.
 */
package com.bribemex.edelweiss.core;

import com.bribemex.edelweiss.core.Unit.Prefix;
import com.bribemex.edelweiss.core.Unit.SimpleUnit;
import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.exception.UnitException;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.Settings;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public class Constant implements Serializable, FunctionResult
{
	private static final long serialVersionUID = 4078746668828768426L;

	/**
	 * Each entry holds one shared Constant instance. Because the arithmetic methods mutate in
	 * place, a caller should copy c before calculating with it, or the catalog value itself
	 * changes.
	 */
	public enum PhysicalConstant
	{
		NA("Avogadros number [N]", new Constant(6.02214076e23, new Unit(SimpleUnit.MOL, -1.0F))),
		F("Faraday constant [F]", new Constant(96485.33212, SimpleUnit.C.asUnit().addUnit(SimpleUnit.MOL, -1.0F))),
		QE("Charge of electron [e]", new Constant(1.602176634e-19, SimpleUnit.C.asUnit())),
		MU("Atomic mass constant [mu] (1 u)", new Constant(1.660539068e-27, new Unit(Prefix.KILO, SimpleUnit.G))),
		KB("Boltzmann constant [kB] (J/K)", new Constant(1.380649E-23, SimpleUnit.J.asUnit().addUnit(SimpleUnit.K, -1.0F))),
		KB_EV("Boltzmann constant [kB] (eV/K)", new Constant(8.617333E-5, SimpleUnit.EV.asUnit().addUnit(SimpleUnit.K, -1.0F))),
		R("Gas constant [R]", new Constant(8.314462618, SimpleUnit.J.asUnit().addUnit(SimpleUnit.MOL, -1.0F).addUnit(SimpleUnit.K, -1.0F))),
		PI("Pi (\u03c0)", new Constant(3.141592654)),
		E("Euler's number [e]", new Constant(2.718281828)),
		H("Planck constant [h]", new Constant(6.62607015E-34, SimpleUnit.J.asUnit().addUnit(SimpleUnit.SEC))),
		ICE_POINT("Ice point (0 \u00b0C)", new Constant(273.15, SimpleUnit.K)),
		G("Standard gravity [g]", new Constant(9.80665, SimpleUnit.M.asUnit().addUnit(SimpleUnit.SEC, -2.0F))),
		C("Speed of light [c]", new Constant(299792458, SimpleUnit.M.asUnit().addUnit(SimpleUnit.SEC, -1.0F))),
		EPS0("Permittivity of vacuum [\u03b5]", new Constant(8.854187819e-12, SimpleUnit.A.asUnit().addUnit(SimpleUnit.SEC).addUnit(SimpleUnit.V, -1.0F).addUnit(SimpleUnit.M, -1.0F))),
		A0("Bohr radius [a0]", new Constant(5.2917721054e-11, SimpleUnit.M.asUnit()));
		
		public String name;
		/**
		 * Both fields are public and not final, so any code can replace or alter them.
		 */
		public Constant c;
		
		private PhysicalConstant(String name, Constant c)
		{
			this.name = name;
			this.c = c;
		}
		
		@Override
		public String toString()
		{
			return name;
		}
	}

	private double value;
	private Unit unit;

	public Constant()
	{
		this(0, new Unit());
	}

	public Constant(double value)
	{
		this(value, new Unit());
	}

	public Constant(double value, SimpleUnit simple)
	{
		this(value, simple.asUnit());
	}

	public Constant(double value, Unit unit)
	{
		setValue(value);
		setUnit(unit);
	}

	public Constant(String string) throws ParseException
	{
		if (string == null)
			initDefault();
		else
		{
			try
			{
				// Trims, turns every comma into a dot, and splits at the first space only, so "1,5
				// mV" gives the value 1.5 and the unit text "mV". The comma replacement also
				// applies to the unit text.
				string = string.trim();
				String[] splitString = string.replaceAll(",", ".").split(" ", 2);
				// An empty number part gives 0, and a missing unit part gives a dimensionless
				// Unit.
				if (splitString.length > 0 && !splitString[0].isEmpty())
					setValue(Double.parseDouble(splitString[0]));
				else
					setValue(0);
				if (splitString.length > 1 && !splitString[1].isEmpty())
					setUnit(new Unit(splitString[1]));
				else
					setUnit(new Unit());
			}
			catch(Exception e)
			{
				Message.logError(e, "Couldn't parse constant string \"" + string + "\" as value+unit, trying as date/time...");
				
				// Any failure above, in the number or in the unit, leads here. parseDateTime
				// overwrites both fields on success and throws ParseException if no date format
				// matches.
				parseDateTime(string);
			}
		}
	}
	
	public Constant(Constant other)
	{
		copyFrom(other);
	}
	
	public void copyFrom(Constant other)
	{
		if (other == null)
			initDefault();
		else
		{
			setValue(other.value);
			// A new Unit is built so that the two constants never share one mutable Unit through
			// later setPrefix calls.
			setUnit(new Unit(other.unit)); // Use local constructor to guarantee actual copy.
		}
	}

	public void initDefault()
	{
		setValue(0);
		setUnit(new Unit());
	}

	public double getValue()
	{
		return value;
	}

	public void setValue(double value)
	{
		this.value = value;
	}

	public Unit getUnit()
	{
		return unit;
	}

	public void setUnit(Unit unit)
	{
		this.unit = unit;
	}

	public Constant movePrefixToValue()
	{
		// Folds the prefix into the value, so if the unit's multiplier is 1000, a value of 5
		// becomes 5000 with no prefix.
		value *= unit.getMultiplier();
		unit.setPrefix(Prefix.UNITY);

		return this;
	}

	public Constant makePrefixNice()
	{
		// Need pure Unit without prefix first
		movePrefixToValue();
		// Zero has no magnitude: log10(0) would be negative infinity, so the value is left without
		// a prefix.
		if (value == 0)
			return this;

		// Decide new prefix appropriate for this size
		int exponentTarget = (int)Math.floor(Math.log10(Math.abs(value))) - 3;
		Prefix prefix = Prefix.EXA; // If nothing else was found below, it must be very large
		for (Prefix p : Prefix.values())
		{
			if (exponentTarget < p.exponent)
			{
				prefix = p;
				break;
			}
		}

		unit.setPrefix(prefix);
		// The value is rescaled by the chosen prefix, so the size the constant represents stays
		// the same.
		value /= prefix.getMultiplier();

		return this;
	}

	public Constant converted(Unit convertToUnit)
	{
		try
		{
			// Returns a new Constant and leaves this one unchanged; the value is divided by the
			// conversion factor from the current unit to the target unit.
			return new Constant(value / unit.getConversionFactor(convertToUnit), convertToUnit);
		}
		catch (Exception e)
		{
			Message.logError(Message.Type.WARNING, e, "Couldn't convert unit of constant.");
			// Callers such as add treat null as meaning the units are incompatible.
			return null;
		}
	}

	public Constant add(Constant other) throws UnitException
	{
		return add(other, false);
	}
	
	public Constant subtract(Constant other) throws UnitException
	{
		return subtract(other, false);
	}
	
	public Constant add(Constant other, boolean ignoreIncompatibleUnits) throws UnitException
	{
		return add(other, true, ignoreIncompatibleUnits);
	}

	public Constant subtract(Constant other, boolean ignoreIncompatibleUnits) throws UnitException
	{
		return add(other, false, ignoreIncompatibleUnits);
	}
	
	/**
	 * Changes this object. A null other returns null and leaves this unchanged. positive selects
	 * adding or subtracting.
	 */
	private Constant add(Constant other, boolean positive, boolean ignoreIncompatibleUnits) throws UnitException
	{
		if (other == null)
			return null;

		// A compatible other is converted into this unit first. With ignoreIncompatibleUnits set,
		// an unconvertible other is combined using its raw value.
		if (!unit.isEqualTo(other.unit))
		{
			Constant otherConverted = other.converted(unit);
			if (otherConverted != null)
				other = otherConverted;
			else if (!ignoreIncompatibleUnits)
				throw new UnitException("Cannot add constants with incompatible units!");
		}

		if (positive)
			value += other.value;
		else
			value -= other.value;

		return this;
	}

	public Constant multiply(double scalar)
	{
		value *= scalar;
		return this;
	}
	
	public Constant divide(double scalar)
	{
		value /= scalar;
		return this;
	}
	
	/**
	 * The units are combined as well as the values, so multiplying by 2 m gives a value times 2
	 * with this unit multiplied by metres. A null other throws NullPointerException.
	 */
	public Constant multiply(Constant other)
	{
		multiply(other.value);
		unit = unit.multipliedBy(other.unit);
		return this;
	}
	
	public Constant divide(Constant other)
	{
		divide(other.value);
		unit = unit.dividedBy(other.unit);
		return this;
	}

	public Constant raiseTo(double power)
	{
		value = Math.pow(value, power);
		unit = new Unit(); // TODO Units like meter should be raised, too! Not only raised to the power of zero...
		return this;
	}
	
	public void parseDateTime(String string) throws ParseException
	{
		// Tries each pattern in Settings.dateFormats in order, skipping blank ones, and the first
		// successful parse wins. LocalDateTime.parse needs both date and time fields, so a pattern
		// that has only a date never matches.
		for (String pattern : Settings.dateFormats)
		{
			try
			{
				if (pattern.isBlank())
					continue;
				
				LocalDateTime dateTime = LocalDateTime.parse(string, DateTimeFormatter.ofPattern(pattern));
				// The parsed local time is treated as UTC, so the stored number is whole seconds
				// since the epoch, with no shift for any time zone.
				double d = dateTime.toEpochSecond(ZoneOffset.UTC);
				
				Message.log(Message.Type.INFO, "Parsed date/time string \"" + string + "\" as \"" + pattern + "\".");
				
				setValue(d);
				setUnit(SimpleUnit.SEC.asUnit());
				
				return;
			}
			catch (Exception e)
			{
				// Continue trying to parse with following formats.
			}
		}
		
		throw new ParseException("Couldn't parse \"" + string + "\" as date/time."); // TODO Internationalize error message
	}

	@Override
	public String toString()
	{
		String valueString = Double.toString(value);
		String unitString = unit.print();

		// A dimensionless unit prints as empty text, so the output is just the number, such as
		// "2.5"; otherwise a space separates the number and the unit.
		if (unitString.isEmpty())
			return valueString;
		else
			return valueString + " " + unitString;
	}
	
	public String print()
	{
		return toString();
	}
}
