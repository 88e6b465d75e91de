/*
 * Callback notified with the result and details whenever authentication state changes.
 */
package com.solmerix.hq;

import com.solmerix.hq.model.AuthDetails;
import com.solmerix.hq.model.AuthResult;

public interface IAuthListener {
    void authStateChanged(AuthResult result, AuthDetails authDetails);
}
