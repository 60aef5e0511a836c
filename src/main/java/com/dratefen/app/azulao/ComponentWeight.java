/*
 * Immutable value holding a component name with a time and a float weight, built directly or from
 * a flattened component string.
 */
package com.dratefen.app.azulao;

import android.content.ComponentName;

import java.math.BigDecimal;

public final class ComponentWeight
{
	public final ComponentName activity;
	public final long time;
	public final float weight;

	public ComponentWeight(ComponentName activity, long time, float weight)
	{
		this.activity= activity;
		this.time= time;
		this.weight= weight;
	}

	/**
	 * unflattenFromString returns null for a string it cannot parse, so activity may be null;
	 * equals and hashCode both handle that.
	 */
	public ComponentWeight(final String flattened, long time, float weight)
	{
		this(ComponentName.unflattenFromString(flattened), time, weight);
	}

	@Override
	public final boolean equals(Object that)
	{
		if(this== that )
		{
			return true;
		}

		if(that == null)
		{
			return false;
		}

		if(this.getClass()!= that.getClass())
		{
			return false;
		}

		final ComponentWeight other = (ComponentWeight)that;

		if(activity == null)
		{
			if(other.activity!= null)
			{
				return false;
			}
		}
		else if(!activity.equals(other.activity))
		{
			return false;
		}

		if(time!= other.time)
		{
			return false;
		}
		else if(Float.floatToIntBits(weight) != Float.floatToIntBits(other.weight))
		{
			return false;
		}

		return true;
	}

	@Override
	public final int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((activity == null) ? 0 : activity.hashCode());
		// Folds the 64-bit time into 32 bits by XOR of its two halves.
		result = prime * result + (int)(time ^ (time >>> 32));
		result = prime * result + Float.floatToIntBits(weight);

		return result;
	}

	@Override
	public final String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append("; activity:").append(activity);
		sb.append("; time:").append(time);
		// BigDecimal prints the float's exact binary value, e.g. 0.1f shows as
		// 0.100000001490116119384765625.
		sb.append("; weight:").append(new BigDecimal(weight));
		sb.append("]");
		return sb.toString();
	}
}
