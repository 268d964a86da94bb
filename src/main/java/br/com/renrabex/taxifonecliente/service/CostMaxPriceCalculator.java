package br.com.renrabex.taxifonecliente.service;

import java.util.Locale;

/**
 * Uses the minimum cost as the discounted price and the maximum as the full price.
 */
public class CostMaxPriceCalculator extends PriceCalculator {
    private Double costMax;

    @Override
    public boolean isHasDiscount() {
        // Counts as discounted only when both bounds are present; otherwise the minimum alone is
        // returned.
        return costMin != null && costMax != null;
    }

    @Override
    public Double getCost(boolean hasDiscount) {
        if(isHasDiscount()) {
            return hasDiscount ? this.costMin : this.costMax;
        }
        return this.costMin;
    }

    /**
     * The minimum is the discounted price, so its gap to the maximum, as a percentage of the
     * maximum, is the discount that makes a price read as a range. For example, 20 and 30 give "33%".
     */
    @Override
    public String getDiscountValueString() {
        return isHasDiscount() ? String.format(Locale.US, "%.0f%%", (costMax - costMin) * 100 / costMax) : null;
    }

    public void setCostMax(Double costMax) {
        this.costMax = costMax;
    }
}
