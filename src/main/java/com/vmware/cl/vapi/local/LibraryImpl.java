/*
 * Serves the local-library API by checking arguments, then either answering reads itself or
 * passing writes to the injected LocalLibraryImpl endpoint. Reads use the repository and
 * validators directly. create and update first turn the API's spec types into the internal model
 * through the converters, so the delegate only ever sees its own types. get and list set the
 * result on the AsyncContext before returning. create, update and delete hand the context to the
 * delegate, which completes it.
 */
package com.vmware.cl.vapi.local;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.LibraryTypeEnum;
import com.vmware.cl.repositories.LibraryRepository;
import com.vmware.cl.validators.LibraryValidator;
import com.vmware.cl.vapi.LocalLibraryImpl;
import com.vmware.cl.vapi.converters.LibraryEntityToLocalLibraryInfoConverter;
import com.vmware.cl.vapi.converters.local.CreateSpecToLibraryModelConverter;
import com.vmware.cl.vapi.converters.local.UpdateSpecToLibraryModelConverter;
import com.vmware.cl.vapi.validators.PrimitiveTypeValidator;
import com.vmware.contentinternal.local.LibraryProvider;
import com.vmware.contentinternal.local.LibraryTypes;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.errors.NotFound;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("contentLocalLibraryApiEndpoint")
public class LibraryImpl implements LibraryProvider {

	@Autowired
	private LibraryValidator libraryValidator;
	@Autowired
	private PrimitiveTypeValidator primitiveTypeValidator;
	@Autowired
	private CreateSpecToLibraryModelConverter createSpecConverter;
	@Autowired
	private LibraryEntityToLocalLibraryInfoConverter libraryEntityToLocalLibraryInfoConverter;
	@Autowired
	private UpdateSpecToLibraryModelConverter updateSpecConverter;
	@Autowired
	private LibraryRepository libraryRepo;
	
	
	/**
	 * Shared endpoint that holds the create, update and delete logic; this class only adapts the
	 * spec types before calling it.
	 */
	@Autowired
	private LocalLibraryImpl localLibraryApiEndpoint;
	
	
	@Override
	public void create(String clientToken, LibraryTypes.CreateSpec createSpec, AsyncContext<String> asyncContext) {
		
		// The null check comes before conversion so the converter never receives a null spec; the
		// client token is passed on exactly as given.
		primitiveTypeValidator.validateRequired(createSpec, "createSpec");
		
		localLibraryApiEndpoint.create(clientToken, createSpecConverter.convert(createSpec), asyncContext);
	}


	@Override
	public void get(String libraryId, AsyncContext<LibraryTypes.Info> asyncContext) {
		// A missing ID is reported as NotFound with the missing-required-field message, not as the
		// validator's default error.
		primitiveTypeValidator.validateRequired(libraryId, NotFound.class, MessageKeys.validate_missing_required_field, "libraryId");
		// The ID format is checked against the library resource type before any repository lookup
		// is made.
		primitiveTypeValidator.validateID(libraryId, "com.vmware.content.Library");
		LibraryEntity library = libraryValidator.checkLibraryExists(libraryId);
		// The type check against LOCAL runs after the lookup because it needs the loaded entity,
		// so only a library that exists and is local reaches the converter.
		libraryValidator.checkLibraryType(library, LibraryTypeEnum.LOCAL);
		asyncContext.setResult(libraryEntityToLocalLibraryInfoConverter.convert(library));
	}


	@Override
	public void list(AsyncContext<List<String>> asyncContext) {
		// Only LOCAL libraries are listed; each URI ID is turned into a string, and the result is
		// a new list that is empty when no local library exists.
		List<URI> libraryIds = libraryRepo.findAllIdsByType(LibraryTypeEnum.LOCAL);
		List<String> libraries = new ArrayList<String>(libraryIds.size());
		for(URI libraryId : libraryIds) {
			libraries.add(libraryId.toString());
		}
		asyncContext.setResult(libraries);
	}


	@Override
	public void update(String libraryId, LibraryTypes.UpdateSpec updateSpec, AsyncContext<Void> asyncContext) {
		primitiveTypeValidator.validateRequired(updateSpec, "updateSpec");
		// libraryId is not checked here; it goes to the delegate together with the converted spec.
		localLibraryApiEndpoint.update(libraryId, 
										updateSpecConverter.convert(updateSpec), 
										asyncContext);
	}


	@Override
	public void delete(String libraryId, AsyncContext<Void> asyncContext) {
		// Delete is forwarded unchanged, including the ID, so any checks on it lie with the
		// delegate.
		localLibraryApiEndpoint.delete(libraryId, asyncContext);
	}

}
