package com.bribemex.edelweiss.core;

import com.bribemex.edelweiss.exception.UnitException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A physical unit: a prefix times a product of simple units, each raised to an exponent, for
 * example "kJ mol^-1" (prefix kilo, J^1, mol^-1). The prefix scales the whole unit, so it is the
 * factor between the unit and the same unit without prefix (see Constant.movePrefixToValue).
 * When printed, the prefix is written onto the first simple unit in the form that means that
 * factor: "mm^2" is 10^-6 m^2, and a factor no prefix can show on the first unit is written in
 * front, as in "10^-3 m^2". Text is read back the same way, so print and parse are inverse.
 * An empty unit (no simple units, no prefix) is unity, i.e. no unit.
 */
public class Unit implements Serializable
{
	private static final long serialVersionUID = -5327904521180771964L;

	/**
	 * The unitless default. It is only read and copied, never changed.
	 */
	public static final Unit y = new Unit();

	private static final double tolerance = 1e-9;

	/** Indices of the SI base dimensions in the dimension arrays. */
	private static final int D_LENGTH = 0, D_MASS = 1, D_TIME = 2, D_CURRENT = 3, D_TEMPERATURE = 4, D_AMOUNT = 5, NUM_DIMS = 6;

	public enum Quantity
	{
		// The order decides which quantity fromText picks when a name holds keywords of several,
		// e.g. "Charge time/s" is a time and "Energy charge/W.h" an energy.
		NA("", ""),
		TIME("Time", "t", "time"),
		CYCLE("Cycle number", "n", "cycle"),
		STEP("Step", "Ns", "step"),
		INDEX("Index", "i", "index"),
		POWER("Power", "P", "power"),
		ENERGY("Energy", "E", "energy"),
		CAPACITY("Capacity", "Q", "capacity"),
		CAPACITANCE("Capacitance", "C", "capacitance"),
		CHARGE("Charge", "Q", "charge", "q-qo"),
		PHASE("Phase", "\u03c6", "phase", "angle"),
		IMPEDANCE("Impedance", "Z", "impedance", "(z)", "|z|"),
		RESISTANCE("Resistance", "R", "resistance"),
		FREQUENCY("Frequency", "f", "freq"),
		POTENTIAL("Potential", "E", "potential", "voltage", "ewe/", "ece/", "ewe-ece", "<ewe>", "ecell"),
		CURRENT("Current", "I", "current", "<i>", "i/ma", "i/a", "i/\u00b5a", "i/na"),
		TEMPERATURE("Temperature", "T", "temperature", "temp"),
		PRESSURE("Pressure", "p", "pressure"),
		LENGTH("Length", "l", "length", "distance", "thickness"),
		MASS("Mass", "m", "mass", "weight"),
		VOLUME("Volume", "V", "volume"),
		AMOUNT("Amount of substance", "n", "amount");

		public String name, symbol;
		private String[] keywords;

		private Quantity(String name, String symbol, String... keywords)
		{
			this.name = name;
			this.symbol = symbol;
			this.keywords = keywords;
		}

		@Override
		public String toString()
		{
			return name;
		}

		/**
		 * The first quantity (in declaration order) with a keyword in the text, case ignored; NA
		 * when none matches.
		 */
		public static Quantity fromText(String text)
		{
			if (text == null)
				return NA;

			text = text.toLowerCase();
			for (Quantity q : values())
				if (q != NA && Utils.existsInString(text, q.keywords, 0))
					return q;
			return NA;
		}
	}

	public enum Prefix
	{
		// Proper prefixes (steps of 10^3) first, by ascending exponent, up to EXA: Constant and
		// UnitDialog rely on this order. The other prefixes follow.
		ATTO("atto", "a", -18),
		FEMTO("femto", "f", -15),
		PICO("pico", "p", -12),
		NANO("nano", "n", -9),
		MICRO("micro", "\u00b5", -6),
		MILLI("milli", "m", -3),
		UNITY("(no prefix)", "", 0),
		KILO("kilo", "k", 3),
		MEGA("mega", "M", 6),
		GIGA("giga", "G", 9),
		TERA("tera", "T", 12),
		PETA("peta", "P", 15),
		EXA("exa", "E", 18),
		CENTI("centi", "c", -2),
		DECI("deci", "d", -1),
		DECA("deca", "da", 1),
		HECTO("hecto", "h", 2);

