/*
 * The two outcomes of the subresource check: load normally, or answer with a blocked response.
 */
package com.telnovel.tesla.app

enum class WebDocumentSubresourceAction {
    ALLOW,
    BLOCK
}
