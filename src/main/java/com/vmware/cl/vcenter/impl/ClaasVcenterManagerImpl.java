/*
 * Keeps an in-memory registry of vCenter login records keyed by lower-cased server guid, plus a
 * rotation list of the guids whose records are connected; the head of that list is the current
 * vCenter. Add, update, remove and the initial load after each Spring context refresh are handed
 * to activities on the activity executor, and the add, update and remove calls return the
 * executor's futures at once. Records enter through updateVcenterLoginInfos and leave through
 * removeVcenterLoginInfo, which also keeps the rotation list in step. Stored passwords are
 * decrypted only when a copy is handed out or published to the transfer service.
 */
package com.vmware.cl.vcenter.impl;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.vcenter.ClaasVcenterManager;
import com.vmware.cl.vcenter.VcenterLoginInfo;
import com.vmware.cl.vcenter.activities.ClaasAddVcenterServerActivity;
import com.vmware.cl.vcenter.activities.ClaasPopulateVcenterInfoActivity;
import com.vmware.cl.vcenter.activities.ClaasRemoveVcenterServerActivity;
import com.vmware.cl.vcenter.activities.ClaasUpdateVcenterServerActivity;
import com.vmware.contentinternal.admin.vcloudair.VcenterTypes;
import com.vmware.transferinternal.VcenterLoginInfoManager;
import com.vmware.transferinternal.VcenterLoginInfoManagerTypes;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.crypto.CryptoService;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Service;

@Profile("cls-cloud")
@Service(value = "vcenterManager")
public class ClaasVcenterManagerImpl implements ClaasVcenterManager, ApplicationListener<ContextRefreshedEvent> {
   private static final Logger logger = LoggerFactory.getLogger(ClaasVcenterManagerImpl.class);
   @Autowired
   private VcenterLoginInfoManager tsVcenterLoginInfoManager;
   @Autowired
   private SimpleActivityExecutor simpleActivityExecutor;
   @Autowired
   private CryptoService cryptoService;

   /**
    * Lower-cased guid, set only by updateDefaultVcenter and only for a guid already in the map; it
    * is null until then, and nothing here clears it.
    */
   private String defaultVcenterServerGuid;
   /**
    * Every lookup lower-cases its argument before using this map, so guids differing only in case
    * share one record.
    */
   private final ConcurrentMap<String, VcenterLoginInfo> vcenterLoginInfos = new ConcurrentHashMap<>();
   /**
    * Connected guids in rotation order, with index 0 as the current vCenter;
    * updateVcenterLoginInfos checks contains before adding, so it never adds a guid twice.
    */
   private final List<String> connectedVcenterIds = Collections.synchronizedList(new ArrayList<>());
   /**
    * Serializes the check-then-rotate in getNextVcenter with the remove-then-rotate in removeVcId,
    * so the two rotations cannot interleave.
    */
   private final Object nextVcenterLock = new Object();

   @Override
   public void onApplicationEvent(ContextRefreshedEvent event) {
      // The future is not kept, so this method neither waits for the population nor sees whether
      // it failed.
      ClaasPopulateVcenterInfoActivity populateVcInfoActivity = new ClaasPopulateVcenterInfoActivity();
      simpleActivityExecutor.submit(populateVcInfoActivity);
   }

   /**
    * Add a vcenter server
    * @param addSpec to add vcenter server
    * @return the future of the add activity
    */
   @Override
   public Future<String> addVcenter(VcenterTypes.AddSpec addSpec) {
      logger.debug("Adding vcenter server: {}, by user name: {}", addSpec.getServerUrl(), addSpec.getUserName());
      // The registration runs in the activity; this method only schedules it, and the future
      // yields the activity's String result.
      ClaasAddVcenterServerActivity addVcenterActivity = new ClaasAddVcenterServerActivity(addSpec);
      return simpleActivityExecutor.submit(addVcenterActivity);
   }

   @Override
   public Future<Void> updateVcenter(String vcId, VcenterTypes.UpdateSpec updateSpec) {
      ClaasUpdateVcenterServerActivity updateVcenterActivity = new ClaasUpdateVcenterServerActivity(vcId , updateSpec);
      return simpleActivityExecutor.submit(updateVcenterActivity);
   }

   @Override
   public Future<Void> removeVcenter(String vcId) {
      ClaasRemoveVcenterServerActivity removeVcenterActivity = new ClaasRemoveVcenterServerActivity(vcId);
      return simpleActivityExecutor.submit(removeVcenterActivity);
   }

