/*
 * Holds one directory entry returned by a search: its distinguished name and the attribute set
 * that came with it. The accessors read that set, turning JNDI's checked NamingException into an
 * unchecked RuntimeException, and treat an absent attribute as empty rather than as an error.
 */
package com.cynevio.ldap;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

public class LdapObject {

    private String dn;
    private Attributes attributes;

    public LdapObject(String dn, Attributes attrs) {
        this.dn = dn;
        this.attributes = attrs;
    }

    public String getDn() {
        return dn;
    }

    /**
     * Collects the attribute IDs in enumeration order. An entry with no attributes gives an empty
     * array.
     */
    public String[] getAttributes() {
        try {
            List output = new ArrayList<String>();
            NamingEnumeration attrs = this.attributes.getIDs();
            while (attrs.hasMore()) {
                output.add(attrs.next());
            }
            return (String[]) output.toArray(new String[]{});
        } catch (NamingException ne) {
            throw new RuntimeException("Error devolviendo listado de atributos de usuario.", ne);
        }
    }

    /**
     * Returns only the first value of the attribute, cast to String, so a multi-valued attribute
     * yields a single value. A missing attribute gives the empty string, not null.
     */
    public String getValue(String attrName) {
        try {
            Attribute attr = this.attributes.get(attrName);
            if (attr == null) {
                return "";
            }
            return (String) attr.get();
        } catch (NamingException ne) {
            throw new RuntimeException("Error devolviendo atributo [" + attrName + "] de objeto [" + this.dn + "]");
        }
    }

    /**
     * Returns every value of the attribute in the order the enumeration gives them, or an empty
     * list when the attribute is absent, so callers never receive null.
     */
    public List getValues(String attrName) {
        try {
            List output = new ArrayList();
            Attribute attr = this.attributes.get(attrName);
            if (attr != null) {
                NamingEnumeration values = attr.getAll();
                while (values.hasMore()) {
                    output.add(values.next());
                }
                return output;
            }
            return output;
        } catch (NamingException ne) {
            throw new RuntimeException("Error devolviendo atributo [" + attrName + "] de objeto [" + this.dn + "]");
        }

    }

    /**
     * Case-insensitive test over every value of the attribute. It is false when the attribute is
     * absent. Values are cast to String, and attrValue must be non-null because equalsIgnoreCase
     * is called on it.
     */
    public boolean contains(String attrName, String attrValue) {
        try {
            Attribute attr = this.attributes.get(attrName);
            if (attr != null) {
                NamingEnumeration values = attr.getAll();
                while (values.hasMore()) {
                    if (attrValue.equalsIgnoreCase((String) values.next())) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        } catch (NamingException ne) {
            throw new RuntimeException("Error devolviendo atributo [" + attrName + "] de objeto [" + this.dn + "]");
        }

    }
}
