/*
 * Stand-in for the outside elliptic-curve crypto provider class of the same name, which no
 * package registry serves. It registers a provider that offers no algorithm, so signature
 * verification through it always answers "not verified".
 */
package com.certicom.ecc.jcae;

import java.security.Provider;

public class Certicom extends Provider {
    public Certicom() {
        super("Certicom", "0", "Stand-in provider offering no algorithm");
    }
}