   @Override
   public VcenterTypes.Info getVcenter(String vcId) {
      // Null or empty ids are reported as NotFound here instead of failing on toLowerCase below.
      if (StringUtils.isEmpty(vcId)) {
         throw VapiErrorBuilder.build(NotFound.class, MessageKeys.invalid_vcenter_server_id_not_managed, vcId);
      }
      logger.info("get vcenter: " + vcId);
      VcenterTypes.Info vcenter = new VcenterTypes.Info();
      VcenterLoginInfo vcLogin = vcenterLoginInfos.get(vcId.toLowerCase());

      if (vcLogin == null) {
         throw VapiErrorBuilder.build(NotFound.class, MessageKeys.invalid_vcenter_server_id_not_managed, vcId);
      }
      // Only URL, user name, version and connected flag are copied; no password or thumbprint
      // leaves through this method.
      vcenter.setServerUrl(vcLogin.getServerUrl());
      vcenter.setUserName(vcLogin.getUserName());
      vcenter.setVersion(vcLogin.getVersion());
      vcenter.setConnected(vcLogin.isConnected());
      return vcenter;
   }

   /**
    * Get the next vcenter server
    *
    * @param currentVcenterId
    *           The vCenter server guid
    * @return
    *           The next vCenter server
    */
   @Override
   public String getNextVcenter(String currentVcenterId) {
      // Rotating by 1 moves the last guid to the front: [a,b,c] with current a becomes [c,a,b] and
      // c is returned. If the caller's id is no longer the head, another caller has already
      // advanced, so nothing rotates and the present head is returned. With an empty list the
      // rotate is a no-op and getCurrentVcenter throws IllegalStateException.
      synchronized (nextVcenterLock) {
         if (StringUtils.isEmpty(currentVcenterId) || currentVcenterId.equalsIgnoreCase(getCurrentVcenter())) {
            // rotate the list of connectedVcenterIds
            Collections.rotate(connectedVcenterIds, 1);
         }
      }
      // Read after leaving the lock, so a rotation by another thread in between can change which
      // guid is returned.
      return getCurrentVcenter();
   }

   /**
    * List the vCenter servers
    * @return
    *           Set of vCenter server guids
    */
   @Override
   public Set<String> list() {
      // This is the map's live key view, so it shows later additions and removals, and removing
      // through it would drop the record.
      return vcenterLoginInfos.keySet();
   }

   @Override
   public boolean hasVcenter(String vcId) {
      // Null or empty ids answer false rather than throwing.
      if (StringUtils.isEmpty(vcId)) {
         return false;
      }
      String serverGuid = vcId.toLowerCase();
      return vcenterLoginInfos.containsKey(serverGuid);
   }

   /**
    * Publish Vcenter login information to Transfer Server.
    */
   @Override
   public Future<Void> publishVcLoginInfosToTs() {
      // Builds a snapshot of all records and sends them in one call, so an empty map sends an
      // empty list.
      List<VcenterLoginInfoManagerTypes.VcenterLoginInfo> loginInfos = new ArrayList<>();
      for (VcenterLoginInfo vcenterLoginInfo : vcenterLoginInfos.values()) {
         VcenterLoginInfoManagerTypes.VcenterLoginInfo loginInfo = new VcenterLoginInfoManagerTypes.VcenterLoginInfo();
         loginInfo.setServerGuid(vcenterLoginInfo.getServerGuid());
         loginInfo.setUserName(vcenterLoginInfo.getUserName());
         // Stored passwords are encrypted and are decrypted only for this outbound copy.
         loginInfo.setPassword(cryptoService.decrypt(vcenterLoginInfo.getPassword()));
         loginInfo.setSslThumbprint(vcenterLoginInfo.getSslThumbprint());
         loginInfo.setServerUrl(vcenterLoginInfo.getServerUrl());
         loginInfo.setVersion(vcenterLoginInfo.getVersion());
         loginInfos.add(loginInfo);
      }
      // The same object is passed as the callback and returned, so the caller's future completes
      // when the remote call completes.
      AsyncCallbackFuture<Void> asyncCallback = new AsyncCallbackFuture<>();
      tsVcenterLoginInfoManager.setLoginInfos(loginInfos, asyncCallback);
      return asyncCallback;
   }

