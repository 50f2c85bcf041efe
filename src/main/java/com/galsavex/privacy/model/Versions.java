/*
 * Named list type of VersionInfo entries that adds nothing to ArrayList.
 */
package com.galsavex.privacy.model;

import java.util.ArrayList;

public class Versions extends ArrayList<VersionInfo> {
}
