/*
 * Acts as the content-library type adapter for OVF templates: it decides which uploaded files an
 * item needs, validates an upload set, builds the item's OvfTemplate metadata, and reports preview
 * state and certificate details during an update session. processFiles drives the main path:
 * validateNumOfOvfFile demands exactly one .ovf descriptor, getOvfEnvelope parses it, and
 * validateOvf checks parse errors, then checks references and sizes via checkFiles and builds
 * metadata via generateMetadata. After that, updateOvfFile may rewrite the descriptor. Manifest
 * and certificate contents travel as strings into getCertValidationResult, which serves both
 * processFiles (through getPreviewWarnings) and getPreviewInfo. The injected parser factory gets
 * its properties set right before each parser is made, both for parsing and for generating.
 */
package com.vmware.cl.typeadapters.builtin;

import com.vmware.cl.exception.ContentLibraryException;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.repositories.LibraryItemRepository;
import com.vmware.cl.storage.StorageCapabilities;
import com.vmware.cl.typeadapter.AdapterResult;
import com.vmware.cl.typeadapter.BaseTypeAdapter;
import com.vmware.cl.typeadapter.InvalidFile;
import com.vmware.cl.typeadapter.LazyFileWriter;
import com.vmware.cl.utils.CertMessageConverter;
import com.vmware.cl.utils.ChecksumUtils;
import com.vmware.cl.utils.file.ExtensionUtils;
import com.vmware.content.library.item.FileTypes;
import com.vmware.content.library.item.TransferStatus;
import com.vmware.content.library.item.updatesession.CertificateInfo;
import com.vmware.content.library.item.updatesession.PreviewInfo;
import com.vmware.content.library.item.updatesession.PreviewWarningInfo;
import com.vmware.content.type.ovf.Disk;
import com.vmware.content.type.ovf.DiskController;
import com.vmware.content.type.ovf.Drive;
import com.vmware.content.type.ovf.Floppy;
import com.vmware.content.type.ovf.Network;
import com.vmware.content.type.ovf.Nic;
import com.vmware.content.type.ovf.OvfTemplate;
import com.vmware.content.type.ovf.VAppTemplate;
import com.vmware.content.type.ovf.VideoCard;
import com.vmware.content.type.ovf.VmTemplate;
import com.vmware.content.type.ovf.policy.StoragePolicy;
import com.vmware.content.type.ovf.policy.StoragePolicyGroup;
import com.vmware.ovf.Ovf;
import com.vmware.ovf.OvfError;
import com.vmware.ovf.OvfException;
import com.vmware.ovf.OvfIssue;
import com.vmware.ovf.OvfParser;
import com.vmware.ovf.OvfParserFactory;
import com.vmware.ovf.OvfResult;
import com.vmware.ovf.handler.OvfSectionHandler;
import com.vmware.ovf.handler.ovf11.DeploymentOptionSectionElement;
import com.vmware.ovf.handler.ovf11.NetworkSectionElement;
import com.vmware.ovf.handler.ovf11.OperatingSystemSectionElement;
import com.vmware.ovf.handler.ovf11.Ovf11Handler;
import com.vmware.ovf.handler.ovf11.VirtualHardwareSectionElement;
import com.vmware.ovf.handler.ovf20.Ovf20Handler;
import com.vmware.ovf.handler.vmw.StorageGroupSectionElement;
import com.vmware.ovf.handler.vmw.StorageSectionElement;
import com.vmware.ovf.handler.vmw.VmwHandler;
import com.vmware.ovf.hardware.HardwareCommons;
import com.vmware.ovf.hardware.convert.DefaultHardwareConverterContext;
import com.vmware.ovf.hardware.convert.HardwareConverter;
import com.vmware.ovf.hardware.convert.HardwareConverterContext;
import com.vmware.ovf.hardware.convert.HardwareConverterInput;
import com.vmware.ovf.hardware.convert.HardwareConverterResult;
import com.vmware.ovf.hardware.model.Allocation;
import com.vmware.ovf.hardware.model.Cpu;
import com.vmware.ovf.hardware.model.Hardware;
import com.vmware.ovf.hardware.model.Memory;
import com.vmware.ovf.hardware.model.NetworkAdapter;
import com.vmware.ovf.hardware.model.USBController;
import com.vmware.ovf.ost.ContentElement;
import com.vmware.ovf.ost.EnvelopeElement;
import com.vmware.ovf.ost.EnvelopeUtils;
import com.vmware.ovf.ost.NodeElement;
import com.vmware.ovf.ost.SectionElement;
import com.vmware.ovf.ost.StringsElement;
import com.vmware.ovf.ost.VirtualSystemCollectionElement;
import com.vmware.ovf.ost.VirtualSystemElement;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vcde.common.services.cert.CertValidateResult;
import com.vmware.vcde.common.services.cert.Certificate;
import com.vmware.vcde.common.services.cert.CertificateMessageKeys;
import com.vmware.vcde.common.services.exceptions.CertificateValidationException;
import com.vmware.vcde.common.services.manifest.ManifestCertServiceImpl;
import com.vmware.vcde.featuremanager.Feature;
import com.vmware.vcde.featuremanager.FeatureManager;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * All instance fields are injected collaborators or constants; per-upload data travels only
 * through method arguments and return values.
 */
public class OvfTypeAdapter extends BaseTypeAdapter {
   private static final Logger logger = LoggerFactory.getLogger(OvfTypeAdapter.class);
   /**
    * Used only by generateMetadata to find the library that owns the item, whose id becomes the
    * template's parent library id.
    */
   @Autowired
   private LibraryItemRepository libraryItemRepository;
   /**
    * 1024 × 1024; populateVmTemplateInfo divides disk capacity by the same literal to get whole
    * megabytes.
    */
   private static final long MEGA_BYTES = 1048576L;
   /**
    * Four times MEGA_BYTES (4 × 1,048,576 = 4,194,304); checkFiles compares uploaded .ovf sizes
    * against the same literal and marks larger descriptors invalid.
    */
   private static final long OVF_FILE_SIZE_LIMIT = 4194304L;
   /**
    * Platform line separator, used to join several parser messages into one reason string.
    */
   private static final String NEW_LINE = System.getProperty("line.separator");
   private static final String URI_FILE_PATH_SEPARATOR = "/";
   /**
    * This key and GUEST_OS equal the literals returned by getMetadataFields.
    */
   private static final String IS_VAPP_TEMPLATE = "isVappTemplate";
   private static final String GUEST_OS = "vmTemplate/osDescription";
   /**
    * Extensions that do not mark an upload as non-previewable in createPreviewInfoWithState;
    * filled in the static block at the end of the class.
    */
   private static final List<String> PREVIEWABLE_FILE_TYPES;
   /**
    * Shared factory; getOvfEnvelope and exportOvfEnvelope set their properties on it immediately
    * before creating a parser.
    */
   @Autowired
   private OvfParserFactory ovfParserFactory;
   /**
    * Checked for Feature.OVA_SUPPORT. That flag gates reading manifest and certificate contents in
    * processFiles and reporting a missing descriptor in validateNumOfOvfFile.
    */
   @Autowired
   private FeatureManager featureManager;
   /**
    * Validates a manifest against its certificate; only validateCertificate calls it.
    */
   @Autowired
   private ManifestCertServiceImpl manifestCertService;

   /**
    * Returns the names that pass ExtensionUtils.isOvfFile. If none do, it logs a warning and
    * returns every available file instead, so the result is empty only when the input is empty.
    * Example: {a.ovf, a.vmdk} gives {a.ovf}, while {a.vmdk, a.mf} gives both names back.
    */
   public Set<String> getRequiredFiles(Set<String> availableFiles) {
      Set<String> requiredFiles = new HashSet();
      Iterator iterator = availableFiles.iterator();

      while(iterator.hasNext()) {
         String fileName = (String)iterator.next();
         if (ExtensionUtils.isOvfFile(fileName)) {
            requiredFiles.add(fileName);
         }
      }

      if (requiredFiles.isEmpty()) {
         logger.warn("No ovf files found in availableFiles {}", availableFiles);
         requiredFiles.addAll(availableFiles);
      }

      return requiredFiles;
   }

