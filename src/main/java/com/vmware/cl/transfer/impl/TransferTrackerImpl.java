/*
 * Tracks transfer sessions by polling a transfer service and pushing each session's item states to
 * the listener registered for it. register and unregister maintain a concurrent map from session
 * URI to listener. A scheduled poll walks that map, fetches the item states for each session, and
 * hands them to notifyListener, which runs the callback through an executor. Sessions the service
 * reports as not found are dropped from the map during the poll, while other request failures
 * leave them in place for the next round.
 */
package com.vmware.cl.transfer.impl;

import com.vmware.cl.transfer.TransferListener;
import com.vmware.cl.transfer.TransferTracker;
import com.vmware.transfer.TransferItemState;
import com.vmware.transfer.TransferService;
import com.vmware.vapi.std.errors.NotFound;

import java.net.URI;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service("transferTracker")
public class TransferTrackerImpl implements TransferTracker {

   private static final Logger logger = LoggerFactory.getLogger(TransferTrackerImpl.class);
   /**
    * Shared between callers of register and unregister and the polling thread; the concurrent map
    * lets entries change while the poll iterates, without a ConcurrentModificationException.
    */
   private ConcurrentMap<URI, TransferListener> listenersMap = new ConcurrentHashMap<URI, TransferListener>();
   @Autowired
   @Qualifier("clTransferService")
   private TransferService transferService;

   /**
    * Runs each command on the calling thread, so listener callbacks execute on the polling thread
    * and a slow listener delays the remaining sessions in that sweep.
    */
   private static class InThreadExecutor implements Executor {

      @Override
      public void execute(Runnable command) {
         command.run();
      }

   }

   private Executor eventExecutor = new InThreadExecutor();

   @Override
   public void register(URI transferSessionId, TransferListener listener) {
      // putIfAbsent keeps the first listener: a second register for the same URI leaves the
      // original in place and throws.
      TransferListener oldListener = listenersMap.putIfAbsent(transferSessionId, listener);

      if (oldListener != null) {
         throw new IllegalStateException(
               new StringBuilder("There is a listener already registered for transfer session ")
                     .append(transferSessionId).toString());
      }
   }

   @Override
   public void unregister(URI transferSessionId) {
      TransferListener oldListener = listenersMap.remove(transferSessionId);

      // Unregistering an unknown or already dropped session, such as one removed after a NotFound,
      // is only logged.
      if (oldListener == null) {

         logger.debug("tried unregistering listener for session id {} that wasn't previously registered.",
               transferSessionId);

      }
   }

   /**
    * Spring waits 5000 ms after one sweep finishes before starting the next; synchronized keeps
    * any other invocation from running a sweep at the same time.
    */
   @Scheduled(fixedDelay = 5000)
   private synchronized void pollTransferStatus() {
      StopWatch stopWatch = new StopWatch();
      final long warnTimeLimit = 5000;
      List<TransferItemState> itemsState;

      long sessionCount = listenersMap.size();

      logger.trace("tracking transfers, number of sessions {}", Long.valueOf(sessionCount));

      if (sessionCount > 0) {
         logger.debug("tracking status of {} session(s)", sessionCount);
      }

      for (Iterator<Map.Entry<URI, TransferListener>> it = listenersMap.entrySet().iterator(); it
            .hasNext();) {
         Map.Entry<URI, TransferListener> entry = it.next();

         URI transferSessionId = entry.getKey();
         itemsState = null;
         TransferListener listener = entry.getValue();

         try {
            stopWatch.reset();
            stopWatch.start();
            itemsState = transferService.getItemStates(transferSessionId.toString());
            stopWatch.stop();

            // Example: a call that takes 5200 ms exceeds the 5000 ms limit and logs a warning, but
            // its result is still passed to the listener.
            if (stopWatch.getTime() > warnTimeLimit) {

               logger.warn("retrieving items state for transfer session {} took {} milliseconds",
                     transferSessionId, Long.valueOf(stopWatch.getTime()));

            }
         } catch (NotFound nfe) {

            logger.debug("transfer session {} cannot be found in transfer service. Removing from list of tracked sessions",
                  transferSessionId);

            // Removing through the iterator stops the session from being polled, and its listener
            // receives no further notification for it.
            it.remove();
            continue;
         } catch (RuntimeException e) {

            logger.warn("transfer service request failed while retrieving the state of transfer session {}. Will retry in the next iteration.",
                  transferSessionId, e);

            // The entry stays in the map, so the same session is queried again on the next sweep.
            continue;
         }
         assert itemsState != null;
         notifyListener(transferSessionId, listener, itemsState);
      }

   }

   private void notifyListener(final URI transferSessionId, final TransferListener listener, final List<TransferItemState> itemsState) {
      logger.debug("updating transfer session {} listener", transferSessionId);

      eventExecutor.execute(new Runnable() {
         @Override
         public void run() {
            try {
               // Any exception from the listener is logged and swallowed, so the sweep continues
               // with the next session and this session stays registered.
               listener.onTransferSessionUpdate(transferSessionId, itemsState);
            } catch (Exception e) {
               logger.warn("ignoring listener exception for session {}", transferSessionId, e);
            }

         }
      });
   }

}
