package com.galrebex

import retrofit2.Call
import retrofit2.Callback

/**
 * Extension form, so a call site can write call.enqueueCached(cb).
 */
fun <T> Call<T>.enqueueCached(callback: Callback<T>) = DetailResponseCache.enqueue(this, callback)