		public String name, symbol;
		public int exponent;

		private Prefix(String name, String symbol, int exponent)
		{
			this.name = name;
			this.symbol = symbol;
			this.exponent = exponent;
		}

		public double getMultiplier()
		{
			return Math.pow(10, exponent);
		}

		/**
		 * The prefixes in steps of 10^3, from ATTO to EXA.
		 */
		public static Prefix[] properValues()
		{
			return Arrays.copyOf(values(), EXA.ordinal() + 1);
		}

		/**
		 * The prefix for 10^exponent, or null if there is none.
		 */
		private static Prefix fromExponent(int exponent)
		{
			for (Prefix p : values())
				if (p.exponent == exponent)
					return p;
			return null;
		}

		private boolean isProper()
		{
			return ordinal() <= EXA.ordinal();
		}
	}

	public enum SimpleUnit
	{
		// symbol, name, factor to the SI base units, default quantity, then the exponents of
		// m, kg, s, A, K and mol.
		M("m", "metre", 1, Quantity.LENGTH, 1, 0, 0, 0, 0, 0),
		CM("cm", "centimetre", 0.01, Quantity.LENGTH, 1, 0, 0, 0, 0, 0),
		G("g", "gram", 1e-3, Quantity.MASS, 0, 1, 0, 0, 0, 0),
		SEC("s", "second", 1, Quantity.TIME, 0, 0, 1, 0, 0, 0),
		MIN("min", "minute", 60, Quantity.TIME, 0, 0, 1, 0, 0, 0),
		HOUR("h", "hour", 3600, Quantity.TIME, 0, 0, 1, 0, 0, 0),
		A("A", "ampere", 1, Quantity.CURRENT, 0, 0, 0, 1, 0, 0),
		K("K", "kelvin", 1, Quantity.TEMPERATURE, 0, 0, 0, 0, 1, 0),
		// Celsius differs from kelvin by an offset only, which ColumnFunction adds or subtracts;
		// as a factor (and for differences) it equals kelvin.
		DEG_C("\u00b0C", "degree Celsius", 1, Quantity.TEMPERATURE, 0, 0, 0, 0, 1, 0),
		DEG_C_STR("degC", "degree Celsius", 1, Quantity.TEMPERATURE, 0, 0, 0, 0, 1, 0),
		MOL("mol", "mole", 1, Quantity.AMOUNT, 0, 0, 0, 0, 0, 1),
		V("V", "volt", 1, Quantity.POTENTIAL, 2, 1, -3, -1, 0, 0),
		C("C", "coulomb", 1, Quantity.CHARGE, 0, 0, 1, 1, 0, 0),
		AH("Ah", "ampere hour", 3600, Quantity.CHARGE, 0, 0, 1, 1, 0, 0),
		J("J", "joule", 1, Quantity.ENERGY, 2, 1, -2, 0, 0, 0),
		WH("Wh", "watt hour", 3600, Quantity.ENERGY, 2, 1, -2, 0, 0, 0),
		EV("eV", "electronvolt", 1.602176634e-19, Quantity.ENERGY, 2, 1, -2, 0, 0, 0),
		W("W", "watt", 1, Quantity.POWER, 2, 1, -3, 0, 0, 0),
		OHM("\u03a9", "ohm", 1, Quantity.RESISTANCE, 2, 1, -3, -2, 0, 0),
		OHM_STR("Ohm", "ohm", 1, Quantity.RESISTANCE, 2, 1, -3, -2, 0, 0),
		SIEMENS("S", "siemens", 1, Quantity.NA, -2, -1, 3, 2, 0, 0),
		F("F", "farad", 1, Quantity.CAPACITANCE, -2, -1, 4, 2, 0, 0),
		HZ("Hz", "hertz", 1, Quantity.FREQUENCY, 0, 0, -1, 0, 0, 0),
		N("N", "newton", 1, Quantity.NA, 1, 1, -2, 0, 0, 0),
		PA("Pa", "pascal", 1, Quantity.PRESSURE, -1, 1, -2, 0, 0, 0),
		BAR("bar", "bar", 1e5, Quantity.PRESSURE, -1, 1, -2, 0, 0, 0),
		L("L", "litre", 1e-3, Quantity.VOLUME, 3, 0, 0, 0, 0, 0),
		// Angles and percent are dimensionless: they convert to and from unity.
		RAD("rad", "radian", 1, Quantity.PHASE, 0, 0, 0, 0, 0, 0),
		DEG("\u00b0", "degree", Math.PI / 180, Quantity.PHASE, 0, 0, 0, 0, 0, 0),
		DEG_STR("deg", "degree", Math.PI / 180, Quantity.PHASE, 0, 0, 0, 0, 0, 0),
		PCT("%", "percent", 0.01, Quantity.NA, 0, 0, 0, 0, 0, 0);

