/*
 * Static helpers for payment handling. They recognise payment types from their strings and build
 * localized price and discount descriptions. They also reduce a car type's price values to a
 * minimum and maximum RidePrice. Each overload taking a RoutePriceValue returns false for null and
 * otherwise checks that value's type string.
 */
package br.com.renrabex.taxifonecliente.service;

import android.content.Context;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.LangUtil;
import br.com.renrabex.taxifonecliente.util.LocaleUtil;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.valueobject.RidePrice;
import br.com.renrabex.taxifonecliente.valueobject.RouteCarType;
import br.com.renrabex.taxifonecliente.valueobject.RouteDetails;
import br.com.renrabex.taxifonecliente.valueobject.RouteDiscountConf;
import br.com.renrabex.taxifonecliente.valueobject.RoutePriceType;
import br.com.renrabex.taxifonecliente.valueobject.RoutePriceValue;

import com.annimon.stream.Collectors;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

public class PaymentService {
    /**
     * Matching ignores case and accents, so "Cartão App" and "CREDIT-CARD" both count; null
     * matches none of the spellings only if StringUtils treats it so.
     */
    public static boolean isPaymentCreditCard(String payment) {
        return StringUtils.equalsIgnoreCaseAndAccents(payment, "cartao app")
                || StringUtils.equalsIgnoreCaseAndAccents(payment, "cartao de credito")
                || StringUtils.equalsIgnoreCaseAndAccents(payment, "card app")
                || StringUtils.equalsIgnoreCaseAndAccents(payment, "card-app")
                || StringUtils.equalsIgnoreCaseAndAccents(payment, "credit card")
                || StringUtils.equalsIgnoreCaseAndAccents(payment, "credit-card");
    }

    public static boolean isPaymentCreditCard(RoutePriceValue price) {
        if (price == null) {
            return false;
        }

        return isPaymentCreditCard(price.getType());
    }

    /**
     * Compares against the localized boleto and voucher strings, so the result follows the app's
     * language; payment must not be null.
     */
    public static boolean isPaymentBoleto(String payment, Context context) {
        String boleto = context.getResources().getString(R.string.boleto);
        String voucher = context.getResources().getString(R.string.voucher);

        return payment.equalsIgnoreCase(boleto) || payment.equalsIgnoreCase(voucher);
    }

    public static boolean isPaymentBoleto(RoutePriceValue price, Context context) {
        if (price == null) {
            return false;
        }

        return isPaymentBoleto(price.getType(), context);
    }

    public static boolean isPaymentPaypal(String payment) {
        // The literal comes first, so a null payment gives false.
        return "paypal".equalsIgnoreCase(payment);
    }

    public static boolean isPaymentPaypal(RoutePriceValue price) {
        if (price == null) {
            return false;
        }
        return isPaymentPaypal(price.getType());
    }

    public static boolean isPaymentEticket(String payment) {
        return "e-ticket".equalsIgnoreCase(payment);
    }

    public static boolean isPaymentEticket(RoutePriceValue price) {
        if (price == null) {
            return false;
        }
        return isPaymentEticket(price.getType());
    }

    public static boolean isCreditCardIpagTokenEnabled(ConfigResponse config) {
        // Both an iPag auth value and the card-token flag are required.
        return !StringUtils.isNullOrEmpty(config.getIpagAuth()) && config.useIpagCardToken();
    }

    public static String getPriceDescription(CallTaxiRequest callTaxiRequest) {
        // The request must have a car type with a price and price type.
        RoutePriceType routePriceType = callTaxiRequest.getRouteCarType().getPrice().getType();
        String priceDescription = "";

        // Only the request types particular and empresa pick a label; any other value gives an
        // empty string.
        if (!LangUtil.isNullOrEmpty(callTaxiRequest.getRequestType())) {
            if (callTaxiRequest.getRequestType().equals("particular")) {
                priceDescription = routePriceType.getLabelParticular();
            } else if (callTaxiRequest.getRequestType().equals("empresa")) {
                priceDescription = routePriceType.getLabelCompany();
            }
        }

        // The trailing space lets the result be prefixed directly to a price, e.g. a label Tarifa
        // becomes "Tarifa ".
        return !LangUtil.isNullOrEmpty(priceDescription) ? priceDescription + " " : "";
    }

