package com.belribex.moe;

import com.belribex.entity.FilterInfo;

import java.util.List;

/**
 * Its field is the type handed to fromJson when loadFilters reads the cached list.
 */
final class FilterInfoListType extends afc<List<FilterInfo>> {
}
