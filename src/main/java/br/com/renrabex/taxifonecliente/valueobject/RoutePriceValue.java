/*
 * Holds one priced option of a route: its type, label, full and discounted price, a discount kept
 * as text such as a percentage, the step used to build discount choices, the customer kind and a
 * tip flag. Parsing of the discount is left to RidePrice, so a discount counts only when it parses
 * to a number above zero once percent signs are removed.
 */
package br.com.renrabex.taxifonecliente.valueobject;

import br.com.renrabex.taxifonecliente.util.StringUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RoutePriceValue implements Serializable{

    /**
     * Codes compared against kind. RoutePrice.getValues maps the words particular and empresa to
     * these codes.
     */
    public static final String KIND_PARTICULAR = "p";
    public static final String KIND_COMPANY = "c";

    private String type = "";
    private String label = "";
    private BigDecimal price;
    private BigDecimal priceWithDiscount;
    private String discount;
    private Double discountStep;
    private String kind;
    private Boolean hasTip;

    /**
     * Builds the ladder of discount values a user can pick: zero, then each multiple of
     * discountStep that is below the discount, then the discount itself. For discount "10%" and
     * step 3.0 the result is 0, 3, 6, 9, 10. For "9%" and step 3.0 the result is 0, 3, 6, 9 with
     * no repeat, because the loop stops as soon as a step is no longer below the discount.
     */
    public List<Double> getDiscountSteps() {

        if (StringUtils.isNullOrEmpty(discount) || discountStep == null || discountStep <= 0) {
            return Collections.emptyList();
        }

        List<Double> steps = new ArrayList<>();
        double step = 0;
        steps.add(step);

        // A discount text that does not parse to a positive number, such as "0%", gives an empty
        // list and not a list holding only zero.
        if (!hasDiscount()) {
            return Collections.emptyList();
        }

        // This local holds the parsed number and hides the text field of the same name.
        Double discount = getDiscountValue();

        // A step of zero or less never reaches the discount, so it is rejected above.
        while ((step = step + discountStep) < discount) {
            steps.add(step);
        }

        steps.add(discount);

        return steps;
        
    }

    public boolean hasDiscount() {
        return RidePrice.isDiscountValid(discount);
    }

    public double getDiscountValue() {
        return RidePrice.parseDiscountString(discount);
    }

    public String getType() {
        return type;
    }

    public RoutePriceValue setType(String type) {
        this.type = type;
        return this;
    }

    public String getLabel() {
        return label;
    }

    public RoutePriceValue setLabel(String label) {
        this.label = label;
        return this;
    }

    public String getDiscount() {
        return discount;
    }

    public RoutePriceValue setDiscount(String discount) {
        this.discount = discount;
        return this;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public RoutePriceValue setPrice(BigDecimal price) {
        this.price = price;
        return this;
     }

    public BigDecimal getPriceWithDiscount() {
        return priceWithDiscount;
     }

    public RoutePriceValue setPriceWithDiscount(BigDecimal priceWithDiscount) {
        this.priceWithDiscount = priceWithDiscount;
        return this;
    }

    public Double getDiscountStep() {
        return discountStep;
    }

    public void setDiscountStep(Double discountStep) {
        this.discountStep = discountStep;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public Boolean gethasTip() {
        return hasTip;
    }

    public void sethasTip(Boolean hasTip) {
        this.hasTip = hasTip;
    }
}
