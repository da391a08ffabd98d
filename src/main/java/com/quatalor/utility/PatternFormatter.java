/*
 * Formats doubles with spreadsheet-style number patterns, where sections are separated by ';'. The
 * constructor parses the pattern once into up to three DecimalPattern sections, an optional
 * bracketed comparison threshold, optional UNIT scaling rules, or a TimeFormat for TIME:, JDE: and
 * '##:##' style masks. format then picks one of these from the parsed state and delegates to it.
 * That parsed state is only set during construction, so each instance keeps one fixed behaviour.
 */
package com.quatalor.utility;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.format.DateTimeFormatter;

public class PatternFormatter
{
	private final String pattern;
	/**
	 * NaN means no comparison is active, so format skips section selection. A second numeric
	 * section sets it to 0.0, and a parsed bracket sets it to the bracket's number.
	 */
	private double threshold = Double.NaN;
	/**
	 * Hold '<', '>' or '=' and an optional '=', parsed from a marker such as "[>=100]". A zero
	 * char means unset.
	 */
	private char comparator, orEqual;
	private DecimalPattern positiveFormat;
	private DecimalPattern negativeFormat;
	private DecimalPattern zeroFormat;
	private TimeFormat timeFormat;
	private List<UnitRule> units;

	public PatternFormatter(String p)
	{
		pattern = p;
		parse();
	}

	private void parse()
	{
		String[] nums = pattern.split(";");
		if (nums.length > 1)
		{
			int thresholdMarkerStart = nums[0].indexOf("[");
			if (thresholdMarkerStart > -1 && nums[0].indexOf("]", thresholdMarkerStart) > -1)
			{
				int thresholdMarkerEnd = nums[0].indexOf("]", thresholdMarkerStart);
				String thresholdPattern = nums[0].substring(thresholdMarkerStart + 1, thresholdMarkerEnd);
				
				// Reassemble the non-marker part of the pattern so we can initialize it later
				nums[0] = nums[0].substring(0, thresholdMarkerStart) + nums[0].substring(thresholdMarkerEnd+1);
				
				// Parse the threshold pattern
				if (thresholdPattern.length() > 1)
				{
					// Any well-formed bracket activates comparison at 0.0, even when its number
					// fails to parse.
					threshold = 0.0;
					
					// For "<=5" this is '<' and followChar is '=', so the number is read from
					// index 2. For "<5" it is read from index 1.
					char indiLetter = thresholdPattern.charAt(0);
					char followChar = thresholdPattern.charAt(1);
					
					double parsedValue = Double.NaN;
					switch (indiLetter)
					{
					case '<':
					case '>':
						if (followChar == '=')
						{
							orEqual = followChar;
							parsedValue = FormatUtils.parseDoubleOrNaN(thresholdPattern.substring(2));
						}
						else
							parsedValue = FormatUtils.parseDoubleOrNaN(thresholdPattern.substring(1));
						comparator = indiLetter;
						if (!Double.isNaN(parsedValue))
							threshold = parsedValue;
						break;
					case '=':
						comparator = indiLetter;
						parsedValue = FormatUtils.parseDoubleOrNaN(thresholdPattern.substring(1));
						if (!Double.isNaN(parsedValue))
							threshold = parsedValue;
						break;
					}
				}
				
			}
			
			// First part of the pattern is number 0, second is number 1, etc
			int numIndex = 0;
			// Empty segments and UNIT segments are skipped without advancing numIndex. For
			// example, "0.0;;(0.0)" still treats "(0.0)" as the second section.
			for (int i=0; i<nums.length; i++)
			{
				if (nums[i].isEmpty())
					continue;
				
				if (nums[i].toUpperCase().startsWith("UNIT,"))
					parseUnits(nums[i]);
				else
				{
					if (numIndex == 0)
						positiveFormat = new DecimalPattern(nums[i]);
					else if (numIndex == 1)
					{
						negativeFormat = new DecimalPattern(nums[i]);
						// Two numeric sections with no bracket act like "[>0]": values above zero
						// use the first section and all others use the second.
						if (Double.isNaN(threshold)) threshold = 0.0;
						if (comparator == 0) comparator = '>';
					}
					else if (numIndex == 2)
					{
						zeroFormat = new DecimalPattern(nums[i]);
						// A third section makes the default comparator '>=' and routes exact zero
						// to zeroFormat through the check in format.
						if (orEqual == 0) orEqual = '=';
					}
					
					numIndex++;
				}
			}
		}
		else
		{
			// With a single section, a TIME: or JDE: prefix, or the exact masks "##:##:##" and
			// "##:##", selects time formatting. Anything else is a plain decimal pattern.
			if (pattern.indexOf(":") > -1 
					&& (pattern.substring(0, pattern.indexOf(":")).equals("TIME") 
							|| pattern.substring(0, pattern.indexOf(":")).equals("JDE")))
				timeFormat = new TimeFormat(pattern);
			else if (pattern.indexOf(":") > -1 && (pattern.equals("##:##:##") || pattern.equals("##:##")))
				timeFormat = new TimeFormat(pattern);
			else
				positiveFormat = new DecimalPattern(pattern);
		}
	}

