package br.com.renrabex.taxifonecliente.remote.model;

import br.com.renrabex.taxifonecliente.model.PointOfInterest;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The company's settings for the app, from the server's config method; kept on the device with
 * Gson (prefs "config") and updated by the current status polls. Every value is the element's
 * text: flags are "1"/"0" or "true"/"false", lists are separated by "|", some values are JSON.
 */
@Root(name = "response", strict = false)
public class ConfigResponse extends GenericResponse {

    /**
     * Read by showParticular, which is true only for "1" or "true" (any case, trimmed); an absent
     * element reads as false.
     */
    @Element(name = "particular", required = false)
    private String particular;

    /**
     * Read by showEmpresa under the same rule as particular.
     */
    @Element(name = "empresa", required = false)
    private String empresa;

    /** Whether sign-up asks for the CPF. */
    @Element(name = "cpf", required = false)
    private String cpf;

    /**
     * Flag read by isAskGender; a missing element means false.
     */
    @Element(name = "ask_gender", required = false)
    private String askGender;

    /** Whether Facebook sign-in is offered. */
    @Element(name = "fcbk", required = false)
    private String fcbk;

    /** Whether rides can be booked. */
    @Element(name = "agenda", required = false)
    private String agenda;

    /**
     * Flag read by showAccessibility; false when absent.
     */
    @Element(name = "accessibility", required = false)
    private String accessibility;

    /**
     * Flag read by showArCondicionado; false when absent.
     */
    @Element(name = "arcondicionado", required = false)
    private String arcondicionado;

    /** Most luggage a ride may carry; 0 hides the choice. */
    @Element(name = "maxbagagens", required = false)
    private String maxbagagens;

    /** Most passengers a ride may carry; 0 hides the choice. */
    @Element(name = "maxpassageiros", required = false)
    private String maxpassageiros;

    /**
     * Options separated by "|", returned by getCarTypeList; an empty entry stays in the list as ""
     * rather than being dropped.
     */
    @Element(name = "car_type", required = false)
    private String carType;

    /**
     * Split the same way as car_type, by getDriverLanguageList.
     */
    @Element(name = "driver_language", required = false)
    private String driverLanguage;

    /** Name of the special taxi kind (e.g. motorcycle taxi); empty when not offered. */
    @Element(name = "taxi_especial", required = false)
    private String taxiEspecial;

    /**
     * Returned as raw text by getTaxiOpcional; nothing here parses it.
     */
    @Element(name = "taxi_opcional", required = false)
    private String taxiOpcional;

    /** Whether company rides must fill the company's first extra field. */
    @Element(name = "show_extra1", required = false)
    private String showExtra1;

    /**
     * Flag read by showExtra2, under the same rule as show_extra1.
     */
    @Element(name = "show_extra2", required = false)
    private String showExtra2;

    /**
     * Payment options split on "|" by getFormaPagamentoList, with empty entries kept.
     */
    @Element(name = "forma_pgto", required = false)
    private String formaPgto;

    /**
     * Split the same way as forma_pgto, by getFormaPgtoEmpresaList.
     */
    @Element(name = "forma_pgto_empresa", required = false)
    private String formaPgtoEmpresa;

    /** Accepted card brands; empty when cards are not accepted. */
    @Element(name = "bandeiras_ccred", required = false)
    private String bandeirasCCred;

    /** Whether a card payment must name a saved card. */
    @Element(name = "forcar_informar_cartao", required = false)
    private String forcarInformarCartao;

    /** What the user tells the driver to confirm a card: "credit_card" (digits of the card) or "cpf". */
    @Element(name = "ccard_ride_code", required = false)
    private String ccardRideCode;

    /**
     * Flag read by askDestination().
     */
    @Element(name = "ask_destination", required = false)
    private String askDestination;

    /** Whether the price is estimated before calling. */
    @Element(name = "calcula_valor_corrida", required = false)
    private String calculaValorCorrida;

