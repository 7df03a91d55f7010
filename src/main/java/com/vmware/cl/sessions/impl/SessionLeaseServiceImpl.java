/*
 * Tracks a lease listener for each session id and checks them for expiry once a minute on the
 * shared background executor. register and unregister add and remove map entries from caller
 * threads. A scheduled checker walks the same map, asks each listener whether its session has
 * expired, calls the expiry callback and then drops the entry. The concurrent map is the only
 * state shared between callers and the scheduled task, and the checker is scheduled only after
 * injection completes.
 */
package com.vmware.cl.sessions.impl;

import com.vmware.cl.sessions.LeaseListener;
import com.vmware.cl.sessions.SessionLeaseService;
import com.vmware.vcde.concurrent.BackgroundExecutorService;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Abstracts leases for sessions.
 * Internally checks for expiration of registered leases at predefined intervals.
 */
@Component
public class SessionLeaseServiceImpl implements SessionLeaseService {
   private static final Logger logger = LoggerFactory.getLogger(SessionLeaseServiceImpl.class);

   @Autowired
   @Qualifier("backgroundExecutorService")
   private BackgroundExecutorService backgroundExecutorService;

   /**
    * ConcurrentHashMap iterators are weakly consistent, so the checker can walk the entries while
    * register, unregister or its own remove run at the same time without
    * ConcurrentModificationException; an entry added during a pass may or may not be seen by that
    * pass.
    */
   private final ConcurrentHashMap<URI, LeaseListener> sessionLeases = new ConcurrentHashMap<URI, LeaseListener>();

   @PostConstruct
   public void init() {
      // An initial delay of 0 runs the first check at once, then one run starts every 60000 ms
      // (one minute). @PostConstruct guarantees the executor field has been injected before this
      // call.
      this.backgroundExecutorService.scheduleAtFixedRate(new SessionLeaseExpirationChecker(), 0L, 60000L, TimeUnit.MILLISECONDS);
   }

   @Override
   public void register(URI id, LeaseListener lease) {
      // The assert only runs with assertions enabled; otherwise a duplicate id is not rejected,
      // and put replaces the earlier listener, which then never gets its expiry callback.
      assert !this.sessionLeases.containsKey(id);
      this.sessionLeases.put(id, lease);
   }

   @Override
   public boolean unregister(URI id) {
      // Returns true only when a listener was mapped to id; an unknown or already expired id gives
      // false.
      if (this.sessionLeases.remove(id) != null) {
         return true;
      }
      return false;
   }

   private class SessionLeaseExpirationChecker implements Runnable {

      @Override
      public void run() {
         logger.trace("executing update/download session expiration checks");
         for (Map.Entry<URI, LeaseListener> entry : SessionLeaseServiceImpl.this.sessionLeases.entrySet()) {
            URI id = entry.getKey();
            LeaseListener lease = entry.getValue();
            logger.trace("checking lease expiration for session ID {}", id);
            // Exceptions from isExpired or onExpired are caught per entry, so one failing listener
            // is logged and the loop goes on to check the remaining sessions.
            try {
               if (lease.isExpired(id)) {
                  logger.debug("lease for session ID {} is expired", id);
                  try {
                     lease.onExpired(id);
                  } finally {
                     // ensure following lease checks will not be triggered again for this session
                     SessionLeaseServiceImpl.this.sessionLeases.remove(id);
                  }
               }
            } catch (Exception e) {
               logger.error("error performing lease expiration check for session ID {}", id, e);
            }
         }
      }
   }
}
