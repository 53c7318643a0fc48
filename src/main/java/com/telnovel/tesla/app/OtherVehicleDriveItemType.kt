package com.telnovel.tesla.app

class OtherVehicleDriveItemType(
    private val items: List<Any>,
) : (Int) -> Any? {
    // Items share a single content type.
    override fun invoke(index: Int): Any? {
        // The read keeps the bounds check: an out-of-range index throws.
        items[index]
        return null
    }
}