    /** Whether a rating may be marked as a complaint. */
    @Element(name = "rating_contest", required = false)
    private String ratingContest;

    /** Items graded one by one when rating a ride; empty for a single grade. */
    @Element(name = "rating_itens", required = false)
    private String ratingItens;

    /** Ready messages for the driver. */
    @Element(name = "msg_chat_list", required = false)
    private String msgChatList;

    /**
     * Read only through the isTemPedidoEmAndamento flag, and setTemPedidoEmAndamento can overwrite
     * the parsed value.
     */
    @Element(name = "TemPedidoEmAndamento", required = false)
    private String temPedidoEmAndamento;

    /**
     * Kept as text; getQtdePedidosAgendadosAsInt turns missing or non-integer text into 0, so "2"
     * gives 2 and "2.0" gives 0.
     */
    @Element(name = "QtdePedidosAgendados", required = false)
    private String qtdePedidosAgendados;

    /**
     * Can be replaced after parsing through setMsgClient.
     */
    @Element(name = "Msg_client", required = false)
    private String msgClient;

    /** "native" or "web". */
    @Element(name = "map_type", required = false)
    private String mapType;

    /** Map of the ride status screen; empty for map_type. */
    @Element(name = "map_type_status", required = false)
    private String mapTypeStatus;

    /**
     * Returned unchanged by getMapKey; no fallback between it and map_key_status is applied here.
     */
    @Element(name = "map_key", required = false)
    private String mapKey;

    @Element(name = "map_key_status", required = false)
    private String mapKeyStatus;

    /** Whether the app keeps the day theme even when the device is in night mode. */
    @Element(name = "enable_mode_day_night", required = false)
    private String enableModeDayNight;

    /**
     * getZoomDefault parses it with toInteger, so "15" gives 15, while "15.5" or empty text gives
     * null and the caller must pick its own default.
     */
    @Element(name = "zoom_default", required = false)
    private String zoomDefault;

    /**
     * Flag read by hideMapPriceLabel.
     */
    @Element(name = "hide_map_price_label", required = false)
    private String hideMapPriceLabel;

    /**
     * Flag read by showCurvedPolylineInMap.
     */
    @Element(name = "curved_polyline", required = false)
    private String curvedPolyline;

    /** HERE credentials "appId:appCode"; when set, HERE geocodes and routes. */
    @Element(name = "geocode_key_here", required = false)
    private String geocodeKeyHere;

    /**
     * getGeocodeKeyGoogle turns empty text into null, so callers see one absent state instead of
     * two.
     */
    @Element(name = "geocode_key_google", required = false)
    private String geocodeKeyGoogle;

    /** Google key used for a while after the usual search fails. */
    @Element(name = "geocode_key_try_again", required = false)
    private String geocodeKeyTryAgain;

    /** Google Places keys, separated by "|" or ",", used in turn. */
    @Element(name = "place_autocomplete_key", required = false)
    private String placeAutocompleteKey;

    @Element(name = "multispectral_api_key", required = false)
    private String multispectralApiKey;

    /** Foursquare client ids, separated by "|" or ","; foursquare_client_secret holds their secrets in the same order. */
    @Element(name = "foursquare_client_id", required = false)
    private String foursquareClientId;

    /**
     * Split like foursquare_client_id and paired with it by position in
     * getFoursquareClientIdsAndSecrets; a secret with no matching id is dropped.
     */
    @Element(name = "foursquare_client_secret", required = false)
    private String foursquareClientSecret;

    /**
     * Flag read by isMustHaveStreetNumber.
     */
    @Element(name = "must_have_street_number", required = false)
    private String mustHaveStreetNumber;

    /** Whether failures of outside services are reported to the server. */
    @Element(name = "report_service_error", required = false)
    private String reportServiceError;

    /** Pre-loaded favourite addresses (JSON). */
    @Element(name = "favoritos", required = false)
    private String favoritos;

