package br.com.renrabex.taxifonecliente.service;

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

    public void setCostMax(Double costMax) {
        this.costMax = costMax;
    }
}
