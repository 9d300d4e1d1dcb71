/*
 * Default methods test whether a result is a ColumnMetaData or a Constant and cast it, throwing
 * ClassCastException on the wrong kind.
 */
package com.bribemex.edelweiss.core;

public interface FunctionResult
{
	default boolean isColumn()
	{
		return (this instanceof ColumnMetaData);
	}

	default boolean isConstant()
	{
		return (this instanceof Constant);
	}

	default ColumnMetaData asColumn()
	{
		return (ColumnMetaData) this;
	}

	default Constant asConstant()
	{
		return (Constant) this;
	}
}
