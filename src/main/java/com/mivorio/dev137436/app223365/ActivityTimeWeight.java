/*
 * Value object with three final fields (activity component, long time, float weight), compared and
 * hashed field by field, with a bracketed debug string.
 */
package com.mivorio.dev137436.app223365;

import android.content.ComponentName;

import java.math.BigDecimal;

public final class ActivityTimeWeight {

    public final ComponentName activity;
    public final long time;
    public final float weight;

    public ActivityTimeWeight(final ComponentName activity, final long time, final float weight) {
        this.activity = activity;
        this.time = time;
        this.weight = weight;
    }

    /**
     * Parses a flattened "package/class" string. unflattenFromString returns null when there is no
     * slash, so activity can be null, and equals and hashCode both allow that.
     */
    public ActivityTimeWeight(final String activity, final long time, final float weight) {
        this(ComponentName.unflattenFromString(activity), time, weight);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        final ActivityTimeWeight other = (ActivityTimeWeight) obj;
        if (activity == null) {
            if (other.activity != null) return false;
        } else if (!activity.equals(other.activity)) return false;
        if (time != other.time) return false;
        // Comparing raw bits makes NaN equal to itself and 0.0f unequal to -0.0f, which matches
        // the bits hashed below.
        return Float.floatToIntBits(weight) == Float.floatToIntBits(other.weight);
    }

    @Override
    public int hashCode() {
        int result = 1;
        result = 31 * result + ((activity == null) ? 0 : activity.hashCode());
        // Folds the 64-bit time into an int by XORing its high 32 bits into its low 32.
        result = 31 * result + (int) (time ^ (time >>> 32));
        result = 31 * result + Float.floatToIntBits(weight);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append("; activity:").append(activity);
        builder.append("; time:").append(time);
        // BigDecimal prints the float's exact binary value, so 0.1f appears as
        // 0.100000001490116119384765625.
        builder.append("; weight:").append(new BigDecimal(weight));
        builder.append("]");
        return builder.toString();
    }

}
