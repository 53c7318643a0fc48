package com.telnovel.tesla.data

/** A mutable value shared between a route or weather owner and the workers it starts. */
internal class Slot<T>(var element: T)
