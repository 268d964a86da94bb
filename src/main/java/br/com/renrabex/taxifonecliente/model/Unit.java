/*
 * Gson-mapped unit of the company tree, with its departments under "departamentos".
 */
package br.com.renrabex.taxifonecliente.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Unit {

    public Long id;

    @SerializedName("nome")
    public String name;

    @SerializedName("departamentos")
    public List<Department> departments;

    // texto exibido no spinner
    @Override
    public String toString() {
        return name;
    }
}
