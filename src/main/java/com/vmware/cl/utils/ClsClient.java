/*
 * Creates vAPI service stubs that talk over HTTP to one fixed endpoint. login opens a new
 * connection and builds a stub factory and an empty stub configuration. getService runs login
 * before every stub, so each stub gets its own connection and the fields hold only the latest one.
 */
package com.vmware.cl.utils;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.bindings.StubFactory;
import com.vmware.vapi.cis.authn.ProtocolFactory;
import com.vmware.vapi.protocol.ClientConfiguration;
import com.vmware.vapi.protocol.HttpConfiguration;
import com.vmware.vapi.protocol.ProtocolConnection;

public class ClsClient {

   private String clsEndpoint;
   private StubConfiguration stubConfiguration;
   private StubFactory stubFactory;
   private ProtocolConnection protocolConnection;

   public ClsClient(String clsEndpoint) {
      this.clsEndpoint = clsEndpoint;
   }

   private void login() {
      ProtocolFactory protocolFactory = new ProtocolFactory();
      ClientConfiguration clientConfig = new ClientConfiguration.Builder().getConfig();
      HttpConfiguration httpConfig = new HttpConfiguration.Builder().getConfig();
      // Default client and HTTP settings are used.
      protocolConnection = protocolFactory.getHttpConnection(clsEndpoint, clientConfig, httpConfig);
      stubFactory = new StubFactory(protocolConnection.getApiProvider());
      // The stub configuration is left empty, so stubs carry no session or credentials.
      stubConfiguration = new StubConfiguration();
   }

   /**
    * Any Service interface works; the stub is bound to the connection opened just before it.
    */
   public <T extends Service> T getService(Class<T> type) {
      login();
      return stubFactory.createStub(type, stubConfiguration);
   }

}
