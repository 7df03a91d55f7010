// Stand-in for the absent com.vmware.vcde.util type PooledAutoCloseFactory: only the members this project calls.
package com.vmware.vcde.util;

import java.util.concurrent.ConcurrentLinkedDeque;

import org.springframework.beans.factory.ObjectFactory;

/**
 * A pool of clients: an idle client is lent out (a new one made by the factory when none is idle)
 * and comes back to the pool when the lease is closed.
 */
public class PooledAutoCloseFactory<T> {
   private final ObjectFactory<? extends T> clientFactory;
   private final ConcurrentLinkedDeque<T> idle = new ConcurrentLinkedDeque<>();

   public PooledAutoCloseFactory(ObjectFactory<? extends T> clientFactory) {
      this.clientFactory = clientFactory;
   }

   /** Lends a client until the returned lease is closed. */
   public PooledAutoClose<T> getAutoCloseable() {
      T client = idle.pollFirst();
      return new PooledAutoClose<>(this, client != null ? client : clientFactory.getObject());
   }

   /**
    * The lease of one pooled client.
    */
   public static class PooledAutoClose<T> implements AutoCloseable {
      private final PooledAutoCloseFactory<T> pool;
      private T client;

      PooledAutoClose(PooledAutoCloseFactory<T> pool, T client) {
         this.pool = pool;
         this.client = client;
      }

      public T getClient() {
         return client;
      }

      @Override
      public void close() {
         if (client != null) {
            pool.idle.offerFirst(client);
            client = null;
         }
      }
   }
}
