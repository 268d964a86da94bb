package br.com.renrabex.taxifonecliente.remote.model;

import java.util.Map;

/**
 * Polls the current ride with the user's data of TaxiAgendaRequest; msgDriver is a message for the
 * driver, sent once.
 */
public class TaxiStatusRequest extends TaxiAgendaRequest {

    private String msgDriver;

    public void setMsgDriver(String msgDriver) {
        this.msgDriver = msgDriver;
    }

    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();
        params.put("msg_driver", msgDriver);
        return params;
    }
}