   /**
    * Validates one upload set and returns the adapter result. When the descriptor count check
    * returns a non-null result, that result is returned as is, without parsing. Otherwise the
    * single .ovf stream is parsed and validated, the descriptor may be rewritten, and certificate
    * warnings are attached. Only the .ovf stream is read here, plus the manifest and certificate
    * streams when OVA_SUPPORT is on.
    */
   public AdapterResult processFiles(URI libraryItemId, Map<String, InputStream> fileStreamMap, Map<String, LazyFileWriter> fileOutputMap, List<com.vmware.content.library.item.FileTypes.Info> fileInfos, StorageCapabilities storageCapabilities) throws IOException {
      AdapterResult ovfNumValidationResult = this.validateNumOfOvfFile(libraryItemId, fileStreamMap);
      if (ovfNumValidationResult != null) {
         return ovfNumValidationResult;
      } else {
         String ovfFileName = null;
         Map<String, String> optionalFileInfoMap = Collections.emptyMap();
         // One pass finds the descriptor name and, with OVA support on, reads each manifest or
         // certificate stream as UTF-8 text keyed by file name.
         Iterator iterator = fileStreamMap.keySet().iterator();

         while(true) {
            String fileName;
            while(iterator.hasNext()) {
               fileName = (String)iterator.next();
               if (ExtensionUtils.isOvfFile(fileName)) {
                  ovfFileName = fileName;
               } else if (this.featureManager.isEnabled(Feature.OVA_SUPPORT) && this.isFileOptional(fileName)) {
                  InputStream inStream = fileStreamMap.get(fileName);
                  // The map from Collections.emptyMap is immutable, so a HashMap replaces it
                  // before the first put.
                  if (optionalFileInfoMap.isEmpty()) {
                     optionalFileInfoMap = new HashMap();
                  }

                  // IOUtils.toString reads the stream to its end; the stream is not closed here.
                  String content = IOUtils.toString(inStream, StandardCharsets.UTF_8.name());
                  optionalFileInfoMap.put(fileName, content);
               }
            }

            // validateNumOfOvfFile returned null, so the map held exactly one .ovf name or was
            // empty. An empty map leaves ovfFileName null and falls through to the
            // IllegalStateException below.
            if (!StringUtils.isEmpty(ovfFileName)) {
               OvfResult<EnvelopeElement> ovfResult = this.getOvfEnvelope(fileStreamMap.get(ovfFileName));
               AdapterResult result = this.validateOvf(libraryItemId, ovfFileName, ovfResult, fileInfos, storageCapabilities);
               // The descriptor is rewritten only when validation reported no invalid file. The
               // writer and the prior FileTypes.Info are looked up under the descriptor's name,
               // the info case-insensitively.
               if (result.getInvalidFiles().size() == 0) {
                  LazyFileWriter fileWriter = fileOutputMap.get(ovfFileName);
                  String ovfName = ovfFileName;
                  FileTypes.Info fileInfo = (FileTypes.Info)fileInfos.stream().filter(fi -> {
                     return ovfName.equalsIgnoreCase(fi.getName());
                  }).findFirst().orElse(null);
                  FileTypes.Info newFileInfo = this.updateOvfFile(ovfResult, ovfFileName, fileWriter, fileInfo);
                  // A null info means the descriptor needed no rewrite, so updated files stay
                  // unset.
                  if (newFileInfo != null) {
                     result.setUpdatedFiles(Collections.singletonMap(ovfFileName, newFileInfo));
                  }
               }

               // Certificate problems become acknowledgement-required warnings. A fatal
               // certificate error instead propagates out of here as a
               // CertificateValidationException from validateCertificate.
               if (!MapUtils.isEmpty(optionalFileInfoMap)) {
                  Set<PreviewWarningInfo> warningSet = this.getPreviewWarnings(optionalFileInfoMap);
                  if (!warningSet.isEmpty()) {
                     result.setAckRequiredWarnings(warningSet);
                  }
               }

               return result;
            }

            // Reached only when no .ovf name was found in the map.
            throw new IllegalStateException();
         }
      }
   }

   /**
    * Turns each error key of the certificate validation into a PreviewWarningInfo. Its type comes
    * from CertMessageConverter and its message is the key's localizable text. An empty set comes
    * back when the map is empty, when the manifest or certificate is absent (result null), or when
    * validation found no errors.
    */
   private Set<PreviewWarningInfo> getPreviewWarnings(Map<String, String> optionalFileInfoMap) {
      if (optionalFileInfoMap.isEmpty()) {
         return Collections.emptySet();
      } else {
         Set<PreviewWarningInfo> warningSet = new HashSet();
         CertValidateResult<Certificate> result = this.getCertValidationResult(optionalFileInfoMap);
         if (result != null && !result.getErrors().isEmpty()) {
            warningSet = new HashSet();
            Iterator iterator = result.getErrors().iterator();

            while(iterator.hasNext()) {
               CertificateMessageKeys certMsg = (CertificateMessageKeys)iterator.next();
               PreviewWarningInfo warningInfo = new PreviewWarningInfo();
               warningInfo.setType(CertMessageConverter.toPreviewWarning(certMsg));
               warningInfo.setMessage(certMsg.getLocalizable(new Object[0]));
               warningSet.add(warningInfo);
            }

            return warningSet;
         } else {
            return warningSet;
         }
      }
   }

   /**
    * Names this type's metadata fields; the same strings are held in IS_VAPP_TEMPLATE and
    * GUEST_OS. A new LinkedList is built on every call.
    */
   public List<String> getMetadataFields() {
      List<String> metadataFields = new LinkedList();
      metadataFields.add("isVappTemplate");
      metadataFields.add("vmTemplate/osDescription");
      return metadataFields;
   }

   /**
    * Suggests the manifest and certificate that sit beside a descriptor, deriving their names by
    * replacing the .ovf extension with .mf and .cert. Because of the break, only the first .ovf
    * name in the set's iteration order is used. With no .ovf name the result is empty. Example:
    * {vm.ovf, disk.vmdk} gives the two names derived from vm.ovf.
    */
   public Set<String> getOptionalFiles(Set<String> availableFiles) {
      Set<String> optionalFiles = new HashSet();
      Iterator iterator = availableFiles.iterator();

      while(iterator.hasNext()) {
         String file = (String)iterator.next();
         if (ExtensionUtils.isOvfFile(file)) {
            optionalFiles.add(ExtensionUtils.replaceFileExtension(file, ".ovf", ".mf"));
            optionalFiles.add(ExtensionUtils.replaceFileExtension(file, ".ovf", ".cert"));
            break;
         }
      }

      return optionalFiles;
   }

   /**
    * Null and empty names are not optional; for any other name the answer is whether
    * ExtensionUtils sees a manifest or certificate name.
    */
   public boolean isFileOptional(String fileName) {
      if (StringUtils.isEmpty(fileName)) {
         return false;
      } else {
         return ExtensionUtils.isManifestOrCertificateFile(fileName);
      }
   }

   /**
    * Starts from the state derived from file transfers and, only when that state is AVAILABLE,
    * adds certificate warnings and details. When manifest or certificate content is missing,
    * getCertValidationResult returns null and the preview carries neither. A fatal certificate
    * error throws CertificateValidationException, which the catch below logs and rethrows.
    */
   public PreviewInfo getPreviewInfo(List<com.vmware.content.library.item.updatesession.FileTypes.Info> availableFiles, Map<String, String> optionalFileInfoMap) {
      try {
         PreviewInfo previewInfo = this.createPreviewInfoWithState(availableFiles);
         if (previewInfo.getState() != PreviewInfo.State.AVAILABLE) {
            return previewInfo;
         } else {
            CertValidateResult<Certificate> result = this.getCertValidationResult(optionalFileInfoMap);
            if (result != null) {
               previewInfo.setWarnings(CertMessageConverter.toPreviewWarningInfo(result.getErrors()));
               // getCertInfo logs and returns null when validation produced no certificate.
               previewInfo.setCertificateInfo(this.getCertInfo((Certificate)result.getResult()));
            }

            return previewInfo;
         }
      } catch (Exception ex) {
         logger.error("Exception occurred while generating preview info:", ex.getCause());
         throw ex;
      }
   }

