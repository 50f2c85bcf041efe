package com.galsavex.privacy.controller.utility;

/**
 * This class can be used to sign data with a key contained in a Windows
 * crypto store. 
 * 
 */
public class WinSigner {    
    /**
     * A value of 0 means no provider handle is held, which is the disposed state.
     */
    private int m_hCryptProv;
    private int m_dwKeySpec;
    /**
     * This flag is handed back to native dispose together with the provider handle.
     */
    private short m_bCallerFree;

    private WinSigner(int pHCryptProv, int pDwKeySpec, short pBCallerFree) {
        m_hCryptProv = pHCryptProv;
        m_dwKeySpec = pDwKeySpec;
        m_bCallerFree = pBCallerFree;
    }
    
    /**
    * Signs the incoming data with the signing key.
    * @return The signed data.
    */
    public byte[] sign(byte[] pData) {
        // After dispose the handle is 0, so check valid() before signing.
        return this.sign(pData, m_hCryptProv, m_dwKeySpec);
    }

    /**
    * Destroys all resources held by this object and releases any handles.
    */
    public void dispose() {
        if (m_hCryptProv != 0) {
            this.dispose(m_hCryptProv, m_bCallerFree);
            // Zeroing the handle makes dispose idempotent, so finalize after an explicit dispose
            // does not release twice.
            m_hCryptProv = 0;
        }
    }

    /**
    * Returns true if the WinSigner object still holds a crypto provider
    * handle, i.e. it has not been disposed.
    */
    public boolean valid() {
        return m_hCryptProv != 0;
    }

    private native void dispose(int pHCryptProv, short pBCallerFree);
    
    private native byte[] sign(byte[] pData, int pHCryptProv, int pDwKeySpec);

    // Perform object dispose on garbage collection
    @Override
    protected void finalize() {
        this.dispose();
    }
    
}
