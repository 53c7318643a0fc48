package com.telnovel.tesla.app

// Keeps the home search as is and gives the trip search the home search's shared context.
private suspend fun auxiliaryUiSearchPair(
    homeSearch: AddressSearchUiState,
    tripSearch: AddressSearchUiState,
): Pair<AddressSearchUiState, AddressSearchUiState> =
    homeSearch to tripSearch.withSharedSearchContext(homeSearch)
