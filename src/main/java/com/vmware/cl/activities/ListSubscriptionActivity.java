/*
 * Lists the subscriptions of a published library in one phase: the library id from the constructor
 * is parsed into a URI and passed to SubscriptionService.list, and that list becomes the
 * activity's result.
 */
package com.vmware.cl.activities;

import com.vmware.cl.subscriptions.SubscriptionService;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.content.library.SubscriptionsTypes;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.net.URI;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ListSubscriptionActivity extends SimpleActivity<List<SubscriptionsTypes.Summary>> {
   private static final     Logger                                      logger
      = LoggerFactory.getLogger(ListSubscriptionActivity.class);
   private                  URI                                         libraryId;

   @Autowired
   private                  SubscriptionService                         subscriptionService;

   public ListSubscriptionActivity() {

   }

   public ListSubscriptionActivity(String libraryId) {
      // URI.create throws IllegalArgumentException if the id is not a valid URI.
      super(ClsIdUtils.generateActivityHandle(), libraryId);
      this.libraryId = URI.create(libraryId);
   }

   public Phase phaseBegin() {
      logger.debug("Listing subscriber links for published library {}.", libraryId);
      // No existence check of the library is made here; the result is whatever
      // SubscriptionService.list returns for the id.
      return finish(subscriptionService.list(libraryId));
   }
}
