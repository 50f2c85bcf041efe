/*
 * Contract for an action: its name, signature references and hash algorithm.
 */
package com.galsavex.privacy.policy;

import java.util.List;

public interface ActionSpec {

    public List getSignRef();

    public String getActionName();

    public String getHashAlgo();

}
