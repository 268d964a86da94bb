/*
 * Defines one contract for local and server ride estimates. Callers chain the setters, call
 * execute, and read the results from the getters once OnSuccess fires. Which city values, dialogs
 * and route inputs are used is decided before execute through the flags and setters.
 */
package br.com.renrabex.taxifonecliente.asyncTask;

import android.location.Address;

import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.ValorBandeiradaResponse;
import br.com.renrabex.taxifonecliente.service.PriceCalculator;
import br.com.renrabex.taxifonecliente.valueobject.DistanceAndTime;
import br.com.renrabex.taxifonecliente.valueobject.RidePrice;
import br.com.renrabex.taxifonecliente.valueobject.RouteData;

import com.google.android.gms.maps.model.LatLng;

/**
 * Cálculo da estimativa de uma corrida, feito no aparelho (LocalCalculateRideCostAsyncTask) ou
 * pelo servidor (RemoteCalculateRideCostAsyncTask). Os setters devolvem a própria task para
 * permitir o encadeamento antes de execute().
 */
public interface CalculateRideCostAsyncTask {

    /**
     * Chamado na thread principal quando a estimativa termina com sucesso, depois de showDialogs.
     */
    interface OnSuccess {
        /**
         * Receives the finished task so the callback can read the price, route data and estimation
         * message from it.
         */
        void execute(CalculateRideCostAsyncTask task);
    }

    /**
     * When true, a city with no fare values is not treated as a failure.
     */
    boolean ignoreCityWithoutValues();

    void showDialogs();

    CalculateRideCostAsyncTask setOriginAddress(Address originAddress);

    CalculateRideCostAsyncTask setDestination(LatLng destination);

    CalculateRideCostAsyncTask setDestinationAddress(Address destinationAddress);

    CalculateRideCostAsyncTask setShowCityWithoutValuesDialog(boolean showCityWithoutValuesDialog);

    CalculateRideCostAsyncTask setShowEstimationDialog(boolean showEstimationDialog);

    CalculateRideCostAsyncTask setOnSuccess(OnSuccess onSuccess);

    CalculateRideCostAsyncTask setDistanceAndTime(DistanceAndTime distanceAndTime);

    /**
     * An overload taking raw kilometres and minutes instead of a DistanceAndTime.
     */
    CalculateRideCostAsyncTask setDistanceAndTime(Double distanceInKm, Integer timeInMinutes);

    CalculateRideCostAsyncTask setEstimationDialogTitle(CharSequence estimationDialogTitle);

    DistanceAndTime getDistanceAndTime();

    ValorBandeiradaResponse getValorBandeiradaResponse();

    PriceCalculator getCarCalculator();

    CalculateRideCostAsyncTask setCarCalculator(PriceCalculator carCalculator);

    PriceCalculator getMotorcycleCalculator();

    CalculateRideCostAsyncTask setMotorcycleCalculator(PriceCalculator motorcycleCalculator);

    String getEstimationMessage();

    RidePrice getPrice();

    RouteData getRouteData();

    CalculateRideCostAsyncTask setCallTaxiRequest(CallTaxiRequest callTaxiRequest);

    void execute();

    /**
     * A coupon to apply to the estimate; it is passed on with the other route inputs.
     */
    CalculateRideCostAsyncTask setCoupon(String coupon);
}