   /**
    * Scans the session's files once to choose between PREPARING and AVAILABLE. Any .ovf, .mf or
    * .cert file whose status is not ERROR and whose transfer is incomplete returns PREPARING at
    * once. A completed .ovf qualifies the preview; if none qualifies, the state stays as
    * createAndInitPreviewInfo set it.
    */
   private PreviewInfo createPreviewInfoWithState(List<com.vmware.content.library.item.updatesession.FileTypes.Info> availableFiles) {
      PreviewInfo previewInfo = this.createAndInitPreviewInfo();
      boolean previewAvailableQualified = false;
      boolean ovaTransferComplete = false;
      boolean isNonPreviewableFileTransferring = false;
      boolean isOvaUpload = false;
      Iterator iterator = availableFiles.iterator();

      // The inner do-while handles one file per pass. A file whose extension is not in
      // PREVIEWABLE_FILE_TYPES ends it and sets isNonPreviewableFileTransferring, whatever that
      // file's own status is.
      while(true) {
         com.vmware.content.library.item.updatesession.FileTypes.Info info;
         do {
            if (!iterator.hasNext()) {
               // For an .ova upload with a qualifying descriptor, the state is PREPARING only
               // while the .ova transfer is incomplete and no other kind of file is present.
               // Example: x.ova in progress, x.ovf complete and x-disk1.vmdk present give
               // AVAILABLE; without the .vmdk the result is PREPARING.
               if (previewAvailableQualified) {
                  if (isOvaUpload) {
                     if (!ovaTransferComplete && !isNonPreviewableFileTransferring) {
                        previewInfo.setState(PreviewInfo.State.PREPARING);
                     } else {
                        previewInfo.setState(PreviewInfo.State.AVAILABLE);
                     }
                  } else {
                     previewInfo.setState(PreviewInfo.State.AVAILABLE);
                  }
               }

               return previewInfo;
            }

            info = (com.vmware.content.library.item.updatesession.FileTypes.Info)iterator.next();
            // Descriptors with ERROR status are skipped; they neither block nor qualify the
            // preview.
            if (ExtensionUtils.isOvfFile(info.getName()) && TransferStatus.ERROR != info.getStatus()) {
               if (!this.isTransferCompleted(info.getStatus())) {
                  previewInfo.setState(PreviewInfo.State.PREPARING);
                  return previewInfo;
               }

               previewAvailableQualified = true;
            }

            // Manifests and certificates still in transfer hold the preview back just as
            // descriptors do, but they never qualify it.
            if (ExtensionUtils.isManifestFile(info.getName()) && TransferStatus.ERROR != info.getStatus() && !this.isTransferCompleted(info.getStatus())) {
               previewInfo.setState(PreviewInfo.State.PREPARING);
               return previewInfo;
            }

            if (ExtensionUtils.isCertificateFile(info.getName()) && TransferStatus.ERROR != info.getStatus() && !this.isTransferCompleted(info.getStatus())) {
               previewInfo.setState(PreviewInfo.State.PREPARING);
               return previewInfo;
            }

            // When several .ova files appear, the status of the last one decides
            // ovaTransferComplete.
            if (ExtensionUtils.isOvaFile(info.getName())) {
               isOvaUpload = true;
               ovaTransferComplete = this.isTransferCompleted(info.getStatus());
            }
         } while(ExtensionUtils.hasFileExtension(info.getName(), PREVIEWABLE_FILE_TYPES));

         isNonPreviewableFileTransferring = true;
      }
   }

   /**
    * Picks the manifest and certificate contents out of the map by extension; if several of one
    * kind are present, the last in the map's iteration order wins. Validation runs only when both
    * contents are non-null. Otherwise, and for a null or empty map, the result is null.
    */
   private CertValidateResult<Certificate> getCertValidationResult(Map<String, String> optionalFileInfoMap) {
      if (MapUtils.isEmpty(optionalFileInfoMap)) {
         return null;
      } else {
         String manifestFileName = null;
         String manifestContent = null;
         String certFileName = null;
         String certContent = null;
         Iterator iterator = optionalFileInfoMap.keySet().iterator();

         while(iterator.hasNext()) {
            String fileName = (String)iterator.next();
            if (ExtensionUtils.isManifestFile(fileName)) {
               manifestFileName = fileName;
               manifestContent = optionalFileInfoMap.get(fileName);
            } else if (ExtensionUtils.isCertificateFile(fileName)) {
               certFileName = fileName;
               certContent = optionalFileInfoMap.get(fileName);
            }
         }

         CertValidateResult<Certificate> result = null;
         if (manifestContent != null && certContent != null) {
            result = this.validateCertificate(manifestFileName, manifestContent, certFileName, certContent);
         }

         return result;
      }
   }

   /**
    * Copies the subject, issuer and self-signed flag, and stores the certificate's toString text
    * as the X.509 field; a null certificate gives null.
    */
   private CertificateInfo getCertInfo(Certificate cert) {
      if (cert == null) {
         logger.warn("There was no valid certificate generated.");
         return null;
      } else {
         CertificateInfo certInfo = new CertificateInfo();
         certInfo.setSubject(cert.getSubject());
         certInfo.setSelfSigned(cert.isSelfSigned());
         certInfo.setIssuer(cert.getIssuer());
         certInfo.setX509(cert.toString());
         return certInfo;
      }
   }

   /**
    * Both texts are passed to the service as UTF-8 bytes. Any exception from the service becomes a
    * CertificateValidationException carrying only its message. A result with a fatal error throws
    * too, so callers only ever receive results without fatal errors.
    */
   private CertValidateResult<Certificate> validateCertificate(String manifestName, String manifestContent, String certName, String certContent) {
      CertValidateResult<Certificate> validateResult = null;

      try {
         validateResult = this.manifestCertService.validateCertificate(manifestName, manifestContent.getBytes(StandardCharsets.UTF_8), certName, certContent.getBytes(StandardCharsets.UTF_8));
      } catch (Exception e) {
         logger.error("Error validating certificate {}", certName, e);
         throw new CertificateValidationException(e.getMessage());
      }

      if (validateResult.hasFatalError()) {
         throw new CertificateValidationException(validateResult);
      } else {
         return validateResult;
      }
   }

   /**
    * Returns null, meaning carry on, when the map is null or empty or holds exactly one .ovf name.
    * Otherwise it returns a complete result with empty missing, orphan and optional collections
    * preset. With two or more descriptors, each one becomes an invalid file with the same
    * localized reason. With none, invalid files stay empty and, under OVA_SUPPORT, one placeholder
    * missing file is reported.
    */
   private AdapterResult validateNumOfOvfFile(URI libraryItemId, Map<String, InputStream> fileStreamMap) {
      if (fileStreamMap != null && !fileStreamMap.isEmpty()) {
         int numOfOvf = 0;
         Iterator iterator = fileStreamMap.keySet().iterator();

         while(iterator.hasNext()) {
            String fileName = (String)iterator.next();
            if (ExtensionUtils.isOvfFile(fileName)) {
               ++numOfOvf;
            }
         }

         if (numOfOvf == 1) {
            return null;
         } else {
            AdapterResult adapterResult = new AdapterResult();
            adapterResult.setMissingFiles(Collections.emptyList());
            adapterResult.setOrphanFiles(Collections.emptyList());
            adapterResult.setOptionalFiles(Collections.emptySet());
            Map<String, InvalidFile> invalidFiles = new HashMap();
            List<FileTypes.Info> missingFiles = new ArrayList();
            iterator = fileStreamMap.keySet().iterator();

            while(true) {
               while(iterator.hasNext()) {
                  String fileName = (String)iterator.next();
                  // numOfOvf is fixed for the loop, so every pass takes the same branch. Example:
                  // a.ovf, b.ovf and a.vmdk give two invalid entries, and the .vmdk is passed
                  // over.
                  if (numOfOvf > 1) {
                     String message = MessageKeys.multiple_ovf_files_in_ovf_library_item.getLocalizable().toString();
                     if (ExtensionUtils.isOvfFile(fileName)) {
                        InvalidFile invalidOvfFile = new InvalidFile();
                        invalidOvfFile.setFileName(fileName);
                        invalidOvfFile.setReason(message);
                        invalidFiles.put(fileName, invalidOvfFile);
                     }
                  } else {
                     // no ovf descriptor at all: report it once as missing
                     if (this.featureManager.isEnabled(Feature.OVA_SUPPORT)) {
                        FileTypes.Info missingOvf = new FileTypes.Info();
                        missingOvf.setName("ovf desciptor");
                        missingFiles.add(missingOvf);
                     }
                     break;
                  }
               }

               adapterResult.setInvalidFiles(invalidFiles);
               // The preset empty missing list stays unless a placeholder was added.
               if (this.featureManager.isEnabled(Feature.OVA_SUPPORT) && !missingFiles.isEmpty()) {
                  adapterResult.setMissingFiles(missingFiles);
               }

               return adapterResult;
            }
         }
      } else {
         return null;
      }
   }

