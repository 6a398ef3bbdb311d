package com.dh.usdk.module.pay.internal.data

/**
 * Base of the entities a pay plugin reads from the prepay answer.
 */
open class BasePayEntity
