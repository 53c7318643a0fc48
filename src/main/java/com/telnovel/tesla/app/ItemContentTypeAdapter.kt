/*
 * Lets callers ask for a model's content type by list index instead of by model.
 */
package com.telnovel.tesla.app

internal class ItemContentTypeAdapter(
    private val contentType: (OtherVehicleModel) -> Any,
    private val items: List<OtherVehicleModel>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any {
        return contentType(items[index])
    }

}
