// Stand-in for the absent com.vmware.vim.vmomi.server.http.impl type TcServer: only the members this project calls.
package com.vmware.vim.vmomi.server.http.impl;

import com.vmware.vim.vmomi.server.http.Endpoint;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.web.context.support.XmlWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * The HTTP host: serves HTTP through embedded Jetty on each configured endpoint, from start()
 * until shutdown(). It serves the API front end at /api/*, a Spring MVC dispatcher (a child of
 * this context, configured by the given XML) at each path of dispatcherServlets, the servlets
 * given at their paths, and the filters given in front of their paths.
 */
public class TcServer implements ApplicationContextAware {
   private final List<Endpoint> endpoints;
   private ApplicationContext context;
   private Map<String, String> dispatcherServlets = Collections.emptyMap();
   private Map<String, Filter> filters = Collections.emptyMap();
   private Map<String, Servlet> servlets = Collections.emptyMap();
   private Server server;

   public TcServer(List<Endpoint> endpoints) {
      this.endpoints = endpoints;
   }

   @Override
   public void setApplicationContext(ApplicationContext context) {
      this.context = context;
   }

   /** Path spec (e.g. "/vcsp/*") to the location of the dispatcher's Spring XML. */
   public void setDispatcherServlets(Map<String, String> dispatcherServlets) {
      this.dispatcherServlets = dispatcherServlets;
   }

   /** Path spec to the filter that runs in front of it. */
   public void setFilters(Map<String, Filter> filters) {
      this.filters = filters;
   }

   /** Path spec to the servlet that serves it. */
   public void setServlets(Map<String, Servlet> servlets) {
      this.servlets = servlets;
   }

   public synchronized void start() throws Exception {
      server = new Server();
      for (Endpoint endpoint : endpoints) {
         ServerConnector connector;
         if (endpoint instanceof HttpEndpoint) {
            HttpEndpoint http = (HttpEndpoint) endpoint;
            connector = new ServerConnector(server, http.getNumAcceptors(), -1);
            connector.setIdleTimeout(http.getMaxIdleTime());
            connector.setAcceptQueueSize(http.getAcceptQueueSize());
            // Jetty 9.4 has no cap on requests per connection; keep-alive follows its idle timeout.
         } else {
            connector = new ServerConnector(server);
         }
         connector.setHost(endpoint.getHost());
         connector.setPort(endpoint.getPort());
         server.addConnector(connector);
      }
      ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
      handler.addServlet(new ServletHolder(new ApiServlet(context)), "/api/*");
      for (Map.Entry<String, String> entry : dispatcherServlets.entrySet()) {
         XmlWebApplicationContext mvc = new XmlWebApplicationContext();
         mvc.setParent(context);
         mvc.setConfigLocation(entry.getValue());
         ServletHolder holder = new ServletHolder(new DispatcherServlet(mvc));
         holder.setAsyncSupported(true);
         handler.addServlet(holder, entry.getKey());
      }
      for (Map.Entry<String, Servlet> entry : servlets.entrySet()) {
         handler.addServlet(new ServletHolder(entry.getValue()), entry.getKey());
      }
      for (Map.Entry<String, Filter> entry : filters.entrySet()) {
         FilterHolder holder = new FilterHolder(entry.getValue());
         holder.setAsyncSupported(true);
         handler.addFilter(holder, entry.getKey(), EnumSet.of(DispatcherType.REQUEST));
      }
      server.setHandler(handler);
      server.start();
   }

   public synchronized void shutdown() {
      if (server == null) {
         return;
      }
      try {
         server.stop();
      } catch (Exception e) {
         throw new IllegalStateException("Failed to stop the HTTP server", e);
      } finally {
         server = null;
      }
   }
}