    /** Points of interest (JSON [{name, lat, lng, descr}]). */
    @Element(name = "points", required = false)
    private String points;

    @Element(name = "points_img", required = false)
    private String pointsImg;

    /** Port of the ride status method; empty for the usual one. */
    @Element(name = "call_status_port", required = false)
    private String callStatusPort;

    /** Host of the nearby taxis method; empty for the usual one. */
    @Element(name = "radar_ip", required = false)
    private String radarIp;

    /**
     * Kept as a string; no port parsing happens here, so a bad value reaches the caller unchanged.
     */
    @Element(name = "radar_port", required = false)
    private String radarPort;

    /** Seconds between nearby taxi updates; empty or 0 turns them off. */
    @Element(name = "radar_timer", required = false)
    private String radarTimer;

    /**
     * Raw port text returned by getRoutePort, not parsed here.
     */
    @Element(name = "route_port", required = false)
    private String routePort;

    @Element(name = "url_menu", required = false)
    private String urlMenu;

    @Element(name = "menu_report", required = false)
    private String menuReport;

    /** Partner companies (JSON). */
    @Element(name = "parceiros", required = false)
    private String parceiros;

    @Element(name = "share_app", required = false)
    private String shareApp;

    @Element(name = "client_site", required = false)
    private String clientSite;

    @Element(name = "whatsapp_cell", required = false)
    private String whatsappCell;

    @Element(name = "image_splash", required = false)
    private String imageSplash;

    /**
     * The five level names are returned unchanged, and nothing here checks that they are set.
     */
    @Element(name = "level_1_name", required = false)
    private String level1Name;

    @Element(name = "level_2_name", required = false)
    private String level2Name;

    @Element(name = "level_3_name", required = false)
    private String level3Name;

    @Element(name = "level_4_name", required = false)
    private String level4Name;

    @Element(name = "level_5_name", required = false)
    private String level5Name;

    /**
     * Returned as raw strings; no getter here decodes or checks them.
     */
    @Element(name = "paypal_user", required = false)
    private String paypalUser;

    @Element(name = "paypal_pwd", required = false)
    private String paypalPwd;

    @Element(name = "paypal_signature", required = false)
    private String paypalSignature;

    @Element(name = "paypal_plus_profile", required = false)
    private String paypalPlusProfile;

    @Element(name = "ipag_auth", required = false)
    private String ipagAuth;

    @Element(name = "ipag_id", required = false)
    private String ipagId;

    @Element(name = "ipag_key", required = false)
    private String ipagKey;

    /** Whether cards are kept as iPag tokens. */
    @Element(name = "ipag_card_token", required = false)
    private String ipagCardToken;

    /** Whether prices come from the server's route method instead of the local estimate. */
    @Element(name = "remote_route_calc", required = false)
    private String remoteRouteCalc;

    /**
     * Flag read by isShortRoute.
     */
    @Element(name = "short_route", required = false)
    private String shortRoute;

    /** Road distance over straight-line distance, used when no route is found. */
    @Element(name = "straight_line_factor", required = false)
    private String straightLineFactor;

    /**
     * Flag read by isMotoTaxi.
     */
    @Element(name = "moto_taxi", required = false)
    private String motoTaxi;

    /** Cities, separated by "|", of state tarifa_estado whose fares are the ones below. */
    @Element(name = "tarifa_cidade", required = false)
    private String tarifaCidade;

    @Element(name = "tarifa_estado", required = false)
    private String tarifaEstado;

    @Element(name = "tarifa_bandeirada", required = false)
    private String tarifaBandeirada;

    @Element(name = "tarifa_km_b1", required = false)
    private String tarifaKmB1;

    @Element(name = "tarifa_km_b2", required = false)
    private String tarifaKmB2;

    /** Distance from which tarifa_km_b1_acima_de and tarifa_km_b2_acima_de apply. */
    @Element(name = "tarifa_acima_de_km", required = false)
    private String tarifaAcimaDeKm;

