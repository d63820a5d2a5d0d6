/*
 * Turns a JNDI Reference back into a data source object. A non-Reference input yields null. A
 * reference with no class name falls back to its "class" address. The object is built with its
 * no-argument constructor. Each remaining String address is then matched by name to a public
 * one-argument setter.
 */
package com.zallevia.datasource;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Rebuilds a data source from the Reference made by BaseDatasource.getReference: the class the
 * reference names is created, then each address is handed to its setX(String) or setX(int).
 */
public class BaseDataSourceObjectFactory implements ObjectFactory {

    public BaseDataSourceObjectFactory() {
    }

    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment) throws Exception {
        if (!(obj instanceof Reference)) return null;
        Reference ref = (Reference) obj;
        String className = ref.getClassName();
        if (className == null && ref.get("class") != null) className = (String) ref.get("class").getContent();
        Object ds = Class.forName(className).getDeclaredConstructor().newInstance();
        Method[] methods = ds.getClass().getMethods();
        Enumeration addrs = ref.getAll();
        while (addrs.hasMoreElements()) {
            RefAddr addr = (RefAddr) addrs.nextElement();
            Object value = addr.getContent();
            // The "class" address only names the class, and non-String contents have no setter
            // form here, so both are skipped.
            if (addr.getType().equals("class") || !(value instanceof String)) continue;
            // The address type is appended as written, so type "PortNumber" finds setPortNumber
            // while "portNumber" would look for setportNumber and set nothing.
            String setter = "set" + addr.getType();
            for (int i = 0; i < methods.length; i++) {
                Method m = methods[i];
                if (!m.getName().equals(setter) || m.getParameterTypes().length != 1) continue;
                Class type = m.getParameterTypes()[0];
                if (type == String.class) {
                    m.invoke(ds, new Object[] { value });
                    // The first matching String or int overload wins and the rest are not tried.
                    break;
                }
                if (type == int.class) {
                    // The text is trimmed before parsing, so " 1433" sets 1433; non-numeric text
                    // throws NumberFormatException out of getObjectInstance.
                    m.invoke(ds, new Object[] { Integer.valueOf(((String) value).trim()) });
                    break;
                }
            }
        }
        return ds;
    }
}
