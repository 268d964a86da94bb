/*
 * Gson-mapped first level of the company tree, with its second-level entries under "niveis2".
 */
package br.com.renrabex.taxifonecliente.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Level1 {

    public Long id;

    @SerializedName("nome")
    public String name;

    @SerializedName("niveis2")
    public List<Level2> level2List;

    // texto exibido no spinner
    @Override
    public String toString() {
        return name;
    }
}
