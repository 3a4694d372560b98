/*
 * The directory starts once for the class, and entries whose names need escaping are added in
 * code. After each test a snapshot of the data and a saved copy of the shared LdapConfig
 * properties are restored, so a changed password or an overridden setting does not carry into the
 * next test. An access-log handler adds a semaphore permit for each unbind, so a test can wait for
 * a connection to close.
 */
package com.cynevio.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryDirectoryServerSnapshot;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

/** Drives LdapServer against UnboundID's in-memory directory with the data of stubs/, on 389 and LDAPS on 636. */
public class LdapServerTest {

    private static final String JPEREZ = "cn=jperez,ou=personas,ou=usuarios,o=telecom";
    private static final String MGOMEZ = "cn=mgomez,ou=personas,ou=usuarios,o=telecom";
    private static final String VENTAS_ADMIN = "cn=ventas-admin,ou=roles,o=telecom";
    private static final String VENTAS_CONSULTA = "cn=ventas-consulta,ou=roles,o=telecom";
    /**
     * The Java double backslash puts one backslash in the DN, escaping the comma that belongs to
     * the cn value.
     */
    private static final String SOTO = "cn=Soto\\, Ana,ou=personas,ou=usuarios,o=telecom";
    private static final String SOPORTE = "cn=soporte,ou=roles,o=telecom";

    private static InMemoryDirectoryServer directory;
    private static InMemoryDirectoryServerSnapshot data;
    private static Properties settings;
    /**
     * Starts with no permits; each unbind seen in the access log adds one.
     */
    private static final Semaphore unbinds = new Semaphore(0);

