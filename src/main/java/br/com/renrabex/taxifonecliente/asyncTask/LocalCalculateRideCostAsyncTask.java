/*
 * Estimates a ride's price in the background. It takes route distance and time as given or fetches
 * them from directions, builds a PriceCalculator for cars and, when the config enables moto-taxi,
 * one for motorcycles, and takes rates from the config or from a per-city lookup. It then writes a
 * text estimate and the route pricing onto the request. Callers chain setters, then call
 * execute(). onPreExecute shows a spinner only when distance must be fetched, doInBackground fills
 * the calculators, isSuccess, estimationMessage and routeData, and onPostExecute shows dialogs and
 * calls OnSuccess. Results are read back through getters.
 */
package br.com.renrabex.taxifonecliente.asyncTask;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Address;
import android.os.AsyncTask;
import android.util.Log;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.ValorBandeiradaResponse;
import br.com.renrabex.taxifonecliente.service.AddressService;
import br.com.renrabex.taxifonecliente.service.DirectionsService;
import br.com.renrabex.taxifonecliente.service.PriceCalculator;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.LangUtil;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.util.ToastUtil;
import br.com.renrabex.taxifonecliente.valueobject.DistanceAndTime;
import br.com.renrabex.taxifonecliente.valueobject.RidePrice;
import br.com.renrabex.taxifonecliente.valueobject.RouteCarType;
import br.com.renrabex.taxifonecliente.valueobject.RouteData;
import br.com.renrabex.taxifonecliente.valueobject.RouteDiscountConf;
import br.com.renrabex.taxifonecliente.valueobject.RoutePrice;
import br.com.renrabex.taxifonecliente.valueobject.RoutePriceType;
import br.com.renrabex.taxifonecliente.valueobject.RoutePriceValue;

import com.google.android.gms.maps.model.LatLng;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * Does all pricing on the device with PriceCalculator; only the route and, when needed, the
 * per-city rates come from remote services.
 */
