/*
 * Asks the repository to prepare the option chosen by a select action.
 */
package com.telnovel.tesla.app

private suspend fun preparePageBackgroundOption(
    repository: PageBackgroundRepository,
    action: PageBackgroundAction.Select,
) {
    repository.prepare(action.option.id)
}
