/*
 * Works with an LDAP directory over JNDI. Each instance binds one LdapContext when it is
 * constructed, either as the configured service account or as a given user, and reuses it for
 * later searches and modifications. Lookups build filters from configured fragments plus escaped
 * caller values, map a username to a DN through getUserDN, then fetch attributes or role DNs
 * through search, which wraps the results of searchEntries in LdapObject instances. Password
 * checks open a separate short-lived bind each time. Settings come from the shared LdapConfig.
 */
package com.cynevio.ldap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import javax.naming.ldap.Rdn;

import org.apache.log4j.Logger;

public class LdapServer {

    /**
     * Bound by a constructor, used by searchEntries and changePassword, and closed in finalize.
     */
    private LdapContext context = null;
    /**
     * The shared singleton; fetching it here means a missing properties file makes construction of
     * LdapServer fail.
     */
    private LdapConfig config = LdapConfig.getInstance();
    private Logger logger = Logger.getLogger(this.getClass());

    /**
     * Binds with the service account credentials, server and port from configuration; a failed
     * bind propagates as LdapException.
     */
    public LdapServer(){
        logger.info("Instanciando LdapServer con parÃ¡metros default.");
        this.context = bindUser(config.get("serviceAccountDN"), config.get("serviceAccountPwd"), config.get("ldapServer"),config.get("ldapPort"));
    }

    /**
     * Merges the given entries into the shared configuration before binding, so they persist for
     * later instances too; for example, passing ldapPort=636 also switches later default instances
     * to ldaps.
     */
    public LdapServer(Map props){
        logger.info("Instanciando LdapServer con parÃ¡metros custom.");
        config.overrideProperties(props);
        this.context = bindUser(config.get("serviceAccountDN"), config.get("serviceAccountPwd"), config.get("ldapServer"),config.get("ldapPort"));
    }
    
    /**
     * Binds directly as a person entry whose DN is built from the escaped username rather than
     * found by search, so that changePassword later runs with that user's own rights. Every
     * failure becomes a RuntimeException: bad credentials and an empty password give the
     * invalid-credentials message, and an unsupported operation gives the unwilling-to-perform
     * message.
     */
    public LdapServer(String username, String password){

        Hashtable env = new Hashtable();
        String userDN;
        
    	// Rdn.escapeValue escapes characters such as commas and plus signs, so a username like a,b
    	// stays inside one RDN value.
    	userDN = "cn="+Rdn.escapeValue(username)+",ou=personas,ou=usuarios,o=telecom";
    	
        if (userDN != null) {
            logger.debug("Cambiando la contraseña del usuario " + userDN + " contra servidor: " + config.get("ldapServer") + ":" + config.get("ldapPort"));
            // Port 636 selects ldaps with the LdapSocket class as socket factory, and any other
            // port uses plain ldap. Configuration must define ldapPort, because equals is called
            // on it.
            if (config.get("ldapPort").equals("636")) {
                env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
                env.put(Context.SECURITY_PRINCIPAL, userDN);
                env.put(Context.SECURITY_CREDENTIALS, password);
                env.put(Context.REFERRAL, "follow");
                env.put(Context.PROVIDER_URL, "ldaps://" + config.get("ldapServer") + ":" + config.get("ldapPort"));
                env.put("java.naming.ldap.factory.socket", LdapSocket.class.getName());
            } else {
                env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
                env.put(Context.SECURITY_PRINCIPAL, userDN);
                env.put(Context.SECURITY_CREDENTIALS, password);
                env.put(Context.REFERRAL, "follow");
                env.put(Context.PROVIDER_URL, "ldap://" + config.get("ldapServer") + ":" + config.get("ldapPort"));
            }
            // An empty password is refused before connecting, because an LDAP bind with a DN and
            // no password can succeed as an unauthenticated bind.
            if ("".equals(password)) {
                logger.info("Credenciales invalidas para usuario " + userDN);
                throw new RuntimeException("Credenciales invalidas para usuario.");
            }
            try {
                this.context = new InitialLdapContext(env, null);
            } catch (AuthenticationException la) {
                logger.info("Credenciales invalidas para usuario " + userDN);
                throw new RuntimeException("Credenciales invalidas para usuario.", la);
            }
            catch (OperationNotSupportedException lo) {
            	logger.info("Unwilling to perform.  " + userDN);
                throw new RuntimeException("Unwilling to perform.", lo);
            }
            catch (NamingException le) {
                // A NamingException whose cause is an OperationNotSupportedException is reported
                // as bad credentials; any other cause is logged as an error.
                if (le.getCause() instanceof OperationNotSupportedException) {
                    logger.info("Credenciales invalidas para usuario " + userDN);
                    throw new RuntimeException("Credenciales invalidas para usuario.", le);
                }

                logger.error("Error al autenticar usuario <" + userDN + ">", le);
                throw new RuntimeException("Error autenticando usuario.", le);
            }
        }
    }

