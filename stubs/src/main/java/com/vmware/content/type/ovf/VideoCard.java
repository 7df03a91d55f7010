// Stand-in for the absent com.vmware.content.type.ovf type VideoCard: only the members this project calls.
package com.vmware.content.type.ovf;

import com.vmware.vapi.bindings.Structure;

/** Video card of a VM template. */
public class VideoCard implements Structure {
   private Long graphicsMemorySize;
   private Boolean enable3d;
   private Long numDisplays;
   private Long videoRamSize;
   private Boolean useAutoDetect;
   private String renderType;

   public Long getGraphicsMemorySize() {
      return graphicsMemorySize;
   }

   public void setGraphicsMemorySize(Long graphicsMemorySize) {
      this.graphicsMemorySize = graphicsMemorySize;
   }

   public Boolean getEnable3d() {
      return enable3d;
   }

   public void setEnable3d(Boolean enable3d) {
      this.enable3d = enable3d;
   }

   public Long getNumDisplays() {
      return numDisplays;
   }

   public void setNumDisplays(Long numDisplays) {
      this.numDisplays = numDisplays;
   }

   public Long getVideoRamSize() {
      return videoRamSize;
   }

   public void setVideoRamSize(Long videoRamSize) {
      this.videoRamSize = videoRamSize;
   }

   public Boolean getUseAutoDetect() {
      return useAutoDetect;
   }

   public void setUseAutoDetect(Boolean useAutoDetect) {
      this.useAutoDetect = useAutoDetect;
   }

   public String getRenderType() {
      return renderType;
   }

   public void setRenderType(String renderType) {
      this.renderType = renderType;
   }
}
