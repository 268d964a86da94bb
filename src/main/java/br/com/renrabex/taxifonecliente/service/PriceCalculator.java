/*
 * Computes a taxi ride fare for two rates, B1 and B2, and picks which rate applies from the
 * request date and the configured time windows. Callers fill in the prices, distance, rate factor,
 * price table, time windows and discount through setters, then call calculate(). That call stores
 * both rate costs and, when a discount applies, both discounted costs. getCost, getPrice and
 * formatResult then read those stored costs, choose B1 or B2 through isB1() and raise the result
 * to the configured minimums. Nothing is computed on demand, so reading a cost before calculate()
 * gives 0 or the configured minimum.
 */
package br.com.renrabex.taxifonecliente.service;

import android.util.Log;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.remote.model.PriceTableItem;
import br.com.renrabex.taxifonecliente.util.LangUtil;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.valueobject.RidePrice;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PriceCalculator {

	private static final String TAG = "PriceCalculator";

	/**
	 * Fixed starting fare added to every per-km cost; it is also the floor for discounted costs.
	 */
	public double priceStart;

	/**
	 * Optional minimum fares; a null costMin, or a costMinWithDiscount that is not above zero,
	 * means no minimum is applied.
	 */
	protected Double costMin, costMinWithDiscount;

	/**
	 * rateFactor multiplies only the per-km formula and starts at 0, so it must be set before
	 * calculate() or those costs come out as zero.
	 */
	private double priceKmB1, priceKmB2, rateFactor;

	private boolean hasDiscount = false;
	protected String discountValueString;
	private double costB1, costB2;
	/**
	 * These stay null until a discount is applied, and getCost and formatResult use that to tell
	 * whether a discounted price exists.
	 */
	private Double costB1WithDiscount = null, costB2WithDiscount = null;
	private List<PriceTableItem> priceTableItems;

	/**
	 * Times of day for the B1/B2 windows; requestDate decides which window is checked.
	 */
	private Date b1StartTime, b2StartTime, b1StartTimeSaturday, b1EndTimeSaturday, requestDate;

	private double distanceInKm;

	public RidePrice getPrice() {
		// Both values go through getCost, so the rate choice and minimum fares apply to each; only
		// the second includes the discount.
		BigDecimal costB1 = BigDecimal.valueOf(getCost(false));
		BigDecimal costB1WithDiscount = BigDecimal.valueOf(getCost(true));
		String discountValue = getDiscountValueString();
		return new RidePrice(null, costB1, costB1WithDiscount, discountValue, null, isB1() ? RidePrice.VARIATION_B1 : RidePrice.VARIATION_B2);
	}

	public void calculate() {

		// setPriceTable must have been given a list, even an empty one, because size() is read
		// here. Rides over 100 km always use the per-km formula.
		if (priceTableItems.size() > 0 && distanceInKm <= 100) {
			calculatePriceWithPriceTable();
		} else {
			calculatePriceNormal();
		}

		// The discount text must parse to a positive number, so "0%" or unparsable text leaves the
		// discounted costs untouched.
		if (hasDiscount && !StringUtils.isNullOrEmpty(discountValueString) && parseDiscountValue(discountValueString) > 0) {
			applyDiscount();
		}
	}

	private void calculatePriceNormal() {
		// Example: priceStart 5, 10 km at 2 per km and rateFactor 1.2 give (5 + 20) * 1.2 = 30.
		double costB1 = priceStart + (distanceInKm * priceKmB1);
		this.costB1 = applyRateFactor(costB1, rateFactor);
		double costB2 = priceStart + (distanceInKm * priceKmB2);
		this.costB2 = applyRateFactor(costB2, rateFactor);
	}

	private void calculatePriceWithPriceTable() {
		// Math.round rounds half up, so 12.5 km looks up the 13 km row and 12.4 km looks up the 12
		// km row.
		long distanceInKmRounded = Math.round(distanceInKm); // TODO conferir se realmente é necessario arrendondar a distancia
		PriceTableItem priceTableItem = null;
		for (PriceTableItem item : priceTableItems) {
			// The first row whose km matches wins; its B1 and B2 values are used as they are,
			// without priceStart or the rate factor.
			if (item.km == distanceInKmRounded) {
				priceTableItem = item;
				break;
			}
		}
		if (priceTableItem == null) {
			// Distances with no matching row fall back to the per-km formula.
			calculatePriceNormal();
		} else {
			costB1 = priceTableItem.b1;
			costB2 = priceTableItem.b2;
		}
	}

	private void applyDiscount() {
		try {
			// Percentage form: "10%" gives a factor of 0.9, turning a cost of 30 into 27.
			if (discountValueString.contains("%")) {
				double discountValue = Double.parseDouble(discountValueString.replace("%", ""));
				double discountFactor = 1 - (discountValue / 100);

				costB1WithDiscount = costB1 * discountFactor;
				costB2WithDiscount = costB2 * discountFactor;

			} else if (discountValueString.contains(TaxifoneClientApplication.getContext().getResources().getString(R.string.RS))) {
				double discountValue = Double.parseDouble(discountValueString.replace(TaxifoneClientApplication.getContext().getResources().getString(R.string.RS), ""));

				// Fixed-amount form: the amount is subtracted, and any result not above 5 becomes
				// 0 before the priceStart floor below lifts it. Example: a cost of 8 minus 4
				// leaves 4, which becomes 0 and then priceStart.
				costB1WithDiscount = (costB1 - discountValue) > 5 ? (costB1 - discountValue) : 0;
				costB2WithDiscount = (costB2 - discountValue) > 5 ? (costB2 - discountValue) : 0;
			}
		} catch (Exception e) {
			Log.e(TAG, "erro inesperado", e);
		}

		// Discounted costs never fall below the starting fare.
		if (costB1WithDiscount != null && costB2WithDiscount != null) {
			costB1WithDiscount = costB1WithDiscount < priceStart ? priceStart : costB1WithDiscount;
			costB2WithDiscount = costB2WithDiscount < priceStart ? priceStart : costB2WithDiscount;
		}
	}

	/**
	 * Precisa ser chamado depois de calculate()
	 */
	public String formatResult(Date horario) throws Exception {
		StringBuilder sb = new StringBuilder();

		// This is the cost of whichever rate isB1() selects, already raised to costMin.
		Double valueB1 = getCost(false);
		// Holds the discounted cost of the rate isB1() selects; whether it is present decides
		// between the one-line and two-line layout.
		Double valueB1ComDesconto = isB1() ? costB1WithDiscount : costB2WithDiscount;
		if (hasDiscount && valueB1ComDesconto != null) {
			sb.append("Sem desconto: ").append(formatCurrency(valueB1)).append("\n");
			sb.append("Com desconto: ").append(formatCurrency(getCost(true)));
		} else {
			sb.append("Valor: ").append(formatCurrency(valueB1));
		}

		return sb.toString();
	}

	/**
	 * Returns the active rate's cost, with the discount applied if requested, and never below
	 * costMin. When costMinWithDiscount is set, the discount applies only if the base cost exceeds
	 * that minimum, and it cannot push the cost below it. Example: a base of 30, a discounted 20
	 * and a minimum of 25 give 25, while a base of 20 stays 20. Without that minimum the
	 * discounted value simply replaces the base. In the last step, a result of 12 with costMin 15
	 * returns 15.
	 */
	public Double getCost(boolean isPreferredAddress) {
		boolean isB1 = isB1();
		double result = isB1 ? costB1 : costB2;

		if (isPreferredAddress && hasDiscount) {
			Double resultWithDiscount = isB1 ? costB1WithDiscount : costB2WithDiscount;
			if (resultWithDiscount != null) {
				if (LangUtil.valueOrElse(costMinWithDiscount, 0.0) > 0) {
					if (result > costMinWithDiscount) {
						result = resultWithDiscount > costMinWithDiscount ? resultWithDiscount : costMinWithDiscount;
					}
				} else {
					result = resultWithDiscount;
				}
			}
		}

		if (costMin == null) {
			return result;
		} else {
			return result > costMin ? result : costMin;
		}
	}

	private String formatCurrency(double value) {
		// The pt-BR locale makes the decimal separator a comma, and the currency text from
		// resources is placed in front, so 27.5 is shown as that prefix followed by 27,50.
		return String.format(new Locale("pt", "BR"), TaxifoneClientApplication.getContext().getResources().getString(R.string.RS) + "%.2f", value);
	}

	private double applyRateFactor(double value, double factor) {
		return value * factor;
	}

	private double roundUp(double x, double f) {
		return f * Math.ceil(x / f);
	}

	private double roundUp(double x) {
		return Math.ceil(x);
	}

	private double parseDiscountValue(String discountValueString) {
		try {
			// Null or empty text counts as 0, and any parse failure also returns 0, so callers
			// treat both as no discount.
			discountValueString = StringUtils.isNullOrEmpty(discountValueString) ? "0" : discountValueString;
			// Removes both the percent sign and the currency text, so either discount form parses
			// to its bare number.
			return Double.parseDouble(discountValueString.replace("%", "").replace(TaxifoneClientApplication.getContext().getResources().getString(R.string.RS), ""));
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Returns dateBase's calendar day with the donor's hour and minute and zeroed seconds, using
	 * the device's default time zone.
	 */
	private Date createDateCopyingHourAndMinute(Date dateDonorHourAndMinute, Date dateBase) {
		Calendar donorCalendar = Calendar.getInstance();
		donorCalendar.setTime(dateDonorHourAndMinute);

		Calendar c = Calendar.getInstance();
		c.setTime(dateBase);
		c.set(Calendar.HOUR_OF_DAY, donorCalendar.get(Calendar.HOUR_OF_DAY));
		c.set(Calendar.MINUTE, donorCalendar.get(Calendar.MINUTE));
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	private boolean isDateHourAndMinuteEqualTo(Date date, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c.get(Calendar.HOUR_OF_DAY) == hour && c.get(Calendar.MINUTE) == minute;
	}


	// todo refatorar este método que está muito gigante
	public boolean isB1() {
		// se nulo, retorna o padrao
		if (requestDate == null) {
			return true;
		}

		// get request date calendar
		Calendar calRequestDate = Calendar.getInstance();
		calRequestDate.setTime(requestDate);
		// Sunday always uses B2, Saturday uses its own B1 window, and the other days use the
		// window built from b1StartTime and b2StartTime.
		int requestDayOfWeek = calRequestDate.get(Calendar.DAY_OF_WEEK);

		if (requestDayOfWeek == Calendar.SUNDAY) {
			return false;
		}

		if (requestDayOfWeek == Calendar.SATURDAY) {
			// The Saturday window includes both ends, and b1StartTimeSaturday and
			// b1EndTimeSaturday must be set before a Saturday request is checked. Example: a
			// window of 08:00 to 14:00 puts a request at exactly 14:00 in B1 and one at 14:01 in
			// B2.
			Date b1StartSaturday = createDateCopyingHourAndMinute(b1StartTimeSaturday, requestDate);
			Date b1EndSaturday = createDateCopyingHourAndMinute(b1EndTimeSaturday, requestDate);

			// se b1StartSaturday e b1EndSaturday forem ambos 00:00, retorna b2
			if (isDateHourAndMinuteEqualTo(b1StartSaturday, 0, 0) && isDateHourAndMinuteEqualTo(b1EndSaturday, 0, 0)) {
				return false;
			}

			// se requestDate < b1StartSaturday ou requestDate > b1EndSaturday, retorna b2
			return !(requestDate.getTime() < b1StartSaturday.getTime() || requestDate.getTime() > b1EndSaturday.getTime());
		}

		// b1StartCalendar
		Calendar calB1Start = Calendar.getInstance();
		calB1Start.setTime(b1StartTime);

		// b2StartCalendar
		Calendar calB2Start = Calendar.getInstance();
		calB2Start.setTime(b2StartTime);

		Date b1StartDate, b1EndDate;

		// When both times come from the string setters they share the same day, so before()
		// compares times of day. Example: B1 at 06:00 and B2 at 20:00 make B1 run from 06:00 to
		// 19:59:59.999 on the request day.
		if (b1StartTime.before(b2StartTime)) {
			// todo verificar isto
			calRequestDate.setTime(requestDate);
			calRequestDate.set(Calendar.HOUR_OF_DAY, calB1Start.get(Calendar.HOUR_OF_DAY));
			calRequestDate.set(Calendar.MINUTE, calB1Start.get(Calendar.MINUTE));
			calRequestDate.set(Calendar.SECOND, 0);
			calRequestDate.set(Calendar.MILLISECOND, 0);
			b1StartDate = calRequestDate.getTime();

			calRequestDate.setTime(requestDate);
			calRequestDate.set(Calendar.HOUR_OF_DAY, calB2Start.get(Calendar.HOUR_OF_DAY));
			calRequestDate.set(Calendar.MINUTE, calB2Start.get(Calendar.MINUTE));
			calRequestDate.set(Calendar.SECOND, 0);
			calRequestDate.set(Calendar.MILLISECOND, 0);
			// Ending 1 ms before B2 starts lets the inclusive comparison below treat B2's starting
			// instant as B2.
			calRequestDate.add(Calendar.MILLISECOND, -1);
			b1EndDate = calRequestDate.getTime();

		} else {
			// b1 termina no dia seguinte
			calRequestDate.setTime(requestDate);
			calRequestDate.set(Calendar.HOUR_OF_DAY, calB1Start.get(Calendar.HOUR_OF_DAY));
			calRequestDate.set(Calendar.MINUTE, calB1Start.get(Calendar.MINUTE));
			calRequestDate.set(Calendar.SECOND, 0);
			calRequestDate.set(Calendar.MILLISECOND, 0);
			b1StartDate = calRequestDate.getTime();

			// A request after midnight but before B2 starts is in the B1 begun the evening before.
			if (requestDate.getTime() < createDateCopyingHourAndMinute(b2StartTime, requestDate).getTime()) {
				return true;
			}

			calRequestDate.setTime(requestDate);
			// When B1 starts at or after B2, B1 is treated as ending 1 ms before B2 starts on the
			// next day.
			calRequestDate.add(Calendar.DATE, 1);
			calRequestDate.set(Calendar.HOUR_OF_DAY, calB2Start.get(Calendar.HOUR_OF_DAY));
			calRequestDate.set(Calendar.MINUTE, calB2Start.get(Calendar.MINUTE));
			calRequestDate.set(Calendar.SECOND, 0);
			calRequestDate.set(Calendar.MILLISECOND, 0);
			calRequestDate.add(Calendar.MILLISECOND, -1);
			b1EndDate = calRequestDate.getTime();
		}

		// Example with B1 at 22:00 and B2 at 06:00: a 03:00 request already returned true above. A
		// 10:00 request falls before 22:00 and is B2. A 23:00 request lies between 22:00 and
		// 05:59:59.999 of the next day and is B1.
		if (requestDate.getTime() < b1StartDate.getTime() || requestDate.getTime() > b1EndDate.getTime()) {
			return false;
		} else {
			return true;
		}
	}

	private Date parseTimeString(String timeString, String defaultTime) throws ParseException {
		timeString = timeString == null ? defaultTime : timeString;
		// The "HH:mm" pattern also accepts single-digit hours such as the "6:00" default; the
		// result is that time on the formatter's fixed base day in the default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		return sdf.parse(timeString);
	}

	public void setB1StartTime(String b1StartTime) throws ParseException {
		// Null falls back to 06:00. The other string setters default B2 to 20:00 and both Saturday
		// bounds to 00:00, which makes Saturday B2 all day.
		this.b1StartTime = parseTimeString(b1StartTime, "6:00");
	}

	public void setB2StartTime(String b2StartTime) throws ParseException {
		this.b2StartTime = parseTimeString(b2StartTime, "20:00");
	}

	public void setB1StartTimeSaturday(String b1StartTimeSaturday) throws ParseException {
		this.b1StartTimeSaturday = parseTimeString(b1StartTimeSaturday, "0:00");
	}

	public void setB1EndTimeSaturday(String b1EndTimeSaturday) throws ParseException {
		this.b1EndTimeSaturday = parseTimeString(b1EndTimeSaturday, "0:00");
	}

	public void setPriceStart(double priceStart) {
		this.priceStart = priceStart;
	}

	public void setPriceKmB1(double priceKmB1) {
		this.priceKmB1 = priceKmB1;
	}

	public void setPriceKmB2(double priceKmB2) {
		this.priceKmB2 = priceKmB2;
	}

	public void setDistanceInKm(double distanceInKm) {
		this.distanceInKm = distanceInKm;
	}

	public void setRateFactor(double rateFactor) {
		this.rateFactor = rateFactor;
	}

	public boolean isHasDiscount() {
		return hasDiscount;
	}

	public void setHasDiscount(boolean hasDiscount) {
		this.hasDiscount = hasDiscount;
	}

	public void setDiscountValueString(String discountValueString) {
		this.discountValueString = discountValueString;
	}

	/**
	 * The Date overloads store the value unparsed. Saturday checks use only its hour and minute,
	 * but the weekday before() check compares the full dates.
	 */
	public void setB1StartTime(Date b1StartTime) {
		this.b1StartTime = b1StartTime;
	}

	public void setB2StartTime(Date b2StartTime) {
		this.b2StartTime = b2StartTime;
	}

	public void setB1StartTimeSaturday(Date b1StartTimeSaturday) {
		this.b1StartTimeSaturday = b1StartTimeSaturday;
	}

	public void setB1EndTimeSaturday(Date b1EndTimeSaturday) {
		this.b1EndTimeSaturday = b1EndTimeSaturday;
	}

	public String formatDiscountValue(Locale locale) {
		if (StringUtils.isNullOrEmpty(discountValueString)) {
			return "";
		}

		// Portuguese locales get a decimal comma, so "2.5%" shows as "2,5%"; other locales get the
		// stored text unchanged.
		if (locale.getLanguage().equals(new Locale("pt").getLanguage())) {
			return discountValueString.replace(".", ",");
		} else {
			return discountValueString;
		}
	}

	public void setCostMin(Double costMin) {
		this.costMin = costMin;
	}

	public void setCostMinWithDiscount(Double costMinWithDiscount) {
		this.costMinWithDiscount = costMinWithDiscount;
	}

	public void setPriceTable(List<PriceTableItem> priceTableItems) {
		this.priceTableItems = priceTableItems;
	}

	public double getPriceKmB1() {
		return priceKmB1;
	}

	public double getPriceKmB2() {
		return priceKmB2;
	}

	public void setRequestDate(Date requestDate) {
		this.requestDate = requestDate;
	}

	public String getDiscountValueString() {
		return discountValueString;
	}
}
