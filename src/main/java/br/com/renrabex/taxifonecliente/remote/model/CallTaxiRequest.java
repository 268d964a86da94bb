/*
 * Ride request filled step by step through setters and flattened by getParams into one ordered
 * map, using the server's key names. The setters only store values; getParams is the only method
 * that reads every field. It formats the date, flags, distance and estimate into text. It also
 * puts some keys only when their source is set. Being Serializable, it keeps only plain fields of
 * the origin Address instead of the Address itself.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import android.location.Address;

import br.com.renrabex.taxifonecliente.service.AddressService;
import br.com.renrabex.taxifonecliente.valueobject.RouteCarType;
import br.com.renrabex.taxifonecliente.valueobject.RouteData;
import br.com.renrabex.taxifonecliente.valueobject.RoutePriceValue;

import com.google.gson.Gson;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A ride request as the user builds it on the call screens (passed between them as an extra) and
 * sends it. requestType is "particular" or "empresa" (billed to the user's company); a null date
 * asks for a taxi now, a date books one.
 */
public class CallTaxiRequest implements AndroidRequest, Serializable {

    // usuário
    private int seq;
    /**
     * User identity fields, sent first in getParams; version goes under "api_version".
     */
    private String email;
    private String password;
    private String version;
    private String re;
    private String cpf;
    private String name;
    private String mobile;

    // origem (Address não é Serializable: guarda só os campos)
    private String address;
    /**
     * Filled only by setOrigin; no other setter writes district.
     */
    private String district;
    private String city;
    private String state;
    /**
     * "lat,lng" text built by setOrigin, or null when the origin has no coordinates.
     */
    private String latLng;
    private String reference;

    private String destination;
    private String destinationLatLng;

    /**
     * Sent as yyyyMMddHHmm only when set; a null date leaves the key out of the map.
     */
    private Date date;
    private String carType;
    private String driverLanguage;
    /**
     * Starts at 1, so a request whose passenger count is never set sends 1.
     */
    private int passangers = 1;
    private int volumes;
    private boolean accessibility;
    private boolean airConditioner;
    private boolean taxiEspecial;
    private boolean taxiOpcional;
    /**
     * Insertion-ordered option map, sent as JSON text only when it has entries.
     */
    private LinkedHashMap<String, String> preferences = new LinkedHashMap<>();

    // empresa
    private String requestType;
    /**
     * These company fields are always put in the map, as null entries when unset, whatever
     * requestType holds.
     */
    private String companyId;
    private String companyName;
    private Long level1Id;
    private Long level2Id;
    private Long centroCustoUnidadeId;
    private Long centroCustoDepartamentoId;
    private String centroCusto;
    private String extra1;
    private String extra2;

    // pagamento
    private RoutePriceValue payment;
    /**
     * Serializing this request also needs CreditCardValues, RoutePriceValue and the other field
     * types to be Serializable.
     */
    private CreditCardValues creditCard;
    /**
     * The card alias, sent under "credit_card" separately from the card fields of creditCard.
     */
    private String creditCardOption;
    private String numeroBoleto;
    private String senhaEticket;
    private String paypalBillingAgreementId;
    private String paypalUserCpf;
    private String paypalCustomerId;
    private String paypalDeviceData;
    private String promoCode;
    private String coupon;
    /**
     * Three states: null while the user has not chosen, then true or false; getParams leaves the
     * key out while it is null.
     */
    private Boolean discount;
    private Double discountPercent;
    private String tip;

    // estimativa
    private RouteData routeData;
    private RouteCarType routeCarType;
    /**
     * Sent with one decimal, e.g. 12.36 becomes "12.4".
     */
    private Double routeDistanceInKm;
    private Integer routeTimeInMinutes;
    private ValorBandeiradaResponse valorBandeiradaResponse;
    /**
     * Sent with two decimals, e.g. 25.5 becomes "25.50".
     */
    private Double estimatedValue;

