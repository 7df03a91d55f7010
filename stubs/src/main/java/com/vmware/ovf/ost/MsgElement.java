// Stand-in for the absent com.vmware.ovf.ost type MsgElement: only the members this project calls.
package com.vmware.ovf.ost;

/** A descriptor text such as a Name, Info or Description element. */
public class MsgElement {
   private final String text;

   public MsgElement(String text) {
      this.text = text;
   }

   public String getText() {
      return text;
   }
}
