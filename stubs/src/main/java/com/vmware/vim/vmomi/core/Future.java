// Stand-in for the absent com.vmware.vim.vmomi.core type Future: only the members this project calls.
package com.vmware.vim.vmomi.core;

/**
 * The callback of an asynchronous call: the callee completes it once with setResult or setError,
 * the caller reads it as a java.util.concurrent.Future.
 */
public interface Future<T> extends java.util.concurrent.Future<T> {
   void setResult(T result);

   void setError(Exception error);
}