   /**
    * Rewrites the descriptor only when some .vmdk reference declares a size; otherwise it returns
    * null and leaves the upload alone. The rewritten envelope is serialized and written through
    * the lazy writer as UTF-8. It is then described by a new FileTypes.Info holding the byte count
    * and, when the old info had a checksum, a new checksum with the same algorithm. Parse,
    * generation, write and checksum failures all become ContentLibraryException.
    */
   private FileTypes.Info updateOvfFile(OvfResult<EnvelopeElement> ovfResult, String fileName, LazyFileWriter fileWriter, FileTypes.Info fileInfo) {
      if (!this.hasSizedDiskReference((EnvelopeElement)ovfResult.getResult())) {
         return null;
      } else {
         try {
            EnvelopeElement newEnvelope = this.rewriteEnvelope((EnvelopeElement)ovfResult.getResult());
            String envelopeData = this.exportOvfEnvelope(newEnvelope);
            // exportOvfEnvelope reports generator errors by returning null rather than throwing.
            if (envelopeData == null) {
               String errorMessage = (new StringBuilder("export ovf envelope data failed for file ")).append(fileName).toString();
               logger.error(errorMessage);
               throw new ContentLibraryException(errorMessage);
            } else {
               byte[] data = envelopeData.getBytes(StandardCharsets.UTF_8);
               fileWriter.write(data);
               // The checksum has to be recomputed because the written bytes differ from the
               // uploaded ones; fileInfo is the entry processFiles found by name.
               FileTypes.ChecksumInfo updatedChecksumInfo = this.getUpdatedChecksumInfo(data, fileInfo.getChecksumInfo());
               return this.createFileInfo(fileName, data.length, updatedChecksumInfo);
            }
         } catch (OvfException | IOException e) {
            logger.error("failed to rewrite ovf envelope for file {}", fileName, e);
            throw new ContentLibraryException(e);
         } catch (NoSuchAlgorithmException e) {
            logger.error("failed to calculate checksum of file {}", fileName, e);
            throw new ContentLibraryException(e);
         }
      }
   }

   /**
    * A null input means no checksum was recorded, so none is produced for the new content.
    */
   private FileTypes.ChecksumInfo getUpdatedChecksumInfo(byte[] data, FileTypes.ChecksumInfo checksumInfo) throws NoSuchAlgorithmException {
      if (checksumInfo == null) {
         return null;
      } else {
         String checksum = ChecksumUtils.calculateChecksum(data, checksumInfo.getAlgorithm());
         return ChecksumUtils.getChecksumInfo(checksum, checksumInfo.getAlgorithm());
      }
   }

   private FileTypes.Info createFileInfo(String fileName, int size, FileTypes.ChecksumInfo checksumInfo) {
      FileTypes.Info fileInfo = new FileTypes.Info();
      fileInfo.setName(fileName);
      fileInfo.setSize(size);
      fileInfo.setChecksumInfo(checksumInfo);
      return fileInfo;
   }

   /**
    * Parses in lax mode: unhandled sections are tolerated, the parser is lax and OVF attributes
    * are not forced, all set on the shared factory before the parser is made. validateOvf inspects
    * the errors and warnings carried in the returned OvfResult.
    */
   private OvfResult<EnvelopeElement> getOvfEnvelope(InputStream ovfStream) {
      this.ovfParserFactory.setProperty("com.vmware.ovf.parser.isUnhandledSectionLax", Boolean.TRUE);
      this.ovfParserFactory.setProperty("com.vmware.ovf.parser.isParserLax", Boolean.TRUE);
      this.ovfParserFactory.setProperty("com.vmware.ovf.parser.forceOvfAttributes", Boolean.FALSE);
      OvfParser parser = this.ovfParserFactory.newOvfParser();
      OvfResult<EnvelopeElement> ovfResult = parser.parse(ovfStream, this.getOvfSectionHandlers());
      return ovfResult;
   }

   /**
    * Turns parser errors into one invalid-file entry for the descriptor, with empty missing,
    * orphan and optional collections. The entry's reason joins the collected messages, each
    * followed by NEW_LINE. Without errors, warnings are only logged; then referenced files are
    * checked and metadata is generated and attached. Example: two parse errors give one
    * InvalidFile whose reason holds both messages, each ending in a line break.
    */
   private AdapterResult validateOvf(URI libraryItemId, String fileName, OvfResult<EnvelopeElement> ovfResult, List<FileTypes.Info> fileInfos, StorageCapabilities storageCapabilities) throws IOException {
      AdapterResult adapterResult = new AdapterResult();
      logger.debug("validating ovf file {}", fileName);
      Collection<OvfIssue> errors = ovfResult.getErrors();
      if (errors.size() > 0) {
         logger.error("file {} is not a valid ovf file", fileName);
         StringBuilder sb = new StringBuilder();
         Iterator iterator = errors.iterator();

         OvfIssue issue;
         Throwable issueCause;
         // an I/O failure reported by the parser (other than a parse error) is rethrown
         do {
            if (!iterator.hasNext()) {
               InvalidFile invalidOvfFile = new InvalidFile();
               invalidOvfFile.setFileName(fileName);
               invalidOvfFile.setReason(sb.toString());
               Map<String, InvalidFile> invalidFiles = new HashMap();
               invalidFiles.put(fileName, invalidOvfFile);

               // The result was created at the top of this method, so no invalid files are
               // overwritten; the assert runs only with assertions enabled.
               assert adapterResult.getInvalidFiles() == null;

               adapterResult.setInvalidFiles(invalidFiles);
               adapterResult.setMissingFiles(Collections.emptyList());
               adapterResult.setOrphanFiles(Collections.emptyList());
               adapterResult.setOptionalFiles(Collections.emptySet());
               return adapterResult;
            }

            issue = (OvfIssue)iterator.next();
            String errorMessage = issue.getLocalizedMessage();
            logger.debug("ovf lib reported error '{}' at line {}, column {}", new Object[]{errorMessage, issue.getLineNumber(), issue.getColumnNumber()});
            sb.append(errorMessage).append(NEW_LINE);
            issueCause = issue.getCause();
         } while(issueCause == null || !(issueCause.getCause() instanceof IOException) || issue.getOvfError() == OvfError.PARSE_ERROR);

         // The throw happens at the first such issue, so messages from later issues are never
         // collected.
         throw (IOException)issueCause.getCause();
      } else {
         Collection<OvfIssue> warnings = ovfResult.getWarnings();
         if (warnings.size() > 0) {
            logger.warn("file {} had warnings. ignoring", fileName);
            Iterator warningIterator = warnings.iterator();

            while(warningIterator.hasNext()) {
               OvfIssue issue = (OvfIssue)warningIterator.next();
               logger.debug("ovf warning: {} at {}:{}", new Object[]{issue.toString(), issue.getLineNumber(), issue.getColumnNumber()});
            }
         }

         EnvelopeElement envelope = (EnvelopeElement)ovfResult.getResult();
         this.logParsedOvf(envelope);
         // checkFiles runs before generateMetadata and may record invalid files, but metadata is
         // still generated and set whatever it found.
         this.checkFiles(libraryItemId, fileName, fileInfos, envelope, adapterResult, storageCapabilities);
         OvfTemplate template = this.generateMetadata(libraryItemId, envelope);
         adapterResult.setMetadata(template);
         return adapterResult;
      }
   }

