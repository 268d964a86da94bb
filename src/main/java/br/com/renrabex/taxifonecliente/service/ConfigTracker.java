/*
 * Polls the server for the customer's status on a repeating cycle and reacts on screen.
 * startTracking launches TrackConfigAsyncTask, whose background step calls updateConfig: a partial
 * currentStatus request when stored data is older than the interval or a forced update is pending,
 * then a complete configSync when the stored complete-update time is older than ConfigService's
 * interval. Back on the UI thread the result refreshes HomeActivity's menu and then opens
 * CallStatusActivity, shows the server message in a dialog, or schedules the next run on a
 * sleeping thread. The volatile isShowingMessage and isStopped flags are shared by all three
 * threads and end the cycle.
 */
package br.com.renrabex.taxifonecliente.service;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import br.com.adavlissoftware.commons.utils.AppUtils;
import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.CallStatusActivity;
import br.com.renrabex.taxifonecliente.activity.HomeActivity;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.remote.model.ConfigRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.CurrentStatusRequest;
import br.com.renrabex.taxifonecliente.remote.model.CurrentStatusResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.service.TaxifoneServiceClient;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.util.Callback;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.view.MapFragment;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

public class ConfigTracker {
    public static final String TAG = MapFragment.class.getName();

    /**
     * One minute in milliseconds (60000). It is both the polling period and the age beyond which a
     * partial update goes to the server.
     */
    private static final long TIME_BETWEEN_UPDATES = 1 * 60 * 1000; //Executar atualização a cada 1 min

    private Activity activity;
    private TrackConfigAsyncTask currentAsyncTask;
    private long timeBetweenUpdates;
    /**
     * True while the server-message dialog is open. Every step of the cycle checks it, so nothing
     * runs or gets scheduled until dismissal calls scheduleNewExecution again.
     */
    private volatile boolean isShowingMessage;
    /**
     * Only the sleeping thread reads this, before it starts the next task. It is set by
     * stopTracking or when a ride in progress is found.
     */
    private volatile boolean isStopped;
    /**
     * Called from executePartialConfigUpdate on the AsyncTask worker thread after each partial
     * update, whether the server was reached, skipped or failed. A listener that touches views
     * must therefore post to the UI thread.
     */
    private Callback onUpdateConfigListener;

    public ConfigTracker(Activity activity) {
        this.activity = activity;
        if(TaxifoneClientApplication.isDebuggable()) {
            timeBetweenUpdates = TIME_BETWEEN_UPDATES;
        }else {
            timeBetweenUpdates = TIME_BETWEEN_UPDATES;
        }
    }

    /**
     * Must be called on the UI thread, as AsyncTask.execute requires. isStopped is not cleared
     * here, so after stopTracking a new start runs one task, but the sleeping thread then launches
     * no follow-up.
     */
    public void startTracking() {
        currentAsyncTask = new TrackConfigAsyncTask();
        currentAsyncTask.execute((Void) null);
    }

    private void scheduleNewExecution() {
        // While the dialog is open no wait is started; dismissing it calls this method again.
        if(isShowingMessage) {
            return;
        }
        // Waits only the remainder of the interval since the stored last update, e.g. 60000 ms
        // interval minus 45000 ms elapsed waits 15000 ms; a zero or negative remainder waits a full
        // interval.
        final long milisSinceLastConfigUpdate = milisSinceLastConfigUpdate();
        final long remainingTime = timeBetweenUpdates - milisSinceLastConfigUpdate;
        final long timeToWait = remainingTime > 0 ? remainingTime : timeBetweenUpdates;
        Log.d(LogUtil.getTag(getClass()), "agendando nova verificação para " + ((double)timeToWait / 1000) + "(s)");

        // The wait runs on a plain thread so the UI thread stays free. An interrupt only ends the
        // sleep early, and the thread then moves on to the flag check.
        Thread thread = new Thread(() -> {
            if(timeToWait > 0) {
                try {
                    Thread.sleep(timeToWait);
                }catch (InterruptedException ignored) {

                }
            }
            // The flags are read again after the sleep because stopTracking or a new dialog may
            // have come in during the wait. The task is created and executed through runOnUiThread
            // because an AsyncTask must be started on the UI thread.
            if(!isStopped && !isShowingMessage) {
                activity.runOnUiThread(() -> {
                    currentAsyncTask = new TrackConfigAsyncTask();
                    currentAsyncTask.execute((Void) null);
                });
            }
        });
        thread.start();
    }