		public String symbol, name;
		public Quantity defaultQuantity;
		private double factor;
		private int[] dimensions;

		private SimpleUnit(String symbol, String name, double factor, Quantity defaultQuantity, int... dimensions)
		{
			this.symbol = symbol;
			this.name = name;
			this.factor = factor;
			this.defaultQuantity = defaultQuantity;
			this.dimensions = dimensions;
		}

		public Unit asUnit()
		{
			return new Unit(this);
		}

		private static SimpleUnit fromSymbol(String symbol)
		{
			for (SimpleUnit s : values())
				if (s.symbol.equals(symbol))
					return s;
			return null;
		}
	}

	/** SI units with factor 1, which simplified() uses for a unit of the same dimension. */
	private static final SimpleUnit[] coherentUnits = { SimpleUnit.M, SimpleUnit.G, SimpleUnit.SEC, SimpleUnit.A,
			SimpleUnit.K, SimpleUnit.MOL, SimpleUnit.V, SimpleUnit.C, SimpleUnit.J, SimpleUnit.W, SimpleUnit.OHM,
			SimpleUnit.F, SimpleUnit.SIEMENS, SimpleUnit.N, SimpleUnit.PA };

	/** Base units of toSI(), one per dimension index, kg (as prefixed g) first when printed. */
	private static final SimpleUnit[] baseUnits = { SimpleUnit.M, SimpleUnit.G, SimpleUnit.SEC, SimpleUnit.A,
			SimpleUnit.K, SimpleUnit.MOL };

	private Prefix prefix;
	private ArrayList<SimpleUnit> units;
	private ArrayList<Float> exponents;

	public Unit()
	{
		prefix = Prefix.UNITY;
		units = new ArrayList<>();
		exponents = new ArrayList<>();
	}

	public Unit(SimpleUnit simple)
	{
		this(simple, 1.0F);
	}

	public Unit(SimpleUnit simple, float exponent)
	{
		this();
		addUnit(simple, exponent);
	}

	public Unit(Prefix prefix, SimpleUnit simple)
	{
		this(simple);
		this.prefix = prefix;
	}

	public Unit(Unit other)
	{
		this();
		copyFrom(other);
	}

	/**
	 * Reads a unit as written by print(), or in the common forms "m/s^2", "J/(mol K)", "mA.h",
	 * "m*s" or "s-1".
	 */
	public Unit(String string) throws UnitException
	{
		this();
		Unit parsed = parse(string);
		if (parsed == null)
			throw new UnitException("Couldn't read unit \"" + string + "\".");
		copyFrom(parsed);
	}

	/**
	 * The unit read from the name of the column (see setFromColumnName); unity if the name holds
	 * none. The quantity, read from the same name, is not needed for this.
	 */
	public Unit(ColumnMetaData column, Quantity quantity)
	{
		this();
		setFromColumnName(column.getName());
	}

	public void copyFrom(Unit other)
	{
		prefix = other.prefix;
		units = new ArrayList<>(other.units);
		exponents = new ArrayList<>(other.exponents);
	}

	public Unit copy()
	{
		return new Unit(this);
	}

	// ---------------- Contents ----------------

	public Prefix getPrefix()
	{
		return prefix;
	}

	public void setPrefix(Prefix prefix)
	{
		this.prefix = prefix;
	}

	/**
	 * The factor of the prefix, e.g. 1000 for "kJ mol^-1".
	 */
	public double getMultiplier()
	{
		return prefix.getMultiplier();
	}

