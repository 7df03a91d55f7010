/*
 * Defines the fixed set of message keys, one enum constant per message, and gives each constant
 * its own MessageKeysUtil helper. Bundle-key lookup, default text and LocalizableMessage building
 * are all handed to that helper. The constructor runs once per constant when the enum class is
 * initialized, and it binds the constant and the project name "cls-main" into the helper. Callers
 * pick a constant and call getDefault or getLocalizable with format parameters. The enum does no
 * formatting itself.
 */
package com.vmware.cl.impl;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vcde.localization.BaseMessageKeys;
import com.vmware.vcde.localization.MessageKeysUtil;

/**
 * Implementing BaseMessageKeys lets any of these constants be passed wherever that interface is
 * expected. Each constant is a singleton, so every caller that uses the same key shares the one
 * helper built for it in the constructor.
 */
public enum MessageKeys implements BaseMessageKeys {

   /**
    * The constants are only roughly alphabetical. For example, item_type_* comes before
    * item_not_ready, and the entries after wrong_server_guid break the order, so don't rely on
    * sort order when looking a key up. Inserting a constant anywhere shifts the ordinal() value of
    * every constant after it, while each name() stays the same.
    */
   bad_iso_list_size,
   cancelled_operation,
   cannot_copy_library_item_files,
   cannot_delete_content,
   cannot_delete_group_with_members,
   cannot_delete_master_before_deleting_replicas,
   cannot_enable_json_persistence_of_non_published_library,
   cannot_parse_items_json_file,
   cannot_parse_library_json_file,
   cannot_parse_library_json_file_url,
   cannot_publish,
   cannot_update_publish_info_of_subscribed_library,
   cannot_update_subscription_info_of_published_library,
   concurrent_update,
   concurrent_update_retry,
   configuration_key_not_found,
   configuration_value_empty,
   configuration_value_invalid,
   connection_to_cls_endpoint_failed,
   connection_to_vcsp_server_failed,
   /**
    * A constant's name is also its identity for name() and valueOf(String). Renaming one changes
    * name(), and valueOf with the old string then throws IllegalArgumentException. Every caller
    * that refers to the constant must also change.
    */
   download_failed_due_to_status,
   download_session_creation_unsupported_for_vm_template_item,
   download_session_failed,
   download_session_file_error,
   download_session_invalid_file_argument,
   download_session_invalid_state_for_operation,
   download_session_invalid_state_for_operation_reason,
   download_session_not_found,
   duplicate_item_name_unsupported_in_library,
   enable_download_failed_file_not_found,
   error_transferring_files,
   error_while_retrieving_files,
   error_while_transferring_from,
   error_while_transferring_to,
   fail_to_create_directory,
   feature_ova_support_disabled,
   feature_vm_template_sync_disabled,
   file_has_no_hrefs,
   file_not_found_in_library_item,
   file_probe_connection_timeout,
   file_probe_unsupported_uri_scheme,
   file_request_error,
   find_item_spec_empty,
   find_library_spec_empty,
   folder_permission_denied,
   group_does_not_have_master,
   get_vm_template_item_json_unsupported,
   http_no_route_to_host,
   http_request_error,
   http_request_error_peer_not_authenticated,
   http_unknown_host,
   invalid_auto_sync_start_hour,
   invalid_auto_sync_stop_hour,
   invalid_checksum_algorithm,
   invalid_client_token_format,
   invalid_datastore_directory_path,
   invalid_datastore_id,
   invalid_datastore_server_guid,
   invalid_datastore_server_guid_not_available,
   invalid_id,
   invalid_id_format,
   invalid_item_version_mismatch,
   invalid_library_backing_does_not_exist,
   invalid_library_item_backing_does_not_exist,
   invalid_library_storage_for_vm_template_item,
   invalid_library_type,
   invalid_master_library_type_for_replication_group,
   invalid_max_concurrent_item_syncs,
   invalid_metadata_duplicate_keys,
   invalid_metadata_key_empty,
   invalid_metadata_list_empty,
   invalid_task_query_spec_input,
   invalid_session_files_post_transfer,
   invalid_server_guid,
   invalid_storage_backing,
   invalid_storage_backing_does_not_exist,
   invalid_storage_backing_inaccessible,
   invalid_storage_backing_invalid_characters_hash_and_question_mark,
   invalid_storage_backing_invalid_path,
   invalid_storage_backing_no_write_access,
   invalid_storage_backing_not_a_directory,
   invalid_subscription_for_subscribed_library,
   invalid_subscription_url,
   invalid_url_format,
   invalid_url_schema,
   invalid_vcenter_server_id_not_managed,
   invalid_vcenter_server_spec,
   invalid_vcenter_server_spec_already_exists,
   invalid_vcenter_server_url_id_mismatch,
   invalid_version,
   invalid_warning_behavior_list_empty,
   invalid_warning_behavior_multiple_entries,
   item_type_publish_unsupported,
   item_type_update_from_vm_template_item_unsupported,
   item_type_update_to_vm_template_item_unsupported,
   item_not_ready,
   json_descriptor_not_found,
   library_content_path_does_not_exist,
   library_item_not_found,
   library_json_persistence_bytes_conversion_error,
   library_json_persistence_unsupported_on_storage_backing,
   library_not_found,
   library_not_replicated,
   library_not_subscribed,
   library_not_subscribed_on_demand,
   library_subscribed,
   library_with_subscriptions_cannot_be_unpublished,
   local_file_system_storage_backings_not_supported,
   master_library_not_found,
   master_member_already_exists,
   member_operation_not_allowed,
   member_library_operation_in_progress,
   metadata_key_not_found,
   metadata_key_not_removed,
   metadata_service_disabled,
   multiple_iso_files_in_iso_library_item,
   multiple_ovf_descriptors,
   multiple_storage_backings_unsupported,
   name_empty,
   network_permission_denied,
   nfs_mount_support_cloudvm_only,
   nfs_mount_error,
   nfs_umount_error,
   nfs_invalid_uri,
   nfs4_invalid_version,
   no_file_list,
   no_hostname_in_url,
   no_iso_files_in_iso_library_item,
   no_library_id,
   no_subscription_info,
   no_subscription_url,
   operation_requires_local_library,
   operation_requires_published_library,
   optimize_for_remote_publish_cannot_be_changed,
   optimize_for_remote_publish_not_applicable_for_non_published_library,
   optimize_for_remote_publish_not_applicable_for_subscribed_library,
   optimized_for_remote_publish_cannot_be_unpublished,
   password_empty_with_basic_authentication,
   preparing_for_download,
   published_library_basic_auth_user_name_vcsp_required,
   publish_item_set_vmtx_subscribed_item_failed,
   publish_item_subscription_failed,
   publish_library_subscription_failed,
   publish_unsupported_for_library_with_duplicate_item_names,
   publish_unsupported_for_library_with_vm_template_items,
   remote_vcenter_inaccessible,
   remote_vcenter_not_linked,
   remote_vcenter_port_invalid,
   replicated_library_not_master,
   replication_group_not_found,
   replication_group_member_not_found,
   session_has_missing_or_invalid_files,
   smb_invalid_uri,
   storage_backing_required,
   storage_location_required,
   storage_uri_not_specified,
   string_too_long,
   set_subscribed_items_unauthorized,
   subscription_already_exists,
   subscription_invalid,
   subscription_not_found,
   subscription_create_placement_spec_invalid,
   subscription_placement_spec_folder_invalid,
   subscription_placement_spec_missing_required_fields,
   subscription_update_placement_spec_invalid,
   subscription_update_spec_empty,
   subscription_url_unsupported_on_storage_backing,
   subscriptions_service_unavailable,
   unknown_probe_source_endpoint_error,
   unsupported_authenticated_subscriber_creation,
   unsupported_storage_backing_pmem_datastore,
   unsupported_storage_backing_type,
   unsupported_type_adapter_metadata,
   unsupported_uri_scheme,
   update_session_commit_failed_cannot_resume,
   update_session_creation_unsupported_for_vm_template_item,
   update_session_failed,
   update_session_file_already_exists_error,
   update_session_file_error,
   update_session_file_not_received,
   update_session_file_transfer_error,
   update_session_file_validation,
   update_session_invalid_file_argument,
   update_session_invalid_state_for_operation,
   update_session_invalid_state_for_operation_reason,
   update_session_import_datastore_unauthorized,
   update_session_import_storage_unauthorized,
   update_session_import_unsupported_file_uri_local,
   update_session_no_files,
   update_session_not_found,
   validate_authentication_incorrect_current_password,
   validate_authentication_invalid_credentials,
   validate_authentication_invalid_password,
   validate_authentication_invalid_type,
   validate_authentication_missing_current_password,
   validate_general_invalid_parameter,
   validate_id_not_found,
   validate_library_model_invalid_type,
   validate_missing_required_field,
   validate_number_invalid_range,
   validate_storage_backing_invalid_type,
   validate_storage_backing_invalid_file_uri,
   validate_storage_backing_invalid_uri_scheme,
   vcsp_library_invalid_library_uri_path,
   vcsp_library_not_found,
   vcsp_no_route_to_host,
   vcsp_not_authorized,
   vcsp_remote_mount_error,
   vcsp_remote_umount_error,
   vcsp_unknown_host,
   vm_template_item_copy_unsupported,
   vm_template_item_create_unsupported_in_published_library,
   vm_template_item_create_unsupported_in_remote_optimized_published_library,
   vm_template_item_sync_unsupported,
   windows_share_mount_error,
   windows_share_mount_support_cloudvm_only,
   windows_share_umount_error,
   windows_share_invalid_uri,
   wrong_library_type,
   wrong_server_guid,
   warnings_not_acked,
   certificate_validation_error,
   invalid_checksum_info,
   file_in_wrong_order_error,
   no_ovf_file_in_ovf_library_item,
   /**
    * The semicolon ends the constant list. The fields, constructor and methods below are shared by
    * every constant declared above.
    */
   multiple_ovf_files_in_ovf_library_item;

