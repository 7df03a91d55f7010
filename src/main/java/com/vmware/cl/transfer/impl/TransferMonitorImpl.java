/*
 * Tracks transfer sessions by polling the transfer service and completes one future per session.
 * monitor registers a TransferFutureImpl in futureMap, reusing any future already tracked for the
 * same id. A scheduled poll every 5 seconds fetches each session's item states and feeds them to
 * updateState. That method fires per-file listener events and completes the future once every file
 * is DONE or ERROR; it fails the future when the session is gone or when no progress is seen
 * within the timeout. A finished future is removed from futureMap right after the poll that
 * finished it.
 */
package com.vmware.cl.transfer.impl;

import com.vmware.cl.transfer.TransferEventListener;
import com.vmware.cl.transfer.TransferFuture;
import com.vmware.cl.transfer.TransferMonitor;
import com.vmware.cl.transfer.exceptions.TransferExpiredException;
import com.vmware.cl.transfer.exceptions.TransferFailureException;
import com.vmware.transfer.TransferEndpointState;
import com.vmware.transfer.TransferItemState;
import com.vmware.transfer.TransferService;
import com.vmware.transfer.TransferStatus;
import com.vmware.vapi.std.errors.NotFound;

import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Implementation of the TransferMonitor,
 */
@Service("transferMonitor")
public class TransferMonitorImpl implements TransferMonitor {
  final static Logger logger = LoggerFactory.getLogger(TransferMonitorImpl.class);

  /**
   * Runs each task at once on the calling thread, so listener callbacks run synchronously on the
   * polling thread, in the order issued, and a slow listener holds up the whole poll.
   */
  private final static class DirectExecutor implements Executor {
    @Override
    public void execute(Runnable command) {
      command.run();
    }
  }

  /**
   * Future driven only by updateState from the poller. Its CountDownLatch of count 1 opens exactly
   * once, when set or setException stores the outcome, and get blocks on it; after that, one of
   * result or e is set.
   */
  static class TransferFutureImpl implements TransferFuture {
    final URI sessionId;
    private final CountDownLatch sync;
    private final Date creationDate;
    private final String threadName;
    /**
     * Names of files already reported as DONE or ERROR. They are skipped on later polls so each
     * terminal event fires once, and their count against the item count decides completion; two
     * items with the same name count once.
     */
    private final Set<String> doneFiles;
    /**
     * Byte total last seen per file name, compared by detectChanges to decide whether a poll shows
     * progress.
     */
    private final Map<String, Long> lastReportedSizeMap;
    /**
     * Time of the last poll that showed progress for any file; it starts at creation, and the idle
     * timeout is measured from it.
     */
    private Date lastProgressUpdate;
    private final long timeout;
    private volatile List<TransferItemState> result;
    private volatile Exception e;
    /**
     * Set once any file reaches ERROR; at completion it chooses between failing with
     * TransferFailureException and succeeding.
     */
    private volatile boolean error = false;
    /**
     * Copy-on-write, so the notify loops iterate a stable snapshot while addEventListener adds
     * from another thread.
     */
    private final List<TransferEventListener> listeners;
    private final Executor executor;

    public TransferFutureImpl(final URI sessionId, final long timeout, Executor executor) {
      this.sessionId = sessionId;
      this.creationDate = new Date();
      this.threadName = Thread.currentThread().getName();
      this.lastProgressUpdate = this.creationDate;
      this.lastReportedSizeMap = new HashMap<String, Long>();
      this.timeout = timeout;
      this.listeners = new CopyOnWriteArrayList<TransferEventListener>();
      this.sync = new CountDownLatch(1);
      this.executor = executor;
      this.doneFiles = new HashSet<String>();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
      // Cancellation is not supported: the future completes only from a poll, so cancel always
      // returns false.
      return false;
    }

    @Override
    public boolean isCancelled() {
      return false;
    }

    @Override
    public boolean isDone() {
      return (sync.getCount() == 0);
    }

    @Override
    public void addEventListener(TransferEventListener listener) {
      // Locking listeners here and in notifyDone orders an add against completion. Either the
      // listener joins the list before notifyDone walks it, or it sees isDone true and is replayed
      // here, so onDone reaches it exactly once.
      synchronized (listeners) {
        if (isDone()) {
          logger.debug("future for transfer session {} already finished, " +
                        "notifying listeners on caller thread", sessionId);
          // A listener added after completion missed the file events, so replay them here
          if (result != null) {
            assert (e == null);
            // The replay runs directly on the caller's thread, not through the executor.
            notifyFileEvents(result, listener);
          }
          else {
            // An expiry or idle timeout carries no item states, so only onDone is delivered.
            assert (e != null);
            // if we have transfer items state, notify
            if (e instanceof TransferFailureException) {
              notifyFileEvents(((TransferFailureException) e).getTransferItemsState(), listener);
            }
          }
          // finally call done
          listener.onDone();
        }
        else {
          listeners.add(listener);
        }
      }
    }