	public int getNumUnits()
	{
		return units.size();
	}

	/**
	 * Null if idx is out of range.
	 */
	public SimpleUnit getSimpleUnit(int idx)
	{
		if (idx < 0 || idx >= units.size())
			return null;
		return units.get(idx);
	}

	/**
	 * 0 if the simple unit is not part of this unit.
	 */
	public float getExponent(SimpleUnit simple)
	{
		int idx = units.indexOf(simple);
		return (idx < 0) ? 0 : exponents.get(idx);
	}

	public Unit addUnit(SimpleUnit simple)
	{
		return addUnit(simple, 1.0F);
	}

	/**
	 * Multiplies this unit by simple^exponent, merging it with the same simple unit if present
	 * (and removing it if the exponents cancel). Returns this unit.
	 */
	public Unit addUnit(SimpleUnit simple, float exponent)
	{
		int idx = units.indexOf(simple);
		if (idx < 0)
		{
			if (exponent != 0)
			{
				units.add(simple);
				exponents.add(exponent);
			}
		}
		else
		{
			float sum = exponents.get(idx) + exponent;
			if (Math.abs(sum) < 1e-6)
			{
				units.remove(idx);
				exponents.remove(idx);
			}
			else
				exponents.set(idx, sum);
		}
		return this;
	}

	/**
	 * Removes the simple unit at idx; an index out of range is ignored. The prefix stays.
	 */
	public void removeUnit(int idx)
	{
		if (idx < 0 || idx >= units.size())
			return;
		units.remove(idx);
		exponents.remove(idx);
	}

	/**
	 * Swaps two simple units; false (and no change) unless both indices are valid and differ.
	 */
	public boolean swapOrder(int idx1, int idx2)
	{
		if (idx1 == idx2 || idx1 < 0 || idx2 < 0 || idx1 >= units.size() || idx2 >= units.size())
			return false;
		SimpleUnit u = units.get(idx1);
		units.set(idx1, units.get(idx2));
		units.set(idx2, u);
		Float e = exponents.get(idx1);
		exponents.set(idx1, exponents.get(idx2));
		exponents.set(idx2, e);
		return true;
	}

	/**
	 * No simple units and no prefix, i.e. no unit.
	 */
	public boolean isUnity()
	{
		return units.isEmpty() && prefix == Prefix.UNITY;
	}

	/**
	 * The single simple unit with exponent 1 (whatever the prefix), or null for any other unit.
	 */
	public SimpleUnit asSimple()
	{
		if (units.size() == 1 && exponents.get(0) == 1)
			return units.get(0);
		return null;
	}

	/**
	 * True if this unit is exactly the simple unit, without prefix or exponent.
	 */
	public boolean isSimpleUnit(SimpleUnit simple)
	{
		return prefix == Prefix.UNITY && asSimple() == simple;
	}

	// ---------------- Printing and reading ----------------

	public String print()
	{
		return print(true);
	}

	/**
	 * Symbols ("kJ mol^-1") or, if not shortVersion, names ("kilojoule mole^-1").
	 */
	public String print(boolean shortVersion)
	{
		StringBuilder builder = new StringBuilder();
		Prefix glued = Prefix.UNITY;
		if (prefix != Prefix.UNITY)
		{
			// The prefix goes onto the first unit if a prefix p exists with p^e = this prefix,
			// e being the first unit's exponent; otherwise the factor is written in front.
			glued = null;
			if (!units.isEmpty())
			{
				double e = prefix.exponent / exponents.get(0);
				if (Math.abs(e - Math.rint(e)) < 1e-6)
					glued = Prefix.fromExponent((int) Math.rint(e));
			}
			if (glued == null)
				builder.append("10^").append(prefix.exponent);
		}
		for (int i = 0; i < units.size(); i++)
		{
			if (builder.length() > 0)
				builder.append(' ');
			if (i == 0 && glued != null && glued != Prefix.UNITY)
				builder.append(shortVersion ? glued.symbol : glued.name);
			builder.append(printUnit(i, shortVersion));
		}
		return builder.toString();
	}