    @Element(name = "tarifa_km_b1_acima_de", required = false)
    private String tarifaKmB1AcimaDe;

    @Element(name = "tarifa_km_b2_acima_de", required = false)
    private String tarifaKmB2AcimaDe;

    @Element(name = "tarifa_moto_bandeirada", required = false)
    private String tarifaMotoBandeirada;

    @Element(name = "tarifa_moto_km_b1", required = false)
    private String tarifaMotoKmB1;

    @Element(name = "tarifa_moto_km_b2", required = false)
    private String tarifaMotoKmB2;

    /**
     * getTarifaFator returns null, not 1, when this is missing.
     */
    @Element(name = "tarifa_fator", required = false)
    private String tarifaFator;

    @Element(name = "tarifa_msg", required = false)
    private String tarifaMsg;

    /**
     * The band start and Saturday times are returned as raw text; no time parsing happens in this
     * class.
     */
    @Element(name = "tarifa_bandeira1_inicio", required = false)
    private String tarifaBandeira1Inicio;

    @Element(name = "tarifa_bandeira2_inicio", required = false)
    private String tarifaBandeira2Inicio;

    @Element(name = "tarifa_bandeira1_inicio_sabado", required = false)
    private String tarifaBandeira1InicioSabado;

    @Element(name = "tarifa_bandeira1_fim_sabado", required = false)
    private String tarifaBandeira1FimSabado;

    /** Fixed prices by distance (JSON [{km, b1, b2}]). */
    @Element(name = "price_table", required = false)
    private String priceTable;

    /** Label of the discount offered; desconto_valor is "10%" or an amount. */
    @Element(name = "desconto", required = false)
    private String desconto;

    /**
     * Flag read by isDescontoDefault.
     */
    @Element(name = "desconto_default", required = false)
    private String descontoDefault;

    @Element(name = "desconto_msg", required = false)
    private String descontoMsg;

    /**
     * hasDiscount treats it as set unless it is empty or its trimmed text is exactly "0"; "0.00"
     * therefore counts as a discount.
     */
    @Element(name = "desconto_valor", required = false)
    private String descontoValor;

    @Element(name = "exibir_desconto_valor", required = false)
    private String exibirDescontoValor;

    /**
     * Serves both as the flag read by isFixedPrice and as a value setFixedPrice can replace, for
     * example with "1" to turn the flag on.
     */
    @Element(name = "fixed_price", required = false)
    private String fixedPrice;

    /**
     * Raw text; unlike ride_cost_min, it is not parsed to a number here.
     */
    @Element(name = "ride_cost", required = false)
    private String rideCost;

    @Element(name = "ride_cost_descr_particular", required = false)
    private String rideCostDescrParticular;

    @Element(name = "ride_cost_descr_company", required = false)
    private String rideCostDescrCompany;

    @Element(name = "ride_cost_min", required = false)
    private String rideCostMin;

    /**
     * Parsed the same way as ride_cost_min, by getRideCostMinWithDiscount.
     */
    @Element(name = "ride_cost_min_w_disc", required = false)
    private String rideCostMinWithDiscount;

    @Element(name = "discount2_label", required = false)
    private String discount2Label;

    /** When this config was last refreshed from the server (kept on the device only). */
    private Date lastUpdateDate;

    public String getCallStatusPort() {
        return callStatusPort;
    }

    public String getCcardRideCode() {
        return ccardRideCode;
    }

    public String getClientSite() {
        return clientSite;
    }

    public String getDesconto() {
        return desconto;
    }

    public String getDescontoMsg() {
        return descontoMsg;
    }

    public String getDescontoValor() {
        return descontoValor;
    }

    public String getDiscount2Label() {
        return discount2Label;
    }

    public String getFavoritos() {
        return favoritos;
    }

    public String getFoursquareClientId() {
        return foursquareClientId;
    }