    @Override
    public List<TransferItemState> get() throws InterruptedException, ExecutionException {
      // Waits without limit until the latch opens; a stored failure surfaces as ExecutionException
      // from getResult.
      sync.await();
      return getResult();
    }

    @Override
    public List<TransferItemState> get(long timeout, TimeUnit unit)
          throws InterruptedException, ExecutionException, TimeoutException {
      // This timeout bounds only the caller's wait. A TimeoutException here leaves the session
      // monitored, unlike the idle timeout in updateState, which fails the future.
      boolean success = sync.await(timeout, unit);
      if (success) {
        return getResult();
      }

      throw new TimeoutException();
    }

    /**
     * The outcome is stored before countDown, so a thread released from get reads it; listeners
     * are told only afterwards.
     */
    private void setException(final Exception e) {
      assert (result == null);
      this.e = e;
      sync.countDown();
      notifyDone();
    }

    private void set(final List<TransferItemState> ret) {
      assert (e == null);
      result = ret;
      sync.countDown();
      notifyDone();
    }

    private URI getTransferSession() {
      return sessionId;
    }

    /**
     * Called only from the poll, which pollTransferStatus serializes, so the plain HashSet,
     * HashMap and date fields change on one thread at a time.
     */
    private void updateState(List<TransferItemState> itemsState) {
      // If cannot find the transfer session, throw out an exception and stop polling
      if (itemsState == null) {
        setException(new TransferExpiredException(sessionId));
        return;
      }
      for (final TransferItemState itemState : itemsState) {
        final String fileName = itemState.getName();
        if (doneFiles.contains(fileName)) {
          continue;
        }
        final TransferStatus itemStatus = itemState.getStatus();
        if (TransferStatus.DONE.equals(itemStatus)) {
          doneFiles.add(fileName);
          notifySuccess(itemState);
          continue;
        }
        else if (TransferStatus.ERROR.equals(itemStatus)) {
          // The errored file counts as done and the loop goes on, so the future completes only
          // after every file is terminal, even once an error is seen.
          error = true;
          doneFiles.add(fileName);
          notifyError(itemState);
          continue;
        }

        // Only detected progress resets the idle clock; unchanged byte totals let the timeout run.
        if (detectChanges(itemState)) {
          notifyProgress(itemState);

          // update last time progress was updated
          lastProgressUpdate = new Date();
        }
      }

      // if all done and checked --> set result
      if (doneFiles.size() == itemsState.size()) {
        // Example: three items, two DONE and one ERROR, give a doneFiles size of 3, equal to 3
        // items, and error selects failure. An empty list also matches (0 == 0) and succeeds with
        // an empty result.
        if (error) {
          String errorMessage = buildErrorMessage(itemsState);
          // If no endpoint reported an error, the message ends at "failed." with no details part.
          setException(new TransferFailureException(sessionId, itemsState, "Transfer "
                + sessionId + " failed." + (errorMessage.length() > 0 ? " Details: " + errorMessage : "")));
        }
        else {
          set(itemsState);
        }
      }
      else {
        Date now = new Date();
        // Example: with timeout 300000 and the last progress 301000 ms ago, 301000 > 300000 fails
        // the future with a plain TimeoutException rather than a TransferException.
        final long duration = now.getTime() - lastProgressUpdate.getTime();
        if (duration > timeout) {
          logger.warn("session {} monitoring has expired (last progress update at {})",
                sessionId, lastProgressUpdate);
          setException(new TimeoutException());
        }
        else if (duration < 0) {
          // detect clock jump, i.e. clock was being manipulated
          logger.warn("detected clock skew, readjusting old last progress update value {} to {}",
                lastProgressUpdate, now);
          // A negative duration means the clock moved back, so the idle window restarts from now.
          lastProgressUpdate = now;
        }
      }
    }

    /**
     * Emits one CRLF-terminated line for each source or target error, naming the file and, for
     * targets, the target URI. Returns an empty string when no endpoint has an error.
     */
    private String buildErrorMessage(final List<TransferItemState> itemsState) {
      assert itemsState != null;
      final StringBuilder sb = new StringBuilder();
      for (TransferItemState item : itemsState) {
        final String itemName = item.getName();
        if (item.getSource() != null && item.getSource().getError() != null) {
          sb.append(itemName).append(": source error: ").append(item.getSource().getError().toString());
          sb.append("\r\n");
        }

        if (item.getTargets() != null) {
          for (TransferEndpointState state : item.getTargets()) {
            if (state.getError() != null) {
              sb.append(itemName).append(": target '").append(state.getUri())
                 .append("' error: ").append(state.getError().toString());
              sb.append("\r\n");
            }
          }
        }
      }

      return sb.toString();
    }

