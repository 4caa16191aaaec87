package com.belribex.moe;

import com.belribex.entity.FilterInfo;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Its getType() is the type handed to fromJson when loadFilters reads the cached list.
 */
final class FilterInfoListType extends TypeToken<List<FilterInfo>> {
}
