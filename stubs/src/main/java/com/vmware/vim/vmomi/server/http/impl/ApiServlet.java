// Stand-in for the absent com.vmware.vim.vmomi.server.http.impl type ApiServlet: only the members this project calls.
package com.vmware.vim.vmomi.server.http.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.bindings.server.CompletableAsyncContext;
import com.vmware.vapi.bindings.server.InvocationContext;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.AlreadyExists;
import com.vmware.vapi.std.errors.ConcurrentChange;
import com.vmware.vapi.std.errors.Error;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.InvalidElementConfiguration;
import com.vmware.vapi.std.errors.InvalidElementType;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.ResourceBusy;
import com.vmware.vapi.std.errors.ResourceInaccessible;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vapi.std.errors.Unauthorized;
import com.vmware.vapi.std.errors.Unsupported;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vsphere.common.impl.SecurityContextHolder;
import com.vmware.vsphere.vcde.activation.Activation;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.aop.support.AopUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.util.ClassUtils;

/**
 * The API front end: {@code POST /api/<service>/<operation>} with a JSON object of the
 * operation's named inputs calls the provider bean of that service; the reply is
 * {@code {"value": <result>}}, or an error status with {@code {"type": <error class>,
 * "messages": [...]}}. The service is the provider interface's name without "Provider", its last
 * part starting lower-case (com.vmware.content.LibraryProvider: com.vmware.content.library). The
 * caller's user name comes from HTTP Basic credentials, its session from the "api-session-id"
 * header, the call's activation id (which a cancel names) from the "api-activation-id" header, or
 * a new random one.
 */
public class ApiServlet extends HttpServlet {
   private static final long serialVersionUID = 1L;
   private static final long CALL_TIMEOUT_MINUTES = 30;
   private static final String[] PROVIDER_PACKAGES =
         { "com.vmware.content.", "com.vmware.contentinternal.", "com.vmware.cis." };

   private final Map<String, Map<String, Method>> operations = new HashMap<>();
   private final Map<String, Object> providers = new HashMap<>();
   private final ObjectMapper mapper = new ObjectMapper()
         .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
         .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

   public ApiServlet(ApplicationContext context) {
      for (Object bean : context.getBeansOfType(Object.class, false, true).values()) {
         for (Class<?> type : ClassUtils.getAllInterfacesForClass(AopUtils.getTargetClass(bean))) {
            if (isProvider(type)) {
               Map<String, Method> methods = new HashMap<>();
               for (Method method : type.getMethods()) {
                  methods.put(method.getName(), method);
               }
               operations.put(serviceName(type), methods);
               providers.put(serviceName(type), bean);
            }
         }
      }
   }

   private static boolean isProvider(Class<?> type) {
      if (!type.getSimpleName().endsWith("Provider")) {
         return false;
      }
      for (String prefix : PROVIDER_PACKAGES) {
         if (type.getName().startsWith(prefix)) {
            return true;
         }
      }
      return false;
   }

   static String serviceName(Class<?> provider) {
      String name = provider.getSimpleName();
      name = name.substring(0, name.length() - "Provider".length());
      return provider.getPackage().getName() + "." + Character.toLowerCase(name.charAt(0))
            + name.substring(1);
   }

   @Override
   protected void doPost(HttpServletRequest request, HttpServletResponse response)
         throws IOException {
      String[] path = request.getPathInfo() == null ? new String[0]
            : request.getPathInfo().substring(1).split("/");
      Map<String, Method> methods = path.length == 2 ? operations.get(path[0]) : null;
      Method method = methods == null ? null : methods.get(path[1]);
      if (method == null) {
         reply(response, HttpServletResponse.SC_NOT_FOUND,
               problem("unknown_operation", "No operation " + request.getPathInfo()));
         return;
      }
      Object[] args;
      try {
         args = arguments(method, request);
      } catch (IOException | IllegalArgumentException e) {
         reply(response, HttpServletResponse.SC_BAD_REQUEST, problem("bad_request", e.getMessage()));
         return;
      }
      String user = basicUser(request);
      String activationId = request.getHeader("api-activation-id");
      Activation.set(activationId != null ? activationId : UUID.randomUUID().toString(),
            UUID.randomUUID().toString());
      SecurityContextHolder.set(user, Collections.<String>emptyList());
      try {
         Map<String, String> appData = Collections.singletonMap("opId", Activation.getOperationId());
         Map<String, Object> security = new HashMap<>();
         if (user != null) {
            security.put("userName", user);
            security.put("samlToken", new SamlToken());
         }
         if (request.getHeader("api-session-id") != null) {
            security.put("sessionId", request.getHeader("api-session-id"));
         }
         InvocationContext invocation = new InvocationContext(new ExecutionContext(
               new ExecutionContext.ApplicationData(appData),
               new ExecutionContext.SecurityContext(security)));
         reply(response, HttpServletResponse.SC_OK,
               Collections.singletonMap("value", invoke(providers.get(path[0]), method, args, invocation)));
      } catch (RuntimeException e) {
         reply(response, status(e), error(e));
      } finally {
         Activation.clear();
         SecurityContextHolder.clear();
      }
   }