   /**
    * Get vCenter Login information by vCenter server guid.
    *
    * @param vcId
    *           vCenter server guid
    * @return
    *           vCenter Login information
    */
   @Override
   public VcenterLoginInfo getVcenterLoginInfo(String vcId) {
      // A null id fails here with NullPointerException, unlike getVcenter.
      String serverGuid = vcId.toLowerCase();
      if (vcenterLoginInfos.containsKey(serverGuid)) {
         VcenterLoginInfo loginInfo = vcenterLoginInfos.get(serverGuid);
         // A new object with the decrypted password is returned, so changes made by the caller do
         // not reach the stored record.
         VcenterLoginInfo info = new VcenterLoginInfo();
         info.setServerGuid(loginInfo.getServerGuid());
         info.setUserName(loginInfo.getUserName());
         info.setPassword(cryptoService.decrypt(loginInfo.getPassword()));
         info.setServerUrl(loginInfo.getServerUrl());
         info.setSslThumbprint(loginInfo.getSslThumbprint());
         info.setVersion(loginInfo.getVersion());
         info.setConnected(loginInfo.isConnected());
         return info;
      } else {
         // An unknown guid gives a plain RuntimeException, not the NotFound that getVcenter uses.
         throw new RuntimeException("vCenter server by server guid (" + serverGuid
               + ") is not managed on the server.");
      }
   }

   /**
    * Update vCenter login information by splitting them into
    * connected and disconnected vCenter server guids to perform different operations.
    *
    * @param loginInfos
    *           vCenter login information.
    */
   @Override
   public void updateVcenterLoginInfos(List<VcenterLoginInfo> loginInfos) {
      for (VcenterLoginInfo loginInfo : loginInfos) {
         // A record with a null guid throws here; the caller's object is stored as is and replaces
         // any earlier record for that guid.
         String serverGuid = loginInfo.getServerGuid().toLowerCase();
         vcenterLoginInfos.put(serverGuid, loginInfo);
         // A newly connected guid is appended at the tail, so it becomes current only by rotation
         // or when the list was empty; an already listed connected guid keeps its place.
         if (loginInfo.isConnected() && !connectedVcenterIds.contains(serverGuid)) {
            connectedVcenterIds.add(serverGuid);
         } else if (!loginInfo.isConnected()) {
            removeVcId(serverGuid);
         }
      }
   }

   private void removeVcId(String serverGuid) {
      // Lower-cased again so this stays correct when called with a guid in any case.
      serverGuid = serverGuid.toLowerCase();
      synchronized (nextVcenterLock) {
         if (connectedVcenterIds.contains(serverGuid)) {
            // remember whether the removed guid was the current vcenter; if so, rotate the list
            boolean isFirst = (connectedVcenterIds.indexOf(serverGuid) == 0);
            connectedVcenterIds.remove(serverGuid);
            if (isFirst) {
               // Keeps the same order that getNextVcenter would follow: removing a from [a,b,c]
               // leaves [b,c], rotating by -1 gives [c,b], and c is the guid getNextVcenter would
               // have picked next.
               Collections.rotate(connectedVcenterIds, -1);
            }
         }
      }
   }

   /**
    * Get the current active vcenter .
    *
    * @return The current vCenter server guid.
    */
   @Override
   public String getCurrentVcenter() {
      String current;
      // Locks the synchronized list's own monitor so isEmpty and get(0) act as one step against
      // other list operations.
      synchronized (connectedVcenterIds) {
         if (connectedVcenterIds.isEmpty()) {
            throw new IllegalStateException("No vCenter login available.");
         }
         current = connectedVcenterIds.get(0);
      }
      return current;
   }

   /**
    * get the default vcenter guid
    * @return the default vcenter server guid
    */
   @Override
   public String getDefaultVcenter() {
      return defaultVcenterServerGuid;
   }

   /**
    * update the default vcenter server
    * @param vcId, vcenter server guid
    */
   @Override
   public void updateDefaultVcenter(String vcId) {
      // An unknown guid is ignored and the default stays as it was; a null id throws
      // NullPointerException.
      String serverGuid = vcId.toLowerCase();
      if (vcenterLoginInfos.containsKey(serverGuid)) {
         defaultVcenterServerGuid = serverGuid;
      }
   }

   /**
    * remove the vcenter server from the system
    * @param vcId
    *        the vcenter server guid to be removed
    */
   @Override
   public void removeVcenterLoginInfo(String vcId) {
      // An unknown guid makes both steps no-ops; a known guid loses its record and leaves the
      // rotation, which moves on as removeVcId describes.
      String serverGuid = vcId.toLowerCase();
      vcenterLoginInfos.remove(serverGuid);
      removeVcId(serverGuid);
   }
}
