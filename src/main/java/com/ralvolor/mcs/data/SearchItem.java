/*
 * Serializable holder for a field index, search text and match-polarity flag.
 */
package com.ralvolor.mcs.data;

import java.io.Serializable;

public class SearchItem implements Serializable {
    public int fieldIndex = -1;
    public String searchText = "";
    public boolean positiveMatch = true;
}