	/**
	 * The simple unit at idx with its exponent, e.g. "s^-2".
	 */
	public String printUnit(int idx)
	{
		return printUnit(idx, true);
	}

	private String printUnit(int idx, boolean shortVersion)
	{
		SimpleUnit s = units.get(idx);
		String text = shortVersion ? s.symbol : s.name;
		float e = exponents.get(idx);
		if (e != 1)
			text += "^" + ((e == Math.rint(e)) ? Integer.toString((int) e) : Float.toString(e));
		return text;
	}

	/**
	 * Reads the unit from the text; false, with this unit left as it was, if it can't be read.
	 */
	public boolean setFromString(String string)
	{
		Unit parsed = parse(string);
		if (parsed == null)
			return false;
		copyFrom(parsed);
		return true;
	}

	/**
	 * Reads the unit written at the end of a column name: "Time (s)", "Potential [V]" or
	 * "Ewe/V". A name without a readable unit leaves this unit as it was.
	 */
	public void setFromColumnName(String name)
	{
		if (name == null)
			return;

		name = name.trim();
		String[] candidates = { enclosedAtEnd(name, '(', ')'), enclosedAtEnd(name, '[', ']'),
				(name.lastIndexOf('/') >= 0) ? name.substring(name.lastIndexOf('/') + 1) : null };
		for (String candidate : candidates)
		{
			if (candidate == null || candidate.isBlank())
				continue;
			Unit parsed = parse(candidate);
			if (parsed != null && !parsed.isUnity())
			{
				copyFrom(parsed);
				return;
			}
		}
	}

	/**
	 * The text inside the brackets that close the string, nested brackets included; null if the
	 * string does not end with the closing bracket.
	 */
	private static String enclosedAtEnd(String text, char open, char close)
	{
		if (text.isEmpty() || text.charAt(text.length() - 1) != close)
			return null;
		int depth = 0;
		for (int i = text.length() - 1; i >= 0; i--)
		{
			char c = text.charAt(i);
			if (c == close)
				depth++;
			else if (c == open && --depth == 0)
				return text.substring(i + 1, text.length() - 1);
		}
		return null;
	}

	private static final Pattern factorPattern = Pattern.compile("10\\^(-?\\d+)");
	private static final Pattern unitPattern = Pattern.compile("([^\\^\\d\\-]+)\\^?(-?\\d+(?:\\.\\d+)?)?");

	/**
	 * The unit in the text, or null if the text is not a unit. Tokens are separated by spaces,
	 * '*', '\u00b7' or a '.' that is not part of a number; everything after a '/' is divided by.
	 */
	private static Unit parse(String text)
	{
		if (text == null)
			return null;

		// Superscript exponents as plain ones
		text = text.replace('\u03bc', '\u00b5').replace('\u207b', '-').replace('\u00b9', '1').replace('\u00b2', '2').replace('\u00b3', '3').trim();
		Unit unit = new Unit();
		double prefixExponent = 0;
		String[] parts = text.split("/");
		for (int p = 0; p < parts.length; p++)
		{
			int sign = (p == 0) ? 1 : -1;
			String part = parts[p].replace("(", " ").replace(")", " ").trim();
			if (part.isEmpty())
			{
				if (p == 0 && parts.length == 1)
					break;	// Empty text: unity
				if (p == 0)
					continue;	// "/s"
				return null;
			}
			for (String token : part.split("[\\s\u00b7*]+|(?<!\\d)\\.|\\.(?!\\d)"))
			{
				if (token.isEmpty() || token.equals("1"))
					continue;

				Matcher factor = factorPattern.matcher(token);
				if (factor.matches())
				{
					prefixExponent += sign * Integer.parseInt(factor.group(1));
					continue;
				}

				Matcher matcher = unitPattern.matcher(token);
				if (!matcher.matches())
					return null;
				float exponent = sign * ((matcher.group(2) == null) ? 1 : Float.parseFloat(matcher.group(2)));
				String symbol = matcher.group(1);
				SimpleUnit simple = SimpleUnit.fromSymbol(symbol);
				int tokenPrefix = 0;
				if (simple == null)
				{
					// A prefix, longest symbol first ("da" before "d"); "u" is read as micro.
					for (Prefix pre : Prefix.values())
					{
						String preSymbol = pre.symbol;
						if (pre == Prefix.UNITY || !symbol.startsWith(preSymbol))
							continue;
						SimpleUnit rest = SimpleUnit.fromSymbol(symbol.substring(preSymbol.length()));
						if (rest != null && (simple == null || preSymbol.length() > 1))
						{
							simple = rest;
							tokenPrefix = pre.exponent;
						}
					}
					if (simple == null && symbol.startsWith("u"))
					{
						simple = SimpleUnit.fromSymbol(symbol.substring(1));
						tokenPrefix = Prefix.MICRO.exponent;
					}
					if (simple == null)
						return null;
				}
				prefixExponent += tokenPrefix * exponent;
				unit.addUnit(simple, exponent);
			}
		}

		// The prefixes of all tokens together must make one prefix of the whole unit.
		if (Math.abs(prefixExponent - Math.rint(prefixExponent)) > 1e-6)
			return null;
		Prefix prefix = Prefix.fromExponent((int) Math.rint(prefixExponent));
		if (prefix == null)
			return null;
		unit.prefix = prefix;
		return unit;
	}

