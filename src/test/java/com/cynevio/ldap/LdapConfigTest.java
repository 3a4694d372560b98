/*
 * Checks that LdapConfig hands out one shared instance loaded from the settings file, and that
 * overrideProperties replaces a value, here an Integer that get returns as the string "10389".
 */
package com.cynevio.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Collections;

import org.junit.Test;

public class LdapConfigTest {

    @Test
    public void loadsSettingsFileAndOverridesValues() {
        LdapConfig config = LdapConfig.getInstance();
        assertSame(config, LdapConfig.getInstance());
        assertEquals("localhost", config.get("ldapServer"));
        assertEquals("ou=roles,o=telecom", config.getProperties().getProperty("rolesBaseDN"));
        // Saved so the finally block can restore it, because the shared instance outlives this
        // test.
        String port = config.get("ldapPort");
        try {
            config.overrideProperties(Collections.singletonMap("ldapPort", 10389));
            assertEquals("10389", config.get("ldapPort"));
        } finally {
            config.overrideProperties(Collections.singletonMap("ldapPort", port));
        }
    }
}
