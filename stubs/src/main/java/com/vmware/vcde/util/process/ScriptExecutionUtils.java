// Stand-in for the absent com.vmware.vcde.util.process type ScriptExecutionUtils: only the members this project calls.
package com.vmware.vcde.util.process;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs scripts as processes of this machine.
 */
public final class ScriptExecutionUtils {
   private static final Logger logger = LoggerFactory.getLogger(ScriptExecutionUtils.class);
   /** How long to wait for the output to drain after the process has ended. */
   private static final long DRAIN_MS = 5000;

   private ScriptExecutionUtils() {
   }

   /**
    * Runs the process to its end (no time limit) and returns its exit code and output.
    */
   public static ScriptExecutionResult runScriptProcess(String name, ProcessBuilder processBuilder)
         throws ScriptException {
      return runScriptProcess(name, processBuilder, 0);
   }

   /**
    * Runs the process and returns its exit code and output; a process still running after
    * timeoutMs (if above 0) is killed and ScriptException is thrown.
    */
   public static ScriptExecutionResult runScriptProcess(String name, ProcessBuilder processBuilder,
         long timeoutMs) throws ScriptException {
      logger.debug("{}: running {}", name, processBuilder.command());
      final Process process;
      try {
         process = processBuilder.redirectErrorStream(true).start();
         process.getOutputStream().close();
      } catch (IOException e) {
         throw new ScriptException(name + ": cannot run " + processBuilder.command(), e);
      }
      final ByteArrayOutputStream output = new ByteArrayOutputStream();
      Thread reader = new Thread(new Runnable() {
         @Override
         public void run() {
            try (InputStream in = process.getInputStream()) {
               byte[] buffer = new byte[8192];
               for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                  synchronized (output) {
                     output.write(buffer, 0, n);
                  }
               }
            } catch (IOException e) {
               logger.debug("Output of {} ended: {}", processBuilder.command(), e.toString());
            }
         }
      }, "script-output");
      reader.setDaemon(true);
      reader.start();
      try {
         if (timeoutMs > 0) {
            if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
               process.destroyForcibly();
               throw new ScriptException(name + ": " + processBuilder.command()
                     + " did not end within " + timeoutMs + " ms and was killed", null);
            }
         } else {
            process.waitFor();
         }
         reader.join(DRAIN_MS);
      } catch (InterruptedException e) {
         process.destroyForcibly();
         Thread.currentThread().interrupt();
         throw new ScriptException(name + ": interrupted while running "
               + processBuilder.command(), e);
      }
      String text;
      synchronized (output) {
         text = new String(output.toByteArray(), Charset.defaultCharset());
      }
      int code = process.exitValue();
      logger.debug("{}: {} ended with code {}", name, processBuilder.command(), code);
      return new ScriptExecutionResult(code, text.replaceAll("\\s+$", ""));
   }

   /** A task that runs the process to its end when called. */
   public static Callable<ScriptExecutionResult> createCallableForScript(final String name,
         final ProcessBuilder processBuilder) {
      return new Callable<ScriptExecutionResult>() {
         @Override
         public ScriptExecutionResult call() throws ScriptException {
            return runScriptProcess(name, processBuilder);
         }
      };
   }
}
