package br.com.renrabex.taxifonecliente.remote.model;

import android.text.TextUtils;

import br.com.renrabex.taxifonecliente.remote.util.DateFormatUtil;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A ride of the history or of the bookings (a "taxi" entry of the list), and the detail of one
 * ride (the whole reply of the status method). Dates come as yyyyMMddHHmm, amounts as plain decimal
 * text.
 */
@Root(name = "response", strict = false)
public class AgendaItem implements Serializable {

    @Element(name = "status", required = false)
    private String status;

    @Element(name = "code", required = false)
    private String code;

    @Element(name = "taxi_id", required = false)
    private String taxiId;

    @Element(name = "date", required = false)
    private String date;

    @Element(name = "date_scheduled", required = false)
    private String dateScheduled;

    @Element(name = "address", required = false)
    private String address;

    @Element(name = "number", required = false)
    private String addressNumber;

    @Element(name = "district", required = false)
    private String district;

    @Element(name = "city", required = false)
    private String city;

    @Element(name = "state", required = false)
    private String state;

    @Element(name = "destination", required = false)
    private String destination;

    @Element(name = "price", required = false)
    private String price;

    @Element(name = "discount", required = false)
    private String discount;

    @Element(name = "discount2", required = false)
    private String discount2;

    @Element(name = "final_price", required = false)
    private String finalPrice;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTaxiId() {
        return taxiId;
    }

    /** Status and code, e.g. "CANCELADA - 153595". */
    public String getStatusCode() {
        return StringUtils.isNullOrEmpty(code) ? status : status + " - " + code;
    }

    /** The date the ride was requested, as dd/MM/yyyy HH:mm. */
    public String getDateFormated() {
        return formatDate(date);
    }

    /** The date the ride is booked for, or null when it is not a booking. */
    public String getScheduleDate() {
        return StringUtils.isNullOrEmpty(dateScheduled) ? null : dateScheduled;
    }

    public String getScheduleDateFormated() {
        return formatDate(dateScheduled);
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAddressNumber(String addressNumber) {
        this.addressNumber = addressNumber;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /** Address, district, city and state, e.g. "RUA MODELO, 10 - JARDIM EXEMPLO - MARILIA/SP". */
    public String getFullAddress() {
        List<String> parts = new ArrayList<>();
        String street = address;
        // The number is added only when the address text does not carry it already.
        if (StringUtils.isNotNullOrEmpty(street) && StringUtils.isNotNullOrEmpty(addressNumber) && !street.contains(addressNumber)) {
            street += ", " + addressNumber;
        }
        if (StringUtils.isNotNullOrEmpty(street)) {
            parts.add(street);
        }
        if (StringUtils.isNotNullOrEmpty(district)) {
            parts.add(district);
        }
        String cityAndState = StringUtils.isNullOrEmpty(state) ? city
                : StringUtils.isNullOrEmpty(city) ? state : city + "/" + state;
        if (StringUtils.isNotNullOrEmpty(cityAndState)) {
            parts.add(cityAndState);
        }
        return TextUtils.join(" - ", parts);
    }

    public String getDestination() {
        return destination;
    }

    public Double getPrice() {
        return toDouble(price);
    }

    public Double getDiscount() {
        return toDouble(discount);
    }

    public Double getDiscount2() {
        return toDouble(discount2);
    }

    public Double getFinalPrice() {
        return toDouble(finalPrice);
    }

    private static String formatDate(String value) {
        if (StringUtils.isNullOrEmpty(value)) {
            return "";
        }
        Date parsed = DateFormatUtil.strToDate(value);
        return parsed != null ? DateFormatUtil.dateToStrHuman(parsed) : value;
    }

    /** The amount, or null when the text is empty or not a plain number (e.g. "30%"). */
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