    /**
     * Needs a stored ConfigResponse with a non-null last update date. The result is in
     * milliseconds and turns negative if that date is ahead of the device clock.
     */
    private long milisSinceLastConfigUpdate() {
        Date lastUpdateDate = Preferences.getConfigResponse().getLastUpdateDate();
        return new Date().getTime() - lastUpdateDate.getTime();
    }

    public boolean getForceConfigUpdate() {
        return Preferences.getForceConfigUpdate();
    }

    public void setForceConfigUpdate(boolean forceConfigUpdate) {
        Preferences.setForceConfigUpdate(forceConfigUpdate);
    }

    private ConfigResponse updateConfig() {
        // Without a stored login request no server call is made, the listener is not called, and
        // the stored config is returned unchanged.
        if(Preferences.user.getLoginRequest() == null) {
            return Preferences.getConfigResponse();
        }
        ConfigResponse configResponse = executePartialConfigUpdate();
        // When the complete update runs, its result replaces the partial one. If it returns null
        // (failure or no response), onPostExecute only schedules another run.
        if(shouldExecuteCompleteConfigUpdate()) {
            configResponse = executeCompleteConfigUpdate();
        }
        return configResponse;
    }

    /**
     * Repeats the test from shouldExecuteCompleteConfigUpdate, and a stored time of 0 skips the
     * sync. Returns null when skipped, when the server gives no response, or on any exception;
     * only a non-null response is saved.
     */
    private ConfigResponse executeCompleteConfigUpdate() {
        try {
            ConfigService service = new ConfigService();
            long lastRefresh = PreferencesUtils.getLong("LAST_COMPLETE_CONFIG_UPDATE_TIME");
            if (lastRefresh != 0 && (new Date().getTime() - lastRefresh) > service.getConfigUpdateInterval()) {
                Log.d(TAG, "atualizando config");
                ConfigRequest configRequest = service.createConfigRequest(Preferences.user.getLoginResponse());
                TaxifoneServiceClient serviceClient = TaxifoneServiceClientFactory.create();
                ConfigResponse configResponse = serviceClient.configSync(configRequest);
                if(configResponse != null) {
                    service.saveConfig(configResponse);
                    Log.d(TAG, "config atualizado");
                }
                return configResponse;
            }
        }catch (Exception e) {
            Log.e(LogUtil.getTag(getClass()), "erro ao atualizar config", e);
        }
        return null;
    }

    private ConfigResponse executePartialConfigUpdate() {
        long milisSinceLastConfigUpdate = milisSinceLastConfigUpdate();
        double secondsSinceLastConfigUpdate = (double) milisSinceLastConfigUpdate / 1000;
        // Cached data is kept only when no forced update is pending and it is at most one interval
        // old. For example, 30000 ms since the last update and no force returns the stored config
        // without a request, while 61000 ms goes to the server.
        boolean configurationsUpdated = !getForceConfigUpdate() && milisSinceLastConfigUpdate <= timeBetweenUpdates;
        // The force flag is cleared on every call, whether or not the server is reached, so one
        // setForceConfigUpdate(true) triggers a single request.
        setForceConfigUpdate(false);

        ConfigResponse configResponse = Preferences.getConfigResponse();

        if(configurationsUpdated) {
            Log.d(LogUtil.getTag(getClass()), "configurações foram atualizadas há " + secondsSinceLastConfigUpdate + "(s), retornando configurações existentes");
        }else {
            TaxifoneServiceClient serviceClient = TaxifoneServiceClientFactory.create();

            LoginRequest loginRequest = Preferences.user.getLoginRequest();
            // loginRequest is non-null here because updateConfig returns early without one.
            CurrentStatusRequest currentStatusRequest = new CurrentStatusRequest(loginRequest.getCompanyid(), loginRequest.getRe(), loginRequest.getMobile());

            //Preencher contadores para contabilização de cota de API externas
            currentStatusRequest.setPlaceAutocompleteCallCount(TaxifoneClientApplication.State.placeAutocompleteCalls);
            currentStatusRequest.setGeocodeWithKeyCallCount(TaxifoneClientApplication.State.geocodeWithKeyCalls);
            currentStatusRequest.setGeocodeWithoutKeyCallCount(TaxifoneClientApplication.State.geocodeWithoutKeyCalls);
            currentStatusRequest.setFoursquareVenuesSearchCallCount(TaxifoneClientApplication.State.foursquareVenuesSearchCalls);

            //Preencher última localização atualizada do cliente
            LatLng lastLatLng = MapFragment.getLastLatLng();

            // Without a known map position the request is sent with no customer coordinates.
            if(lastLatLng != null) {
                currentStatusRequest.setCustomerLat(lastLatLng.latitude);
                currentStatusRequest.setCustomerLng(lastLatLng.longitude);
            }

            try {
                CurrentStatusResponse currentStatusResponse = serviceClient.currentStatus(currentStatusRequest);

                // Only these three status fields are copied into the stored config before the
                // partial save. On any exception the stored config is returned as it was.
                configResponse.setTemPedidoEmAndamento(currentStatusResponse.getTemPedidoEmAndamento());
                configResponse.setQtdePedidosAgendados(currentStatusResponse.getQtdePedidosAgendados());
                configResponse.setMsgClient(currentStatusResponse.getMsgClient());

                ConfigService configService = new ConfigService();
                configService.saveConfigPartial(configResponse);
            } catch (Exception e) {
                Log.e(LogUtil.getTag(getClass()), "erro ao atualizar config", e);
            }
        }

        if(onUpdateConfigListener != null) {
            onUpdateConfigListener.execute();
        }

        return configResponse;
    }

