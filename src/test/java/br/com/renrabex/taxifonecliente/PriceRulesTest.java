/*
 * Checks the local fare arithmetic without network or UI. A helper builds a PriceCalculator with a
 * fixed tariff, so every expected cost can be worked by hand: 4 + 10 × 2 = 24 in band 1, and 4 +
 * 10 × 3 = 34 in band 2. The band is chosen from the request date and the band start times.
 * Discounts and the two minimums then shape getCost(true) and getCost(false), and formatResult
 * prints the same numbers. The last tests cover RoutePriceValue discount steps and the min/max
 * range of CostMaxPriceCalculator.
 */
package br.com.renrabex.taxifonecliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.renrabex.taxifonecliente.service.CostMaxPriceCalculator;
import br.com.renrabex.taxifonecliente.service.PriceCalculator;
import br.com.renrabex.taxifonecliente.valueobject.RidePrice;
import br.com.renrabex.taxifonecliente.valueobject.RoutePriceValue;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local fare rules: band by time and day, discounts, minimums. */
@RunWith(RobolectricTestRunner.class)
public class PriceRulesTest {

    // 2026-12-14 is a Monday
    private static Date at(int dayOfMonth, int hour, int minute) {
        // clear() zeroes the seconds and milliseconds, so times sit exactly on band edges such as
        // 6:59 against 7:00.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2026, Calendar.DECEMBER, dayOfMonth, hour, minute);
        return c.getTime();
    }

    /** Start 4, 10 km at 2 (band 1) or 3 (band 2), factor 1: 24 or 34. */
    private static PriceCalculator calculator(Date when, String discount, Double min, Double minWithDiscount) throws Exception {
        PriceCalculator calculator = new PriceCalculator();
        calculator.setRequestDate(when);
        calculator.setDistanceInKm(10);
        calculator.setPriceStart(4);
        calculator.setPriceKmB1(2);
        calculator.setPriceKmB2(3);
        calculator.setRateFactor(1);
        // An empty price table leaves only the start price and the per-kilometre rates in play,
        // which the hand-worked totals assume.
        calculator.setPriceTable(Collections.emptyList());
        calculator.setHasDiscount(discount != null);
        calculator.setDiscountValueString(discount);
        calculator.setCostMin(min);
        calculator.setCostMinWithDiscount(minWithDiscount);
        calculator.calculate();
        calculator.setB1StartTime("7:00");
        calculator.setB2StartTime("19:00");
        calculator.setB1StartTimeSaturday("8:00");
        calculator.setB1EndTimeSaturday("14:00");
        return calculator;
    }

    @Test
    public void bandFollowsTimeAndDay() throws Exception {
        // On a weekday, 10:00 is band 1. 19:00 is the start of band 2 and already counts as band
        // 2, and 6:59 is before band 1 starts. Saturday uses its own 8:00 to 14:00 band 1, and
        // Sunday is always band 2 in these cases.
        assertEquals(24, calculator(at(14, 10, 0), null, null, null).getCost(false), 0.001);
        assertEquals(34, calculator(at(14, 19, 0), null, null, null).getCost(false), 0.001);
        assertEquals(34, calculator(at(14, 6, 59), null, null, null).getCost(false), 0.001);
        assertEquals(24, calculator(at(19, 9, 0), null, null, null).getCost(false), 0.001);  // Saturday, within its band 1
        assertEquals(34, calculator(at(19, 15, 0), null, null, null).getCost(false), 0.001); // Saturday afternoon
        assertEquals(34, calculator(at(20, 10, 0), null, null, null).getCost(false), 0.001); // Sunday
        assertEquals(RidePrice.VARIATION_B2, calculator(at(14, 20, 0), null, null, null).getPrice().getVariation());
        assertEquals(RidePrice.VARIATION_B1, calculator(at(14, 10, 0), null, null, null).getPrice().getVariation());
        // a band 1 from 22:00 to 6:00 still holds after midnight, until band 2 starts
        PriceCalculator night = calculator(at(15, 2, 0), null, null, null);
        // Band times and the date are changed after the calculator is built, and isB1 is asked
        // again; that is what these two checks measure.
        night.setB1StartTime("22:00");
        night.setB2StartTime("6:00");
        assertTrue(night.isB1());
        night.setRequestDate(at(15, 12, 0));
        assertFalse(night.isB1());
    }

