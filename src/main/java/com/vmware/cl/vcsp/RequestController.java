/*
 * Serves the VCSP library endpoints under lib/{libId}/: the library JSON, the items JSON, one
 * item's JSON, and any other path below an item as a file download. The JSON handlers return
 * Callables, so Spring runs each lookup off the request thread and times it with a diagnostics
 * rate timer. Downloads return a DeferredResult that is completed with a redirect to the URI
 * produced by VcspServer, with an error, or with 503 on timeout. The two exception handlers count
 * each failure in diagnostics and pass it to VcspExceptionHandler.
 */
package com.vmware.cl.vcsp;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.vcsp.exceptions.Errors;
import com.vmware.cl.vcsp.exceptions.VcspException;
import com.vmware.cl.vcsp.exceptions.VcspExceptionHandler;
import com.vmware.cl.vcsp.model.VcspLibrary;
import com.vmware.cl.vcsp.model.VcspLibraryItem;
import com.vmware.cl.vcsp.model.VcspLibraryItems;
import com.vmware.cl.vcsp.server.VcspServer;
import com.vmware.cl.vcsp.utils.UriUtils;
import com.vmware.vsphere.vcde.diagnostics.ComponentType;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticTimer;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLogger;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLoggerFactory;
import com.vmware.vsphere.vcde.diagnostics.Unit;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.context.request.async.DeferredResult;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.view.RedirectView;

@Controller
public class RequestController {

   /**
    * Two minutes to wait for a download link before answering 503.
    */
   private static final long REQUEST_HANDLING_TIMEOUT_MS = 120_000L;
   private static final Logger logger = LoggerFactory.getLogger(RequestController.class);

   private VcspExceptionHandler exceptionHandler;
   private VcspServer vcspServer;

   private final DiagnosticsLogger diagnostics =
      DiagnosticsLoggerFactory.getInstance().getLogger(ComponentType.CLS);

   @Autowired
   public RequestController(VcspExceptionHandler vcspExceptionHandler,
            VcspServer vcspServer) {
      this.exceptionHandler = vcspExceptionHandler;
      this.vcspServer = vcspServer;
   }

   /**
    * Spring picks the most specific handler, so VcspException comes here and keeps its own status
    * code, while every other exception goes to the handler below.
    */
   @ExceptionHandler
   public void exceptionHandler(VcspException e, HttpServletRequest request,
         HttpServletResponse response) throws IOException {
      diagnostics.increment("vcsp.server.errors.total", Unit.COUNTER);
      exceptionHandler.handleExeption(e, request, response, e.getStatusCode());
   }

   @ExceptionHandler
   public void exceptionHandler(Exception e, HttpServletRequest request,
         HttpServletResponse response) throws IOException {
      diagnostics.increment("vcsp.server.bad-requests.total", Unit.COUNTER);
      diagnostics.increment("vcsp.server.errors.total", Unit.COUNTER);
      exceptionHandler.handleExeption(e, request, response, HttpStatus.BAD_REQUEST.value());
   }

   @RequestMapping(value = "lib/{libId}/" + Constants.VCSP_LIBRARY_JSON_FILE_NAME,
         method={RequestMethod.GET, RequestMethod.HEAD}, produces = MediaType.APPLICATION_JSON_VALUE)
   public @ResponseBody Callable<VcspLibrary> getLibrary(
         @PathVariable("libId") String libId,
         HttpServletRequest request) {

      return new Callable<VcspLibrary>() {
         @Override
         public VcspLibrary call() {
            // The timer runs inside call(), so it measures only the lookup on the async thread,
            // not time spent queued.
            try (DiagnosticTimer t =
                  diagnostics.rateSampleTimer("vcsp.server.get-lib", Unit.MILLISECONDS)) {
               return vcspServer.getLibrary(UriUtils.toLibraryURI(libId));
            }
         }
      };
   }

   @RequestMapping(value = "lib/{libId}/" + Constants.VCSP_LIBRARY_ITEMS_JSON_FILE_NAME,
         method={RequestMethod.GET, RequestMethod.HEAD}, produces = MediaType.APPLICATION_JSON_VALUE)
   public @ResponseBody Callable<VcspLibraryItems> getItems(
         @PathVariable("libId") String libId,
         HttpServletRequest request) {

      return new Callable<VcspLibraryItems>() {
         @Override
         public VcspLibraryItems call() {
            try (DiagnosticTimer t =
                  diagnostics.rateSampleTimer("vcsp.server.get-items", Unit.MILLISECONDS)) {
               return vcspServer.getItems(UriUtils.toLibraryURI(libId));
            }
         }
      };
   }

