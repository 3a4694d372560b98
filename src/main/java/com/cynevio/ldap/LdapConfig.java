/*
 * Loads LDAP connection settings once from the classpath resource src/ldap.properties into a
 * lazily created, process-wide singleton and serves them as strings. Callers can overwrite entries
 * in place, and since one Properties object is shared, every holder of the instance sees each
 * override.
 */
package com.cynevio.ldap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class LdapConfig {
    private static LdapConfig _instance = null;
    private Properties props = new Properties();
    private Logger logger = Logger.getLogger(this.getClass());

    /**
     * Called only from getInstance. A missing resource is turned into an IOException so that it
     * and a read failure end in the same unchecked error; that aborts getInstance and leaves
     * _instance null, so a later call tries again.
     */
    private LdapConfig(){
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("src/ldap.properties")) {
            logger.debug("Leyendo propiedades de archivo de configuraciÃ³n ldap.properties");
            if (in == null) {
                throw new IOException("src/ldap.properties");
            }
            props.load(in);
        } catch (IOException io){
            throw new RuntimeException("No se encontrÃ³ el archivo ldap.properties en el contexto.");
        }
    }
    /**
     * Synchronized so that two threads making the first call at once cannot build two instances.
     */
    public static synchronized LdapConfig getInstance(){
        if (_instance == null) {
            _instance = new LdapConfig();
        }
        return _instance;
    }

    public Properties getProperties(){
        return props;
    }

    public String get(String propertyName){
        return props.getProperty(propertyName);
    }

    /**
     * Each value is stored through toString, so non-string values are converted, while keys must
     * be Strings for the cast to pass. Changes are global and last for every later reader of the
     * configuration.
     */
    public void overrideProperties(Map properties){
        Iterator i = properties.keySet().iterator();
        while (i.hasNext()){
            String propertyKey = (String)i.next();
            logger.debug("Sobreescribiendo propiedad "+propertyKey);
            props.setProperty(propertyKey, properties.get(propertyKey).toString());
        }
    }
}