    @Test
    public void discountsAndMinimums() throws Exception {
        // A 10% discount gives 24 × 0.9 = 21.6, and getCost(false) ignores the discount. A fixed
        // "R$ 5" gives 24 − 5 = 19.
        assertEquals(21.6, calculator(at(14, 10, 0), "10%", null, null).getCost(true), 0.001);
        assertEquals(24, calculator(at(14, 10, 0), "10%", null, null).getCost(false), 0.001);
        assertEquals(19, calculator(at(14, 10, 0), "R$ 5", null, null).getCost(true), 0.001);
        // a fixed discount that leaves 5 or less gives the start price
        assertEquals(4, calculator(at(14, 10, 0), "R$ 20", null, null).getCost(true), 0.001);
        // the minimum with discount holds the discounted price up, the minimum holds every price up
        assertEquals(23, calculator(at(14, 10, 0), "10%", null, 23.0).getCost(true), 0.001);
        // The 10% price of 21.6 is first raised to the minimum with discount of 23, and then the
        // plain minimum of 30 raises it again to 30.
        assertEquals(30, calculator(at(14, 10, 0), "10%", 30.0, 23.0).getCost(true), 0.001);
        assertEquals(30, calculator(at(14, 10, 0), null, 30.0, null).getCost(false), 0.001);
    }

    @Test
    public void shownPriceHasTheMinimumsApplied() throws Exception {
        // The formatted text uses the same figures as getCost, minimums included, with a decimal
        // comma. Without a discount it prints a single "Valor" line.
        assertEquals("Sem desconto: R$ 30,00\nCom desconto: R$ 30,00", calculator(at(14, 10, 0), "10%", 30.0, 23.0).formatResult(null));
        assertEquals("Sem desconto: R$ 24,00\nCom desconto: R$ 23,00", calculator(at(14, 10, 0), "10%", null, 23.0).formatResult(null));
        assertEquals("Valor: R$ 30,00", calculator(at(14, 10, 0), null, 30.0, null).formatResult(null));
    }

    @Test
    public void aDiscountStepOfZeroOrLessGivesNoSteps() throws Exception {
        // A step of zero and a negative step are both expected to give an empty list.
        for (double step : new double[] {0, -1}) {
            RoutePriceValue price = new RoutePriceValue().setDiscount("10%");
            price.setDiscountStep(step);
            // on its own thread, so that a loop that never ends fails here instead of hanging the run
            FutureTask<List<Double>> steps = new FutureTask<>(price::getDiscountSteps);
            Thread thread = new Thread(steps);
            // A daemon thread cannot keep the JVM alive if it never ends. The timed get throws
            // TimeoutException after 5 seconds, which fails the test.
            thread.setDaemon(true);
            thread.start();
            assertTrue(steps.get(5, TimeUnit.SECONDS).isEmpty());
        }
    }

    @Test
    public void linkEstimateIsARangeOnlyWithBothBounds() {
        CostMaxPriceCalculator range = new CostMaxPriceCalculator();
        range.setCostMin(20.0);
        range.setCostMax(26.0);
        // With both bounds set, getCost(true) gives the lower bound and getCost(false) gives the
        // upper one. With only the minimum set, getCost(false) falls back to that minimum.
        assertEquals(20, range.getCost(true), 0.001);
        assertEquals(26, range.getCost(false), 0.001);
        CostMaxPriceCalculator single = new CostMaxPriceCalculator();
        single.setCostMin(20.0);
        assertEquals(20, single.getCost(false), 0.001);
    }
}