	/**
	 * This is a compile-time constant string, so it is already available while the constant
	 * constructors run during class initialization. A static field set by a method call would
	 * still be null inside the constructor at that point. The same project name goes to every
	 * helper, so all keys in this enum resolve against one project.
	 */
	private static final String CLS_MAIN_PROJECT_NAME = "cls-main";
	/**
	 * The field is final and set only in the constructor, so each constant holds exactly one
	 * helper for its whole lifetime. It is an instance field rather than a static one because the
	 * helper is bound to an individual constant.
	 */
	private final MessageKeysUtil util;

	/**
	 * Enum constructors are implicitly private and run once per constant, in declaration order,
	 * before any code outside the enum can use a constant.
	 */
	private MessageKeys() {
		// Passing this ties the helper to this specific constant, so whatever the helper derives
		// is computed per key.
		util = new MessageKeysUtil(this, CLS_MAIN_PROJECT_NAME);
	}

	@Override
	public String getBundleKey() {
		// The result is whatever the helper returns for this constant and the project name;
		// nothing is added here.
		return util.getBundleKey();
	}

	@Override
	public String getDefault(final Object... params) {
		// The params array is forwarded unchanged. A call with no arguments passes an empty array
		// rather than null, because that is how Java fills an omitted varargs parameter.
		return util.getDefault(params);
	}

	@Override
	public LocalizableMessage getLocalizable(final Object ... params) {
		// Takes the same parameters as getDefault, but the helper wraps them in a
		// LocalizableMessage instead of producing a plain String.
		return util.getLocalizable(params);
	}
}
