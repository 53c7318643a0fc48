/*
 * Names the five phases of a wrap submission, from empty through success or failure.
 */
package com.telnovel.tesla.app

internal enum class WrapSubmissionPhase { EMPTY, READY, UPLOADING, SUCCESS, FAILURE }
