/*
 * A Hibernate UserType that stores java.net.URI values in a single VARCHAR column as the URI's
 * string form and rebuilds them with URI.create on read. Each method that receives a non-null
 * value checks that it is a URI and throws HibernateException if not. URI is immutable, so
 * isMutable is false and deepCopy hands back the same instance. For caching, disassemble and
 * assemble convert between a URI and its string form.
 */
package com.vmware.cl.model;

import java.io.Serializable;
import java.net.URI;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.usertype.UserType;

public class UriType implements UserType {

   private static final String CAST_EXCEPTION_TEXT = " cannot be cast to a java.net.URI.";
   public static final String CLASS_NAME = "com.vmware.cl.model.UriType";

   @Override
   public int[] sqlTypes() {
      return new int[] { Types.VARCHAR };
   }

   @Override
   public Class<URI> returnedClass() {
      return URI.class;
   }

   @Override
   public boolean equals(final Object x, final Object y) throws HibernateException {
      boolean result;
      // Two nulls are equal and a single null is not. A non-URI on either side throws before any
      // comparison is made.
      if (x == null || y == null) {
         result = (x == null && y == null);
      } else if (x instanceof URI) {
         if (y instanceof URI) {
            result = x.equals(y);
         } else {
            throw new HibernateException(y.getClass().toString() + CAST_EXCEPTION_TEXT);
         }
      } else {
         throw new HibernateException(x.getClass().toString() + CAST_EXCEPTION_TEXT);
      }
      return result;
   }

   @Override
   public int hashCode(final Object x) throws HibernateException {
      if (!(x instanceof URI)) {
         throw new HibernateException(x.getClass().toString() + CAST_EXCEPTION_TEXT);
      }
      return x.hashCode();
   }

   @Override
   public Object nullSafeGet(final ResultSet rs, final String[] names, final SessionImplementor session, final Object owner)
         throws HibernateException, SQLException {
      // Reads only the first mapped column. SQL NULL becomes null, and a string that is not a
      // valid URI makes URI.create throw IllegalArgumentException.
      final String uriString = rs.getString(names[0]);
      return (uriString == null ? null : URI.create(uriString));
   }

   @Override
   public void nullSafeSet(final PreparedStatement st, final Object value, final int index, final SessionImplementor session)
         throws HibernateException, SQLException {
      if (value == null) {
         // Null is bound as a null of type VARCHAR, matching the column type declared in sqlTypes.
         st.setNull(index, Types.VARCHAR);
      } else if (value instanceof URI) {
         st.setString(index, value.toString());
      } else {
         throw new HibernateException(value.getClass().toString() + CAST_EXCEPTION_TEXT);
      }
   }

   @Override
   public Object deepCopy(final Object value) throws HibernateException {
      if (value == null) {
         return value;
      } else if (value instanceof URI) {
         return value;
      } else {
         throw new HibernateException(value.getClass().toString() + CAST_EXCEPTION_TEXT);
      }
   }

   @Override
   public boolean isMutable() {
      return false;
   }

   @Override
   public Serializable disassemble(final Object value) throws HibernateException {
      // The cached form is the URI's string, which assemble parses back into a URI.
      return value.toString();
   }

   @Override
   public Object assemble(final Serializable cached, final Object owner) throws HibernateException {
      // A cached value that is not a String, including null, assembles to null.
      if (cached instanceof String) {
         return URI.create((String) cached);
      }
      return null;
   }

   @Override
   public Object replace(final Object original, final Object target, final Object owner) throws HibernateException {
      if (original == null) {
         return null;
      }
      if (original instanceof URI) {
         // Returns a fresh URI parsed from the original's string rather than the same instance.
         // The target argument is ignored.
         return URI.create(original.toString());
      }
      throw new HibernateException(original.getClass().toString() + CAST_EXCEPTION_TEXT);
   }

}
