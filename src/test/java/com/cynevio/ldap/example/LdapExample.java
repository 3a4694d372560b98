package com.cynevio.ldap.example;

import com.cynevio.ldap.LdapServer;

/**
 * Example of a caller, not part of the library jar: binds as the service account of src/ldap.properties,
 * authenticates a user and prints the user's data and roles for an application.
 * Arguments: username password application.
 */
public class LdapExample {

    /**
     * Expects three arguments; fewer end in an ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) {
        LdapServer server = new LdapServer();
        System.out.println("authenticateUser: " + server.authenticateUser(args[0], args[1]));
        // Runs whether or not authentication succeeded.
        System.out.println("getUser: " + server.getUser(args[0]));
        System.out.println("getUserRoles: " + server.getUserRoles(args[0], args[2]));
    }
}
