package br.com.renrabex.taxifonecliente.asyncTask;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.service.DirectionsService;
import br.com.renrabex.taxifonecliente.service.PaymentService;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.CurrencyUtil;
import br.com.renrabex.taxifonecliente.util.LocaleUtil;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.util.ToastUtil;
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
 * selected car type; the server answers the car types with their prices. Setters, dialogs and
 * callbacks are the local task's. Setters must be called before execute.
 */
public class RemoteCalculateRideCostAsyncTask extends LocalCalculateRideCostAsyncTask {

    private static final String TAG = "RemoteCalculateRideCostAsyncTask";

    private String coupon;

    public RemoteCalculateRideCostAsyncTask(Context context, ConfigResponse config) {
        super(context, config);
    }

    /** The server is asked even when distance and time were supplied, so the wait is always shown. */
    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context, ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setTitle(context.getResources().getString(R.string.wait));
        progressDialog.setMessage(context.getResources().getString(R.string.calculating));
        progressDialog.show();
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

    /**
     * The server prices every city itself, so there is never a city without values.
     */
    @Override
    public boolean ignoreCityWithoutValues() {
        return true;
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

    public RemoteCalculateRideCostAsyncTask setRouteData(RouteData routeData) {
        this.routeData = routeData;
        return this;
    }

    @Override
    public CalculateRideCostAsyncTask setCoupon(String coupon) {
        this.coupon = coupon;
        return this;
    }
}
