package com.raldeza.nonrep;

public interface DTD {
 
	// These are the elements found in the protocol DTD.

	// elements
	String ExtSignBlock = "ExtSignBlock"; // contains extended signature info

	String ActionName = "ActionName"; // contains name of the action

}
