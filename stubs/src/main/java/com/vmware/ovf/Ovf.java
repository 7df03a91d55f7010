// Stand-in for the absent com.vmware.ovf type Ovf: only the members this project calls.
package com.vmware.ovf;

/**
 * An OVF version (envelope namespace); one of them may be the current thread's context, which
 * the element builders use for new elements.
 */
public abstract class Ovf {
   private static final ThreadLocal<Ovf> CONTEXT = new ThreadLocal<>();
   private final String namespace;

   private Ovf(String namespace) {
      this.namespace = namespace;
   }

   /** The envelope namespace of this version. */
   public String getNamespace() {
      return namespace;
   }

   /** Makes this version the current thread's context. */
   public void setupContext() {
      CONTEXT.set(this);
   }

   /** The current thread's version, or null. */
   public static Ovf getContext() {
      return CONTEXT.get();
   }

   public static void clearContext() {
      CONTEXT.remove();
   }

   /** The version with the given envelope namespace, or null. */
   public static Ovf forNamespace(String namespace) {
      if (Ovf1.INSTANCE.getNamespace().equals(namespace)) {
         return Ovf1.INSTANCE;
      }
      return Ovf2.INSTANCE.getNamespace().equals(namespace) ? Ovf2.INSTANCE : null;
   }

   /** OVF 1.x. */
   public static final class Ovf1 extends Ovf {
      private static final Ovf1 INSTANCE = new Ovf1();

      private Ovf1() {
         super("http://schemas.dmtf.org/ovf/envelope/1");
      }

      public static Ovf1 getInstance() {
         return INSTANCE;
      }
   }

   /** OVF 2.x. */
   public static final class Ovf2 extends Ovf {
      private static final Ovf2 INSTANCE = new Ovf2();

      private Ovf2() {
         super("http://schemas.dmtf.org/ovf/envelope/2");
      }

      public static Ovf2 getInstance() {
         return INSTANCE;
      }
   }
}