    /**
     * Sums bytes from the source and every target, and returns true on the first sight of a file
     * or when that total changed. Example: source 100 plus targets 40 and 60 gives 200; against a
     * stored 150 this returns true and stores 200, and against a stored 200 it returns false.
     */
    private boolean detectChanges(final TransferItemState itemState) {
      final String fileName = itemState.getName();
      final Long lastReportedSize = lastReportedSizeMap.get(fileName);

      final TransferEndpointState source = itemState.getSource();
      // With no source yet, the file is recorded at 0 bytes and counts as progress only when that
      // changes the recorded size.
      if (source == null) {
        // mark as uploading
        lastReportedSizeMap.put(fileName, Long.valueOf(0));
        // A first sighting counts as progress; after that, only a drop back from a nonzero size
        // does.
        return lastReportedSize == null || lastReportedSize.longValue() != 0;
      }

      long transferSize = itemState.getSource().getBytesTransferred();
      // Once a source is present, targets must be non-null for the sum below.
      assert (itemState.getTargets() != null);
      for (TransferEndpointState target : itemState.getTargets()) {
        transferSize += target.getBytesTransferred();
      }

      // Detect first progress update / target addition for a file
      if (lastReportedSize == null) {
        // this check is for detecting target addition
        lastReportedSizeMap.put(fileName, Long.valueOf(transferSize));
        // A first sighting with a source counts as progress even at zero bytes.
        return true;
      }
      // Detect the progress update
      else if (lastReportedSize.equals(transferSize)) {
        // no changes
        return false;
      }

      // updating change
      lastReportedSizeMap.put(fileName, Long.valueOf(transferSize));
      return true;
    }

    /**
     * Notify that the failed/done items in the transfer session (upon new listener registered)
     * @param itemsState
     */
    private void notifyFileEvents(List<TransferItemState> itemsState, TransferEventListener listener) {
      // Only DONE and ERROR items are replayed; items still in flight get no progress event.
      for (final TransferItemState itemState : itemsState) {
        final TransferStatus itemStatus = itemState.getStatus();
        if (TransferStatus.DONE.equals(itemStatus)) {
          listener.onFileSuccess(sessionId, itemState);
        }
        else if (TransferStatus.ERROR.equals(itemStatus)) {
          listener.onFileFailure(sessionId, itemState);
        }
      }
    }

    private List<TransferItemState> getResult() throws ExecutionException {
      if (e == null) {
        assert result != null;
        return result;
      }
      else {
        assert result == null;
      }
      throw new ExecutionException(e);
    }

    /**
     * Notify the listeners of successful transfer.
     * @param item the transfer item
     */
    private void notifySuccess(final TransferItemState item) {
      logger.debug("notifying item {}, transfer session {} as done", item.getName(), sessionId);
      // Each call is wrapped so a throwing listener is logged and skipped, and the remaining
      // listeners and the poll continue.
      for (final TransferEventListener listener : listeners) {
        executor.execute(new Runnable() {
          @Override
          public void run() {
            try {
              listener.onFileSuccess(sessionId, item);
            } catch(Exception e) {
              // Catch any listener exceptions - we don't want to crash the monitor
              logger.warn("ignoring listener exception for session {}", sessionId, e);
            }
          }
        });
      }
    }

    /**
     * Notify the listeners of failed transfer.
     * @param item the transfer item state.
     */
    private void notifyError(final TransferItemState item) {
      logger.debug("notifying item {}, transfer session {} as error", item.getName(), sessionId);
      // Loop over all targets
      assert item.getTargets() != null;
      // Targets are assumed non-null; each target's error, null included, is logged before
      // listeners are told.
      for (TransferEndpointState itemState : item.getTargets()) {
        logger.debug("Transfer session failed due to the following error: {}", itemState.getError());
      }
      for (final TransferEventListener listener : listeners) {
        executor.execute(new Runnable() {
          @Override
          public void run() {
            try {
              listener.onFileFailure(sessionId, item);
            } catch(Exception e) {
              // catch any listener exceptions - we don't want to crash the monitor
              logger.warn("ignoring listener exception for session {}", sessionId, e);
            }
          }
        });
      }
    }