   /**
    * The envelope dump is built only when trace logging is on, so it costs nothing at other log
    * levels.
    */
   private void logParsedOvf(EnvelopeElement envelope) {
      if (logger.isTraceEnabled()) {
         StringBuilder sb = new StringBuilder();
         envelope.dump(sb, " ");
         logger.trace(sb.toString());
      }

   }

   /**
    * Builds the OvfTemplate from the item id and its parent library id in vAPI form, version "1"
    * and the count of virtual systems in the envelope. It then adds either a vApp template or a
    * single VM template, depending on the top-level content. Storage policy groups are set only
    * when the envelope has any; networks are always set, possibly as an empty list.
    */
   private OvfTemplate generateMetadata(URI libraryItemId, EnvelopeElement envelope) {
      OvfTemplate ovfTemplate = new OvfTemplate();
      ovfTemplate.setId(IdUtils.toVapiId(libraryItemId));
      ovfTemplate.setVersion("1");
      ovfTemplate.setLibraryIdParent(IdUtils.toVapiId(this.libraryItemRepository.findLibraryIdByItemId(libraryItemId)));
      Collection<VirtualSystemElement> virtualSystems = EnvelopeUtils.getVirtualSystemElements(envelope);
      ovfTemplate.setVmCount(virtualSystems.size());
      boolean isVapp = this.hasVirtualSystemCollection(envelope);
      ovfTemplate.setIsVappTemplate(isVapp);
      // The vApp flag depends on the top-level content alone; the asserts check the matching
      // element type only when assertions are enabled.
      if (isVapp) {
         ContentElement content = envelope.getContent();

         assert content instanceof VirtualSystemCollectionElement;

         VAppTemplate vappTemplate = this.populateVAppTemplateInfo(envelope, (VirtualSystemCollectionElement)content);
         ovfTemplate.setVappTemplate(vappTemplate);
      } else {
         ContentElement content = envelope.getContent();

         assert content instanceof VirtualSystemElement;

         VmTemplate vmTemplate = this.populateVmTemplateInfo(envelope, (VirtualSystemElement)content);
         ovfTemplate.setVmTemplate(vmTemplate);
      }

      List<StoragePolicyGroup> storagePolicyGroups = this.getStoragePolicyGroups(envelope);
      if (storagePolicyGroups != null) {
         ovfTemplate.setStoragePolicyGroups(storagePolicyGroups);
      }

      List<Network> networks = this.populateNetworkInfo(envelope);
      ovfTemplate.setNetworks(networks);
      return ovfTemplate;
   }

   /**
    * The name and storage policies are copied only when present; the VM list gathers every VM at
    * any depth below this collection.
    */
   private VAppTemplate populateVAppTemplateInfo(EnvelopeElement envelope, VirtualSystemCollectionElement content) {
      VAppTemplate vappTemplate = new VAppTemplate();
      if (content.getName() != null) {
         vappTemplate.setVappName(content.getName().getText());
      }

      List<StoragePolicy> storagePolicies = this.getStoragePolicies(content);
      if (storagePolicies != null) {
         vappTemplate.setStoragePolicies(storagePolicies);
      }

      List<VmTemplate> vms = this.getVmTemplatesFromVapp(envelope, content);
      vappTemplate.setVmTemplates(vms);
      return vappTemplate;
   }

   /**
    * Collects VM templates recursively. Example: a collection holding VM A, vApp X containing VM
    * B, and VM C yields [A, C, B].
    */
   private List<VmTemplate> getVmTemplatesFromVapp(EnvelopeElement envelope, VirtualSystemCollectionElement content) {
      List<VirtualSystemCollectionElement> vappElements = new ArrayList();
      List<VmTemplate> vms = new ArrayList();
      Collection<ContentElement> children = content.getChildren();
      Iterator iterator = children.iterator();

      while(iterator.hasNext()) {
         ContentElement child = (ContentElement)iterator.next();
         if (child instanceof VirtualSystemCollectionElement) {
            vappElements.add((VirtualSystemCollectionElement)child);
         } else if (child instanceof VirtualSystemElement) {
            VmTemplate vm = this.populateVmTemplateInfo(envelope, (VirtualSystemElement)child);
            vms.add(vm);
         }
      }

      // nested vApps are walked after the VMs of this level
      iterator = vappElements.iterator();

      while(iterator.hasNext()) {
         VirtualSystemCollectionElement vappElem = (VirtualSystemCollectionElement)iterator.next();
         List<VmTemplate> vmTemplates = this.getVmTemplatesFromVapp(envelope, vappElem);
         vms.addAll(vmTemplates);
      }

      return vms;
   }

   /**
    * Reads the envelope-level network section; each network keeps its name and, when given, its
    * description text. Without the section the list is empty.
    */
   private List<Network> populateNetworkInfo(EnvelopeElement envelope) {
      List<Network> networks = new ArrayList();
      NetworkSectionElement section = envelope.findSection(NetworkSectionElement.class);
      if (section != null) {
         Collection<? extends NetworkSectionElement.NetworkElement> networkList = section.getNetworks();
         Iterator iterator = networkList.iterator();

         while(iterator.hasNext()) {
            NetworkSectionElement.NetworkElement networkElem = (NetworkSectionElement.NetworkElement)iterator.next();
            Network net = new Network();
            net.setName(networkElem.getName());
            if (networkElem.getDescription() != null) {
               net.setDescription(networkElem.getDescription().getText());
            }

            networks.add(net);
         }
      }

      return networks;
   }

   /**
    * Maps each storage group section to a policy group with id, name and optional description. It
    * returns null rather than an empty list when none are found, so generateMetadata leaves the
    * field unset.
    */
   private List<StoragePolicyGroup> getStoragePolicyGroups(NodeElement nodeElement) {
      List<StorageGroupSectionElement> sections = EnvelopeUtils.getSections(nodeElement, StorageGroupSectionElement.class, false);
      if (sections != null && sections.size() != 0) {
         List<StoragePolicyGroup> policies = new ArrayList(sections.size());
         Iterator iterator = sections.iterator();

         while(iterator.hasNext()) {
            StorageGroupSectionElement section = (StorageGroupSectionElement)iterator.next();
            StoragePolicyGroup policy = new StoragePolicyGroup();
            policy.setId(section.getId());
            policy.setName(section.getName());
            if (section.getDescription() != null) {
               policy.setDescription(section.getDescription().getText());
            }

            policies.add(policy);
         }

         return policies;
      } else {
         return null;
      }
   }

   /**
    * Follows the same pattern for storage sections, keeping only the group id. It returns null
    * when there are none, and callers then leave the policies unset.
    */
   private List<StoragePolicy> getStoragePolicies(NodeElement nodeElement) {
      List<StorageSectionElement> sections = EnvelopeUtils.getSections(nodeElement, StorageSectionElement.class, false);
      if (sections != null && sections.size() != 0) {
         List<StoragePolicy> policies = new ArrayList(sections.size());
         Iterator iterator = sections.iterator();

         while(iterator.hasNext()) {
            StorageSectionElement section = (StorageSectionElement)iterator.next();
            StoragePolicy policy = new StoragePolicy();
            policy.setGroupId(section.getGroup());
            policies.add(policy);
         }

         return policies;
      } else {
         return null;
      }
   }

