/*
 * Groups the price entries of a route with their price type, a fixed flag and a discount
 * configuration, and filters those entries by customer kind. Setters return this for chaining.
 */
package br.com.renrabex.taxifonecliente.valueobject;

import br.com.renrabex.taxifonecliente.util.StringUtils;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class RoutePrice implements Serializable {

    private RoutePriceType type;
    private List<RoutePriceValue> values;
    private boolean fixed;
    private RouteDiscountConf discountConfig;

    public RouteDiscountConf getDiscountConfig() {
        return discountConfig;
    }

    public RoutePrice setDiscountConfig(RouteDiscountConf discountConfig) {
        this.discountConfig = discountConfig;
        return this;
    }

    public boolean isFixed() {
        return fixed;
    }

    public RoutePrice setFixed(boolean fixed) {
        this.fixed = fixed;
        return this;
    }

    /**
     * Returns an empty list when there are no values, the whole stored list when kind is null or
     * empty, and otherwise a new list of the entries whose kind matches or is blank. The words
     * particular and empresa are turned into the codes p and c, the same codes as
     * RoutePriceValue.KIND_PARTICULAR and KIND_COMPANY. For example, kind empresa keeps entries
     * with kind c or no kind and drops entries with kind p.
     */
    public List<RoutePriceValue> getValues(String kind) {
        if (values == null || values.isEmpty()) {
            return Collections.emptyList();
        }
        if (StringUtils.isNullOrEmpty(kind)) {
            return values;
        }
        //fixme fix isso aqui para não ser harcoded
        if ("particular".equals(kind)) {
            kind = "p";
        } else if ("empresa".equals(kind)) {
            kind = "c";
        }
        // A final copy is needed because the lambda cannot capture kind after it has been
        // reassigned.
        final String k = kind;
        return Stream.of(values)
                .filter(value -> StringUtils.isNullOrEmpty(value.getKind()) || k.equals(value.getKind()))
                .collect(Collectors.toList());
    }

    public RoutePrice setValues(List<RoutePriceValue> values) {
        this.values = values;
        return this;
    }

    public RoutePriceType getType() {
        return type;
    }

    public RoutePrice setType(RoutePriceType type) {
        this.type = type;
        return this;
    }

}
