/*
 * Maps six optional text elements of the reply for a ride origin. None is parsed here, so
 * numeric-looking values such as desconto_valor or fixed_price stay strings and may be null or
 * empty. The class applies nothing itself; callers compare each value with the config and decide
 * whether to replace it.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Discount and price settings that apply to a ride from this origin; each non-empty value
 * replaces the one from the config.
 */
@Root(name = "response", strict = false)
public class OriginNonStandardResponse extends GenericResponse {

    @Element(name = "desconto", required = false)
    private String desconto;

    @Element(name = "desconto_msg", required = false)
    private String descontoMsg;

    /**
     * Raw text: any numeric conversion, and handling for values that fail it, falls to the caller.
     */
    @Element(name = "desconto_valor", required = false)
    private String descontoValor;

    @Element(name = "fixed_price", required = false)
    private String fixedPrice;

    @Element(name = "ride_cost_descr_particular", required = false)
    private String rideCostDescrParticular;

    @Element(name = "ride_cost_descr_company", required = false)
    private String rideCostDescrCompany;

    public String getDesconto() {
        return desconto;
    }

    public String getDescontoMsg() {
        return descontoMsg;
    }

    public String getDescontoValor() {
        return descontoValor;
    }

    public String getFixedPrice() {
        return fixedPrice;
    }

    public String getRideCostDescrParticular() {
        return rideCostDescrParticular;
    }

    public String getRideCostDescrCompany() {
        return rideCostDescrCompany;
    }
}
