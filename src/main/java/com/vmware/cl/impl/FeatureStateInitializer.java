/*
 * Loads the feature switch state once at startup, only when the cls-enterprise profile is active.
 */
package com.vmware.cl.impl;

import com.vmware.vim.featurestateswitch.FeatureState;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Initializes the feature state switch when the service is constructed.
 */
@Service
@Profile("cls-enterprise")
public class FeatureStateInitializer {

   private static final Logger logger = LoggerFactory.getLogger(FeatureStateInitializer.class);

   @PostConstruct
   private void init() {
      logger.debug("Loading status of features from vSphereFeatures.cfg file.");
      // Spring calls this after construction, so the static FeatureState is initialized only when
      // this profile's bean is created.
      FeatureState.init();
   }
}