   /**
    * Fills a VmTemplate from one virtual system: name, OS type and description, storage policies,
    * then hardware converted by HardwareConverter. The template comes back early with only the
    * fields set so far, hardware lists left unset, if the hardware input cannot be built. The same
    * happens if the converter reports errors or yields no hardware.
    */
   private VmTemplate populateVmTemplateInfo(EnvelopeElement envelope, VirtualSystemElement virtualSystem) {
      VmTemplate vm = new VmTemplate();
      if (virtualSystem.getName() != null) {
         vm.setVmName(virtualSystem.getName().getText());
      }
      OperatingSystemSectionElement osElem = virtualSystem.findSection(OperatingSystemSectionElement.class);
      if (osElem != null) {
         vm.setOsType(osElem.getVmxOsType());
         if (osElem.getDescription() != null) {
            vm.setOsDescription(osElem.getDescription().getText());
         }
      }

      List<StoragePolicy> storagePolicies = this.getStoragePolicies(virtualSystem);
      if (storagePolicies != null) {
         vm.setStoragePolicies(storagePolicies);
      }

      VirtualHardwareSectionElement virtualHardware = virtualSystem.findSection(VirtualHardwareSectionElement.class);
      // The deployment option section is looked up on the envelope, not on the virtual system;
      // without it the empty string is passed as the default configuration.
      String defaultConfiguration = "";
      DeploymentOptionSectionElement deploymentOptionSection = envelope.findSection(DeploymentOptionSectionElement.class);
      if (deploymentOptionSection != null) {
         defaultConfiguration = deploymentOptionSection.getDefaultConfigurationId();
      }

      HardwareConverterInput input;
      try {
         input = new HardwareConverterInput(virtualSystem, virtualHardware, defaultConfiguration);
      } catch (OvfException oe) {
         logger.error("Error getting virtual hardware configuration for VM {} in the ovf template: {}", vm.getVmName(), oe);
         return vm;
      }

      // The converter context gets the whole envelope, not just this virtual system.
      HardwareConverterContext context = new DefaultHardwareConverterContext(envelope);
      HardwareConverterResult hardwareConverterResult = HardwareConverter.parseHardwareSection(input, context);
      Collection<OvfIssue> errors = hardwareConverterResult.getErrors();
      if (errors.size() > 0) {
         logger.error("The hardware configuration of VM is invalid in the ovf template: {}", vm.getVmName());
         return vm;
      } else {
         Hardware hardware = hardwareConverterResult.getHardware();
         if (hardware == null) {
            return vm;
         } else {
            Cpu cpu = hardware.getCpu();
            Iterator iterator;
            if (cpu != null) {
               com.vmware.content.type.ovf.Cpu processor = new com.vmware.content.type.ovf.Cpu();
               processor.setNumCpus(cpu.getCpuNums());
               Allocation allocation = cpu.getAllocation();
               if (allocation != null) {
                  // Optional integers are copied, widened to long, only when set, so unset limits,
                  // reservations and shares stay unset in the template.
                  if (HardwareCommons.isOptionalIntegerSet(allocation.getLimit())) {
                     processor.setLimit((long)allocation.getLimit());
                  }

                  if (HardwareCommons.isOptionalIntegerSet(allocation.getReservation())) {
                     processor.setReservation((long)allocation.getReservation());
                  }

                  allocation.getSharesLevel();
                  if (HardwareCommons.isOptionalIntegerSet(allocation.getShares())) {
                     processor.setShares((long)allocation.getShares());
                  }
               }

               vm.setCpu(processor);
            }

            Memory memory = hardware.getMemory();
            if (memory != null) {
               com.vmware.content.type.ovf.Memory vmMemory = new com.vmware.content.type.ovf.Memory();
               vmMemory.setSize(memory.getMemoryMb());
               Allocation allocation = memory.getAllocation();
               if (allocation != null) {
                  if (HardwareCommons.isOptionalIntegerSet(allocation.getLimit())) {
                     vmMemory.setLimit((long)allocation.getLimit());
                  }

                  if (HardwareCommons.isOptionalIntegerSet(allocation.getReservation())) {
                     vmMemory.setReservation((long)allocation.getReservation());
                  }

                  allocation.getSharesLevel();
                  if (HardwareCommons.isOptionalIntegerSet(allocation.getShares())) {
                     vmMemory.setShares((long)allocation.getShares());
                  }
               }

               vm.setMemory(vmMemory);
            }

            List<Disk> diskList = new ArrayList();
            Collection<com.vmware.ovf.hardware.model.Disk> disks = hardware.getDisks();
            iterator = disks.iterator();

            while(iterator.hasNext()) {
               com.vmware.ovf.hardware.model.Disk diskModel = (com.vmware.ovf.hardware.model.Disk)iterator.next();
               Disk disk = new Disk();
               disk.setName(diskModel.getElementName());
               // Integer division by 1,048,576 truncates: a capacity of 10,737,418,240 gives
               // 10,240, and anything under 1,048,576 gives 0.
               disk.setDiskCapacity(diskModel.getCapacity() / 1048576L);
               // A disk tied to a storage group gets a policy whose group id is that group's name.
               if (diskModel.getStorageGroupName() != null) {
                  StoragePolicy storagePolicy = new StoragePolicy();
                  storagePolicy.setGroupId(diskModel.getStorageGroupName());
                  disk.setStoragePolicy(storagePolicy);
               }

               diskList.add(disk);
            }

            vm.setDisks(diskList);
            List<DiskController> diskCtrlList = new ArrayList();
            Collection<com.vmware.ovf.hardware.model.DiskController> diskControllers = hardware.getDiskControllers();
            iterator = diskControllers.iterator();

            while(iterator.hasNext()) {
               com.vmware.ovf.hardware.model.DiskController diskController = (com.vmware.ovf.hardware.model.DiskController)iterator.next();
               DiskController diskCtrl = new DiskController();
               diskCtrl.setName(diskController.getElementName());
               if (diskController.getType() != null) {
                  diskCtrl.setType(diskController.getType().toString());
               }

               if (diskController.getSubType() != null) {
                  diskCtrl.setSubType(diskController.getSubType().toString());
               }

               diskCtrlList.add(diskCtrl);
            }

            vm.setDiskControllers(diskCtrlList);
            Collection<USBController> usbControllers = hardware.getUSBControllers();
            List<com.vmware.content.type.ovf.USBController> usbCtrlList = new ArrayList(usbControllers.size());
            iterator = usbControllers.iterator();

            while(iterator.hasNext()) {
               USBController usbController = (USBController)iterator.next();
               com.vmware.content.type.ovf.USBController usbCtrl = new com.vmware.content.type.ovf.USBController();
               if (usbController.getType() != null) {
                  usbCtrl.setType(usbController.getType().toString());
               }

               if (HardwareCommons.isOptionalBooleanSet(usbController.getAutoConnect())) {
                  usbCtrl.setAutoConnect(usbController.getAutoConnect());
               }

               if (HardwareCommons.isOptionalIntegerSet(usbController.getEhciPciSlotNumber())) {
                  usbCtrl.setEhciPciSlotNumber((long)usbController.getEhciPciSlotNumber());
               }

               if (HardwareCommons.isOptionalIntegerSet(usbController.getPciSlotNumber())) {
                  usbCtrl.setPciSlotNumber((long)usbController.getPciSlotNumber());
               }

               usbCtrlList.add(usbCtrl);
            }

            vm.setUsbControllers(usbCtrlList);
            List<Nic> nicList = new ArrayList();
            Collection<NetworkAdapter> networkAdapters = hardware.getNetworkAdapters();
            iterator = networkAdapters.iterator();

            while(iterator.hasNext()) {
               NetworkAdapter networkAdapter = (NetworkAdapter)iterator.next();
               Nic nic = new Nic();
               nic.setName(networkAdapter.getElementName());
               nic.setNetworkName(networkAdapter.getNetworkName());
               // The MAC address is copied only when present; start-connected is copied
               // unconditionally.
               String macAddress = networkAdapter.getMacAddress();
               if (macAddress != null) {
                  nic.setMacAddress(macAddress);
               }

               nic.setStartConnected(networkAdapter.getStartConnected());
               nicList.add(nic);
            }

            vm.setNics(nicList);
            List<VideoCard> videoCardList = new ArrayList();
            Collection<com.vmware.ovf.hardware.model.VideoCard> videoCards = hardware.getVideoCards();
            iterator = videoCards.iterator();

            while(iterator.hasNext()) {
               com.vmware.ovf.hardware.model.VideoCard videoCard = (com.vmware.ovf.hardware.model.VideoCard)iterator.next();
               VideoCard vCard = new VideoCard();
               // Each video-card field is copied only when set; the render type is stored as its
               // string form.
               if (HardwareCommons.isOptionalIntegerSet(videoCard.getGraphicsMemorySizeInKB())) {
                  vCard.setGraphicsMemorySize((long)videoCard.getGraphicsMemorySizeInKB());
               }

               if (HardwareCommons.isOptionalBooleanSet(videoCard.getEnable3d())) {
                  vCard.setEnable3d(videoCard.getEnable3d());
               }

               if (HardwareCommons.isOptionalIntegerSet(videoCard.getNumDisplays())) {
                  vCard.setNumDisplays((long)videoCard.getNumDisplays());
               }

               if (HardwareCommons.isOptionalIntegerSet(videoCard.getVideoRamSizeInKB())) {
                  vCard.setVideoRamSize((long)videoCard.getVideoRamSizeInKB());
               }

               if (HardwareCommons.isOptionalBooleanSet(videoCard.getUseAutoDetect())) {
                  vCard.setUseAutoDetect(videoCard.getUseAutoDetect());
               }

               if (videoCard.getRenderType() != null) {
                  vCard.setRenderType(videoCard.getRenderType().toString());
               }

               videoCardList.add(vCard);
            }

            vm.setVideoCards(videoCardList);
            List<Drive> driveList = new ArrayList();
            Collection<com.vmware.ovf.hardware.model.Drive> drives = hardware.getDrives();
            iterator = drives.iterator();

            while(iterator.hasNext()) {
               com.vmware.ovf.hardware.model.Drive drive = (com.vmware.ovf.hardware.model.Drive)iterator.next();
               Drive vmDrive = new Drive();
               vmDrive.setName(drive.getElementName());
               if (drive.getType() != null) {
                  // Drive and floppy types use the enum constant name, while the controller types
                  // above use toString.
                  vmDrive.setType(drive.getType().name());
               }

               if (drive.getSubType() != null) {
                  vmDrive.setSubType(drive.getSubType().name());
               }

               driveList.add(vmDrive);
            }

            vm.setDrives(driveList);
            List<Floppy> floppyList = new ArrayList();
            Collection<com.vmware.ovf.hardware.model.Floppy> floppies = hardware.getFloppies();
            iterator = floppies.iterator();

            while(iterator.hasNext()) {
               com.vmware.ovf.hardware.model.Floppy floppy = (com.vmware.ovf.hardware.model.Floppy)iterator.next();
               Floppy vmFloppy = new Floppy();
               vmFloppy.setName(floppy.getElementName());
               if (HardwareCommons.isOptionalBooleanSet(floppy.getStartConnected())) {
                  vmFloppy.setConnected(floppy.getStartConnected());
               }

               if (floppy.getType() != null) {
                  vmFloppy.setType(floppy.getType().name());
               }

               floppyList.add(vmFloppy);
            }

            vm.setFloppies(floppyList);
            return vm;
         }
      }
   }

