/*
 * Supplies Mockito mocks for the security token manager and the lookup manager, and a no-op
 * authentication filter, so that the cls-cloud profile can wire beans that otherwise depend on
 * enterprise services.
 */
package com.vmware.cl.cloudmocks;

import com.vmware.cl.repositories.LibraryRepository;
import com.vmware.cl.vcsp.auth.AuthenticationFilter;
import com.vmware.vcde.common.services.lookup.LookupManager;
import com.vmware.vcde.common.services.sso.SecurityTokenManager;
import com.vmware.vcde.crypto.CryptoService;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.mockito.Mockito;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/**
 * Provide some necessary beans for the cloud environment.
 */
@Configuration
@Profile("cls-cloud")
public class CloudConfig {

   @Bean
   public SecurityTokenManager securityTokenManager() {
      // An unstubbed Mockito mock returns default values such as null, false or zero from every
      // method.
      return Mockito.mock(SecurityTokenManager.class);
   }

   @Bean
   public LookupManager lookupManager() {
      return Mockito.mock(LookupManager.class);
   }

   @Bean
   public AuthenticationFilter authenticationFilter() {
      // The superclass constructor receives mocks for its crypto and repository dependencies, and
      // the overrides below never use them.
      return new AuthenticationFilter(Mockito.mock(CryptoService.class),
            Mockito.mock(LibraryRepository.class)) {
         // The empty body means this filter neither authenticates nor rejects any request.
         @Override
         public void doFilter(ServletRequest request,
                              ServletResponse response, FilterChain chain)
               throws IOException, ServletException {
         }

         @Override
         public void init(FilterConfig filterConfig) throws ServletException {
         }

         @Override
         public void destroy() {
         }
      };
   }
}