    /**
     * Resolves the username to a DN with the service context, then opens and closes a separate
     * bind as that DN, leaving the shared context untouched. Returns false for a username that
     * does not match exactly one entry, for an empty password, or when the bind fails with an
     * AuthenticationException cause; other bind failures are rethrown.
     */
    public boolean authenticateUser(String username, String password) {
        logger.info("Autenticando usuario "+username);
        String userDN = this.getUserDN(username);
        if (userDN != null) {
            if ("".equals(password)) {
                logger.info("Credenciales invalidas para usuario " + userDN);
                return false;
            }
            try{
                // The bind itself is the check, and the new context is closed at once because only
                // its success matters.
                bindUser(userDN, password, config.get("ldapServer"), config.get("ldapPort")).close();
                return true;
            } catch (LdapException le){
                if (le.getCause() instanceof AuthenticationException){
                    logger.info("Credenciales invÃ¡lidas para usuario " + userDN);
                    return false;
                } else {
                    logger.error("Error al autenticar usuario <" + userDN + ">", le);
                    throw new RuntimeException("Error autenticando usuario.", le);
                }
            } catch (NamingException ne){
                logger.debug("No se pudo cerrar la conexion del usuario " + userDN, ne);
                return true;
            }
        }
        logger.info("Usuario no encontrado: "+username);
        return false;
    }

    /**
     * The caller's filter is appended as given inside an AND with the configured user filter, so
     * it must already be a complete parenthesised filter; for example, (mail=x) gives
     * (&(<usersLdapFilter>)(mail=x)). Only the DNs of the matches are returned.
     */
    public List findUsers(String usersLdapFilter){
        StringBuffer ldapFilter = new StringBuffer();
        ldapFilter.append("(&(");
        ldapFilter.append(config.get("usersLdapFilter"));
        ldapFilter.append(")");
        ldapFilter.append(usersLdapFilter);
        ldapFilter.append(")");
        LdapSearchDto searchDto = new LdapSearchDto();
        searchDto.setSearchBaseDN(config.get("usersBaseDN"));
        searchDto.setSearchFilter(ldapFilter.toString());
        logger.info("Buscando usuarios con filtro "+ldapFilter.toString()+" en "+config.get("usersBaseDN"));
        List users = this.search(searchDto);
        List usersDNs = new ArrayList();
        logger.info("Se encontraron "+users.size()+" resultados");
        for (int i=0; i < users.size(); i++){
            LdapObject user = (LdapObject)users.get(i);
            usersDNs.add(user.getDn());
            logger.trace("Usuario encontrado:"+user.getDn());
        }
        return usersDNs;
    }

    /**
     * usersDefaultAttrs is a comma-separated list; for example, cn,mail becomes {cn, mail}, with
     * surrounding spaces kept.
     */
    public Map getUser(String username){
        logger.info("Retornando datos de usuario "+username+" con parÃ¡metros default: "+config.get("usersDefaultAttrs"));
        return this.getUser(username, config.get("usersDefaultAttrs").split(","));
    }

    /**
     * Returns null when the username does not match exactly one entry. A second search uses the
     * user's DN as its base together with the user filter; if that finds nothing, a
     * RuntimeException is thrown. Each requested attribute maps to its list of values, which is
     * empty when the attribute is absent.
     */
    public Map getUser(String username, String[] attributes){
        logger.info("Retornando datos de usuario "+username+" con parÃ¡metros custom");
        String userDN = this.getUserDN(username);
        if(userDN == null) {
            logger.info("No se encontrÃ³ el usuario "+username);
            return null;
        } else {
            LdapSearchDto searchDto = new LdapSearchDto();
            searchDto.setSearchBaseDN(userDN);
            searchDto.setOutputFields(attributes);
            searchDto.setSearchFilter(config.get("usersLdapFilter"));
            List users = this.search(searchDto);
            if (users.size() > 0) {
                logger.info("Se encontrÃ³ el usuario "+userDN+". Devolviendo datos");
                Map output = new HashMap();
                LdapObject user = (LdapObject)users.get(0);
                for (int i = 0; i < attributes.length; i++){
                    output.put(attributes[i], user.getValues(attributes[i]));
                }
                return output;
            } else {
                throw new RuntimeException("Se encontrÃ³ el DN del usuario pero no los datos. Contacte al administrador.");
            }
        }
    }

