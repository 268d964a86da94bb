package br.com.renrabex.taxifonecliente.remote.model;

public class ConfigResponse {
}
