/*
 * Class with no fields or methods.
 */
package br.com.renrabex.taxifonecliente.model;

public class FacebookLoginData {
}
