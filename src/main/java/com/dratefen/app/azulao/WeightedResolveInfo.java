/*
 * Pairs a ResolveInfo with a float weight so that a list of them sorts by weight. equals and
 * hashCode look only at weight, so two entries with equal weights are equal whatever their
 * resolveInfo.
 */
package com.dratefen.app.azulao;

import android.content.pm.ResolveInfo;

import java.math.BigDecimal;

public final class WeightedResolveInfo implements Comparable {
	final IntentTargetModel ranker;
	public float weight;
	public final ResolveInfo resolveInfo;

	public WeightedResolveInfo(IntentTargetModel model, ResolveInfo info) {
		ranker = model;
		resolveInfo = info;
	}

	@Override
	public final int compareTo(Object another) {
		// Subtracting this weight's bits from the other's sorts higher weights first for
		// non-negative weights. For example, comparing 1.0 (0x3F800000) with 2.0 (0x40000000)
		// gives 0x800000, which is positive, so 1.0 sorts after 2.0.
		return (Float.floatToIntBits(((WeightedResolveInfo) another).weight) - Float
				.floatToIntBits(weight));
	}

	@Override
	public final boolean equals(final Object object) {
		if (this == object) {
			return true;
		}
		if (null == object) {
			return false;
		}
		if (getClass() != object.getClass()) {
			return false;
		}
		WeightedResolveInfo other = (WeightedResolveInfo) object;
		return Float.floatToIntBits(weight) == Float
				.floatToIntBits(other.weight);
	}

	@Override
	public final int hashCode() {
		return (31) + Float.floatToIntBits(weight);
	}

	@Override
	public final String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("[");
		buffer.append("resolveInfo:").append(resolveInfo.toString());
		// BigDecimal prints the float's exact binary value, so 0.1f shows as
		// 0.100000001490116119384765625.
		buffer.append("; weight:").append(new BigDecimal(weight));
		buffer.append("]");
		return buffer.toString();
	}
}
