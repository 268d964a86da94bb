/*
 * Gson-mapped department read from the "nome" and "centrosDeCusto" keys; toString returns the
 * name.
 */
package br.com.renrabex.taxifonecliente.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Department {

    public Long id;

    @SerializedName("nome")
    public String name;

    @SerializedName("centrosDeCusto")
    public List<String> costCenters;

    // texto exibido no spinner
    @Override
    public String toString() {
        return name;
    }
}
