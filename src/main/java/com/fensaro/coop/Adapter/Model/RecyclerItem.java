/*
 * Contract for serializable list items that report a list of integer genre ids.
 */
package com.fensaro.coop.Adapter.Model;

import java.io.Serializable;
import java.util.List;

public interface RecyclerItem extends Serializable {

    public List<Integer> getGenreIds();
}