    public String getGeocodeKeyHere() {
        return geocodeKeyHere;
    }

    public String getGeocodeKeyTryAgain() {
        return geocodeKeyTryAgain;
    }

    public String getImageSplash() {
        return imageSplash;
    }

    public String getIpagAuth() {
        return ipagAuth;
    }

    public String getIpagId() {
        return ipagId;
    }

    public String getIpagKey() {
        return ipagKey;
    }

    public String getLevel1Name() {
        return level1Name;
    }

    public String getLevel2Name() {
        return level2Name;
    }

    public String getLevel3Name() {
        return level3Name;
    }

    public String getLevel4Name() {
        return level4Name;
    }

    public String getLevel5Name() {
        return level5Name;
    }

    public String getMapKey() {
        return mapKey;
    }

    public String getMapKeyStatus() {
        return mapKeyStatus;
    }

    public String getMapTypeStatus() {
        return mapTypeStatus;
    }

    public String getMenuReport() {
        return menuReport;
    }

    public String getMsgClient() {
        return msgClient;
    }

    public String getMultispectralApiKey() {
        return multispectralApiKey;
    }

    public String getParceiros() {
        return parceiros;
    }

    public String getPaypalPlusProfile() {
        return paypalPlusProfile;
    }

    public String getPaypalUser() {
        return paypalUser;
    }

    public String getPaypalPwd() {
        return paypalPwd;
    }

    public String getPaypalSignature() {
        return paypalSignature;
    }

    public String getPlaceAutocompleteKey() {
        return placeAutocompleteKey;
    }

    public String getPoints() {
        return points;
    }

    public String getPointsImg() {
        return pointsImg;
    }

    public String getQtdePedidosAgendados() {
        return qtdePedidosAgendados;
    }

    public String getRadarIp() {
        return radarIp;
    }

    public String getRadarPort() {
        return radarPort;
    }

    public String getRideCost() {
        return rideCost;
    }

    public String getRideCostDescrCompany() {
        return rideCostDescrCompany;
    }

    public String getRideCostDescrParticular() {
        return rideCostDescrParticular;
    }

    public String getRoutePort() {
        return routePort;
    }

    public String getShareApp() {
        return shareApp;
    }

    public String getTarifaBandeira1FimSabado() {
        return tarifaBandeira1FimSabado;
    }

    public String getTarifaBandeira1Inicio() {
        return tarifaBandeira1Inicio;
    }

    public String getTarifaBandeira1InicioSabado() {
        return tarifaBandeira1InicioSabado;
    }

    public String getTarifaBandeira2Inicio() {
        return tarifaBandeira2Inicio;
    }

    public String getTarifaEstado() {
        return tarifaEstado;
    }

    public String getTarifaMsg() {
        return tarifaMsg;
    }

    public String getTaxiEspecial() {
        return taxiEspecial;
    }

    public String getTaxiOpcional() {
        return taxiOpcional;
    }

    public String getUrlMenu() {
        return urlMenu;
    }

    public String getWhatsappCell() {
        return whatsappCell;
    }

    /**
     * Setters cover only the discount, fixed price, ride cost labels, scheduled order count,
     * in-progress flag and client message, plus lastUpdateDate; every other field is written only
     * by XML parsing or by Gson.
     */
    public void setDesconto(String desconto) {
        this.desconto = desconto;
    }

    public void setDescontoMsg(String descontoMsg) {
        this.descontoMsg = descontoMsg;
    }

    public void setDescontoValor(String descontoValor) {
        this.descontoValor = descontoValor;
    }

    public void setFixedPrice(String fixedPrice) {
        this.fixedPrice = fixedPrice;
    }

    public void setRideCostDescrParticular(String rideCostDescrParticular) {
        this.rideCostDescrParticular = rideCostDescrParticular;
    }

    public void setRideCostDescrCompany(String rideCostDescrCompany) {
        this.rideCostDescrCompany = rideCostDescrCompany;
    }