	/**
	 * Each call clears the list, so when a pattern holds several UNIT segments only the last one
	 * survives. Segments that have no '=', have an empty side, or have an unparsable number are
	 * dropped.
	 */
	private void parseUnits(String unitPattern)
	{
		if (units == null)
			units = new ArrayList<>();

		units.clear();

		if (unitPattern == null || unitPattern.isEmpty())
			return;

		// Only segments followed by a comma are read; the first one is the "UNIT" keyword
		int start = 0;
		int end = unitPattern.indexOf(",");
		int len = unitPattern.length();

		// A trailing rule is read only if a comma follows it. In "UNIT,K=1000,M=1000000" the M
		// rule is ignored, but "UNIT,K=1000,M=1000000," keeps both rules.
		while (end > start && end < len)
		{
			String unitRule = unitPattern.substring(start, end);
			if (unitRule.indexOf("=") > 0)
			{
				String unitName = unitRule.substring(0, unitRule.indexOf("="));
				String valueStr = unitRule.substring(unitRule.indexOf("=")+1);
				
				if (!valueStr.isEmpty() && !unitName.isEmpty())
				{
					double threshold = FormatUtils.parseDoubleOrNaN(valueStr);
					if (!Double.isNaN(threshold))
					{
						UnitRule unit = new UnitRule(unitName, threshold);
						units.add(unit);
					}
				}
			}

			start = end + 1;
			end = unitPattern.indexOf(",", start);
		}
	}

	/**
	 * Returns "ERROR!" when the chosen section is missing or was built from an empty pattern.
	 */
	public String format(double num)
	{
		String str = null;
		DecimalPattern format = null;

		boolean greaterThanOrEqual = false;

		// A threshold means the section is picked by comparison, otherwise it's a single formatter
		if (!Double.isNaN(threshold))
		{
			if (comparator == '<')
			{
				if (orEqual == '=')
				{
					// <= case
					if (num <= threshold)
						greaterThanOrEqual = true;
				}
				else
				{
					// < case
					if (num < threshold)
						greaterThanOrEqual = true;
				}
			}
			else if (comparator == '>')
			{
				if (orEqual == '=')
				{
					// >= case
					if (num >= threshold)
						greaterThanOrEqual = true;
				}
				else
				{
					// > case
					if (num > threshold)
						greaterThanOrEqual = true;
				}
			}
			else if (comparator == '=')
			{
				// = case
				if (num == threshold)
					greaterThanOrEqual = true;
			}
			else
			{
				// Default
				greaterThanOrEqual = num >= threshold;
			}

			// Exact zero goes to zeroFormat before the comparison result is used. This happens
			// only when a third section exists.
			if (num == 0.0d && zeroFormat != null)
				format = zeroFormat;
			else if (greaterThanOrEqual)
				format = positiveFormat;
			else
			{
				format = negativeFormat;
				// A parenthesized negative section gets the absolute value, so "(0.0)" turns -3
				// into "(3.0)" rather than showing a minus sign too.
				if (format.parenthesized)
					num *= -1.0d; // flip the sign, the parentheses mark it as negative
			}
		}
		else if (timeFormat != null)
			str = timeFormat.format(num);
		else
		{
			format = positiveFormat;
			if (units != null && !units.isEmpty())
			{
				UnitRule unit = null;
				// Scans from the last rule backwards and takes the first one whose threshold is at
				// most num. With "0.0;UNIT,K=1000,M=1000000,", 2500000 picks M, is divided to 2.5,
				// and prints "2.5M".
				for (int i = units.size()-1; i >=0; i--)
				{
					if (units.get(i).getThreshold() <= num)
					{
						unit = units.get(i);
						break;
					}
				}
				if (unit != null)
				{
					// The unit's own pattern is the main pattern with the unit name appended, for
					// example "0.0" plus "M". It is built on first use and then reused.
					unit.inheritFormat(positiveFormat);
					format = unit.getFormat();
					num /= unit.getThreshold();
				}
			}
		}

		if (str == null)
		{
			if (format != null && format.valid)
				// A valid formatter was found to handle the number
				str = format.format(num);
			else
				// A valid formatter was not found to handle the number, so it's an error
				str = "ERROR!";
		}

		return str;
	}