   /**
    * This literal item.json pattern is more specific than the ** pattern of downloadFile, so
    * Spring routes that file here.
    */
   @RequestMapping(value = "lib/{libId}/{itemId}/" + Constants.VCSP_LIBRARY_ITEM_JSON_FILE_NAME,
         method={RequestMethod.GET, RequestMethod.HEAD},
         produces = MediaType.APPLICATION_JSON_VALUE)
   public @ResponseBody Callable<VcspLibraryItem> getItem(
         @PathVariable("itemId") String itemId,
         @PathVariable("libId") String libId,
         HttpServletRequest request) {

      return new Callable<VcspLibraryItem>() {
         @Override
         public VcspLibraryItem call() {
            try (DiagnosticTimer t =
                  diagnostics.rateSampleTimer("vcsp.server.get-item", Unit.MILLISECONDS)) {
               // The item id is checked before it is turned into a URI; an invalid id raises
               // VcspException with INVALID_ID.
               if (ClsIdUtils.isInvalidId(itemId)) {
                  throw new VcspException(Errors.INVALID_ID, itemId);
               }
               return vcspServer.getItem(UriUtils.toLibraryURI(libId),
                     UriUtils.toLibraryItemURI(itemId));
            }
         }
      };
   }

   @SuppressWarnings("checkstyle:linelength")
   @RequestMapping(value = "lib/{libId}/{itemId}/**",
       method = RequestMethod.GET, produces = MediaType.ALL_VALUE)
   public DeferredResult<RedirectView> downloadFile(
         @PathVariable("itemId") final String itemId,
         @PathVariable("libId") final String libId,
         final WebRequest attributes,
         final HttpServletRequest request) throws IOException {

      // This timer closes when the method returns, before the link future completes, so it
      // measures only validation and scheduling.
      try (DiagnosticTimer t =
            diagnostics.rateSampleTimer("vcsp.server.get-file", Unit.MILLISECONDS)) {
         if (ClsIdUtils.isInvalidId(itemId)) {
            throw new VcspException(Errors.INVALID_ID, itemId);
         }
         final URI libraryItemId = UriUtils.toLibraryItemURI(itemId);
         final URI libraryId = UriUtils.toLibraryURI(libId);
         String pattern = (String) request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
         @SuppressWarnings("deprecation")
         final String fileName = new AntPathMatcher().extractPathWithinPattern(pattern,
               request.getPathInfo());
         final DeferredResult<RedirectView> result = new DeferredResult<RedirectView>(
               REQUEST_HANDLING_TIMEOUT_MS);
         // DeferredResult accepts only the first result, so whichever of the timeout or the link
         // callback comes first decides the response, and the later one is ignored.
         result.onTimeout(new Runnable() {
            @Override
            public void run() {
               logger.warn("Transfer for file {} in item {} timed out while generating download uri",
                     fileName, itemId);
               // An empty target with status 503 tells the client the link was not ready, rather
               // than sending it anywhere.
               RedirectView view = new RedirectView("", false);
               view.setStatusCode(HttpStatus.SERVICE_UNAVAILABLE);
               result.setResult(view);
            }
         });
         logger.debug("Transfer for file {} in item {} scheduled for deferred result",
               fileName, itemId);

         // Link generation is asynchronous, and the callback below completes the deferred result
         // when it finishes.
         ListenableFuture<URI> generateDownloadLinkFuture = vcspServer
               .generateDownloadLink(libraryId, libraryItemId, fileName);
         Futures.addCallback(generateDownloadLinkFuture, new FutureCallback<URI>() {
            @Override
            public void onSuccess(URI fileDownloadUri) {
               logger
                     .info("Transfer for file {} belonging to item {} completed - Progress: 100%.",
                           fileName, itemId);
               final String transferUri = fileDownloadUri.toString();
               // The generated URI is absolute, so the redirect is not made relative to the
               // servlet context.
               result.setResult(new RedirectView(transferUri, false));
            }

            @Override
            public void onFailure(Throwable t) {
               logger.error("Transfer for file {} belonging to item {} failed.", fileName, itemId);
               // The throwable becomes the error result, which Spring then processes as if the
               // handler had thrown it.
               result.setErrorResult(t);
            }
         });

         // Returned before the link exists, which frees the request thread while the link is
         // generated.
         return result;
      }
   }

}
