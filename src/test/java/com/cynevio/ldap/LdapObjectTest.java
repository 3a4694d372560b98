/*
 * Builds one LdapObject by hand from a DN and in-memory attributes, with no server involved. The
 * tests check how it reports its DN, attribute names and values, and how it treats an attribute it
 * lacks.
 */
package com.cynevio.ldap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

import org.junit.Test;

public class LdapObjectTest {

    private LdapObject entry() {
        // true makes attribute IDs case-insensitive when the set looks them up.
        BasicAttributes attrs = new BasicAttributes(true);
        // Given two values so that getValues and contains run on a multi-valued attribute.
        BasicAttribute member = new BasicAttribute("member");
        member.add("cn=jperez,o=telecom");
        member.add("cn=mgomez,o=telecom");
        attrs.put(member);
        attrs.put("tname", "VentasAdmin");
        return new LdapObject("cn=ventas-admin,o=telecom", attrs);
    }

    @Test
    public void readsDnAttributesAndValues() {
        LdapObject object = entry();
        assertEquals("cn=ventas-admin,o=telecom", object.getDn());
        String[] names = object.getAttributes();
        // Sorted first so the assertion does not depend on the order in which the attribute set
        // returns names.
        Arrays.sort(names);
        assertArrayEquals(new String[] {"member", "tname"}, names);
        assertEquals("VentasAdmin", object.getValue("tname"));
        assertEquals(Arrays.asList("cn=jperez,o=telecom", "cn=mgomez,o=telecom"), object.getValues("member"));
    }

    @Test
    public void missingAttributeGivesEmptyValuesAndContainsIgnoresCase() {
        LdapObject object = entry();
        // An absent attribute gives an empty string from getValue and an empty list from
        // getValues, not null.
        assertEquals("", object.getValue("description"));
        assertEquals(Collections.emptyList(), object.getValues("description"));
        // The value matches even though its case differs from the stored DN.
        assertTrue(object.contains("member", "CN=MGOMEZ,O=TELECOM"));
        assertFalse(object.contains("member", "cn=otro,o=telecom"));
        assertFalse(object.contains("description", "VentasAdmin"));
    }
}
