/*
 * Pages through the resource ids that a query strategy returns, twenty at a time, and turns each
 * page into entity references tagged with one fixed binding class. The constructor fetches the
 * first page. Each onGetNextPage call returns the page already held and then fetches the next one.
 * So onHasNextPage reports whether the page fetched ahead has content.
 */
package com.vmware.cl.ispublishing;

import com.vmware.cl.strategies.QueryStrategy;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vcde.ispublishing.AbstractPublishingCallback;
import com.vmware.vcde.ispublishing.VmodlEntityRef;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.NoSuchElementException;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

public class ContentLibraryObjectRefPaginator
        extends AbstractPublishingCallback.ObjectRefPaginator {

    private static final int ITEMS_PER_PAGE = 20;
    private final Class<? extends Structure> bindingClass;
    private final QueryStrategy queryStrategy;
    /**
     * Holds the page to hand out next, fetched one step ahead; an empty page marks the end.
     */
    private Page<URI> currentPage;

    public ContentLibraryObjectRefPaginator(QueryStrategy queryStrategy,
                                            Class<? extends Structure> bindingClass) {
        this.bindingClass = bindingClass;
        this.queryStrategy = queryStrategy;
        PageRequest pageRequest = new PageRequest(0, ITEMS_PER_PAGE);
        currentPage = queryStrategy.findAllIds(pageRequest);
    }

    @Override
    protected boolean onHasNextPage() {
        return currentPage.hasContent();
    }

    @Override
    protected Collection<VmodlEntityRef> onGetNextPage() {
        if (onHasNextPage() && currentPage.hasContent()) {
            Collection<VmodlEntityRef> results = new ArrayList<>(currentPage.getSize());
            for (URI id : currentPage.getContent()) {
                results.add(new VmodlEntityRef(id.toString(), bindingClass));
            }
            // Example: after ids from page 0 are returned, page 1 is requested; if it comes back
            // empty, the next onHasNextPage returns false.
            currentPage = queryStrategy.findAllIds(new PageRequest(currentPage.getNumber() + 1,
                                                                   ITEMS_PER_PAGE));
            return results;
        } else {
            throw new NoSuchElementException();
        }
    }

}
