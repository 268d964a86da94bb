package br.com.renrabex.taxifonecliente.remote.model;

import br.com.renrabex.taxifonecliente.util.StringUtils;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import java.io.Serializable;

/**
 * Fares of a city from the fare lookup service. Flags are "1"/"0" (or "true"/"false"); amounts are
 * plain decimal text and may be missing.
 */
@Root(name = "response", strict = false)
public class ValorBandeiradaResponse implements Serializable {

    /**
     * Checked through isErro; a missing element counts as no error.
     */
    @Element(name = "erro", required = false)
    private String erro;

    /** Whether the service holds fares for the city. */
    @Element(name = "tem_cadastro", required = false)
    private String temCadastro;

    /** Starting fare. */
    @Element(name = "valor_bandeirada", required = false)
    private String valorBandeirada;

    /** Per km, tariff 1. */
    @Element(name = "valor_km_b1", required = false)
    private String valorKmB1;

    /** Per km, tariff 2. */
    @Element(name = "valor_km_b2", required = false)
    private String valorKmB2;

    /** Distance from which the per km fares below apply. */
    @Element(name = "valor_acima_de_km", required = false)
    private String valorAcimaDeKm;

    /**
     * Per km fares for tariff 1 and tariff 2 beyond the distance in valor_acima_de_km.
     */
    @Element(name = "valor_km_b1_acima_de", required = false)
    private String valorKmB1AcimaDe;

    @Element(name = "valor_km_b2_acima_de", required = false)
    private String valorKmB2AcimaDe;

    @Element(name = "valor_moto_bandeirada", required = false)
    private String valorMotoBandeirada;

    @Element(name = "valor_moto_km_b1", required = false)
    private String valorMotoKmB1;

    public boolean isErro() {
        return isTrue(erro);
    }

    public boolean temCadastro() {
        return isTrue(temCadastro);
    }

    public Double getValorBandeirada() {
        return toDouble(valorBandeirada);
    }

    public Double getValorKmB1() {
        return toDouble(valorKmB1);
    }

    public Double getValorKmB2() {
        return toDouble(valorKmB2);
    }

    public Double getValorAcimaDeKm() {
        return toDouble(valorAcimaDeKm);
    }

    public Double getValorKmB1AcimaDe() {
        return toDouble(valorKmB1AcimaDe);
    }

    public Double getValorKmB2AcimaDe() {
        return toDouble(valorKmB2AcimaDe);
    }

    public Double getValorMotoBandeirada() {
        return toDouble(valorMotoBandeirada);
    }

    public Double getValorMotoKmB1() {
        return toDouble(valorMotoKmB1);
    }

    /**
     * Trims before comparing, so " 1 " and "TRUE" count as true. Null, "0", "false" and any other
     * text count as false.
     */
    private static boolean isTrue(String value) {
        return value != null && (value.trim().equals("1") || value.trim().equalsIgnoreCase("true"));
    }

    /**
     * Returns null instead of throwing. Empty or missing text gives null. "12,50" becomes 12.5
     * once the comma is turned into a dot. "abc" fails to parse and also gives null. Callers must
     * check for null before unboxing.
     */
    private static Double toDouble(String value) {
        if (StringUtils.isNullOrEmpty(value)) {
            return null;
        }
        try {
            return Double.valueOf(value.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