    /**
     * Invoke the listeners with the updated progress on the itemState
     * @param item the transfer item
     */
    private void notifyProgress(final TransferItemState item) {
      logger.trace("notifying item {}, transfer session {} progress", item.getName(), sessionId);
      for (final TransferEventListener listener : listeners) {
        executor.execute(new Runnable() {
          @Override
          public void run() {
            try {
              listener.onFileProgress(sessionId, item);
            } catch(Exception e) {
              // Catch any listener exceptions - we don't want to crash the monitor
              logger.warn("ignoring listener exception for session {}", sessionId, e);
            }
          }
        });
      }
    }

    /**
     * Invoke the listeners that all the transfers in the transfer session are done.
     */
    private void notifyDone() {
      logger.info("notifying transfer session {} is done", sessionId);
      // Holding the lock while iterating keeps addEventListener from slipping a listener in that
      // this loop would miss.
      synchronized (listeners) {
        for (final TransferEventListener listener : listeners) {
          executor.execute(new Runnable() {
            @Override
            public void run() {
              try {
                listener.onDone();
              } catch(Exception e) {
                // Catch any listener exceptions - we don't want to crash the monitor
                logger.warn("ignoring listener exception for session {}", sessionId, e);
              }
            }
          });
        }
      }
    }

    @Override
    public String toString() {
      return new StringBuilder()
            .append("[sessionId=").append(sessionId)
            .append(", creationDate=").append(creationDate)
            .append(", threadName=").append(threadName)
            .append(", lastProgressUpdate=").append(lastProgressUpdate)
            .append("]").toString();
    }
  };

  /**
   * One future per session id; entries live from monitor until the poll that completes them.
   */
  private final ConcurrentMap<URI, TransferFutureImpl> futureMap = new ConcurrentHashMap<URI, TransferFutureImpl>();

  /** by default will wait 5 min for a change of about the transfer session with no status update */
  private static long DEFAULT_TIMEOUT = 300000;

  @Autowired
  @Qualifier("clTransferService")
  private TransferService transferService;

  /**
   * Shared by all futures, so every listener callback from polling runs on the scheduler thread.
   */
  private final Executor eventExecutor = new DirectExecutor();

  @Override
  public TransferFuture monitor(URI transferSessionId) {
    return monitor(transferSessionId, DEFAULT_TIMEOUT);
  }

  @Override
  public TransferFuture monitor(URI transferSessionId, long timeout) {
    // create a new future
    TransferFutureImpl newFuture = new TransferFutureImpl(transferSessionId, timeout, eventExecutor);
    // putIfAbsent makes concurrent calls for one id share a single future; a later caller's
    // timeout is then ignored.
    TransferFutureImpl existingFuture = futureMap.putIfAbsent(transferSessionId, newFuture);
    if (existingFuture == null) {
      logger.debug("added transfer session {} to list of tracked sessions (new future:{})",
            transferSessionId, newFuture.toString());
      return newFuture;
    }
    else {
      logger.debug("transfer session {} already being tracked (returning existing future:{})",
            transferSessionId, existingFuture.toString());
      return existingFuture;
    }
  }

  /**
   * fixedDelay starts the next poll 5 seconds after the last one ends, and synchronized keeps
   * polls from overlapping.
   */
  @Scheduled(fixedDelay = 5000)
  private synchronized void pollTransferStatus() {
    final long sessionCount = futureMap.size();
    logger.trace("polling transfer status, number of sessions {}", sessionCount);

    if (sessionCount > 0) {
      logger.debug("polling transfer status. {} session(s) are being monitored", sessionCount);
    }

    // The ConcurrentHashMap values view tolerates updateFuture removing entries during this loop.
    for (TransferFutureImpl future : futureMap.values()) {
      updateFuture(future);
    }
  }

  private void updateFuture(TransferFutureImpl future) {
    final URI sessionId = future.getTransferSession();
    List<TransferItemState> itemsState = null;
    try {
      itemsState = transferService.getItemStates(sessionId.toString());
    }
    catch (NotFound nf) {
      logger.warn("transfer session {} cannot be found in transfer service.", sessionId);
    }
    catch (RuntimeException e) {
      logger.warn("transfer service request failed while retrieving the state of " +
            "transfer session {}. Will retry in the next iteration.", sessionId, e);
      return;
    }

    future.updateState(itemsState);
    // Removing the finished future keeps later polls from querying the service for it.
    if (future.isDone()) {
      // Remove 'monitoring' after it is done
      removeMonitor(sessionId);
    }
  }

  private TransferFutureImpl removeMonitor(URI transferSessionId) {
    final TransferFutureImpl removedFuture = futureMap.remove(transferSessionId);
    assert removedFuture != null;
    assert removedFuture.isDone();
    logger.debug("removed transfer session {} from list of tracked sessions (future:{})",
          transferSessionId, removedFuture.toString());
    return removedFuture;
  }
}
