/*
 * Contract for fetching one page of URI identifiers per page request.
 */
package com.vmware.cl.strategies;

import java.net.URI;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

public interface QueryStrategy {
   Page<URI> findAllIds(PageRequest pageRequest);
}
