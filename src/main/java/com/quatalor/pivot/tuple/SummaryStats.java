/*
 * Accumulates a numeric column and derives descriptive statistics from it for Jackson output.
 * compute expects sum, count, min and max to be set through the setters and incrementCount, and
 * every raw value to be appended to values. From these it derives the mean, sample variance,
 * standard deviation, skewness, excess kurtosis, range, standard error, median and a frequency
 * histogram. compute sets values to null when count is positive, so a filled instance is computed
 * once, and the @JsonIgnore work fields stay out of the output.
 */
package com.quatalor.pivot.tuple;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import edu.emory.mathcs.backport.java.util.Collections;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SummaryStats implements Serializable
{
	private static final long serialVersionUID = 1L;

	//computed values
	private double sum;
	private double min;
	private double max;
	
	private int count;
	private double average;
	private double stderr;
	
	private double median; 
	private double stddev;
	private double variance;
	
	private double kurtosis;
	private double skewness;
	private double ranges;
	private double[] frequencies;
	
	//work values...
	@JsonIgnore
	public boolean done;
	@JsonIgnore
	public List<Double> values;
	@JsonIgnore
	public double fourthMoment;
	@JsonIgnore
	public double cubedSum;
	@JsonIgnore
	public double squaredSum;
	/**
	 * Set by compute on entry, even when count is 0 and nothing is derived.
	 */
	@JsonIgnore
	public boolean computed = false;
	
	private int colIndex;
	@JsonIgnore
	public boolean dirty = false;

	@JsonProperty("sum")
	public double getSum()
	{
		return this.sum;
	}
	
	@JsonProperty("sum")
	public void setSum(double value)
	{
		this.sum = value;
	}

	@JsonProperty("min")
	public double getMin()
	{
		return this.min;
	}
	
	@JsonProperty("min")
	public void setMin(double value)
	{
		this.min = value;
	}
	
	@JsonProperty("max")
	public double getMax()
	{
		return this.max;
	}
	
	@JsonProperty("max")
	public void setMax(double value)
	{
		this.max = value;
	}
	
	@JsonProperty("count")
	public int getCount()
	{
		return this.count;
	}
	
	@JsonProperty("count")
	public void setCount(int value)
	{
		this.count = value;
	}
	
	@JsonIgnore
	public void incrementCount()
	{
		this.count++;
	}
	
	@JsonProperty("average")
	public double getAverage()
	{
		return this.average;
	}
	
	@JsonProperty("average")
	public void setAverage(double value)
	{
		this.average = value;
	}
	
	@JsonProperty("stderr")
	public double getStderr()
	{
		return this.stderr;
	}
	
	@JsonProperty("stderr")
	public void setStderr(double value)
	{
		this.stderr = value;
	}
	
	@JsonProperty("median")
	public double getMedian()
	{
		return this.median;
	}
	
	@JsonProperty("median")
	public void setMedian(double value)
	{
		this.median = value;
	}
	
	@JsonProperty("stddev")
	public double getStddev()
	{
		return this.stddev;
	}
	
	@JsonProperty("stddev")
	public void setStddev(double value)
	{
		this.stddev = value;
	}
	
	@JsonProperty("kurtosis")
	public double getKurtosis()
	{
		return this.kurtosis;
	}
	
	@JsonProperty("kurtosis")
	public void setKurtosis(double value)
	{
		this.kurtosis = value;
	}
	
	@JsonProperty("skewness")
	public double getSkewness()
	{
		return this.skewness;
	}
	
	@JsonProperty("skewness")
	public void setSkewness(double value)
	{
		this.skewness = value;
	}
	
	@JsonProperty("ranges")
	public double getRanges()
	{
		return this.ranges;
	}
	
	@JsonProperty("ranges")
	public void setRanges(double value)
	{
		this.ranges = value;
	}
	
	@JsonProperty("variance")
	public double getVariance()
	{
		return this.variance;
	}
	
	@JsonProperty("frequencies")
	public double[] getFrequencies()
	{
		return this.frequencies;
	}
	
	@JsonProperty("colindex")
	public int getColIndex()
	{
		return this.colIndex;
	}
	
	@JsonProperty("colindex")
	public void setColIndex(int value)
	{
		this.colIndex = value;
	}
	
	public SummaryStats()
	{
		this.values = new ArrayList<Double>();
	}
	
	@JsonIgnore
	public void compute()
	{
		computed = true;
		
		// return untouched if nothing is available
		if (count > 0)
		{
			// simple mean
			average = sum / (double) count;
			
			// sum the powers of the deviations from the mean
			int size = values.size();

			// The mean comes from the set sum and count, not from values, so all three must
			// describe the same data. Example: values 2, 4, 6 with sum 12 and count 3 give a mean
			// of 4, deviations -2, 0 and 2, and a squaredSum of 8.
			for (int i = 0; i < size; i++)
			{
				double value = values.get(i).doubleValue() - average;

				// setup sum for each case
				squaredSum = i == 0 ? Math.pow(value, 2) : squaredSum + Math.pow(value, 2);
				cubedSum = i == 0 ? Math.pow(value, 3) : cubedSum + Math.pow(value, 3);
				fourthMoment = i == 0 ? Math.pow(value, 4) : fourthMoment + Math.pow(value, 4);
			}

			// variance and std dev
			this.variance = count > 1 ? squaredSum / (count - 1) : 0;
			// Sample variance divides by count - 1, so the example gives 8 / 2 = 4 and a stddev of
			// 2; a single value gives 0.
			this.stddev = Math.sqrt(variance);

			// skewness
			if (count > 2)
				this.skewness = ((double) count * cubedSum) / (Math.pow(stddev, 3) * (count - 1) * (count - 2));

			// kurtosis
			if (count > 3)
			{
				// Skewness above is the adjusted Fisher-Pearson form; it is left untouched for a
				// count of 2 or less and is 0 for the example, since cubedSum is 0. Kurtosis is
				// the sample excess form, the adjusted fourth-moment ratio minus the correction
				// below, for a count above 3. When all values are equal, stddev is 0 and the
				// double division yields NaN.
				double original = ((double) count * (count + 1) * fourthMoment)
						/ ((double) (count - 1) * (count - 2) * (count - 3) * Math.pow(stddev, 4));
				double correction = (3 * Math.pow(count - 1, 2)) / ((double) (count - 2) * (count - 3));
				kurtosis = original - correction;
			}

			// The range uses the set max and min, 6 - 2 = 4 in the example; stderr is then 2 /
			// sqrt(3), about 1.155.
			this.ranges = max - min;

			// std error
			stderr = stddev / Math.sqrt(count);
			
			if (values.size() > 0)
			{
				// median
				ValueComparator valueComparator = new ValueComparator();
				// Sorting reorders values in place in ascending order, and the histogram below
				// reads the sorted list.
				Collections.sort(values, valueComparator);
	
				int vlen = values.size();
				// An even length averages the two middle values, so 1, 3, 5, 7 gives (3 + 5) / 2 =
				// 4; an odd length takes the middle one, 4 for 2, 4, 6.
				if (vlen % 2 == 0)
				{
					int n = (int) Math.floor((double) vlen / 2);
					median = (values.get(n - 1).doubleValue() + values.get(n).doubleValue()) / 2;
				}
				else
				{
					median = values.get(vlen / 2).doubleValue();
				}
			}
			
			// frequency distribution
			if (max > min && values.size() > 3)
			{
				// A histogram needs a positive range and at least four values, and uses one bin
				// per value up to 20 bins.
				int numsteps = Math.min(20, values.size());
				// Dividing by numsteps - 1 puts max exactly in the last bin: min 0, max 10 and 6
				// values give an interval of 2, so 10 maps to bin 5 and 3 maps to bin 1.
				double stepinterval = (max - min) / ((double) numsteps - 1.0);

				frequencies = new double[numsteps];

				for (Double value : values)
				{
					// min and max must bound every value, since a value below min or above max
					// maps outside the array.
					int maprange = (int) Math.floor((value - min) / stepinterval);

					frequencies[maprange]++;
				}
			}
			
			// Releases the raw values, so computing again needs a new values list.
			values = null;
		}
	}
	
	public class ValueComparator implements Comparator<Double>
	{
		public ValueComparator()
		{
			
		}
		
		@Override
		public int compare(final Double k1, final Double k2) 
		{
			// NaN compares equal to every value here, because both tests are false.
			int result = 0;
			if (k1 > k2)
				result = 1;
			else if (k1 < k2)
				result = -1;
			
			return result;
		}
	}
}
