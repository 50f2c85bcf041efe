package com.galsavex.privacy.controller.utility;

/**
 * Works the same way as a WinSigner (see documentation), except that it can be
 * used to verify a signature.
 *
 * 
 */
public class WinVerifier {    
    private int m_hCryptProv;
    /**
     * The key handle is passed to native dispose but is never cleared. Only m_hCryptProv records
     * the disposed state.
     */
    private int m_hKey;

    private WinVerifier(int pHCryptProv, int pHKey) {
        m_hCryptProv = pHCryptProv;
        m_hKey = pHKey;
    }
    
    /**
    * Returns true if the signature matches the incoming data. If this
    * method returns false, then either the data is incorrect or the signature
    * bytes are incorrect.
    * @return True if the signature matches the incoming data.
    */
    public boolean verify(byte[] pData, byte[] pSignature) {
        // After dispose the provider handle is 0, so check valid() before verifying.
        return this.verify(pData, pSignature, m_hCryptProv, m_hKey);
    }

    /**
    * Destroys all resources held by this object and releases any handles.
    */
    public void dispose() {
        if (m_hCryptProv != 0) {
            this.dispose(m_hCryptProv, m_hKey);
            // Zeroing the handle makes dispose idempotent, so finalize after an explicit dispose
            // does not release twice.
            m_hCryptProv = 0;
        }
    }

    /**
    * Returns true if the WinVerifier object still holds a crypto provider
    * handle, i.e. it has not been disposed.
    */
    public boolean valid() {
        return m_hCryptProv != 0;
    }

    private native void dispose(int pHCryptProv, int pHKey);
    
    private native boolean verify(byte[] pData, byte[] pSignature, int pHCryptProv, int pHKey);

    // Perform object dispose on garbage collection
    @Override
    protected void finalize() {
        this.dispose();
    }
    
}