	public class DecimalPattern
	{
		private final String pattern;
		private boolean valid;
		private boolean parenthesized;
		/**
		 * Number of trailing commas removed. format divides by 1000 once per comma.
		 */
		private double scale = 0;
		
		private DecimalFormat decimalFormat = null;
		private String zeroText = null;

		public boolean isValid()
		{
			return valid;
		}

		public DecimalPattern(String pattern)
		{
			this.pattern = pattern;
			initialize();
		}

		private void initialize()
		{
			// An empty pattern leaves valid false, which makes the outer format return "ERROR!".
			if (pattern == null || pattern.isEmpty())
				return;

			valid = true;
			
			String fmt = pattern.trim();
			if (!fmt.isEmpty())
			{
				if (fmt.charAt(0) == '(')
					parenthesized = true;
			}
			
			int lastDecimalPoint = -1, i = 0;
			// The last decimal point
			if (fmt.indexOf(".") > -1)
			{
				// i starts at the character just before the last '.', so only commas directly
				// before the decimal point count as scaling commas. Without a '.', it starts
				// before the first space, otherwise at the last character.
				lastDecimalPoint = fmt.lastIndexOf(".") - 1;
				i = fmt.lastIndexOf(".") - 1;
			}
			// The first space
			if (lastDecimalPoint == -1 && fmt.indexOf(" ") > -1)
			{
				i = fmt.indexOf(" ") - 1;
			}
			// The last character
			else if (lastDecimalPoint == -1)
				i = fmt.length()-1;

			// Each trailing comma divides the number by a thousand
			int scaledBy = 0;

			// For "#,##0," the final comma is removed and scaledBy becomes 1. The format becomes
			// "#,##0", so 1234567 prints as "1,235".
			while (fmt.charAt(i) == ',')
			{
				String nfmt = fmt.substring(0, i) + fmt.substring(i + 1);
				fmt = nfmt;
				i--;
				scaledBy++;
			}
			if (scaledBy > 0)
				scale = scaledBy;
					
			decimalFormat = new DecimalFormat(fmt);
			
			// The zero-text result is shared through FormatUtils.cache, keyed by the
			// comma-stripped format, so the scan runs once per distinct format.
			if (!FormatUtils.cache.containsKey(fmt))
			{
				i = fmt.indexOf("#");
				boolean beforeDecimal = false, afterDecimal = false, decimalPattern = false;

				while (i > -1 && i < fmt.length())
				{
					char c = fmt.charAt(i);
					if (c == '.')
						decimalPattern = true;
					else if (c == '0')
					{
						if (decimalPattern)
							afterDecimal = true;
						else
							beforeDecimal = true;
					}
					else if (c == '#')
					{
						//Let's keep moving!
					}
					else if (c == ',')
					{
						// Also okay to move
					}
					else
						break;

					i++;
				}

				// A pattern with no required '0' digit before the point, and none after any point,
				// prints zero as a single space. For example "#,###" gives " " while "#.00" keeps
				// its normal output.
				if ((!beforeDecimal && !decimalPattern) || (!beforeDecimal && decimalPattern && !afterDecimal))
					zeroText = " ";
				
				FormatUtils.cache.put(fmt, zeroText);
			}
			else
				zeroText = FormatUtils.cache.get(fmt);
		}

