/*
 * Describes a numeric filter of one or two comparisons read from an XML node, plus an integer
 * action code. The constructor maps the firstop and secondop element texts to OP_ constants
 * through parseOp. matches then parses the tested object and each bound value as floats, and
 * requires every present comparison to hold.
 */
package com.quatalor.pivot.tuple;

import com.quatalor.utility.NodeUtil;

import org.w3c.dom.Node;

public class Condition
{
	//OPERATOR VALUES
	final public static int OP_NONE = 0;
	final public static int OP_LT = 1;
	final public static int OP_LTE = 2;
	final public static int OP_EQUAL = 3;
	final public static int OP_GT = 4;
	final public static int OP_GTE = 5;
	
	//ACTION VALUES
	final public static int ACTION_KEEP = 0;
	final public static int ACTION_DROP = 1;
	
	public boolean hasSecondOp()
	{
		return (secondOp != Condition.OP_NONE);
	}
	
	public int firstOp = OP_NONE;
	public String firstValue = null;
	public int secondOp = OP_NONE;
	public String secondValue = null;
	public int action;
	public String description;
	public String name;
	
	public int parseOp(String field)
	{
		int value = Condition.OP_NONE;
		
		// Matching is case-sensitive: any text other than the five exact tokens, "lt" included,
		// yields OP_NONE.
		if (field.equals("LT"))
		{
			value = OP_LT;
		}
		else if (field.equals("LTE"))
		{
			value = OP_LTE;
		}
		else if (field.equals("EQUAL"))
		{
			value = OP_EQUAL;
		}
		else if (field.equals("GT"))
		{
			value = OP_GT;
		}
		else if (field.equals("GTE"))
		{
			value = OP_GTE;
		}
		
		return value;
	}
	
	public String formatOp(int field)
	{
		// Inverse of parseOp; OP_NONE and unknown codes give an empty string.
		String value = "";
		
		switch (field)
		{
		case OP_LT:
			value = "LT";
			break;
		case OP_LTE:
			value = "LTE";
			break;
		case OP_EQUAL:
			value = "EQUAL";
			break;
		case OP_GT:
			value = "GT";
			break;
		case OP_GTE:
			value = "GTE";
			break;
		case OP_NONE:
			break;			
		}
		
		return value;
	}
	
	public Condition(Node node)
	{
		if (node != null)
		{
			firstOp = parseOp(NodeUtil.childText(node, "firstop"));
			firstValue = NodeUtil.childText(node, "firstvalue");
	
			// The second comparison is read only when secondop has text; otherwise secondOp stays
			// OP_NONE and secondValue stays null.
			if (!NodeUtil.childText(node, "secondop").isEmpty())
			{
				secondOp = parseOp(NodeUtil.childText(node, "secondop"));
				secondValue = NodeUtil.childText(node, "secondvalue");
			}
			
			// Integer.parseInt throws NumberFormatException when the action element text is not an
			// integer.
			action = Integer.parseInt(NodeUtil.childText(node, "action"));
			switch (action)
			{
			default:
				break;
			}
		}
	}
	
	public boolean matches(Object object)
	{
		boolean result = false;
		float value;
		float op1value;
		
		if (object != null)
		{
			// Text that does not parse as a float becomes NaN, so the test returns false; a null
			// object also returns false.
			try
			{
				value  = Float.parseFloat(object.toString());
			}
			catch (NumberFormatException e)
			{
				value = Float.NaN;
			}
			if (!Float.isNaN(value))
			{			
				op1value = Float.parseFloat(firstValue);
				
				// With firstOp at OP_NONE no case matches, so the result stays false whatever the
				// second comparison would say.
				switch (this.firstOp)
				{
				case Condition.OP_EQUAL:
					result = (value == op1value);
					break;
				case Condition.OP_LT:
					result = (value < op1value);
					break;
				case Condition.OP_GT:
					result = (value > op1value);
					break;
				case Condition.OP_LTE:
					result = (value <= op1value);
					break;
				case Condition.OP_GTE:
					result = (value >= op1value);
					break;
				}
				
				// The two comparisons combine as AND. With GTE "10" then LT "20", the value 15
				// matches, 20 fails the second test, and 5 never reaches it.
				if (result && this.secondOp > 0)
				{
					float op2value = Float.parseFloat(this.secondValue);
					
					switch (this.secondOp)
					{
					case Condition.OP_EQUAL:
						result = (value == op2value);
						break;
					case Condition.OP_LT:
						result = (value < op2value);
						break;
					case Condition.OP_GT:
						result = (value > op2value);
						break;
					case Condition.OP_LTE:
						result = (value <= op2value);
						break;
					case Condition.OP_GTE:
						result = (value >= op2value);
						break;
					}
				}
			}
		}
		
		return result;
	}
}
