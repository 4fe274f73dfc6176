/*
 * Subtype of Android's RemoteException that adds no state or behaviour of its own.
 */
package app.garvatia.api;

import android.os.RemoteException;

public class SecurityRemoteException extends RemoteException {
	private static final long serialVersionUID = 1L;
}
