/*
 * Has only the implicit no-argument constructor, so it carries no message or cause; the exception
 * type alone signals the missing session.
 */
package com.vmware.cl.sessions.exceptions;

/**
 * Thrown when no session has the given id. Unchecked, since session lookups declare no throws
 * clause; callers turn it into the API's NotFound error.
 */
public class SessionNotFoundException extends RuntimeException {

   private static final long serialVersionUID = 1L;
}