   /**
    * A VirtualSystemCollection at the top level marks a vApp; any other content is handled as a
    * single VM.
    */
   private boolean hasVirtualSystemCollection(EnvelopeElement envelope) {
      return envelope.getContent() instanceof VirtualSystemCollectionElement;
   }

   /**
    * Any slash counts, so "disks/a.vmdk" is relative while "a.vmdk" is not.
    */
   private static boolean hasRelativePath(String fileHref) {
      return fileHref.contains("/");
   }

   /**
    * Matches the uploaded files against the descriptor's file references and records invalid,
    * missing and orphan files in adapterResult. The first reference with a slash in its href ends
    * the check at once. The descriptor is then marked invalid and the missing, optional and orphan
    * collections are left empty. Otherwise uploads are matched by exact name against hrefs, and
    * references left unmatched become missing files carrying their declared size.
    */
   private void checkFiles(URI libraryItemId, String ovfFileName, List<FileTypes.Info> fileInfos, EnvelopeElement envelope, AdapterResult adapterResult, StorageCapabilities storageCapabilities) {
      EnvelopeElement.References refs = envelope.getReferences();
      Map<String, InvalidFile> invalidFiles = new HashMap();
      List<FileTypes.Info> missingFileInfos = new ArrayList();
      // Keyed by href; when an href repeats, only the last reference is kept.
      Map<String, EnvelopeElement.References.FileElement> fileElements = new HashMap();
      Iterator iterator = refs.getFiles().iterator();

      while(true) {
         while(iterator.hasNext()) {
            EnvelopeElement.References.FileElement fileRef = (EnvelopeElement.References.FileElement)iterator.next();
            if (hasRelativePath(fileRef.getHref())) {
               InvalidFile invalidFile = new InvalidFile();
               invalidFile.setFileName(ovfFileName);
               invalidFile.setReason((new StringBuilder("The uploaded OVF file is invalid. It has relative path to referenced file ")).append(fileRef.getHref()).append(", ").append("which is not supported.").toString());
               invalidFiles.put(ovfFileName, invalidFile);
               // Entries already in adapterResult are copied in after this one, so they win on the
               // same file name.
               if (adapterResult.getInvalidFiles() != null) {
                  invalidFiles.putAll(adapterResult.getInvalidFiles());
               }

               adapterResult.setInvalidFiles(invalidFiles);
               adapterResult.setMissingFiles(missingFileInfos);
               adapterResult.setOptionalFiles(Collections.emptySet());
               adapterResult.setOrphanFiles(Collections.emptyList());
               return;
            }

            fileElements.put(fileRef.getHref(), fileRef);
            logger.debug("adding file {} to the list of required files for ovf libray item {}", fileRef.getHref(), libraryItemId);
         }

         String manifestFileName = null;
         String certificateFileName = null;
         List<String> orphanFiles = new ArrayList();
         iterator = fileInfos.iterator();

         while(true) {
            String fileName;
            while(iterator.hasNext()) {
               FileTypes.Info fileInfo = (FileTypes.Info)iterator.next();
               fileName = fileInfo.getName();
               // Manifest and certificate names are only remembered here, the last one winning if
               // several appear. An empty manifest is made an orphan straight away.
               if (ExtensionUtils.isManifestFile(fileName)) {
                  manifestFileName = fileName;
                  if (fileInfo.getSize() == 0L) {
                     orphanFiles.add(fileName);
                  }
               } else if (ExtensionUtils.isCertificateFile(fileName)) {
                  certificateFileName = fileName;
               } else if (ExtensionUtils.isOvfFile(fileName)) {
                  // Descriptors are only checked against the 4,194,304-byte limit and are never
                  // matched to references; a 5,000,000-byte .ovf becomes invalid.
                  if (fileInfo.getSize() > 4194304L) {
                     InvalidFile invalidFile = new InvalidFile();
                     invalidFile.setFileName(fileName);
                     invalidFile.setReason((new StringBuilder("The uploaded OVF file size ")).append(fileInfo.getSize()).append(" is bigger than the supported maximum OVF file size: 4 Megabytes.").toString());
                     invalidFiles.put(fileName, invalidFile);
                  }
                  continue;
               }

               // referenced files found among the uploads are removed; the rest end up missing
               EnvelopeElement.References.FileElement fileElement = fileElements.get(fileName);
               if (fileElement != null) {
                  long expectedSize = fileElement.getSize();
                  long uploadedSize = fileInfo.getSize();
                  // A declared size of -1 skips the comparison. A mismatch marks the file invalid
                  // only when storage preserves disks; otherwise it is just logged. Example:
                  // declared 2048 and uploaded 1024 on non-preserving storage give a warning, and
                  // the reference still counts as found.
                  if (expectedSize != -1L && uploadedSize != expectedSize) {
                     logger.warn("file {} size is {} in the ovf descriptor, but only {} have been uploaded", new Object[]{fileName, expectedSize, uploadedSize});
                     if (storageCapabilities.isDiskPreserved()) {
                        InvalidFile invalidFile = new InvalidFile();
                        invalidFile.setFileName(fileName);
                        invalidFile.setReason((new StringBuilder("The uploaded size ")).append(uploadedSize).append(" is different from the size in the ovf descriptor ").append(expectedSize).toString());
                        invalidFiles.put(fileName, invalidFile);
                     }
                  }

                  fileElements.remove(fileName);
               } else {
                  logger.debug("extra file {} uploaded to library item {} but not needed", fileName, libraryItemId);
               }
            }

            // Missing entries copy the declared size, which can be -1 when the descriptor gave
            // none.
            if (fileElements.size() > 0) {
               iterator = fileElements.keySet().iterator();

               while(iterator.hasNext()) {
                  fileName = (String)iterator.next();
                  EnvelopeElement.References.FileElement fileElement = fileElements.get(fileName);
                  FileTypes.Info fileInfo = new FileTypes.Info();
                  fileInfo.setName(fileName);
                  fileInfo.setSize(fileElement.getSize());
                  missingFileInfos.add(fileInfo);
               }
            }

            // Existing invalid files are merged last, so they override entries from this check
            // with the same name.
            if (adapterResult.getInvalidFiles() == null) {
               adapterResult.setInvalidFiles(invalidFiles);
            } else {
               invalidFiles.putAll(adapterResult.getInvalidFiles());
               adapterResult.setInvalidFiles(invalidFiles);
            }

            assert adapterResult.getMissingFiles() == null;

            // Without disk preservation, any manifest and certificate are orphans. With it, a
            // certificate is orphaned when there is no manifest or when the manifest was empty.
            // Example: on preserving storage, an empty a.mf plus a.cert makes both orphans, while
            // a non-empty a.mf keeps a.cert.
            if (!storageCapabilities.isDiskPreserved()) {
               if (manifestFileName != null) {
                  orphanFiles.add(manifestFileName);
               }

               if (certificateFileName != null) {
                  orphanFiles.add(certificateFileName);
               }
            } else if (manifestFileName == null && certificateFileName != null) {
               orphanFiles.add(certificateFileName);
            } else if (manifestFileName != null && certificateFileName != null && orphanFiles.contains(manifestFileName)) {
               orphanFiles.add(certificateFileName);
            }

            adapterResult.setMissingFiles(missingFileInfos);
            adapterResult.setOrphanFiles(orphanFiles);
            adapterResult.setOptionalFiles(Collections.emptySet());
            return;
         }
      }
   }

