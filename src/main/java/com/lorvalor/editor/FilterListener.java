/*
 * Callback that receives a filter id and its filter object when a filter changes.
 */
package com.lorvalor.editor;

import com.lorvalor.media.objects.FilterObject;

public interface FilterListener {

    void onFilterChanged(int filterId, FilterObject filterObject);
}
