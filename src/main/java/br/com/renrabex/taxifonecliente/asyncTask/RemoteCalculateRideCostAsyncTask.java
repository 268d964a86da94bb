package br.com.renrabex.taxifonecliente.asyncTask;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Address;
import android.os.AsyncTask;
import android.util.Log;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.ValorBandeiradaResponse;
import br.com.renrabex.taxifonecliente.service.DirectionsService;
import br.com.renrabex.taxifonecliente.service.PaymentService;
import br.com.renrabex.taxifonecliente.service.PriceCalculator;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.CurrencyUtil;
import br.com.renrabex.taxifonecliente.util.LocaleUtil;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.util.ToastUtil;
import br.com.renrabex.taxifonecliente.valueobject.DistanceAndTime;
import br.com.renrabex.taxifonecliente.valueobject.RidePrice;
import br.com.renrabex.taxifonecliente.valueobject.RouteCarType;
import br.com.renrabex.taxifonecliente.valueobject.RouteData;
import br.com.renrabex.taxifonecliente.valueobject.RouteDetails;

import com.google.android.gms.maps.model.LatLng;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Estimates a ride price on the server (method "route"). Distance and time are resolved on the
 * device first, unless they were supplied, and sent with the origin, destination, date, coupon and
 * selected car type; the server answers the car types with their prices. Setters must be called
 * before execute.
 */