    /** The answer ("yes"/"no") to the question the server asked about this request. */
    private String answer;
    private String value;
    private String carID;

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setRe(String re) {
        this.re = re;
    }

    public String getCpf() {
        return cpf;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /** Takes the pickup point: street and number, district, city, state and coordinates. */
    public void setOrigin(Address origin) {
        // The origin is dereferenced at once, so it must not be null.
        this.address = AddressService.formatStreetAndNumber(origin);
        this.district = origin.getSubLocality();
        // The city comes from the sub-admin area, not from the locality; the state comes from the
        // admin area.
        this.city = origin.getSubAdminArea();
        this.state = origin.getAdminArea();
        // Both coordinates are needed; for example, -22.2 and -49.9 become "-22.2,-49.9".
        this.latLng = origin.hasLatitude() && origin.hasLongitude()
                ? origin.getLatitude() + "," + origin.getLongitude() : null;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    /** "lat,lng" */
    public void setDestinationLatLng(String destinationLatLng) {
        this.destinationLatLng = destinationLatLng;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getCarType() {
        return carType;
    }

    public void setCarType(String carType) {
        this.carType = carType;
    }

    public String getDriverLanguage() {
        return driverLanguage;
    }

    public void setDriverLanguage(String driverLanguage) {
        this.driverLanguage = driverLanguage;
    }

    public int getPassangers() {
        return passangers;
    }

    public int getVolumes() {
        return volumes;
    }

    public boolean isAccessibility() {
        return accessibility;
    }

    public boolean isAirConditioner() {
        return airConditioner;
    }

    public boolean isTaxiEspecial() {
        return taxiEspecial;
    }

    public boolean isTaxiOpcional() {
        return taxiOpcional;
    }

    public void setPassangers(int passangers) {
        this.passangers = passangers;
    }

    public void setVolumes(int volumes) {
        this.volumes = volumes;
    }

    public void setAccessibility(boolean accessibility) {
        this.accessibility = accessibility;
    }

    public void setAirConditioner(boolean airConditioner) {
        this.airConditioner = airConditioner;
    }

    public void setTaxiEspecial(boolean taxiEspecial) {
        this.taxiEspecial = taxiEspecial;
    }

    public void setTaxiOpcional(boolean taxiOpcional) {
        this.taxiOpcional = taxiOpcional;
    }

    /** The ride options of the car type chosen by the user, by option name. */
    public Map<String, String> getPreferences() {
        // Returns the field itself, not a copy, so entries changed through it show in getParams.
        return preferences;
    }

    public String getPreference(String name) {
        return preferences.get(name);
    }

    public void setPreference(String name, String value) {
        // Putting an existing name replaces its value and keeps its original position in the map.
        preferences.put(name, value);
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public Long getLevel1Id() {
        return level1Id;
    }

    public void setLevel1Id(Long level1Id) {
        this.level1Id = level1Id;
    }

    public Long getLevel2Id() {
        return level2Id;
    }

    public void setLevel2Id(Long level2Id) {
        this.level2Id = level2Id;
    }

    public Long getCentroCustoUnidadeId() {
        return centroCustoUnidadeId;
    }

    public void setCentroCustoUnidadeId(Long centroCustoUnidadeId) {
        this.centroCustoUnidadeId = centroCustoUnidadeId;
    }

    public Long getCentroCustoDepartamentoId() {
        return centroCustoDepartamentoId;
    }

    public void setCentroCustoDepartamentoId(Long centroCustoDepartamentoId) {
        this.centroCustoDepartamentoId = centroCustoDepartamentoId;
    }

    public String getCentroCusto() {
        return centroCusto;
    }

    public void setCentroCusto(String centroCusto) {
        this.centroCusto = centroCusto;
    }

    public String getExtra1() {
        return extra1;
    }

    public void setExtra1(String extra1) {
        this.extra1 = extra1;
    }

    public String getExtra2() {
        return extra2;
    }

    public void setExtra2(String extra2) {
        this.extra2 = extra2;
    }

    public RoutePriceValue getPayment() {
        return payment;
    }

    public void setPayment(RoutePriceValue payment) {
        this.payment = payment;
    }

    public CreditCardValues getCreditCard() {
        return creditCard;
    }

    public void setCreditCard(CreditCardValues creditCard) {
        this.creditCard = creditCard;
    }

    /** Alias of the chosen card, as listed to the user. */
    public String getCreditCardOption() {
        return creditCardOption;
    }

    public void setCreditCardOption(String creditCardOption) {
        this.creditCardOption = creditCardOption;
    }

    public String getNumeroBoleto() {
        return numeroBoleto;
    }

    public void setNumeroBoleto(String numeroBoleto) {
        this.numeroBoleto = numeroBoleto;
    }

    public String getSenhaEticket() {
        return senhaEticket;
    }

    public void setSenhaEticket(String senhaEticket) {
        this.senhaEticket = senhaEticket;
    }

    public void setPaypalBillingAgreementId(String paypalBillingAgreementId) {
        this.paypalBillingAgreementId = paypalBillingAgreementId;
    }

    public void setPaypalUserCpf(String paypalUserCpf) {
        this.paypalUserCpf = paypalUserCpf;
    }

    public void setPaypalCustomerId(String paypalCustomerId) {
        this.paypalCustomerId = paypalCustomerId;
    }

    public void setPaypalDeviceData(String paypalDeviceData) {
        this.paypalDeviceData = paypalDeviceData;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public void setCoupon(String coupon) {
        this.coupon = coupon;
    }

    /** Whether the user took the discount offered; null while he has not chosen. */
    public Boolean getDiscount() {
        return discount;
    }

    public void setDiscount(Boolean discount) {
        this.discount = discount;
    }

    public boolean withDiscount() {
        // A null choice counts as no discount.
        return Boolean.TRUE.equals(discount);
    }

    public Double getDiscountPercent() {
        return discountPercent;
    }

    public void setDiscountPercent(Double discountPercent) {
        this.discountPercent = discountPercent;
    }

    /** Tip in percent of the price. */
    public void setTip(String tip) {
        // Sent under "tip" as given, without any formatting.
        this.tip = tip;
    }

    public RouteData getRouteData() {
        return routeData;
    }

    public void setRouteData(RouteData routeData) {
        this.routeData = routeData;
    }

    public RouteCarType getRouteCarType() {
        return routeCarType;
    }

    public void setRouteCarType(RouteCarType routeCarType) {
        this.routeCarType = routeCarType;
    }

    public Double getRouteDistanceInKm() {
        return routeDistanceInKm;
    }

    public void setRouteDistanceInKm(Double routeDistanceInKm) {
        this.routeDistanceInKm = routeDistanceInKm;
    }

    public Integer getRouteTimeInMinutes() {
        return routeTimeInMinutes;
    }

    public void setRouteTimeInMinutes(Integer routeTimeInMinutes) {
        this.routeTimeInMinutes = routeTimeInMinutes;
    }

    public ValorBandeiradaResponse getValorBandeiradaResponse() {
        return valorBandeiradaResponse;
    }

    public void setValorBandeiradaResponse(ValorBandeiradaResponse valorBandeiradaResponse) {
        this.valorBandeiradaResponse = valorBandeiradaResponse;
    }

    public Double getEstimatedValue() {
        return estimatedValue;
    }

    public void setEstimatedValue(Double estimatedValue) {
        this.estimatedValue = estimatedValue;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setCarID(String carID) {
        this.carID = carID;
    }

    @Override
    public Map<String, Object> getParams() {
        // A new map each call; LinkedHashMap keeps the keys in the order they are put here, and
        // unset fields stay as keys with null values.
        Map<String, Object> params = new LinkedHashMap<>();
        // The int is boxed into an Integer; the key is always present.
        params.put("seq", seq);
        params.put("api_version", version);
        params.put("email", email);
        params.put("password", password);
        params.put("name", name);
        params.put("mobile", mobile);
        params.put("cpf", cpf);
        params.put("re", re);

        params.put("address", address);
        params.put("district", district);
        params.put("city", city);
        params.put("state", state);
        params.put("latlng", latLng);
        params.put("reference", reference);
        params.put("destination", destination);
        params.put("destination_latlng", destinationLatLng);

        if (date != null) {
            // Locale.US keeps the digits ASCII, and the text is the date in the device's default
            // time zone as twelve digits.
            params.put("date", new SimpleDateFormat("yyyyMMddHHmm", Locale.US).format(date));
        }
        params.put("car_type", carType);
        // Only the type of the estimate's car type is sent, and only when one is set.
        if (routeCarType != null) {
            params.put("route_car_type", routeCarType.getType());
        }
        params.put("driver_language", driverLanguage);
        // The key is spelled "passengers", unlike the field.
        params.put("passengers", passangers);
        params.put("volumes", volumes);
        // Booleans go out as "1" or "0" text through flag.
        params.put("accessibility", flag(accessibility));
        params.put("air_conditioner", flag(airConditioner));
        params.put("taxi_especial", flag(taxiEspecial));
        params.put("taxi_opcional", flag(taxiOpcional));
        if (!preferences.isEmpty()) {
            // The options become one JSON object text, e.g. {"pets":"1"}.
            params.put("preferences", new Gson().toJson(preferences));
        }

        params.put("request_type", requestType);
        params.put("companyid", companyId);
        params.put("level1_id", level1Id);
        params.put("level2_id", level2Id);
        params.put("unidade_id", centroCustoUnidadeId);
        params.put("departamento_id", centroCustoDepartamentoId);
        params.put("centro_custo", centroCusto);
        params.put("extra1", extra1);
        params.put("extra2", extra2);

        if (payment != null) {
            // Only the payment type is sent, not the whole RoutePriceValue.
            params.put("payment", payment.getType());
        }
        params.put("credit_card", creditCardOption);
        // Without a CreditCardValues none of these card keys is put, not even as null.
        if (creditCard != null) {
            params.put("ipag_token", creditCard.getIpagToken());
            params.put("credit_card_network", creditCard.getNetwork());
            params.put("credit_card_number", creditCard.getNumber());
            params.put("credit_card_holder", creditCard.getHolderName());
            params.put("credit_card_expiration", creditCard.getExpirationDate());
            params.put("credit_card_cvv", creditCard.getSecurityCode());
            params.put("credit_card_cpf", creditCard.getHolderCpf());
        }
        params.put("numero_boleto", numeroBoleto);
        params.put("senha_eticket", senhaEticket);
        params.put("paypal_billing_agreement_id", paypalBillingAgreementId);
        params.put("paypal_user_cpf", paypalUserCpf);
        params.put("paypal_customer_id", paypalCustomerId);
        params.put("paypal_device_data", paypalDeviceData);
        params.put("promo_code", promoCode);
        params.put("coupon", coupon);
        // Needed because flag takes a primitive boolean, and unboxing a null Boolean would throw.
        if (discount != null) {
            params.put("discount", flag(discount));
        }
        params.put("discount_percent", discountPercent);
        params.put("tip", tip);

        // Left out when no distance is set; Locale.US gives a dot as the decimal mark.
        if (routeDistanceInKm != null) {
            params.put("route_distance", String.format(Locale.US, "%.1f", routeDistanceInKm));
        }
        // Put even when null, unlike route_distance and estimated_value.
        params.put("route_time", routeTimeInMinutes);
        // Left out when no estimate is set; the text always has two decimals with a dot.
        if (estimatedValue != null) {
            params.put("estimated_value", String.format(Locale.US, "%.2f", estimatedValue));
        }

        // The answer, value and carID fields are sent as given, as null entries when unset.
        params.put("answer", answer);
        params.put("value", value);
        params.put("car_id", carID);
        return params;
    }

    /**
     * Turns a boolean into the "1"/"0" text the map uses for every flag.
     */
    private static String flag(boolean value) {
        return value ? "1" : "0";
    }
}
