/*
 * Runs startup work each time an ApplicationInitializedEvent arrives. It first tries to create the
 * VMTX sync privileges and add them to the content library administrator role, using an
 * authorization client obtained with a SAML token. It then either submits the remote file system
 * startup activity, or schedules the DB scrub at once. In the first case the scrub is scheduled
 * from a listener on the restore thread pool after that activity's future completes. The activity
 * executor is shared by the startup activity, the scrub activity and the
 * ClsRestoreSchedulerActivity it is handed to.
 */
package com.vmware.cl.startup;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cis.authorization.client.AuthorizationServiceClient;
import com.vmware.cl.mount.activities.RunRemoteFsStartupTasksActivity;
import com.vmware.cl.restore.ClsRestoreSchedulerActivity;
import com.vmware.cl.restore.RestoreMarkerFileHandler;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.GlobalConfigPropertiesUtils;
import com.vmware.cl.utils.SystemUtils;
import com.vmware.vcde.common.services.authorization.AuthorizationConfig;
import com.vmware.vcde.common.services.sso.SecurityTokenManager;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.startup.ApplicationInitializedEvent;
import com.vmware.vim.binding.dataservice.accesscontrol.Privilege;
import com.vmware.vim.binding.dataservice.accesscontrol.Role;
import com.vmware.vim.sso.client.SamlToken;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;

/**
 * Service that listens to App startup completion events and runs the startup tasks.
 */
