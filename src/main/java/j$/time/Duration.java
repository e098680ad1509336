/*
 * Immutable time span stored as whole seconds plus a nanosecond part kept in 0..999,999,999,
 * following the java.time.Duration model. Each factory normalises a negative remainder by
 * borrowing one second, and create returns the shared ZERO for zero input. Comparison, equality
 * and hashing use the seconds–nanos pair, and toString renders ISO-8601 PTnHnMnS text.
 */
package j$.time;

import j$.time.temporal.ChronoUnit;
import j$.time.temporal.Temporal;
import j$.time.temporal.TemporalAmount;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.regex.Pattern;

public final class Duration implements TemporalAmount, Comparable<Duration>, Serializable {

    /**
     * create returns this instance whenever both parts are zero, and toString tests identity
     * against it.
     */
    public static final Duration ZERO = new Duration(0, 0);
    private static final BigInteger BI_NANOS_PER_SECOND = BigInteger.valueOf(1000_000_000L);
    private static final Pattern PATTERN = Pattern.compile("([-+]?)P(?:([-+]?[0-9]+)D)?" + "(T(?:([-+]?[0-9]+)H)?(?:([-+]?[0-9]+)M)?(?:([-+]?[0-9]+)(?:[.,]([0-9]{0,9}))?S)?)?",
            Pattern.CASE_INSENSITIVE);
    private final long seconds;
    /**
     * Never negative, even for negative durations: -1.5 s is held as seconds -2 plus 500,000,000
     * nanos.
     */
    private final int nanos;

    /**
     * For -1500 ms, secs is -1 and mos is -500; the borrow gives mos 500 and secs -2, i.e. -2 s +
     * 0.5 s.
     */
    public static Duration ofMillis(final long millis) {
        long secs = millis / 1000;
        int mos = (int) (millis % 1000);
        if (mos < 0) {
            mos += 1000;
            secs--;
        }
        return create(secs, mos * 1000_000);
    }

    public static Duration ofMinutes(final long minutes) {
        // multiplyExact throws ArithmeticException when minutes * 60 overflows a long.
        return create(Math.multiplyExact(minutes, 60L), 0);
    }

    /**
     * The same borrow as ofMillis: -1 ns gives secs -1 and mos 999,999,999.
     */
    public static Duration ofNanos(final long nanos) {
        long secs = nanos / 1000_000_000;
        int mos = (int) (nanos % 1000_000_000);
        if (mos < 0) {
            mos += 1000_000_000;
            secs--;
        }
        return create(secs, mos);
    }

    public static Duration ofSeconds(final long seconds) {
        return create(seconds, 0);
    }

    /**
     * floorDiv and floorMod normalise in one step: (3, -1) gives 2 s + 999,999,999 ns; addExact
     * throws when the seconds overflow.
     */
    public static Duration ofSeconds(final long seconds, final long nanoAdjustment) {
        final long secs = Math.addExact(seconds, Math.floorDiv(nanoAdjustment, 1000_000_000L));
        final int nos = (int) Math.floorMod(nanoAdjustment, 1000_000_000L);
        return create(secs, nos);
    }

    private static Duration create(final long seconds, final int nanoAdjustment) {
        // The OR is zero only when both values are zero; the int is widened to long first.
        if ((seconds | nanoAdjustment) == 0) {
            return ZERO;
        }
        return new Duration(seconds, nanoAdjustment);
    }

    private Duration(final long seconds, final int nanos) {
        super();
        this.seconds = seconds;
        this.nanos = nanos;
    }

    public long getSeconds() {
        return seconds;
    }

    public int getNano() {
        return nanos;
    }

    @Override
    public Temporal addTo(final Temporal temporal) {
        Temporal result = temporal;
        if (seconds != 0) {
            result = result.plus(seconds, ChronoUnit.SECONDS);
        }
        if (nanos != 0) {
            result = result.plus(nanos, ChronoUnit.NANOS);
        }
        return result;
    }

    /**
     * Nanos are truncated to whole milliseconds, e.g. (-2, 500,000,000) gives -2000 + 500 = -1500;
     * overflow throws ArithmeticException.
     */
    public long toMillis() {
        return Math.addExact(Math.multiplyExact(seconds, 1000L), nanos / 1000_000);
    }

    @Override
    public int compareTo(final Duration otherDuration) {
        final int cmp = Long.compare(seconds, otherDuration.seconds);
        if (cmp != 0) {
            return cmp;
        }
        // Both nanos lie in 0..999,999,999, so their difference cannot overflow an int.
        return nanos - otherDuration.nanos;
    }

    @Override
    public boolean equals(final Object otherDuration) {
        if (this == otherDuration) {
            return true;
        }
        return (otherDuration instanceof Duration) ? (seconds == ((Duration) otherDuration).seconds && nanos == ((Duration) otherDuration).nanos)
                : false;
    }

    @Override
    public int hashCode() {
        return (int) (seconds ^ (seconds >>> 32)) + nanos * 51;
    }

    @Override
    public String toString() {
        if (this == ZERO) {
            return "PT0S";
        }
        // / and % truncate toward zero, so for negative seconds every field is zero or negative:
        // -3661 gives -1, -1 and -1, printed as PT-1H-1M-1S.
        final long hours = seconds / 3600L;
        final int minutes = (int) ((seconds % 3600L) / 60L);
        final int secs = (int) (seconds % 60L);
        final StringBuilder buf = new StringBuilder(24);
        buf.append("PT");
        if (hours != 0) {
            buf.append(hours).append('H');
        }
        if (minutes != 0) {
            buf.append(minutes).append('M');
        }
        // Whole hours or minutes end here, e.g. 3600 gives "PT1H"; length > 2 means an H or M part
        // was written.
        if (secs == 0 && nanos == 0 && buf.length() > 2) {
            return buf.toString();
        }
        // With a fraction, a negative value is printed from secs + 1: (-2, 500,000,000) prints -1,
        // and (-1, n) prints "-0", because the true value lies between -1 and 0.
        if (secs < 0 && nanos > 0) {
            if (secs == -1) {
                buf.append("-0");
            } else {
                buf.append(secs + 1);
            }
        } else {
            buf.append(secs);
        }
        if (nanos > 0) {
            final int pos = buf.length();
            if (secs < 0) {
                // 2,000,000,000 - 500,000,000 = 1,500,000,000; after trailing zeros are stripped
                // and the leading digit becomes '.', "-1" + ".5" gives "-1.5S".
                buf.append(2_000_000_000L - nanos);
            } else {
                // Adding 1e9 pads to ten digits with a leading 1: 5,000,000 gives 1005000000,
                // which is stripped to "1005" and becomes ".005".
                buf.append(nanos + 1_000_000_000L);
            }
            while (buf.charAt(buf.length() - 1) == '0') {
                buf.setLength(buf.length() - 1);
            }
            buf.setCharAt(pos, '.');
        }
        buf.append('S');
        return buf.toString();
    }
}
