package br.com.renrabex.taxifonecliente.remote.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/** The part of the config that changes with the user's rides, polled between full config loads. */
@Root(name = "response", strict = false)
public class CurrentStatusResponse extends GenericResponse {

    /** "1" while the user has a ride in progress. */
    @Element(name = "TemPedidoEmAndamento", required = false)
    private String temPedidoEmAndamento;

    @Element(name = "QtdePedidosAgendados", required = false)
    private String qtdePedidosAgendados;

    /** A message from the company to show the user. */
    @Element(name = "Msg_client", required = false)
    private String msgClient;

    public String getTemPedidoEmAndamento() {
        return temPedidoEmAndamento;
    }

    public String getQtdePedidosAgendados() {
        return qtdePedidosAgendados;
    }

    public String getMsgClient() {
        return msgClient;
    }
}