public class RemoteCalculateRideCostAsyncTask extends AsyncTask<Void, Void, Void>
                                              implements CalculateRideCostAsyncTask {

    private static final String TAG = "RemoteCalculateRideCostAsyncTask";

    private Context context;

    private ConfigResponse config;

    private Address originAddress;

    private LatLng destination;

    private DistanceAndTime distanceAndTime;

    private boolean showEstimationDialog;

    private String estimationMessage;

    private CharSequence estimationDialogTitle;

    private ProgressDialog progressDialog;

    private boolean isSuccess;

    private OnSuccess onSuccess;

    private PriceCalculator carCalculator;

    private PriceCalculator motorcycleCalculator;

    private CallTaxiRequest request;

    private String coupon;

    // Rota atual; substituída pela resposta do servidor quando o cálculo termina com sucesso
    private RouteData routeData;

    public RemoteCalculateRideCostAsyncTask(Context context, ConfigResponse config) {
        this.context = context;
        this.config = config;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(context, ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setTitle(context.getResources().getString(R.string.wait));
        progressDialog.setMessage(context.getResources().getString(R.string.calculating));
        progressDialog.show();
    }

    private boolean shallCalculateDistanceAndTime() {
        return distanceAndTime == null || distanceAndTime.distanceInKm == null ||
                distanceAndTime.timeInMinutes == null;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // Distance and time go to the server and are read back by the callers, so without a
            // destination to route to there is nothing to estimate.
            if (shallCalculateDistanceAndTime() && destination != null) {
                LatLng origin = new LatLng(originAddress.getLatitude(), originAddress.getLongitude());
                distanceAndTime = DirectionsService.create()
                        .calculateDistanceAndTime(origin, destination, config.isShortRoute());
            }

            if (shallCalculateDistanceAndTime()) {
                ToastUtil.showWithMainThread("Não foi possível calcular estimativa.", context);
                return null;
            }

            // The selected car type, when there is one, tells the server which type the
            // passenger chose; a scheduled ride is priced for its own date.
            String carTypeCode = request != null && request.getRouteCarType() != null
                    ? request.getRouteCarType().getType() : null;
            Date date = request != null ? request.getDate() : null;

            RouteData response = TaxifoneServiceClientFactory.create().route(
                    originAddress, destination, date, coupon, carTypeCode,
                    distanceAndTime.distanceInKm, distanceAndTime.timeInMinutes,
                    Preferences.user.getLoginRequest());

            if (response == null || response.getCarTypes() == null || response.getCarTypes().isEmpty()) {
                ToastUtil.showWithMainThread("Não foi possível calcular estimativa.", context);
                return null;
            }

            routeData = response;
            estimationMessage = buildEstimationMessage();
            isSuccess = true;

        } catch (Exception e) {
            Log.e(TAG, "erro inesperado", e);
            ToastUtil.showWithMainThread("Não foi possível calcular estimativa.", context);
        }

        return null;
    }

    /**
     * "Trajeto/Tempo", one line per car type with its price (a range when the payment options
     * differ), then the configured fare message or the default warning.
     */
    private String buildEstimationMessage() {
        DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance();
        decimalFormat.applyPattern("#.#");

        StringBuilder msgBuilder = new StringBuilder();
        msgBuilder.append("Trajeto: ").append(decimalFormat.format(distanceAndTime.distanceInKm)).append(" km").append("\n")
                .append("Tempo: ").append(distanceAndTime.timeInMinutes).append(" min").append("\n");

        Locale locale = LocaleUtil.getCurrent(context);
        for (RouteCarType carType : routeData.getCarTypes()) {
            RidePrice price = priceOf(carType);
            if (price == null || price.getValue() == null || price.getWithDiscount() == null) {
                continue;
            }
            double min = price.getWithDiscount().doubleValue();
            double max = price.getValue().doubleValue();
            msgBuilder.append("\n").append(carType.getLabel()).append(": ")
                    .append(CurrencyUtil.format(min, locale));
            if (max > min) {
                msgBuilder.append(" - ").append(CurrencyUtil.format(max, locale));
            }
        }

        String message = StringUtils.notEmptyOrElse(
                config.getTarifaMsg(), context.getString(R.string.ride_cost_warning));

        return msgBuilder.append("\n\n").append(message).toString();
    }

    /**
     * Lowest and highest price of the car type for the request type, or null when it has none.
     */
    private RidePrice priceOf(RouteCarType carType) {
        if (carType == null || carType.getPrice() == null) {
            return null;
        }
        String requestType = request != null ? request.getRequestType() : null;
        if (carType.getPrice().getValues(requestType).isEmpty()) {
            return null;
        }
        RouteDetails route = routeData.getRoute() != null ? routeData.getRoute() : new RouteDetails();
        return PaymentService.getMinAndMaxPriceOfCarType(route, carType, requestType);
    }

    @Override
    protected void onCancelled() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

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
     * The server prices every city itself, so there is never a city without values.
     */
    @Override
    public boolean ignoreCityWithoutValues() {
        return true;
    }

    @Override
    public void showDialogs() {
        if (isSuccess && showEstimationDialog) {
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

    @Override
    public CalculateRideCostAsyncTask setDestinationAddress(Address destinationAddress) {
        if (destinationAddress != null) {
            setDestination(
                    new LatLng(destinationAddress.getLatitude(), destinationAddress.getLongitude()));
        }
        return this;
    }

    /**
     * Accepted so calls can be chained; the server has no city without values (see
     * ignoreCityWithoutValues).
     */
    @Override
    public CalculateRideCostAsyncTask setShowCityWithoutValuesDialog(boolean showCityWithoutValuesDialog) {
        return this;
    }

    @Override
    public CalculateRideCostAsyncTask setShowEstimationDialog(boolean showEstimationDialog) {
        this.showEstimationDialog = showEstimationDialog;
        return this;
    }

    @Override
    public RemoteCalculateRideCostAsyncTask setOnSuccess(OnSuccess onSuccess) {
        this.onSuccess = onSuccess;
        return this;
    }

    @Override
    public CalculateRideCostAsyncTask setDistanceAndTime(DistanceAndTime distanceAndTime) {
        this.distanceAndTime = distanceAndTime;
        return this;
    }

    @Override
    public CalculateRideCostAsyncTask setDistanceAndTime(Double distanceInKm, Integer timeInMinutes) {
        this.distanceAndTime = new DistanceAndTime(distanceInKm, timeInMinutes, false);
        return this;
    }

    @Override
    public CalculateRideCostAsyncTask setEstimationDialogTitle(CharSequence estimationDialogTitle) {
        this.estimationDialogTitle = estimationDialogTitle;
        return this;
    }

    @Override
    public DistanceAndTime getDistanceAndTime() {
        return distanceAndTime;
    }

    /**
     * The server does the per-city fare lookup, so there is no response to keep.
     */
    @Override
    public ValorBandeiradaResponse getValorBandeiradaResponse() {
        return null;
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
     * Price of the request's car type in the route (the first car type when the request has none
     * or it is not in the route), or null without a route or prices.
     */
    @Override
    public RidePrice getPrice() {
        if (routeData == null || routeData.getCarTypes() == null || routeData.getCarTypes().isEmpty()) {
            return null;
        }
        List<RouteCarType> carTypes = routeData.getCarTypes();
        RouteCarType carType = carTypes.get(0);
        if (request != null && request.getRouteCarType() != null) {
            for (RouteCarType candidate : carTypes) {
                if (candidate.getType() != null && candidate.getType().equals(request.getRouteCarType().getType())) {
                    carType = candidate;
                    break;
                }
            }
        }
        return priceOf(carType);
    }

    @Override
    public RouteData getRouteData() {
        return routeData;
    }

    public RemoteCalculateRideCostAsyncTask setRouteData(RouteData routeData) {
        this.routeData = routeData;
        return this;
    }

    @Override
    public CalculateRideCostAsyncTask setCallTaxiRequest(CallTaxiRequest callTaxiRequest) {
        this.request = callTaxiRequest;
        return this;
    }

    @Override
    public void execute() {
        super.execute();
    }

    @Override
    public CalculateRideCostAsyncTask setCoupon(String coupon) {
        this.coupon = coupon;
        return this;
    }
}