		public String format(double num)
		{
			if (scale > 0)
				for (int i = 0; i < scale; i++)
					num /= 1000d;
			
			String value = decimalFormat.format(num);
			// The zero check uses the already-scaled value, so with scaling, a value that becomes
			// exactly zero after division also prints zeroText.
			if (num == 0.0d && zeroText != null)
				value = zeroText;
			
			return value;
		}
	}

	public class TimeFormat
	{
		private final String pattern;
		private DateTimeFormatter formatter;
		private boolean jde;
		private DecimalFormat numberFormat;
		private String mask;

		public TimeFormat(String pattern)
		{
			this.pattern = pattern;
			initialize();
		}

		private void initialize()
		{
			String fmt = pattern;
			if (fmt.indexOf(":") > -1 && 
					(fmt.substring(0, fmt.indexOf(":")).equals("TIME") 
							|| fmt.substring(0, fmt.indexOf(":")).equals("JDE")))
			{
				// A JDE prefix makes format treat the number as a date code passed to
				// FormatUtils.dateFromCode. TIME treats it as whole seconds converted to
				// milliseconds.
				jde = fmt.substring(0, fmt.indexOf(":")).equals("JDE");
				fmt = fmt.substring(fmt.indexOf(":")+1);
			}
			
			formatter = FormatUtils.cachedFormatter(fmt, Locale.ENGLISH);
			
			// For the bare '#' masks, the formatter output is later replaced by the number's
			// digits placed into the mask.
			if (fmt.indexOf(":") > -1 && (fmt.equals("##:##:##") || fmt.equals("##:##")))
				numberFormat = new DecimalFormat("0");
			
			mask = fmt;
		}

		public String format(double num)
		{
			Double boxed = num;
			long epochOrTimeOffset = 0;
			if (jde)
				epochOrTimeOffset = FormatUtils.dateFromCode(boxed.intValue());
			else if (boxed.getClass().isInstance(BigDecimal.class))
				epochOrTimeOffset = ((BigDecimal)(Object)boxed).intValue() * 1000l;
			else
				epochOrTimeOffset = boxed.intValue() * 1000l;
			
			String dateTime = formatter.print(epochOrTimeOffset);
			
			if (numberFormat != null && mask != null && !mask.isEmpty())
			{
				String maskNum = numberFormat.format(num);
				String compare = "";
				
				int hashCount = mask.length()-1;
				int ci = maskNum.length()-1;
				
				// Fills the mask right to left, using '0' once the digits run out. For 93015 with
				// "##:##:##", the digits "93015" become "09:30:15".
				for (int i=hashCount; i>=0; i--)
				{
					char c = mask.charAt(i);
					if (c == '#')
					{
						Object ch = "0";
						if (ci > -1)
							ch = maskNum.charAt(ci);
						compare = ch + compare;
						ci--;
					}
					else
						compare = c + compare;
				}
				
				dateTime = compare;
			}
			
			return dateTime;
		}
	}

	public class UnitRule
	{
		private String name;
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }

		private double threshold;
		public double getThreshold() { return threshold; }
		public void setThreshold(double threshold) { this.threshold = threshold; }

		private DecimalPattern format;
		public DecimalPattern getFormat() { return format; }
		public void inheritFormat(DecimalPattern parentFormat)
		{
			if (format == null)
			{
				String unitPattern = parentFormat.pattern;
				unitPattern += name;
				format = new DecimalPattern(unitPattern);
			}
		}

		public UnitRule(String name, double threshold)
		{
			this.name = name;
			this.threshold = threshold;
		}
	}
}
