/*
 * Retrofit service interface given to create; it declares no endpoints.
 */
package app.garvatia.VPNBD;

public interface ServerApi {
}
