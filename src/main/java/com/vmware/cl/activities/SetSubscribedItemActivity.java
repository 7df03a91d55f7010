/*
 * Brings a subscribed library item in line with a publisher's SetSpec, running as a chain of
 * phases that wait on asynchronous work. phaseBegin checks an optional target VM template.
 * consumeTypeContent then loads the item's current data and, when a TypeAdapter exists for its
 * type, submits the content step and waits in phaseConsumeTypeContentResult. updateLibraryItem
 * next submits an UpdateLibraryItemActivity only when the stored metadata differs from the spec,
 * waiting in phaseUpdateLibraryItemResult. updateTags finally replaces the tags and stamps the
 * sync date, while subscribedItemData carries the pre-update state through every step.
 */
package com.vmware.cl.activities;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.authz.AuthorizationService;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.model.LibraryItemData;
import com.vmware.cl.model.LibraryItemModel;
import com.vmware.cl.model.LibraryItemVersionModel;
import com.vmware.cl.repositories.LibraryItemRepository;
import com.vmware.cl.repositories.LibraryItemRepositoryUtil;
import com.vmware.cl.tagging.Tag;
import com.vmware.cl.tagging.TaggingService;
import com.vmware.cl.typeadapter.TypeAdapter;
import com.vmware.cl.typeadapters.TypeAdapterManager;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.content.library.ItemModel;
import com.vmware.contentinternal.library.SubscribedItemsTypes;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.Unauthorized;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vsphere.common.impl.SecurityContextHolder;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class SetSubscribedItemActivity extends SimpleActivity<Void> {

    private static final SetSubscribedItemActivity PHASES = Phases.of(SetSubscribedItemActivity.class);

    private static final Logger logger = LoggerFactory.getLogger(SetSubscribedItemActivity.class);

    /**
     * Keys under which futures are registered and later read back; each result phase must use the
     * same key as the step that registered it.
     */
    private static final String CONSUME_TYPE_CONTENT_FUTURE = "consume-type-content-item";
    private static final String UPDATE_LIBRARY_ITEM_FUTURE = "update-library-item-future";

    // Required privileges for using the "targetVmTemplate" parameter.
    private static final String[] VMTX_PRIVILEGES_FOR_SET = {"VirtualMachine.Inventory.Delete",
            "VirtualMachine.Provisioning.DeployTemplate"};

    @Autowired
    private SimpleActivityExecutor executor;

    @Autowired
    private LibraryItemRepository itemRepo;

    @Autowired
    private LibraryItemRepositoryUtil itemRepoUtil;

    @Autowired
    private TypeAdapterManager typeAdapterManager;

    @Autowired
    private TaggingService taggingService;

    @Autowired
    private AuthorizationService authorizationService;

    private URI subscriberItemId;
    private SubscribedItemsTypes.SetSpec setSpec;

    // The subscribed item's data from before the update, passed between the Phases.
    private LibraryItemData subscribedItemData;

    /**
     * This is the only constructor, so setSpec is always set, though its tags, metadata fields and
     * template may still be null.
     */
    public SetSubscribedItemActivity(URI subscriberItemId, SubscribedItemsTypes.SetSpec setSpec) {
        super(ClsIdUtils.generateActivityHandle(), subscriberItemId);
        this.subscriberItemId = subscriberItemId;
        this.setSpec = setSpec;
    }

    public Phase phaseBegin() {
        // The template is optional. When present it must be a valid VirtualMachine managed object
        // reference, and the current user or groups must hold both listed privileges on it, else
        // the activity fails before any data is read.
        if (setSpec.getTargetVmTemplate() != null) {
            if (!IdUtils.isValidMoRef(setSpec.getTargetVmTemplate(), VirtualMachine.class)) {
                throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.validate_general_invalid_parameter,
                        setSpec.getTargetVmTemplate());
            }
            if (!authorizationService
                    .hasPrivileges(URI.create(setSpec.getTargetVmTemplate()), AuthorizationService.EntityType.VM_TEMPLATE,
                            SecurityContextHolder.getUsername(), SecurityContextHolder.getGroupNames(),
                            VMTX_PRIVILEGES_FOR_SET)) {
                throw VapiErrorBuilder.build(Unauthorized.class,
                        MessageKeys.set_subscribed_items_unauthorized);
            }
        }
        // consumeTypeContent is called directly, not returned through PHASES, so validation and
        // the data load happen in the same step.
        return consumeTypeContent();
    }

    private Phase consumeTypeContent() {

        // Read once here; later steps compare against this snapshot, not against the item's state
        // after the update.
        subscribedItemData = itemRepoUtil.getLatestData(subscriberItemId);

        // Lookup the library item's TypeAdapter
        String itemType = subscribedItemData.getItemModel().getType();
        TypeAdapter adapter = typeAdapterManager.lookup(itemType);

        // A null adapter means the type needs no content step, and the flow goes straight to the
        // metadata check.
        if (adapter != null) {
            // Submit async operation that does "consume" step for the library item
            ListenableFuture<Void> future = adapter.consumeTypeContent(subscriberItemId, setSpec);
            registerFuture(CONSUME_TYPE_CONTENT_FUTURE, future);

            return PHASES.phaseConsumeTypeContentResult();
        }

        // No type adapter needed.
        return updateLibraryItem();
    }

    public Phase phaseConsumeTypeContentResult() {
        // The returned value is unused; this phase collects the content step's outcome before the
        // item is updated.
        getUncheckedFutureResult(CONSUME_TYPE_CONTENT_FUTURE);
        return updateLibraryItem();
    }

    private Phase updateLibraryItem() {
        // Check metadata version and check if it is the same
        if (isMetadataOutdated(subscribedItemData.getVersionModel())) {
            // Only name, description and type are copied from the spec into the update.
            ItemModel itemSpec = new ItemModel();
            itemSpec.setName(setSpec.getName());
            itemSpec.setDescription(setSpec.getDescription());
            itemSpec.setType(setSpec.getType());

            logger.debug("Subscribed item {} metadata version needs to be updated from {} to {}", subscriberItemId,
                    subscribedItemData.getVersionModel().getMetadataVersion(), setSpec.getMetadataVersion());

            // The spec's metadata version is a string and is parsed with Long.valueOf here, so a
            // non-numeric value throws NumberFormatException.
            UpdateLibraryItemActivity updateActivity = new UpdateLibraryItemActivity(
                    subscriberItemId, itemSpec, Long.valueOf(setSpec.getMetadataVersion()),
                    setSpec.getMetadataGenerationNum());

            ListenableFuture<Void> future = executor.submit(updateActivity);
            registerFuture(UPDATE_LIBRARY_ITEM_FUTURE, future);

            return PHASES.phaseUpdateLibraryItemResult();
        }

        logger.debug("Subscribed item {} metadata is the same as the publisher ({})", subscriberItemId,
                setSpec.getMetadataVersion());

        return updateTags();
    }

    public Phase phaseUpdateLibraryItemResult() {
        getUncheckedFutureResult(UPDATE_LIBRARY_ITEM_FUTURE);
        return updateTags();
    }

    private Phase updateTags() {
        List<Tag> tagList = new ArrayList<>();
        // A null or empty tag list leaves tagList empty, and set is still called with it.
        if (setSpec.getTags() != null && setSpec.getTags().size() > 0) {
            for (SubscribedItemsTypes.Tag specTag : setSpec.getTags()) {
                // Do not copy a SYSTEM type-metadata tag over to the subscribed item.
                if ("SYSTEM".equals(specTag.getDomain()) &&
                        "type-metadata".equals(specTag.getKey())) {
                    continue;
                }

                Tag tag = new Tag(specTag.getKey(), specTag.getValue());
                tagList.add(tag);
            }
        }

        // set tags
        logger.debug("Library Item {} tags updated.", subscriberItemId);
        taggingService.set(subscriberItemId, tagList);

        // The item is reloaded after the tag write, and only its lastSyncDate is changed before
        // saving.
        LibraryItemModel itemModel = itemRepo.findOne(subscriberItemId);

        // update the lastSyncDate
        itemModel.setLastSyncDate(Calendar.getInstance());
        itemRepo.save(itemModel);

        logger.debug("Finished setting subscribed item {}", subscriberItemId);
        return finish();
    }

    /**
     * Prefers the generation number. When the spec has one, the item is current only if it equals
     * the stored one, and the version string is ignored: spec 7 against stored 7 gives false, and
     * 7 against 6 gives true. With no generation number, the spec's version string is compared as
     * text with the stored long, so "3" against 3 gives false.
     */
    private boolean isMetadataOutdated(LibraryItemVersionModel versionModel) {
        Long metadataGenerationNum = setSpec.getMetadataGenerationNum();
        if (metadataGenerationNum != null) {
            if (metadataGenerationNum.equals(versionModel.getMetadataGenerationNum())) {
                return false;
            }
        } else if (setSpec.getMetadataVersion().equals(Long.toString(versionModel.getMetadataVersion()))) {
            return false;
        }

        return true;
    }
}