    /**
     * Same comma-split pattern as getUser, using rolesDefaultAttrs.
     */
    public Map getRole(String roleDN){
        logger.info("Retornando datos de role "+roleDN+" con parÃ¡metros default: "+config.get("rolesDefaultAttrs"));
        return this.getRole(roleDN, config.get("rolesDefaultAttrs").split(","));
    }

    /**
     * Reads a role by DN with the configured role filter. Unlike getUser it returns null when
     * nothing matches, and it uses only the first result.
     */
    public Map getRole(String roleDN, String[] attributes){
        logger.info("Retornando datos de role "+roleDN+" con parÃ¡metros custom");
        LdapSearchDto searchDto = new LdapSearchDto();
        searchDto.setSearchBaseDN(roleDN);
        searchDto.setOutputFields(attributes);
        searchDto.setSearchFilter(config.get("rolesLdapFilter"));
        List roles = this.search(searchDto);
        if (roles.size() > 0) {
            Map output = new HashMap();
            LdapObject role = (LdapObject)roles.get(0);
            for (int i = 0; i < attributes.length; i++){
                output.put(attributes[i], role.getValues(attributes[i]));
            }
            return output;
        } else {
            return null;
        }
    }
    
    /**
     * Looks up a role under rolesBaseDN by its tname value; for example, roleName ADM gives
     * (&(<rolesLdapFilter>)(tname=ADM)). If several roles match, only the first returned is used.
     */
    public Map getRolebyName(String roleName, String[] attributes){
        logger.info("Retornando datos de role "+roleName+" con parÃ¡metros custom");
        LdapSearchDto searchDto = new LdapSearchDto();
        searchDto.setSearchBaseDN(config.get("rolesBaseDN"));
        searchDto.setOutputFields(attributes);
        StringBuffer ldapFilter = new StringBuffer();
        ldapFilter.append("(&(");
        ldapFilter.append(config.get("rolesLdapFilter"));
        ldapFilter.append(")(tname=");
        ldapFilter.append(escapeFilterValue(roleName));
        ldapFilter.append("))");
        searchDto.setSearchFilter(ldapFilter.toString());
        List roles = this.search(searchDto);
        if (roles.size() > 0) {
            Map output = new HashMap();
            LdapObject role = (LdapObject)roles.get(0);
            for (int i = 0; i < attributes.length; i++){
                output.put(attributes[i], role.getValues(attributes[i]));
            }
            return output;
        } else {
            return null;
        }
    }

    public List getUserRoles(String username, String appFilter){
        return this.getUserRoles(username, appFilter, null);
    }

    /**
     * Returns the DNs of roles under rolesBaseDN whose usersRolesAttribute holds the user's DN and
     * whose application attribute equals appFilter, plus the system attribute when sysFilter is
     * given. The naming and description attributes are requested, but only DNs are returned.
     */
    public List getUserRoles(String username, String appFilter,String sysFilter){
        logger.info("Objetiendo los roles del usuario "+username+" filtrando por app "+appFilter+" y sistema "+sysFilter);
        String[] outputFields = new String[2];
        outputFields[0] = config.get("rolesNamingAttribute");
        outputFields[1] = config.get("rolesDescAttribute");
        String userDN = this.getUserDN(username);
        StringBuffer ldapFilter = new StringBuffer();
        ldapFilter.append("(&(");
        ldapFilter.append(config.get("rolesLdapFilter"));
        ldapFilter.append(")(");
        ldapFilter.append(config.get("rolesAppAttribute"));
        ldapFilter.append("=");
        ldapFilter.append(escapeFilterValue(appFilter));
        ldapFilter.append(")(");
        // Each clause ends with ")(" so the next one opens straight after it; for example, app X,
        // system Y and user DN D give (&(<rolesLdapFilter>)(<app>=X)(<sys>=Y)(<usersRoles>=D)).
        if (sysFilter != null){
            ldapFilter.append(config.get("rolesSysAttribute"));
            ldapFilter.append("=");
            ldapFilter.append(escapeFilterValue(sysFilter));
            ldapFilter.append(")(");
        }
        ldapFilter.append(config.get("usersRolesAttribute"));
        ldapFilter.append("=");
        ldapFilter.append(escapeFilterValue(userDN));
        ldapFilter.append("))");
        LdapSearchDto searchDto = new LdapSearchDto();
        searchDto.setSearchBaseDN(config.get("rolesBaseDN"));
        searchDto.setSearchFilter(ldapFilter.toString());
        searchDto.setOutputFields(outputFields);
        logger.info("Filtro LDAP generado para buscar roles: "+ldapFilter.toString());
        List rolesList = new ArrayList();
        List roles = this.search(searchDto);
        logger.info("Se encontraron "+roles.size()+" roles que coinciden con la bÃºsqueda.");
        for(int i = 0; i < roles.size(); i++){
           LdapObject object = (LdapObject)roles.get(i);
           rolesList.add(object.getDn());
        }
        return rolesList;
    }

