/*
 * Adds no fields, so only the status, error and msg of the reply are read.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import org.simpleframework.xml.Root;

@Root(name = "response", strict = false)
public class MenuReportResponse extends GenericResponse {
}
