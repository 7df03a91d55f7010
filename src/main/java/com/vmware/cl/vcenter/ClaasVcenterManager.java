/*
 * Declares the operations for managing registered vCenter servers, their stored login infos and
 * the default server. Add, update, remove and publishing login infos return Futures that callers
 * must wait on to learn the outcome. The activities below register the publish Future in one phase
 * and read it in the next.
 */
package com.vmware.cl.vcenter;

import com.vmware.contentinternal.admin.vcloudair.VcenterTypes;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

public interface ClaasVcenterManager {
    Future<String> addVcenter(VcenterTypes.AddSpec vcSpec);

    Future<Void> updateVcenter(String vcenterServerId, VcenterTypes.UpdateSpec vcSpec);

    Future<Void> removeVcenter(String vcenterServerId);

    VcenterTypes.Info getVcenter(String vcenterServerId);

    String getCurrentVcenter();

    String getNextVcenter(String vcenterServerId);

    Set<String> list();

    boolean hasVcenter(String vcenterServerId);

    String getDefaultVcenter();

    void updateDefaultVcenter(String vcenterServerId);

    Future<Void> publishVcLoginInfosToTs();

    VcenterLoginInfo getVcenterLoginInfo(String vcenterServerId);

    void updateVcenterLoginInfos(List<VcenterLoginInfo> vcLoginInfos);

    void removeVcenterLoginInfo(String vcenterServerId);
}
