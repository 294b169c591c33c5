package com.telvovio.finance;

import com.telvovio.Messages;
import com.telvovio.math.ZeroFunction;

import java.text.DateFormat;
import java.text.Format;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Computes quantities related to a bond based on cash flows.
 *
 * Most of the fields returned represent dates and are defined using a
 * GregorianCalendar.
 */
public class Bond {
    /**
     * Messages.check runs once when the class loads; the value is not read anywhere else in this
     * class.
     */
    static private final int check = Messages.check(0);
    /** Represents annual frequency */
    public static final int ANNUAL = 1;

    /** Represents semi-annual frequency */
    public static final int SEMIANNUAL = 2;

    /** Represents Quarterly frequency */
    public static final int QUARTERLY = 4;

    /** Represents bimonthly frequency */
    public static final int BIMONTHLY = 6;

    /** Represents Monthly frequency */
    public static final int MONTHLY = 12;

    private static final Format format =
            DateFormat.getDateInstance(DateFormat.LONG);

    /**
     * Returns the accrued interest.
     *
     * @param issue GregorianCalendar the Date the bond was issued.
     * @param firstCoupon GregorianCalendar the Date of the first coupon
     *        payment.
     * @param settlement GregorianCalendar the Date the bond is purchased.
     * @param rate double the annual coupon rate.
     * @param par double the bond's par value. Often a parameter from 1000
     *        to 10000.
     * @param frequency int the frequency of payments in a year. Possible
     *        values are <code>ANNUAL,SEMIANNUAL,QUARTERLY,BIMONTHLY or
     *        MONTHLY.</code>
     * @param basis DayCountBasis Indicates the type of day counting to use.
     *
     * @return double the accrued interest.
     */
    static public double accrint(GregorianCalendar issue,
            GregorianCalendar firstCoupon, GregorianCalendar settlement,
            double rate, double par, int frequency, DayCountBasis basis) {
        if (rate <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "NotPositive", new Object[]{"rate",
                            new Double(rate)});
        }
        if (par <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "NotPositive", new Object[]{"par",
                            new Double(par)});
        }
        // Settlement must be strictly after issue; equal dates throw.
        if (!issue.before(settlement)) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "Bond.NotBefore",
                    new Object[] {"issue", issue, "settlement",
                            settlement});
        }
        int months = monthsFromFrequency(frequency);

        // The method walks back one coupon period at a time from firstCoupon to issue, adding each
        // period's share of a coupon for the part between issue and settlement, then adds the span
        // after firstCoupon. Example: semiannual, rate 0.06, par 1000 gives one coupon of 30, and
        // a settlement halfway through the only period gives 30 * 0.5 = 15.
        double accrued = 0.0;
        // These are clones because the loop moves them with add, and the caller's firstCoupon must
        // not change.
        GregorianCalendar next = (GregorianCalendar) firstCoupon.clone();
        GregorianCalendar previous = (GregorianCalendar) firstCoupon.clone();
        previous.add(Calendar.MONTH, -months);
        // If firstCoupon is not after issue, the loop does not run and only the span after
        // firstCoupon counts.
        while (next.after(issue)) {
            GregorianCalendar start = previous;
            GregorianCalendar end = next;
            if (issue.after(previous)) {
                start = issue;
            }
            if (settlement.before(next)) {
                end = settlement;
            }
            // Periods that start after settlement give zero or negative days and are skipped.
            double days = basis.getMonthBasis().daysBetween(start, end);
            if (days > 0) {
                double numerator = days;
                // Each period is divided by the length of the period ending at next, so a fully
                // covered period counts as one whole coupon whatever its length.
                double denominator = basis.getYearBasis().daysInPeriod(next, frequency);
                accrued += numerator / denominator;
            }
            // Both dates move together, so previous stays one period before next. start and end
            // may point at these same objects, but they are used only before this step.
            previous.add(Calendar.MONTH, -months);
            next.add(Calendar.MONTH, -months);
        }
        // Everything after firstCoupon is counted as one span divided by the first period's
        // length. A settlement more than one period past firstCoupon therefore gives a fraction
        // above 1 for this part.
        if (settlement.after(firstCoupon)) {
            double days = basis.getMonthBasis().daysBetween(firstCoupon, settlement);
            if (days > 0) {
                double numerator = days;
                double denominator = basis.getYearBasis().daysInPeriod(firstCoupon, frequency);
                accrued += numerator / denominator;
            }
        }
        // This is the coupon per period: par * rate / frequency.
        double coupon = par * (rate / frequency);
        return coupon * accrued;
    }

    /**
     * Returns the accrued interest for a security that pays interest at
     * maturity.
     *
     * @param issue GregorianCalendar the Date the bond was issued.
     * @param maturity GregorianCalendar the maturity date of the bond.
     * @param rate double the annual coupon rate.
     * @param par double the bond's par value. Often a parameter from 1000 to
     * 10000.
     * @param basis DayCountBasis Indicates the type of day counting to use.
     *
     * @return the accrued interest.
     */
    static public double accrintm(GregorianCalendar issue,
            GregorianCalendar maturity, double rate,
            double par, DayCountBasis basis) {

        if (rate <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "NotPositive", new Object[]{"rate",
                            new Double(rate)});
        }
        if (par <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "NotPositive", new Object[]{"par",
                            new Double(par)});
        }
        if (issue.after(maturity)) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "Bond.After",
                    new Object[] {"issue", issue,
                            "maturity", maturity});
        }
        double numerator = basis.getMonthBasis().daysBetween(issue, maturity);
        double denominator = basis.getYearBasis().getDaysInYear(maturity);

        // Across a year boundary, the year length is the average over every year from issue to
        // maturity inclusive, not the length of maturity's year.
        if (issue.get(Calendar.YEAR) != maturity.get(Calendar.YEAR)) {
            denominator = getAverageDaysInYear(issue.get(Calendar.YEAR),
                    maturity.get(Calendar.YEAR), basis);
        }

        // Example: par 1000, rate 0.1 and 182 days over a 365-day year give 1000 * 0.1 * 182 / 365
        // = 49.86.
        return par * rate * (numerator / denominator);
    }

    /**
     * Returns the depreciation for each accounting period by using a
     * depreciation coefficient.
     *
     * @param cost double the cost of the asset.
     * @param datePurchased GregorianCalendar the Date of the purchase.
     * @param firstPeriod GregorianCalendar the Date of the end of the first
     *        period.
     * @param salvage double the salvage value at the end of the life of the
     *        asset.
     * @param period int the period.
     * @param rate double the depreciation rate.
     * @param basis DayCountBasis Indicates the type of day counting to use.
     *
     * @return double the amortization for a given period.
     */
    public static double amordegrc(double cost, GregorianCalendar datePurchased,
            GregorianCalendar firstPeriod, double salvage, int period,
            double rate, DayCountBasis basis) {
        // The first period is measured as a one-year span, so the coupon helpers below step by 12
        // months from firstPeriod.
        int frequency = ANNUAL;

        double origAmount = Double.NaN;
        if (rate <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "NotPositive", new Object[]{"rate",
                            new Double(rate)});
        }
        if (rate >= .5) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "TooBig", new Object[]{"rate",
                            new Double(rate), new Double(.5)});
        }
        if (cost <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "NotPositive", new Object[]{"cost",
                            new Double(cost)});
        }
        if (salvage < 0) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "Negative", new Object[]{"salvage",
                            new Double(salvage)});
        }
        if (period < 0) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "Negative", new Object[]{"period", new Double(period)});
        }
        if (!firstPeriod.after(datePurchased)) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "Bond.NotAfter",
                    new Object[] {"firstPeriod", firstPeriod,
                            "issue", datePurchased});
        }
        if (period < 0) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "Negative",
                    new Object[] {"period", new Double(period)});
        }

        // compute the depreciation coefficient, based on the years of life
        // 1/rate
        double asset_life = 1 / rate;
        // The coefficient depends on the life 1/rate: below 5 years it is 1.5, from 5 to under 6
        // years 2.0, and from 6 years up 2.5. Since rate is below 0.5, the life is always over 2.
        // Rate 0.15 gives a life of 6.67 and a coefficient of 2.5.
        double coefficient = 1.5;
        if (asset_life >= 6)
            coefficient = 2.5;
        else if (asset_life >= 5)
            coefficient = 2.0;

        // round life of asset up to a whole number
        double periods_alive = asset_life;
        // A fractional life is rounded up, so 6.67 becomes 7, while an exact 5 stays 5.
        if (asset_life - Math.floor(asset_life) != 0) {
            periods_alive = Math.floor(asset_life) + 1;
        }

        periods_alive = Math.rint(periods_alive);
        // compute partial interest for first period
        double coupdaysnc = coupdaysnc(datePurchased, firstPeriod, frequency,
                basis);
        double coupdayssum = coupdaysMonthly(datePurchased, firstPeriod, frequency,
                basis);
        double interest;
        // When firstPeriod is at most one year after purchase, the next yearly date from purchase
        // is firstPeriod itself. Both branches then divide the days from purchase to firstPeriod
        // by one year's length, and only the else branch can give a fraction above 1.
        if (coupnum(datePurchased, firstPeriod, frequency, basis) <= 1)
            interest = coupdaysnc / coupdayssum;
        else {
            interest = basis.getMonthBasis().daysBetween(datePurchased, firstPeriod)
                    / coupdayssum;
        }
        double depr = cost * interest * rate * coefficient;
        // The first charge is capped at the depreciable amount cost - salvage.
        if (depr > cost - salvage) depr = cost - salvage;
        // roundOff collects what rounding to whole amounts drops or adds, each part between -0.5 and
        // 0.5. It is taken off the remaining basis before the last two periods split it.
        double roundOff = depr - Math.rint(depr); //  total depreciation fractional part
        depr = Math.rint(depr);
        double tadepr = 0.;

        // Period 0 returns the prorated first charge. Periods 1 to periods_alive - 3 use the
        // declining balance, the last two periods split what is left, and later periods give 0.
        if (period < 1) {
            origAmount = depr;
        } else if (period < periods_alive - 2) {
            double remainingBasis = cost - depr;
            if (period != 0)
                for (int i = 0; i < period; i++) {
                    depr = remainingBasis * rate * coefficient;
                    double remainder = depr - Math.rint(depr);
                    // Math.rint rounds halves to the even neighbour, so 178.5 becomes 178, not
                    // 179.
                    depr = Math.rint(depr);
                    roundOff += remainder;
                    // The check comes before subtracting. A period is still charged in full when
                    // the basis crosses below salvage during it, and any later period requested
                    // returns 0.
                    if (remainingBasis < salvage) return 0;
                    remainingBasis -= ((Math.rint(depr)));
                }
            depr = Math.rint(depr);
            origAmount = depr;
        } else {
            double remainingBasis = cost - depr;
            if (period == periods_alive - 2 || period == periods_alive - 1) {
                if (period != 0) {
                    // For both of the last two periods the loop runs periods_alive - 3 times, so
                    // the two periods get the same amount: half of the remaining basis less the
                    // summed rounding remainders. Example with cost 2400, salvage 100, rate 0.15
                    // and a first-period fraction of 0.5: the coefficient is 2.5 and periods_alive
                    // is 7. Periods 0 to 4 give 450, 731, 457, 286 and 178. The remaining basis is
                    // 298 and roundOff is 0.625, so periods 5 and 6 each give rint(148.69) = 149.
                    for (int i = 0; i < periods_alive - 3; i++) {
                        depr = remainingBasis * rate * coefficient;
                        double remainder = depr - Math.rint(depr);
                        double dep = Math.rint(depr);
                        roundOff += remainder;
                        if (remainingBasis < salvage) break;

                        remainingBasis -= dep;
                    }

                }
                if (remainingBasis < salvage) return 0;
                origAmount = Math.rint(
                        (remainingBasis - roundOff) * .5);
            } else {
                origAmount = 0;
            }
        }

        return origAmount;

    }

    /**
     * Returns the depreciation for each accounting period.
     *
     * @param cost double the initial cost of the asset.
     * @param datePurchased GregorianCalendar the Date of the purchase.
     * @param firstPeriod GregorianCalendar the Date of the end of the first
     *        period.
     * @param salvage double the salvage value at the end of the life of the
     *        asset.
     * @param period int the period.
     * @param rate double the depreciation rate.
     * @param basis DayCountBasis Indicates the type of day counting to use.
     *
     * @return double the amortization for a given period.
     */
    public static double amorlinc(double cost, GregorianCalendar datePurchased,
            GregorianCalendar firstPeriod, double salvage, int period,
            double rate, DayCountBasis basis) {
        int frequency = ANNUAL;
        double origAmount = Double.NaN;
        if (rate <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "NotPositive", new Object[]{"rate",
                            new Double(rate)});
        }
        if (cost <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "NotPositive", new Object[]{"cost",
                            new Double(cost)});
        }
        if (salvage < 0) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "Negative", new Object[]{"salvage",
                            new Double(salvage)});
        }
        if (period < 0) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "Negative", new Object[]{"period", new Double(period)});
        }
        if (!firstPeriod.after(datePurchased)) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "Bond.NotAfter",
                    new Object[] {"firstPeriod", firstPeriod,
                            "issue", datePurchased});
        }
        double asset_life = 1 / rate;
        // round life of asset up to a whole number
        double periods_alive = asset_life;
        if (asset_life - Math.floor(asset_life) != 0) {
            periods_alive = Math.floor(asset_life) + 1;
        }
        periods_alive = Math.floor(periods_alive);

        // compute partial interest for first period
        double coupdaysnc = coupdaysnc(datePurchased, firstPeriod, frequency,
                basis);
        double coupdayssum = coupdaysMonthly(datePurchased, firstPeriod, frequency,
                basis);
        double interest;
        if (coupnum(datePurchased, firstPeriod, frequency, basis) <= 1) {
            interest = coupdaysnc / coupdayssum;
        } else {
            interest = basis.getMonthBasis().daysBetween(datePurchased, firstPeriod)
                    / coupdayssum;
        }
        // The first charge uses the same prorating fraction as amordegrc, with no coefficient.
        double firstDepr = cost * interest * rate;
        if (firstDepr > cost - salvage) {
            firstDepr = cost - salvage;
        }
        double futureDepr = 0.;
        double remainingBasis = 0.;
        double depr = cost * rate;
        // Period 0 gives the prorated charge. Periods 1 to periods_alive - 1 give cost * rate each
        // until the basis runs short, period periods_alive takes the remainder, and later periods
        // give 0. Example with cost 2400, salvage 300, rate 0.15 and a first-period fraction of
        // 0.5: 180, then 360 for periods 1 to 5, 120 for period 6 and 0 for period 7, totalling
        // 2100 = cost - salvage.
        if (period < 1) {
            origAmount = firstDepr;
        } else if (period < periods_alive) {
            remainingBasis = cost - firstDepr;
            if (period != 0) {
                for (int i = 0; i < period; i++) {
                    futureDepr = cost * rate;
                    // When the basis can no longer cover salvage plus a full charge, the period
                    // where that first happens gets only what is left above salvage, and every
                    // later period gets 0.
                    if (remainingBasis < salvage + futureDepr) {
                        if (i == period - 1) {
                            origAmount = remainingBasis - salvage;
                        } else {
                            origAmount = 0;
                        }
                        return origAmount;
                    }
                    remainingBasis -= futureDepr;
                }
            }
            origAmount = depr;
        } else if (period == periods_alive) {
            remainingBasis = cost - firstDepr;
            // This replays the full charges up to periods_alive - 1. A shortfall sets the basis to
            // salvage, which leaves 0 for this period.
            for (int i = 0; i < periods_alive - 1; i++) {
                futureDepr = cost * rate;
                if (remainingBasis < salvage + futureDepr) {
                    double find = remainingBasis - salvage;
                    remainingBasis -= find;
                    break;
                }
                remainingBasis -= futureDepr;
            }
            if (remainingBasis < salvage) {
                origAmount = 0;
            } else {
                origAmount = remainingBasis - salvage;
            }
        } else {
            origAmount = 0.;
        }
        return origAmount;
    }

    /**
     * Returns the number of days in the coupon period that contains the
     * settlement date.
     *
     * @param settlement GregorianCalendar the Date the bond is purchased.
     * @param maturity GregorianCalendar the Date the bond matures.
     * @param frequency int the frequency of payments in a year. Possible
     *        values are <code>ANNUAL,SEMIANNUAL,QUARTERLY,BIMONTHLY or
     *        MONTHLY</code>.
     * @param basis DayCountBasis Indicates the type of day counting to use.
     *
     * @return double the number of days.
     */
    public static double coupdays(GregorianCalendar settlement,
            GregorianCalendar maturity, int frequency, DayCountBasis basis) {
        return coupdays(settlement, maturity, frequency, basis.getYearBasis());
    }

    /**
     * This is the same walk as coupdays, but it measures the period with the month part of the
     * basis. The amortization methods and convexity use this one; price and duration use the year
     * part.
     */
    private static double coupdaysMonthly(GregorianCalendar settlement,
            GregorianCalendar maturity, int frequency, DayCountBasis basis) {
        return coupdays(settlement, maturity, frequency, basis.getMonthBasis());
    }

    private static double coupdays(GregorianCalendar settlement,
            GregorianCalendar maturity, int frequency, BasisPart part) {
        int months = monthsFromFrequency(frequency);
        GregorianCalendar current = (GregorianCalendar) maturity.clone();
        current.add(Calendar.MONTH, -months);
        GregorianCalendar start = (GregorianCalendar) maturity.clone();
        // The loop stops with current at or before settlement and start one period later. Start is
        // therefore the coupon date that ends the period holding settlement, and the length is
        // taken for the period ending at start.
        while (current.after(settlement)) { // get the starting date
            current.add(Calendar.MONTH, -months);
            start.add(Calendar.MONTH, -months);
        }
        return part.daysInPeriod(start, frequency);
    }

    /**
     * Returns the number of days from the beginning of the coupon period to
     * the settlement date.
     *
     * @param settlement GregorianCalendar the Date the bond is purchased.
     * @param maturity GregorianCalendar the Date the bond matures.
     * @param frequency int the frequency of payments in a year. Possible
     *        values are <code>ANNUAL,SEMIANNUAL,QUARTERLY,BIMONTHLY or
     *        MONTHLY</code>.
     * @param basis DayCountBasis Indicates the type of day counting to use.
     *
     * @return int the number of days.
     */
    public static int coupdaybs(GregorianCalendar settlement,
            GregorianCalendar maturity, int frequency, DayCountBasis basis) {
        GregorianCalendar beginning = couppcd(settlement, maturity, frequency,
                basis);
        return basis.getMonthBasis().daysBetween(beginning, settlement);
    }

    /**
     * Returns the number of days from the settlement date to the next coupon
     * date.
     *
     * @param settlement GregorianCalendar the Date the bond is purchased.
     * @param maturity GregorianCalendar the Date the bond matures.
     * @param frequency int the frequency of payments in a year. Possible
     *        values are <code>ANNUAL,SEMIANNUAL,QUARTERLY,BIMONTHLY or
     *        MONTHLY</code>.
     * @param basis DayCountBasis Indicates the type of day counting to use.
     *
     * @return int the number of days.
     */
    public static int coupdaysnc(GregorianCalendar settlement,
            GregorianCalendar maturity, int frequency, DayCountBasis basis) {
        GregorianCalendar beginning = coupncd(settlement, maturity, frequency,
                basis);
        return basis.getMonthBasis().daysBetween(settlement, beginning);
    }


    /**
     * Returns the coupon date before the settlement date.
     *
     * @param settlement GregorianCalendar the Date the bond is purchased.
     * @param maturity GregorianCalendar the Date the bond matures.
     * @param frequency int the frequency of payments in a year. Possible
     *        values are <code>ANNUAL,SEMIANNUAL,QUARTERLY,BIMONTHLY or
     *        MONTHLY</code>.
     * @param basis DayCountBasis Indicates the type of day counting to use.
     *
     * @return GregorianCalendar the coupon date before the settlement date.
     */
    public static GregorianCalendar couppcd(GregorianCalendar settlement,
            GregorianCalendar maturity, int frequency, DayCountBasis basis) {
        if (settlement.after(maturity)) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "Bond.After", new Object[] {"settlement", settlement,
                            "maturity", maturity});
        }
        int months = monthsFromFrequency(frequency);

        GregorianCalendar start = (GregorianCalendar) maturity.clone();

        // get the starting date

        while (start.after(settlement)) {
            // Each step changes the same object, so once a short month clips the day of the month
            // it stays clipped on later steps. A 31st stepped back into a 28-day month becomes the
            // 28th, and every earlier coupon date then falls on the 28th. The loop stops at the
            // first date not after settlement, so a settlement that is itself a coupon date is
            // returned unchanged.
            start.add(Calendar.MONTH, -months);
        }
        return start;

    }

    /**
     * Returns the next coupon date after the settlement date.
     *
     * @param settlement GregorianCalendar the Date the bond is purchased.
     * @param maturity GregorianCalendar the Date the bond matures.
     * @param frequency int the frequency of payments in a year. Possible
     *        values are <code>ANNUAL,SEMIANNUAL,QUARTERLY,BIMONTHLY or
     *        MONTHLY</code>.
     * @param basis DayCountBasis Indicates the type of day counting to use.
     *
     * @return GregorianCalendar the next coupon date after the settlement
     * date.
     */
    public static GregorianCalendar coupncd(GregorianCalendar settlement,
            GregorianCalendar maturity, int frequency, DayCountBasis basis) {
        if (settlement.after(maturity)) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "Bond.After", new Object[] {"settlement", settlement,
                            "maturity", maturity});
        }
        int months = monthsFromFrequency(frequency);

        GregorianCalendar start = (GregorianCalendar) maturity.clone();

        // get the starting date

        while (start.after(settlement)) {
            start.add(Calendar.MONTH, -months);
        }
        // This is one step forward from the previous coupon date. When settlement is itself a
        // coupon date, the result is the following coupon date and never settlement.
        start.add(Calendar.MONTH, months);
        return start;

    }

    /**
     * Returns the number of coupons to be paid between the settlement date
     * and
     * the maturity date, rounded up to the nearest whole coupon.
     *
     * @param settlement GregorianCalendar the Date the bond is purchased.
     * @param maturity GregorianCalendar the Date the bond matures.
     * @param frequency int the frequency of payments in a year. Possible
     *        values are <code>ANNUAL,SEMIANNUAL,QUARTERLY,BIMONTHLY or
     *        MONTHLY</code>.
     * @param basis DayCountBasis Indicates the type of day counting to use.
     *
     * @return int The number of coupons to be paid between the settlement date
     * and the maturity date.
     */
    public static int coupnum(GregorianCalendar settlement,
            GregorianCalendar maturity, int frequency, DayCountBasis basis) {
        if (settlement.after(maturity)) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "Bond.After", new Object[] {"settlement", settlement,
                            "maturity", maturity});
        }
        int months = monthsFromFrequency(frequency);

        int count = 0;
        GregorianCalendar start = (GregorianCalendar) settlement.clone();
        while (start.before(maturity)) {
            // The count runs forward from settlement rather than back from maturity, so a part
            // period counts as a whole coupon. With six-month steps and maturity eight months
            // away, the count is 2. Equal dates give 0.
            start.add(Calendar.MONTH, months);
            ++count;
        }
        return count;

    }

    /**
     * Returns the discount rate for a security.
     *
     * @param settlement GregorianCalendar the Date the bond is purchased.
     * @param maturity GregorianCalendar the Date the bond matures.
     * @param price double the price of the security.
     * @param redemption double the redemption value per 100 face value, where
     *        100 is the par value.
     * @param basis DayCountBasis Indicates the type of day counting to use.
     *
     * @return double the discount rate for a security.
     */
    public static double disc(GregorianCalendar settlement,
            GregorianCalendar maturity, double price, double redemption,
            DayCountBasis basis) {
        if (price <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "NotPositive", new Object[]{"price",
                            new Double(price)});
        }
        if (redemption <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "NotPositive", new Object[]{"redemption",
                            new Double(redemption)});
        }
        if (settlement.after(maturity)) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "Bond.After",
                    new Object[] {"settlement", settlement,
                            "maturity", maturity});
        }
        double numerator = redemption - price;
        double denominator = basis.getYearBasis().getDaysInYear(settlement);

        if (settlement.get(Calendar.YEAR) != maturity.get(Calendar.YEAR)) {
            denominator = getAverageDaysInYear(settlement.get(Calendar.YEAR),
                    maturity.get(Calendar.YEAR), basis);
        }

        // This is (redemption - price) / redemption scaled to a year. Price 97, redemption 100 and
        // 90 days in a 360-day year give 0.03 * 360 / 90 = 0.12. Equal dates pass the check above,
        // give zero days and make the divisor zero.
        return (numerator * denominator) / (redemption * basis.getMonthBasis().daysBetween(settlement, maturity));
    }

    /**
     * Returns the Macauley Duration for a security with an assumed par value
     * of
     * $100.
     *
     * @param settlement GregorianCalendar the Date the bond is purchased.
     * @param maturity GregorianCalendar the maturity date of the bond.
     * @param coupon double the annual coupon rate.
     * @param yield double the annual yield of the bond.
     * @param frequency int the frequency of payments in a year. Possible
     *        values are <code>ANNUAL,SEMIANNUAL,QUARTERLY,BIMONTHLY or
     *        MONTHLY</code>.
     * @param basis DayCountBasis Indicates the type of day counting to use.
     *
     * @return double the Macauley Duration for a security with an assumed par
     * value of $100.
     */

    public static double duration(GregorianCalendar settlement,
            GregorianCalendar maturity, double coupon, double yield,
            int frequency, DayCountBasis basis) {
        if (coupon < 0) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "Negative", new Object[]{"coupon",
                            new Double(coupon)});
        }
        if (yield < 0) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "Negative", new Object[]{"yield",
                            new Double(yield)});
        }
        if (!settlement.before(maturity)) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "Bond.NotBefore",
                    new Object[] {"settlement", settlement,
                            "maturity", maturity});
        }
        // base is the period length from the year part of the basis, while coupdaybs counts days
        // on the month part. partial is the days left to the next coupon.
        double base = coupdays(settlement, maturity, frequency, basis);
        double partial = base - coupdaybs(settlement, maturity, frequency, basis);
        int pv = coupnum(settlement, maturity, frequency, basis);
        double c = 1 + yield / frequency; // discount factor
        // The final cash flow lies pv - 1 + partial / base periods away, and temp is its discount
        // factor.
        double expt = -(pv - 1 + partial / base);
        // Cash flow i is received at i - j periods, so the first comes at partial / base and the
        // last at pv - j = -expt.
        double j = 1 - partial / base;  // clock time
        double dsum = 0.;
        double sum = 0.;
        double cash = coupon * (100. / frequency);
        double temp = Math.pow(c, expt);  // first discount
        double d = temp;
        // sum the cashflows in reverse
        for (int i = pv; i >= 1; i--) {
            // d starts at the maturity discount, and each multiply by c moves it one period
            // earlier, matching the falling i.
            dsum += d * cash * (i - j);
            sum += d * cash;
            d *= c;
        }
        // The redemption of 100 is weighted by its own time, -expt, the same time as the last
        // coupon.
        dsum += -expt * 100. * temp;
        sum += 100. * temp;
        // The weighted time is in periods, and dividing by frequency gives years. With one coupon
        // left and settlement halfway through the period, expt = -0.5 and j = 0.5, so the duration
        // is 0.5 / frequency years.
        return dsum / (sum * frequency);

    }

    /**
     * Returns the convexity of a security with an assumed par value of $100.
     *
     * @param settlement GregorianCalendar the Date the bond is purchased.
     * @param maturity GregorianCalendar the maturity date of the bond.
     * @param coupon double the annual coupon rate.
     * @param yield double the annual yield of the bond.
     * @param frequency int the frequency of payments in a year. Possible
     *        values are <code>ANNUAL,SEMIANNUAL,QUARTERLY,BIMONTHLY or
     *        MONTHLY</code>.
     * @param basis DayCountBasis Indicates the type of day counting to use.
     *
     * @return double the convexity of a security with an assumed par value of
     * $100.
     */
    public static double convexity(GregorianCalendar settlement,
            GregorianCalendar maturity, double coupon, double yield,
            int frequency, DayCountBasis basis) {
        if (coupon < 0) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "Negative", new Object[]{"coupon",
                            new Double(coupon)});
        }
        if (yield < 0) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "Negative", new Object[]{"yield",
                            new Double(yield)});
        }
        if (!settlement.before(maturity)) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "Bond.NotBefore",
                    new Object[] {"settlement", settlement,
                            "maturity", maturity});
        }
        //  get the coupon day counts and the number of coupons
        double daysToNext = coupdaysnc(settlement, maturity, frequency, basis);
        // Unlike duration, both day counts here come from the month part of the basis.
        double base = coupdaysMonthly(settlement, maturity, frequency, basis);
        // Settlement is strictly before maturity, so pv is at least 1 and the loop below runs at
        // least once.
        int pv = coupnum(settlement, maturity, frequency, basis);
        //  compute convexity
        double c = 1 + yield / frequency;
        double j = 1 - daysToNext / base;
        // This is the coupon per period on a face of 1, so the redemption term below adds 1 rather
        // than 100.
        double coupamt = coupon / frequency;
        double term1 = 0.;
        double term2 = 0.;

        double discount = 0.;
        double i = 0.;
        for (int k = 1; k <= pv; k++) {
            i = k - j;
            discount = 1 / Math.pow(c, i);
            term1 += i * (i + 1) * coupamt * discount;
            term2 += coupamt * discount;
        }
        // i and discount still hold the values of the last coupon, which is paid at maturity, so
        // the redemption of 1 is timed and discounted with it.
        term1 += i * (i + 1) * discount;
        term2 += discount;
        // Dividing by c squared and frequency squared turns the per-period figure into an annual
        // convexity.
        return (term1 / term2) /
                (c * c * frequency * frequency);

    }

    /**
     * Returns the interest rate for a fully invested security.
     *
     * @param settlement GregorianCalendar the Date the security is traded.
     * @param maturity GregorianCalendar the maturity date of the security.
     * @param investment double the amount invested in the security.
     * @param redemption double the amount to be received at maturity.
     * @param basis DayCountBasis Indicates the type of day counting to use.
     *
     * @return double the interest rate.
     */
    public static double intrate(GregorianCalendar settlement,
            GregorianCalendar maturity, double investment, double redemption,
            DayCountBasis basis) {
        if (investment <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "NotPositive", new Object[]{"investment",
                            new Double(investment)});
        }
        if (redemption <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "NotPositive", new Object[]{"redemption",
                            new Double(redemption)});
        }
        if (settlement.after(maturity)) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "Bond.After",
                    new Object[] {"settlement", settlement,
                            "maturity", maturity});
        }
        double numerator = basis.getYearBasis().getDaysInYear(maturity);

        if (settlement.get(Calendar.YEAR) != maturity.get(Calendar.YEAR)) {
            numerator = getAverageDaysInYear(settlement.get(Calendar.YEAR),
                    maturity.get(Calendar.YEAR), basis);
        }

        // Example: 1000 invested and 1014.42 returned over 90 days in a 360-day year give 0.01442
        // * 4 = 0.0577.
        return (redemption - investment) / investment * (numerator /
                basis.getMonthBasis().daysBetween(settlement, maturity));
    }

    /**
     * Returns the modified duration for a security with an assumed par value
     * of
     * $100.
     *
     * @param settlement GregorianCalendar the Date the bond is purchased.
     * @param maturity GregorianCalendar the maturity date of the bond.
     * @param coupon double the annual coupon rate.
     * @param yield double the annual yield of the bond.
     * @param frequency int the frequency of payments in a year. Possible
     *        values are <code>ANNUAL,SEMIANNUAL,QUARTERLY,BIMONTHLY or
     *        MONTHLY</code>.
     * @param basis DayCountBasis Indicates the type of day counting to use.
     *
     * @return double the modified duration for a security with an assumed par
     * value of $100.
     */
    public static double mduration(GregorianCalendar settlement,
            GregorianCalendar maturity, double coupon, double yield,
            int frequency, DayCountBasis basis) {

        // The Macaulay duration is divided by one period's growth factor; a yield of 0.08 paid
        // semiannually divides by 1.04.
        return duration(settlement, maturity, coupon, yield, frequency, basis)
                / (1 + yield / frequency);
    }

    /**
     * Returns the price per $100 face value of a security that pays a
     * periodic
     * interest, based on cash flows.
     *
     * @param settlement GregorianCalendar the Date the bond is taken out.
     * @param maturity GregorianCalendar the Date the bond matures.
     * @param coupon double the rate of the bond coupon.
     * @param yield double the yield of the bond matures.
     * @param redemption double the redemption value per 100 face value, where
     *        100 is the par value.
     * @param frequency int the frequency of payments in a year. Possible
     *        values are <code>ANNUAL,SEMIANNUAL,QUARTERLY,BIMONTHLY or
     *        MONTHLY</code>.
     * @param basis DayCountBasis Indicates the type of day counting to use.
     *
     * @return double the price per $100 face value.
     */
    public static double price(GregorianCalendar settlement,
            GregorianCalendar maturity, double coupon, double yield,
            double redemption, int frequency,    DayCountBasis basis) {
        if (coupon < 0) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "Negative", new Object[]{"rate",
                            new Double(coupon)});
        }
        if (yield < 0) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "Negative", new Object[]{"yield",
                            new Double(yield)});
        }
        if (!maturity.after(settlement)) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "Bond.NotAfter",
                    new Object[] {"maturity", maturity,
                            "settlement", settlement});
        }

        // daysSince counts days since the last coupon on the month part, while base is the period length
        // on the year part. daysToNext is what remains to the next coupon.
        int daysSince = coupdaybs(settlement, maturity, frequency, basis);
        double base = coupdays(settlement, maturity, frequency, basis);
        double daysToNext = base - daysSince;
        int pv = coupnum(settlement, maturity, frequency, basis);
        double c = 1 + yield / frequency;
        double cj = Math.pow(c, daysToNext / base);
        // The redemption is discounted over daysToNext / base periods to the next coupon plus pv - 1
        // whole periods.
        double price = redemption / (cj * Math.pow(c, pv - 1));
        double sum = 0.;
        double d = 1 / cj;

        for (int i = 1; i <= pv; i++) {
            sum += d;
            d /= c;
        }
        // The coupon sum is reduced by the share daysSince / base of one coupon already accrued. With
        // settlement on a coupon date, two coupons left, redemption 100 and yield equal to coupon,
        // the price is exactly 100.
        price += 100. * (coupon / frequency) * (sum - daysSince / base);
        return price;

    }

    /**
     * Returns the price per $100 face value of a discounted security.
     *
     * @param settlement GregorianCalendar the Date the bond is purchased.
     * @param maturity GregorianCalendar the Date the bond matures.
     * @param discount double the discount rate of the security.
     * @param redemption double the redemption value per 100 face value, where
     *        100 is the par value.
     * @param basis DayCountBasis Indicates the type of day counting to use.
     *
     * @return double the price per $100 face value based of a discounted
     *         security.
     */
    public static double pricedisc(GregorianCalendar settlement,
            GregorianCalendar maturity, double discount, double redemption,
            DayCountBasis basis) {
        if (discount <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "NotPositive", new Object[]{"rate",
                            new Double(discount)});
        }
        if (redemption <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "NotPositive", new Object[]{"redemption",
                            new Double(redemption)});
        }
        double denominator = basis.getYearBasis().getDaysInYear(maturity);

        if (settlement.get(Calendar.YEAR) != maturity.get(Calendar.YEAR)) {
            denominator = getAverageDaysInYear(settlement.get(Calendar.YEAR),
                    maturity.get(Calendar.YEAR), basis);
        }

        // Example: redemption 100, discount 0.05 and 180 days in a 360-day year give 100 - 0.05 *
        // 100 * 0.5 = 97.5.
        double price = redemption - discount * redemption * basis.getMonthBasis().daysBetween(settlement,
                maturity) / denominator;
        return price;
    }

    /**
     * Returns the price per $100 face value of a security that pays interest
     * at maturity.
     *
     * @param settlement GregorianCalendar the Date the bond is purchased.
     * @param maturity GregorianCalendar the Date the bond matures.
     * @param yield double the yield of the bond matures.
     * @param redemption double the redemption value per 100 face value, where
     *        100 is the par value.
     * @param basis DayCountBasis Indicates the type of day counting to use.
     *
     * @return double the price per $100 face value of a security.
     */
    public static double priceyield(GregorianCalendar settlement,
            GregorianCalendar maturity, double yield, double redemption,
            DayCountBasis basis) {
        if (yield <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "NotPositive", new Object[]{"yield",
                            new Double(yield)});
        }
        if (redemption <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "NotPositive", new Object[]{"redemption",
                            new Double(redemption)});
        }
        double denominator = basis.getYearBasis().getDaysInYear(maturity);

        if (settlement.get(Calendar.YEAR) != maturity.get(Calendar.YEAR)) {
            denominator = getAverageDaysInYear(settlement.get(Calendar.YEAR),
                    maturity.get(Calendar.YEAR), basis);
        }
        // Example: 100 / (1 + 0.05 * 180 / 360) = 97.56.
        double price = redemption / (1 + yield *(basis.getMonthBasis().daysBetween(settlement, maturity) / denominator));
        return price;
    }


    /**
     * Returns the pricemat price per $100 face value of a security that pays
     * interest at maturity.
     *
     * @param settlement GregorianCalendar the Date the bond is purchased.
     * @param maturity GregorianCalendar the Date the bond matures.
     * @param issue GregorianCalendar Value indicating the Date the issue date
     *        of the bond.
     * @param rate double value indicating the interest rate at the time of
     *        issue
     * @param yield double the yield of the bond matures.
     * @param basis DayCountBasis Indicates the type of day counting to use.
     *
     * @return double the price per $100 face value of a security.
     */
    public static double pricemat(GregorianCalendar settlement,
            GregorianCalendar maturity, GregorianCalendar issue,
            double rate, double yield, DayCountBasis basis) {
        if (rate <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "NotPositive", new Object[]{"rate",
                            new Double(rate)});
        }
        if (yield < 0) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "Negative", new Object[]{"yield",
                            new Double(yield)});
        }
        if (settlement.after(maturity)) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "Bond.After",
                    new Object[] {"settlement", settlement,
                            "maturity", maturity});
        }
        double issueToSettle = basis.getMonthBasis().daysBetween(issue, settlement); // whole numbers
        double issueToMaturity = basis.getMonthBasis().daysBetween(issue, maturity);
        double settleToMaturity = basis.getMonthBasis().daysBetween(settlement, maturity);
        double denominator = basis.getYearBasis().getDaysInYear(maturity);
        double denominator2 = basis.getYearBasis().getDaysInYear(maturity);

        if (settlement.get(Calendar.YEAR) != maturity.get(Calendar.YEAR)) {
            denominator = getAverageDaysInYear(settlement.get(Calendar.YEAR),
                    maturity.get(Calendar.YEAR), basis);
        }
        if (issue.get(Calendar.YEAR) != maturity.get(Calendar.YEAR)) {
            denominator2 = getAverageDaysInYear(issue.get(Calendar.YEAR),
                    maturity.get(Calendar.YEAR), basis);
        }
        // This is the interest from issue to maturity, discounted at yield from settlement, less
        // the interest accrued from issue to settlement. The accrued term always uses the length
        // of maturity's year, not an average. With a 360-day year, 360 days from issue to
        // maturity, 180 days on each side of settlement, and rate and yield both 0.06, the price
        // is 100 * (1.06 / 1.03 - 0.03) = 99.91.
        double p = 100 * ((1 + issueToMaturity * rate / denominator2) / (1 + settleToMaturity * yield /
                denominator) - issueToSettle * rate /
                basis.getYearBasis().getDaysInYear(maturity));
        return p;
    }


    /**
     * Returns the received price per $100 face value of a security that pays
     * interest at maturity.
     *
     * @param settlement GregorianCalendar the Date the security is traded.
     * @param maturity GregorianCalendar the maturity date of the security to
     *        stipulate the security's.
     * @param investment double the amount invested in the security.
     * @param discount double the discount rate  of the security.
     * @param basis DayCountBasis Indicates the type of day counting to use.
     *
     * @return double the received price per $100 face value of a security.
     */
    public static double received(GregorianCalendar settlement,
            GregorianCalendar maturity, double investment, double discount,
            DayCountBasis basis) {
        if (investment <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "NotPositive", new Object[]{"investment",
                            new Double(investment)});
        }
        if (discount <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "NotPositive", new Object[]{"rate",
                            new Double(discount)});
        }
        if (settlement.after(maturity)) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "Bond.After",
                    new Object[] {"settlement", settlement,
                            "maturity", maturity});
        }

        double numerator = basis.getMonthBasis().daysBetween(settlement, maturity);
        double denominator = basis.getYearBasis().getDaysInYear(maturity);

        if (settlement.get(Calendar.YEAR) != maturity.get(Calendar.YEAR)) {
            denominator = getAverageDaysInYear(settlement.get(Calendar.YEAR),
                    maturity.get(Calendar.YEAR), basis);
        }
        double percent = discount * numerator / denominator;
        // Example: 1000 / (1 - 0.05 * 180 / 360) = 1025.64. When discount * days / year reaches 1,
        // the divisor is zero or negative.
        return investment / (1 - percent);
    }

    /**
     * Returns the bond-equivalent yield for a Treasury bill.
     *
     * @param settlement GregorianCalendar the Date the security is traded.
     * @param maturity GregorianCalendar the maturity date of the security to
     *        stipulate the security's.
     * @param discount double the discount rate  of the security.
     *
     * @return double the bond-equivalent yield for a Treasury bill.
     */
    public static double tbilleq(GregorianCalendar settlement,
            GregorianCalendar maturity, double discount) {
        if (discount <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "NotPositive", new Object[]{"rate",
                            new Double(discount)});
        }
        if (settlement.after(maturity)) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "Bond.After",
                    new Object[] {"settlement", settlement,
                            "maturity", maturity});
        }
        // The Treasury bill methods always count actual days, whatever basis the other methods
        // use.
        double dsm = DayCountBasis.BasisPartActual.daysBetween(settlement, maturity);
        // Spans of up to 366 days are accepted; longer spans throw.
        if (dsm > 366) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "Bond.OverYear",
                    new Object[] {maturity, settlement});
        }
        if (dsm <= 182) {
            // Example: discount 0.05 over 90 days gives 18.25 / 355.5 = 0.05134.
            return 365 * discount / (360 - discount * dsm);
        } else {
            // Over 182 days the yield is the root of a quadratic. eff is the span as a share of a
            // year, capped at 1, so a 366-day span counts as one year.
            double eff = Math.min(365, dsm) / 365;
            double discMult = discount * dsm;
            double right = discMult / (discMult - 360);
            return (-eff + Math.sqrt((eff * eff) - (2 * eff - 1) * right)) / (eff - .5);
        }
    }

    /**
     * Returns the price per $100 face value of a Treasury bill.
     *
     * @param settlement GregorianCalendar the Date the security is traded.
     * @param maturity GregorianCalendar the maturity date of the security to
     *        stipulate the security's.
     * @param discount double the discount rate  of the security.
     *
     * @return double the price per $100 face value of a Treasury bill.
     */
    public static double tbillprice(GregorianCalendar settlement,
            GregorianCalendar maturity, double discount) {
        if (discount <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "NotPositive", new Object[]{"rate",
                            new Double(discount)});
        }
        if (settlement.after(maturity)) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "Bond.After",
                    new Object[] {"settlement", settlement,
                            "maturity", maturity});
        }
        double dsn = DayCountBasis.BasisPartActual.daysBetween(settlement, maturity);
        // Example: 100 * (1 - 0.05 * 90 / 360) = 98.75. No span limit is applied here.
        return 100 * (1 - (discount * dsn) / 360);
    }


    /**
     * Returns the yield of a Treasury bill.
     *
     * @param settlement GregorianCalendar the Date the security is traded.
     * @param maturity GregorianCalendar the maturity date of the security to
     *        stipulate the security's.
     * @param price double the price per $100.
     *
     * @return double the yield of a Treasury bill.
     */

    public static double tbillyield(GregorianCalendar settlement,
            GregorianCalendar maturity, double price) {
        if (settlement.after(maturity)) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "Bond.After",
                    new Object[] {"settlement", settlement,
                            "maturity", maturity});
        }
        int diff = DayCountBasis.BasisPartActual.daysBetween(settlement, maturity);
        if (diff > 366) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "Bond.OverYear",
                    new Object[] {maturity, settlement});
        }
        // Example: price 98.75 over 90 days gives 1.25 / 98.75 * 4 = 0.05063. Equal dates give
        // zero days and a zero divisor.
        return (100 - price) / price * (360. / diff);
    }

    /**
     * Returns the annual yield for a discounted security.
     *
     * @param settlement GregorianCalendar the Date the security is traded.
     * @param maturity GregorianCalendar the maturity date of the security to
     *        stipulate the security's.
     * @param price double the price per $100 face value of the security.
     * @param redemption double the redemption value per $100 face value of
     *        the security.
     * @param basis DayCountBasis Indicates the type of day counting to use.
     *
     * @return double the annual yield.
     */
    public static double yielddisc(GregorianCalendar settlement,
            GregorianCalendar maturity, double price, double redemption,
            DayCountBasis basis) {
        if (price <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "NotPositive", new Object[]{"price",
                            new Double(price)});
        }
        if (settlement.after(maturity)) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "Bond.After",
                    new Object[] {"settlement", settlement,
                            "maturity", maturity});
        }
        double numerator = basis.getYearBasis().getDaysInYear(maturity);

        if (settlement.get(Calendar.YEAR) != maturity.get(Calendar.YEAR)) {
            numerator = getAverageDaysInYear(settlement.get(Calendar.YEAR),
                    maturity.get(Calendar.YEAR), basis);
        }

        // This is the same formula as intrate, with price in place of the investment.
        double yield = (redemption - price) / price * (numerator /
                basis.getMonthBasis().daysBetween(settlement, maturity));
        return yield;
    }

    /**
     * Returns the yield of a security that pays periodic interest.
     *
     * @param settlement GregorianCalendar the Date the security is traded.
     * @param maturity GregorianCalendar the maturity date of the security.
     * @param rate double the annual coupon rate of the security.
     * @param price double the price of the security.
     * @param redemption double the redemption value per $100 of the security.
     * @param frequency int the frequency of payments in a year. Possible
     *        values are <code>ANNUAL,SEMIANNUAL,QUARTERLY,BIMONTHLY or
     *        MONTHLY</code>.
     * @param basis DayCountBasis Indicates the type of day counting to use.
     *
     * @return double the yield.
     */
    public static double yield(GregorianCalendar settlement,
            GregorianCalendar maturity, double rate, double price,
            double redemption, int frequency, DayCountBasis basis) {
        if (price <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "NotPositive", new Object[]{"price",
                            new Double(price)});
        }
        if (rate < 0) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "Negative", new Object[]{"rate",
                            new Double(rate)});
        }
        if (settlement.after(maturity)) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "Bond.After",
                    new Object[] {"settlement", settlement,
                            "maturity", maturity});
        }
        YieldZeroFunction zf = new YieldZeroFunction(settlement, maturity, rate,
                redemption, frequency, basis, price);

        // The same tolerance is used for absolute and relative error. The search starts from a
        // yield of 0.1, and the first zero found is returned.
        double tolerance = 1e-12;
        ZeroFunction zeroFinder = new ZeroFunction();
        zeroFinder.setAbsoluteError(tolerance);
        zeroFinder.setRelativeError(tolerance);
        return zeroFinder.computeZeros(zf, new double[]{.1})[0];
    }

    /**
     * This gives price as a function of yield for fixed dates; yield searches it for the yield
     * whose price equals desiredPrice.
     */
    private static class YieldZeroFunction implements ZeroFunction.Function {

        private double rate, redemption;
        private int frequency;
        private double desiredPrice;

        private int daysSinceCoupon;
        public double daysInCoupon;
        public int couponCount;
        public double daysToNextCoupon;

        /**
         * The day counts do not depend on yield, so they are computed once here rather than on
         * every call from the solver.
         */
        public YieldZeroFunction(GregorianCalendar settlement, GregorianCalendar
                maturity, double rate, double redemption, int frequency,
                DayCountBasis basis, double desiredPrice) {
            this.desiredPrice = desiredPrice;
            this.rate = rate;
            this.redemption = redemption;
            this.frequency = frequency;
            daysSinceCoupon = coupdaybs(settlement, maturity, frequency, basis);
            daysInCoupon = coupdays(settlement, maturity, frequency, basis);
            daysToNextCoupon = daysInCoupon - daysSinceCoupon;
            couponCount = coupnum(settlement, maturity, frequency, basis);
        }

        /**
         * This is the same formula as Bond.price, with rate as the coupon.
         */
        public double price(double yield) {
            double c = 1 + yield / frequency;
            double cj = Math.pow(c, daysToNextCoupon / daysInCoupon);
            double price = redemption / (cj * Math.pow(c, couponCount - 1));
            double sum = 0.;
            double disc = 1. / cj;
            for (int t = 1; t <= couponCount; t++) {
                sum += disc;
                disc /= c;
            }
            double term1 = daysSinceCoupon / daysInCoupon;
            price += 100. * (rate / frequency) * (sum - term1);
            return price;
        }

        public double f(double x) {
            double yield = price(x);
            // non-positive yields are steered back towards a positive root
            return (x <= 0) ? -10 * x * yield : desiredPrice - yield;
        }

    }

    /**
     * Returns the annual yield of a security that pays interest at maturity.
     *
     * @param settlement GregorianCalendar the Date the security is traded.
     * @param maturity GregorianCalendar the maturity date of the security to
     *        stipulate the security's.
     * @param issue GregorianCalendar Value indicating the Date the issue date
     *        of the bond.
     * @param rate double the interest rate at time of issue.
     * @param price double the price per $100 face value of the security.
     * @param basis DayCountBasis Indicates the type of day counting to use.
     *
     * @return double the annual yield.
     */
    public static double yieldmat(GregorianCalendar settlement,
            GregorianCalendar maturity, GregorianCalendar issue,
            double rate, double price, DayCountBasis basis) {
        if (price <= 0) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "NotPositive", new Object[]{"price",
                            new Double(price)});
        }
        if (settlement.after(maturity)) {
            Messages.throwIllegalArgumentException("com.telvovio.finance",
                    "Bond.After",
                    new Object[] {"settlement", settlement,
                            "maturity", maturity});
        }
        double issueToSettle = basis.getMonthBasis().daysBetween(issue, settlement); // whole numbers
        double issueToMaturity = basis.getMonthBasis().daysBetween(issue, maturity);
        double settleToMaturity = basis.getMonthBasis().daysBetween(settlement, maturity);
        double denominator = basis.getYearBasis().getDaysInYear(maturity);
        double denominator2 = basis.getYearBasis().getDaysInYear(maturity);

        if (settlement.get(Calendar.YEAR) != maturity.get(Calendar.YEAR)) {
            denominator = getAverageDaysInYear(settlement.get(Calendar.YEAR),
                    maturity.get(Calendar.YEAR), basis);
        }
        if (issue.get(Calendar.YEAR) != maturity.get(Calendar.YEAR)) {
            denominator2 = getAverageDaysInYear(issue.get(Calendar.YEAR),
                    maturity.get(Calendar.YEAR), basis);
        }

        double yield;
        // This solves the pricemat formula for yield. a is the value at maturity per unit of face;
        // b is the price per unit plus the accrued interest.
        double a = 1 + issueToMaturity * rate / denominator2;
        double b = .01 * price + issueToSettle
                / basis.getYearBasis().getDaysInYear(maturity) * rate;
        // With the numbers of the pricemat example and a price of 99.9126, b = 1.029126 and the
        // yield comes back as 0.06.
        yield = (a - b) / b * (denominator / settleToMaturity);
        return yield;
    }

    /**
     * Returns the fraction of a year between two dates.
     *
     * @param settlement GregorianCalendar the Date the bond is purchased.
     * @param maturity GregorianCalendar the Date the bond matures.
     * @param basis DayCountBasis Indicates the type of day counting to use.
     *
     * @return double the fraction of a year between the two dates.
     */
    public static double yearfrac(GregorianCalendar settlement,
            GregorianCalendar maturity, DayCountBasis basis) {
        int syear = settlement.get(Calendar.YEAR);
        int myear = maturity.get(Calendar.YEAR);
        double firstPart;
        double lastPart;
        // Within one year, the result is days over the length of that year.
        if (syear == myear) {
            return (double) basis.getMonthBasis().daysBetween(settlement, maturity) / basis
                    .getYearBasis().getDaysInYear(
                    settlement);
        }
        // Month 0 is January, so this is the start of the year after settlement, built at midnight
        // in the default time zone.
        firstPart = basis.getMonthBasis().daysBetween(settlement,
                new GregorianCalendar(syear + 1, 0, 1)) / (double) basis
                .getYearBasis().getDaysInYear(settlement);

        lastPart = basis.getMonthBasis().daysBetween(new GregorianCalendar(myear,
                0, 1), maturity) / (double) basis.getYearBasis().getDaysInYear(
                maturity);
        double middleDays = 0;
        // Each whole year in between counts its month-part days over its year-part days, which is
        // 1 when both parts give the same length.
        for (int i = syear + 1; i < myear; i++)
            middleDays += basis.getMonthBasis()
                    .getDaysInYear(new GregorianCalendar(i, 0, 1)) /
                    (double) basis.getYearBasis()
                            .getDaysInYear(new GregorianCalendar(i, 0, 1));
        // Example where both parts count actual days: 100 days to the end of a 365-day year plus
        // 50 days into a 366-day year give 0.274 + 0.137 = 0.411.
        return firstPart + middleDays + lastPart;
    }

    /**
     * These are months per coupon period: 1 gives 12, 2 gives 6, 4 gives 3, 6 gives 2 and 12 gives
     * 1. Any other value goes to Messages.throwIllegalArgumentException, so every method that
     * steps through coupon dates rejects an unknown frequency.
     */
    private static int monthsFromFrequency(int frequency) {
        int months = 0;

        switch (frequency) {
            case ANNUAL:
                months = 12 / ANNUAL;
                break;

            case SEMIANNUAL:
                months = 12 / SEMIANNUAL;
                break;

            case QUARTERLY:
                months = 12 / QUARTERLY;
                break;

            case BIMONTHLY:
                months = 12 / BIMONTHLY;
                break;

            case MONTHLY:
                months = 12 / MONTHLY;
                break;

            default:
                Messages.throwIllegalArgumentException("com.telvovio.finance",
                        "Bond.Frequency", new Object [] {
                        new Integer(frequency)});
        }

        return months;
    }

    /**
     * The first argument must be the earlier year, because the loop runs from upper up to lower;
     * every caller passes the settlement or issue year first. Years of 365 and 366 days average to
     * 365.5, and three years of 365, 365 and 366 days give 365.33.
     */
    private static double getAverageDaysInYear(int upper, int lower,
                DayCountBasis basis) {
        // Bases with a fixed year length return it directly. The check compares by identity with
        // the shared part instances held in DayCountBasis.
        if (basis.getYearBasis() == DayCountBasis.BasisPart365) {
            return 365;
        }
        if (basis.getYearBasis() == DayCountBasis.BasisPart30E360) {
            return 360;
        }
        if (basis.getYearBasis() == DayCountBasis.BasisPartNASD) {
            return 360;
        }

        double longTime = 0;
        for (int year = upper; year <= lower; ++year) {
            longTime += basis.getYearBasis().getDaysInYear(new GregorianCalendar(year, 0, 1));
        }

        return longTime / (lower - upper + 1);
    }

    private static GregorianCalendar first(GregorianCalendar date1, GregorianCalendar date2) {
        return date2.before(date1) ? date2 : date1;
    }

    private static GregorianCalendar last(GregorianCalendar date1, GregorianCalendar date2) {
        return date2.after(date1) ? date2 : date1;
    }
}
