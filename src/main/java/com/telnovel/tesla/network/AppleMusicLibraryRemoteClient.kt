package com.telnovel.tesla.network
