/*
 * Base timer task that also hears property changes; run and propertyChange both do nothing unless
 * overridden.
 */
package com.galsavex.privacy.daemon;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.TimerTask;

public abstract class DaemonTask extends TimerTask implements PropertyChangeListener {

    @Override
    public void run() {
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {

    }
}
