package com.telnovel.tesla.app

import androidx.lifecycle.ViewModel

internal class MainViewModel : ViewModel() {
}
