/*
 * Serves the configuration API. update checks that a model is present and passes the update rules,
 * then wraps it in an update activity; get wraps a read activity with no input. Both hand their
 * activity and the caller's async context to the shared activity template, which runs the work and
 * delivers any result.
 */
package com.vmware.cl.vapi;

import com.vmware.cl.activities.GetConfigurationActivity;
import com.vmware.cl.activities.UpdateConfigurationActivity;
import com.vmware.cl.impl.ContentLibraryActivityTemplate;
import com.vmware.cl.vapi.validators.ConfigurationModelValidator;
import com.vmware.content.ConfigurationModel;
import com.vmware.content.ConfigurationProvider;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vcde.configuration.ConfigurationService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("configurationApiEndpoint")
public class ConfigurationImpl implements ConfigurationProvider {

   @Autowired
   ConfigurationModelValidator configModelValidator;

   @Autowired
   @Qualifier("clsScmConfigurationService")
   private ConfigurationService configService;

   @Autowired
   private ContentLibraryActivityTemplate clActivityTemplate;

   @Override
   public void update(final ConfigurationModel model,
           final AsyncContext<Void> asyncContext) {
      // Both checks run in the calling thread, before any activity exists, so an update that fails
      // them is never given to the template.
      configModelValidator.validateRequired(model, "model");
      configModelValidator.validateUpdate(model);

      final UpdateConfigurationActivity activity = new UpdateConfigurationActivity(
            model);

      clActivityTemplate.run(asyncContext, activity);
   }

   @Override
   public void get(final AsyncContext<ConfigurationModel> asyncContext) {
      final GetConfigurationActivity activity = new GetConfigurationActivity();

      clActivityTemplate.run(asyncContext, activity);
   }
}
