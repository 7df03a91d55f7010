/*
 * A Hibernate UserType that maps a String to one VARCHAR column and keeps empty strings distinct
 * from NULL. An empty string is written as a single space, and a single space is read back as an
 * empty string. As a result, a value that really is one space also comes back empty. null is
 * written as SQL NULL. Strings are immutable, so copying, caching and merging hand back the same
 * value. A non-String value makes these methods throw HibernateException.
 */
package com.vmware.cl.model;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.usertype.UserType;

public class NullableStringType implements UserType {

   /**
    * Must match this class's fully qualified name, so it has to change if the class is moved or
    * renamed.
    */
   public static final String CLASS_NAME = 
         "com.vmware.cl.model.NullableStringType";
   private static final String CAST_EXCEPTION_TEXT = 
         " cannot be cast to a java.lang.String.";

   @Override
   public int[] sqlTypes() {
      return new int[] {Types.VARCHAR};
   }

   @Override
   public Class<?> returnedClass() {
      return String.class;
   }

   /**
    * Two nulls are equal and a single null is unequal. Otherwise both values must be Strings, or a
    * HibernateException is thrown.
    */
   @Override
   public boolean equals(Object x, Object y) throws HibernateException {
      if (x == null && y == null) {
         return true;
      } else if (x == null || y == null) {
         return false;
      } else {
         if (!(x instanceof String)) {
            throw new HibernateException(
                    x.getClass().toString() + CAST_EXCEPTION_TEXT);
         } else if (!(y instanceof String)) {
            throw new HibernateException(
                    y.getClass().toString() + CAST_EXCEPTION_TEXT);
         } else {
            return x.equals(y);
         }
      }
   }

   @Override
   public int hashCode(Object x) throws HibernateException {
      // Any non-String value throws HibernateException instead of being hashed.
      if (!(x instanceof String)) {
         throw new HibernateException(
                 x.getClass().toString() + CAST_EXCEPTION_TEXT);
      }
      return x.hashCode();
   }

   @Override
   public Object nullSafeGet(ResultSet rs, String[] names,
         SessionImplementor session, Object owner)
                 throws HibernateException, SQLException {
      // Reads only the first column name, matching the single VARCHAR in sqlTypes.
      String retVal = rs.getString(names[0]);
      // A stored single space stands for an empty string.
      if (" ".equals(retVal)) {
         retVal = "";
      }
      return retVal;
   }

   @Override
   public void nullSafeSet(PreparedStatement st, Object value, int index,
           SessionImplementor session) throws HibernateException, SQLException {
      // null and "" are kept apart in the database: the first becomes NULL, the second " ".
      if (value == null) {
         st.setNull(index, Types.VARCHAR);
         return;
      }
      // Empty strings are stored as a single space.
      if ("".equals(value)) {
         st.setString(index, " ");
         return;
      }
      if (!(value instanceof String)) {
         throw new HibernateException(
                 value.getClass().toString() + CAST_EXCEPTION_TEXT);
      }
      st.setString(index, value.toString());
   }

   @Override
   public Object deepCopy(Object value) throws HibernateException {
      if (value == null) {
         return value;
      }
      if (!(value instanceof String)) {
         throw new HibernateException(
                 value.getClass().toString() + CAST_EXCEPTION_TEXT);
      }
      // Strings are immutable, so the same instance serves as the copy.
      return value;
   }

   @Override
   public boolean isMutable() {
      return false;
   }

   @Override
   public Serializable disassemble(Object value) throws HibernateException {
      // The cached form is the string itself.
      return value.toString();
   }

   @Override
   public Object assemble(Serializable cached, Object owner)
                                                throws HibernateException {
      // A cached value that is not a String comes back as null instead of throwing.
      if (!(cached instanceof String)) {
         return null;
      }
      return cached;
   }

   @Override
   public Object replace(Object original, Object target, Object owner)
                                                throws HibernateException {
      if (original == null) {
         return null;
      }
      if (!(original instanceof String)) {
         throw new HibernateException(
                 original.getClass().toString() + CAST_EXCEPTION_TEXT);
      }
      // Returns the incoming value for the merge; target is ignored.
      return original.toString();
   }
}
