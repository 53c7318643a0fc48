package com.telnovel.tesla.app

import com.telnovel.tesla.data.OAuthCloudKeyRequest
import com.telnovel.tesla.model.AccountRepositoryState

// True when an OAuth cloud-key request exists and no OAuth flow is in progress.
fun oauthRequestReady(request: OAuthCloudKeyRequest?, authorizedState: AccountRepositoryState?, oauthBusy: Boolean) = request != null && !oauthBusy
