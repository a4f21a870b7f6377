/*
 * Predicate accepting only strictly positive integers, so zero and negatives fail.
 */
package com.galrebex

private val positiveCountPredicate = fun(v: Int): Boolean = v > 0
