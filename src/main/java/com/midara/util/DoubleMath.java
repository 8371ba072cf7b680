/*
 * Compares doubles with a tolerance held in epsilon: subclasses define equality, absolute in Exact
 * and relative in Approx, and gte and lte add that equality to strict order.
 */
package com.midara.util;

public abstract class DoubleMath {
	
	protected double epsilon;

	public abstract boolean equals(double d1, double d2);
	
	public boolean gte(double d1, double d2) {
		return d1 > d2 || equals(d1, d2);
	}
	
	public boolean lte(double d1, double d2) {
		return d1 < d2 || equals(d1, d2);
	}
	
	public static class Exact extends DoubleMath {
		
		public Exact(double epsilon) {
			this.epsilon = epsilon;
		}

		public boolean equals(double d1, double d2) {
			return Math.abs(d1 - d2) <= epsilon;
		}
	}
	
	public static class Approx extends DoubleMath {
		
		public Approx(double epsilon) {
			this.epsilon = epsilon;
		}

		public boolean equals(double d1, double d2) {
			if (d1 == d2) return true;
			
			// For equal signs, dividing the larger magnitude by the smaller gives a ratio of at
			// least 1, e.g. 102 and 100 give 1.02; opposite signs give a negative ratio, which
			// fails the test.
			double ratio = Math.abs(d1) > Math.abs(d2) ? d1/d2 : d2/d1;
			
			return ratio > 0 && ratio - 1 <= epsilon;
		}
	}
}