    public void setQtdePedidosAgendados(String qtdePedidosAgendados) {
        this.qtdePedidosAgendados = qtdePedidosAgendados;
    }

    public void setTemPedidoEmAndamento(String temPedidoEmAndamento) {
        this.temPedidoEmAndamento = temPedidoEmAndamento;
    }

    public void setMsgClient(String msgClient) {
        this.msgClient = msgClient;
    }

    /**
     * Each boolean accessor below goes through isTrue, so null, empty, "0", "false" or any other
     * text reads as false.
     */
    public boolean askDestination() {
        return isTrue(askDestination);
    }

    public boolean enableModeDayNight() {
        return isTrue(enableModeDayNight);
    }

    public boolean forcarInformarCartao() {
        return isTrue(forcarInformarCartao);
    }

    public boolean hideMapPriceLabel() {
        return isTrue(hideMapPriceLabel);
    }

    public boolean isAskGender() {
        return isTrue(askGender);
    }

    public boolean isCalcularValorCorrida() {
        return isTrue(calculaValorCorrida);
    }

    public boolean isDescontoDefault() {
        return isTrue(descontoDefault);
    }

    public boolean isExibirDescontoValor() {
        return isTrue(exibirDescontoValor);
    }

    public boolean isFixedPrice() {
        return isTrue(fixedPrice);
    }

    public boolean isMotoTaxi() {
        return isTrue(motoTaxi);
    }

    public boolean isMustHaveStreetNumber() {
        return isTrue(mustHaveStreetNumber);
    }

    public boolean isReportServiceError() {
        return isTrue(reportServiceError);
    }

    public boolean isShortRoute() {
        return isTrue(shortRoute);
    }

    public boolean isShowRatingContest() {
        return isTrue(ratingContest);
    }

    public boolean isTemPedidoEmAndamento() {
        return isTrue(temPedidoEmAndamento);
    }

    public boolean showAccessibility() {
        return isTrue(accessibility);
    }

    public boolean showAgenda() {
        return isTrue(agenda);
    }

    public boolean showArCondicionado() {
        return isTrue(arcondicionado);
    }

    public boolean showCpf() {
        return isTrue(cpf);
    }

    public boolean showCurvedPolylineInMap() {
        return isTrue(curvedPolyline);
    }

    public boolean showEmpresa() {
        return isTrue(empresa);
    }

    public boolean showExtra1() {
        return isTrue(showExtra1);
    }

    public boolean showExtra2() {
        return isTrue(showExtra2);
    }

    public boolean showFacebook() {
        return isTrue(fcbk);
    }

    public boolean showParticular() {
        return isTrue(particular);
    }

    public boolean useIpagCardToken() {
        return isTrue(ipagCardToken);
    }

    public boolean useRemoteRouteCalc() {
        return isTrue(remoteRouteCalc);
    }

    /**
     * Each list accessor splits the text again on every call and returns a new ArrayList, so a
     * caller may change it without affecting this config.
     */
    public List<String> getBandeirasCCred() {
        return toList(bandeirasCCred);
    }

    public List<String> getCarTypeList() {
        return toList(carType);
    }

    public List<String> getDriverLanguageList() {
        return toList(driverLanguage);
    }

    public List<String> getFormaPagamentoList() {
        return toList(formaPgto);
    }

    public List<String> getFormaPgtoEmpresaList() {
        return toList(formaPgtoEmpresa);
    }

    public List<String> getMsgChatListList() {
        return toList(msgChatList);
    }

    public List<String> getRatingItensList() {
        return toList(ratingItens);
    }

    public List<String> getTarifaCidadeList() {
        return toList(tarifaCidade);
    }

    /**
     * Numeric getters return a boxed Double and give null for missing or bad text, so unboxing one
     * without a check throws NullPointerException.
     */
    public Double getTarifaBandeirada() {
        return toDouble(tarifaBandeirada);
    }

