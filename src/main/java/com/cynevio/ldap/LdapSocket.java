package com.cynevio.ldap;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory that JNDI loads through "java.naming.ldap.factory.socket" for LDAPS (port 636).
 * It hands on the JVM's SSL socket factory, so the directory's certificate is checked against
 * the JVM's trust store (javax.net.ssl.trustStore).
 */
public class LdapSocket {

    /**
     * JNDI finds this factory by calling a static getDefault(), so the signature must stay.
     */
    public static SocketFactory getDefault() {
        return SSLSocketFactory.getDefault();
    }
}
