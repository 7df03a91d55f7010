/*
 * A read model mapped to cl_item_vmtx_template_view, one row per library item id, carrying a guest
 * OS description and a template id string. It links one-to-one to LibraryItemVersionFileViewModel
 * by joining its libraryitemid column to that model's id column. The linked model is loaded
 * lazily.
 */
package com.vmware.cl.model;

import java.io.Serializable;
import java.net.URI;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * View model class for retrieving VirtualMachineTemplate objects.
 *
 */
@Entity
@Table(name = "cl_item_vmtx_template_view")
public class VmtxTemplateViewModel implements Serializable{


   private static final long serialVersionUID = 1L;

   @Id
   @Type(type = "com.vmware.vsphere.vcde.UuidUriType")
   private URI libraryItemId;

   private String guestOsDescription;
   private String vmtxTemplateId;

   /**
    * Lazy loading means the linked model is fetched on first access through the getter, which
    * needs an open Hibernate session.
    */
   @OneToOne(fetch=FetchType.LAZY)
   @JoinColumn(name="libraryitemid", referencedColumnName="id")
   private LibraryItemVersionFileViewModel libraryItemViewModel;

   public void setLibraryItemId(final URI id) {
      this.libraryItemId = id;
   }

   public void setGuestOsDescription(final String guestOsDescription){
      this.guestOsDescription= guestOsDescription;
   }

   public void setVmtxTemplateId(final String vmtxTemplateId){
      this.vmtxTemplateId= vmtxTemplateId;
   }

   public void setLibraryItemVersionFileViewModel(LibraryItemVersionFileViewModel vm){
      this.libraryItemViewModel = vm;
   }

   public URI getLibraryItemId(){
      return this.libraryItemId;
   }

   public String getGuestOsDescription(){
      return this.guestOsDescription;
   }

   public String getVmtxTemplateId(){
      return this.vmtxTemplateId;
   }

   public LibraryItemVersionFileViewModel getLibraryItemVersionFileViewModel(){
      return this.libraryItemViewModel;
   }
}
