package br.com.renrabex.taxifonecliente.remote.model;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/** Rides of the history or bookings: <agenda><taxi>…</taxi>…</agenda>. */
@Root(name = "response", strict = false)
public class TaxiAgendaResponse extends GenericResponse {

    @ElementList(name = "agenda", entry = "taxi", required = false)
    private List<AgendaItem> agendaItems;

    /** Never null: an empty list when the reply holds no ride. */
    public List<AgendaItem> getAgendaItems() {
        return agendaItems != null ? agendaItems : new ArrayList<AgendaItem>();
    }
}
