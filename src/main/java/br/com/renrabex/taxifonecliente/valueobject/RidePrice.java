package br.com.renrabex.taxifonecliente.valueobject;

import br.com.renrabex.taxifonecliente.util.StringUtils;

import java.math.BigDecimal;

/**
 * Representa preços relacionados a uma corrida.
 *
 * @see #getPriceTypeLabel nome do tipo de preço
 * @see #get() obter preço com desconto (caso haja)
 * @see #get(boolean) obter preço com ou sem desconto (caso haja)
 * @see #getValue() preço
 * @see #getWithDiscount() preço com desconto
 * @see #getVariation() variação do tipo de preço
 * @see #getDiscountStep() degrau do desconto
 */
public class RidePrice {

    private String priceTypeLabel;

    private BigDecimal value;
    private BigDecimal withDiscount;
    private String discountString;
    private Double discountStep;

    private String variation;

    public static String VARIATION_B1 = "b1";
    public static String VARIATION_B2 = "b2";

    public RidePrice(
            String priceTypeLabel,
            BigDecimal value, BigDecimal withDiscount, String discountString,
            Double discountStep, String variation
    ) {
        this.priceTypeLabel = priceTypeLabel;
        this.value = value;
        this.withDiscount = withDiscount;
        this.discountString = discountString;
        this.discountStep = discountStep;
        this.variation = variation;
    }

    /**
     * Strips every "%" and parses the rest, so "10%" gives 10.0; null, empty or unparseable text
     * gives 0.0 instead of throwing.
     */
    public static double parseDiscountString(String discount) {
        if (StringUtils.isNullOrEmpty(discount)) return 0.0;
        try {
            return Double.parseDouble(discount.replaceAll("%", ""));
        } catch (Exception ex) {
            return 0.0;
        }
    }

    /**
     * Zero or negative percentages count as no discount, so "0%" and "-5" are both invalid.
     */
    public static boolean isDiscountValid(String discountString) {
        return parseDiscountString(discountString) > 0.0;
    }

    public boolean hasDiscount() {
        return isDiscountValid(discountString);
    }

    /**
     * Falls back to the full value whenever the discount string does not parse to a positive
     * number, even if withDiscount is set.
     */
    public BigDecimal get() {
        return hasDiscount() ? withDiscount : value;
    }

    /**
     * The flag only matters when a valid discount exists; otherwise the full value is returned
     * either way.
     */
    public BigDecimal get(boolean withDiscount) {
        return hasDiscount() ? (withDiscount ? this.withDiscount : value) : value;
    }

    public BigDecimal getValue() {
        return value;
    }

    public BigDecimal getWithDiscount() {
        return withDiscount;
    }

    public String getDiscountString() {
        return discountString;
    }

    public String getVariation() { return variation; }

    public String getPriceTypeLabel() {
        return priceTypeLabel;
    }

    public Double getDiscountStep() {
        return discountStep;
    }
}
