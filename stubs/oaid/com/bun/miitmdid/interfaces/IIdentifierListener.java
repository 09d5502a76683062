// Stand-in for the MSA identifier SDK (com.bun.miitmdid), which no registry serves.
// Only the member the project calls (OaidListener) is declared here; it is not the vendor's code.
package com.bun.miitmdid.interfaces;

/**
 * Receives the outcome of {@code MdidSdkHelper.InitSdk}.
 */
public interface IIdentifierListener {

    /**
     * @param isSupport  whether this device can give an OAID
     * @param idSupplier the identifiers, or null when unsupported
     */
    void OnSupport(boolean isSupport, IdSupplier idSupplier);
}
