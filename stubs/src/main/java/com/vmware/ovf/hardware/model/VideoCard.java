// Stand-in for the absent com.vmware.ovf.hardware.model type VideoCard: only the members this project calls.
package com.vmware.ovf.hardware.model;

/** A video card (ResourceType 24); optional values are null when unset. */
public class VideoCard {
   private final Long graphicsMemorySizeInKB;
   private final Boolean enable3d;
   private final Long numDisplays;
   private final Long videoRamSizeInKB;
   private final Boolean useAutoDetect;
   private final RenderType renderType;

   public VideoCard(Long graphicsMemorySizeInKB, Boolean enable3d, Long numDisplays, Long videoRamSizeInKB,
                    Boolean useAutoDetect, RenderType renderType) {
      this.graphicsMemorySizeInKB = graphicsMemorySizeInKB;
      this.enable3d = enable3d;
      this.numDisplays = numDisplays;
      this.videoRamSizeInKB = videoRamSizeInKB;
      this.useAutoDetect = useAutoDetect;
      this.renderType = renderType;
   }

   public Long getGraphicsMemorySizeInKB() {
      return graphicsMemorySizeInKB;
   }

   public Boolean getEnable3d() {
      return enable3d;
   }

   public Long getNumDisplays() {
      return numDisplays;
   }

   public Long getVideoRamSizeInKB() {
      return videoRamSizeInKB;
   }

   public Boolean getUseAutoDetect() {
      return useAutoDetect;
   }

   public RenderType getRenderType() {
      return renderType;
   }

   /** 3D renderer kinds. */
   public enum RenderType {
      AUTOMATIC, SOFTWARE, HARDWARE
   }
}