   private Object[] arguments(Method method, HttpServletRequest request) throws IOException {
      JsonNode body = mapper.readTree(request.getInputStream());
      if (body == null || body.isMissingNode()) {
         body = mapper.createObjectNode();
      }
      if (!(body instanceof ObjectNode)) {
         throw new IllegalArgumentException("The body must be a JSON object");
      }
      Parameter[] parameters = method.getParameters();
      Object[] args = new Object[parameters.length];
      for (int i = 0; i < parameters.length - 1; i++) {
         JsonNode value = body.get(parameters[i].getName());
         if (value == null || value.isNull()) {
            args[i] = parameters[i].getType() == boolean.class ? Boolean.FALSE : null;
         } else {
            args[i] = mapper.convertValue(value,
                  mapper.constructType(parameters[i].getParameterizedType()));
         }
      }
      return args;
   }

   @SuppressWarnings("unchecked")
   private static Object invoke(Object bean, Method method, Object[] args,
         InvocationContext invocation) {
      int last = args.length - 1;
      CompletableAsyncContext<Object> call = new CompletableAsyncContext<>(invocation);
      boolean async = method.getParameterTypes()[last] == AsyncContext.class;
      args[last] = async ? call : invocation;
      try {
         Object value = method.invoke(bean, args);
         if (!async) {
            return value;
         }
      } catch (InvocationTargetException e) {
         Throwable cause = e.getCause();
         throw cause instanceof RuntimeException ? (RuntimeException) cause
               : new RuntimeException(cause);
      } catch (IllegalAccessException e) {
         throw new IllegalStateException(e);
      }
      try {
         return call.outcome().get(CALL_TIMEOUT_MINUTES, TimeUnit.MINUTES);
      } catch (ExecutionException e) {
         throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
               : new RuntimeException(e.getCause());
      } catch (InterruptedException | TimeoutException e) {
         throw new ServiceUnavailable();
      }
   }

   private static String basicUser(HttpServletRequest request) {
      String header = request.getHeader("Authorization");
      if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
         return null;
      }
      String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()),
            StandardCharsets.UTF_8);
      int colon = credentials.indexOf(':');
      return colon < 0 ? credentials : credentials.substring(0, colon);
   }

   private static int status(RuntimeException e) {
      if (e instanceof NotFound) {
         return 404;
      } else if (e instanceof InvalidArgument || e instanceof InvalidElementType
            || e instanceof InvalidElementConfiguration || e instanceof Unsupported) {
         return 400;
      } else if (e instanceof AlreadyExists || e instanceof ConcurrentChange
            || e instanceof NotAllowedInCurrentState || e instanceof ResourceBusy) {
         return 409;
      } else if (e instanceof Unauthorized) {
         return 403;
      } else if (e instanceof ResourceInaccessible || e instanceof ServiceUnavailable) {
         return 503;
      }
      return 500;
   }

   private static Map<String, Object> error(RuntimeException e) {
      List<LocalizableMessage> messages = new ArrayList<>();
      if (e instanceof Error) {
         messages.addAll(((Error) e).getMessages());
      } else {
         messages.add(new LocalizableMessage("internal_server_error", String.valueOf(e),
               Collections.<String>emptyList()));
      }
      return body(e.getClass().getName(), messages);
   }

   private static Map<String, Object> problem(String type, String text) {
      return body(type, Collections.singletonList(
            new LocalizableMessage(type, text, Collections.<String>emptyList())));
   }

   private static Map<String, Object> body(String type, List<LocalizableMessage> messages) {
      Map<String, Object> body = new LinkedHashMap<>();
      body.put("type", type);
      body.put("messages", messages);
      return body;
   }

   private void reply(HttpServletResponse response, int status, Object body) throws IOException {
      byte[] json;
      try {
         json = mapper.writeValueAsBytes(body);
      } catch (JsonProcessingException e) {
         status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
         json = mapper.writeValueAsBytes(error(new RuntimeException(e)));
      }
      response.setStatus(status);
      response.setContentType("application/json");
      response.setCharacterEncoding("UTF-8");
      response.getOutputStream().write(json);
   }
}
