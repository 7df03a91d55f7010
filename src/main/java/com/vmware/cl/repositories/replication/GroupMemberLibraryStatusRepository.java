/*
 * Spring Data repository for group member library status rows keyed by URI, with two lookups by
 * member id: one loads the whole entity, the other loads only its id.
 */
package com.vmware.cl.repositories.replication;

import com.vmware.cl.model.replication.GroupMemberLibraryStatusEntity;

import java.net.URI;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;

public interface GroupMemberLibraryStatusRepository extends PagingAndSortingRepository<GroupMemberLibraryStatusEntity, URI> {

   /**
    * The JPQL projection selects just the id column, with ?1 bound to the first argument; Spring
    * Data returns null when no row matches.
    */
   @Query("SELECT memberLibraryStatus.id from GroupMemberLibraryStatusEntity memberLibraryStatus where memberLibraryStatus.memberId = ?1")
   URI findIdByMemberId(URI id);

   GroupMemberLibraryStatusEntity findByMemberId(URI id);

}
