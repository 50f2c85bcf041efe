package com.galsavex.privacy.ui.components;

/**
 * Dialog button values.
 */
public enum DialogButtons {
    OK, Cancel, Yes, No, Apply
}