   // Copies the file references, leaving out the size of .vmdk references
   private EnvelopeElement.References rewriteReferences(EnvelopeElement.References references) throws OvfException {
      EnvelopeElement.References.Builder builder = EnvelopeElement.References.builder();
      Iterator iterator = references.getFiles().iterator();

      while(iterator.hasNext()) {
         EnvelopeElement.References.FileElement file = (EnvelopeElement.References.FileElement)iterator.next();

         // Chunk size, gzip compression, href and id carry over. The suffix test is
         // case-sensitive, so "A.VMDK" keeps its size.
         EnvelopeElement.References.FileElement.Builder newFileBuilder = EnvelopeElement.References.FileElement.builder().chunkSize(file.getChunkSize()).gzipCompression(file.gzipCompression()).href(file.getHref()).id(file.getId());
         if (!file.getHref().endsWith(".vmdk")) {
            newFileBuilder = newFileBuilder.size(file.getSize());
         }

         EnvelopeElement.References.FileElement newFile = newFileBuilder.build();
         builder.file(newFile);
      }

      return builder.build();
   }

   // True if any .vmdk reference declares a size
   private boolean hasSizedDiskReference(EnvelopeElement envelope) {
      EnvelopeElement.References references = envelope.getReferences();
      Iterator iterator = references.getFiles().iterator();

      EnvelopeElement.References.FileElement file;
      // Example: references a.vmdk with size -1 and b.vmdk with size 512 give true; only sizes of
      // -1, or no .vmdk reference at all, give false.
      do {
         if (!iterator.hasNext()) {
            return false;
         }

         file = (EnvelopeElement.References.FileElement)iterator.next();
      } while(!file.getHref().endsWith(".vmdk") || file.getSize() == -1L);

      return true;
   }

   /**
    * Rebuilds the envelope with rewritten references and copied content. It keeps the sections,
    * strings, language, tag value, location, required flag and extra attributes. The envelope's
    * namespace picks the context: the OVF 1 envelope namespace selects OVF 1, and any other
    * selects OVF 2. The previous context is captured first so the finally block can put it back
    * even when building fails.
    */
   private EnvelopeElement rewriteEnvelope(EnvelopeElement envelope) throws OvfException {
      Ovf tempOvf = Ovf.getContext();

      try {
         if ("http://schemas.dmtf.org/ovf/envelope/1".equals(envelope.getQName().getNamespaceURI())) {
            Ovf.Ovf1.getInstance().setupContext();
         } else {
            Ovf.Ovf2.getInstance().setupContext();
         }

         EnvelopeElement.Builder builder = EnvelopeElement.builder();
         EnvelopeElement.References references = this.rewriteReferences(envelope.getReferences());
         builder.references(references);
         Iterator iterator = envelope.getSections().iterator();

         while(iterator.hasNext()) {
            SectionElement section = (SectionElement)iterator.next();
            // Sections and strings elements are passed on as the same objects; only the content is
            // copied.
            builder.section(section);
         }

         builder.content(envelope.getContent().copy());
         iterator = envelope.getStrings().iterator();

         while(iterator.hasNext()) {
            StringsElement strings = (StringsElement)iterator.next();
            builder.strings(strings);
         }

         builder.xmllang(envelope.getXmlLang());
         builder.tagValue(envelope.getTagValue());
         builder.location(envelope.getLocation());
         builder.required(envelope.isRequired());
         Map<QName, String> attributes = envelope.getAnyAttributes();
         iterator = attributes.keySet().iterator();

         while(iterator.hasNext()) {
            QName qname = (QName)iterator.next();
            builder.attribute(qname, attributes.get(qname));
         }

         return builder.build();
      } finally {
         // restore the OVF context that was active before
         if (tempOvf == null) {
            Ovf.clearContext();
         } else {
            tempOvf.setupContext();
         }

      }
   }

   /**
    * Serializes the envelope to text with lax generation enabled on the shared factory. On any
    * generator error, each message is logged at debug level and null is returned, which
    * updateOvfFile turns into a ContentLibraryException.
    */
   private String exportOvfEnvelope(EnvelopeElement envelope) {
      this.ovfParserFactory.setProperty("com.vmware.ovf.parser.isGeneratorLax", Boolean.TRUE);
      OvfParser parser = this.ovfParserFactory.newOvfParser();
      OvfResult<String> ovfResult = parser.generate(envelope, this.getOvfSectionHandlers());
      Collection<OvfIssue> ovfIssues = ovfResult.getErrors();
      if (ovfIssues != null && ovfIssues.size() > 0) {
         StringBuilder sb = new StringBuilder();
         Iterator iterator = ovfIssues.iterator();

         while(iterator.hasNext()) {
            OvfIssue issue = (OvfIssue)iterator.next();
            String errorMessage = issue.getLocalizedMessage();
            logger.debug("ovf lib reported error '{}' at line {}, column {}", new Object[]{errorMessage, issue.getLineNumber(), issue.getColumnNumber()});
            sb.append(errorMessage).append(NEW_LINE);
         }

         logger.error("new ovf envelope is invalid");
         return null;
      } else {
         return (String)ovfResult.getResult();
      }
   }

   /**
    * Builds a fresh list from the OVF 1.1, OVF 2.0 and Vmw handler sets; parsing and generation
    * both call it, so both use the same section handlers.
    */
   private List<OvfSectionHandler> getOvfSectionHandlers() {
      List<OvfSectionHandler> handlers = new ArrayList();
      handlers.addAll(Ovf11Handler.getHandlers());
      handlers.addAll(Ovf20Handler.getHandlers());
      handlers.addAll(VmwHandler.getHandlers());
      return handlers;
   }

   /**
    * This and the next three descriptive getters return fixed strings.
    */
   public String getName() {
      return "VMware OVF Template Plugin";
   }

   public String getDescription() {
      return "Supports OVF templates.";
   }

   public String getVendor() {
      return "VMware";
   }

   public String getVersion() {
      return "1.0.0.0";
   }

   /**
    * Matches the OvfTemplate that generateMetadata places in the adapter result.
    */
   public Class<? extends Structure> getStructureType() {
      return OvfTemplate.class;
   }

   static {
      // Arrays.asList gives a fixed-size list, so the previewable extensions cannot be added to at
      // run time.
      PREVIEWABLE_FILE_TYPES = Arrays.asList(".ovf", ".ova", ".mf", ".cert");
   }
}