    public Double getTarifaKmB1() {
        return toDouble(tarifaKmB1);
    }

    public Double getTarifaKmB2() {
        return toDouble(tarifaKmB2);
    }

    public Double getTarifaAcimaDeKm() {
        return toDouble(tarifaAcimaDeKm);
    }

    public Double getTarifaKmB1AcimaDe() {
        return toDouble(tarifaKmB1AcimaDe);
    }

    public Double getTarifaKmB2AcimaDe() {
        return toDouble(tarifaKmB2AcimaDe);
    }

    public Double getTarifaMotoBandeirada() {
        return toDouble(tarifaMotoBandeirada);
    }

    public Double getTarifaMotoKmB1() {
        return toDouble(tarifaMotoKmB1);
    }

    public Double getTarifaMotoKmB2() {
        return toDouble(tarifaMotoKmB2);
    }

    public Double getTarifaFator() {
        return toDouble(tarifaFator);
    }

    public Double getRideCostMin() {
        return toDouble(rideCostMin);
    }

    public Double getRideCostMinWithDiscount() {
        return toDouble(rideCostMinWithDiscount);
    }

    /**
     * Shown only when the limit parses to a positive integer: "3" shows, while "0", "-1", "" or
     * "3.5" hides.
     */
    public boolean showQtdeBagagens() {
        Integer max = toInteger(maxbagagens);
        return max != null && max > 0;
    }

    /** Most passengers a ride may carry (0 when the config gives none). */
    public int getMaxPassageirosAsInt() {
        // Uses the same parse as showQtdePassageiros; anything that is not an integer becomes 0.
        Integer max = toInteger(maxpassageiros);
        return max == null ? 0 : max;
    }

    /** Most pieces of luggage a ride may carry (0 when the config gives none). */
    public int getMaxBagagensAsInt() {
        Integer max = toInteger(maxbagagens);
        return max == null ? 0 : max;
    }

    /**
     * Mirrors showQtdeBagagens for passengers: only a positive integer shows the choice.
     */
    public boolean showQtdePassageiros() {
        Integer max = toInteger(maxpassageiros);
        return max != null && max > 0;
    }

    /** Never null: "native" when the config names no map. */
    public String getMapType() {
        return StringUtils.isNullOrEmpty(mapType) ? "native" : mapType;
    }

    public Integer getZoomDefault() {
        return toInteger(zoomDefault);
    }

    /**
     * Null for missing or non-integer text; the Integer is returned as is, so "0" comes back as 0,
     * not null.
     */
    public Integer getRadarTimer() {
        return toInteger(radarTimer);
    }

    public int getQtdePedidosAgendadosAsInt() {
        // Missing or non-integer counts read as 0.
        Integer qtde = toInteger(qtdePedidosAgendados);
        return qtde != null ? qtde : 0;
    }

    /** Null when no Google geocoding key is set, so that the map key is used. */
    public String getGeocodeKeyGoogle() {
        return StringUtils.isNullOrEmpty(geocodeKeyGoogle) ? null : geocodeKeyGoogle;
    }

    /**
     * Keys are split on "|" or ",", trimmed, and blanks are dropped, so "k1, k2|" gives [k1, k2].
     */
    public List<String> getPlaceAutocompleteKeyList() {
        return toKeyList(placeAutocompleteKey);
    }

    /** Each Foursquare client id with its secret, in the configured order. */
    public Map<String, String> getFoursquareClientIdsAndSecrets() {
        // LinkedHashMap keeps the ids in configured order; a repeated id keeps its last secret, so
        // the map can be smaller than the lists.
        Map<String, String> result = new LinkedHashMap<>();
        List<String> ids = toKeyList(foursquareClientId);
        List<String> secrets = toKeyList(foursquareClientSecret);
        // Stops at the shorter list, so unmatched ids or secrets are dropped: ids "a|b|c" with
        // secrets "x,y" give {a=x, b=y}.
        for (int i = 0; i < ids.size() && i < secrets.size(); i++) {
            result.put(ids.get(i), secrets.get(i));
        }
        return result;
    }