public class LocalCalculateRideCostAsyncTask extends AsyncTask<Void, Void, Void>
                                             implements CalculateRideCostAsyncTask {

    private static final String TAG = "LocalCalculateRideCostAsyncTask";

    protected Address originAddress;

    protected LatLng destination;

    // se na task de distance and time ja tiver sido calculado, ignorar essa task no calculo dos dados
    protected DistanceAndTime distanceAndTime;

    /**
     * Defaults to false. When false and the city has no values, neither dialog appears, because
     * the estimation dialog is then only reached from this dialog's OK button.
     */
    private boolean showCityWithoutValuesDialog;

    /**
     * Defaults to false, so the estimation dialog is shown only if the setter enables it.
     */
    private boolean showEstimationDialog;

    /**
     * Set only on the success path of doInBackground; stays null otherwise.
     */
    protected String estimationMessage;

    /**
     * When null or empty, showEstimation falls back to the R.string.attention text.
     */
    private CharSequence estimationDialogTitle;

    /**
     * Created only when distance and time must be fetched, so it may stay null; every dismiss
     * checks for null first.
     */
    protected ProgressDialog progressDialog;

    protected Context context;

    /**
     * Per-city rates, fetched at most once per task even though calculate runs once for cars and
     * again for motorcycles. A value injected through setValorBandeiradaResponse skips the fetch.
     */
    private ValorBandeiradaResponse valorBandeiradaResponse;

    protected ConfigResponse config;

    /**
     * Recomputed on every calculate call. It is true only when the origin is a standard city and
     * all three car rates are present in the config, for motorcycles too.
     */
    private boolean isUsingRateFromConfig;

    /**
     * Set to true only after the message is built; it stays false when no distance is available or
     * an exception escapes before that point.
     */
    protected boolean isSuccess;

    /**
     * Called on the UI thread from onPostExecute, only after a successful run.
     */
    private OnSuccess onSuccess;

    // Carro
    private PriceCalculator carCalculator;

    // Moto
    private PriceCalculator motorcycleCalculator;

    // Request
    private Date requestDate;

    // Dados para gravar na corrida
    protected CallTaxiRequest request;

    // Rota
    protected RouteData routeData;

    /**
     * The config supplies rates, flags and texts. Every other input, including origin, destination
     * and request, comes through the chained setters before execute().
     */
    public LocalCalculateRideCostAsyncTask(Context context, ConfigResponse config) {
        this.context = context;
        this.config = config;
    }

    /**
     * Runs on the UI thread before doInBackground. The spinner is non-cancelable and is dismissed
     * in onPostExecute or onCancelled.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (shallCalculateDistanceAndTime()) {
            progressDialog = new ProgressDialog(context, ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setTitle(context.getResources().getString(R.string.wait));
            progressDialog.setMessage(context.getResources().getString(R.string.calculating));
            progressDialog.show();
        }
    }

    /**
     * True unless a complete precomputed value was given; e.g. (8.2 km, null min) still triggers a
     * fetch. The same check is made again in doInBackground.
     */
    protected boolean shallCalculateDistanceAndTime() {
        return distanceAndTime == null || distanceAndTime.distanceInKm == null ||
                distanceAndTime.timeInMinutes == null;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // A request that carries its own date is priced for that date, because this value goes to
        // each calculator and to formatResult; without one, the current time is used.
        this.requestDate = request != null && request.getDate() != null ? request.getDate() : new Date();

        try {
            // Calcula distancia e tempo da rota
            if (shallCalculateDistanceAndTime()) {
                // originAddress must be set; a null here throws, and the catch below logs it and
                // shows a toast.
                LatLng origin = new LatLng(originAddress.getLatitude(), originAddress.getLongitude());
                distanceAndTime = DirectionsService.create()
                        .calculateDistanceAndTime(origin, destination, config.isShortRoute());
            }

            // Directions may give no result; returning here leaves isSuccess false, so
            // onPostExecute shows nothing.
            if (distanceAndTime == null) {
                return null;
            }

            // Carro
            carCalculator = calculate(config, CarType.CAR);

            if (carCalculator == null) {
                return null;
            }
            // Band start times and the Saturday band 1 window come from the config and are passed
            // to the calculator that formatResult uses below.
            carCalculator.setB1StartTime(config.getTarifaBandeira1Inicio());
            carCalculator.setB2StartTime(config.getTarifaBandeira2Inicio());
            carCalculator.setB1StartTimeSaturday(config.getTarifaBandeira1InicioSabado());
            carCalculator.setB1EndTimeSaturday(config.getTarifaBandeira1FimSabado());

            // Uses the device locale, so "#.#" keeps at most one decimal with the local separator:
            // 12.34 becomes "12.3" (or "12,3" in pt-BR), and 5.0 becomes "5".
            DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance();
            decimalFormat.applyPattern("#.#");
            String strDouble = decimalFormat.format(distanceAndTime.distanceInKm);

            StringBuilder msgBuilder = new StringBuilder();

            msgBuilder.append("Trajeto: ").append(strDouble).append(" km").append("\n")
                    .append("Tempo: ").append(distanceAndTime.timeInMinutes).append(" min").append("\n");

            // Moto
            if (config.isMotoTaxi()) {
                // With moto-taxi on, the message lists a car section and a motorcycle section;
                // otherwise only the car result follows the header.
                motorcycleCalculator = calculate(config, CarType.MOTORCICLE);

                if (motorcycleCalculator == null) {
                    return null;
                }

                if (motorcycleCalculator != null) {

                    motorcycleCalculator.setB1StartTime(config.getTarifaBandeira1Inicio());
                    motorcycleCalculator.setB2StartTime(config.getTarifaBandeira2Inicio());
                    motorcycleCalculator.setB1StartTimeSaturday(config.getTarifaBandeira1InicioSabado());
                    motorcycleCalculator.setB1EndTimeSaturday(config.getTarifaBandeira1FimSabado());

                    msgBuilder.append("\n").append("Táxi:").append("\n")
                              .append(carCalculator.formatResult(requestDate)).append("\n\n")
                              .append("Moto-Táxi:").append("\n")
                              .append(motorcycleCalculator.formatResult(requestDate));

                }
            } else {
                msgBuilder.append("\n\n").append(carCalculator.formatResult(requestDate));
            }

            // The config's tariff text wins; when it is empty, the ride_cost_warning string is
            // used.
            String message = StringUtils.notEmptyOrElse(
                    config.getTarifaMsg(), context.getString(R.string.ride_cost_warning));

            // considera estimativa realizada com sucesso!
            isSuccess = true;

            // Final layout: route and time lines, a blank line, the price block(s), a blank line,
            // then the tariff text.
            estimationMessage = msgBuilder
                    .append("\n\n")
                    .append(message)
                    .toString();

            // Reads request and carCalculator, so setCallTaxiRequest must have been called before
            // execute().
            buildRouteData();

        } catch (Exception e) {
            // Catches failures from directions, the rate lookup and the calculators. The toast is
            // posted to the main thread because this runs on the background thread.
            Log.e("app", "erro inesperado", e);
            ToastUtil.showWithMainThread("Não foi possível calcular estimativa.", context);
        }

        return null;
    }

    /**
     * Picks start, band 1 and band 2 rates for one vehicle type, with each missing value taken as
     * 0. Car rates switch to the "above" rates when the distance reaches the threshold; e.g. 12 km
     * with a 10 km threshold uses getTarifaKmB1AcimaDe/getTarifaKmB2AcimaDe where present. Outside
     * a standard city, or when config car rates are missing, the per-city lookup replaces them.
     * Returns a calculator whose cost is already computed.
     */
    private PriceCalculator calculate(ConfigResponse configResponse, CarType carType) throws Exception {

        double bandeirada = 0D;
        double rodagem = 0D;
        double acimaDe = 0D;

        if (carType == CarType.CAR) {
            bandeirada = LangUtil.valueOrElse(configResponse.getTarifaBandeirada(), 0D).doubleValue();
            rodagem = LangUtil.valueOrElse(configResponse.getTarifaKmB1(), 0D).doubleValue();
            acimaDe = LangUtil.valueOrElse(configResponse.getTarifaKmB2(), 0D).doubleValue();

            if (configResponse.getTarifaAcimaDeKm() != null) {
                // The threshold is inclusive: exactly 10.0 km with a 10 km threshold already uses
                // the alternate rates.
                if (distanceAndTime.distanceInKm >= configResponse.getTarifaAcimaDeKm()) {
                    if (configResponse.getTarifaKmB1AcimaDe() != null) {
                        rodagem = configResponse.getTarifaKmB1AcimaDe();
                    }
                    if (configResponse.getTarifaKmB2AcimaDe() != null) {
                        acimaDe = configResponse.getTarifaKmB2AcimaDe();
                    }
                }
            }
        } else if (carType == CarType.MOTORCICLE) {
            bandeirada = LangUtil.valueOrElse(configResponse.getTarifaMotoBandeirada(), 0D).doubleValue();
            rodagem = LangUtil.valueOrElse(configResponse.getTarifaMotoKmB1(), 0D).doubleValue();
            acimaDe = LangUtil.valueOrElse(configResponse.getTarifaMotoKmB2(), 0D).doubleValue();
        }

        // Verifica se a origem da corrida está em uma cidade padrão ou customizada
        // e se existem os valores na config
        isUsingRateFromConfig = AddressService.isStandardCity(originAddress, configResponse) &&
                configResponse.getTarifaBandeirada() != null
                && configResponse.getTarifaKmB1() != null && configResponse.getTarifaKmB2() != null;

        // Se estiver em cidades nao padroes ou nao customizadas
        if (!isUsingRateFromConfig) {

            // Obtem os valores das bandeiradas por cidade
            if (valorBandeiradaResponse == null) {
                // Looked up by sub-admin area and admin area of the origin. The cached result also
                // feeds ignoreCityWithoutValues and getValorBandeiradaResponse.
                valorBandeiradaResponse = TaxifoneServiceClientFactory
                        .create()
                        .valorBandeirada(originAddress.getSubAdminArea(),
                                originAddress.getAdminArea());
            }

            // On lookup failure the rates chosen from the config above are kept, and missing ones
            // stay 0.
            if (valorBandeiradaResponse == null || valorBandeiradaResponse.isErro()) {
                isSuccess = false;
                ToastUtil.showWithMainThread(
                        "Não foi possível obter valores para cálculo de estimativa.",
                        context);
            } else {

                if (carType == CarType.CAR) {
                    bandeirada = LangUtil.valueOrElse(valorBandeiradaResponse.getValorBandeirada(), 0D).doubleValue();
                    rodagem = LangUtil.valueOrElse(valorBandeiradaResponse.getValorKmB1(), 0D).doubleValue();
                    acimaDe = LangUtil.valueOrElse(valorBandeiradaResponse.getValorKmB2(), 0D).doubleValue();

                    if (valorBandeiradaResponse.getValorAcimaDeKm() != null) {
                        // Same inclusive threshold rule as for the config, applied to the city's
                        // own values.
                        if (distanceAndTime.distanceInKm >= valorBandeiradaResponse.getValorAcimaDeKm()) {
                            if (valorBandeiradaResponse.getValorKmB1AcimaDe() != null) {
                                rodagem = valorBandeiradaResponse.getValorKmB1AcimaDe();
                            }
                            if (valorBandeiradaResponse.getValorKmB2AcimaDe() != null) {
                                acimaDe = valorBandeiradaResponse.getValorKmB2AcimaDe();
                            }
                        }
                    }
                } else if (carType == CarType.MOTORCICLE) {
                    bandeirada = LangUtil.valueOrElse(valorBandeiradaResponse.getValorMotoBandeirada(), 0D).doubleValue();
                    rodagem = LangUtil.valueOrElse(valorBandeiradaResponse.getValorMotoKmB1(), 0D).doubleValue();
                    // The lookup gives no motorcycle band 2 rate, so the config's is kept.
                    acimaDe = LangUtil.valueOrElse(configResponse.getTarifaMotoKmB2(), 0D).doubleValue();
                }
            }

        }

        // Every field the cost depends on is set before calculate(), so getCost works as soon as
        // this returns.
        PriceCalculator carCalculator = new PriceCalculator();
        carCalculator.setRequestDate(requestDate);
        carCalculator.setDistanceInKm(distanceAndTime.distanceInKm);
        carCalculator.setPriceStart(bandeirada);
        carCalculator.setPriceKmB1(rodagem);
        carCalculator.setPriceKmB2(acimaDe);
        // A missing rate factor becomes 0.
        carCalculator.setRateFactor(LangUtil.valueOrElse(configResponse.getTarifaFator(), 0D).doubleValue());
        carCalculator.setPriceTable(configResponse.getPriceTableItems());
        carCalculator.setHasDiscount(configResponse.hasDiscount());
        carCalculator.setDiscountValueString(configResponse.getDescontoValor());
        carCalculator.setCostMin(configResponse.getRideCostMin());
        carCalculator.setCostMinWithDiscount(configResponse.getRideCostMinWithDiscount());
        carCalculator.calculate();

        return carCalculator;
    }

    /**
     * Puts on the request one car type priced by the car calculator with the price type of the
     * config, as the map and the call screen read it. Used after the calculation and for a link's
     * own estimate.
     */
    public void buildRouteData() {
        // Stays null when the config has no discount, so the RoutePrice then carries no discount
        // settings.
        RouteDiscountConf discountConf = null;

        if (config.hasDiscount()) {
            discountConf = new RouteDiscountConf();
            discountConf.setLabel(config.getDesconto());
            discountConf.setApplyByDefault(config.isDescontoDefault());
            discountConf.setMessage(config.getDescontoMsg());
            discountConf.setShowValue(config.isExibirDescontoValor());
        }

        RoutePriceType rpt = new RoutePriceType();
        rpt.setName(config.getRideCost());
        rpt.setLabelParticular(config.getRideCostDescrParticular());
        rpt.setLabelCompany(config.getRideCostDescrCompany());

        RoutePriceValue rpv = new RoutePriceValue();

        // Payment is optional; without it the value has no type or label.
        if (request.getPayment() != null) {
            rpv.setType(request.getPayment().getType());
            rpv.setLabel(request.getPayment().getLabel());
        }

        // new BigDecimal(double) keeps the double's full binary expansion (23.1 gives a long
        // string of digits), unlike BigDecimal.valueOf used in getPrice.
        rpv.setPrice(new BigDecimal(carCalculator.getCost(false).doubleValue()));

        if (config.hasDiscount()) {
            // With a discount, both prices are stored along with the config's discount text.
            rpv.setPriceWithDiscount(new BigDecimal(carCalculator.getCost(true).doubleValue()));
            rpv.setDiscount(config.getDescontoValor());
        }

        RoutePrice rp = new RoutePrice();
        rp.setDiscountConfig(discountConf);
        rp.setFixed(config.isFixedPrice());
        rp.setType(rpt);
        rp.setValues(Collections.singletonList(rpv));

        RouteCarType rct = new RouteCarType();
        rct.setPrice(rp);

        request.setRouteCarType(rct);
        // The estimated value saved on the request is the undiscounted price.
        request.setEstimatedValue(rpv.getPrice().doubleValue());

        routeData = new RouteData();
        // A single-element, mutable list holding the one car type built above.
        routeData.setCarTypes(new ArrayList<>(Arrays.asList(rct)));

        request.setRouteData(routeData);
    }

    private String formatCurrency(double val) {
        return String.format(new Locale("pt", "BR"),
                TaxifoneClientApplication.getContext().getResources().getString(R.string.RS) + "%.0f",
                val);
    }

    private double roundUp(double x, double base) {
        return base * Math.ceil(x / base);
    }

    private double roundUp(double x) {
        return Math.ceil(x);
    }

    /**
     * AsyncTask calls this instead of onPostExecute after cancel, so the spinner is closed here.
     */
    @Override
    protected void onCancelled() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * True when config rates were used or the lookup reports the city as registered; && binds
     * tighter than ||, so the lookup is checked only when config rates were not used.
     */
    @Override
    public boolean ignoreCityWithoutValues() {
        return isUsingRateFromConfig ||
                valorBandeiradaResponse != null && valorBandeiradaResponse.temCadastro();
    }

    /**
     * Runs on the UI thread. The isCancelled check keeps dialogs from opening after a cancel.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        if (isCancelled()) {
            return;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (isSuccess) {
            showDialogs();

            if (onSuccess != null) {
                onSuccess.execute(this);
            }
        }
    }

    /**
     * Mostra os diálogos de acordo com as configurações definidas
     */
    @Override
    public void showDialogs() {
        // Public so callers can show the dialogs again later; it does nothing unless the last run
        // succeeded.
        if (isSuccess) {
            if (ignoreCityWithoutValues()) {
                showEstimation();
            } else {
                showCityWithoutValues();
            }
        }
    }

    /**
     * After OK, the estimation dialog follows; the text tells the user the state capital's values
     * are used instead.
     */
    private void showCityWithoutValues() {
        if (showCityWithoutValuesDialog) {
            new AlertDialog.Builder(context)
                    .setCancelable(false)
                    .setTitle(R.string.attention)
                    .setMessage("Não possuímos valores exatos para a cidade " + originAddress.getSubAdminArea() +
                            ". Serão utilizados valores da capital do estado (" + originAddress.getAdminArea() + ").")
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> showEstimation())
                    .show();
        }
    }

    /**
     * Shows the text from estimationMessage with a single OK button that only closes the dialog.
     */
    private void showEstimation() {
        if (showEstimationDialog) {
            new AlertDialog.Builder(context)
                    .setTitle(StringUtils.isNullOrEmpty(estimationDialogTitle) ? context.getString(R.string.attention) : estimationDialogTitle)
                    .setMessage(estimationMessage)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    @Override
    public CalculateRideCostAsyncTask setOriginAddress(Address originAddress) {
        this.originAddress = originAddress;
        return this;
    }

    @Override
    public CalculateRideCostAsyncTask setDestination(LatLng destination) {
        this.destination = destination;
        return this;
    }

    /**
     * A null address leaves the current destination unchanged.
     */
    @Override
    public CalculateRideCostAsyncTask setDestinationAddress(Address destinationAddress) {
        if (destinationAddress != null) {
            setDestination(
                    new LatLng(destinationAddress.getLatitude(), destinationAddress.getLongitude()));
        }
        return this;
    }

    /**
     * Define se a task irá exibir uma mensagem quando a cidade não possuir valores configurados
     */
    @Override
    public CalculateRideCostAsyncTask setShowCityWithoutValuesDialog(boolean showCityWithoutValuesDialog) {
        this.showCityWithoutValuesDialog = showCityWithoutValuesDialog;
        return this;
    }

    /**
     * Define se a task irá exibir o dialogo com a descrição da estimativa
     */
    @Override
    public CalculateRideCostAsyncTask setShowEstimationDialog(boolean showEstimationDialog) {
        this.showEstimationDialog = showEstimationDialog;
        return this;
    }

    @Override
    public LocalCalculateRideCostAsyncTask setOnSuccess(OnSuccess onSuccess) {
        this.onSuccess = onSuccess;
        return this;
    }

    /**
     * Em alguns casos os dados de distancia e tempo já foram calculados,
     * então não é necessário a task fazer o seu cálculo, basta passá-los.
     */
    @Override
    public CalculateRideCostAsyncTask setDistanceAndTime(DistanceAndTime distanceAndTime) {
        this.distanceAndTime = distanceAndTime;
        return this;
    }

    @Override
    public CalculateRideCostAsyncTask setDistanceAndTime(Double distanceInKm, Integer timeInMinutes) {
        // If either value is null, shallCalculateDistanceAndTime still reports true and the route
        // is fetched.
        this.distanceAndTime = new DistanceAndTime(distanceInKm, timeInMinutes, false);
        return this;
    }


    /**
     * Em alguns casos a resposta com os valores por cidade já foram obtidos,
     * não é necessário obtê-los novamente.
     */
    public CalculateRideCostAsyncTask setValorBandeiradaResponse(ValorBandeiradaResponse valorBandeiradaResponse) {
        // Reuses rates already fetched elsewhere, so calculate skips its own lookup.
        this.valorBandeiradaResponse = valorBandeiradaResponse;
        return this;
    }

    @Override
    public CalculateRideCostAsyncTask setEstimationDialogTitle(CharSequence estimationDialogTitle) {
        this.estimationDialogTitle = estimationDialogTitle;
        return this;
    }

    /**
     * Utilizado para obter a distancia e tempo obtidos durante a task.
     */
    @Override
    public DistanceAndTime getDistanceAndTime() {
        return distanceAndTime;
    }

    @Override
    public ValorBandeiradaResponse getValorBandeiradaResponse() {
        return valorBandeiradaResponse;
    }

    @Override
    public PriceCalculator getCarCalculator() {
        return carCalculator;
    }

    @Override
    public CalculateRideCostAsyncTask setCarCalculator(PriceCalculator carCalculator) {
        this.carCalculator = carCalculator;
        return this;
    }

    @Override
    public PriceCalculator getMotorcycleCalculator() {
        return motorcycleCalculator;
    }

    @Override
    public CalculateRideCostAsyncTask setMotorcycleCalculator(PriceCalculator motorcycleCalculator) {
        this.motorcycleCalculator = motorcycleCalculator;
        return this;
    }

    @Override
    public String getEstimationMessage() {
        return estimationMessage;
    }

    /**
     * Needs a calculator from a successful run or from one of the setters. The car calculator wins
     * over the motorcycle one. Variation is band 1 or band 2 per isB1, and no rate factor is
     * passed.
     */
    @Override
    public RidePrice getPrice() {

        PriceCalculator calculator = getCarCalculator() != null ? getCarCalculator() : getMotorcycleCalculator() != null
                ? getMotorcycleCalculator() : null;

        // BigDecimal.valueOf goes through Double.toString, so 23.1 stays 23.1.
        BigDecimal price = BigDecimal.valueOf(calculator.getCost(false).doubleValue());
        BigDecimal priceWithDiscount = BigDecimal.valueOf(calculator.getCost(true).doubleValue());
        String discountValueString = calculator.getDiscountValueString();
        String variation = calculator.isB1() ? RidePrice.VARIATION_B1 : RidePrice.VARIATION_B2;
        Double rateFactor = null;

        return new RidePrice(null,  price, priceWithDiscount, discountValueString, rateFactor, variation);
    }

    @Override
    public RouteData getRouteData() {
        return routeData;
    }

    @Override
    public CalculateRideCostAsyncTask setCallTaxiRequest(CallTaxiRequest callTaxiRequest) {
        this.request = callTaxiRequest;
        return this;
    }

    /**
     * Starts the AsyncTask with no parameters, as the interface's no-argument execute.
     */
    @Override
    public void execute() {
        super.execute();
    }

    private double applyRateFactor(double cost, double rateFactor) {
        double perc = (100 - rateFactor) / 100;
        return cost * perc;
    }

    @Override
    public CalculateRideCostAsyncTask setCoupon(String coupon) {
        return this;
    }
}
