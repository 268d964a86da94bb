/*
 * Holds prices given up front instead of computing them. A non-empty discount string turns the
 * discount on, and getCost then picks costMinWithDiscount or costMin by its flag; with no discount
 * string, getCost always returns costMin.
 */
package br.com.renrabex.taxifonecliente.service;

import br.com.renrabex.taxifonecliente.util.StringUtils;

public class DummyPriceCalculator extends PriceCalculator {

    public DummyPriceCalculator() {

    }

    public DummyPriceCalculator(Double costMin, Double costMinWithDiscount, String discountValueString) {
        this.costMin = costMin;
        this.costMinWithDiscount = costMinWithDiscount;
        this.discountValueString = discountValueString;
    }

    @Override
    public boolean isHasDiscount() {
        return !StringUtils.isNullOrEmpty(discountValueString);
    }

    /**
     * Sempre retornar preço mínimo
     */
    @Override
    public Double getCost(boolean hasDiscount) {
        if(isHasDiscount()) {
            return hasDiscount ? this.costMinWithDiscount : this.costMin;
        }
        return this.costMin;
    }
}
