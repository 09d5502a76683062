// Stand-in for the MSA identifier SDK (com.bun.miitmdid), which no registry serves.
// Only the member the project calls (OaidListener) is declared here; it is not the vendor's code.
package com.bun.miitmdid.interfaces;

/**
 * Access to the device identifiers handed to {@link IIdentifierListener#OnSupport}.
 */
public interface IdSupplier {

    /**
     * @return the OAID of this device, or null when there is none
     */
    String getOAID();
}