	// ---------------- Arithmetic ----------------

	/**
	 * A new unit, this times other. Fails (IllegalArgumentException) only if the product of the
	 * two prefixes is no prefix, such as centi times milli.
	 */
	public Unit multipliedBy(Unit other)
	{
		return combinedWith(other, 1);
	}

	/**
	 * A new unit, this divided by other (see multipliedBy).
	 */
	public Unit dividedBy(Unit other)
	{
		return combinedWith(other, -1);
	}

	private Unit combinedWith(Unit other, int sign)
	{
		Unit result = new Unit(this);
		for (int i = 0; i < other.units.size(); i++)
			result.addUnit(other.units.get(i), sign * other.exponents.get(i));
		int exponent = prefix.exponent + sign * other.prefix.exponent;
		result.prefix = Prefix.fromExponent(exponent);
		if (result.prefix == null)
			throw new IllegalArgumentException("No unit prefix for the factor 10^" + exponent + " of " + print()
					+ (sign > 0 ? " times " : " divided by ") + other.print() + ".");
		return result;
	}

	/**
	 * A new unit, this raised to the power. Throws if the prefix raised to the power is no prefix,
	 * e.g. (mV)^0.5.
	 */
	public Unit toThePowerOf(float power) throws UnitException
	{
		Unit result = new Unit();
		if (power == 0)
			return result;
		for (int i = 0; i < units.size(); i++)
			result.addUnit(units.get(i), exponents.get(i) * power);
		double exponent = prefix.exponent * (double) power;
		if (Math.abs(exponent - Math.rint(exponent)) < 1e-6)
			result.prefix = Prefix.fromExponent((int) Math.rint(exponent));
		else
			result.prefix = null;
		if (result.prefix == null)
			throw new UnitException("Can't raise the unit " + print() + " to the power of " + power + ".");
		return result;
	}

	/**
	 * A simpler unit for the same quantity: unity for dimensionless units, a single SI unit where
	 * one fits (V A s gives J), otherwise the units of one dimension merged into the first of them
	 * (m s^-1 min gives m). The prefix is the one that keeps the values unchanged if there is such
	 * a proper prefix (mV mA gives \u00b5W), else none, and the values need converting. A unit of
	 * one simple unit is returned as it is.
	 */
	public Unit simplified() throws UnitException
	{
		if (units.size() <= 1)
			return new Unit(this);

		double[] dims = getDimensions();
		if (isDimensionless(dims))
			return new Unit();

		Unit result = null;
		for (SimpleUnit s : coherentUnits)
			if (sameDimensions(dims, s.dimensions, 1))
			{
				result = new Unit(s);
				break;
			}

		if (result == null)
		{
			result = new Unit();
			for (int i = 0; i < units.size(); i++)
			{
				SimpleUnit s = units.get(i);
				SimpleUnit target = s;
				if (!isDimensionless(s.dimensions))
					for (SimpleUnit r : result.units)
						if (sameDimensions(r.dimensions, s.dimensions))
						{
							target = r;
							break;
						}
				result.addUnit(target, exponents.get(i));
			}
			if (result.units.isEmpty())
				throw new UnitException("Couldn't simplify the unit " + print() + ".");
		}

		double ratio = getSIFactor() / result.getSIFactor();
		int exponent = (int) Math.rint(Math.log10(ratio));
		Prefix p = Prefix.fromExponent(exponent);
		if (p != null && p.isProper() && Math.abs(ratio / Math.pow(10, exponent) - 1) < tolerance)
			result.prefix = p;
		return result;
	}