    public static String formatDiscountValue(String discount, Context context) {
        Locale locale = LocaleUtil.getCurrent(context);

        boolean isPt = locale.getLanguage().equals(new Locale("pt").getLanguage());

        if (StringUtils.isNullOrEmpty(discount)) {
            return "";
        }

        // For a Portuguese locale the decimal mark becomes a comma, e.g. 10.5 becomes 10,5; other
        // locales keep the string as given.
        if (isPt) {
            discount = discount.replace(".", ",");
        }

        return discount;
    }

    public static String getDiscountDescription(boolean withDiscount, boolean withStepIndicator, String discount, RouteDiscountConf discountConf, Context context) {
        if (!RidePrice.isDiscountValid(discount)) {
            return "";
        }

        String discountDescription = "";

        // When withDiscount is true discountConf must not be null. The up-to prefix is used only
        // together with the step indicator, and it fills the first placeholder of
        // discount_description.
        if (withDiscount) {
            if (discountConf.isShowValue()) {
                if (withStepIndicator) {
                    discountDescription = context.getString(R.string.discount_description_up_to);
                }

                discount = formatDiscountValue(discount, context);
                discountDescription = context.getString(R.string.discount_description, discountDescription, discount);
            } else {
                discountDescription = context.getString(R.string.with_discount, discountDescription);
            }
        } else {
            // Without a discount the without-discount text appears only when discounting is
            // configured; otherwise the result is empty.
            if (discountConf != null) {
                discountDescription = context.getString(R.string.without_discount);
            }
        }

        return discountDescription;
    }

    public static RidePrice toRidePrice(RoutePriceValue price) {
        // The variation is always null here, unlike getMinAndMaxPriceOfCarType.
        return new RidePrice(price.getLabel(), price.getPrice(), price.getPriceWithDiscount(), price.getDiscount(), price.getDiscountStep(), null);
    }

    public static boolean hasDiscount(RouteDiscountConf discountConf, RoutePriceValue priceValue) {
        return discountConf != null && priceValue != null && priceValue.hasDiscount();
    }

    public static boolean showDiscountValue(RouteDiscountConf discountConf) {
        return discountConf != null && discountConf.isShowValue();
    }

    /**
     * Wrapping in Optional lets null discounts be compared as one value, e.g. [5, 5, null] gives
     * two distinct entries and false, while all-null gives true; an empty or null list gives
     * false.
     */
    public static boolean discountsAreTheSame(List<RoutePriceValue> values) {
        return values != null && !values.isEmpty() && Stream.of(values)
                .map(v -> Optional.ofNullable(v.getDiscount()))
                .collect(Collectors.toSet())
                .size() == 1;
    }

    /**
     * Sorts ascending by effective price, the discounted price when present and otherwise the list
     * price; the list must be non-empty.
     */
    public static RidePrice getMinAndMaxPriceOfCarType(RouteDetails routeDetails, RouteCarType routeCarType, String priceValueKind) {
        List<RoutePriceValue> priceValues = Stream.of(routeCarType.getPrice().getValues(priceValueKind))
                .sorted((pv1, pv2) -> {
                    if (pv1 != null && pv2 != null) {

                        BigDecimal pv1Price = pv1.getPriceWithDiscount() != null ? pv1.getPriceWithDiscount() :  pv1.getPrice();
                        BigDecimal pv2Price = pv2.getPriceWithDiscount() != null ? pv2.getPriceWithDiscount() :  pv2.getPrice();

                        return pv1Price.compareTo(pv2Price);
                    }

                    return 0;
                })
                .collect(Collectors.toList());

        // Example: A with price 30 and discounted 25, B with price 20 and no discount sort as B,
        // A; the minimum is 20 from B and the maximum is A's list price 30.
        RoutePriceValue minPriceValue = priceValues.get(0);
        BigDecimal minPrice = minPriceValue.getPriceWithDiscount() != null ? minPriceValue.getPriceWithDiscount() : minPriceValue.getPrice();
        RoutePriceValue maxPriceValue = priceValues.get(priceValues.size() - 1);
        BigDecimal maxPrice = maxPriceValue.getPrice();

        // The maximum goes in the price slot and the minimum in the discounted-price slot; label,
        // discount and step come from the cheapest value.
        return new RidePrice(minPriceValue.getLabel(), maxPrice, minPrice, minPriceValue.getDiscount(), minPriceValue.getDiscountStep(), routeDetails.getVariation());
    }

    public static boolean discountEnabled(RouteDiscountConf discountConf) {
        // Discounting counts as enabled whenever a configuration object exists.
        return discountConf != null;
    }
}