    /**
     * Maps a username to a DN by searching under usersBaseDN. Only a single match counts, so zero
     * or several matches both return null.
     */
    private String getUserDN(String username){
        StringBuffer ldapFilter = new StringBuffer();
        ldapFilter.append("(&(");
        ldapFilter.append(config.get("usersLdapFilter"));
        ldapFilter.append(")(");
        ldapFilter.append(config.get("usersNamingAttribute"));
        ldapFilter.append("=");
        ldapFilter.append(escapeFilterValue(username));
        ldapFilter.append("))");
        LdapSearchDto searchDto = new LdapSearchDto();
        searchDto.setSearchBaseDN(config.get("usersBaseDN"));
        searchDto.setSearchFilter(ldapFilter.toString());
        logger.debug("Buscando dn de usuario " + username + " con filtro LDAP " + ldapFilter.toString());
        List users = this.search(searchDto);
        if (users.size() == 1){
            LdapObject user = (LdapObject)users.get(0);
            logger.debug("Usuario encontrado con DN: "+user.getDn());
            return user.getDn();
        } else {
            logger.debug("Usuario no encontrado. Retornando null");
            return null;
        }
    }

    // Escapes the characters with special meaning in an LDAP search filter value
    private static String escapeFilterValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder();
        // Each special character becomes a backslash plus its two-digit hex code; for example,
        // a*(b becomes a\2a\28b. The backslash is escaped as well, so input text cannot form an
        // escape of its own.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Opens and returns a new context bound as userDN, which the caller then owns and must close.
     * Every NamingException, bad credentials included, is wrapped in LdapException with the
     * original as cause, so callers such as authenticateUser can inspect it.
     */
    private LdapContext bindUser(String userDN, String password, String server, String port) {
        logger.debug("Autenticando usuario " + userDN + " contra servidor: " + server + ":" + port);
        LdapContext ctx = null;
        Hashtable env = new Hashtable();
        // Same port rule as the user constructor: 636 means ldaps with the LdapSocket factory, and
        // anything else means plain ldap.
        if (port.equals("636")){
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            env.put(Context.SECURITY_PRINCIPAL, userDN);
            env.put(Context.SECURITY_CREDENTIALS, password);
            env.put(Context.REFERRAL, "follow");
            env.put(Context.PROVIDER_URL, "ldaps://" + server + ":" + port);
            env.put("java.naming.ldap.factory.socket", LdapSocket.class.getName());
        }else{
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            env.put(Context.SECURITY_PRINCIPAL, userDN);
            env.put(Context.SECURITY_CREDENTIALS, password);
            env.put(Context.REFERRAL, "follow");
            env.put(Context.PROVIDER_URL, "ldap://" + server + ":" + port);
        }
        try {
            ctx = new InitialLdapContext(env, null);
            logger.debug("Login exitoso");
            return ctx;
        } catch (NamingException le) {
            logger.debug("No ha sido posible logearse usando las credenciales especificadas", le);
            throw new LdapException("No ha sido posible logearse usando las credenciales especificadas", le);
        }
    }
    
    
    /**
     * Replaces userPassword on the entry whose DN is built from the username, using this
     * instance's existing context, so the change runs under whatever identity that context was
     * bound with. Returns false for authentication errors and for direct or wrapped
     * unsupported-operation errors, and rethrows anything else.
     */
    public boolean changePassword(String username, String newPassword) {
    	String userDN = "cn="+Rdn.escapeValue(username)+",ou=personas,ou=usuarios,o=telecom";
        try {
    		ModificationItem[] mods = new ModificationItem[1];
    		Attribute mod0 = new BasicAttribute("userPassword", newPassword);
    		// REPLACE_ATTRIBUTE drops every existing value and keeps only the new one.
    		mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, mod0);
            context.modifyAttributes(userDN, mods);
            logger.debug("Login exitoso");
            return true;
        } catch (AuthenticationException la) {
            logger.info("Credenciales invalidas para usuario " + userDN);
            return false;
        }
        catch (OperationNotSupportedException lo) {
        	logger.info("Unwilling to perform.  " + userDN);
            return false;
        }
        catch (NamingException le) {
            if (le.getCause() instanceof OperationNotSupportedException) {
                logger.info("Credenciales invalidas para usuario " + userDN);
                return false;
            }

            logger.error("Error al autenticar usuario <" + userDN + ">", le);
            throw new RuntimeException("Error autenticando usuario.", le);
        }
    }

    /**
     * Turns raw results into LdapObject instances. Each DN is the result's name joined to the
     * search base with a comma; for example, cn=ana under ou=x gives cn=ana,ou=x.
     */
    private List search(LdapSearchDto searchDto) {
        logger.debug("Realizando bÃºsqueda de objetos en el directorio con:" + searchDto.toString());
        List entries = this.searchEntries(searchDto);
        List list = new ArrayList();
        for (int i = 0; i < entries.size(); i++) {
            SearchResult entry = (SearchResult) entries.get(i);
            String dn = entry.getName()+","+searchDto.getSearchBaseDN();
            logger.trace("Construyendo objeto LdapObject con DN: "+dn);
            LdapObject object = new LdapObject(dn, entry.getAttributes());
            list.add(object);
        }
        return list;
    }

    /**
     * Gathers every matching entry, page by page when the DTO asks for paging. With a pageSize of
     * 0 or less, cookie stays null and the loop runs once. Otherwise a paged-results control is
     * set on the shared context, and after each page the server's cookie is sent back with the
     * next request until an empty cookie comes back.
     */
    private List searchEntries(LdapSearchDto searchDto){
        try {
            int pageSize = searchDto.getPageSize();
            byte cookie[]=null;
            List list=new ArrayList();

            SearchControls searchControls = new SearchControls();
            searchControls.setCountLimit(searchDto.getMaxResults());
            // False asks for attributes only, not bound Java objects, in each result.
            searchControls.setReturningObjFlag(false);
            searchControls.setSearchScope(searchDto.getSearchScope());
            // When getOutputFields returns null, JNDI returns all attributes.
            searchControls.setReturningAttributes(searchDto.getOutputFields());

            if (pageSize>0) {
	            // Control.CRITICAL makes a server that cannot page refuse the search instead of
	            // ignoring the control.
	            Control[] ctls = { new PagedResultsControl(pageSize, Control.CRITICAL) };
	            context.setRequestControls(ctls);
            }
            
            do{
	            NamingEnumeration results = context.search(searchDto.getSearchBaseDN(), searchDto.getSearchFilter(), searchControls);
	
	            for ( ; results.hasMore() ; ) {
	            	SearchResult entry = (SearchResult) results.next();
	                list.add(entry);
	            }
	            if( pageSize>0 ){
		            // The response controls of the search just finished carry the cookie; the next
		            // request sends it back with the same page size.
		            cookie = parseControls(context.getResponseControls());
		            context.setRequestControls(new Control[]{
		                    new PagedResultsControl(pageSize, cookie, Control.CRITICAL) });
	            }
            } while (cookie != null && cookie.length != 0);
            return list;
        }
        catch (IOException io) {
            throw new LdapException("Error en el paginado", io);
        }
        catch (NamingException ne) {
            throw new LdapException("Error al intentar realizar la busqueda", ne);
        }
    }
    
	/**
	 * Takes the cookie from a PagedResultsResponseControl among the response controls. No controls
	 * or no cookie gives an empty array, which ends the paging loop.
	 */
	private byte[] parseControls(Control[] controls) throws NamingException{
		byte[] cookie = null;
		
	    if (controls != null) {
	      for (int i = 0; i < controls.length; i++) {
	        if (controls[i] instanceof PagedResultsResponseControl) {
	          PagedResultsResponseControl prrc = 
	            (PagedResultsResponseControl)controls[i];
	          cookie = prrc.getCookie();
	
	          logger.debug(">>Next Page \n");
	        } 
	      }
	    }
	    return (cookie == null) ? new byte[0] : cookie;
	}
	

    /**
     * @see java.lang.Object#finalize()
     */
    protected void finalize() throws Throwable {
        // Closes the context held by this instance when the object is finalized, if one was
        // opened.
        if (this.context != null){
            logger.debug("Cerrando contexto en destrucciÃ³n de clase.");
            this.context.close();
        }
        super.finalize();
    }
    
}