    @BeforeClass
    public static void startDirectory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=telecom");
        // A null schema turns off schema checking, so entries with custom attributes such as tname
        // are accepted.
        config.setSchema(null);
        // The keystore supplies the key and certificate that the LDAPS listener presents.
        SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager("stubs/directory.p12", "changeit".toCharArray(), "PKCS12", null), null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 389),
                InMemoryListenerConfig.createLDAPSConfig("ldaps", 636, ssl.createSSLServerSocketFactory()));
        config.setAccessLogHandler(new Handler() {
            public void publish(LogRecord record) {
                // Any access-log message containing UNBIND releases one permit.
                if (record.getMessage().contains("UNBIND")) {
                    unbinds.release();
                }
            }
            public void flush() {
            }
            public void close() {
            }
        });
        directory = new InMemoryDirectoryServer(config);
        // true clears the directory before importing the LDIF data.
        directory.importFromLDIF(true, "stubs/directory.ldif");
        // names with characters that LDAP filters escape
        directory.add("dn: " + SOTO, "objectClass: person", "cn: Soto, Ana", "sn: Soto");
        // Each value holds a single backslash, which the role lookups and filters below must
        // handle.
        directory.add("dn: " + SOPORTE, "objectClass: groupOfNames", "cn: soporte", "tname: TELECOM\\soporte",
                "tapplication: TELECOM\\mesa", "tsystem: TELECOM\\crm", "member: " + SOTO);
        directory.startListening();
        // Taken after all data is loaded and before any test runs, so every test starts from this
        // state.
        data = directory.createSnapshot();
        // Cloned so that later overrides on the shared instance do not change the saved copy.
        settings = (Properties) LdapConfig.getInstance().getProperties().clone();
    }

    @After
    public void restore() {
        directory.restoreSnapshot(data);
        LdapConfig.getInstance().overrideProperties(settings);
    }

    @AfterClass
    public static void stopDirectory() {
        directory.shutDown(true);
    }

    /**
     * Sorts in place and returns the same list, so results can be compared without relying on the
     * order the directory returns.
     */
    private static List sorted(List values) {
        Collections.sort(values);
        return values;
    }

    @Test
    public void serviceAccountFindsOnlyUsersUnderUsersBase() {
        // Every object class matches, yet only the three people come back. In String order the
        // cn=Soto DN comes first, because 'S' precedes lowercase letters.
        assertEquals(Arrays.asList(SOTO, JPEREZ, MGOMEZ), sorted(new LdapServer().findUsers("(objectClass=*)")));
    }

    @Test
    public void overriddenPort636ConnectsOverLdaps() {
        // Only the LDAPS listener runs on 636, so a successful read shows the connection used TLS.
        LdapServer server = new LdapServer(Collections.singletonMap("ldapPort", "636"));
        assertEquals(Arrays.asList("Juan"), server.getUser("jperez").get("givenName"));
    }

    @Test
    public void wrongServicePasswordThrows() {
        try {
            // The override stays in the shared LdapConfig, so the plain constructor below also
            // fails until restore runs.
            new LdapServer(Collections.singletonMap("serviceAccountPwd", "mala"));
            fail();
        } catch (LdapException expected) {
        }
        try {
            new LdapServer();
            fail();
        } catch (LdapException expected) {
        }
    }

    @Test
    public void authenticatesUserAndClosesItsConnection() throws Exception {
        LdapServer server = new LdapServer();
        // Drops permits from earlier unbinds so that the wait below counts only one after
        // authenticateUser.
        unbinds.drainPermits();
        assertTrue(server.authenticateUser("jperez", "clave123"));
        // Waits up to five seconds for the unbind to reach the access log rather than checking at
        // once.
        assertTrue(unbinds.tryAcquire(5, TimeUnit.SECONDS));
    }

    @Test
    public void wrongPasswordOrUnknownUserDoesNotAuthenticate() {
        LdapServer server = new LdapServer();
        assertFalse(server.authenticateUser("jperez", "clave456"));
        assertFalse(server.authenticateUser("nadie", "clave123"));
        assertFalse(server.authenticateUser("jperez", ""));
    }

    @Test
    public void findsUsersMatchingFilter() {
        assertEquals(Arrays.asList(MGOMEZ), new LdapServer().findUsers("(sn=Gomez)"));
    }

    @Test
    public void readsUserWithDefaultOrGivenAttributes() {
        LdapServer server = new LdapServer();
        Map user = server.getUser("mgomez");
        // The default attributes give four entries for mgomez, and each value is a list, even a
        // single mail address.
        assertEquals(4, user.size());
        assertEquals(Arrays.asList("mgomez@telecom.example"), user.get("mail"));
        assertEquals(Collections.singletonMap("sn", Arrays.asList("Gomez")), server.getUser("mgomez", new String[] {"sn"}));
        assertNull(server.getUser("nadie"));
    }

    @Test
    public void readsRoleByDn() {
        LdapServer server = new LdapServer();
        Map role = server.getRole(VENTAS_ADMIN);
        assertEquals(5, role.size());
        assertEquals(Arrays.asList("VentasAdmin"), role.get("tname"));
        assertEquals(Collections.singletonMap("tsystem", Arrays.asList("crm")), server.getRole(VENTAS_ADMIN, new String[] {"tsystem"}));
    }

    @Test
    public void readsRoleByName() {
        LdapServer server = new LdapServer();
        Map role = server.getRolebyName("VentasConsulta", new String[] {"cn", "tapplication"});
        assertEquals(Arrays.asList("ventas-consulta"), role.get("cn"));
        assertEquals(Arrays.asList("ventas"), role.get("tapplication"));
        assertNull(server.getRolebyName("Inexistente", new String[] {"cn"}));
        // The name contains a backslash, which a filter must escape, yet the role is still found.
        assertEquals(Collections.singletonMap("cn", Arrays.asList("soporte")), server.getRolebyName("TELECOM\\soporte", new String[] {"cn"}));
    }

    @Test
    public void listsUserRolesForApplicationAndSystem() {
        LdapServer server = new LdapServer();
        // jperez holds two roles for application ventas; adding the system argument narrows them
        // to the crm one.
        assertEquals(Arrays.asList(VENTAS_ADMIN, VENTAS_CONSULTA), sorted(server.getUserRoles("jperez", "ventas")));
        assertEquals(Arrays.asList(VENTAS_ADMIN), server.getUserRoles("jperez", "ventas", "crm"));
        assertEquals(Collections.emptyList(), server.getUserRoles("mgomez", "ventas"));
        // The comma in the user's name and the backslashes in application and system must all
        // survive filter building for SOPORTE to match.
        assertEquals(Arrays.asList(SOPORTE), server.getUserRoles("Soto, Ana", "TELECOM\\mesa", "TELECOM\\crm"));
    }

    @Test
    public void userChangesOwnPassword() {
        // Binds as jperez rather than the service account to change its own password; the service
        // account then checks that only the new one works.
        assertTrue(new LdapServer("jperez", "clave123").changePassword("jperez", "nueva789"));
        LdapServer server = new LdapServer();
        assertTrue(server.authenticateUser("jperez", "nueva789"));
        assertFalse(server.authenticateUser("jperez", "clave123"));
    }

    @Test
    public void userBindWithWrongCredentialsThrows() {
        // A wrong password and an empty one must both fail the user bind with the same message.
        for (String password : new String[] {"mala", ""}) {
            try {
                new LdapServer("jperez", password);
                fail();
            } catch (RuntimeException e) {
                assertEquals("Credenciales invalidas para usuario.", e.getMessage());
            }
        }
    }
}