public class StartupActivityLauncher implements
      ApplicationListener<ApplicationInitializedEvent> {

   private final Logger logger = LoggerFactory.getLogger(StartupActivityLauncher.class);

   private GlobalConfigPropertiesUtils globalConfigPropertiesUtils;
   private SimpleActivityExecutor executor;
   private ThreadPoolExecutor restoreExecutorService;
   private RestoreMarkerFileHandler markerFileHandler;
   private AuthorizationConfig authorizationConfig;
   private SecurityTokenManager securityTokenManager;

   /**
    * Only the first entry is looked up later, so its presence alone is taken to mean all five
    * privileges exist and the admin role was already updated.
    */
   private static List<String> VMTX_SYNC_PRIVILEGES = Arrays.asList(
         "ContentLibrary.PublishLibrary",
         "ContentLibrary.PublishLibraryItem",
         "ContentLibrary.AddSubscription",
         "ContentLibrary.UpdateSubscription",
         "ContentLibrary.DeleteSubscription");

   private static String CONTENT_LIBRARY_GROUPID = "ContentLibrary";

   /**
    * A role qualifies if its name starts with either this prefix or the display-name prefix below.
    */
   private static String CONTENT_LIBRARY_ADMIN_ROLE_NAME_ID_PREFIX =
         "com.vmware.Content.Admin";
   private static String CONTENT_LIBRARY_ADMIN_ROLE_NAME_PREFIX =
         "Content library administrator";

   public StartupActivityLauncher(
         GlobalConfigPropertiesUtils globalConfigPropertiesUtils,
         SimpleActivityExecutor executor,
         ThreadPoolExecutor restoreExecutorService,
         RestoreMarkerFileHandler markerFileHandler,
         SecurityTokenManager securityTokenManager,
         AuthorizationConfig authorizationConfig) {
      this.globalConfigPropertiesUtils = globalConfigPropertiesUtils;
      this.executor = executor;
      this.restoreExecutorService = restoreExecutorService;
      this.markerFileHandler = markerFileHandler;
      this.securityTokenManager = securityTokenManager;
      this.authorizationConfig = authorizationConfig;
   }

   @Override
   public void onApplicationEvent(final ApplicationInitializedEvent event) {
      // Add VMTX sync privileges and add them to CLS admin role during startup
      updateVmtxSyncPrivilegesAndContentLibraryAdminRole();

      if (!SystemUtils.isServerLinux())
         logger.debug("CLS only supports NFS/Windows Shares mounts on vCenter "
               + "Server Appliance.");

      // Submit an activity to restore mounts only on server.
      if (SystemUtils.isServerLinux() &&
            globalConfigPropertiesUtils.isMountRemoteSharesAtStartup()) {
         logger.info("Submitting activity to start remote file system startup tasks.");

         RunRemoteFsStartupTasksActivity activity = new RunRemoteFsStartupTasksActivity(
               ClsIdUtils
                     .generateActivityHandle().toString(),
               ClsIdUtils.generateId().toString());


         final ListenableFuture<Void> future = executor.submit(activity);
         // The listener runs on restoreExecutorService once the activity finishes, so the event
         // thread is not blocked waiting for the mounts.
         future.addListener(new Runnable() {
            @Override
            public void run() {
               try {
                  // get only surfaces the activity's exception; it is logged and the scrub is
                  // still scheduled, so a failed mount task does not prevent scrubbing.
                  future.get();
               } catch (Exception e) {
                  logger.error("Exception while checking if the remote file system " +
                        "startup tasks.", e);
               }
               logger.info("Remote file system startup tasks completed. Scheduling DB " +
                     "scrub.");
               startDBScrubbing();
            }
         }, restoreExecutorService);
      } else {
         logger.trace("Mounting remote shares at startup is not required.");

         logger.info("Scheduling DB scrub.");

         startDBScrubbing();
      }
   }

   /**
    * Starts the DB scrubbing.
    */
   public void startDBScrubbing() {
      logger.debug("Starting DB scrubbing..");
      // The activity is queued and the method returns without keeping the future from submit.
      ClsRestoreSchedulerActivity clsRestoreSchedulerActivity =
            new ClsRestoreSchedulerActivity(executor, markerFileHandler);
      executor.submit(clsRestoreSchedulerActivity);
   }

   private void updateVmtxSyncPrivilegesAndContentLibraryAdminRole() {
      SamlToken token = securityTokenManager.getToken();
      // Without a token nothing is read or changed; startup carries on with the mount and scrub
      // steps.
      if (token == null) {
         logger.error("Failed to obtain saml token for startup activity");
         return;
      }

      AuthorizationServiceClient authzClient =
            authorizationConfig.retrieveClient(token);

      try {
         Collection<Privilege> privileges = authzClient.getPrivileges();
         List<String> allPrivilegeIds = privileges.stream()
            .map(privilege -> privilege.getId())
            .collect(Collectors.toList());

         if (allPrivilegeIds.contains(VMTX_SYNC_PRIVILEGES.get(0))) {
            logger.debug("VMTX sync privilege already exists in the VC, " +
                  "skipping privilege/role update");
            return;
         }

         // Privileges are created before the role is touched, since the updated role refers to
         // these ids.
         for (String vmtxSyncPrivilege: VMTX_SYNC_PRIVILEGES) {
            authzClient.addOrUpdatePrivilege(
                  vmtxSyncPrivilege,
                  "",
                  CONTENT_LIBRARY_GROUPID,
                  false);
         }
         logger.debug("Updated VMTX sync privileges in the VC");

         // findAny gives no fixed choice when several roles match; for example "Content library
         // administrator (sample)" also matches the display-name prefix.
         Role clsAdminRole = authzClient.getRoles()
            .stream()
            .filter(role -> role.getName().startsWith(
                  CONTENT_LIBRARY_ADMIN_ROLE_NAME_ID_PREFIX) ||
                  role.getName().startsWith(CONTENT_LIBRARY_ADMIN_ROLE_NAME_PREFIX))
            .findAny()
            .orElse(null);

         if (clsAdminRole == null) {
            logger.debug("Unable to find Content Library Administrator role to be " +
                  "updated,skipping role update");
            return;
         }

         // Add VMTX sync privileges to the existing CLS admin role
         String[] clsAdminPrivileges = clsAdminRole.getPrivilegeId();
         // ArrayUtils.addAll returns a new concatenated array without removing duplicates; a role
         // holding 3 privilege ids ends up with 8.
         String[] updatedClsAdminPrivileges = (String[]) ArrayUtils.addAll(
               clsAdminPrivileges,
               VMTX_SYNC_PRIVILEGES.toArray(new String[0]));

         clsAdminRole.setPrivilegeId(updatedClsAdminPrivileges);

         // The role is written back only when no earlier step threw, because any exception jumps
         // straight to the catch below.
         authzClient.updateRole(clsAdminRole);
         logger.debug("Updated CLS admin Role in the VC with VMTX sync privileges");

      } catch (Exception ex) {
         // Every failure from the authorization calls is logged and swallowed, leaving privileges
         // possibly added but the role unchanged.
         logger.error("Failed to check and update VMTX sync privileges on VC", ex);
      }
   }

}