    /** Never null: empty when the config has no valid points. */
    public List<PointOfInterest> getPointsItems() {
        // The anonymous TypeToken subclass carries the element type past erasure, so Gson builds
        // PointOfInterest objects rather than maps; the JSON is parsed again on every call.
        List<PointOfInterest> items = fromJson(points, new TypeToken<List<PointOfInterest>>() {}.getType());
        return items != null ? items : new ArrayList<PointOfInterest>();
    }

    /** Never null: empty when the config has no price table. */
    public List<PriceTableItem> getPriceTableItems() {
        // Malformed JSON makes fromJson return null, which becomes an empty list here rather than
        // an exception.
        List<PriceTableItem> items = fromJson(priceTable, new TypeToken<List<PriceTableItem>>() {}.getType());
        return items != null ? items : new ArrayList<PriceTableItem>();
    }

    /** A discount is offered when its value is set and not zero. */
    public boolean hasDiscount() {
        // Text is trimmed first, so " 0 " means no discount, while "10%" or "5" means one.
        return !StringUtils.isNullOrEmpty(descontoValor) && !descontoValor.trim().equals("0");
    }

    /** 1 (no correction) when not set. */
    public double getStraightLineFactor() {
        // Zero, a negative value or unparsable text all fall back to 1; for example, "1,3" gives
        // 1.3 but "-2" gives 1.
        Double factor = toDouble(straightLineFactor);
        return factor != null && factor > 0 ? factor : 1D;
    }

    /**
     * Null until setLastUpdateDate is called, because the XML never fills it.
     */
    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(Date lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    private static boolean isTrue(String value) {
        // "1", " TRUE " and "true" pass after trimming; "yes", "0" and null give false.
        return value != null && (value.trim().equals("1") || value.trim().equalsIgnoreCase("true"));
    }

    /** "A|B" gives [A, B]; empty entries are kept ("|B" gives ["", B]: no preselected value). */
    private static List<String> toList(String value) {
        // Null or empty input gives a new empty list, where splitting "" would have given [""].
        if (StringUtils.isNullOrEmpty(value)) {
            return new ArrayList<>();
        }
        // A limit of -1 keeps trailing empty entries too, so "A|" gives [A, ""]; the copy is
        // needed because Arrays.asList is fixed-size and cannot grow.
        return new ArrayList<>(Arrays.asList(value.split("\\|", -1)));
    }

    private static List<String> toKeyList(String value) {
        List<String> result = new ArrayList<>();
        if (StringUtils.isNullOrEmpty(value)) {
            return result;
        }
        // The character class splits on either separator, and empty pieces such as the one in
        // "a||b" are skipped below.
        for (String key : value.split("[|,]")) {
            if (!key.trim().isEmpty()) {
                result.add(key.trim());
            }
        }
        return result;
    }

    private static Double toDouble(String value) {
        if (StringUtils.isNullOrEmpty(value)) {
            return null;
        }
        try {
            // The comma becomes a point, so "12,5" parses as 12.5; text with both, such as
            // "1.234,5", fails and gives null.
            return Double.valueOf(value.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Integer toInteger(String value) {
        if (StringUtils.isNullOrEmpty(value)) {
            return null;
        }
        try {
            // There is no comma handling here, so "3.0" or "3,0" gives null.
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The unchecked return depends on the caller's Type matching T.
     */
    private static <T> T fromJson(String json, Type type) {
        if (StringUtils.isNullOrEmpty(json)) {
            return null;
        }
        try {
            // A new Gson is made per call; any RuntimeException from bad JSON, syntax errors
            // included, yields null, and the callers substitute their empty default.
            return new Gson().fromJson(json, type);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