    /**
     * A stored time of 0 means no complete update time has been recorded, and then no complete
     * sync runs.
     */
    private boolean shouldExecuteCompleteConfigUpdate() {
        long lastRefresh = PreferencesUtils.getLong("LAST_COMPLETE_CONFIG_UPDATE_TIME");
        return lastRefresh != 0 && (new Date().getTime() - lastRefresh) > new ConfigService().getConfigUpdateInterval();
    }

    private void showCallStatusScreen() {
        Intent i = new Intent(activity, CallStatusActivity.class);
        activity.startActivity(i);
    }

    /**
     * cancel(false) lets a running doInBackground finish without interruption. A cancelled task
     * does not reach the scheduling code, so the cycle ends here.
     */
    public void stopTracking() {
        this.isStopped = true;
        if(currentAsyncTask != null) {
            currentAsyncTask.cancel(false);
        }
    }

    public boolean isStopped() {
        return isStopped;
    }

    public long getTimeBetweenUpdates() {
        return timeBetweenUpdates;
    }

    public void setOnUpdateConfigListener(Callback onUpdateConfigListener) {
        this.onUpdateConfigListener = onUpdateConfigListener;
    }

    class TrackConfigAsyncTask extends AsyncTask<Void, Void, ConfigResponse> {
        @Override
        protected ConfigResponse doInBackground(Void... voids) {
            // While the dialog is open the task does no work and returns null.
            if(isShowingMessage) {
                return null;
            }
            return updateConfig();
        }

        @Override
        protected void onPostExecute(final ConfigResponse configResponse) {
            // Returning here schedules nothing; a message dialog restarts the cycle itself when it
            // is dismissed.
            if(isCancelled() || isShowingMessage) {
                return;
            }
            // A null result, such as from a skipped or failed complete update, only schedules the
            // next try.
            if(configResponse == null) {
                scheduleNewExecution();
                return;
            }

            if(activity instanceof HomeActivity) {
                HomeActivity homeActivity = (HomeActivity) activity;
                homeActivity.updateMenuButton(configResponse.getQtdePedidosAgendadosAsInt());
            }

            final String msgClient = configResponse.getMsgClient();

            // A ride in progress takes priority over any server message. The status screen opens,
            // no next run is scheduled, and isStopped() then reports true, so any sleeping thread
            // launches no further task.
            if(configResponse.isTemPedidoEmAndamento()) {
                Log.d(LogUtil.getTag(getClass()), "há corrida em andamento, exibindo acompanhar");
                showCallStatusScreen();
                ConfigTracker.this.isStopped = true;
            }else if(!StringUtils.isNullOrEmpty(msgClient)) {
                isShowingMessage = true;
                // On dismissal the flag is cleared before scheduling, because scheduleNewExecution
                // returns at once while it is set. The wait counts from the last update, so a
                // dialog closed 90 s after it gives a negative remainder and a full 60 s wait.
                AppUtils.showSimpleDialog(activity, activity.getResources().getString(R.string.message), msgClient, activity.getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        isShowingMessage = false;
                        scheduleNewExecution();
                        dialog.cancel();
                    }
                });
                // The default notification sound plays alongside the dialog.
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(activity, notification);
                r.play();
            }else {
                Log.d(LogUtil.getTag(getClass()), "não há corrida em andamento");
                scheduleNewExecution();
            }

        }
    }
}