	// ---------------- Conversion ----------------

	/**
	 * The value of this unit in SI base units (kg, m, s, A, K, mol); e.g. 1000 kg m^2 s^-2 for kJ.
	 */
	public Constant toSI() throws UnitException
	{
		double[] dims = getDimensions();
		Unit si = new Unit();
		// Mass first, so that the kilo of kg goes onto it.
		int[] order = { D_MASS, D_LENGTH, D_TIME, D_CURRENT, D_TEMPERATURE, D_AMOUNT };
		for (int d : order)
			if (Math.abs(dims[d]) > 1e-6)
				si.addUnit(baseUnits[d], (float) dims[d]);
		double kiloExponent = 3 * dims[D_MASS];
		Prefix p = (Math.abs(kiloExponent - Math.rint(kiloExponent)) < 1e-6) ? Prefix.fromExponent((int) Math.rint(kiloExponent)) : null;
		if (p == null)
			throw new UnitException("Can't write the unit " + print() + " in SI base units.");
		si.prefix = p;
		return new Constant(getSIFactor() / si.getSIFactor(), si);
	}

	/**
	 * True if both units are of the same dimension, so that values can be converted.
	 */
	public boolean possibleToConvert(Unit other)
	{
		return sameDimensions(getDimensions(), other.getDimensions());
	}

	/**
	 * How many of this unit make one of the other, e.g. 1000 from mV to V; a value in this unit
	 * divided by it is the value in the other unit. Throws if the units can't be converted.
	 */
	public double getConversionFactor(Unit convertTo) throws UnitException
	{
		if (!possibleToConvert(convertTo))
			throw new UnitException("Can't convert the unit \"" + print() + "\" to \"" + convertTo.print() + "\".");
		return convertTo.getSIFactor() / getSIFactor();
	}

	/**
	 * Same physical unit, so that values need no converting (e.g. "J mol^-1" and "mol^-1 J").
	 */
	public boolean isEqualTo(Unit other)
	{
		return possibleToConvert(other) && Math.abs(getSIFactor() / other.getSIFactor() - 1) < tolerance;
	}

	/**
	 * Same prefix, simple units, exponents and order, i.e. printed the same.
	 */
	public boolean isIdenticalTo(Unit other)
	{
		return other != null && prefix == other.prefix && units.equals(other.units) && exponents.equals(other.exponents);
	}

	private double getSIFactor()
	{
		double factor = prefix.getMultiplier();
		for (int i = 0; i < units.size(); i++)
			factor *= Math.pow(units.get(i).factor, exponents.get(i));
		return factor;
	}

	private double[] getDimensions()
	{
		double[] dims = new double[NUM_DIMS];
		for (int i = 0; i < units.size(); i++)
			for (int d = 0; d < NUM_DIMS; d++)
				dims[d] += units.get(i).dimensions[d] * exponents.get(i);
		return dims;
	}

	private static boolean isDimensionless(double[] dims)
	{
		return sameDimensions(dims, new int[NUM_DIMS], 1);
	}

	private static boolean isDimensionless(int[] dims)
	{
		return Arrays.equals(dims, new int[NUM_DIMS]);
	}

	private static boolean sameDimensions(double[] dims, double[] other)
	{
		for (int d = 0; d < NUM_DIMS; d++)
			if (Math.abs(dims[d] - other[d]) > 1e-6)
				return false;
		return true;
	}

	private static boolean sameDimensions(double[] dims, int[] other, int exponent)
	{
		for (int d = 0; d < NUM_DIMS; d++)
			if (Math.abs(dims[d] - other[d] * exponent) > 1e-6)
				return false;
		return true;
	}

	private static boolean sameDimensions(int[] dims, int[] other)
	{
		return Arrays.equals(dims, other);
	}
}
