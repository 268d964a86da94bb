/*
 * Gson-mapped second level of the company tree, with its units under "unidades"; toString returns
 * the name.
 */
package br.com.renrabex.taxifonecliente.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Level2 {

    public Long id;

    @SerializedName("nome")
    public String name;

    @SerializedName("unidades")
    public List<Unit> unitList;

    // texto exibido no spinner
    @Override
    public String toString() {
        return name;
    }
}
