/*
 * Maps each element of a status reply onto a String field and hands it back through a plain
 * getter, without parsing or checking it. The root is not strict, so elements not listed here are
 * skipped. Every element is optional, so a missing one leaves its field null. The only getter that
 * converts is showAlreadyEmbarked, which turns the text into a boolean. Callers parse coordinates
 * and prices themselves and must handle null for any of them.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Progress of the current ride. ride_status is ABERTA (looking for a taxi), ENCAMINHADA (a taxi
 * is on its way), INICIADA (on board), AVALIAR (finished, to be rated), CONCLUIDA, CANCELADA or
 * FECHAR; coordinates and prices are plain decimal text.
 */
@Root(name = "response", strict = false)
public class TaxiStatusResponse extends GenericResponse {

    @Element(name = "code", required = false)
    private String code;

    @Element(name = "companyid", required = false)
    private String companyId;

    @Element(name = "coop", required = false)
    private String coop;

    @Element(name = "destination", required = false)
    private String destination;

    @Element(name = "discount2", required = false)
    private String discount2;

    @Element(name = "label_status", required = false)
    private String labelStatus;

    /**
     * Destination, passenger and taxi positions arrive as separate latitude and longitude texts.
     * Parse each pair together, because either half may be null on its own.
     */
    @Element(name = "lat_destination", required = false)
    private String latDestination;

    @Element(name = "lng_destination", required = false)
    private String lngDestination;

    @Element(name = "lat_passenger", required = false)
    private String latPassenger;

    @Element(name = "lng_passenger", required = false)
    private String lngPassenger;

    @Element(name = "lat_taxi", required = false)
    private String latTaxi;

    @Element(name = "lng_taxi", required = false)
    private String lngTaxi;

    @Element(name = "model", required = false)
    private String model;

    /**
     * The element name starts with a capital M, and Simple XML matches element names by case, so a
     * reply with msg_client would leave this null.
     */
    @Element(name = "Msg_client", required = false)
    private String msgClient;

    /**
     * The name and phone pairs for nome_cooperativa and nome_motorista are free text, and each
     * half may be missing on its own.
     */
    @Element(name = "nome_cooperativa", required = false)
    private String nomeCooperativa;

    @Element(name = "phone_cooperativa", required = false)
    private String phoneCooperativa;

    @Element(name = "nome_motorista", required = false)
    private String nomeMotorista;

    @Element(name = "phone_motorista", required = false)
    private String phoneMotorista;

    @Element(name = "obs", required = false)
    private String obs;

    @Element(name = "prefix", required = false)
    private String prefix;

    /**
     * The three price texts are read separately and nothing here relates them to each other. Any
     * of them may be null.
     */
    @Element(name = "price_gross", required = false)
    private String priceGross;

    @Element(name = "price_discount", required = false)
    private String priceDiscount;

    @Element(name = "price_total", required = false)
    private String priceTotal;

    /**
     * Kept as raw text, so a status outside the list in the class comment is still stored
     * unchanged for callers to compare.
     */
    @Element(name = "ride_status", required = false)
    private String rideStatus;

    @Element(name = "title", required = false)
    private String title;

    /** "1" when the passenger may tell that he is already in the taxi. */
    @Element(name = "show_already_embarked", required = false)
    private String showAlreadyEmbarked;

    public String getCode() {
        return code;
    }

    public String getCompanyId() {
        return companyId;
    }

    public String getCoop() {
        return coop;
    }

    public String getDestination() {
        return destination;
    }

    public String getDiscount2() {
        return discount2;
    }

    public String getLabelStatus() {
        return labelStatus;
    }

    public String getLatDestination() {
        return latDestination;
    }

    public String getLngDestination() {
        return lngDestination;
    }

    public String getLatPassenger() {
        return latPassenger;
    }

    public String getLngPassenger() {
        return lngPassenger;
    }

    public String getLatTaxi() {
        return latTaxi;
    }

    public String getLngTaxi() {
        return lngTaxi;
    }

    public String getModel() {
        return model;
    }

    public String getMsgClient() {
        return msgClient;
    }

    public String getNomeCooperativa() {
        return nomeCooperativa;
    }

    public String getPhoneCooperativa() {
        return phoneCooperativa;
    }

    public String getNomeMotorista() {
        return nomeMotorista;
    }

    public String getPhoneMotorista() {
        return phoneMotorista;
    }

    public String getObs() {
        return obs;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getPriceGross() {
        return priceGross;
    }

    public String getPriceDiscount() {
        return priceDiscount;
    }

    public String getPriceTotal() {
        return priceTotal;
    }

    public String getRideStatus() {
        return rideStatus;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Only the exact text "1" gives true; "true", " 1" and a missing element all give false.
     */
    public boolean showAlreadyEmbarked() {
        return "1".equals(showAlreadyEmbarked);
    }
}
