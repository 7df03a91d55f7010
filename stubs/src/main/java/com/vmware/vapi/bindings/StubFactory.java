// Stand-in for the absent com.vmware.vapi.bindings type StubFactory: only the members this project calls.
package com.vmware.vapi.bindings;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.context.ApplicationContext;

import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.bindings.server.CompletableAsyncContext;
import com.vmware.vapi.bindings.server.InvocationContext;
import com.vmware.vapi.client.exception.ConnectionException;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.provider.local.LocalProvider;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.ServiceUnavailable;

/**
 * Creates client stubs that call, in this process and on the caller's thread, the bean serving
 * the client interface: a bean implementing the interface itself, or else the bean implementing
 * "&lt;interface&gt;Provider", whose operation of the same name gets the call's inputs plus an
 * AsyncContext. A call with an AsyncCallback returns at once and completes the callback when the
 * context completes; any other call waits and returns the result or throws the error.
 */
public class StubFactory {
   private final LocalProvider apiProvider;

   public StubFactory(LocalProvider apiProvider) {
      this.apiProvider = apiProvider;
   }

   /**
    * The config argument is ignored in this stub, unlike the vAPI StubFactory, which applies the
    * stub configuration, such as its security context, to the calls the stub makes.
    */
   public <T extends Service> T createStub(Class<T> iface, StubConfiguration config) {
      return iface.cast(Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface },
            new LocalStub(apiProvider, iface)));
   }

   /**
    * Maps client calls onto the serving bean, found at the first call.
    */
   private static final class LocalStub implements InvocationHandler {
      private final LocalProvider apiProvider;
      private final Class<?> iface;
      private final Map<Method, Method> operations = new ConcurrentHashMap<>();
      private volatile Object target;
      private volatile Class<?> providerIface;

      LocalStub(LocalProvider apiProvider, Class<?> iface) {
         this.apiProvider = apiProvider;
         this.iface = iface;
      }

      @Override
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
         if (method.getDeclaringClass() == Object.class) {
            if (method.getName().equals("equals")) {
               return proxy == args[0];
            }
            return method.getName().equals("hashCode") ? System.identityHashCode(proxy)
                  : "local stub of " + iface.getName();
         }
         Object bean = target();
         if (providerIface == null) {
            try {
               // Arguments and results pass between caller and bean as the same Java objects,
               // unlike vAPI stubs, which convert them to and from data values, so a change the
               // bean makes to an input object is seen by the caller.
               return method.invoke(bean, args);
            } catch (InvocationTargetException e) {
               throw e.getCause();
            }
         }
         return callProvider(bean, method, args == null ? new Object[0] : args);
      }

      @SuppressWarnings("unchecked")
      private Object callProvider(Object bean, Method method, Object[] args) throws Throwable {
         Class<?>[] types = method.getParameterTypes();
         int count = args.length;
         ExecutionContext executionContext = null;
         if (count > 0 && types[count - 1] == InvocationConfig.class) {
            count--;
            if (args[count] != null) {
               executionContext = ((InvocationConfig) args[count]).getExecutionContext();
            }
         }
         AsyncCallback<Object> callback = null;
         List<Object> inputs = new ArrayList<>();
         for (int i = 0; i < count; i++) {
            if (AsyncCallback.class.isAssignableFrom(types[i])) {
               callback = (AsyncCallback<Object>) args[i];
            } else {
               inputs.add(args[i]);
            }
         }
         Method operation = operation(method, inputs.size());
         CompletableAsyncContext<Object> call =
               new CompletableAsyncContext<>(new InvocationContext(withApplicationData(executionContext)));
         inputs.add(call);
         if (callback != null) {
            final AsyncCallback<Object> listener = callback;
            call.outcome().whenComplete((result, error) -> {
               if (error == null) {
                  listener.onResult(result);
               } else {
                  listener.onError(unwrap(error));
               }
            });
         }
         try {
            // Inputs reach the provider operation by reference here too, so the caller and the
            // provider share the very objects rather than separate converted copies.
            operation.invoke(bean, inputs.toArray());
         } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof java.lang.Error) {
               throw cause;
            }
            call.outcome().completeExceptionally(
                  cause instanceof RuntimeException ? cause : new RuntimeException(cause));
         }
         if (callback != null) {
            return null;
         }
         try {
            return call.outcome().join();
         } catch (CompletionException e) {
            throw unwrap(e);
         }
      }

      private Object target() {
         Object bean = target;
         if (bean != null) {
            return bean;
         }
         synchronized (this) {
            if (target == null) {
               ApplicationContext context = apiProvider.getApplicationContext();
               if (context == null) {
                  throw new ConnectionException("No API provider runs in this process for "
                        + iface.getName());
               }
               Object own = single(context, iface);
               Class<?> provider = null;
               if (own == null) {
                  try {
                     provider = Class.forName(iface.getName() + "Provider", true,
                           iface.getClassLoader());
                  } catch (ClassNotFoundException e) {
                     throw unavailable();
                  }
                  own = single(context, provider);
                  if (own == null) {
                     throw unavailable();
                  }
               }
               providerIface = provider;
               target = own;
            }
            return target;
         }
      }

      private Method operation(Method method, int inputCount) {
         Method operation = operations.get(method);
         if (operation == null) {
            for (Method candidate : providerIface.getMethods()) {
               if (candidate.getName().equals(method.getName())
                     && candidate.getParameterCount() == inputCount + 1
                     && candidate.getParameterTypes()[inputCount] == AsyncContext.class) {
                  operation = candidate;
               }
            }
            if (operation == null) {
               throw new IllegalStateException(providerIface.getName() + " has no operation "
                     + method.getName() + " with " + inputCount + " inputs");
            }
            operations.put(method, operation);
         }
         return operation;
      }

      /** The one bean of the type that is not a stub itself, or null; several are an error. */
      private static Object single(ApplicationContext context, Class<?> type) {
         List<Object> found = new ArrayList<>();
         for (Object bean : BeanFactoryUtils.beansOfTypeIncludingAncestors(context, type).values()) {
            if (!Proxy.isProxyClass(bean.getClass())
                  || !(Proxy.getInvocationHandler(bean) instanceof LocalStub)) {
               found.add(bean);
            }
         }
         if (found.size() > 1) {
            throw new IllegalStateException(found.size() + " beans implement " + type.getName());
         }
         return found.isEmpty() ? null : found.get(0);
      }

      private ServiceUnavailable unavailable() {
         ServiceUnavailable error = new ServiceUnavailable();
         error.setMessages(Collections.singletonList(new LocalizableMessage(
               "vapi.stub.service.unavailable", "No bean serves " + iface.getName(),
               Collections.singletonList(iface.getName()))));
         return error;
      }

      private static ExecutionContext withApplicationData(ExecutionContext context) {
         if (context != null && context.retrieveApplicationData() != null) {
            return context;
         }
         return new ExecutionContext(new ExecutionContext.ApplicationData(null),
               context == null ? null : context.retrieveSecurityContext());
      }

      private static RuntimeException unwrap(Throwable error) {
         Throwable cause = error instanceof CompletionException ? error.getCause() : error;
         return cause instanceof RuntimeException ? (RuntimeException) cause
               : new RuntimeException(cause);
      }
   }
}
