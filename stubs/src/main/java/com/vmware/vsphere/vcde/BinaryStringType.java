// Stand-in for the absent com.vmware.vsphere.vcde type BinaryStringType: only the members this project calls.
package com.vmware.vsphere.vcde;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Objects;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.usertype.UserType;

/**
 * Hibernate type keeping a String in a VARCHAR column; null is SQL NULL.
 */
public class BinaryStringType implements UserType {
   @Override
   public int[] sqlTypes() {
      return new int[] { Types.VARCHAR };
   }

   @Override
   public Class<?> returnedClass() {
      return String.class;
   }

   /** The value for the column text; text is never null. */
   protected Object fromText(String text) {
      return text;
   }

   @Override
   public boolean equals(Object x, Object y) throws HibernateException {
      return Objects.equals(x, y);
   }

   @Override
   public int hashCode(Object x) throws HibernateException {
      return Objects.hashCode(x);
   }

   @Override
   public Object nullSafeGet(ResultSet rs, String[] names, SessionImplementor session, Object owner)
         throws HibernateException, SQLException {
      String text = rs.getString(names[0]);
      return text == null ? null : fromText(text);
   }

   @Override
   public void nullSafeSet(PreparedStatement st, Object value, int index,
         SessionImplementor session) throws HibernateException, SQLException {
      if (value == null) {
         st.setNull(index, Types.VARCHAR);
      } else if (returnedClass().isInstance(value)) {
         st.setString(index, value.toString());
      } else {
         throw new HibernateException(value.getClass() + " is not a " + returnedClass());
      }
   }

   @Override
   public Object deepCopy(Object value) throws HibernateException {
      return value;
   }

   @Override
   public boolean isMutable() {
      return false;
   }

   @Override
   public Serializable disassemble(Object value) throws HibernateException {
      return value == null ? null : value.toString();
   }

   @Override
   public Object assemble(Serializable cached, Object owner) throws HibernateException {
      return cached == null ? null : fromText(cached.toString());
   }

   @Override
   public Object replace(Object original, Object target, Object owner) throws HibernateException {
      return original;
   }
}
