package br.com.renrabex.taxifonecliente.asyncTask;

/**
 * Tipo de veículo usado no cálculo local do valor da corrida.
 */
public enum CarType {
    CAR,
    MOTORCICLE
}
