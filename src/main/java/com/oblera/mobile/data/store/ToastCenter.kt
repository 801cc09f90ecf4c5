/*
 * Sends short messages to any current collectors; show never suspends.
 */
package com.oblera.mobile.data.store

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

class ToastCenter {
  /**
   * There is no replay, so messages emitted while nothing collects are lost, and tryEmit drops a
   * message when the 16-slot buffer is full.
   */
  private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 16)
  val messages: SharedFlow<String> = _messages

  fun show(message: String) {
    _messages.tryEmit(message)
  }
}
